/*
 * Runs a multi-step PDA screen flow that records material feeding together with a quality result.
 * The user picks org, production line and order, chooses a feeding record, scans a material or
 * lot, may answer inspection items one screen at a time, confirms, and the record is saved. The
 * public dispatcher reads the current step from the request row and routes it to a builder. Each
 * builder assembles form, info, table, dialog and button components into a PdaHtmlVo and writes it
 * into the result through PdaUtils. State between requests travels in the params row itself:
 * tables such as mo_mtrl_ld_table, mo_ds_ld_table, dsmtrlchkitem and check_list, and the flags
 * confirm and is_che_value. All checks, QC saving, inserts and queries go to the injected feeding
 * service.
 */
package com.renvevex.ims.mes.service.pdaview;

import com.renvevex.ims.common.service.mes.feedingmanage.MesFeedCharacterConByMtrlService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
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
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 按物料【投特性_消耗类型】PDA业务逻辑层
 */
public class MesPdaFeedCharacterConByMtrlVoService extends BaseService {

    /**
     * Feeding service behind every check, QC save, insert and table query; each of the three save
     * paths in this class calls checkScanMtrl again immediately before insertDb, so validation is
     * repeated on the final submission.
     */
    @Autowired
    private MesFeedCharacterConByMtrlService mesFeedCharacterConService;

    /**
     * Maps an ld_qc_qlty code (1 or 2) to its display name for confirm messages, summaries and the
     * last-operation block.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Routes one PDA request by its step name and always returns the same result row it was given.
     * Each screen builder tags its screen with a step name that later comes back here as
     * currentStep. Any ClientConfirmException raised inside, whether by the helpers below or by
     * service calls, is caught and turned into a confirm dialog instead of an error.
     */
    public DataRow mesPdaFeedCharacterCon(DataRow params, final DataRow result) {
        // The step arrives with the request; the value is the step tag the previous screen was
        // built with, e.g. a screen tagged befor_scan_mtrl is answered in the befor_scan_mtrl
        // case.
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            switch (currentStep) {
                // Entry point of the flow: show the org / production line / order selection form,
                // tagged scan_mo.
                case "start":
                    //选单单据
                    getSelectBillForm(params, result);
                    return result;
                // The selection form was submitted: show the table of feeding records for the
                // chosen order, tagged select_character_detail.
                case "scan_mo":
                    //投特详情
                    getCharacterDetailed(params, result);
                    return result;
                // A feeding record was chosen: show the material or lot scan form, tagged
                // befor_scan_mtrl.
                case "select_character_detail":
                    //扫描投料单
                    getLpnForm(params, result);
                    return result;
                case "befor_scan_mtrl":
                    /* 校验扫描物料，存在多条投料记录时展示列表 */
                    mesFeedCharacterConService.checkScanMtrl(params);
                    // The list is read from params after checkScanMtrl has run; with more than one
                    // row the user must pick one on a table screen tagged scan_mtrl, while with
                    // one row control falls through into the scan_mtrl case because there is no
                    // break.
                    DataTable moDsLdTable = params.getObject("mo_ds_ld_table", DataTable.class);
                    if (moDsLdTable.size() > 1) {
                        getDsLdCharacterDetailed(params, result);
                        return result;
                    }
                    // 仅一条投料记录时继续按扫描物料处理
                case "scan_mtrl":
                    // A non-null return is a message template meaning the scan needs an extra
                    // yes/no confirmation; null means no dialog, so control goes on to the quality
                    // steps.
                    String msg = mesFeedCharacterConService.checkIsDialog(params);

                    // True on the first pass (no confirm yet) and also when the answer was "n", so
                    // a refusal raises the same dialog again instead of skipping it.
                    boolean flag = (params.notExists("confirm") || "n".equals(params.getString("confirm"))) && msg != null;

                    // True only when the user answered "y" to that dialog; with msg null neither
                    // flag is set and the else branch runs.
                    boolean confirmed = params.exists("confirm") && "y".equals(params.getString("confirm")) && msg != null;

                    if (flag) {
                        setDefaultPdaLpnSample(params, result, msg);
                    } else if (confirmed) {
                        // Accepting the warning forces quality code 2 and saves straight away,
                        // bypassing any pass/fail or inspection-item screens.
                        params.setObject("ld_qc_qlty", 2);
                        mesFeedCharacterConService.checkScanMtrl(params);
                        mesFeedCharacterConService.insertDb(params);
                        getEndForm(params, result);
                    } else {
                        // No confirmation needed: with QC disabled the user gets a single
                        // pass/fail screen tagged scan_result.
                        boolean enableQc = grantHelper.enableQc();
                        if (!enableQc) {
                            getScanResultForm(params, result);
                            return result;
                        }
                        // With QC enabled, a false answer from checkEnableQc gives the same kind
                        // of pass/fail screen with another label; a true answer starts the
                        // per-item inspection walk.
                        boolean emp = mesFeedCharacterConService.checkEnableQc(params);
                        if (!emp) {
                            getNotCkeItemQcResult(params, result);
                            return result;
                        }
                        getHtmlVoForStepScanLpnNext(params, result);
                    }
                    return result;
                // A pass/fail answer from a scan_result screen; it is handled after the switch by
                // the confirm-then-save block.
                case "scan_result":
                    break;
                default:
                    // Covers the scan_result_N screens of the per-item walk. is_che_value was set
                    // by the form builder that produced the screen, so "y" after a numeric entry
                    // form selects checkVauleStepFor, and a missing or "n" value after a pass/fail
                    // form selects checkStepFor.
                    if (params.notExists("is_che_value") || "n".equals(params.getString("is_che_value"))) {
                        mesFeedCharacterConService.checkStepFor(params);
                    } else {
                        mesFeedCharacterConService.checkVauleStepFor(params);
                    }
                    getHtmlVoForStepScanLpnNext(params, result);
                    return result;
            }
            // First submission of a scan_result answer throws a confirm dialog showing the chosen
            // quality; when it comes back with confirm "y", QC data is saved first if QC is
            // enabled, then the scan is checked again, inserted, and the end screen is built.
            if (params.notExists("confirm") || "n".equals(params.getString("confirm"))) {
                setDefaultDbSample(params, result);
            } else {
                boolean enableQc = grantHelper.enableQc();
                if (enableQc) {
                    mesFeedCharacterConService.qcSaveMoldQcData(params);
                }
                mesFeedCharacterConService.checkScanMtrl(params);
                mesFeedCharacterConService.insertDb(params);
                getEndForm(params, result);
            }
            return result;
        } catch (ClientConfirmException e) {
            // Confirm prompts thrown by setDefaultDbSample, setDefaultPdaLpnSample or the service
            // end up here and become a dialog whose answer returns as the confirm parameter.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }

    /**
     * Builds the pass/fail screen used when QC is enabled but checkEnableQc returned false. It is
     * tagged scan_result, so its submission reaches the confirm-then-save block after the
     * dispatcher switch. Unlike getScanResultForm, it reads mo_ds_ld_table without checking for
     * it, so that table must be in params with at least one row.
     */
    private void getNotCkeItemQcResult(DataRow params, DataRow result) {
        // Combobox named ld_qc_qlty offering codes 1 and 2; the submitted value is what
        // setDefaultDbSample formats and insertDb later reads from params.
        CheckBoxComponent checkBoxComponent = new ComboxComponentHandler().build()
                .setValueType("n")
                .setLabel(messageHelper.getAsFormat("mes.msg.0423"))
                .setName("ld_qc_qlty");
        checkBoxComponent.addParams(1, messageHelper.get("ld_qc_qlty.1"));
        checkBoxComponent.addParams(2, messageHelper.get("ld_qc_qlty.2"));

        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setScanForm("y")
                .addComponent(checkBoxComponent.setRequire("y"));
        InfoComponent infoComponent = new InfosComponentHandler().build();
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_result";
        vo.addStep("befor_scan_mtrl", currentStep, currentStep, "select_character_detail");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(infoComponent);
        DataTable moMtrlLdTable = params.getObject("mo_ds_ld_table", DataTable.class);
        // Only the first feeding record row is shown; by this point befor_scan_mtrl has either
        // found a single row or the user picked one on the scan_mtrl table.
        DataRow moMtrlLdRow = moMtrlLdTable.get(0);
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.mtrl_code"), moMtrlLdRow.getString("mtrl_code"), "mtrl_code")
                .addInfo(messageHelper.get("column.lotno"), moMtrlLdRow.getString("lotno"), "lotno")
                .addInfo(messageHelper.get("mes.msg.0773"), moMtrlLdRow.getString("wp_code")
                        + messageHelper.get("bs_id_qrcode_split_rel.8") + moMtrlLdRow.getString("wu_code"), "wp_code_wu_code")
                .addInfo(messageHelper.getColumn("mo_code"), moMtrlLdRow.getString("mo_code"), "mo_code")
                .addInfo(messageHelper.getColumn("ld_date"), CoreUtils.formatDate(moMtrlLdRow.getDate("ld_date"), "yyyy-MM-dd HH:mm:ss"), "ld_date")
                .addInfo(messageHelper.getColumn("ld_by"), moMtrlLdRow.getString("ld_by"), "ld_by")
                .addInfo(messageHelper.get("column.mtrl_name"), moMtrlLdRow.getString("mtrl_name"), "mtrl_name")
                .addInfo(messageHelper.get("column.mtrl_desc"), moMtrlLdRow.getString("mtrl_desc"), "mtrl_desc");
        vo.addInfoComponent(scanInfoComponent);
        // Confirm goes through cacheConfirmButton; lastButton returns to befor_scan_mtrl, the scan
        // form.
        vo.addShowButtonComponent("lastButton", "cacheConfirmButton", "returnButton");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the pass/fail screen used when QC is disabled, tagged scan_result like
     * getNotCkeItemQcResult. The details block is added only when mo_ds_ld_table is present, and
     * it also shows org_code taken from params.
     */
    private void getScanResultForm(DataRow params, DataRow result) {
        CheckBoxComponent checkBoxComponent = new ComboxComponentHandler().build()
                .setValueType("n")
                .setLabel(messageHelper.getAsFormat("mes.msg.0425"))
                .setName("ld_qc_qlty");
        checkBoxComponent.addParams(1, messageHelper.get("ld_qc_qlty.1"));
        checkBoxComponent.addParams(2, messageHelper.get("ld_qc_qlty.2"));

        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setScanForm("y")
                .addComponent(checkBoxComponent.setRequire("y"));
        InfoComponent infoComponent = new InfosComponentHandler().build();
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_result";
        vo.addStep("befor_scan_mtrl", currentStep, currentStep, "select_character_detail");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(infoComponent);
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo");

        // Guarded, so this screen still renders without feeding record details when the table is
        // absent.
        if (params.exists("mo_ds_ld_table")) {
            DataTable moMtrlLdTable = params.getObject("mo_ds_ld_table", DataTable.class);
            DataRow moMtrlLdRow = moMtrlLdTable.get(0);
            scanInfoComponent.addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"), "org_code")
                    .addInfo(messageHelper.getColumn("mtrl_code"), moMtrlLdRow.getString("mtrl_code"), "mtrl_code")
                    .addInfo(messageHelper.getColumn("lotno"), moMtrlLdRow.getString("lotno"), "lotno")
                    .addInfo(messageHelper.get("mes.msg.0773"), moMtrlLdRow.getString("wp_code") + messageHelper.get("bs_id_qrcode_split_rel.8") + moMtrlLdRow.getString("wu_code"), "wp_code_wu_code")
                    .addInfo(messageHelper.getColumn("mo_code"), moMtrlLdRow.getString("mo_code"), "mo_code")
                    .addInfo(messageHelper.getColumn("ld_date"), CoreUtils.formatDate(moMtrlLdRow.getDate("ld_date"), "yyyy-MM-dd HH:mm:ss"), "ld_date")
                    .addInfo(messageHelper.getColumn("ld_by"), moMtrlLdRow.getString("ld_by"), "ld_by")
                    .addInfo(messageHelper.get("column.mtrl_name"), moMtrlLdRow.getString("mtrl_name"), "mtrl_name")
                    .addInfo(messageHelper.get("column.mtrl_desc"), moMtrlLdRow.getString("mtrl_desc"), "mtrl_desc");
            vo.addInfoComponent(scanInfoComponent);
        }

        vo.addShowButtonComponent("lastButton", "cacheConfirmButton", "returnButton");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Drives the per-item inspection walk. dsmtrlchkitem holds the items to answer, and the size
     * of check_list is taken as the number already answered, so the item at that index is the next
     * one to ask. Example with 3 items: no check_list shows item 0; a check_list of 1 merges
     * answer 0 into item 0 and shows item 1; a check_list of 3 merges the last answer and goes to
     * confirm or save.
     */
    private void getHtmlVoForStepScanLpnNext(DataRow params, DataRow result) {
        //投料单下的检验项目
        DataTable dsMtrlChkItem = params.getObject("dsmtrlchkitem", DataTable.class);
        DataTable checkLists = new DataTable();
        if (params.exists("check_list")) {
            checkLists = params.getObject("check_list", DataTable.class);
            // 最后一条，保存
            if (dsMtrlChkItem.size() == checkLists.size()) {
                updateDsMtrlChkItem(checkLists, dsMtrlChkItem, params);
                boolean qcQltyBool = checkLists.stream()
                        .anyMatch(e -> e.getInt("ld_qc_qlty") == 2);
                params.setInt("ld_qc_qlty", qcQltyBool ? 2 : 1);
                // Without a "y" confirm a dialog is built, not thrown. Its resubmission comes back
                // through the default branch to this same spot with confirm set, and then QC data
                // is saved, the scan checked again, and the record inserted.
                if (params.notExists("confirm") || "n".equals(params.getString("confirm"))) {
                    setDefaultQcDbSample(params, result, checkLists.size());
                } else {
                    mesFeedCharacterConService.qcSaveMoldQcData(params);
                    mesFeedCharacterConService.checkScanMtrl(params);
                    mesFeedCharacterConService.insertDb(params);
                    getEndForm(params, result);
                }
                return;
            }
            // Not the last item yet: store the newest answer on its item before choosing the next
            // one.
            updateDsMtrlChkItem(checkLists, dsMtrlChkItem, params);
        }
        // Index equals the count of answers, e.g. check_list size 1 picks the second item.
        DataRow dataRow = dsMtrlChkItem.get(checkLists.size());
        // val_src_type 1 asks for a pass/fail choice; any other value asks for a numeric reading.
        if (dataRow.getInt("val_src_type") == 1) {
            getScanNameResultForm(params, result, dataRow.getString("spl_prj_name"));
        } else {
            getCheckValueForm(params, result, dataRow.getString("spl_prj_name"));
        }
    }

    /**
     * Writes the newest answer in check_list into the inspection item at the same index as
     * spl_item_rs. It requires check_list to be non-empty and no longer than dsmtrlchkitem. For
     * numeric items (val_src_type 2) the reading is taken from the current request's qc_value, not
     * from the check_list entry.
     */
    private void updateDsMtrlChkItem(DataTable checkLists, DataTable dsMtrlChkItem, DataRow params) {
        DataRow dataRow = dsMtrlChkItem.get(checkLists.size() - 1);
        int ldQcQlty = checkLists.get(checkLists.size() - 1).getInt("ld_qc_qlty");
        dataRow.setObject("spl_item_rs", ldQcQlty);
        // 数值型检验项目记录录入的检验值
        if (2 == dataRow.getInt("val_src_type")) {
            dataRow.setObject("qc_value", params.getObject("qc_value"));
        }
    }

    /**
     * Builds the final confirm dialog directly instead of throwing. It shows the overall quality
     * and tags the screen scan_result_ plus the item count. Writing that tag into both
     * current_step and next_step sends the answer back into the dispatcher's default branch, where
     * the all-answered check matches again. The result row is filled by hand with pda_html_vo and
     * pda_data rather than through convertToStepVueJsonObj.
     */
    private void setDefaultQcDbSample(DataRow params, DataRow result, int size) {
        DialogComponent dialog = new ConfirmComponentHandler().build()
                .setMessage(messageHelper.getAsFormat("mes.msg.0422", columnMapHelper.getColumnValueName("ld_qc_qlty", params.getInt("ld_qc_qlty"))))
                .setName("confirm")
                .setYesOrNoBtn("y");
        PdaHtmlVo vo = new PdaHtmlVo();
        vo.setDialogComponent(dialog);
        String currentStep = "scan_result_" + size;
        vo.addStep("befor_scan_mtrl", currentStep, "", null);
        params.setString("current_step", currentStep);
        params.setString("next_step", currentStep);
        result.setObject("pda_html_vo", vo);
        result.setObject("pda_data", params);
    }

    /**
     * Builds the pass/fail screen for one inspection item, labelled with its name. After the first
     * item it also summarises the previously answered item and the running overall quality.
     */
    private void getScanNameResultForm(DataRow params, DataRow result, String msgValue) {
        // Marks the screen so the next submission is validated with checkStepFor rather than
        // checkVauleStepFor.
        params.setString("is_che_value", "n");
        CheckBoxComponent checkBoxComponent = new ComboxComponentHandler().build()
                .setValueType("n")
                .setLabel(messageHelper.getAsFormat("mes.msg.0424", msgValue))
                .setName("ld_qc_qlty");
        checkBoxComponent.addParams(1, messageHelper.get("ld_qc_qlty.1"));
        checkBoxComponent.addParams(2, messageHelper.get("ld_qc_qlty.2"));

        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setScanForm("y")
                .addComponent(checkBoxComponent.setRequire("y"));
        InfoComponent infoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo");
        PdaHtmlVo vo = new PdaHtmlVo();
        int index = 1;
        DataTable checkList = new DataTable();
        if (params.exists("check_list")) {
            checkList = params.getObject("check_list", DataTable.class);
            // Summary of the most recent answer: its item name, then its standard and entered
            // value when spl_std exists, then its own quality; keys carry the answer count so
            // successive screens add distinct entries.
            infoComponent.addInfo(messageHelper.get("mes.msg.0429"), checkList.get(checkList.size() - 1).getString("spl_prj_name"), "name_" + checkList.size() + "");
            if (checkList.get(checkList.size() - 1).exists("spl_std")) {
                infoComponent.addInfo(messageHelper.get("mes.msg.0433"), checkList.get(checkList.size() - 1).getString("spl_std"), "std_" + checkList.size() + "");
                infoComponent.addInfo(messageHelper.get("mes.msg.0434"), checkList.get(checkList.size() - 1).getObject("qc_value"), "value_" + checkList.size() + "");
            }
            infoComponent.addInfo(messageHelper.get("mes.msg.0428"), columnMapHelper.getColumnValueName("ld_qc_qlty", checkList.get(checkList.size() - 1).getInt("ld_qc_qlty")), "qlty_" + checkList.size() + "");
            // Running overall quality: one answer of 2 among any number of 1s makes the overall
            // value 2.
            long count = checkList.stream()
                    .filter(e -> e.getInt("ld_qc_qlty") == 2)
                    .count();
            infoComponent.addInfo(messageHelper.get("mes.msg.0427"), columnMapHelper.getColumnValueName("ld_qc_qlty", count > 0 ? 2 : 1), "endQlty")
                    .setLastSort(2);

            // 1-based position of the item being asked, e.g. two answers so far make this the
            // third screen.
            index = checkList.size() + 1;
            vo.addInfoComponent(infoComponent);
        } else {
            // First item: no answers to summarise, so the feeding record details are shown
            // instead.
            DataTable moMtrlLdTable = params.getObject("mo_ds_ld_table", DataTable.class);
            DataRow moMtrlLdRow = moMtrlLdTable.get(0);
            InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                    .setLabel("")
                    .setName("scanInfo")
                    .addInfo(messageHelper.get("column.mtrl_code"), moMtrlLdRow.getString("mtrl_code"), "mtrl_code")
                    .addInfo(messageHelper.get("column.lotno"), moMtrlLdRow.getString("lotno"), "lotno")
                    .addInfo(messageHelper.get("mes.msg.0773"), moMtrlLdRow.getString("wp_code")
                            + messageHelper.get("bs_id_qrcode_split_rel.8") + moMtrlLdRow.getString("wu_code"), "wp_code_wu_code")
                    .addInfo(messageHelper.getColumn("mo_code"), moMtrlLdRow.getString("mo_code"), "mo_code")
                    .addInfo(messageHelper.getColumn("ld_date"), CoreUtils.formatDate(moMtrlLdRow.getDate("ld_date"), "yyyy-MM-dd HH:mm:ss"), "ld_date")
                    .addInfo(messageHelper.getColumn("ld_by"), moMtrlLdRow.getString("ld_by"), "ld_by")
                    .addInfo(messageHelper.get("column.mtrl_name"), moMtrlLdRow.getString("mtrl_name"), "mtrl_name")
                    .addInfo(messageHelper.get("column.mtrl_desc"), moMtrlLdRow.getString("mtrl_desc"), "mtrl_desc");
            vo.addInfoComponent(scanInfoComponent);

        }
        // A second details block, with org_code from params, is added whenever mo_ds_ld_table is
        // present, whether or not a summary was shown.
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo");

        if (params.exists("mo_ds_ld_table")) {
            DataTable moMtrlLdTable = params.getObject("mo_ds_ld_table", DataTable.class);
            DataRow moMtrlLdRow = moMtrlLdTable.get(0);
            scanInfoComponent.addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"), "org_code")
                    .addInfo(messageHelper.getColumn("mtrl_code"), moMtrlLdRow.getString("mtrl_code"), "mtrl_code")
                    .addInfo(messageHelper.getColumn("lotno"), moMtrlLdRow.getString("lotno"), "lotno")
                    .addInfo(messageHelper.get("mes.msg.0773"), moMtrlLdRow.getString("wp_code") + messageHelper.get("bs_id_qrcode_split_rel.8") + moMtrlLdRow.getString("wu_code"), "wp_code_wu_code")
                    .addInfo(messageHelper.getColumn("mo_code"), moMtrlLdRow.getString("mo_code"), "mo_code")
                    .addInfo(messageHelper.getColumn("ld_date"), CoreUtils.formatDate(moMtrlLdRow.getDate("ld_date"), "yyyy-MM-dd HH:mm:ss"), "ld_date")
                    .addInfo(messageHelper.getColumn("ld_by"), moMtrlLdRow.getString("ld_by"), "ld_by")
                    .addInfo(messageHelper.get("column.mtrl_name"), moMtrlLdRow.getString("mtrl_name"), "mtrl_name")
                    .addInfo(messageHelper.get("column.mtrl_desc"), moMtrlLdRow.getString("mtrl_desc"), "mtrl_desc");
            vo.addInfoComponent(scanInfoComponent);
        }
        // Back navigation: the first item returns to the scan form; otherwise e.g. index 3 gives
        // current scan_result_3 and back to scan_result_2.
        String lastStep = index == 1 ? "befor_scan_mtrl" : "scan_result_" + (index - 1);
        String currentStep = "scan_result_" + index;
        vo.addStep(lastStep, currentStep, currentStep, "select_character_detail");
        vo.setFormComponent(formComponent);
        vo.addShowButtonComponent("lastButton", "cacheConfirmButton", "returnButton");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the screen shown after a successful insert. It fills a last-operation block from the
     * first rows of mo_ds_ld_table and mo_mtrl_ld_table, so both must be in params with at least
     * one row. It then re-queries the records to decide whether to stay on the scan form or go
     * back to order selection.
     */
    private void getEndForm(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        DataTable moMtrlLdTable = params.getObject("mo_mtrl_ld_table", DataTable.class);
        DataTable moDsLdTable = params.getObject("mo_ds_ld_table", DataTable.class);
        DataRow moMtrlLdRow = moMtrlLdTable.get(0);
        DataRow moDsLdRow = moDsLdTable.get(0);
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), moDsLdRow.getString("org_code"))
                .addInfo(messageHelper.get("column.mtrl_code"), moDsLdRow.getString("mtrl_code"))
                .addInfo(messageHelper.getColumn("lotno"), moDsLdRow.getString("lotno"))
                .addInfo(messageHelper.get("mes.msg.0773"), moDsLdRow.getString("wp_code") + messageHelper.get("bs_id_qrcode_split_rel.8") + moDsLdRow.getString("wu_code"))
                .addInfo(messageHelper.getColumn("mo_code"), moDsLdRow.getString("mo_code"), "mo_code");
        // With inspection items, any answer of 2 shows 2; otherwise the ld_qc_qlty already set in
        // params is shown, which is 2 after an accepted warning.
        if (params.exists("check_list")) {
            DataTable checkList = params.getObject("check_list", DataTable.class);
            long count = checkList.stream()
                    .filter(e -> e.getInt("ld_qc_qlty") == 2)
                    .count();
            historyInfoComponent
                    .addInfo(messageHelper.get("mes.msg.0428"), columnMapHelper.getColumnValueName("ld_qc_qlty", count > 0 ? 2 : params.getInt("ld_qc_qlty")), "");
        } else {
            historyInfoComponent
                    .addInfo(messageHelper.get("mes.msg.0428"), columnMapHelper.getColumnValueName("ld_qc_qlty", params.getInt("ld_qc_qlty")), "");
        }
        historyInfoComponent.addInfo(messageHelper.get("column.mtrl_name"), moMtrlLdRow.getString("mtrl_name"))
                .addInfo(messageHelper.get("column.mtrl_desc"), moMtrlLdRow.getString("mtrl_desc"));
        historyInfoComponent.setTag("historyInfo");
        vo.addInfoComponent(historyInfoComponent);
        String currentStep = "befor_scan_mtrl";
        vo.addStep(null, currentStep, null, "select_character_detail");

        // Fresh records for the same params, independent of the copy the client sent.
        DataRow resultTable = mesFeedCharacterConService.getCharacterDetailed(params);
        DataTable moMtrlLdTableDb = resultTable.getObject("mo_mtrl_ld_table", DataTable.class);

        // Records remain: show a success tip and return to the scan form, refreshing the cached
        // selection. None remain: show a tip naming mtrl_code or lotno, depending on is_mtrl, then
        // jump back to order selection and clear mo_code.
        if (moMtrlLdTableDb.isNotEmpty()) {
            vo.setDialogComponent(new ScanTipComponentHandler().build()
                    .setTag("scanTip")
                    .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep("befor_scan_mtrl")
                    .setCloseTime(2000));
            setUpdateCacheComponent(params, moMtrlLdRow, moMtrlLdTableDb, vo);
        } else {
            String isMtrl = params.getString("is_mtrl");
            vo.setDialogComponent(new ScanTipComponentHandler().build()
                    .setTag("scanTip")
                    .setMessage(messageHelper.getAsFormat("mes.msg.1931",
                            "y".equals(isMtrl) ? messageHelper.getColumn("mtrl_code") :
                                    messageHelper.getColumn("lotno")))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep("scan_mo")
                    .addClearComponent("mo_code")
                    .setCloseTime(2000));
        }
        // Sets a cache component with both the info and table update flags; setCacheComponent
        // replaces whatever cache component the vo held before.
        CacheComponent cacheComponent = new CacheComponent();
        cacheComponent.setUpdateInfos("y");
        cacheComponent.setUpdateTable("y");
        vo.setCacheComponent(cacheComponent);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Refreshes the client's cached table from the re-queried records. PdaUtils matches the saved
     * row against them by org_code, mtrl_code and mo_code. This must run before the scan info is
     * built, because the selected row is read back from the cache component that call places on
     * vo.
     */
    private void setUpdateCacheComponent(DataRow params, DataRow moMtrlLdRow, DataTable moMtrlLdTableDb, PdaHtmlVo vo) {
        String[] compareColumns = {"org_code", "mtrl_code", "mo_code"};
        PdaUtils.setUpdateCacheComponent(params, "mo_mtrl_ld_table", true, moMtrlLdRow, compareColumns, moMtrlLdTableDb, vo);

        DataRow selectDtRow = vo.getCacheComponent().getSelectRow();
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.getColumn("org_code"), selectDtRow.getString("org_code"), "org_code")
                .addInfo(messageHelper.getColumn("mtrl_code"), selectDtRow.getString("mtrl_code"), "mtrl_code")
                .addInfo(messageHelper.getColumn("lotno"), selectDtRow.getString("lotno"), "lotno")
                .addInfo(messageHelper.get("mes.msg.0773"), selectDtRow.getString("wp_code")
                        + messageHelper.get("bs_id_qrcode_split_rel.8") + selectDtRow.getString("wu_code"), "wp_code_wu_code")
                .addInfo(messageHelper.getColumn("mo_code"), selectDtRow.getString("mo_code"), "mo_code")
                .addInfo(messageHelper.getColumn("ld_date"), CoreUtils.formatDate(selectDtRow.getDate("ld_date"), "yyyy-MM-dd HH:mm:ss"), "ld_date")
                .addInfo(messageHelper.getColumn("ld_by"), selectDtRow.getString("ld_by"), "ld_by")
                .addInfo(messageHelper.get("column.mtrl_name"), selectDtRow.getString("mtrl_name"), "mtrl_name")
                .addInfo(messageHelper.get("column.mtrl_desc"), selectDtRow.getString("mtrl_desc"), "mtrl_desc");
        vo.addInfoComponent(scanInfoComponent);
    }

    /**
     * Builds the numeric-entry screen for one inspection item. The input named qc_value takes a
     * number and submits on Enter, so only back and return buttons are shown. Later screens also
     * summarise the previous answer, as in getScanNameResultForm.
     */
    private void getCheckValueForm(DataRow params, DataRow result, String msgValue) {
        // Marks the screen so the next submission is validated with checkVauleStepFor, and
        // updateDsMtrlChkItem copies qc_value for numeric items.
        params.setString("is_che_value", "y");
        FormComponent formComponent = new FormComponentHandler().build();
        formComponent.setBaseData("form", "", "scanForm");
        formComponent.setScanForm("y");
        InputComponent scanInput = new IntComponentHandler().build()
                .setBaseDataOverride("number", messageHelper.getAsFormat("mes.msg.0426", msgValue), "qc_value")
                .setRequire("y")
                .setFocus("y")
                .setTriggerOverride("enter")
                .setAfterToolBtnFnOverride("submitNextStep");
        scanInput.setKeyBoard("y");
        formComponent.addComponent(scanInput);

        InfoComponent infoComponent = new AppendInfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo");
        PdaHtmlVo vo = new PdaHtmlVo();

        // Same numbering as the pass/fail form: index is the 1-based position of the item now
        // asked, and it drives the step tags below.
        int index = 1;
        DataTable checkList = new DataTable();
        if (params.exists("check_list")) {
            checkList = params.getObject("check_list", DataTable.class);
            infoComponent.addInfo(messageHelper.get("mes.msg.0429"), checkList.get(checkList.size() - 1).getString("spl_prj_name"), "name_" + checkList.size() + "");
            if (checkList.get(checkList.size() - 1).exists("spl_std")) {
                infoComponent.addInfo(messageHelper.get("mes.msg.0433"), checkList.get(checkList.size() - 1).getString("spl_std"), "std_" + checkList.size() + "");
                infoComponent.addInfo(messageHelper.get("mes.msg.0434"), checkList.get(checkList.size() - 1).getObject("qc_value"), "value_" + checkList.size() + "");
            }
            infoComponent.addInfo(messageHelper.get("mes.msg.0428"), columnMapHelper.getColumnValueName("ld_qc_qlty", checkList.get(checkList.size() - 1).getInt("ld_qc_qlty")), "qlty_" + checkList.size() + "");
            long count = checkList.stream()
                    .filter(e -> e.getInt("ld_qc_qlty") == 2)
                    .count();
            infoComponent.addInfo(messageHelper.get("mes.msg.0427"), columnMapHelper.getColumnValueName("ld_qc_qlty", count > 0 ? 2 : 1), "endQlty")
                    .setLastSort(2);

            index = checkList.size() + 1;
        } else {
            // First item: the append-style summary is replaced by a plain block of feeding record
            // details, which stays empty when mo_ds_ld_table is absent.
            infoComponent = new InfosComponentHandler().build();
            if (params.exists("mo_ds_ld_table")) {
                DataTable moMtrlLdTable = params.getObject("mo_ds_ld_table", DataTable.class);
                DataRow moMtrlLdRow = moMtrlLdTable.get(0);
                infoComponent.addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"), "org_code")
                        .addInfo(messageHelper.getColumn("mtrl_code"), moMtrlLdRow.getString("mtrl_code"), "mtrl_code")
                        .addInfo(messageHelper.getColumn("lotno"), moMtrlLdRow.getString("lotno"), "lotno")
                        .addInfo(messageHelper.get("mes.msg.0773"), moMtrlLdRow.getString("wp_code") + messageHelper.get("bs_id_qrcode_split_rel.8") + moMtrlLdRow.getString("wu_code"), "wp_code_wu_code")
                        .addInfo(messageHelper.getColumn("mo_code"), moMtrlLdRow.getString("mo_code"), "mo_code")
                        .addInfo(messageHelper.getColumn("ld_date"), CoreUtils.formatDate(moMtrlLdRow.getDate("ld_date"), "yyyy-MM-dd HH:mm:ss"), "ld_date")
                        .addInfo(messageHelper.getColumn("ld_by"), moMtrlLdRow.getString("ld_by"), "ld_by")
                        .addInfo(messageHelper.get("column.mtrl_name"), moMtrlLdRow.getString("mtrl_name"), "mtrl_name")
                        .addInfo(messageHelper.get("column.mtrl_desc"), moMtrlLdRow.getString("mtrl_desc"), "mtrl_desc");
            }
        }
        String lastStep = (index == 1) ? "befor_scan_mtrl" : "scan_result_" + (index - 1);
        String currentStep = "scan_result_" + index;
        vo.addStep(lastStep, currentStep, currentStep, "select_character_detail");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(infoComponent);
        vo.addShowButtonComponent("lastButton", "returnButton");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void setDefaultDbSample(DataRow params, DataRow result) {
        // Never returns: the throw is caught by the dispatcher and shown as a confirm dialog named
        // confirm that states the chosen quality; the answer comes back in the next request.
        throw new ClientConfirmException("confirm", messageHelper.getAsFormat("mes.msg.0422", columnMapHelper.getColumnValueName("ld_qc_qlty", params.getInt("ld_qc_qlty"))));
    }

    private void setDefaultPdaLpnSample(DataRow params, DataRow result, String msg) {
        // Never returns: the template from checkIsDialog is formatted with the scanned mtrl_code
        // and shown as a confirm dialog named confirm.
        throw new ClientConfirmException("confirm", messageHelper.getAsFormat(msg, params.getString("mtrl_code")));
    }

    /**
     * Builds the scan form: one required text box named mtrl_code that takes a material code or
     * lot number and submits on Enter. It also shows the first row of mo_mtrl_ld_table. The screen
     * is tagged befor_scan_mtrl, so the scan is handled in that dispatcher case.
     */
    private void getLpnForm(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName("mtrlForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
                                messageHelper.getColumn("mtrl_code") + messageHelper.get("bs_id_qrcode_split_rel.8") + messageHelper.getColumn("lotno")))
                        .setName("mtrl_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        DataTable moMtrlLdTable = params.getObject("mo_mtrl_ld_table", DataTable.class);
        DataRow moMtrlLdRow = moMtrlLdTable.get(0);
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"), "org_code")
                .addInfo(messageHelper.getColumn("mtrl_code"), moMtrlLdRow.getString("mtrl_code"), "mtrl_code")
                .addInfo(messageHelper.getColumn("lotno"), moMtrlLdRow.getString("lotno"), "lotno")
                .addInfo(messageHelper.get("mes.msg.0773"), moMtrlLdRow.getString("wp_code") + messageHelper.get("bs_id_qrcode_split_rel.8") + moMtrlLdRow.getString("wu_code"), "wp_code_wu_code")
                .addInfo(messageHelper.getColumn("mo_code"), moMtrlLdRow.getString("mo_code"), "mo_code")
                .addInfo(messageHelper.getColumn("ld_date"), CoreUtils.formatDate(moMtrlLdRow.getDate("ld_date"), "yyyy-MM-dd HH:mm:ss"), "ld_date")
                .addInfo(messageHelper.getColumn("ld_by"), moMtrlLdRow.getString("ld_by"), "ld_by")
                .addInfo(messageHelper.get("column.mtrl_name"), moMtrlLdRow.getString("mtrl_name"), "mtrl_name")
                .addInfo(messageHelper.get("column.mtrl_desc"), moMtrlLdRow.getString("mtrl_desc"), "mtrl_desc");
        PdaHtmlVo vo = new PdaHtmlVo();
        // When params already carry ld_qc_qlty, as after an earlier save in the same flow, a
        // last-operation block with that quality is shown above the form.
        if (params.exists("ld_qc_qlty")) {
            InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                    .setTag("historyInfo")
                    .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                    .setName("historyInfo")
                    .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                    .addInfo(messageHelper.get("column.mtrl_code"), moMtrlLdRow.getString("mtrl_code"))
                    .addInfo(messageHelper.getColumn("lotno"), moMtrlLdRow.getString("lotno"))
                    .addInfo(messageHelper.get("mes.msg.0773"), moMtrlLdRow.getString("wp_code") + messageHelper.get("bs_id_qrcode_split_rel.8") + moMtrlLdRow.getString("wu_code"))
                    .addInfo(messageHelper.getColumn("mo_code"), moMtrlLdRow.getString("mo_code"), "mo_code")
                    .addInfo(messageHelper.get("mes.msg.0428"), columnMapHelper.getColumnValueName("ld_qc_qlty", params.getInt("ld_qc_qlty")), "")
                    .addInfo(messageHelper.get("column.mtrl_name"), moMtrlLdRow.getString("mtrl_name"))
                    .addInfo(messageHelper.get("column.mtrl_desc"), moMtrlLdRow.getString("mtrl_desc"));
            vo.addInfoComponent(historyInfoComponent);
        }
        String currentStep = "befor_scan_mtrl";
        vo.addStep(currentStep, currentStep, "scan_mtrl", "select_character_detail");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        setButtonComponent(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the table screen listing feeding records bound to mo_mtrl_ld_table; the rows are
     * loaded from the given URL. It is tagged select_character_detail, so choosing a row leads to
     * the scan form.
     */
    private void getCharacterDetailed(DataRow params, DataRow result) {
        TableComponent smdRecTableComponent = new TableComponentHandler().build();
        smdRecTableComponent.setBaseData("table", "", "mo_mtrl_ld_table");
        smdRecTableComponent.addColModel("org_code", "y", null, null);
        smdRecTableComponent.addColModel("ld_inc", "n", null, null);
        smdRecTableComponent.addColModel("mtrl_code", "n", null, null);
        smdRecTableComponent.addColModel("lotno", "n", null, null);
        smdRecTableComponent.addColModel("sku_code", "n", null, null);
        smdRecTableComponent.addColModel("wp_code", "n", null, null);
        smdRecTableComponent.addColModel("wu_code", "n", null, null);
        smdRecTableComponent.addColModel("mo_code", "n", null, null);
        smdRecTableComponent.addColModel("pl_code", "n", null, null);
        smdRecTableComponent.addColModel("prod_code", "n", null, null);
        smdRecTableComponent.addColModel("mtrl_name", "n", null, null);
        smdRecTableComponent.addColModel("mtrl_desc", "n", null, null);
        smdRecTableComponent.addColModel("ld_date", "n", null, null);
        smdRecTableComponent.addColModel("ld_by", "n", null, null);
        smdRecTableComponent.setUrl("/mes/mesFeedingManage/getCharacterDetailedByMtrl");
        PdaHtmlVo vo = new PdaHtmlVo();

        String currentStep = "select_character_detail";
        vo.addStep("scan_mo", currentStep, "befor_scan_mtrl", "scan_mo");
        vo.addTableComponent(smdRecTableComponent);
        setButtonComponent(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the table screen used when the scanned material matched several rows of
     * mo_ds_ld_table, loaded from the getDsLdTable URL. It is tagged scan_mtrl, so the chosen row
     * is handled by the scan_mtrl case without running checkScanMtrl first.
     */
    private void getDsLdCharacterDetailed(DataRow params, DataRow result) {
        TableComponent smdRecTableComponent = new TableComponentHandler().build();
        smdRecTableComponent.setBaseData("table", "", "mo_ds_ld_table");
        smdRecTableComponent.addColModel("ld_qc_code", "y", null, null);
        smdRecTableComponent.addColModel("ld_qc_qlty", "y", null, null);
        smdRecTableComponent.addColModel("mo_code", "y", null, null);
        smdRecTableComponent.addColModel("mn_inc", "y", null, null);
        smdRecTableComponent.addColModel("org_code", "y", null, null);
        smdRecTableComponent.addColModel("ld_inc", "n", null, null);
        smdRecTableComponent.addColModel("mtrl_code", "n", null, null);
        smdRecTableComponent.addColModel("lotno", "n", null, null);
        smdRecTableComponent.addColModel("sku_code", "n", null, null);
        smdRecTableComponent.addColModel("ld_qty", "n", null, null);
        smdRecTableComponent.addColModel("wp_code", "n", null, null);
        smdRecTableComponent.addColModel("wu_code", "n", null, null);
        smdRecTableComponent.addColModel("ld_date", "n", null, null);
        smdRecTableComponent.addColModel("ld_by", "n", null, null);
        smdRecTableComponent.addColModel("lpn_id", "y", null, null);
        smdRecTableComponent.addColModel("is_rc", "y", null, null);
        smdRecTableComponent.setUrl("/mes/mesFeedingManage/getDsLdTable");

        PdaHtmlVo vo = new PdaHtmlVo();

        String currentStep = "scan_mtrl";
        vo.addStep("befor_scan_mtrl", currentStep, currentStep, "select_character_detail");
        vo.addTableComponent(smdRecTableComponent);
        setButtonComponent(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the first screen: org selector preset to the user's default org, optional production
     * line selector, and order selector, tagged scan_mo.
     */
    private void getSelectBillForm(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName("selectBillForm")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.pl_code"))
                        .setName("pl_code")
                        .setRequire("n")
                        .setSelectorCode("bs_pl"))
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.mo_code"))
                        .setName("mo_code")
                        .setSelectorCode("mo_code_change_by_bs_mo"));

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_mo";
        vo.addStep(currentStep, currentStep, "select_character_detail", currentStep);
        vo.setFormComponent(formComponent);
        setButtonComponent(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Picks the buttons for a screen from the step already set on its step model, so it must be
     * called after addStep. Only the scan_mo case creates button components, with the next button
     * visible and the rest hidden. The other cases only list the names of buttons to show.
     */
    private void setButtonComponent(PdaHtmlVo vo) {
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            case "scan_mo":
                vo.addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                        .setName("nextButton")
                        .setHide("n"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                .setName("cacheConfirmButton")
                                .setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.selectmo"))
                                .setName("selectMoButton")
                                .setHide("y")
                                .setTrigger("click")
                                .setAfterToolBtnFn("skipToStep")
                                .setSkipToStep("scan_mo"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.refresh"))
                                .setName("refreshButton")
                                .setHide("y"))
                        .addButtonComponent(new ButtonComponent("button")
                                .setLabel(messageHelper.get("common.ui.pda.return"))
                                .setName("returnButton")
                                .setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.laststep"))
                                .setName("lastButton")
                                .setHide("y"));
                break;
            case "select_character_detail":
                vo.addShowButtonComponent("nextButton", "refreshButton", "selectMoButton");
                break;
            case "befor_scan_mtrl":
                vo.addShowButtonComponent("returnButton");
                break;
            case "scan_mtrl":
                vo.addShowButtonComponent("nextButton", "refreshButton", "returnButton");
                break;
            case "scan_result":
                vo.addShowButtonComponent("lastButton", "okButton");
                break;
            default:
                break;
        }
    }

    /**
     * Returns the service's result unchanged; its data matches the table built by
     * getDsLdCharacterDetailed.
     */
    public DataRow getDsLdTable(DataRow params) {
        return mesFeedCharacterConService.getDsLdTable(params);
    }

    /**
     * Returns the service's result unchanged; it is the same query getEndForm uses to decide where
     * the flow goes after a save.
     */
    public DataRow getCharacterDetailed(DataRow params) {
        return mesFeedCharacterConService.getCharacterDetailed(params);
    }

}
