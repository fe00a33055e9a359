/*
 * Runs the PDA screen flow for the same kind of bill handled by material instead of LPN.
 * saveByMtrl reads the current and next step and runs the matching check on the injected
 * WmsMnScrapByMtrlService. It then builds the next screen into result with builders inherited from
 * WmsPdaSwhDevByMtrlVoService. The steps go select_bill, select_mtrl_table, scan_code,
 * select_lpn_stock_table and scan_select_out_qty, where the save runs and the end screen is built.
 * getBaseService hands the same service to the inherited code. A ClientConfirmException raised
 * inside the dispatch becomes a confirm response.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnScrapByMtrlService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 杂发单-按料品-PDA步骤类VO
 */
public class WmsPdaMnScrapByMtrlVoService extends WmsPdaSwhDevByMtrlVoService {

    @Autowired
    private WmsMnScrapByMtrlService wmsMnScrapByMtrlService;

    /**
     * Gives the inherited flow code the by-material service, so its shared steps use the same
     * checks and queries as this class.
     */
    @Override
    protected WmsMnScrapByMtrlService getBaseService() {
        return wmsMnScrapByMtrlService;
    }

    public DataRow saveByMtrl(final DataRow params, final DataRow result) {
        // 步骤处理
        String currentStep = PdaUtils.getCurrentStep(params);
        String nextStep = PdaUtils.getNextStep(params);
        params.remove("is_save");

        try {
            switch (currentStep) {
                case "start":
                    // 生成开始步骤
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_bill":
                    // 选择单据 进行校验
                    wmsMnScrapByMtrlService.checkStepSelectPmnCode(params);
                    this.getPdaHtmlVoByStepSelectMtrlTable(params, result,
                            "wms/wmsBillMpManage/pdaMnScrap/getWmsMnScrapMtrlDtByMtrl");
                    break;
                case "select_mtrl_table":
                    if ("show_recommend_table".equals(nextStep)) {
                        // 按推荐批次
                        this.getPdaHtmlVoByStepShowRecommendTable(params, result,
                                "wms/wmsBillMpManage/pdaMnScrap/getRecommendDt");
                        break;
                    }
                    wmsMnScrapByMtrlService.checkStepSelectMtrlTable(params);
                    // 进入扫描条码的页面
                    this.getPdaHtmlVoByStepScanCode(params, result);
                    break;
                case "scan_code":
                    // The stock table is shown only when next_step is select_lpn_stock_table,
                    // after the scan check passes. Any other next_step goes to the inherited
                    // common save.
                    if ("select_lpn_stock_table".equals(nextStep)) {
                        wmsMnScrapByMtrlService.checkStepScanCode(params);
                        this.getPdaHtmlVoByStepSelectLpnStockTable(params, result,
                                "wms/wmsBillMpManage/pdaMnScrap/getWmsMnBsLpnStockDtByMtrl");
                        break;
                    }
                    // 参数check
                    saveCommonByMtrl(params, result);
                    break;
                case "select_lpn_stock_table":
                    // After a stock row is chosen, the flow asks for the quantity to issue from
                    // it.
                    wmsMnScrapByMtrlService.checkStepSelectLpnStockTable(params);
                    this.getPdaHtmlVoByStepScanSelectOutQty(params, result);
                    break;
                case "scan_select_out_qty":
                    // The pre-save check must pass before saveByMtrl runs. getPdaHtmlVoByEnd then
                    // reads not_success_row from params, so it runs only after the save.
                    wmsMnScrapByMtrlService.checkForBefore(params);
                    wmsMnScrapByMtrlService.saveByMtrl(params);
                    this.getPdaHtmlVoByEnd(params, result);
                    break;
                default:
                    // 参数check
                    saveCommonByMtrl(params, result);
            }
            return result;
        } catch (ClientConfirmException e) {
            // An exception from a check or from the save itself is turned into a confirm response
            // on the same result.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }

    private void getPdaHtmlVoByEnd(DataRow params, DataRow result) {
        boolean isMnMpSuccess = false;
        DataRow notSuccessRow = params.getObject("not_success_row", DataRow.class);
        // An empty not_success_row returns the flow to bill selection; any entry keeps the user on
        // the scan step.
        if (notSuccessRow.isEmpty()) {
            // 说明发料成功了
            isMnMpSuccess = true;
        }
        if (isMnMpSuccess) {
            // 出库成功，到选择单据步骤步骤
            getPdaHtmlVoByEndToStepSelectPmnCode(params, result);
        } else {
            // 保持在扫描步骤
            DataRow queryParams = DataRowImpl.create();
            // params is copied so show_all changes stay out of params. The list is queried once
            // filtered (n) and once in full (y), and both tables go to getPdaHtmlVoByEndToStep.
            queryParams.addAll(params);
            queryParams.setString("show_all", "n");
            DataTable unShowAllDataTable = wmsMnScrapByMtrlService.getWmsMnScrapMtrlDtTable(queryParams);
            queryParams.setString("show_all", "y");
            DataTable showAllDataTable = wmsMnScrapByMtrlService.getWmsMnScrapMtrlDtTable(queryParams);

            getPdaHtmlVoByEndToStep(params, result, unShowAllDataTable, showAllDataTable);
        }
    }

    /**
     * 第一次进入 生成开始步骤
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // Unlike the LPN flow, store_code is required here, and the form has no split component
        // and no scan box for finding the bill.
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName(PdaConstants.PDA_FORM)
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("org_code"))
                        .setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("pmn_code"))
                        .setName("pmn_code").setSelectorCode("wms_mn_pda_lpn"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("store_code"))
                        .setName("store_code").setSelectorCode("bs_store").setRequire("y")
                        .setDesc(messageHelper.get("wms.msg.0470")))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("storesub_code")).setName("storesub_code")
                        .setSelectorCode("bs_storesub").setRequire("n").setDesc(messageHelper.get("wms.msg.0471")))
                .addComponent(new ComboxComponentHandler().build().setLabel(messageHelper.getColumn("ob_rute"))
                        .setName("ob_rute").addParams("mtrl_code", messageHelper.getColumn("mtrl_code"), "y")
                        .addParams("storeloc_code", messageHelper.getColumn("storeloc_code")))
                .addComponent(new TextBoxComponentHandler().build().setName("pmn_io_type").setValueType("n")
                        .setRequire("y").setHide("y"))
                .addComponent(new TextBoxComponentHandler().build().setName("inc_store_code").setRequire("n")
                        .setHide("y"))
                .addComponent(new TextBoxComponentHandler().build().setName("is_bonded").setRequire("n").setHide("y"));

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_bill";
        String nextStep = "select_mtrl_table";
        // The first screen is the select_bill step with next step select_mtrl_table, so the next
        // request runs the select_bill case.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);

        // Must follow addStep, because setButtonComponent reads the current step from the vo's
        // step model.
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            case "scan_lpn":
            default:
                setMpCommonButtonComponent(vo, params);
                break;
        }
    }

    public DataRow getWmsMnScrapMtrlDtByMtrl(DataRow params) {
        // mg_type is written into the caller's params before the query, so the caller's row keeps
        // it afterwards.
        params.setInt("mg_type", 3);
        return wmsMnScrapByMtrlService.getWmsMnScrapMtrlDt(params);
    }

    public DataRow getWmsMnBsLpnStockDtByMtrl(DataRow params) {
        return wmsMnScrapByMtrlService.getWmsMnBsLpnStockDtByMtrl(params);
    }

}
