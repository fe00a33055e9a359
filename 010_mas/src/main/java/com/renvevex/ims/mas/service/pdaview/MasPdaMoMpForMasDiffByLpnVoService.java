/*
 * Binds the shared DiffVo PDA flow to the by-LPN service: the overrides hand the base class the
 * injected MasMoMpForMasDiffByLpnService, the four pdaMoMpForMasDiff endpoint paths for its tables
 * and info lookup, and the split-model flag.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.mompmanage.MasMoMpForMasDiffByLpnService;

import org.springframework.beans.factory.annotation.Autowired;

public class MasPdaMoMpForMasDiffByLpnVoService extends BaseMasPdaMoMpForMasDiffVoService {

    @Autowired
    private MasMoMpForMasDiffByLpnService masMoMpForMasDiffByLpnService;

    @Override
    protected MasMoMpForMasDiffByLpnService getBaseWmsMpService() {
        return masMoMpForMasDiffByLpnService;
    }

    @Override
    protected String getMpMnMtrlDtTableUrl() {
        return "/mas/masMoMpManage/pdaMoMpForMasDiff/getMpMnMtrlDt";
    }

    @Override
    protected String getRecommendDtTableUrl() {
        return "/mas/masMoMpManage/pdaMoMpForMasDiff/getRecommendDt";
    }

    @Override
    protected String getMpLpnStockDtTableUrl() {
        return "/mas/masMoMpManage/pdaMoMpForMasDiff/getMpLpnStockDt";
    }

    @Override
    protected String getMpInfoUrl() {
        return "mas/masMoMpManage/pdaMoMpForMasDiff/getMpInfos";
    }

    @Override
    protected boolean isAddSeqLpnSplitModel() {
        return true;
    }
}
