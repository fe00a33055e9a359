/*
 * Runs a multi-step handheld (PDA) workflow for hourly device spot checks and answers each request
 * with a page description built from form, table, info, dialog and button components. The entry
 * point excute switches on the current step the client reports. The pages go in order: choose an
 * org, pick a device from the details table, scan its code, enter a result for each check item in
 * turn, then record downtime and close with a success dialog. The step names written into each
 * page's step model are the same strings excute switches on, so a page's current and next steps
 * decide which branch handles its submit. Data moves between steps inside params, under keys such
 * as eam_details_table, this_eam_details_table, cur_item, ds_item and the all_dt_done and
 * all_hd_done flags. Checks, saving and per-item processing go to the spot check services, and the
 * public query methods serve the URLs from which the table and info components load their rows.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.devmanage.EamDevHourSpotCheckService;
import com.renvevex.ims.common.service.eam.devmanage.EamDevSpotCheckService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.FileComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.RadioComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextareaComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * messageHelper, checkHelper and authorityHelper are used below but not declared here, so they
 * come from BaseService or its supertypes.
 */
public class EamPdaDevHourSpotCheckVoService extends BaseService {

    /**
     * Handles the scan and pre-save checks, the header save, batch pass, per-item processing and
     * the device and item queries used by the pages below.
     */
    @Autowired
    private EamDevHourSpotCheckService eamDevHourSpotCheckService;
    /**
     * Turns stored codes such as dmd_type, uk_rs, uk_mtd and uk_dev_stat into the display names
     * shown on the pages.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Used only after a downtime save, to pass an exception-handling row to
     * invokeStopIotByExceHandle.
     */
    @Autowired
    private EamDevSpotCheckService eamDevSpotCheckService;

    /**
     * 扫描总入口
     *
     * @param params 前端传参
     * @param result 数据放到这个里面返回
     * @return result
     */
    public DataRow excute(DataRow params, DataRow result) {
        // Both step names come from the request: the current step picks the branch, and the next
        // step tells a button request (show_uk_dt, batch_pass) apart from a normal submit of the
        // same page.
        String currentStep = PdaUtils.getCurrentStep(params);
        String nextStep = PdaUtils.getNextStep(params);
        try {
            switch (currentStep) {
                // "start" is the first request, made before any page exists, and it answers with
                // the org selection form.
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    break;

                case "select_org_code":
                    // The org input is checked against ims_org before the device list is built, so
                    // the list page is produced only after the check returns.
                    checkHelper.checkData("ims_org", params, 9L);
                    getPdaHtmlVoBySelectDevDetail(params, result);
                    break;

                case "select_eam_detail":
                    // Leaving the device list leads to the barcode scan form.
                    getPdaHtmlVoByStepScanCode(params, result);
                    break;

                case "scan_code":
                    // The view-items button submits from the scan page with next step show_uk_dt,
                    // so that request shows the item table instead of checking a scanned code.
                    if ("show_uk_dt".equals(nextStep)) {
                        getPdaHtmlVoByStepShowUkDt(params, result);
                    } else {
                        // Runs before the first item page is built; that builder reads cur_item
                        // and ds_item from params.
                        eamDevHourSpotCheckService.checkScanCode(params);
                        getPdaHtmlVoByStepInputRvalue(params, result);
                    }
                    break;

                case "input_expend_time": {
                    if ("show_uk_dt".equals(nextStep)) {
                        getPdaHtmlVoByStepShowUkDt(params, result);
                    } else {
                        // checkBeforeSave's returned row is passed straight into saveUkHd, so the
                        // check must run first within the same request.
                        DataRow checkRet = eamDevHourSpotCheckService.checkBeforeSave(params);
                        eamDevHourSpotCheckService.saveUkHd(params, checkRet);
                        // The exception row is forwarded only when params hold a non-empty
                        // bs_exce_handle_row; a save without one skips the call.
                        if (params.existsAndNotEmpty("bs_exce_handle_row")) {
                            DataRow exceRow = params.getObject("bs_exce_handle_row", DataRow.class);
                            eamDevSpotCheckService.invokeStopIotByExceHandle(exceRow);
                        }
                        // Built after the save, so the all_hd_done and gen_msg values it reads are
                        // taken from params as they stand once saving is done.
                        getPdaHtmlVoByStepEnd(params, result);
                    }
                    break;
                }

                // Steps not named above land here, mainly the numbered item steps input_rvalue1,
                // input_rvalue2 and so on. A step that matches none of the branches below leaves
                // result unchanged.
                default:
                    if ("show_uk_dt".equals(nextStep)) {
                        getPdaHtmlVoByStepShowUkDt(params, result);
                    } else if ("batch_pass".equals(nextStep)) {
                        // 批量合格
                        eamDevHourSpotCheckService.doBatchPass(params);
                        // all_dt_done is read only after the service call. "y" moves on to the
                        // downtime form; a missing, empty or other value builds another item page.
                        if (params.existsAndNotEmpty("all_dt_done") && "y".equals(params.getString("all_dt_done"))) {
                            getPdaHtmlVoByStepInputExpendTime(params, result);
                        } else {
                            getPdaHtmlVoByStepInputRvalue(params, result);
                        }
                        // Must follow the page builder, because it takes the PdaHtmlVo back out of
                        // result and only adds a dialog to it.
                        addTipAfterBatchPass(params, result);
                    } else if (currentStep.startsWith("input_rvalue")) {
                        // The submitted item is processed first, then the same all_dt_done rule as
                        // batch pass picks the next page.
                        eamDevHourSpotCheckService.startAndExcuteMaintain(params);
                        if (params.existsAndNotEmpty("all_dt_done") && "y".equals(params.getString("all_dt_done"))) {
                            getPdaHtmlVoByStepInputExpendTime(params, result);
                        } else {
                            getPdaHtmlVoByStepInputRvalue(params, result);
                        }
                    }
                    break;
            }
        } catch (ClientConfirmException e) {
            // A ClientConfirmException from any branch becomes a confirmation reply built from the
            // exception, params and result, instead of a step page.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
        return result;
    }

    private void addTipAfterBatchPass(DataRow params, DataRow result) {
        // Reads back the vo that the preceding builder placed in result under pda_html_vo, and
        // sets the generic success message as its dialog.
        PdaHtmlVo vo = result.getObject("pda_html_vo", PdaHtmlVo.class);
        String msg = messageHelper.get("common.ui.pda.operatesuccess");
        vo.setDialogComponent(new DialogComponentHandler().build().setMessage(msg));
    }

    /**
     * Builds the page shown after the downtime form is saved. It summarises the saved record, sets
     * the step links, refreshes the cached device list when needed and adds the success dialog.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();

        // 基本信息
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.uk_code"), params.getString("uk_code"))
                .addInfo(messageHelper.get("column.dev_code"), params.getString("dev_code"), "dev_code")
                .addInfo(messageHelper.get("column.dmd_code"), params.getString("dmd_code"), "dmd_code")
                .addInfo(messageHelper.get("column.dmd_name"), params.getString("dmd_name"), "dmd_name")
                .addInfo(messageHelper.get("column.dmd_type"), columnMapHelper.getColumnValueName("dmd_type", params.getInt("dmd_type")), "dmd_type")
                .addInfo(messageHelper.get("column.uk_rs"), columnMapHelper.getColumnValueName("uk_rs", params.getInt("uk_rs")), "uk_rs");

        // The extra line appears only when uk_rs is 2 and a repair type was given. repair_type 1
        // shows eam_mn_code, and any other value, such as 2, shows rp_code.
        if (params.getInt("uk_rs") == 2 && params.existsAndNotEmpty("repair_type")) {
            int repairType = params.getInt("repair_type");
            if (repairType == 1) {
                historyInfoComponent.addInfo(messageHelper.get("eam.msg.0420"), params.getString("eam_mn_code"));
            } else {
                historyInfoComponent.addInfo(messageHelper.get("eam.msg.0421"), params.getString("rp_code"));
            }
        }
        vo.addInfoComponent(historyInfoComponent);

        // 设置步骤信息
        String lastStep = "input_rvalue", currentStep = "input_expend_time", returnStep = "select_eam_detail";
        // The current and next steps are both input_expend_time, and return leads to the device
        // list.
        vo.addStep(lastStep, currentStep, currentStep, returnStep);

        // -----------------------------------------设置缓存信息 ↓↓↓↓↓↓-----------------------------//
        boolean notAllDoneFlag = params.notExistsOrIsEmpty("all_hd_done") || "n".equals(params.getString("all_hd_done"));
        if (notAllDoneFlag) {
            setUpdateCacheComponent(params, vo);
        }
        // -----------------------------------------设置缓存信息 ↑↑↑↑↑↑-----------------------------//

        setSuccessDialogComponent(params, vo);
        // Puts the finished vo into result, the same place from which addTipAfterBatchPass reads a
        // vo back.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 设置上一个页面的缓存数据
     */
    private void setUpdateCacheComponent(DataRow params, PdaHtmlVo vo) {
        // The device list's table name, used both as the cache key to update and as the params key
        // to overwrite.
        String tableName = "eam_details_table";
        DataTable selectTable = params.getObject(tableName, DataTable.class);
        // The first row of eam_details_table is taken before the emptiness check, so that table
        // needs a row even when this_eam_details_table is empty.
        DataRow selectRow = selectTable.get(0);
        DataTable dataTable = params.getObject("this_eam_details_table", DataTable.class);
        // If this_eam_details_table has no rows there is nothing to push, so the vo gets no
        // update-cache data.
        if (dataTable.isEmpty()) {
            return;
        }
        // org_code and dev_code are the columns passed to PdaUtils to match selectRow against the
        // fresh table.
        String[] compareColumns = new String[]{"org_code", "dev_code"};
        PdaUtils.setUpdateCacheComponent(params, tableName, true, selectRow, compareColumns, dataTable, vo);
        // Marks the cache component that PdaUtils.setUpdateCacheComponent just configured so that
        // its table gets updated.
        vo.getCacheComponent().setUpdateTable("y");
        // Replaces eam_details_table in params with the freshly queried rows, so later reads of
        // that key in this request see the new list.
        params.setObject(tableName, dataTable);
    }

    /**
     * 设置成功时，弹窗信息
     *
     * @param params params
     * @param vo     vo
     */
    private void setSuccessDialogComponent(DataRow params, PdaHtmlVo vo) {
        // By default the dialog leads back to scan_code for the next device. When all_hd_done is
        // "y" it shows all_done_msg instead and returns to org selection.
        String skipToStep = "scan_code";
        String msg = messageHelper.get("common.ui.pda.operatesuccess");
        if (params.existsAndNotEmpty("all_hd_done") && "y".equals(params.getString("all_hd_done"))) {
            msg = params.getString("all_done_msg");
            skipToStep = "select_org_code";
        }

        // 临时数据，传递生单信息
        Params tempData = new Params();
        // A missing or empty gen_msg is sent as an empty string rather than left out of the temp
        // data.
        String genMsg = params.existsAndNotEmpty("gen_msg") ? params.getString("gen_msg") : "";
        tempData.setString("gen_msg", genMsg);
        // The fresh device table travels in the dialog's temp data next to gen_msg, for the
        // after-dialog function show_gen_bill_tip.
        DataTable dataTable = params.getObject("this_eam_details_table", DataTable.class);
        tempData.setObject("this_eam_details_table", dataTable);

        // When the dialog's button fires, the client runs skipToStep with the step chosen above.
        DialogComponent dialog = new ScanTipComponentHandler().build()
                .setTag("scanTip").setMessage(msg).setAfterToolBtnFn("skipToStep").setSkipToStep(skipToStep)
                .setTempData(tempData).setAfterDialogFn("show_gen_bill_tip").setCloseTime(2000);
        vo.setDialogComponent(dialog);
    }

    /**
     * 填写耗用工时
     */
    private void getPdaHtmlVoByStepInputExpendTime(DataRow params, DataRow result) {
        DataTable devDetailsTable = params.getObject("eam_details_table", DataTable.class);
        DataRow devRow = devDetailsTable.get(0);

        // Downtime form: the device code and the display name of uk_rs are shown read-only,
        // stop_ts and stop_pts start at 0 and are required, and is_sick is a required n/y choice.
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("").setName("inputExpendTimeForm");
        formComponent.addComponent(new SpanComponentHandler().build().setLabel(messageHelper.get("column.dev_code")).setName("dev_code").setRequire("n").setDefaultValue(params.getString("dev_code")))
                .addComponent(new SpanComponentHandler().build().setLabel(messageHelper.get("column.uk_rs")).setName("uk_rs").setRequire("n").setValueType("n").setDefaultValue(columnMapHelper.getColumnValueName("uk_rs", params.getInt("uk_rs"))));
        formComponent.addComponent(new NumberComponentHandler().build().setLabel(messageHelper.get("column.stop_ts")).setName("stop_ts").setRequire("y").setDefaultValue(0))
                .addComponent(new NumberComponentHandler().build().setLabel(messageHelper.get("column.stop_pts")).setName("stop_pts").setRequire("y").setDefaultValue(0))
                .addComponent(new ComboxComponentHandler().build().setLabel(messageHelper.get("column.is_sick")).setName("is_sick").setRequire("y")
                        .addParams("n", messageHelper.get("common.ui.false"), "y")
                        .addParams("y", messageHelper.get("common.ui.true")));

        // The repair type offers numeric values 2 and 1 and starts hidden.
        CheckBoxComponent repairTypeComp = new ComboxComponentHandler().build().setLabel(messageHelper.get("eam.msg.0108")).setName("repair_type").setRequire("n").setValueType("n")
                .addParams(2, messageHelper.get("eam.msg.0122"))
                .addParams(1, messageHelper.get("eam.msg.0121"))
                .setHide("y");
        // Shown for any uk_rs other than 1, for example uk_rs 2, which is the value
        // getPdaHtmlVoByStepEnd checks before it shows repair details.
        if (params.getInt("uk_rs") != 1) {
            repairTypeComp.setHide("n");
        }
        formComponent.addComponent(repairTypeComp);

        // Reuses the item info panel, with its row counter hidden on this page.
        InfoComponent scanInfoComponent = appendInfoComponentAfterOfInputExpendTime(params);

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "input_expend_time";
        String nextStep = "input_expend_time";
        String returnStep = "select_eam_detail";
        // The previous step comes from params. The current and next steps are both
        // input_expend_time, so the submit lands in excute's input_expend_time case.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, returnStep);

        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // On input_expend_time the return, last, ok, view-items and scan buttons are shown.
        this.setInitButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Sets the input_extime_info flag, which appendInfoComponentAfterOfInputRvalue reads and then
     * removes, so the shared panel is built with its counter hidden.
     */
    private InfoComponent appendInfoComponentAfterOfInputExpendTime(DataRow params) {
        InfoComponent scanInfoComponent = null;
        params.setString("input_extime_info", "y");
        scanInfoComponent = this.appendInfoComponentAfterOfInputRvalue(params);
        return scanInfoComponent;
    }

    /**
     * 填写结果值
     */
    private void getPdaHtmlVoByStepInputRvalue(DataRow params, DataRow result) {
        // cur_item is the item being entered; its deal_seq numbers both the step name and the
        // counter. It must be present in params.
        DataRow curItem = params.getObject("cur_item", DataRow.class);
        int dealSeq = curItem.getInt("deal_seq");

        DataTable dsItem = params.getObject("ds_item", DataTable.class);

        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("inputRvalueForm");
        // The read-only text joins the item name, the check method's display name and the
        // standard, with a newline after the name and two tabs before the standard.
        formComponent.addComponent(new TextareaComponentHandler().build().setLabel(messageHelper.get("eam.msg.0422")).setName("uk_dt_info")
                .setDefaultValue(messageHelper.get("column.pj_name") + messageHelper.get("common.colon") + curItem.getString("pj_name") + "\n" +
                        messageHelper.get("column.uk_mtd") + messageHelper.get("common.colon") + columnMapHelper.getColumnValueName("uk_mtd", curItem.getInt("uk_mtd")) + "\t\t" +
                        messageHelper.get("column.uk_std") + messageHelper.get("common.colon") + curItem.getString("uk_std"))
                .setRequire("n").setReadonly("y"));

        InputComponent inputComponent = new TextBoxComponentHandler().build().setLabel(messageHelper.get("column.rvalue")).setName("rvalue").setRequire("n");
        // The result value is required only when uk_mtd is 2; for any other method it stays
        // optional.
        if (curItem.getInt("uk_mtd") == 2) {
            inputComponent.setRequire("y");
        }
        formComponent.addComponent(inputComponent);

        // The status radio offers codes 0 to 3 with display names from columnMapHelper, and code 0
        // gets the extra "y" argument. The uk_dpart number is required and starts at 0.
        formComponent.addComponent(new RadioComponentHandler().build().setLabel(messageHelper.get("column.uk_dev_stat")).setName("uk_dev_stat").setRequire("y").setValueType("n")
                .addParams(0, columnMapHelper.getColumnValueName("uk_dev_stat", 0), "y")
                .addParams(1, columnMapHelper.getColumnValueName("uk_dev_stat", 1))
                .addParams(2, columnMapHelper.getColumnValueName("uk_dev_stat", 2))
                .addParams(3, columnMapHelper.getColumnValueName("uk_dev_stat", 3)))
                .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.get("column.uk_ng_ctt")).setName("uk_ng_ctt").setRequire("n"))
                .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.get("column.uk_ng_mtd")).setName("uk_ng_mtd").setRequire("n"))
                .addComponent(new NumberComponentHandler().build().setLabel(messageHelper.get("column.uk_dpart")).setName("uk_dpart").setRequire("y").setDefaultValue(0));
        formComponent.addComponent(new FileComponentHandler().build().setLabel(messageHelper.get("common.ui.atts")).setName("ims_atts").setRequire("n"));

        InfoComponent scanInfoComponent = appendInfoComponentAfterOfInputRvalue(params);

        PdaHtmlVo vo = new PdaHtmlVo();
        // For example, deal_seq 3 gives current step input_rvalue3 and next step input_rvalue4.
        // Both start with input_rvalue, so excute's default branch handles the submit.
        String currentStep = "input_rvalue" + dealSeq;
        String returnStep = "select_eam_detail";
        String nextStep = "input_rvalue" + (dealSeq + 1);
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, returnStep);

        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // Numbered steps match no named case in setInitButton, so they get the default set, the
        // only one that shows batch_pass.
        setInitButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the info panel for item and downtime pages from the first device row and the current
     * item, and ends it with a deal_seq/total counter.
     */
    private InfoComponent appendInfoComponentAfterOfInputRvalue(DataRow params) {
        DataRow curItem = params.getObject("cur_item", DataRow.class);
        int dealSeq = curItem.getInt("deal_seq");

        DataTable dsItem = params.getObject("ds_item", DataTable.class);
        DataTable devDetailsTable = params.getObject("eam_details_table", DataTable.class);
        // Only the first row of eam_details_table is treated as the selected device.
        DataRow devRow = devDetailsTable.get(0);

        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("").setName("scanInfo")
                .appendScanInfo(messageHelper.get("column.dev_code"), devRow.getString("dev_code"), "dev_code")
                .appendScanInfo(messageHelper.get("column.dmd_code"), devRow.getString("dmd_code"), "dmd_code")
                .appendScanInfo(messageHelper.get("column.dmd_name"), devRow.getString("dmd_name"), "dmd_name")
                .appendScanInfo(messageHelper.get("column.dmd_type"), columnMapHelper.getColumnValueName("dmd_type", devRow.getInt("dmd_type")), "dmd_type")
                .appendScanInfo(messageHelper.get("column.pj_code"), curItem.getString("pj_code"), "pj_code")
                .appendScanInfo(messageHelper.get("column.pj_name"), curItem.getObject("pj_name"), "pj_name");
        scanInfoComponent.appendScanInfo(messageHelper.get("column.uk_mtd"), columnMapHelper.getColumnValueName("uk_mtd", curItem.getInt("uk_mtd")), "uk_mtd");
        scanInfoComponent.appendScanInfo(messageHelper.get("column.uk_std"), curItem.getObject("uk_std"), "uk_std");
        // When input_extime_info is "y", the counter is added but hidden through setLastInfoHide.
        // The flag is then removed, so a later build from the same params shows the counter again.
        if (params.existsAndNotEmpty("input_extime_info") && "y".equals(params.getString("input_extime_info"))) {
            scanInfoComponent.appendScanInfo(messageHelper.get("eam.msg.0432"), dealSeq + "/" + dsItem.size(), "row_of_tatol").setLastInfoHide("y");
            params.remove("input_extime_info");
        } else {
            // The counter is deal_seq over the ds_item row count; deal_seq 3 with 10 items shows
            // "3/10".
            scanInfoComponent.appendScanInfo(messageHelper.get("eam.msg.0432"), dealSeq + "/" + dsItem.size(), "row_of_tatol");
        }

        return scanInfoComponent;
    }

    /**
     * 查看点检项目
     */
    private void getPdaHtmlVoByStepShowUkDt(DataRow params, DataRow result) {
        // Item table for the selected device, with columns seq through remark, loaded from the
        // queryDevUkDt URL.
        TableComponent ukDtTableComp = new TableComponentHandler().build();
        ukDtTableComp.setBaseData("table", null, "uk_dt_table");
        ukDtTableComp.addColModel("seq", "n", null, null);
        ukDtTableComp.addColModel("pj_code", "n", null, null);
        ukDtTableComp.addColModel("pj_name", "n", null, null);
        ukDtTableComp.addColModel("uk_mtd", "n", null, null);
        ukDtTableComp.addColModel("uk_std", "n", null, null);
        ukDtTableComp.addColModel("rvalue", "n", null, null);
        ukDtTableComp.addColModel("uk_dev_stat", "n", null, null);
        ukDtTableComp.addColModel("uk_ng_ctt", "n", null, null);
        ukDtTableComp.addColModel("uk_ng_mtd", "n", null, null);
        ukDtTableComp.addColModel("uk_dpart", "n", null, null);
        ukDtTableComp.addColModel("remark", "n", null, null);
        ukDtTableComp.setUrl("/eam/eamDevManage/devHourSpotCheck/queryDevUkDt");

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "show_uk_dt";
        // The previous and return steps are both the step the request came from, so return goes
        // back to the scan, item or downtime page that opened the list.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, PdaUtils.getCurrentStep(params));
        vo.addTableComponent(ukDtTableComp);

        this.setInitButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 扫描条码
     */
    private void getPdaHtmlVoByStepScanCode(DataRow params, DataRow result) {
        // The scan form focuses dev_code, and pressing enter runs submitNextStep, so a code moves
        // straight on without a button press.
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
                                messageHelper.get("column.dev_code")))
                        .setName("dev_code").setRequire("y").setFocus("y")
                        .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

        // The panel carries no rows itself; its content is fetched from the showSelDevInfo URL.
        InfoComponent scanInfoComponent = this.setInfoComponentAfterSelDetail(params);

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_code";
        String returnStep = "select_eam_detail";
        // The current and next steps are both scan_code, so the submit reaches excute's scan_code
        // case.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, returnStep);

        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        this.setInitButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 在选择明细后的基础信息
     *
     * @param params 上一个页面的参数
     * @return 设置点检明细信息的组件
     */
    private InfoComponent setInfoComponentAfterSelDetail(DataRow params) {
        // Returns an empty panel named scanInfo whose rows the client loads from the
        // showSelDevInfo URL; params are not read.
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("").setName("scanInfo");
        scanInfoComponent.setUrl("eam/eamDevManage/devHourSpotCheck/showSelDevInfo");
        return scanInfoComponent;
    }

    /**
     * @param params 上一个页面选择的参数
     * @param result 返回一个页面
     */
    private void getPdaHtmlVoBySelectDevDetail(DataRow params, DataRow result) {
        // Device list table loaded from the queryDevDetails URL, with setNullTableNotToNext set to
        // "y".
        TableComponent tableComp = new TableComponentHandler().build();
        tableComp.setBaseData("table", null, "eam_details_table");
        tableComp.addColModel("dev_code", "n", null, null);
        tableComp.addColModel("dev_name", "n", null, null);
        tableComp.addColModel("last_uk_date", "n", null, null);
        tableComp.addColModel("dmd_code", "n", null, null);
        tableComp.addColModel("dmd_name", "n", null, null);
        tableComp.addColModel("dmd_type", "n", null, null);
        tableComp.addColModel("org_code", "n", null, null);
        tableComp.addColModel("org_name", "n", null, null);
        tableComp.addColModel("remark", "n", null, null);
        tableComp.setUrl("/eam/eamDevManage/devHourSpotCheck/queryDevDetails");
        tableComp.setNullTableNotToNext("y");

        // 卷去上次选中的数据
        DataTable thisEamDetailsTable = eamDevHourSpotCheckService.queryDevDetailsByPage(params).getObject("eam_details_table", DataTable.class);
        params.setObject("this_eam_details_table", thisEamDetailsTable);

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_eam_detail";
        String returnStep = "select_org_code";
        // Return from the device list leads back to org selection.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, returnStep);
        vo.addTableComponent(tableComp);
        this.setInitButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // org_code defaults to authorityHelper.getDefOrgCode("select") and is required; pt_code
        // and pl_code are optional selectors.
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("").setName("pdaform")
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code")).setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org").setRequire("y"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.pt_code")).setName("pt_code").setSelectorCode("bs_pt").setRequire("n"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.pl_code")).setName("pl_code").setSelectorCode("bs_pl").setRequire("n"));

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        String nextStep = "select_eam_detail";
        // The last, current and return steps are all select_org_code, with next select_eam_detail;
        // on submit, excute's select_org_code case checks the org.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        this.setInitButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 设置各步骤页面的按钮显示
     */
    private void setInitButton(PdaHtmlVo vo, DataRow params) {
        // Keys off the vo's current step, so addStep must run before this method.
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            case "select_org_code":
                // Only select_org_code defines the buttons, and all of them except nextButton
                // start hidden. The other cases build no buttons and only name which of these to
                // show.
                vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.refresh")).setName("refreshButton").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("select_org_code")
                                .setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_org_code"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("eam.msg.0413")).setName("scan_code")
                                .setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("scan_code"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("eam.msg.0414")).setName("show_uk_dt")
                                .setHide("y").setTrigger("click").setAfterToolBtnFn("submitNextStep").setSkipToStep("show_uk_dt"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.button.ok")).setName("okButton")
                                .setTrigger("click").setAfterToolBtnFn("submitNextStep").setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton")
                                .setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep"))
                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("eam.msg.0433")).setName("batch_pass")
                                .setHide("y"));
                break;
            // The device list shows next, change-org and refresh.
            case "select_eam_detail":
                vo.addShowButtonComponent("nextButton", "select_org_code", "refreshButton");
                break;
            case "scan_code":
                // The scan page shows return and view-items, the latter submitting with
                // show_uk_dt.
                vo.addShowButtonComponent("returnButton", "show_uk_dt");
                break;
            case "show_uk_dt":
                vo.addShowButtonComponent("returnButton");
                break;
            case "input_expend_time":
                vo.addShowButtonComponent("returnButton", "lastButton", "okButton", "show_uk_dt", "scan_code");
                break;
            default:
                // Covers the numbered item steps and any other unmatched step.
                vo.addShowButtonComponent("returnButton", "nextButton", "lastButton", "show_uk_dt", "scan_code", "batch_pass");
                break;
        }
    }

    /**
     * 在下一步时，查询点检计划数据
     *
     * @param params 上一个页面选择的结构参数
     * @return 查询结果
     */
    public DataRow queryDevDetails(Params params) {
        // Serves the device list table's URL and runs the same query that
        // getPdaHtmlVoBySelectDevDetail runs.
        return eamDevHourSpotCheckService.queryDevDetailsByPage(params);
    }

    /**
     * 查看点检项目
     *
     * @param params 查询参数
     * @return 结果
     */
    public DataRow queryDevUkDt(Params params) {
        // Serves the item table URL set in getPdaHtmlVoByStepShowUkDt.
        return eamDevHourSpotCheckService.queryDevUkDtOfShow(params);
    }

    /**
     * 在扫描完点检设备后，显示信息
     * 上一步的数据
     */
    public DataRow showSelDevInfo(Params params) {
        // Builds its own result, because it answers the scan page's info panel URL and not an
        // excute step.
        DataRow result = DataRowImpl.create();
        PdaHtmlVo vo = new PdaHtmlVo();

        DataTable devDetailsTable = params.getObject("eam_details_table", DataTable.class);
        // As on the item pages, the first row of eam_details_table is the device shown.
        DataRow devRow = devDetailsTable.get(0);
        InfoComponent scanInfoComponent = new InfosComponentHandler().build();
        scanInfoComponent.setLabel("").setName("scanInfo").addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
                .addInfo(messageHelper.get("column.dev_code"), devRow.getString("dev_code"), "dev_code")
                .addInfo(messageHelper.get("column.dmd_code"), devRow.getString("dmd_code"), "dmd_code")
                .addInfo(messageHelper.get("column.dmd_name"), devRow.getString("dmd_name"), "dmd_name")
                .addInfo(messageHelper.get("column.dmd_type"), columnMapHelper.getColumnValueName("dmd_type", devRow.getInt("dmd_type")), "dmd_type");
        // last_uk_date is formatted with the pattern yyyy-MM-dd HH:mm:ss before display.
        String lastUkDateStr = DateTimeUtils.format(devRow.getDate("last_uk_date"), "yyyy-MM-dd HH:mm:ss");
        scanInfoComponent.addInfo(messageHelper.get("column.last_uk_date"), lastUkDateStr, "last_uk_date");
        vo.addInfoComponent(scanInfoComponent);
        // Uses the step reported in params, since this call sets no step model of its own.
        PdaUtils.convertToStepVueJsonObj(result, vo, PdaUtils.getCurrentStep(params), params);
        return result;
    }
}
