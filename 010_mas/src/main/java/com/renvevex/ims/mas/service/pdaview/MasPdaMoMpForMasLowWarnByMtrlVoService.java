/*
 * Adapts the shared LowWarnVo PDA flow to material-based operation: it supplies the by-Mtrl
 * service and the ByMtrl endpoint paths, sets the store-require flag to "y", restricts compare
 * types to 2 and 3 and swaps in the by-Mtrl button layout.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.mompmanage.MasMoMpForMasLowWarnByMtrlService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class MasPdaMoMpForMasLowWarnByMtrlVoService extends BaseMasPdaMoMpForMasLowWarnVoService {

    @Autowired
    private MasMoMpForMasLowWarnByMtrlService masMoMpForMasLowWarnByMtrlService;

    @Override
    protected MasMoMpForMasLowWarnByMtrlService getBaseWmsMpService() {
        return masMoMpForMasLowWarnByMtrlService;
    }

    @Override
    protected String getMpMnMtrlDtTableUrl() {
        return "/mas/masMoMpManage/pdaMoMpForMasLowWarn/getMpMnMtrlDtByMtrl";
    }

    @Override
    protected String getRecommendDtTableUrl() {
        return "/mas/masMoMpManage/pdaMoMpForMasLowWarn/getRecommendDtByMtrl";
    }

    @Override
    protected String getMpLpnStockDtTableUrl() {
        return "/mas/masMoMpManage/pdaMoMpForMasLowWarn/getMpLpnStockDtByMtrl";
    }

    @Override
    protected String getMpInfoUrl() {
        return "mas/masMoMpManage/pdaMoMpForMasLowWarn/getMpInfosByMtrl";
    }

    @Override
    protected String getPdaHtmlVoByStartStepBeforeForStoreRequire() {
        return "y";
    }

    @Override
    protected List<Integer> getCompareMgType() {
        return Arrays.asList(2, 3);
    }

    @Override
    protected void setButtonComponentAfter(PdaHtmlVo vo, DataRow params) {
        setButtonComponentAfterByMtrl(vo, params);
    }
}
