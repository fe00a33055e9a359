/*
 * Serves the PDA screens for LPN-based allocation of returned ("ReturnBack") material against
 * manufacturing orders, on top of BaseWmsPdaMoMpForReturnBackByLpnVoService. The class gives the
 * base class the return-back allocation service, the return-back LPN lock service and the
 * pdaMoMpForReturnBack endpoints. After each allocation, getPdaHtmlVoByEnd checks the
 * main-material quantities from wmsReturnBackMoCountService to decide whether to offer a skip or
 * delete the current row. Clearing the table reports the finished order, and LPN split-model
 * support is turned on.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForReturnBackByLpnService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipAfterDeleteComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.wms.service.towerandlightshelf.WmsLockLpnRecThreadByReturnBackMoMpService;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsPdaMoMpForReturnBackByLpnVoService extends BaseWmsPdaMoMpForReturnBackByLpnVoService {

    /**
     * Returned by getBaseWmsMpService so that the base class runs return-back allocation.
     */
    @Autowired
    private WmsMoMpForReturnBackByLpnService wmsMoMpForReturnBackByLpnService;
    /**
     * Returned by getWmsLockLpnRecThreadInterface; LPN locking goes through the return-back lock
     * service.
     */
    @Autowired
    private WmsLockLpnRecThreadByReturnBackMoMpService wmsLockLpnRecThreadByReturnBackMoMpService;

    @Override
    protected WmsMoMpForReturnBackByLpnService getBaseWmsMpService() {
        return wmsMoMpForReturnBackByLpnService;
    }

    @Override
    protected WmsLockLpnRecThreadByReturnBackMoMpService getWmsLockLpnRecThreadInterface() {
        return wmsLockLpnRecThreadByReturnBackMoMpService;
    }

    @Override
    protected String getMpMnMtrlDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaMoMpForReturnBack/getMpMnMtrlDt";
    }

    @Override
    protected String getRecommendDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaMoMpForReturnBack/getRecommendDt";
    }

    @Override
    protected String getMpLpnStockDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaMoMpForReturnBack/getMpLpnStockDt";
    }

    @Override
    protected String getMpInfoUrl() {
        return "wms/wmsMoMpManage/pdaMoMpForReturnBack/getMpInfos";
    }

    /**
     * Runs after an allocation is saved. The screen returns to scan_lpn with the LPN input
     * cleared, and quantities are judged on main-material totals.
     */
    @Override
    protected void getPdaHtmlVoByEnd(DataRow params, DataRow result) {
        DataRow selDataRow = getSelectTableRow(params);
        DataRow countParams = DataRowImpl.create();
        countParams.setString("org_code", params.getString("org_code"));
        countParams.setString("mtrl_code", params.getString("mtrl_code"));
        // Unlike the non-IMS screens, main_code is taken only from the selected row and mo_code
        // only from the request, with no fallback or override.
        countParams.setString("main_code", selDataRow.getString("main_code"));
        countParams.setString("mo_code", params.getString("mo_code"));
        // This row supplies main_mtrl_mn_qty (required) and main_mtrl_out_qty (issued) for the
        // current main material.
        DataRow countQtyRow = wmsReturnBackMoCountService.calcMoMtrlMaxNeedMpQty(countParams);
        boolean isPointMtrl = wmsStrategyService.isPointMtrlNeed(params);
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        vo.addStep("select_mtrl_table", currentStep, currentStep, "select_mtrl_table");
        //成功提示框
        DialogComponent dialogComponent = new DialogComponentHandler().build().setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep)
                .addClearComponent(new String[]{"lpn_qrcode"});
        // In show-all mode rows stay in the table. Once issued reaches required, for example 30 of
        // 30, the dialog offers to skip.
        if (isShowAll(params)) {
            // 如果是货位点物料
            if (isPointMtrl) {
                // 如果是需要移除的话，那么提示是否要跳过，否则还是需要手输
                if (NumberUtils.lessEqual(countQtyRow.getNumeric("main_mtrl_mn_qty"), countQtyRow.getNumeric("main_mtrl_out_qty"))) {
                    dialogComponent.setAfterDialogFn("confirm_after_skip");
                }
            } else {
                // 如果是需要移除的话，那么提示是否要跳过，否则还是需要手输
                if (NumberUtils.lessEqual(countQtyRow.getNumeric("main_mtrl_mn_qty"), countQtyRow.getNumeric("main_mtrl_out_qty"))) {
                    dialogComponent.setAfterDialogFn("confirm_after_skip");
                }
            }
        } else {
            // 如果是货位点物料
            if (isPointMtrl) {
                // 如果已配满，那么按主料和物料移除当前行并自动跳到下一行
                if (NumberUtils.lessEqual(countQtyRow.getNumeric("main_mtrl_mn_qty"), countQtyRow.getNumeric("main_mtrl_out_qty"))) {
                    // Point material is removed by the main_code and mtrl_code pair, which deletes
                    // only that material's row under the main material.
                    vo.setSkipComponent(new SkipAfterDeleteComponentHandler().build().setTableStepName("select_mtrl_table")
                            .addPrimaryKeys("main_code","mtrl_code"));
                }
            } else {
                // 如果已配满，那么按主料移除当前行并自动跳到下一行
                if (NumberUtils.lessEqual(countQtyRow.getNumeric("main_mtrl_mn_qty"), countQtyRow.getNumeric("main_mtrl_out_qty"))) {
                    // Non-point material is removed by main_code alone, so every row sharing that
                    // main material's code is matched.
                    vo.setSkipComponent(new SkipAfterDeleteComponentHandler().build().setTableStepName("select_mtrl_table")
                            .addPrimaryKeys("main_code"));
                }
            }
        }
        // The dialog is attached in every branch, and the history info is added before
        // serialization.
        vo.setDialogComponent(dialogComponent);
        // 设置历史记录
        setHistoryInfoComponent(params, vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Only an exact lowercase "y" in show_all enables show-all mode. A missing or other value
     * gives false.
     */
    private boolean isShowAll(DataRow params) {
        if ("y".equals(this.getStringOrDefaultBlank(params, "show_all"))) {
            return true;
        }
        return false;
    }

    /**
     * Runs after the material table is cleared. It goes back to select_bill, reports the finished
     * order with wms.msg.1299 and clears mo_code for the next order.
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
     * Returning true turns on the base class's LPN split-model handling for this screen.
     */
    @Override
    protected boolean isAddSeqLpnSplitModel() {
        return true;
    }
}
