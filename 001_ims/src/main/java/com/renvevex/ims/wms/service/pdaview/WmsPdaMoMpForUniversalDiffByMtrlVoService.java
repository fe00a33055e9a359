/*
 * Specialises the UniversalDiff picking screens for by-material mode. Besides its service and
 * ByMtrl endpoints, it narrows the recommendation table to eleven columns, returns "y" for the
 * store-requirement step, compares against types 2 and 3, and uses the by-material button builder.
 * It also overrides the closing screen to attach confirm_keep_mp when the current material's flag
 * is set.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForUniversalDiffByMtrlService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <b>功能描述：</b><br />
 * WmsPdaMoMpForUniversalDiffByMtrlVoService，MP管理-通用领料-差异替代-按物料。<br />
 */
public class WmsPdaMoMpForUniversalDiffByMtrlVoService extends BaseWmsPdaMoMpForUniversalDiffVoService {
    @Autowired
    private WmsMoMpForUniversalDiffByMtrlService wmsMoMpForUniversalDiffByMtrlService;

    @Override
    protected WmsMoMpForUniversalDiffByMtrlService getBaseWmsMpService() {
        return wmsMoMpForUniversalDiffByMtrlService;
    }

    @Override
    protected String[] getRecommendDtTableColumns() {
        // A new array is built on each call, so a caller can change it without affecting later
        // calls. mtrl_code comes first, followed by quantity, SKU, lot and four location levels
        // from store_code to storeloc_code.
        return new String[]{"mtrl_code", "lpn_qty", "sku_code", "sku_name", "lotno", "store_code"
                , "storesub_code", "storerack_code", "storeloc_code", "mtrl_name", "mtrl_desc"};
    }

    @Override
    protected String getMpMnMtrlDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaMoMpForUniversalDiff/getMpMnMtrlDtByMtrl";
    }

    @Override
    protected String getRecommendDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaMoMpForUniversalDiff/getRecommendDtByMtrl";
    }

    @Override
    protected String getMpLpnStockDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaMoMpForUniversalDiff/getMpLpnStockDtByMtrl";
    }

    @Override
    protected String getMpInfoUrl() {
        return "wms/wmsMoMpManage/pdaMoMpForUniversalDiff/getMpInfosByMtrl";
    }


    @Override
    protected String getPdaHtmlVoByStartStepBeforeForStoreRequire() {
        // All the by-material variants shown return "y" here; the by-LPN ones keep the base value.
        return "y";
    }

    @Override
    protected List<Integer> getCompareMgType() {
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove entries; to
        // change the compared types, edit this array.
        return Arrays.asList(new Integer[]{2, 3});
    }

    @Override
    protected void setButtonComponentAfter(PdaHtmlVo vo, DataRow params) {
        // Replaces the default button step with the by-material one from the base class.
        setButtonComponentAfterByMtrl(vo, params);
    }

    @Override
    protected void getPdaHtmlVoByEnd(DataRow params, DataRow result) {
        // Unlike the TrialProduce version, no quantities are recomputed here; the only decision is
        // the cur_mtrl_mp_stat flag sent with the request.
        PdaHtmlVo vo = new PdaHtmlVo();

        // 使用步骤
        String currentStep = "scan_code";
        vo.addStep("select_mtrl_table", currentStep, currentStep, "select_mtrl_table");

        // 添加提示消息
        DialogComponent diaLogComponent = new DialogComponentHandler().build()
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep)
                .addClearComponent(new String[]{"scan_code"});

        // Only the exact string "y" adds confirm_keep_mp. Otherwise the dialog just shows the
        // success message and jumps to scan_code with that field cleared.
        if ("y".equals(params.getString("cur_mtrl_mp_stat"))) {
            // 弹出确认框，是否保留，继续加载列表
            diaLogComponent.setAfterDialogFn("confirm_keep_mp");
        }

        // 设置对话框组件
        vo.setDialogComponent(diaLogComponent);

        // 追加历史拣货信息组件
        setHistoryInfoComponent(params, vo);

        // 添加结果
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
}
