/*
 * Combines the material variant with the per-user variant. It uses ByMtrl URLs under
 * pdaRcvUserOut, the same compare list and ByMtrl button hook, and a required store flag. The rcv
 * user hook returns "y" for hiding and the current user's code as the default.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.rcvmanage.MasRcvUserOutByMtrlService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class MasPdaRcvUserOutByMtrlVoService extends BaseMasPdaMoMpForRcvOutVoService {

    @Autowired
    private MasRcvUserOutByMtrlService masRcvOutUserByMtrlService;

    @Override
    protected MasRcvUserOutByMtrlService getBaseWmsMpService() {
        return masRcvOutUserByMtrlService;
    }

    /**
     * Same values as the material receive-out screen. Each call returns a new fixed-size list.
     */
    @Override
    protected List<Integer> getCompareMgType() {
        return Arrays.asList(2, 3);
    }

    @Override
    protected void setButtonComponentAfter(PdaHtmlVo vo, DataRow params) {
        // Delegates to the inherited ByMtrl button setup with vo and params unchanged.
        this.setButtonComponentAfterByMtrl(vo, params);
    }

    @Override
    protected String getMpMnMtrlDtTableUrl() {
        return "/mas/masRcvManage/pdaRcvUserOut/getRcvOutMtrlDtByMtrl";
    }

    @Override
    protected String getRecommendDtTableUrl() {
        return "/mas/masRcvManage/pdaRcvUserOut/getRecommendDtByMtrl";
    }

    @Override
    protected String getMpLpnStockDtTableUrl() {
        return "/mas/masRcvManage/pdaRcvUserOut/getRcvOutLpnStockDtByMtrl";
    }

    @Override
    protected String getMpInfoUrl() {
        return "/mas/masRcvManage/pdaRcvUserOut/getRcvOutInfosByMtrl";
    }

    /**
     * Returns "y" for every request, as the user LPN variant does.
     */
    @Override
    protected String setRcvUserIsHide() {
        return "y";
    }

    @Override
    protected String setRcvUserDefaultValue() {
        // Taken from requestHelper per call, so each request gets its own sender's code.
        return requestHelper.getUser().getUserCode();
    }

    @Override
    protected String getTableClaerMsg(DataRow params) {
        return this.getBaseWmsMpService().getTableClaerMsg(params);
    }

    /**
     * Returns "y", matching the non-user material variant.
     */
    @Override
    protected String setStroreRequired() {
        return "y";
    }


}
