/*
 * Builds the PDA screens for TrialProduce picking in by-material mode. It gives the base class its
 * own picking service, LPN lock service and four endpoint paths, and overrides two screen-building
 * steps. getPdaHtmlVoByEnd first recomputes the main material's needed and issued quantities for
 * the selected table row. It then returns a screen that goes back to scan_code with a success
 * message, and either attaches a confirm callback to the dialog or removes a satisfied row from
 * the material table. getPdaHtmlVoByStepTableClear returns a screen that moves to select_bill and
 * blanks the mo_code field.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForTrialProduceByMtrlService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipAfterDeleteComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.wms.service.towerandlightshelf.WmsLockLpnRecThreadByTrialProduceMoMpService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <b>功能描述：</b><br />
 * WmsPdaMoMpForTrialProduceByMtrlVoService,MP管理-试制生产领料-按物料。<br />
 */
public class WmsPdaMoMpForTrialProduceByMtrlVoService extends BaseWmsPdaMoMpForTrialProduceByMtrlVoService {
    /**
     * Returned by getBaseWmsMpService, so any base-class code that calls that getter reaches this
     * TrialProduce by-material implementation.
     */
    @Autowired
    private WmsMoMpForTrialProduceByMtrlService wmsMoMpForTrialProduceByMtrlService;
    /**
     * Returned by getWmsLockLpnRecThreadInterface, so the base class's LPN lock calls go to the
     * TrialProduce lock service.
     */
    @Autowired
    private WmsLockLpnRecThreadByTrialProduceMoMpService wmsLockLpnRecThreadByTrialProduceMoMpService;

    @Override
    protected WmsMoMpForTrialProduceByMtrlService getBaseWmsMpService() {
        return wmsMoMpForTrialProduceByMtrlService;
    }

    @Override
    protected WmsLockLpnRecThreadByTrialProduceMoMpService getWmsLockLpnRecThreadInterface() {
        return wmsLockLpnRecThreadByTrialProduceMoMpService;
    }

    /**
     * These four getters point the base class's tables and info lookup at the ByMtrl endpoints
     * under pdaMoMpForTrialProduce, so renaming an endpoint means changing it here.
     */
    @Override
    protected String getMpMnMtrlDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaMoMpForTrialProduce/getMpMnMtrlDtByMtrl";
    }

    @Override
    protected String getRecommendDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaMoMpForTrialProduce/getRecommendDtByMtrl";
    }

    @Override
    protected String getMpLpnStockDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaMoMpForTrialProduce/getMpLpnStockDtByMtrl";
    }

    @Override
    protected String getMpInfoUrl() {
        return "wms/wmsMoMpManage/pdaMoMpForTrialProduce/getMpInfosByMtrl";
    }

    @Override
    protected void getPdaHtmlVoByEnd(DataRow params, DataRow result) {
        // main_code comes from the selected table row, while org, material and mo code come from
        // the request, so the count is for the row the operator chose.
        DataRow selDataRow = getSelectTableRow(params);
        DataRow countParams = DataRowImpl.create();
        countParams.setString("org_code", params.getString("org_code"));
        countParams.setString("mtrl_code", params.getString("mtrl_code"));
        countParams.setString("main_code", selDataRow.getString("main_code"));
        countParams.setString("mo_code", params.getString("mo_code"));
        // Every branch below reads main_mtrl_mn_qty and main_mtrl_out_qty from this row and tests
        // mn <= out. For example, mn 10 with out 10 or 12 counts as satisfied, but mn 10 with out
        // 8 does not.
        DataRow countQtyRow = wmsTrialProduceMoCountService.calcMoMtrlMaxNeedMpQty(countParams);

        // 查询点改原则
        boolean isPointMtrl = wmsStrategyService.isPointMtrlNeed(params);

        PdaHtmlVo vo = new PdaHtmlVo();

        // 使用步骤
        String currentStep = "scan_code";
        // The same currentStep is the dialog's skip target and is also passed to
        // convertToStepVueJsonObj at the end, so the rendered step and the jump after the dialog
        // agree.
        vo.addStep("select_mtrl_table", currentStep, currentStep, "select_mtrl_table");

        // 添加提示消息
        DialogComponent dialogComponent = new DialogComponentHandler().build()
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep)
                .addClearComponent(new String[]{"scan_code"});


        // 全部
        if (isShowAll(params)) {
            // In show-all mode the point-material setting changes nothing: both branches set
            // confirm_after_skip under the same quantity test, and no table row is removed.
            if (isPointMtrl) {
                // 若已满足需求数量（主物料），则对话框确认后跳转
                if (NumberUtils.lessEqual(countQtyRow.getNumeric("main_mtrl_mn_qty"), countQtyRow.getNumeric("main_mtrl_out_qty"))) {
                    dialogComponent.setAfterDialogFn("confirm_after_skip");
                }
            } else {
                // 若已满足需求数量（主物料），则对话框确认后跳转
                if (NumberUtils.lessEqual(countQtyRow.getNumeric("main_mtrl_mn_qty"), countQtyRow.getNumeric("main_mtrl_out_qty"))) {
                    dialogComponent.setAfterDialogFn("confirm_after_skip");
                }
            }
        } else {
            // Outside show-all mode a satisfied row is removed from select_mtrl_table instead.
            // Under point-material rules the row key is main_code plus mtrl_code; otherwise only
            // main_code is used as the key.
            if (isPointMtrl) {
                // 若已满足主工单+交易单据+物料汇总满足需求数量（主物料），则自动清除，重新进入扫码页面
                if (NumberUtils.lessEqual(countQtyRow.getNumeric("main_mtrl_mn_qty"), countQtyRow.getNumeric("main_mtrl_out_qty"))) {
                    vo.setSkipComponent(new SkipAfterDeleteComponentHandler().build()
                            .setTableStepName("select_mtrl_table")
                            .addPrimaryKeys(new String[]{"main_code", "mtrl_code"}));
                }
            } else {
                // 若已满足主工单汇总需求数量（主物料），则自动清除，重新进入扫码页面
                if (NumberUtils.lessEqual(countQtyRow.getNumeric("main_mtrl_mn_qty"), countQtyRow.getNumeric("main_mtrl_out_qty"))) {
                    vo.setSkipComponent(new SkipAfterDeleteComponentHandler().build()
                            .setTableStepName("select_mtrl_table")
                            .addPrimaryKeys(new String[]{"main_code"}));
                }
            }
        }


        // 设置对话框组件
        vo.setDialogComponent(dialogComponent);

        // 追加历史拣货信息组件
        setHistoryInfoComponent(params, vo);

        // 添加结果
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * True only for the exact string "y". "Y", blank or any other value gives false, which selects
     * the auto-removal branch in getPdaHtmlVoByEnd.
     */
    private boolean isShowAll(DataRow params) {
        if ("y".equals(getStringOrDefaultBlank(params, "show_all"))) {
            return true;
        }
        return false;
    }

    @Override
    protected void getPdaHtmlVoByStepTableClear(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();

        // 使用步骤
        String currentStep="select_bill";
        // select_bill is the current step here, with select_mtrl_table passed as a neighbour step,
        // so the flow returns to picking a document.
        vo.addStep(currentStep, currentStep, "select_mtrl_table", currentStep);

        // 清除后跳转到选择单据步骤
        DialogComponent dialogComponent = new DialogComponentHandler().build()
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep);

        // 成功 提示消息
        String successMsg = messageHelper.getAsFormat("wms.msg.1299",new Object[]{params.getString("mo_code")});

        // 需要清除单据号
        dialogComponent.addClearComponent(new String[]{"mo_code"});
        dialogComponent.setMessage(successMsg);

        // 设置对话框组件
        vo.setDialogComponent(dialogComponent);
        // 添加结果
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
}
