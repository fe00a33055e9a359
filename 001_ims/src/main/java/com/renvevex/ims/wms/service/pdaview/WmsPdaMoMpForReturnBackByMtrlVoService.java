/*
 * Builds the PDA screens for returning material by component, supplying the return service, the
 * LPN lock-thread service and the by-material endpoint URLs. Once a selection finishes, it
 * rebuilds the row's key from the request and the selected table row and asks
 * wmsReturnBackMoCountService for the maximum quantities. When main_mtrl_mn_qty is at most
 * main_mtrl_out_qty, it either adds a confirm_after_skip action to the success dialog (show_all is
 * "y") or deletes the row from select_mtrl_table. Clearing the material table sends the user back
 * to bill selection and clears mo_code.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForReturnBackByMtrlService;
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

/**
 * @Description: 按元件退料
 */
public class WmsPdaMoMpForReturnBackByMtrlVoService extends
        BaseWmsPdaMoMpForReturnBackByMtrlVoService {
    /**
     * Returned by getBaseWmsMpService, so the overridden hooks work against the by-material return
     * service.
     */
    @Autowired
    private WmsMoMpForReturnBackByMtrlService wmsMoMpForReturnBackByMtrlService;

    /**
     * Returned by getWmsLockLpnRecThreadInterface, the return-back lock-thread service for this
     * screen.
     */
    @Autowired
    private WmsLockLpnRecThreadByReturnBackMoMpService wmsLockLpnRecThreadByReturnBackMoMpService;

    @Override
    protected WmsMoMpForReturnBackByMtrlService getBaseWmsMpService() {
        return wmsMoMpForReturnBackByMtrlService;
    }

    @Override
    protected WmsLockLpnRecThreadByReturnBackMoMpService getWmsLockLpnRecThreadInterface() {
        return wmsLockLpnRecThreadByReturnBackMoMpService;
    }

    @Override
    protected String getMpMnMtrlDtTableUrl() {
        // Each URL getter returns the by-material return-back endpoint for one table or for the
        // info data.
        return "/wms/wmsMoMpManage/pdaMoMpForReturnBack/getMpMnMtrlDtByMtrl";
    }

    @Override
    protected String getRecommendDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaMoMpForReturnBack/getRecommendDtByMtrl";
    }

    @Override
    protected String getMpLpnStockDtTableUrl() {
        return "/wms/wmsMoMpManage/pdaMoMpForReturnBack/getMpLpnStockDtByMtrl";
    }

    @Override
    protected String getMpInfoUrl() {
        return "wms/wmsMoMpManage/pdaMoMpForReturnBack/getMpInfosByMtrl";
    }

    /**
     * 取消选中后的逻辑处理完成后的抽象方法
     *
     * @param params
     * @param result
     */
    @Override
    protected void getPdaHtmlVoByEnd(DataRow params, DataRow result) {
        // main_code comes from the selected table row, while org_code, mtrl_code and mo_code come
        // from the request, so a row must be selected before this runs.
        DataRow selDataRow = getSelectTableRow(params);
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", params.getString("org_code"));
        dataRow.setString("mtrl_code", params.getString("mtrl_code"));
        dataRow.setString("main_code", selDataRow.getString("main_code"));
        dataRow.setString("mo_code", params.getString("mo_code"));

        // The returned row supplies main_mtrl_mn_qty and main_mtrl_out_qty, which every branch
        // below compares with lessEqual.
        DataRow calcMoMtrlMaxNeedMpQty = wmsReturnBackMoCountService.calcMoMtrlMaxNeedMpQty(dataRow);
        boolean isPointMtrl = wmsStrategyService.isPointMtrlNeed(params);

        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        // After a finished selection the flow returns to scan_code, and the dialog clears that
        // field so the next scan starts empty.
        String nextStep = "scan_code";
        pdaHtmlVo.addStep("select_mtrl_table", nextStep, nextStep, "select_mtrl_table");
        DialogComponent dialogComponent = new DialogComponentHandler().build()
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(nextStep)
                .addClearComponent(new String[]{"scan_code"});
        // With show_all the row stays in the table, and only the dialog changes. For example,
        // mn_qty 10 and out_qty 10 give lessEqual true and set confirm_after_skip, while mn_qty 12
        // and out_qty 10 leave the dialog as built.
        if (isShowAll(params)) {//显示全部
            if (isPointMtrl) {//点对点要料
                if (NumberUtils.lessEqual(calcMoMtrlMaxNeedMpQty.getNumeric("main_mtrl_mn_qty"),
                        calcMoMtrlMaxNeedMpQty.getNumeric("main_mtrl_out_qty"))) {
                    dialogComponent.setAfterDialogFn("confirm_after_skip");
                }
            } else {//非点对点要料
                if (NumberUtils.lessEqual(calcMoMtrlMaxNeedMpQty.getNumeric("main_mtrl_mn_qty"),
                        calcMoMtrlMaxNeedMpQty.getNumeric("main_mtrl_out_qty"))) {
                    dialogComponent.setAfterDialogFn("confirm_after_skip");
                }
            }
        } else {//不显示全部时，数量已满足则从表格中删除该行
            // Without show_all, a satisfied row is deleted from select_mtrl_table. Point-to-point
            // requests match on main_code plus mtrl_code, while other requests match on main_code
            // alone, so every row sharing that main_code matches.
            if (isPointMtrl) {//点对点要料
                if (NumberUtils.lessEqual(calcMoMtrlMaxNeedMpQty.getNumeric("main_mtrl_mn_qty"),
                        calcMoMtrlMaxNeedMpQty.getNumeric("main_mtrl_out_qty"))) {
                    pdaHtmlVo.setSkipComponent(new SkipAfterDeleteComponentHandler().build()
                            .setTableStepName("select_mtrl_table")
                            .addPrimaryKeys(new String[]{"main_code", "mtrl_code"}));
                }
            } else {//非点对点要料
                if (NumberUtils.lessEqual(calcMoMtrlMaxNeedMpQty.getNumeric("main_mtrl_mn_qty"),
                        calcMoMtrlMaxNeedMpQty.getNumeric("main_mtrl_out_qty"))) {
                    pdaHtmlVo.setSkipComponent(new SkipAfterDeleteComponentHandler().build()
                            .setTableStepName("select_mtrl_table")
                            .addPrimaryKeys(new String[]{"main_code"}));
                }
            }
        }
        //对话框
        pdaHtmlVo.setDialogComponent(dialogComponent);
        //历史信息
        setHistoryInfoComponent(params, pdaHtmlVo);
        // Serialises the assembled steps, dialog and history info into result, with scan_code as
        // the step to show next.
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, nextStep, params);
    }

    private boolean isShowAll(DataRow params) {
        // Only the exact lowercase "y" counts. A missing value is read through
        // getStringOrDefaultBlank, which gives a default that is not "y", so the check returns
        // false.
        if ("y".equals(getStringOrDefaultBlank(params, "show_all"))) {
            return true;
        }
        return false;
    }

    /**
     * 清空并返回物料齐套选择表格逻辑处理完成后的抽象方法
     *
     * @param params
     * @param result
     */
    @Override
    protected void getPdaHtmlVoByStepTableClear(DataRow params,
                                                DataRow result) {
        // After the table is cleared the flow steps back to select_bill, with select_mtrl_table
        // given as the step this one follows.
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String nextStep = "select_bill";
        pdaHtmlVo.addStep(nextStep, nextStep, "select_mtrl_table", nextStep);
        //取消选择后清除信息
        DialogComponent dialogComponent = new DialogComponentHandler().build()
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(nextStep);
        // The message is formatted with the mo_code from the request, which is read before the
        // dialog clears that field on the device.
        String successMsg = messageHelper.getAsFormat("wms.msg.1299", new Object[]{params.getString("mo_code")});
        String[] clear = new String[]{"mo_code"};
        dialogComponent.addClearComponent(clear);
        dialogComponent.setMessage(successMsg);
        pdaHtmlVo.setDialogComponent(dialogComponent);
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, nextStep, params);
    }
}
