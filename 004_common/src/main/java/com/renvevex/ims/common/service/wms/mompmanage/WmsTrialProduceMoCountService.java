/*
 * Exposes the trial-produce MO material calculations by passing every call unchanged to
 * WmsReturnBackMoCountService, so both kinds of MO get the same results. Only
 * calcMoMtrlMaxNeedMpQty adds behaviour of its own: debug logs before and after the call.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 *
 * 试产类工单补退料/拣料的计算，推荐使用公共,在补退料/拣料操作中用到。
 */
public class WmsTrialProduceMoCountService extends BaseService {
    private static final Logger logger = LoggerFactory.getLogger(WmsTrialProduceMoCountService.class);

    @Autowired
    private WmsReturnBackMoCountService wmsReturnBackMoCountService;
    /**
     * All calls share the one injected WmsReturnBackMoCountService, which must be wired before any
     * method is called.
     */
    public DataTable getWmsMnMpMtrlDtTable(DataRow inParams) {
        return wmsReturnBackMoCountService.getWmsMnMpMtrlDtTable(inParams);
    }

    public DataTable getMnMtrlDtTableDataForMpInit(DataRow inParams) {
        return wmsReturnBackMoCountService.getMnMtrlDtTableDataForMpInit(inParams);
    }

    public DataRow calcMoMtrlMaxNeedMpQty(DataRow params) {
        logger.debug("excute 获取试产类工单当前位置的物料的最大可备料数method:{}  ,start.", "calcMoMtrlMaxNeedMpQty");

        // params go through unchanged, and the result is returned as is.
        DataRow result = wmsReturnBackMoCountService.calcMoMtrlMaxNeedMpQty(params);

        logger.debug("excute 获取试产类工单当前位置的物料的最大可备料数method:{}  ,end.", "calcMoMtrlMaxNeedMpQty");
        return result;
    }

    public DataTable getAllMoMnMtrlDt(DataRow params) {
        return wmsReturnBackMoCountService.getAllMoMnMtrlDt(params);
    }

    public DataTable getAllMoMtrlOutData(DataRow params) {
        return wmsReturnBackMoCountService.getAllMoMtrlOutData(params);
    }



    /**
     * Maps to the differently named getWmsReturnBackMoMpMtrlDtTableForMp and returns that table.
     */
    public DataTable getWmsTrialProduceMoMpMtrlDtTableForMp(DataRow inParams) {
        return wmsReturnBackMoCountService.getWmsReturnBackMoMpMtrlDtTableForMp(inParams);
    }
}
