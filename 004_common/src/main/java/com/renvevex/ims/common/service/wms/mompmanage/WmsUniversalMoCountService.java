/*
 * Adapts the SMT work-order count service for universal work orders. Both calc methods set
 * phase_type to 1 on the caller's row before delegating, so the caller's input is changed. The two
 * table getters pass the row through untouched.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 通用类工单-备料数据处理类实现
 */
public class WmsUniversalMoCountService extends BaseService {
    private static final Logger logger = LoggerFactory.getLogger(WmsUniversalMoCountService.class);
    @Autowired
    private WmsSmtMoCountService wmsSmtMoCountService;

    public DataRow calcMoMtrlMaxNeedMpQty(DataRow inParams) {
        logger.debug("excute 获取通用类工单当前位置的物料的最大可备料数method:{}  ,start.", "calcMoMtrlMaxNeedMpQty");
        // This phase_type is written into inParams itself and stays there after the call returns.
        inParams.setInt("phase_type", 1);
        DataRow result = wmsSmtMoCountService.calcMoMtrlMaxNeedMpQtyCommon(inParams);
        logger.debug("excute 获取通用类工单当前位置的物料的最大可备料数method:{}  ,end.", "calcMoMtrlMaxNeedMpQty");
        return result;
    }

    public DataRow calcMoMtrlLowWarnMinMnQty(DataRow inParams) {
        logger.debug("excute 获取通用类低位预警最低需求数method:{}  ,start.", "calcMoMtrlLowWarnMinMnQty");
        inParams.setInt("phase_type", 1);
        DataRow result = wmsSmtMoCountService.calcMoMtrlLowWarnMinMnQty(inParams);
        logger.debug("excute 获取通用类低位预警最低需求数method:{}  ,end.", "calcMoMtrlLowWarnMinMnQty");
        return result;
    }
    public List<DataRowImpl> getMoMtrllocAndLotnoTable(DataRow inParams) {
        // Same query as the SMT service with no phase_type set here.
        return wmsSmtMoCountService.getMoMtrllocAndLotnoTable(inParams);
    }

    public DataTable getWmsUniversalMoMpMtrlDtTableForMp(DataRow inParams) {
        return wmsSmtMoCountService.getWmsSmtMoMpMtrlDtTableForMp(inParams);
    }

}
