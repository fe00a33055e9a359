/*
 * Forwards each request unchanged to WmsAuxRcvCountService and returns its result as is, so MO
 * replenishment counting and stocking-table queries share the receiving service's logic.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * MO补货计数 Service
 */
public class WmsAuxSupplyCountService extends BaseService {

    /**
     * The only collaborator; all three public methods depend on it.
     */
    @Autowired
    private WmsAuxRcvCountService wmsAuxRcvCountService;

    public DataTable getWmsAuxMpMtrlDtTable(DataRow params) {
        return this.wmsAuxRcvCountService.getWmsAuxMpMtrlDtTable(params);
    }

    /**
     * 获取物料备货表数据
     */
    public DataTable getMnMtrlDtTableDataForMpInit(DataRow params) {
        return this.wmsAuxRcvCountService.getMnMtrlDtTableDataForMpInit(params);
    }

    /**
     * 计算MO最大补货数量
     */
    public DataRow calcMoMtrlMaxNeedMpQty(DataRow inParams) {
        return this.wmsAuxRcvCountService.calcMoMtrlMaxNeedMpQty(inParams);
    }

}
