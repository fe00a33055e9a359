/*
 * Builds the PDA screens for the trial-production picking-by-LPN flow by filling in the base
 * class's hooks with this flow's picking and LPN-lock services and data URLs. After a successful
 * scan it returns to scan_lpn and computes the main material's need and picked quantities for the
 * one order. Once the picked quantity reaches the need, the finished rows are removed from the
 * material table; in show-all mode, a confirm-and-skip handler is set on the dialog instead. An
 * emptied table always returns to bill selection and clears the order code.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForTrialProduceByLpnService;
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
 * wms/wmsMoMpManage/pdaMoMpForTrialProduce
 */
public class WmsPdaMoMpForTrialProduceByLpnVoService extends BaseWmsPdaMoMpForTrialProduceByLpnVoService {

    @Autowired
    private WmsMoMpForTrialProduceByLpnService wmsMoMpForTrialProduceByLpnService;

    @Autowired
    private WmsLockLpnRecThreadByTrialProduceMoMpService wmsLockLpnRecThreadByTrialProduceMoMpService;

    /**
     * Gives the base class this flow's picking service; the LPN-lock and URL getters below supply
     * the matching lock service and endpoints.
     */
    @Override
    protected WmsMoMpForTrialProduceByLpnService getBaseWmsMpService() {
        return wmsMoMpForTrialProduceByLpnService;
    }

    @Override
    protected WmsLockLpnRecThreadByTrialProduceMoMpService getWmsLockLpnRecThreadInterface() {
        return wmsLockLpnRecThreadByTrialProduceMoMpService;
    }

    @Override
    protected String getMpMnMtrlDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaMoMpForTrialProduce/getMpMnMtrlDt";
    }

    @Override
    protected String getRecommendDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaMoMpForTrialProduce/getRecommendDt";
    }

    @Override
    protected String getMpLpnStockDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaMoMpForTrialProduce/getMpLpnStockDt";
    }

    @Override
    protected String getMpInfoUrl() {
        return "wms/wmsMoMpManage/pdaMoMpForTrialProduce/getMpInfos";
    }

    /**
     * Runs after a successful LPN scan. It returns to scan_lpn with a success dialog that clears
     * the LPN field and decides whether the selected material is finished.
     */
    @Override
    protected void getPdaHtmlVoByEnd(DataRow params, DataRow result) {
        DataRow selDataRow = this.getSelectTableRow(params);
        DataRow countParams = DataRowImpl.create();
        countParams.setString("org_code", params.getString("org_code"));
        // The material code comes from params, while the main code comes from the selected table
        // row.
        countParams.setString("mtrl_code", params.getString("mtrl_code"));
        countParams.setString("main_code", selDataRow.getString("main_code"));
        // 只涉及单个制造单
        countParams.setString("mo_code", params.getString("mo_code"));
        // Returns the main material's need (main_mtrl_mn_qty) and picked (main_mtrl_out_qty)
        // quantities, restricted to this single order.
        DataRow countQtyRow = this.wmsTrialProduceMoCountService.calcMoMtrlMaxNeedMpQty(countParams);
        boolean isPointMtrl = this.wmsStrategyService.isPointMtrlNeed(params);
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        vo.addStep("select_mtrl_table", currentStep, currentStep, "select_mtrl_table");
        DialogComponent dialogComponent = new DialogComponentHandler().build().setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep)
                .addClearComponent(new String[]{"lpn_qrcode"});
        // 删除已投料但需求数<=已投料数的位置
        if (this.isShowAll(params)) {
            // In show-all mode, both strategies use the same test and only set the dialog's
            // confirm_after_skip handler. For example, need 100 and picked 100 passes; picked 80
            // does not.
            if (isPointMtrl) {
                if (NumberUtils.lessEqual(countQtyRow.getNumeric("main_mtrl_mn_qty"), countQtyRow.getNumeric("main_mtrl_out_qty"))) {
                    dialogComponent.setAfterDialogFn("confirm_after_skip");
                }
            } else {
                // 按主物料算需求
                if (NumberUtils.lessEqual(countQtyRow.getNumeric("main_mtrl_mn_qty"), countQtyRow.getNumeric("main_mtrl_out_qty"))) {
                    dialogComponent.setAfterDialogFn("confirm_after_skip");
                }
            }
        } else {
            // Otherwise the finished rows are deleted after the dialog. The match is on main_code
            // and mtrl_code when point material is needed, else on main_code alone, so every row
            // of that main material goes.
            if (isPointMtrl) {
                if (NumberUtils.lessEqual(countQtyRow.getNumeric("main_mtrl_mn_qty"), countQtyRow.getNumeric("main_mtrl_out_qty"))) {
                    vo.setSkipComponent(new SkipAfterDeleteComponentHandler().build().setTableStepName("select_mtrl_table")
                            .addPrimaryKeys(new String[]{"main_code", "mtrl_code"}));
                }
            } else {
                // 按主物料算需求
                if (NumberUtils.lessEqual(countQtyRow.getNumeric("main_mtrl_mn_qty"), countQtyRow.getNumeric("main_mtrl_out_qty"))) {
                    vo.setSkipComponent(new SkipAfterDeleteComponentHandler().build().setTableStepName("select_mtrl_table")
                            .addPrimaryKeys(new String[]{"main_code"}));
                }
            }
        }
        vo.setDialogComponent(dialogComponent);
        this.setHistoryInfoComponent(params, vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 是否展示所有制造单
     */
    private boolean isShowAll(DataRow params) {
        // True only for the exact value "y"; any other value, or a missing key, gives false.
        if ("y".equals(getStringOrDefaultBlank(params, "show_all"))) {
            return true;
        }
        return false;
    }

    /**
     * Runs when the material table empties. It always returns to select_bill with the
     * finished-order message and clears mo_code so a new order can be chosen.
     */
    @Override
    protected void getPdaHtmlVoByStepTableClear(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_bill";
        vo.addStep(currentStep, currentStep, "select_mtrl_table", currentStep);
        DialogComponent dialogComponent = new DialogComponentHandler().build().setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep);
        String successMsg = messageHelper.getAsFormat("wms.msg.1299", new Object[]{params.getString("mo_code")});
        dialogComponent.addClearComponent(new String[]{"mo_code"});
        dialogComponent.setMessage(successMsg);
        vo.setDialogComponent(dialogComponent);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Opts this flow into the seq LPN split model.
     */
    @Override
    protected boolean isAddSeqLpnSplitModel() {
        return true;
    }

}
