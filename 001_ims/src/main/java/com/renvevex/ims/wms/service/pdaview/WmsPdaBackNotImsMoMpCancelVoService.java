/*
 * Runs a step-by-step PDA screen flow for cancelling production material issues on orders kept
 * outside IMS, where each request carries its current step and the matching branch both validates
 * or saves and builds the next screen. saveByMoMpCancel is the only entry point for the flow: it
 * reads the step, calls the WmsNotImsMoMpCancelService check or save method for that step, then
 * hands the same params and result rows to a private builder. The start screen registers every
 * button once, hidden or shown, and later screens only switch them on by name. Cancelling is done
 * either in a batch over rows picked from a table or one LPN per scan. A ClientConfirmException
 * raised anywhere in a step is turned into a confirmation response instead of the step's screen.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.backmanage.WmsNotImsMoMpCancelService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DateComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * PDA页面 - 不在IMS单据维护生产退料 PDA功能组装类
 *
 */
public class WmsPdaBackNotImsMoMpCancelVoService extends BaseService {

    /**
     * Does all validation, querying and saving; this class only builds the screens around those
     * calls.
     */
    @Autowired
    private WmsNotImsMoMpCancelService wmsNotImsMoMpCancelService;

    /**
     * Dispatches on the current step and fills result with the next screen; an unmatched step
     * leaves result untouched, and a null step makes the string switch throw NullPointerException.
     */
    public DataRow saveByMoMpCancel(DataRow params, DataRow result) {
        // nextStep is read up front because only the choose_mtrl_row branch uses it, to choose
        // between single-LPN scanning and the batch cancel.
        String currentStep = PdaUtils.getCurrentStep(params);
        String nextStep = PdaUtils.getNextStep(params);
        try {
            switch (currentStep) {
                case "start": //开始（选择制单编号的步骤）
                    this.getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_mo": //显示要取消的物料列表
                    // Validation runs before the table is built, so an invalid order selection
                    // never reaches the material list.
                    wmsNotImsMoMpCancelService.checkSelectMo(params);
                    this.getPdaHtmlVoByShowCancelMtrlTable(params, result);
                    break;
                case "choose_mtrl_row": //查看物料列表、下一步执行扫描LPN的操作
                    // scan_lpn_cancel, set up on the start screen, names scan_lpn as its skip
                    // step; every other nextStep value, including a submit that sets no skip step,
                    // falls through to the batch cancel.
                    if ("scan_lpn".equals(nextStep)) {
                        this.getPdaHtmlVoByScanLpnStep(params, result);
                    } else {
                        //批量取消所选物料
                        wmsNotImsMoMpCancelService.saveByBatch(params);
                        // Building the end screen after saveByBatch lets it read the outcome from
                        // params and query what is still left to cancel.
                        this.getPdaHtmlVoByStepEnd(params, result);
                    }
                    break;
                case "scan_lpn": //扫描LPN的步骤
                    // saveByLpn receives the row returned by the check rather than params, while
                    // the screen after it is still built from params.
                    DataRow checkParams = wmsNotImsMoMpCancelService.checkScanLpn(params);
                    wmsNotImsMoMpCancelService.saveByLpn(checkParams);
                    this.getPdaHtmlVoByScanLpnStepEnd(params, result);
                    break;
            }
        } catch (ClientConfirmException e) {
            // The confirmation response replaces result, so whatever a builder had written before
            // the exception is not returned.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
        return result;
    }

    /**
     * Builds the search form for picking an order and registers step select_mo, followed by
     * choose_mtrl_row.
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        String defaultOrgCode = authorityHelper.getDefOrgCode("select");
        // org_code is filled into params only when missing or empty, so a value the client already
        // sent is kept; the selector is given the same default either way.
        if (params.notExistsOrIsEmpty("org_code")) {
            params.setString("org_code", defaultOrgCode);
        }
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("").setName("selectOrgCodeForm")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("org_code")).setName("org_code")
                        .setDefaultValue(defaultOrgCode).setSelectorCode("ims_org").setRequire("y")
                        .setValueType("s"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.mo_code")).setName("mo_code")
                        .setSelectorCode("wms_back_not_ims_mo"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getColumn("mtrl_code")).setName("mtrl_code").setRequire("n")
                        .setSelectorCode("bs_mtrl_out"))
                .addComponent(new DateComponentHandler().build()
                        .setLabel(messageHelper.getColumn("pmn_mp_bdate")).setName("mn_out_start_date")
                        .setDateType("datetime").setRequire("n"))
                .addComponent(new DateComponentHandler().build()
                        .setLabel(messageHelper.get("wms.msg.2421")).setName("mn_out_end_date")
                        .setDateType("datetime").setRequire("n"))
                .addComponent(new DateComponentHandler().build()
                        .setLabel(messageHelper.getColumn("created_date")).setName("created_date")
                        .setDateType("datetime").setHide("y").setRequire("y")
                        .setReadonly("y"))
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat(messageHelper.get("wms.msg.1145")))
                        .setName("scan_lpn_find_mo_code").setRequire("n").setFocus("y").setTriggerOverride("enter"));
        // Submitting this form therefore runs the select_mo branch of saveByMoMpCancel.
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String currentStep = "select_mo";
        String nextStep = "choose_mtrl_row";
        pdaHtmlVo.addStep(currentStep, currentStep, nextStep, currentStep);
        pdaHtmlVo.setFormComponent(formComponent);
        // Only nextButton has hide set to n; the other five start hidden and later screens reveal
        // them by these names: select_mo, scan_lpn_cancel, submit and refreshButton on the table
        // screen and returnButton on the scan screen.
        pdaHtmlVo.addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.selectmo")).setName("select_mo").setHide("y")
                        .setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_mo"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.refresh")).setName("refreshButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.button.submit")).setName("submit").setHide("y")
                        .setTrigger("click").setAfterToolBtnFn("submitNextStep"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("wms.msg.2423")).setName("scan_lpn_cancel").setHide("y")
                        .setTrigger("click").setAfterToolBtnFn("submitNextStep").setSkipToStep("scan_lpn"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton").setHide("y")
                        .setTrigger("click").setAfterToolBtnFn("skipToStep"));
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }

    /**
     * 显示根据条件筛选的数据信息
     *
     * @return 结果集信息
     */
    public DataRow showNotImsMoMpCancelMtrlTable(DataRow params) {
        // Passes the filter params straight to the service and returns its rows unchanged.
        return wmsNotImsMoMpCancelService.queryOutStoreBatchCancelMtrlTable(params);
    }

    /**
     * Builds the multi-select material/LPN table for the chosen order; the rows come from the URL
     * given below, not from this method.
     */
    private void getPdaHtmlVoByShowCancelMtrlTable(DataRow params, DataRow result) {
        TableComponent tableComponent = new TableComponentHandler().build();
        // The third argument is a data-source name, ds_batch_cancel_mtrl_table, which the table
        // refers to.
        tableComponent.setBaseData("table", messageHelper.get("wms.msg.1100"), "ds_batch_cancel_mtrl_table");
        tableComponent.addColModel("org_code", "y", null, null);
        tableComponent.addColModel("lpn_id", "y", null, null);
        tableComponent.addColModel("mtrl_code", "n", null, null);
        tableComponent.addColModel("lotno", "n", null, null);
        tableComponent.addColModel("sku_code", "n", null, null);
        tableComponent.addColModel("sku_name", "n", null, null);
        tableComponent.addColModel("lpn", "n", null, null);
        tableComponent.addColModel("lpn_type", "y", "lpn_type", null);
        tableComponent.addColModel("ext_lpn", "y", null, null);
        tableComponent.addColModel("lpn_init_qty", "n", null, null);
        tableComponent.addColModel("remain_qty", "y", null, null);
        tableComponent.addColModel("lpn_mp_stat", "y", null, null);
        tableComponent.addColModel("out_store_code", "n", null, null);
        tableComponent.addColModel("mn_out_date", "n", null, null);
        tableComponent.addColModel("mn_out_by", "n", null, null);
        tableComponent.addColModel("mn_out_name", "n", null, null);
        tableComponent.addColModel("mtrl_name", "n", null, null);
        tableComponent.addColModel("mtrl_desc", "n", null, null);
        tableComponent.addColModel("mn_code", "n", null, null);
        tableComponent.setUrl("/wms/wmsBackManage/pdaBackNotIms/queryMoLpnMtrlDt");
        tableComponent.setNullTableNotToNext("y");
        // Multi-select lets several rows be submitted together for the batch-cancel branch.
        tableComponent.setMultiSelect("y");
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String lastStep = "select_mo";
        String currentStep = "choose_mtrl_row";
        // Registers choose_mtrl_row with select_mo as the step to return to.
        pdaHtmlVo.addStep(lastStep, currentStep, currentStep, lastStep);
        pdaHtmlVo.addTableComponent(tableComponent);
        // Reveals by name the buttons registered hidden on the start screen: back to order
        // selection, cancel by scanning, batch submit and refresh.
        pdaHtmlVo.addShowButtonComponent(new String[]{"select_mo", "scan_lpn_cancel", "submit", "refreshButton"});
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }

    /**
     * Builds the scan-one-LPN form; pressing enter in the QR field submits straight into the
     * scan_lpn branch.
     */
    private void getPdaHtmlVoByScanLpnStep(DataRow params, DataRow result) {
        String currentStep = "scan_lpn";
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        FormComponent formComponent = new FormComponentHandler().build().setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setName("lpn_qrcode").setRequire("y").setFocus("y").setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep").setLabel(messageHelper.getAsFormat(
                                "common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.lpnqrcode"))));
        InfoComponent infoComponent = new InfosComponentHandler().build().setName("scanInfo");
        infoComponent.addInfo(messageHelper.getColumn("org_code"), params.getObject("org_code"), "org_code");
        infoComponent.addInfo(messageHelper.getColumn("mo_code"), params.getObject("mo_code"), "mo_code");
        infoComponent.addInfo(messageHelper.getColumn("prod_code"), params.getObject("prod_code"), "prod_code");
        // pl_code is shown only when params holds a non-empty value, so orders without one show no
        // blank row.
        if (params.existsAndNotEmpty("pl_code")) {
            infoComponent.addInfo(messageHelper.getColumn("pl_code"), params.getObject("pl_code"), "pl_code");
        }
        String lastStep = "choose_mtrl_row";
        pdaHtmlVo.addStep(lastStep, "scan_lpn", "scan_lpn", lastStep);
        pdaHtmlVo.setFormComponent(formComponent);
        pdaHtmlVo.addInfoComponent(infoComponent);
        pdaHtmlVo.addShowButtonComponent(new String[]{"returnButton"});
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, "scan_lpn", params);
    }

    /**
     * Ends a batch cancel, reading result_message and total_error_count from params as they stand
     * after saveByBatch ran on them.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        String currentStep = "choose_mtrl_row";
        List<String> clears = new ArrayList<>();
        String message = params.getString("result_message");
        int ngNum = params.getInt("total_error_count");
        DataTable dsToCancel = wmsNotImsMoMpCancelService.getBatchCancelMtrlTable(params);
        // When nothing is left to cancel for the order, the dialog adds a note with mo_code, goes
        // back to select_mo and clears mo_code so a new order is picked; otherwise it stays on
        // choose_mtrl_row.
        if (dsToCancel.isEmpty()) {
            message = message + "\n" + messageHelper.getAsFormat("wms.msg.1147", params.getString("mo_code"));
            currentStep = "select_mo";
            clears.add("mo_code");
        }
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String lastStep = "select_mo";
        pdaHtmlVo.addStep(lastStep, currentStep, currentStep, lastStep);
        DialogComponent dialogComponent = new DialogComponentHandler().build()
                .setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep).setMessage(message)
                .setClears(clears);
        // An OK button is added only when errors occurred, e.g. total_error_count 2 adds it and 0
        // does not, so the user has to acknowledge failures.
        if (ngNum > 0) {
            dialogComponent.addButtonComponent(new ButtonComponentHandler().build()
                    .setLabel(messageHelper.get("common.ui.button.ok")));
        }
        pdaHtmlVo.setDialogComponent(dialogComponent);
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }

    /**
     * Ends a single-LPN cancel by showing the LPN and material just processed and a success tip
     * that returns to scan_lpn.
     */
    private void getPdaHtmlVoByScanLpnStepEnd(DataRow params, DataRow result) {
        String currentStep = "scan_lpn";
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        InfoComponent infoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
        infoComponent.addInfo(messageHelper.getColumn("org_code"), params.getObject("org_code"), "org_code");
        infoComponent.addInfo(messageHelper.getColumn("mo_code"), params.getObject("mo_code"), "mo_code");
        infoComponent.addInfo(messageHelper.getColumn("prod_code"), params.getObject("prod_code"), "prod_code");
        if (params.existsAndNotEmpty("pl_code")) {
            infoComponent.addInfo(messageHelper.getColumn("pl_code"), params.getObject("pl_code"), "pl_code");
        }
        // These fields are read from params, not from the row returned by checkScanLpn.
        infoComponent.addInfo(messageHelper.getColumn("lpn"), params.getObject("lpn"), "lpn");
        infoComponent.addInfo(messageHelper.getColumn("lpn_init_qty"), params.getObject("lpn_init_qty"), "lpn_init_qty");
        infoComponent.addInfo(messageHelper.getColumn("mtrl_code"), params.getObject("mtrl_code"), "mtrl_code");
        infoComponent.addInfo(messageHelper.getColumn("mtrl_name"), params.getObject("mtrl_name"), "mtrl_name");
        infoComponent.addInfo(messageHelper.getColumn("mtrl_desc"), params.getObject("mtrl_desc"), "mtrl_desc");
        pdaHtmlVo.addInfoComponent(infoComponent);
        String lastStep = "choose_mtrl_row";
        pdaHtmlVo.addStep(lastStep, "scan_lpn", "scan_lpn", lastStep);
        // Clearing lpn_qrcode and going back to scan_lpn leaves the form ready for the next scan
        // without reselecting the order.
        pdaHtmlVo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep")
                .setSkipToStep("scan_lpn").addClearComponent(new String[]{"lpn_qrcode"}));
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, "scan_lpn", params);
    }
}
