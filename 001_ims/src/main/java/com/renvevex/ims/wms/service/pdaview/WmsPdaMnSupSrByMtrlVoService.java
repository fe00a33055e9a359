/*
 * Runs the PDA screen flow for picking by scanned material code: select a bill, choose a material
 * row, scan the code, pick a package stock row, enter a quantity, then save. saveByMtrl chooses
 * each screen from the current and next step in the request params, validates through the injected
 * WmsMnSupSrByMtrlService and builds screens with inherited builders. After the save, it returns
 * to bill selection if every pick succeeded; otherwise it re-queries the details and reopens the
 * matching step. Confirm exceptions are returned as confirm-dialog responses.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnSupSrByMtrlService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsPdaMnSupSrByMtrlVoService extends WmsPdaSwhDevByMtrlVoService {

    @Autowired
    private WmsMnSupSrByMtrlService wmsMnSupSrByMtrlService;

    @Override
    protected WmsMnSupSrByMtrlService getBaseService() {
        return wmsMnSupSrByMtrlService;
    }
    
    /**
     * Builds the next screen into result and returns it; unlike the package flow, the save happens
     * directly on the quantity step and no branch re-enters this method.
     */
    public DataRow saveByMtrl(final DataRow params, final DataRow result) {
        final String currentStep = PdaUtils.getCurrentStep(params);
        final String nextStep = PdaUtils.getNextStep(params);
        params.remove("is_save");

        try {
            switch (currentStep) {
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    break;

                case "select_bill":
                    wmsMnSupSrByMtrlService.checkStepSelectPmnCode(params);
                    getPdaHtmlVoByStepSelectMtrlTable(params, result, "wms/wmsBillMpManage/pdaMnSupSr/getWmsMnSupSrMtrlDtByMtrl");
                    break;

                case "select_mtrl_table":
                    if ("show_recommend_table".equals(nextStep)) {
                        getPdaHtmlVoByStepShowRecommendTable(params, result, "wms/wmsBillMpManage/pdaMnSupSr/getRecommendDt");
                    } else {
                        wmsMnSupSrByMtrlService.checkStepSelectMtrlTable(params);
                        this.getPdaHtmlVoByStepScanCode(params, result);
                    }
                    break;

                case "scan_code":
                    // Only moving on to the stock table validates the scanned code; every other
                    // next step goes to the parent's shared handler.
                    if("select_lpn_stock_table".equals(nextStep)){
                        wmsMnSupSrByMtrlService.checkStepScanCode(params);
                        this.getPdaHtmlVoByStepSelectLpnStockTable(params, result, "wms/wmsBillMpManage/pdaMnSupSr/getWmsMnBsLpnStockDtByMtrl");
                        break;
                    }else{
                        this.saveCommonByMtrl(params, result);
                    }
                    break;

                case "select_lpn_stock_table":
                    wmsMnSupSrByMtrlService.checkStepSelectLpnStockTable(params);
                    // After a stock row is chosen, the next screen always asks for the quantity to
                    // take out.
                    getPdaHtmlVoByStepScanSelectOutQty(params, result);
                    break;
                case "scan_select_out_qty":
                    // Validation comes before the save, so a failed or unconfirmed check stops the
                    // save from running.
                    wmsMnSupSrByMtrlService.checkForBefore(params);
                    wmsMnSupSrByMtrlService.saveByMtrl(params);
                    // Needs the save to leave not_success_row in params, because the end screen
                    // reads it to choose between restarting and returning to a step.
                    this.getPdaHtmlVoByEnd(params, result);
                    break;

                default:
                    this.saveCommonByMtrl(params, result);
                    break;
            }

            return result;
        } catch (ClientConfirmException e) {
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }

    /**
     * An empty not_success_row means full success. Otherwise both the filtered and the full detail
     * tables are re-queried on a copy of params and passed to the parent's end builder.
     */
    private void getPdaHtmlVoByEnd(DataRow params, DataRow result) {
        boolean isMnMpSuccess = false;
        DataRow notSuccessRow = params.getObject("not_success_row", DataRow.class);
        if (notSuccessRow.isEmpty()) {
            isMnMpSuccess = true;
        }
        if (isMnMpSuccess) {
            // 挑拣成功，跳转到初始页面
            getPdaHtmlVoByEndToStepSelectPmnCode(params, result);
        } else {
            // 存在未成功的挑拣，重新查询明细并返回对应步骤
            DataRow queryParams = DataRowImpl.create();
            queryParams.addAll(params);
            queryParams.setString("show_all", "n");
            DataTable unShowAllDataTable = wmsMnSupSrByMtrlService.getWmsMnSupSrMtrlDtTable(queryParams);
            queryParams.setString("show_all", "y");
            DataTable showAllDataTable = wmsMnSupSrByMtrlService.getWmsMnSupSrMtrlDtTable(queryParams);
            this.getPdaHtmlVoByEndToStep(params, result, unShowAllDataTable, showAllDataTable);
        }
    }

    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // Unlike the package flow, store_code is required here, and the form has neither the
        // split-model fields nor the package scan box.
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName(PdaConstants.PDA_FORM);
        formComponent.addComponent(new SelectorBoxComponentHandler().build()
                .setLabel(messageHelper.getColumn("org_code"))
                .setName("org_code")
                .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                .setSelectorCode("ims_org")
        ).addComponent(new SelectorBoxComponentHandler().build()
                .setLabel(messageHelper.getColumn("pmn_code"))
                .setName("pmn_code")
                .setSelectorCode("wms_mn_pda_lpn")
        ).addComponent(new SelectorBoxComponentHandler().build()
                .setLabel(messageHelper.getColumn("store_code"))
                .setName("store_code")
                .setSelectorCode("bs_store")
                .setRequire("y")
                .setDesc(messageHelper.get("wms.msg.0470"))
        ).addComponent(new SelectorBoxComponentHandler().build()
                .setLabel(messageHelper.getColumn("storesub_code"))
                .setName("storesub_code")
                .setSelectorCode("bs_storesub")
                .setRequire("n")
                .setDesc(messageHelper.get("wms.msg.0471"))
        ).addComponent(new ComboxComponentHandler().build()
                .setLabel(messageHelper.getColumn("ob_rute"))
                .setName("ob_rute")
                .addParams("mtrl_code", messageHelper.getColumn("mtrl_code"), "y")
                .addParams("storeloc_code", messageHelper.getColumn("storeloc_code"))
        );

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_bill";
        String nextStep = "select_mtrl_table";
        // Starts at select_bill with next step select_mtrl_table, which is the next case
        // saveByMtrl handles.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);

        vo.setFormComponent(formComponent);
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
        String currentStep = vo.getStepModel().getCurrentStep();
        // All steps get the common button set.
        switch (currentStep) {
            case "scan_lpn":
            default:
                this.setMpCommonButtonComponent(vo, params);
                break;
        }
    }

    // 扫描物料条码查询
    public DataRow getWmsMnSupSrMtrlDtByMtrl(DataRow params) {
        // Sets mg_type to 3 on the caller's own params before querying, so the value stays on that
        // row after the call.
        params.setInt("mg_type", 3);
        return wmsMnSupSrByMtrlService.getWmsMnSupSrMtrlDtByMtrl(params);
    }

    public DataRow getWmsMnBsLpnStockDtByMtrl(DataRow params) {
        // Returns the service's package stock rows for the scanned material without changing the
        // params.
        return wmsMnSupSrByMtrlService.getWmsMnBsLpnStockDtByMtrl(params);
    }
}
