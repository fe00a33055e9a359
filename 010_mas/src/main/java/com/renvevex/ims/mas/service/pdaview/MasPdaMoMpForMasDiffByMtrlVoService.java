/*
 * Adapts the shared DiffVo PDA flow to material-based operation: it supplies the by-Mtrl service,
 * the ByMtrl endpoint paths, its own recommend table columns, compare types 2 and 3, the
 * store-require flag and the by-Mtrl button layout. It also replaces the end-of-operation screen
 * so that a success dialog sends the operator back to the scan_code step.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.mompmanage.MasMoMpForMasDiffByMtrlService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class MasPdaMoMpForMasDiffByMtrlVoService extends BaseMasPdaMoMpForMasDiffVoService {

    @Autowired
    private MasMoMpForMasDiffByMtrlService masMoMpForMasDiffByMtrlService;

    @Override
    protected MasMoMpForMasDiffByMtrlService getBaseWmsMpService() {
        return masMoMpForMasDiffByMtrlService;
    }

    @Override
    protected String[] getRecommendDtTableColumns() {
        return new String[] {"mtrl_code", "lpn_qty", "sku_code", "sku_name",
                "lotno", "store_code", "storesub_code", "storerack_code",
                "storeloc_code", "mtrl_name", "mtrl_desc" };
    }

    @Override
    protected String getMpMnMtrlDtTableUrl() {
        return "/mas/masMoMpManage/pdaMoMpForMasDiff/getMpMnMtrlDtByMtrl";
    }

    @Override
    protected String getRecommendDtTableUrl() {
        return "/mas/masMoMpManage/pdaMoMpForMasDiff/getRecommendDtByMtrl";
    }

    @Override
    protected String getMpLpnStockDtTableUrl() {
        return "/mas/masMoMpManage/pdaMoMpForMasDiff/getMpLpnStockDtByMtrl";
    }

    @Override
    protected String getMpInfoUrl() {
        return "mas/masMoMpManage/pdaMoMpForMasDiff/getMpInfosByMtrl";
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

    @Override
    protected void getPdaHtmlVoByEnd(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_code";
        vo.addStep("select_mtrl_table", currentStep, currentStep, "select_mtrl_table");
        DialogComponent diaLogComponent = new DialogComponentHandler().build()
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep).addClearComponent(new String[] { "scan_code" });
        // The dialog calls confirm_keep_mp after closing only when cur_mtrl_mp_stat is exactly
        // "y"; any other value, null included, leaves that call out.
        if ("y".equals(params.getString("cur_mtrl_mp_stat"))) {
            diaLogComponent.setAfterDialogFn("confirm_keep_mp");
        }
        vo.setDialogComponent(diaLogComponent);
        setHistoryInfoComponent(params, vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
}
