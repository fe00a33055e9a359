/*
 * Runs a step-by-step PDA screen flow that records a quality result for a scanned LPN in feeding
 * records. The user picks an org and mo, browses the feeding records for it, scans an LPN, and
 * then gives either a single quality status or one answer per check item before the result is
 * saved. mesPdaFeedCharacterCon reads the step the device reports and calls one private builder,
 * which fills a PdaHtmlVo and writes it into result. Progress travels in the Params DataRow
 * between requests, in keys such as mo_mtrl_ld_table, phase_type, check_list, dsmtrlchkitem,
 * ld_qc_qlty, qc_value, confirm and is_che_value. The expected order is start, scan_mo,
 * select_character_detail, scan_lpn, then scan_result or numbered scan_result_N steps, and back to
 * scan_lpn.
 */
package com.renvevex.ims.mes.service.pdaview;

import com.renvevex.ims.common.service.mes.feedingmanage.MesFeedCharacterConService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.ButtonComponent;
import com.renvevex.ims.fa.core.pda.component.CacheComponent;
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
import com.renvevex.ims.fa.core.pda.handlers.component.ConfirmComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.IntComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Builds each PDA screen for the feeding check flow and writes it into result; the database checks
 * and writes are done by MesFeedCharacterConService.
 */
public class MesPdaFeedCharacterConVoService extends BaseService {
    /**
     * Step name of the filter form built at start; each builder passes its step names to
     * PdaHtmlVo.addStep, and the dispatcher switches on them when the device submits.
     */
    private final String SCAN_MO = "scan_mo";
    /**
     * Step name of the feeding record table; a submission from that table leads to the LPN scan
     * form.
     */
    private final String SELECT_CHARACTER_DETAIL = "select_character_detail";
    /**
     * Step name of the LPN scan form, which is also the screen the flow returns to after a save
     * while records remain.
     */
    private final String SCAN_LPN = "scan_lpn";
    /**
     * Base step name for quality entry: used plain for the single-status form and suffixed with _N
     * for check item N, which the dispatcher then handles in its default branch.
     */
    private final String SCAN_RESULT = "scan_result";

    /**
     * Service that validates the scanned LPN, loads records and check items, and performs the
     * inserts and QC saves that each step triggers.
     */
    @Autowired
    private MesFeedCharacterConService mesFeedCharacterConService;
    /**
     * Maps an ld_qc_qlty code such as 1 or 2 to its display name for dialogs and info lines.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * 描述  质检
     */
    public DataRow mesPdaFeedCharacterCon(DataRow Params, final DataRow result) {
        // Each case is the step of the screen the device submitted from, and the method called
        // renders the next screen; for example, the filter form is built under scan_mo, so
        // submitting it arrives here as scan_mo and produces the record table.
        String currentStep = PdaUtils.getCurrentStep(Params);
        switch (currentStep) {
            case "start":
                this.getSelectBillForm(Params, result);
                break;
            // Submitting the filter form shows the feeding record table.
            case SCAN_MO:
                this.getCharacterDetailed(Params, result);
                break;
            // Choosing a record from the table opens the LPN scan form.
            case SELECT_CHARACTER_DETAIL:
                this.getLpnForm(Params, result);
                break;
            case SCAN_LPN:
                // Validates the scanned LPN first, so a failing check stops the step before any
                // dialog or save.
                mesFeedCharacterConService.checkScanLpn(Params);
                // A non-null msg means the LPN needs user confirmation; msg is used as a message
                // key and is formatted with the LPN in the dialog.
                String msg = mesFeedCharacterConService.checkIsDialog(Params);
                // Asks for confirmation only when there is a message and no "y" answer yet; an
                // absent confirm and a "n" confirm are treated the same way.
                boolean needConfirm = (Params.notExists("confirm") || "n".equals(Params.getString("confirm"))) && msg != null;
                // A "y" answer to that message skips quality entry entirely and saves the load
                // with status 2.
                boolean confirmed = Params.exists("confirm") && "y".equals(Params.getString("confirm")) && msg != null;
                if (needConfirm) {
                    // Shows the yes/no dialog and keeps the device on scan_lpn, so the answer
                    // comes back into this case with confirm set.
                    this.setDefaultPdaLpnSample(Params, result, msg);
                    break;
                } else if (confirmed) {
                    // The confirmed path forces ld_qc_qlty to 2, then re-validates before
                    // inserting, because this is a new request that reaches insertDb directly.
                    Params.setObject("ld_qc_qlty", 2);
                    mesFeedCharacterConService.checkScanLpn(Params);
                    mesFeedCharacterConService.insertDb(Params);
                    this.getEndForm(Params, result);
                    break;
                }
                // When msg is null, or confirm holds any value other than "y" or "n", the flow
                // continues to quality entry here.
                boolean enableQc = grantHelper.enableQc();
                if (!enableQc) {
                    // Without QC enabled, a single quality status form under step scan_result is
                    // shown.
                    this.getScanResultForm(Params, result);
                } else {
                    // With QC enabled, the item-level check decides between the single status form
                    // and the per-item sequence.
                    boolean enableItemQc = mesFeedCharacterConService.checkEnableQc(Params);
                    if (!enableItemQc) {
                        this.getNotCkeItemQcResult(Params, result);
                        break;
                    }
                    // Starts the per-item sequence; with no check_list yet, this shows the first
                    // check item.
                    this.getHtmlVoForStepScanLpnNext(Params, result);
                }
                break;
            case SCAN_RESULT:
                // The first submission of the single status form only asks the user to confirm the
                // chosen status; the save happens on the following request.
                if (Params.notExists("confirm") || "n".equals(Params.getString("confirm"))) {
                    this.setDefaultDbSample(Params, result);
                } else {
                    // Any confirm value other than "n" counts as approval here, unlike scan_lpn,
                    // which needs "y".
                    boolean enableQc1 = grantHelper.enableQc();
                    if (enableQc1) {
                        // Mold QC data is saved only when QC is enabled; the load itself is always
                        // re-validated and inserted afterwards.
                        mesFeedCharacterConService.qcSaveMoldQcData(Params);
                    }
                    mesFeedCharacterConService.checkScanLpn(Params);
                    mesFeedCharacterConService.insertDb(Params);
                    this.getEndForm(Params, result);

                }
                break;
            default:
                // Handles the numbered scan_result_N steps. is_che_value was set by the form that
                // produced the submission: "n" for a quality picker, "y" for a numeric value
                // input. It picks the matching service check before moving to the next item.
                if (Params.notExists("is_che_value") || "n".equals(Params.getString("is_che_value"))) {
                    mesFeedCharacterConService.checkStepFor(Params);
                    this.getHtmlVoForStepScanLpnNext(Params, result);
                } else {
                    mesFeedCharacterConService.checkVauleStepFor(Params);
                    this.getHtmlVoForStepScanLpnNext(Params, result);
                }
                break;
        }
        return result;
    }

    /**
     * Single quality status form used when QC is on but the item-level check is off; it matches
     * getScanResultForm except for the label message key.
     */
    private void getNotCkeItemQcResult(DataRow Params, DataRow result) {
        //质量状态
        CheckBoxComponent checkBoxComponent = new ComboxComponentHandler().build()
                .setValueType("n").setLabel(messageHelper.getAsFormat("mes.msg.0423")).setName("ld_qc_qlty");
        // The options offered are the two status codes 1 and 2; the rest of the flow treats 2 as
        // the failing status when it combines answers.
        checkBoxComponent.addParams(1, messageHelper.get("ld_qc_qlty.1"));
        checkBoxComponent.addParams(2, messageHelper.get("ld_qc_qlty.2"));
        //表单
        FormComponent formComponent = new FormComponentHandler().build();
        formComponent.setScanForm("y");
        formComponent.addComponent(checkBoxComponent.setRequire("y"));
        //扫码显示信息
        DataTable moMtrlLdTable = Params.getObject("mo_mtrl_ld_table", DataTable.class);
        // Assumes mo_mtrl_ld_table holds at least one row; row 0 is the record whose details are
        // shown.
        DataRow moMtrlLdRow = moMtrlLdTable.get(0);
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.lpn"), moMtrlLdRow.getString("lpn"),"lpn")
                .addInfo(messageHelper.get("column.mtrl_code"), moMtrlLdRow.getString("mtrl_code"),"mtrlCode");
        //相关步骤显示
        boolean phaseTypeBool = Params.getInt("phase_type") == 2;
        if(!phaseTypeBool){
            scanInfoComponent.addInfo(messageHelper.get("mes.msg.0773"), moMtrlLdRow.getString("wp_code") +
                    "/" +moMtrlLdRow.getString("wu_code"),"wpWuCode");
            scanInfoComponent.addInfo(messageHelper.get("column.dev_code"), moMtrlLdRow.getString("dev_code"),"devCode");
        }else{
            scanInfoComponent.addInfo(messageHelper.get("column.dev_code")+"/"+messageHelper.get("column.pos_code"),
                    moMtrlLdRow.getString("dev_code")+"/"+moMtrlLdRow.getString("pos_code"),"devPosCode");
        }
        scanInfoComponent.addInfo(messageHelper.get("column.mtrl_name"), moMtrlLdRow.getString("mtrl_name"),"mtrlName");
        scanInfoComponent.addInfo(messageHelper.get("column.mtrl_desc"), moMtrlLdRow.getString("mtrl_desc"),"mtrlDesc");
        //放置html
        PdaHtmlVo vo = new PdaHtmlVo();
        // Stays on scan_result when the form is submitted (current and next are the same), and
        // goes back to scan_lpn or to the record table.
        vo.addStep(SCAN_LPN, SCAN_RESULT, SCAN_RESULT, SELECT_CHARACTER_DETAIL);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addShowButtonComponent("lastButton", "cacheConfirmButton", "returnButton");
        // Stores the screen under step scan_result, so the dispatcher's scan_result case receives
        // the chosen ld_qc_qlty.
        PdaUtils.convertToStepVueJsonObj(result, vo, SCAN_RESULT, Params);
    }

    /**
     * Single quality status form used when QC is disabled; its label uses message key
     * mes.msg.0425.
     */
    private void getScanResultForm(DataRow Params, DataRow result) {
        //质量状态
        CheckBoxComponent checkBoxComponent = new ComboxComponentHandler().build()
                .setValueType("n").setLabel(messageHelper.getAsFormat("mes.msg.0425")).setName("ld_qc_qlty");
        checkBoxComponent.addParams(1, messageHelper.get("ld_qc_qlty.1"));
        checkBoxComponent.addParams(2, messageHelper.get("ld_qc_qlty.2"));
        //表单
        FormComponent formComponent = new FormComponentHandler().build();
        formComponent.setScanForm("y");
        formComponent.addComponent(checkBoxComponent.setRequire("y"));
        //扫码显示信息
        DataTable moMtrlLdTable = Params.getObject("mo_mtrl_ld_table", DataTable.class);
        // Reads row 0 of mo_mtrl_ld_table, so that table must not be empty.
        DataRow moMtrlLdRow = moMtrlLdTable.get(0);
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.lpn"), moMtrlLdRow.getString("lpn"),"lpn")
                .addInfo(messageHelper.get("column.mtrl_code"), moMtrlLdRow.getString("mtrl_code"),"mtrlCode");
        //相关步骤显示
        boolean phaseTypeBool = Params.getInt("phase_type") == 2;
        if(!phaseTypeBool){
            scanInfoComponent.addInfo(messageHelper.get("mes.msg.0773"), moMtrlLdRow.getString("wp_code") +
                    "/" +moMtrlLdRow.getString("wu_code"),"wpWuCode");
            scanInfoComponent.addInfo(messageHelper.get("column.dev_code"), moMtrlLdRow.getString("dev_code"),"devCode");
        }else{
            scanInfoComponent.addInfo(messageHelper.get("column.dev_code")+"/"+messageHelper.get("column.pos_code"),
                    moMtrlLdRow.getString("dev_code")+"/"+moMtrlLdRow.getString("pos_code"),"devPosCode");
        }
        scanInfoComponent.addInfo(messageHelper.get("column.mtrl_name"), moMtrlLdRow.getString("mtrl_name"),"mtrlName");
        scanInfoComponent.addInfo(messageHelper.get("column.mtrl_desc"), moMtrlLdRow.getString("mtrl_desc"),"mtrlDesc");
        //放置html
        PdaHtmlVo vo = new PdaHtmlVo();
        // Steps match getNotCkeItemQcResult, so both forms are handled by the same scan_result
        // case.
        vo.addStep(SCAN_LPN, SCAN_RESULT, SCAN_RESULT, SELECT_CHARACTER_DETAIL);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addShowButtonComponent("lastButton", "cacheConfirmButton", "returnButton");
        PdaUtils.convertToStepVueJsonObj(result, vo, SCAN_RESULT, Params);
    }

    /**
     * Walks the check items one per request. dsmtrlchkitem lists the items and check_list holds
     * the answers given so far, so check_list's size is the index of the next item. Example: with
     * 3 items and 1 answer, the first item is updated and item index 1 is shown; with 3 answers,
     * all are done and the result is confirmed or saved.
     */
    private void getHtmlVoForStepScanLpnNext(DataRow Params, DataRow result) {
        //特殊特性检验项
        DataTable dsMtrlChkItem = Params.getObject("dsmtrlchkitem", DataTable.class);
        DataTable checkLists = new DataTable();
        if(Params.exists("check_list")){
            checkLists = Params.getObject("check_list", DataTable.class);
            // Equal sizes mean every item has an answer, so the overall result is computed instead
            // of showing another item.
            if(dsMtrlChkItem.size() == checkLists.size()){
                // Copies the latest answer into its item row before the overall status is derived.
                this.updateDsMtrlChkItem(checkLists, dsMtrlChkItem, Params);
                // The overall status is 2 if any single answer is 2, otherwise 1; for example,
                // answers 1, 2, 1 give 2.
                boolean qcQltyBool = checkLists.stream().anyMatch(e -> e.getInt("ld_qc_qlty") == 2);
                Params.setInt("ld_qc_qlty",qcQltyBool?2:1);
                // Without a confirmation yet, the user sees the combined status in a dialog. That
                // dialog returns under scan_result_N, which goes through the default branch and
                // back into this method with confirm set.
                if(Params.notExists("confirm") || "n".equals(Params.getString("confirm"))){
                    this.setDefaultQcDbSample(Params, result, checkLists.size());
                }else{
                    // On confirmation, mold QC data is saved, the LPN is re-validated and the load
                    // is inserted, in that order.
                    mesFeedCharacterConService.qcSaveMoldQcData(Params);
                    mesFeedCharacterConService.checkScanLpn(Params);
                    mesFeedCharacterConService.insertDb(Params);
                    this.getEndForm(Params, result);
                }
            }else{
                // Records the newest answer, then picks the next unanswered item at index
                // check_list size.
                this.updateDsMtrlChkItem(checkLists, dsMtrlChkItem, Params);
                DataRow row = dsMtrlChkItem.get(checkLists.size());
                // val_src_type 1 asks for a pass/fail status; any other value asks for a numeric
                // value.
                if(row.getInt("val_src_type") == 1){
                    this.getScanNameResultForm(Params, result, row.getString("spl_prj_name"));
                }else{
                    this.getCheckValueForm(Params, result, row.getString("spl_prj_name"));
                }
            }
        }else{
            // With no check_list, checkLists is the new empty table, so item 0 is shown.
            DataRow row = dsMtrlChkItem.get(checkLists.size());
            if(row.getInt("val_src_type") == 1){
                this.getScanNameResultForm(Params, result, row.getString("spl_prj_name"));
            }else{
                this.getCheckValueForm(Params, result, row.getString("spl_prj_name"));
            }
        }
    }

    /**
     * Writes the newest answer onto its item row: the item index is check_list size minus one, so
     * check_list must hold at least one row.
     */
    private void updateDsMtrlChkItem(DataTable checkLists, DataTable dsMtrlChkItem, DataRow Params) {
        DataRow dataRow = dsMtrlChkItem.get(checkLists.size() - 1);
        int ldQcQlty = checkLists.get(checkLists.size()-1).getInt("ld_qc_qlty");
        // The chosen status is stored on the item as spl_item_rs.
        dataRow.setObject("spl_item_rs", ldQcQlty);
        // Only value-type items (val_src_type 2) also take the entered qc_value from Params.
        if(2 == dataRow.getInt("val_src_type")){
            dataRow.setObject("qc_value",Params.getObject("qc_value"));
        }
    }

    /**
     * Confirmation dialog showing the combined status once all check items are answered. The step
     * is named scan_result_<size>; for example, 3 items give scan_result_3. That makes the
     * dialog's answer arrive in the dispatcher's default branch.
     */
    private void setDefaultQcDbSample(DataRow Params, DataRow result, int size) {
        DialogComponent dialog = new ConfirmComponentHandler().build()
                .setMessage(messageHelper.getAsFormat("mes.msg.0422",
                        columnMapHelper.getColumnValueName("ld_qc_qlty", Params.getInt("ld_qc_qlty"))))
                .setName("confirm").setYesOrNoBtn("y");
        // Unlike the form builders, this sets current_step and next_step on Params and puts the vo
        // and Params into result directly, without PdaUtils.convertToStepVueJsonObj.
        PdaHtmlVo vo = new PdaHtmlVo();
        vo.setDialogComponent(dialog);
        String lastStep = SCAN_LPN;
        String currentStep = SCAN_RESULT + "_" + size;
        vo.addStep(lastStep, currentStep, currentStep, currentStep);
        Params.setString("current_step", currentStep);
        Params.setString("next_step", currentStep);
        result.setObject("pda_html_vo", vo);
        result.setObject("pda_data", Params);
    }

    /**
     * 质量
     */
    private void getScanNameResultForm(DataRow Params, DataRow result, String msgValue) {
        // Marks this step as a status answer, so the default branch uses checkStepFor on submit.
        Params.setString("is_che_value","n");
        //质量状态
        CheckBoxComponent checkBoxComponent = new ComboxComponentHandler().build()
                .setValueType("n").setLabel(messageHelper.getAsFormat("mes.msg.0424", msgValue))
                .setName("ld_qc_qlty");
        checkBoxComponent.addParams(1, messageHelper.get("ld_qc_qlty.1"));
        checkBoxComponent.addParams(2, messageHelper.get("ld_qc_qlty.2"));
        //表单
        FormComponent formComponent = new FormComponentHandler().build();
        formComponent.setScanForm("y");
        formComponent.addComponent(checkBoxComponent.setRequire("y"));
        //扫码显示信息
        InfoComponent infoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        PdaHtmlVo vo = new PdaHtmlVo();
        // index is the 1-based number of the item being asked; it stays 1 when no answers exist.
        int index = 1;
        DataTable checkList = new DataTable();
        // When earlier answers exist, the info panel summarizes the latest one and the running
        // overall status, instead of repeating the LPN details.
        if(Params.exists("check_list")){
            checkList = Params.getObject("check_list", DataTable.class);
            infoComponent.addInfo(messageHelper.get("mes.msg.0429"),
                    checkList.get(checkList.size()-1).getString("spl_prj_name"),"name_"+checkList.size()+"");
            // Standard and measured value are shown only when the last answer row carries spl_std.
            if(checkList.get(checkList.size()-1).exists("spl_std")){
                infoComponent.addInfo(messageHelper.get("mes.msg.0433"),
                        checkList.get(checkList.size()-1).getString("spl_std"),"std_"+checkList.size()+"");
                infoComponent.addInfo(messageHelper.get("mes.msg.0434"),
                        checkList.get(checkList.size()-1).getObject("qc_value"),"value_"+checkList.size()+"");
            }
            infoComponent.addInfo(messageHelper.get("mes.msg.0428"),
                    columnMapHelper.getColumnValueName("ld_qc_qlty", checkList.get(checkList.size()-1)
                    .getInt("ld_qc_qlty")),"qlty_"+checkList.size()+"");
            // Running overall status: 2 if any answer so far is 2, otherwise 1.
            long count = checkList.stream().filter(e -> e.getInt("ld_qc_qlty") == 2).count();
            infoComponent.addInfo(messageHelper.get("mes.msg.0427"),
                    columnMapHelper.getColumnValueName("ld_qc_qlty", count > 0 ? 2 : 1),"endQlty").setLastSort(2);
            // For example, 2 earlier answers make this screen item 3.
            index = checkList.size()+1;
            vo.addInfoComponent(infoComponent);
        }else{
            // First item: shows the scanned load's details from row 0 of mo_mtrl_ld_table.
            DataTable moMtrlLdTable = Params.getObject("mo_mtrl_ld_table", DataTable.class);
            DataRow moMtrlLdRow = moMtrlLdTable.get(0);
            InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
                    .addInfo(messageHelper.get("column.lpn"), moMtrlLdRow.getString("lpn"),"lpn")
                    .addInfo(messageHelper.get("column.mtrl_code"), moMtrlLdRow.getString("mtrl_code"),"mtrlCode");
            //相关步骤显示
            boolean phaseTypeBool = Params.getInt("phase_type") == 2;
            if(!phaseTypeBool){
                scanInfoComponent.addInfo(messageHelper.get("mes.msg.0773"), moMtrlLdRow.getString("wp_code") +
                        "/" +moMtrlLdRow.getString("wu_code"),"wpWuCode");
                scanInfoComponent.addInfo(messageHelper.get("column.dev_code"), moMtrlLdRow.getString("dev_code"),"devCode");
            }else{
                scanInfoComponent.addInfo(messageHelper.get("column.dev_code")+"/"+messageHelper.get("column.pos_code"),
                        moMtrlLdRow.getString("dev_code")+"/"+moMtrlLdRow.getString("pos_code"),"devPosCode");
            }
            scanInfoComponent.addInfo(messageHelper.get("column.ld_date"), moMtrlLdRow.getString("ld_date"),"ldDate")
                    .addInfo(messageHelper.get("column.ld_by"), moMtrlLdRow.getString("ld_by"),"ldBy");
            scanInfoComponent.addInfo(messageHelper.get("column.mtrl_name"), moMtrlLdRow.getString("mtrl_name"),"mtrlName");
            scanInfoComponent.addInfo(messageHelper.get("column.mtrl_desc"), moMtrlLdRow.getString("mtrl_desc"),"mtrlDesc");
            //放置html
            vo.addInfoComponent(scanInfoComponent);
        }

        // Back goes to the previous item's step, or to scan_lpn for the first item; for example,
        // index 3 gives last scan_result_2 and current scan_result_3.
        String lastStep = index == 1 ? SCAN_LPN : SCAN_RESULT + "_" + (index - 1);
        String currentStep = SCAN_RESULT + "_" + index;
        String returnStep = SELECT_CHARACTER_DETAIL;
        vo.addStep(lastStep, currentStep, currentStep, returnStep);
        vo.setFormComponent(formComponent);
        vo.addShowButtonComponent("lastButton","cacheConfirmButton", "returnButton");
        // Registered under the numbered step, so the submission reaches the dispatcher's default
        // branch rather than the scan_result case.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, Params);
    }

    /**
     * Final screen after a save. It shows what was just recorded, reloads the records for the same
     * filter, and sends the device back to scan_lpn while records remain, or to scan_mo when none
     * are left.
     */
    private void getEndForm(DataRow Params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        //历史信息
        DataTable moMtrlLdTable = Params.getObject("mo_mtrl_ld_table", DataTable.class);
        // Row 0 of mo_mtrl_ld_table is the record that was just saved, and it fills the summary.
        DataRow moMtrlLdRow = moMtrlLdTable.get(0);
        boolean phaseTypeBool = Params.getInt("phase_type") == 2;
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), Params.getString("org_code"))
                .addInfo(messageHelper.get("column.lpn"), moMtrlLdRow.getString("lpn"))
                .addInfo(messageHelper.get("column.mtrl_code"), moMtrlLdRow.getString("mtrl_code"));
        if(!phaseTypeBool){
            historyInfoComponent.addInfo(messageHelper.get("mes.msg.0773"),
                    moMtrlLdRow.getString("wp_code") + "/" + moMtrlLdRow.getString("wu_code"));
            historyInfoComponent.addInfo(messageHelper.get("column.dev_code"), moMtrlLdRow.getString("dev_code"));
        }else{
            historyInfoComponent.addInfo(messageHelper.get("column.dev_code")+"/"+
                    messageHelper.get("column.pos_code"), moMtrlLdRow.getString("dev_code")+"/"+
                    moMtrlLdRow.getString("pos_code"));
        }
        historyInfoComponent.addInfo(messageHelper.get("column.mo_code"), moMtrlLdRow.getString("mo_code"));
        // The shown status is 2 if any check answer was 2, otherwise the ld_qc_qlty on Params. The
        // confirmed-message path has already set that value to 2.
        if(Params.exists("check_list")){
            DataTable checkList = Params.getObject("check_list", DataTable.class);
            long count = checkList.stream().filter(e -> e.getInt("ld_qc_qlty") == 2).count();
            historyInfoComponent.addInfo(messageHelper.get("mes.msg.0428"), columnMapHelper.
                    getColumnValueName("ld_qc_qlty", count>0?2:Params.getInt("ld_qc_qlty")),"");
        }else{
            historyInfoComponent.addInfo(messageHelper.get("mes.msg.0428"), columnMapHelper.
                    getColumnValueName("ld_qc_qlty", Params.getInt("ld_qc_qlty")),"");
        }
        historyInfoComponent.addInfo(messageHelper.get("column.mtrl_name"), moMtrlLdRow.getString("mtrl_name"));
        historyInfoComponent.addInfo(messageHelper.get("column.mtrl_desc"), moMtrlLdRow.getString("mtrl_desc"));
        historyInfoComponent.setTag("historyInfo");
        vo.addInfoComponent(historyInfoComponent);
        String currentStep = SCAN_LPN;
        String returnStep = SELECT_CHARACTER_DETAIL;
        vo.addStep(currentStep, currentStep, currentStep, returnStep);
        // Reloads the feeding records after the insert, so the remaining list reflects this save.
        DataRow resultTable = mesFeedCharacterConService.getCharacterDetailed(Params);
        DataTable moMtrlLdTableDb = resultTable.getObject("mo_mtrl_ld_table", DataTable.class);
        // Records remain: a success tip skips to scan_lpn, and the cached table and info are
        // refreshed from the reloaded rows.
        if(moMtrlLdTableDb.isNotEmpty()){
            vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                    .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                    .setAfterToolBtnFn("skipToStep").setSkipToStep(SCAN_LPN).setCloseTime(2000));
            this.setUpdateCacheComponent(Params, moMtrlLdRow, moMtrlLdTableDb, vo);
        }else{
            // No records left: the tip shows a different message, skips to scan_mo and clears the
            // mo_code field, so a new mo must be chosen.
            vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                    .setMessage(messageHelper.get("mes.msg.0778"))
                    .setAfterToolBtnFn("skipToStep").setSkipToStep(SCAN_MO)
                    .addClearComponent("mo_code").setCloseTime(2000));
        }
        // Both the info and table caches are flagged for update.
        CacheComponent cacheComponent = new CacheComponent();
        cacheComponent.setUpdateInfos("y");
        cacheComponent.setUpdateTable("y");
        vo.setCacheComponent(cacheComponent);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, Params);
    }

    /**
     * Matches the saved row against the reloaded table on org_code, lpn and mtrl_code through
     * PdaUtils, then shows the row selected in the resulting cache component.
     */
    private void setUpdateCacheComponent(DataRow Params, DataRow moMtrlLdRow, DataTable moMtrlLdTableDb, PdaHtmlVo vo) {
        String[] compareColumns = new String[]{"org_code","lpn","mtrl_code"};
        PdaUtils.setUpdateCacheComponent(Params, "mo_mtrl_ld_table", true, moMtrlLdRow, compareColumns, moMtrlLdTableDb, vo);
        // Must run after the PdaUtils call above, because it reads the cache component that call
        // sets on vo.
        DataRow selectDtRow = vo.getCacheComponent().getSelectRow();
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), selectDtRow.getString("org_code"),"orgCode")
                .addInfo(messageHelper.get("column.lpn"), selectDtRow.getString("lpn"),"lpn")
                .addInfo(messageHelper.get("column.mtrl_code"), selectDtRow.getString("mtrl_code"),"mtrlCode");
        // Same phase_type 2 layout rule as elsewhere, applied to the selected cached row.
        boolean phaseTypeBool = Params.getInt("phase_type") == 2;
        if(!phaseTypeBool){
            scanInfoComponent.addInfo(messageHelper.get("mes.msg.0773"), selectDtRow.getString("wp_code") +
                    "/" +selectDtRow.getString("wu_code"),"wpWuCode");
            scanInfoComponent.addInfo(messageHelper.get("column.dev_code"), selectDtRow.getString("dev_code"),"devCode");
        }else{
            scanInfoComponent.addInfo(messageHelper.get("column.dev_code")+"/"+messageHelper.get("column.pos_code"),
                    selectDtRow.getString("dev_code")+"/"+selectDtRow.getString("pos_code"),"devPosCode");
        }
        scanInfoComponent.addInfo(messageHelper.get("column.mo_code"), selectDtRow.getString("mo_code"),"moCode")
                .addInfo(messageHelper.get("column.ld_date"), selectDtRow.getString("ld_date"),"ldDate")
                .addInfo(messageHelper.get("column.ld_by"), selectDtRow.getString("ld_by"),"ldBy");
        scanInfoComponent.addInfo(messageHelper.get("column.mtrl_name"), selectDtRow.getString("mtrl_name"),"mtrlName");
        scanInfoComponent.addInfo(messageHelper.get("column.mtrl_desc"), selectDtRow.getString("mtrl_desc"),"mtrlDesc");
        vo.addInfoComponent(scanInfoComponent);
    }

    /**
     * 特殊特性值
     */
    private void getCheckValueForm(DataRow Params, DataRow result, String msgValue) {
        // Marks this step as a value answer, so the default branch uses checkVauleStepFor on
        // submit.
        Params.setString("is_che_value","y");
        //表单
        FormComponent formComponent = new FormComponentHandler().build();
        formComponent.setBaseData("form", "", "scanForm");
        formComponent.setScanForm("y");
        // Pressing enter in the number field submits the step directly, so this screen shows no
        // confirm button.
        InputComponent scanInput = new IntComponentHandler().build()
                .setBaseDataOverride("number", messageHelper.getAsFormat("mes.msg.0426", msgValue),
                "qc_value").setRequire("y").setFocus("y").setTriggerOverride("enter")
                .setAfterToolBtnFnOverride("submitNextStep");
        scanInput.setKeyBoard("y");
        formComponent.addComponent(scanInput);
        //扫码显示信息
        InfoComponent infoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        PdaHtmlVo vo = new PdaHtmlVo();
        int index = 1;
        DataTable checkList = new DataTable();
        // Same summary as the status picker: the latest answer plus the running overall status,
        // with keys suffixed by the answer count.
        if(Params.exists("check_list")){
            checkList = Params.getObject("check_list", DataTable.class);
            infoComponent.addInfo(messageHelper.get("mes.msg.0429"),
                    checkList.get(checkList.size()-1).getString("spl_prj_name"),"name_"+checkList.size()+"");
            if(checkList.get(checkList.size()-1).exists("spl_std")){
                infoComponent.addInfo(messageHelper.get("mes.msg.0433"),
                        checkList.get(checkList.size()-1).getString("spl_std"),"std_"+checkList.size()+"");
                infoComponent.addInfo(messageHelper.get("mes.msg.0434"),
                        checkList.get(checkList.size()-1).getObject("qc_value"),"value_"+checkList.size()+"");
            }
            infoComponent.addInfo(messageHelper.get("mes.msg.0428"),
                    columnMapHelper.getColumnValueName("ld_qc_qlty", checkList.get(checkList.size()-1)
                    .getInt("ld_qc_qlty")),"qlty_"+checkList.size()+"");
            long count = checkList.stream().filter(e -> e.getInt("ld_qc_qlty") == 2).count();
            infoComponent.addInfo(messageHelper.get("mes.msg.0427"),
                    columnMapHelper.getColumnValueName("ld_qc_qlty", count > 0 ? 2 : 1),"endQlty")
                    .setLastSort(2);
            // Item number to ask next, 1-based, so that 2 answers give 3.
            index = checkList.size()+1;
        }else{
            // First item: shows the scanned load's details from row 0 of mo_mtrl_ld_table.
            DataTable moMtrlLdTable = Params.getObject("mo_mtrl_ld_table", DataTable.class);
            DataRow moMtrlLdRow = moMtrlLdTable.get(0);
            InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
                    .addInfo(messageHelper.get("column.lpn"), moMtrlLdRow.getString("lpn"),"lpn")
                    .addInfo(messageHelper.get("column.mtrl_code"), moMtrlLdRow.getString("mtrl_code"),"mtrlCode");
            //相关步骤显示
            boolean phaseTypeBool = Params.getInt("phase_type") == 2;
            if(!phaseTypeBool){
                scanInfoComponent.addInfo(messageHelper.get("mes.msg.0773"), moMtrlLdRow.getString("wp_code") +
                        "/" +moMtrlLdRow.getString("wu_code"),"wpWuCode");
                scanInfoComponent.addInfo(messageHelper.get("column.dev_code"), moMtrlLdRow.getString("dev_code"),"devCode");
            }else{
                scanInfoComponent.addInfo(messageHelper.get("column.dev_code")+"/"+messageHelper.get("column.pos_code"),
                        moMtrlLdRow.getString("dev_code")+"/"+moMtrlLdRow.getString("pos_code"),"devPosCode");
            }
            scanInfoComponent.addInfo(messageHelper.get("column.ld_date"), moMtrlLdRow.getString("ld_date"),"ldDate")
                    .addInfo(messageHelper.get("column.ld_by"), moMtrlLdRow.getString("ld_by"),"ldBy");
            scanInfoComponent.addInfo(messageHelper.get("column.mtrl_name"), moMtrlLdRow.getString("mtrl_name"),"mtrlName");
            scanInfoComponent.addInfo(messageHelper.get("column.mtrl_desc"), moMtrlLdRow.getString("mtrl_desc"),"mtrlDesc");
            //放置html
            vo.addInfoComponent(scanInfoComponent);
        }
        // Same numbering as the status picker: back goes to the previous item's step, or to
        // scan_lpn for the first item.
        String lastStep = index == 1 ? SCAN_LPN : SCAN_RESULT + "_" + (index - 1);
        String currentStep = SCAN_RESULT + "_" + index;
        String returnStep = SELECT_CHARACTER_DETAIL;
        vo.addStep(lastStep, currentStep, currentStep, returnStep);
        vo.setFormComponent(formComponent);
        // Added in both cases; when there are no earlier answers, the component has no info lines.
        vo.addInfoComponent(infoComponent);
        vo.addShowButtonComponent("lastButton","returnButton");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, Params);
    }

    /**
     * Confirmation dialog for the single-status path: shows the chosen ld_qc_qlty and stays on
     * scan_result, so the answer returns to the scan_result case.
     */
    private void setDefaultDbSample(DataRow Params, DataRow result) {
        DialogComponent dialog = new ConfirmComponentHandler().build()
                .setMessage(messageHelper.getAsFormat("mes.msg.0422",
                columnMapHelper.getColumnValueName("ld_qc_qlty", Params.getInt("ld_qc_qlty"))))
                .setName("confirm").setYesOrNoBtn("y");
        PdaHtmlVo vo = new PdaHtmlVo();
        vo.setDialogComponent(dialog);
        String lastStep = SCAN_MO;
        String currentStep = SCAN_RESULT;
        // Last step is scan_mo and the other three are scan_result; current_step and next_step are
        // also set on Params directly.
        vo.addStep(lastStep, currentStep, currentStep, currentStep);
        Params.setString("current_step", currentStep);
        Params.setString("next_step", currentStep);
        result.setObject("pda_html_vo", vo);
        result.setObject("pda_data", Params);
    }

    /**
     * Dialog for the service's confirmation message, formatted with the scanned LPN; it stays on
     * scan_lpn, so the answer returns to that case.
     */
    private void setDefaultPdaLpnSample(DataRow Params, DataRow result, String msg) {
        DialogComponent dialog = new ConfirmComponentHandler().build()
                .setMessage(messageHelper.getAsFormat(msg, Params.getString("lpn"))).setName("confirm")
                .setYesOrNoBtn("y");
        PdaHtmlVo vo = new PdaHtmlVo();
        vo.setDialogComponent(dialog);
        String lastStep = SCAN_MO;
        String currentStep = SCAN_LPN;
        vo.addStep(lastStep, currentStep, currentStep, currentStep);
        Params.setString("current_step", currentStep);
        Params.setString("next_step", currentStep);
        result.setObject("pda_html_vo", vo);
        result.setObject("pda_data", Params);
    }

    /**
     * LPN scan form. Pressing enter submits to the next step, and the panel shows the chosen
     * feeding record from row 0 of mo_mtrl_ld_table.
     */
    private void getLpnForm(DataRow Params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("lpnForm")
                .setScanForm("y").addComponent(new TextBoxComponentHandler().build()
                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.lpnqrcode")))
                .setName("lpn").setFocus("y").setTriggerOverride("enter")
                .setAfterToolBtnFnOverride("submitNextStep"));
        DataTable moMtrlLdTable = Params.getObject("mo_mtrl_ld_table", DataTable.class);
        DataRow moMtrlLdRow = moMtrlLdTable.get(0);
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), moMtrlLdRow.getString("org_code"),"orgCode")
                .addInfo(messageHelper.get("column.lpn"), moMtrlLdRow.getString("lpn"),"lpn")
                .addInfo(messageHelper.get("column.mtrl_code"), moMtrlLdRow.getString("mtrl_code"),"mtrlCode");
        boolean phaseTypeBool = Params.getInt("phase_type") == 2;
        if(!phaseTypeBool){
            scanInfoComponent.addInfo(messageHelper.get("mes.msg.0773"), moMtrlLdRow.getString("wp_code") +
                    "/" +moMtrlLdRow.getString("wu_code"),"wpWuCode");
            scanInfoComponent.addInfo(messageHelper.get("column.dev_code"), moMtrlLdRow.getString("dev_code"),"devCode");
        }else{
            scanInfoComponent.addInfo(messageHelper.get("column.dev_code")+"/"+messageHelper.get("column.pos_code"),
                    moMtrlLdRow.getString("dev_code")+"/"+moMtrlLdRow.getString("pos_code"),"devPosCode");
        }
        scanInfoComponent.addInfo(messageHelper.get("column.mo_code"), moMtrlLdRow.getString("mo_code"),"moCode")
                .addInfo(messageHelper.get("column.ld_date"), moMtrlLdRow.getString("ld_date"),"ldDate")
                .addInfo(messageHelper.get("column.ld_by"), moMtrlLdRow.getString("ld_by"),"ldBy")
                .addInfo(messageHelper.get("column.mtrl_name"), moMtrlLdRow.getString("mtrl_name"),"mtrlName")
                .addInfo(messageHelper.get("column.mtrl_desc"), moMtrlLdRow.getString("mtrl_desc"),"mtrlDesc");
        //历史信息
        PdaHtmlVo vo = new PdaHtmlVo();
        // A previous result panel appears only when Params already carries ld_qc_qlty, as after a
        // save.
        if (Params.exists("ld_qc_qlty")) {
            InfoComponent historyInfoComponent = new InfosComponentHandler().build().setTag("historyInfo")
                    .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
                    .addInfo(messageHelper.get("column.lpn"), moMtrlLdRow.getString("lpn"))
                    .addInfo(messageHelper.get("column.mtrl_code"), moMtrlLdRow.getString("mtrl_code"));
            if(!phaseTypeBool){
                historyInfoComponent.addInfo(messageHelper.get("mes.msg.0773"),
                        moMtrlLdRow.getString("wp_code") + "/" + moMtrlLdRow.getString("wu_code"));
                historyInfoComponent.addInfo(messageHelper.get("column.dev_code"), moMtrlLdRow.getString("dev_code"));
            }else{
                historyInfoComponent.addInfo(messageHelper.get("column.dev_code")+"/"+
                        messageHelper.get("column.pos_code"), moMtrlLdRow.getString("dev_code")+"/"+
                        moMtrlLdRow.getString("pos_code"));
            }
            historyInfoComponent.addInfo(messageHelper.get("column.mo_code"), moMtrlLdRow.getString("mo_code"));
            // Shows the last recorded status through appendScanInfo, while the other lines use
            // addInfo.
            historyInfoComponent.appendScanInfo(messageHelper.get("mes.msg.0428"), columnMapHelper.
                    getColumnValueName("ld_qc_qlty", Params.getInt("ld_qc_qlty")),"");
            historyInfoComponent.addInfo(messageHelper.get("column.mtrl_name"), moMtrlLdRow.getString("mtrl_name"));
            historyInfoComponent.addInfo(messageHelper.get("column.mtrl_desc"), moMtrlLdRow.getString("mtrl_desc"));
            vo.addInfoComponent(historyInfoComponent);
        }
        // Current, next and last are all scan_lpn; return goes to the record table.
        String currentStep = SCAN_LPN;
        String returnStep = SELECT_CHARACTER_DETAIL;
        vo.addStep(currentStep, currentStep, currentStep, returnStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        vo.addShowButtonComponent("returnButton");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, Params);
    }

    /**
     * Describes the feeding record table, whose rows are loaded from the given URL. Choosing a row
     * moves to scan_lpn, and back or return go to scan_mo.
     */
    private void getCharacterDetailed(DataRow Params, DataRow result) {
        TableComponent smdRecTableComponent = new TableComponentHandler().build();
        smdRecTableComponent.setBaseData("table", "", "mo_mtrl_ld_table");
        smdRecTableComponent.addColModel("org_code", "y", null, null);
        smdRecTableComponent.addColModel("lpn", "n", null, null);
        smdRecTableComponent.addColModel("mtrl_code", "n", null, null);
        // phase_type 2 flips the column flags: wp_code and wu_code get "y" and sub_code and
        // pos_code get "n", and other phase types do the reverse.
        boolean phaseTypeBool = Params.getInt("phase_type") == 2;
        smdRecTableComponent.addColModel("wp_code", phaseTypeBool?"y":"n", null, null);
        smdRecTableComponent.addColModel("wu_code", phaseTypeBool?"y":"n", null, null);
        smdRecTableComponent.addColModel("dev_code", "n", null, null);
        smdRecTableComponent.addColModel("sub_code", phaseTypeBool?"n":"y", null, null);
        smdRecTableComponent.addColModel("pos_code", phaseTypeBool?"n":"y", null, null,null);
        smdRecTableComponent.addColModel("mo_code", "n", null, null);
        smdRecTableComponent.addColModel("pl_code", "n", null, null);
        smdRecTableComponent.addColModel("prod_code", "n", null, null);
        smdRecTableComponent.addColModel("mtrl_name", "n", null, null);
        smdRecTableComponent.addColModel("mtrl_desc", "n", null, null);
        smdRecTableComponent.addColModel("ld_date", "n", null, null);
        smdRecTableComponent.addColModel("ld_by", "n", null, null);
        smdRecTableComponent.setUrl("/mes/mesFeedingManage/getCharacterDetailed");
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = SELECT_CHARACTER_DETAIL;
        String nextStep = SCAN_LPN;
        String lastStep = SCAN_MO;
        String returnStep = SCAN_MO;
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        vo.addTableComponent(smdRecTableComponent);
        // Only the next, refresh and select-mo buttons are shown; all of them are declared in
        // getSelectBillForm.
        vo.addShowButtonComponent("nextButton","refreshButton", "selectMoButton");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, Params);
    }

    /**
     * First screen: a filter form for org, product line, mo, device and an LPN lookup, plus every
     * button the later steps show by name.
     */
    private void getSelectBillForm(DataRow Params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("selectBillForm");
        formComponent.addComponent(new SelectorBoxComponentHandler().build()
                .setLabel(messageHelper.get("column.org_code")).setName("org_code")
                .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                .setSelectorCode("ims_org"));
        formComponent.addComponent(new SelectorBoxComponentHandler().build()
                .setLabel(messageHelper.get("column.pl_code")).setName("pl_code")
                .setRequire("n").setSelectorCode("bs_pl"));
        formComponent.addComponent(new SelectorBoxComponentHandler().build()
                .setLabel(messageHelper.get("column.mo_code")).setName("mo_code").setSelectorCode("mo_code_change_by_bs_mo"));
        // phase_type is carried in the form but hidden and read-only; later steps read it to
        // choose between the two info layouts.
        formComponent.addComponent(new ComboxComponentHandler().build()
                .setBaseData("combox", messageHelper.get("column.phase_type"), "phase_type")
                .addParams(1, messageHelper.get("phase_type.1"))
                .addParams(2, messageHelper.get("phase_type.2"))
                .addParams(3, messageHelper.get("phase_type.3"))
                .addParams(4, messageHelper.get("phase_type.4"))
                .setValueType("n").setRequire("n").setReadonly("y").setHide("y"));
        formComponent.addComponent(new SelectorBoxComponentHandler().build()
                .setLabel(messageHelper.get("column.dev_code")).setName("dev_code")
                .setRequire("n").setSelectorCode("bs_dev_copy"));
        // Lookup field for finding the mo by scanning an LPN; enter triggers it, and it has
        // initial focus.
        formComponent.addComponent(new TextBoxComponentHandler().build()
                .setLabel(messageHelper.get("mes.msg.0415")).setName("scan_lpn_find_mo_code")
                .setRequire("n").setTrigger("enter").setFocus("y"));
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = SCAN_MO;
        String nextStep = SELECT_CHARACTER_DETAIL;
        // Registered as scan_mo, so submitting this form arrives in the scan_mo case and shows the
        // record table.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        // Buttons are declared once here, mostly hidden; later screens make them visible by name
        // through addShowButtonComponent.
        vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep"))
                .setName("nextButton").setHide("n"));
        vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep"))
                .setName("cacheConfirmButton").setHide("y"));
        // The select-mo button jumps straight back to scan_mo on click.
        vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectmo"))
                .setName("selectMoButton").setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep")
                .setSkipToStep("scan_mo"));
        vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.refresh"))
                .setName("refreshButton").setHide("y"));
        // The return button is built with the ButtonComponent constructor instead of the handler
        // used for the other buttons.
        vo.addButtonComponent(new ButtonComponent("button").setLabel(messageHelper.get("common.ui.pda.return"))
                .setName("returnButton").setHide("y"));
        vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.skip"))
                .setName("skipButton").setHide("y"));
        vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep"))
                .setName("lastButton").setHide("y"));
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, Params);
    }

}
