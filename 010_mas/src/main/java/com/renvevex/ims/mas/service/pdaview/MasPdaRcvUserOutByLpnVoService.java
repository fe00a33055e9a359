/*
 * Uses the same wiring as the LPN receive-out screen, but against the pdaRcvUserOut endpoints and
 * MasRcvUserOutByLpnService. setRcvUserIsHide returns "y", and setRcvUserDefaultValue returns the
 * code of the user making the request.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.rcvmanage.MasRcvUserOutByLpnService;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import org.springframework.beans.factory.annotation.Autowired;

public class MasPdaRcvUserOutByLpnVoService extends BaseMasPdaMoMpForRcvOutVoService {

    @Autowired
    private MasRcvUserOutByLpnService masRcvOutUserByLpnService;

    @Override
    protected MasRcvUserOutByLpnService getBaseWmsMpService() {
        return masRcvOutUserByLpnService;
    }

    @Override
    protected String getMpMnMtrlDtTableUrl() {
        return "/mas/masRcvManage/pdaRcvUserOut/getRcvOutMtrlDt";
    }

    @Override
    protected String getRecommendDtTableUrl() {
        return "/mas/masRcvManage/pdaRcvUserOut/getRecommendDt";
    }

    @Override
    protected String getMpLpnStockDtTableUrl() {
        return "/mas/masRcvManage/pdaRcvUserOut/getRcvOutLpnStockDt";
    }

    @Override
    protected String getMpInfoUrl() {
        return "/mas/masRcvManage/pdaRcvUserOut/getRcvOutInfos";
    }

    /**
     * Returns "y" for every request; the non-user receive-out variants do not override this hook.
     */
    @Override
    protected String setRcvUserIsHide() {
        return "y";
    }

    /**
     * Reads the user from requestHelper on each call, so the value follows whoever sent the
     * current request.
     */
    @Override
    protected String setRcvUserDefaultValue() {
        return requestHelper.getUser().getUserCode();
    }

    @Override
    protected String getTableClaerMsg(DataRow params) {
        return this.getBaseWmsMpService().getTableClaerMsg(params);
    }

    /**
     * Returns true, as the non-user LPN variant does.
     */
    @Override
    protected boolean isAddSeqLpnSplitModel() {
        return true;
    }
}
