/*
 * Serves the PDA screens for LPN-based material allocation against manufacturing orders, the "包仓"
 * variant of the non-IMS flow, on top of BaseWmsPdaMoMpForNotImsByLpnVoService. The class gives
 * the base class its allocation service, its LPN lock service and the endpoint paths for its
 * tables and info panel. It also overrides several steps. After an allocation, getPdaHtmlVoByEnd
 * works out how much of the current material is still owed and decides whether the screen stays on
 * LPN scanning, asks to skip, deletes the material row or jumps to the next order. Other overrides
 * cover the table-clear message, the choice between saving directly and creating a new LPN, and an
 * extra read-only split-model combo.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForNotImsByLpnService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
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
 * @Desc 制令物料配货(PDA)(包仓)
 */
public class WmsPdaMoMpForNotImsByLpnVoService extends BaseWmsPdaMoMpForNotImsByLpnVoService {

    /**
     * Handed to the base class through getBaseWmsMpService, so the allocation work of this screen
     * runs through the LPN-based non-IMS service.
     */
    @Autowired
    private WmsMoMpForNotImsByLpnService wmsMoMpForNotImsByLpnService;
    /**
     * Handed to the base class through getWmsLockLpnRecThreadInterface; the same non-IMS lock
     * service is also used by the by-material screen.
     */
    @Autowired
    private WmsLockLpnRecThreadByNotImsMoMpService wmsLockLpnRecThreadByNotImsMoMpService;

    @Override
    protected WmsMoMpForNotImsByLpnService getBaseWmsMpService() {
        return wmsMoMpForNotImsByLpnService;
    }

    @Override
    protected WmsLockLpnRecThreadByNotImsMoMpService getWmsLockLpnRecThreadInterface() {
        return wmsLockLpnRecThreadByNotImsMoMpService;
    }

    /**
     * This path is shared with the by-material screen; the other table paths below are specific to
     * the pdaMoMpForNotIms flow.
     */
    @Override
    protected String getMoGrpMoDtTableUrl() {
        return "/wms/wmsMoMpManage/getMoGrpMoDt";
    }

    @Override
    protected String getMpMnMtrlDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaMoMpForNotIms/getMpMnMtrlDt";
    }

    @Override
    protected String getRecommendDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaMoMpForNotIms/getRecommendDt";
    }

    @Override
    protected String getMpLpnStockDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaMoMpForNotIms/getMpLpnStockDt";
    }

    @Override
    protected String getMpInfoUrl() {
        return "wms/wmsMoMpManage/pdaMoMpForNotIms/getMpInfos";
    }

    /**
     * Runs after an allocation is saved and builds the next screen. The quantities come from
     * wmsNotImsMoCountService, and the branch depends on the show_all flag and on whether the
     * material is a location-point material.
     */
    @Override
    protected void getPdaHtmlVoByEnd(DataRow params, DataRow result) {
        // The selected material-table row takes priority over the request for main_code and
        // mo_code. The request value is used only when the row's field is absent or empty.
        DataRow selDataRow = getSelectTableRow(params);
        DataRow countParams = DataRowImpl.create();
        countParams.setString("org_code", params.getString("org_code"));
        countParams.setString("mtrl_code", params.getString("mtrl_code"));
        countParams.setString("main_code", selDataRow.existsAndNotEmpty("main_code") ? selDataRow.getString("main_code") : params.getString("main_code"));
        countParams.setString("mo_code", selDataRow.existsAndNotEmpty("mo_code") ? selDataRow.getString("mo_code") : params.getString("mo_code"));
        // When an explicit non-IMS order is given, it replaces both codes together, so mo_code and
        // main_code always describe the same order.
        if (params.existsAndNotEmpty("not_ims_mp_mo_code")) {
            countParams.setString("mo_code", params.getString("not_ims_mp_mo_code"));
            countParams.setString("main_code", params.getString("not_ims_mp_main_code"));
        }
        // 如果是展示所有制令则使用mo_grp进行计算
        if (showAllMoDateTableInfo(params)) {
            countParams.setString("mo_grp", params.getString("mo_grp"));
        }
        // The returned row supplies total_mtrl_mn_qty (required), total_mtrl_out_qty (already
        // issued) and sub_mp_qty, which all of the branches below read.
        DataRow countQtyRow = wmsNotImsMoCountService.calcMoMtrlMaxNeedMpQty(countParams);
        boolean isPointMtrl = wmsStrategyService.isPointMtrlNeed(params);

        PdaHtmlVo vo = new PdaHtmlVo();
        // The success dialog and the step list both point back at scan_lpn, so by default the
        // operator goes on scanning LPNs for the same material.
        String currentStep = "scan_lpn";
        vo.addStep("select_mtrl_table", currentStep, currentStep, "select_mtrl_table");
        //成功提示框
        DialogComponent dialogComponent = new DialogComponentHandler().build().setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep)
                .addClearComponent(new String[]{"lpn_qrcode"});
        // In show-all mode both branches do the same thing. If the required quantity is at or
        // below the issued quantity (for example 50 required, 50 issued), the dialog only asks
        // whether to skip, and no row is deleted.
        if (isShowAll(params)) {
            // 如果是货位点物料
            if (isPointMtrl) {
                // 如果是需要移除的话，那么提示是否要跳过，否则还是需要手输
                if (NumberUtils.lessEqual(countQtyRow.getNumeric("total_mtrl_mn_qty"), countQtyRow.getNumeric("total_mtrl_out_qty"))) {
                    dialogComponent.setAfterDialogFn("confirm_after_skip");
                }
            } else {
                // 如果是需要移除的话，那么提示是否要跳过，否则还是需要手输
                if (NumberUtils.lessEqual(countQtyRow.getNumeric("total_mtrl_mn_qty"), countQtyRow.getNumeric("total_mtrl_out_qty"))) {
                    dialogComponent.setAfterDialogFn("confirm_after_skip");
                }
            }
        } else {
            // 如果是货位点物料
            if (isPointMtrl) {
                // 如果已配满，那么移除当前物料行并自动跳到下一行
                if (NumberUtils.lessEqual(countQtyRow.getNumeric("total_mtrl_mn_qty"), countQtyRow.getNumeric("total_mtrl_out_qty"))) {
                    // Fully allocated point material: the row matching mtrl_code is removed from
                    // select_mtrl_table and the table moves on to the next row.
                    vo.setSkipComponent(new SkipAfterDeleteComponentHandler().build().setTableStepName("select_mtrl_table")
                            .addPrimaryKeys("mtrl_code"));
                }
            } else {
                // 如果需配数量大于0且尚未配满
                if (!NumberUtils.lessEqual(countQtyRow.getNumeric("sub_mp_qty"), BigDecimal.ZERO)
                        && !NumberUtils.lessEqual(countQtyRow.getNumeric("total_mtrl_mn_qty"), countQtyRow.getNumeric("total_mtrl_out_qty"))) {
                    // 如果选择的制令和下一笔制令不同，并且选择的是所有制令，那么跳转到下一笔制令上去
                    if (params.existsAndNotEmpty("final_next_mo") && showAllMoDateTableInfo(params) && !selDataRow.getString("mo_code").equals(params.getString("final_next_mo"))) {
                        // This row tells the skip component which table row to select. It keeps
                        // the current main and material codes but replaces mo_code with
                        // final_next_mo.
                        DataRow blindRow = DataRowImpl.create();
                        blindRow.setString("main_code", selDataRow.getString("main_code"));
                        blindRow.setString("mtrl_code", selDataRow.getString("mtrl_code"));
                        blindRow.setString("mo_code", params.getString("final_next_mo"));
                        // The primary-key sets given here are the keys used to match blindRow
                        // against rows of select_mtrl_table.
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
        // The dialog is attached whichever branch ran. A skip component is set only in the
        // non-show-all branches.
        vo.setDialogComponent(dialogComponent);
        // 设置历史记录
        setHistoryInfoComponent(params, vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * True only when show_all is exactly lowercase "y". Any other value, an empty value or a
     * missing key gives false.
     */
    private boolean isShowAll(DataRow params) {
        if ("y".equals(this.getStringOrDefaultBlank(params, "show_all"))) {
            return true;
        }
        return false;
    }

    /**
     * Runs when the material table has been cleared. It returns to select_bill, reports completion
     * for mo_code with wms.msg.1299 and clears the mo_code input.
     */
    @Override
    protected void getPdaHtmlVoByStepTableClear(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_bill";
        vo.addStep(currentStep, currentStep, "select_mtrl_table", currentStep);
        //成功提示框
        DialogComponent dialogComponent = new DialogComponentHandler().build().setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep);
        String successMsg = messageHelper.getAsFormat("wms.msg.1299", params.getString("mo_code"));
        dialogComponent.addClearComponent(new String[]{"mo_code"});
        dialogComponent.setMessage(successMsg);
        vo.setDialogComponent(dialogComponent);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Decides whether an LPN scan saves straight away or goes through creating a new LPN. The
     * not_ims_not_create_new_lpn flag is always written first, so later steps read "n" unless the
     * direct-save path sets "y".
     */
    @Override
    protected void getPdaHtmlVoByStepScanNewLpnBefore(DataRow params, DataRow result) {
        // 默认需要创建新LPN
        params.setString("not_ims_not_create_new_lpn", "n");
        // 满足条件且策略WMSP0042为1时，不创建新LPN，直接保存
        if (isMgTypeForLpn() && params.existsAndNotEmpty("phase_code") && 1 == params.getInt("scan_lpn_type")) {
            // Direct save needs four things: LPN management type, a non-empty phase_code,
            // scan_lpn_type equal to 1 and a WMSP0042 strategy result of 1. If any one fails, the
            // new-LPN step runs.
            int wmsp0042 = wmsStrategyService.getPhasePrmOutLabelControlModelStrategy(params, null, null);
            if (1 == wmsp0042) {
                params.setString("is_save", "y");
                params.setString("not_ims_not_create_new_lpn", "y");
                // The return stops the new-LPN step from running after the direct save.
                getPdaHtmlVoByStepScanLpnNextSave(params, result);
                return;
            }
        }
        getPdaHtmlVoByStepScanNewLpn(params, result);
    }

    @Override
    protected boolean isAddSeqLpnSplitModel() {
        return true;
    }

    /**
     * With isAddSeqLpnSplitModel returning true here, the form gets an optional, read-only
     * seq_lpn_split_model combo.
     */
    @Override
    protected void addSeqLpnSplitModelComponent(FormComponent formComponent) {
        if(isAddSeqLpnSplitModel()) {
            formComponent.addComponent(new ComboxComponentHandler().build().setLabel(messageHelper.get("bs.msg.2176")).setName("seq_lpn_split_model").setRequire("n").setReadonly("y"));
        }
    }
}
