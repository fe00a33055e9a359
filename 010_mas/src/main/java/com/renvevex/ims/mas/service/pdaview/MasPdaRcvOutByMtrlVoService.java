/*
 * Plugs the material-based receive-out service into the inherited PDA flow. It supplies the
 * service, four pdaRcvOut URLs ending in ByMtrl, a compare list, the inherited material button
 * setup, a required store flag and the table-clear message.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.rcvmanage.MasRcvOutByMtrlService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class MasPdaRcvOutByMtrlVoService extends BaseMasPdaMoMpForRcvOutVoService{

    @Autowired
    private MasRcvOutByMtrlService masRcvOutByMtrlService;

    @Override
    protected MasRcvOutByMtrlService getBaseWmsMpService() {
        return masRcvOutByMtrlService;
    }

    /**
     * Arrays.asList builds a new fixed-size list on each call, so calling add on the result throws
     * UnsupportedOperationException.
     */
    @Override
    protected List<Integer> getCompareMgType() {
        return Arrays.asList(2, 3);
    }

    /**
     * Replaces the inherited button hook with the inherited ByMtrl variant, passing vo and params
     * unchanged.
     */
    @Override
    protected void setButtonComponentAfter(PdaHtmlVo vo, DataRow params) {
        this.setButtonComponentAfterByMtrl(vo,params);
    }

    @Override
    protected String getMpMnMtrlDtTableUrl() {
        return "/mas/masRcvManage/pdaRcvOut/getRcvOutMtrlDtByMtrl";
    }

    @Override
    protected String getRecommendDtTableUrl() {
        return "/mas/masRcvManage/pdaRcvOut/getRecommendDtByMtrl";
    }

    @Override
    protected String getMpLpnStockDtTableUrl() {
        return "/mas/masRcvManage/pdaRcvOut/getRcvOutLpnStockDtByMtrl";
    }

    @Override
    protected String getMpInfoUrl() {
        return "/mas/masRcvManage/pdaRcvOut/getRcvOutInfosByMtrl";
    }

    /**
     * Returns "y" for every request. The LPN variant does not override this hook.
     */
    @Override
    protected String setStroreRequired() {
        return "y";
    }

    /**
     * Passes params unchanged to the material service and returns its text.
     */
    @Override
    protected String getTableClaerMsg(DataRow params) {
        return this.getBaseWmsMpService().getTableClaerMsg(params);
    }

}
