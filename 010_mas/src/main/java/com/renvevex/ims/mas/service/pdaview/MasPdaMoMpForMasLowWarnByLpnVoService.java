/*
 * Binds the shared LowWarnVo PDA flow to the by-LPN service: the overrides supply the injected
 * MasMoMpForMasLowWarnByLpnService, the four pdaMoMpForMasLowWarn endpoint paths and a fixed true
 * split-model flag, and add no behaviour beyond these values.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.mompmanage.MasMoMpForMasLowWarnByLpnService;

import org.springframework.beans.factory.annotation.Autowired;

public class MasPdaMoMpForMasLowWarnByLpnVoService extends BaseMasPdaMoMpForMasLowWarnVoService {

    @Autowired
    private MasMoMpForMasLowWarnByLpnService masMoMpForMasLowWarnByLpnService;

    @Override
    protected MasMoMpForMasLowWarnByLpnService getBaseWmsMpService() {
        return masMoMpForMasLowWarnByLpnService;
    }

    @Override
    protected String getMpMnMtrlDtTableUrl() {
        return "/mas/masMoMpManage/pdaMoMpForMasLowWarn/getMpMnMtrlDt";
    }

    @Override
    protected String getRecommendDtTableUrl() {
        return "/mas/masMoMpManage/pdaMoMpForMasLowWarn/getRecommendDt";
    }

    @Override
    protected String getMpLpnStockDtTableUrl() {
        return "/mas/masMoMpManage/pdaMoMpForMasLowWarn/getMpLpnStockDt";
    }

    @Override
    protected String getMpInfoUrl() {
        return "mas/masMoMpManage/pdaMoMpForMasLowWarn/getMpInfos";
    }

    @Override
    protected boolean isAddSeqLpnSplitModel() {
        return true;
    }
}
