/*
 * Serves the PDA screens for material allocation against manufacturing orders, keyed by material
 * code rather than by LPN, in the "根据料号包仓" non-IMS variant, on top of
 * BaseWmsPdaMoMpForNotImsByMtrlVoService. The class gives the base class its by-material
 * allocation service, the shared non-IMS LPN lock service and the ByMtrl endpoints for its tables
 * and info panel. After each allocation, getPdaHtmlVoByEnd compares required, issued and remaining
 * quantities to choose the follow-up step: keep scanning codes, ask to skip, delete the row or
 * jump to the next order. Clearing the table produces a completion message that depends on which
 * of order, device and sub code are filled in.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForNotImsByMtrlService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipAfterDeleteComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.wms.service.towerandlightshelf.WmsLockLpnRecThreadByNotImsMoMpService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * @Desc 制令物料配货(PDA)(根据料号包仓)
 */
public class WmsPdaMoMpForNotImsByMtrlVoService extends BaseWmsPdaMoMpForNotImsByMtrlVoService {

    /**
     * Returned by getBaseWmsMpService, so the base class's allocation calls go to the by-material
     * implementation.
     */
    @Autowired
    private WmsMoMpForNotImsByMtrlService wmsMoMpForNotImsByMtrlService;
    /**
     * This is the same lock-service type as on the LPN screen, so both non-IMS screens lock LPN
     * records through it.
     */
    @Autowired
    private WmsLockLpnRecThreadByNotImsMoMpService wmsLockLpnRecThreadByNotImsMoMpService;

    @Override
    protected WmsMoMpForNotImsByMtrlService getBaseWmsMpService() {
        return wmsMoMpForNotImsByMtrlService;
    }

    @Override
    protected WmsLockLpnRecThreadByNotImsMoMpService getWmsLockLpnRecThreadInterface() {
        return wmsLockLpnRecThreadByNotImsMoMpService;
    }

    @Override
    protected String getMoGrpMoDtTableUrl() {
        return "/wms/wmsMoMpManage/getMoGrpMoDt";
    }

    @Override
    protected String getMpMnMtrlDtTableUrl() {
        // Unlike the LPN screen, the material, LPN-stock and info endpoints use the ByMtrl paths,
        // while the order-group and recommendation endpoints are shared.
        return "/wms/wmsMoMpManage/pdaMoMpForNotIms/getMpMnMtrlDtByMtrl";
    }

    @Override
    protected String getRecommendDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaMoMpForNotIms/getRecommendDt";
    }

    @Override
    protected String getMpLpnStockDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaMoMpForNotIms/getMpLpnStockDtByMtrl";
    }

    @Override
    protected String getMpInfoUrl() {
        return "wms/wmsMoMpManage/pdaMoMpForNotIms/getMpInfosByMtrl";
    }

    /**
     * Works like the LPN screen's end step, but the step the screen returns to is scan_code and
     * the input cleared after success is scan_code.
     */
    @Override
    protected void getPdaHtmlVoByEnd(DataRow params, DataRow result) {
        DataRow selDataRow = getSelectTableRow(params);
        DataRow countParams = DataRowImpl.create();
        countParams.setString("org_code", params.getString("org_code"));
        countParams.setString("mtrl_code", params.getString("mtrl_code"));
        // The selected table row wins, and the request is the fallback. If both are empty, the
        // count runs with whatever the request holds.
        countParams.setString("main_code", selDataRow.existsAndNotEmpty("main_code") ? selDataRow.getString("main_code") : params.getString("main_code"));
        countParams.setString("mo_code", selDataRow.existsAndNotEmpty("mo_code") ? selDataRow.getString("mo_code") : params.getString("mo_code"));
        // not_ims_mp_mo_code overrides both order codes at once, so the count never mixes one
        // order's mo_code with another's main_code.
        if (params.existsAndNotEmpty("not_ims_mp_mo_code")) {
            countParams.setString("mo_code", params.getString("not_ims_mp_mo_code"));
            countParams.setString("main_code", params.getString("not_ims_mp_main_code"));
        }
        // 如果是展示所有制令则使用mo_grp进行计算
        if (showAllMoDateTableInfo(params)) {
            countParams.setString("mo_grp", params.getString("mo_grp"));
        }
        // The quantities compared below all come from this single counting call.
        DataRow countQtyRow = wmsNotImsMoCountService.calcMoMtrlMaxNeedMpQty(countParams);
        boolean isPointMtrl = wmsStrategyService.isPointMtrlNeed(params);
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_code";
        vo.addStep("select_mtrl_table", currentStep, currentStep, "select_mtrl_table");
        //成功提示框
        DialogComponent dialogComponent = new DialogComponentHandler().build().setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep)
                .addClearComponent("scan_code");
        // In show-all mode nothing is removed. When fully allocated, for example 20 required and
        // 25 issued, the dialog just offers a skip.
        if (isShowAll(params)) {
            // 如果是货位点物料
            if (isPointMtrl) {
                // 如果已配满，那么提示是否要跳过
                if (NumberUtils.lessEqual(countQtyRow.getNumeric("total_mtrl_mn_qty"), countQtyRow.getNumeric("total_mtrl_out_qty"))) {
                    dialogComponent.setAfterDialogFn("confirm_after_skip");
                }
            } else {
                // 如果已配满，那么提示是否要跳过
                if (NumberUtils.lessEqual(countQtyRow.getNumeric("total_mtrl_mn_qty"), countQtyRow.getNumeric("total_mtrl_out_qty"))) {
                    dialogComponent.setAfterDialogFn("confirm_after_skip");
                }
            }
        } else {
            // 如果是货位点物料
            if (isPointMtrl) {
                // 如果已配满，那么移除当前物料行并自动跳到下一行
                if (NumberUtils.lessEqual(countQtyRow.getNumeric("total_mtrl_mn_qty"), countQtyRow.getNumeric("total_mtrl_out_qty"))) {
                    // Removal is keyed on mtrl_code alone, so the table row for this material is
                    // deleted once it is fully allocated.
                    vo.setSkipComponent(new SkipAfterDeleteComponentHandler().build().setTableStepName("select_mtrl_table")
                            .addPrimaryKeys("mtrl_code"));
                }
            } else {
                // 如果需配数量大于0且尚未配满
                if (!NumberUtils.lessEqual(countQtyRow.getNumeric("sub_mp_qty"), BigDecimal.ZERO)
                        && !NumberUtils.lessEqual(countQtyRow.getNumeric("total_mtrl_mn_qty"), countQtyRow.getNumeric("total_mtrl_out_qty"))) {
                    // 如果选择的制令和下一笔制令不同，并且选择的是所有制令，那么跳转到下一笔制令上去
                    if (params.existsAndNotEmpty("final_next_mo") && showAllMoDateTableInfo(params) && !selDataRow.getString("mo_code").equals(params.getString("final_next_mo"))) {
                        DataRow blindRow = DataRowImpl.create();
                        blindRow.setString("main_code", selDataRow.getString("main_code"));
                        blindRow.setString("mtrl_code", selDataRow.getString("mtrl_code"));
                        blindRow.setString("mo_code", params.getString("final_next_mo"));
                        vo.setSkipComponent(new SkipComponentHandler().build().setTableStepName("select_mtrl_table")
                                .setSelectRow(blindRow)
                                .addPrimaryKeys("mo_code", "main_code")
                                .addPrimaryKeys("main_code")
                                .addPrimaryKeys("mtrl_code"));
                    }
                } else {
                    // 否则按非货位点物料的规则设置跳转
                    setSkipComponentForNotImsMoMpByNotPointMtrl(params, countQtyRow.getNumeric("sub_mp_qty"), countParams, vo);
                }
            }
        }

        // The dialog is attached in every branch. The history component is added before the view
        // is serialized for the current step.
        vo.setDialogComponent(dialogComponent);
        // 设置历史记录
        setHistoryInfoComponent(params, vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Only an exact lowercase "y" in show_all turns on show-all mode.
     */
    private boolean isShowAll(DataRow params) {
        if ("y".equals(this.getStringOrDefaultBlank(params, "show_all"))) {
            return true;
        }
        return false;
    }

    /**
     * The completion message and the input to clear depend on how specific the current selection
     * is.
     */
    @Override
    protected void getPdaHtmlVoByStepTableClear(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_bill";
        vo.addStep(currentStep, currentStep, "select_mtrl_table", currentStep);
        //成功提示框
        DialogComponent dialogComponent = new DialogComponentHandler().build().setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep);
        String successMsg = "";
        // With both device and sub code present, for example mo M1, dev D1, sub S1, the message
        // uses wms.msg.1297 with all three codes and only sub_code is cleared, so the same order
        // and device stay selected.
        if (params.existsAndNotEmpty("dev_code") && params.existsAndNotEmpty("sub_code")) {
            successMsg = messageHelper.getAsFormat("wms.msg.1297", params.getString("mo_code"), params.getString("dev_code"), params.getString("sub_code"));
            dialogComponent.addClearComponent(new String[]{"sub_code"});
        } else if (params.existsAndNotEmpty("dev_code") && params.notExistsOrIsEmpty("sub_code")) {
            successMsg = messageHelper.getAsFormat("wms.msg.1298", params.getString("mo_code"), params.getString("dev_code"));
            dialogComponent.addClearComponent(new String[]{"dev_code"});
        } else {
            successMsg = messageHelper.getAsFormat("wms.msg.1299", params.getString("mo_code"));
            dialogComponent.addClearComponent(new String[]{"mo_code"});
        }
        dialogComponent.setMessage(successMsg);
        vo.setDialogComponent(dialogComponent);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
}
