/*
 * Plugs the LPN-based receive-out service into the inherited PDA flow by overriding the superclass
 * hooks. The overrides supply the service, four pdaRcvOut endpoint URLs, the table-clear message
 * and the split-model flag.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.rcvmanage.MasRcvOutByLpnService;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import org.springframework.beans.factory.annotation.Autowired;

public class MasPdaRcvOutByLpnVoService extends BaseMasPdaMoMpForRcvOutVoService{

    @Autowired
    private MasRcvOutByLpnService masRcvOutByLpnService;

    /**
     * The return type is narrowed to MasRcvOutByLpnService, which is a covariant override.
     */
    @Override
    protected MasRcvOutByLpnService getBaseWmsMpService() {
        return masRcvOutByLpnService;
    }

    @Override
    protected String getMpMnMtrlDtTableUrl() {
        return "/mas/masRcvManage/pdaRcvOut/getRcvOutMtrlDt";
    }

    @Override
    protected String getRecommendDtTableUrl() {
        return "/mas/masRcvManage/pdaRcvOut/getRecommendDt";
    }

    @Override
    protected String getMpLpnStockDtTableUrl() {
        return "/mas/masRcvManage/pdaRcvOut/getRcvOutLpnStockDt";
    }

    @Override
    protected String getMpInfoUrl() {
        return "/mas/masRcvManage/pdaRcvOut/getRcvOutInfos";
    }

    /**
     * Passes params unchanged to the service and returns its text.
     */
    @Override
    protected String getTableClaerMsg(DataRow params) {
        return this.getBaseWmsMpService().getTableClaerMsg(params);
    }

    /**
     * Returns true for every request in this LPN variant.
     */
    @Override
    protected boolean isAddSeqLpnSplitModel() {
        return true;
    }
}
