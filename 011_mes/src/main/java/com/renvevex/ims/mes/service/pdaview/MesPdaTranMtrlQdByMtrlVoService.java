/*
 * Builds the pages of a multi-step handheld workflow in which an operator picks an organisation,
 * phase and order, sees the list of rows awaiting a check, scans a material code or lot number,
 * chooses one matching row, enters a quantity and saves it. The public entry tranMtrlQd reads the
 * step name from the request, calls mesTranMtrlQdByMtrlService to fetch, validate or save, then
 * hands the result to one page builder. Each builder fills a PdaHtmlVo with its components,
 * visible buttons and step names (last, current, next, return), and writes it into result through
 * PdaUtils.convertToStepVueJsonObj. State between steps travels only in params: the selection
 * fields, the submitted quantity and the tables stored under the two table-name keys. A separate
 * batch path, tranMtrlQdBatch, sends every candidate row to the common service at once and returns
 * a summary message with success and failure counts.
 */
package com.renvevex.ims.mes.service.pdaview;

import com.renvevex.ims.common.service.mes.prodmanage.MesTranMtrlQdByMtrlCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesTranMtrlQdByMtrlService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.ButtonComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.SelectorBoxComponent;
import com.renvevex.ims.fa.core.pda.component.SkipComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipAfterDeleteComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * Keeps no per-request fields of its own; everything a step needs comes from params, the injected
 * services and the helpers inherited from BaseService.
 */
public class MesPdaTranMtrlQdByMtrlVoService extends BaseService {

    // to be tran data table
    private static final String TABLE_NAME_SHOW_TO_BE_TRAN_DATA_TABLE = "table_name_show_to_be_tran_data_table";

    // scanned bs_mn_lpn table
    private static final String TABLE_NAME_CHOOSE_BS_MN_LPN_TABLE = "table_name_choose_bs_mn_lpn_table";

    /*-----------------------------tool button----------------------------*/
    private static final String BUTTON_LAST = "lastButton"; // 上一步按钮
    /**
     * These names link the button definitions in allButton to the addShowButtonComponent calls, so
     * a renamed constant changes both sides together.
     */
    private static final String BUTTON_NEXT = "nextButton"; // 下一步按钮
    private static final String BUTTON_BACK = "returnButton"; // 回到show_to_be_tran_data_table页面按钮
    private static final String BUTTON_SELECT_MO = "button_select_mo"; // 选择生产订单按钮
    private static final String BUTTON_REFRESH = "refreshButton"; // 刷新按钮
    private static final String BUTTON_BATCH_CHECK = "button_batch_check"; // 批量校验按钮
    /*-----------------------------tool button----------------------------*/

    @Autowired
    private MesTranMtrlQdByMtrlService mesTranMtrlQdByMtrlService;

    /**
     * Used only by tranMtrlQdBatch; the step-by-step flow uses the other service alone.
     */
    @Autowired
    private MesTranMtrlQdByMtrlCommonService mesTranMtrlQdByMtrlCommonService;

    /* -------------------------------opt function----------------------------------------- */

    public DataRow tranMtrlQd(Params params, DataRow result) {
        // The step named by the client picks the switch branch, so each case label must match a
        // currentStep value set by one of the page builders below.
        String currentStep = PdaUtils.getCurrentStep(params);
        PdaUtils.getNextStep(params);
        try {
            switch (currentStep) {
            // The first page makes no service call; it only builds the selection form.
            case "start":
                getPdaHtmlVoByStartStep(params, result);
                break;
            // Loads the rows awaiting a check for the submitted selection and renders them as a
            // table page.
            case "select_mo":
                DataTable toBeCheckData = mesTranMtrlQdByMtrlService.getToBeCheckData(params);
                createDataTableHtmlAfterSelectMo(toBeCheckData, params, result);
                break;
            // The table page has been submitted. The builder reads the table rows the client sends
            // back in params.
            case "show_to_be_tran_data_table":
                createInputMtrlCodeOrLotnoHtmlAfterDataTable(params, result);
                break;
            case "scan_mtrl_code_or_lot_no":
                // The returned row carries both the matching candidate table and the phase row,
                // and createSelectTableAfterInputMtrlCodeOrLotno reads both.
                DataRow returnParam = mesTranMtrlQdByMtrlService.validateMtrlCodeOrLotno(params);
                createSelectTableAfterInputMtrlCodeOrLotno(returnParam, params, result);
                break;
            // Builds the quantity page from the row the operator picked, which arrives in params
            // under the choose-table key.
            case "choose_bs_mn_lpn_row":
                createInputQtyHtmlAfterInputMtrlCodeOrLotno(params, result);
                break;
            case "input_qty":
                // 先校验
                mesTranMtrlQdByMtrlService.validateQty(params);
                // Rewriting current_step before the recursive call lets the same request continue
                // into the save branch. If validateQty throws, neither the rewrite nor the save
                // happens.
                params.setString("current_step", "save");
                // 再递归进入保存
                tranMtrlQd(params, result);
                break;
            // save runs before the page is built, so the reload of to-be-checked rows inside
            // createSaveInfoHtmlAfterSave already sees the saved change.
            case "save":
                mesTranMtrlQdByMtrlService.save(params);
                createSaveInfoHtmlAfterSave(params, result);
                break;
            case "table_clear":
                createCompleteHtmlAfterTableClear(params, result);
                break;
            // An unknown step leaves result as it came in and returns it unchanged.
            default:
                break;
            }
        } catch (ClientConfirmException e) {
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
        return result;
    }

    /**
     * Pass-through to the service; no page is built.
     */
    public DataRow scanLpnToFindMo(DataRow params) {
        return mesTranMtrlQdByMtrlService.scanLpnToFindMo(params);
    }

    /**
     * Pass-through to the service, returning its string unchanged.
     */
    public String validatePhaseCalResTypeIsPl(DataRow params) {
        return mesTranMtrlQdByMtrlService.validatePhaseCalResTypeIsPl(params);
    }

    /**
     * 批次转质检
     */
    public DataRow tranMtrlQdBatch(DataRow params) {
        // Fails early unless org_code, mo_code and phase_code are present, before any rows are
        // built.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "phase_code"}, 5l);
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String phaseCode = params.getString("phase_code");
        DataRow r = DataRowImpl.create();
        StringBuilder msg = new StringBuilder();
        long success = 0L;
        long failure = 0L;
        // Candidate rows come from the service. An empty table skips the common service entirely
        // and leaves both counts at zero.
        DataTable dataTable = mesTranMtrlQdByMtrlService.buildBatchDataTable(params);
        if(dataTable.isNotEmpty()) {
            // Each row gets its own mn_code_t copied into mo_code, so the common service finds the
            // row's order under the key mo_code.
            dataTable.forEach(x -> x.setObject("mo_code", x.getObject("mn_code_t")));
            // The target order code is taken from the first row alone and sent alongside the whole
            // table.
            String moCodeT = dataTable.get(0).getString("mn_code_t");
            DataRow batchParam = DataRowImpl.create();
            batchParam.setObject("org_code",orgCode);
            batchParam.setObject("mo_code",moCode);
            batchParam.setObject("mo_code_t",moCodeT);
            batchParam.setObject("phase_code",phaseCode);
            batchParam.setObject("bs_mn_lpn_table",dataTable);
            // The reply supplies total, success and failure counts plus an optional list of
            // failure messages.
            DataRow resultRow = this.mesTranMtrlQdByMtrlCommonService.tranMtrlQdBatch(batchParam);
            long total = resultRow.getLong("total");
            success = resultRow.getLong("success");
            failure = resultRow.getLong("failure");
            ArrayList<String> failureMsgList = resultRow.getObject("failure_msg_list", ArrayList.class);
            // With failures, the summary is followed by at most three messages. i takes the values
            // 0, 1 and 2 for the appended lines and the loop breaks when it reaches 3, so five
            // failures still show only three lines.
            if(!CollectionUtils.isEmpty(failureMsgList)) {
                msg.append(messageHelper.getAsFormat("common.ui.batch.operator.error.msg", total, success, failure));
                msg.append(System.lineSeparator());
                int i = 0;
                for (String failureMsg : failureMsgList) {
                    if (i > 2) {
                        break;
                    }
                    msg.append(failureMsg).append(System.lineSeparator());
                    i++;
                }

            }else {
                // No failure messages means the plain summary with the same three counts.
                msg.append(messageHelper.getAsFormat("common.ui.batch.operator.msg", total, success, failure));
            }
        }else {
            // Nothing to process: a fixed message, with success and failure still 0.
            msg.append(messageHelper.get("smt.msg.1366"));
        }
        // The message is stored as the StringBuilder itself, next to the two counts the caller
        // displays.
        r.setObject("result_message", msg);
        r.setObject("total_success_count", success);
        r.setObject("total_error_count", failure);
        return r;
    }

    /* -------------------------------opt function----------------------------------------- */

    // ==========================================================start===========================================================
    /**
     * start页面
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {

        // 组织组件
        SelectorBoxComponent selectorOrgCode = new SelectorBoxComponentHandler().build().setLabel(columnNameWith("org_code")).setName("org_code")
                .setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org").setRequire("y").setValueType("s");

        // 阶段组件
        SelectorBoxComponent selectorPhaseCode = new SelectorBoxComponentHandler().build().setLabel(columnNameWith("phase_code")).setName("phase_code")
                .setSelectorCode("bs_phase").setRequire("y").setValueType("s");

        // 生产线组件
        SelectorBoxComponent selectorPlCode = new SelectorBoxComponentHandler().build().setLabel(columnNameWith("pl_code")).setName("pl_code")
                .setSelectorCode("bs_pl").setRequire("n").setValueType("s");

        // 生产订单组件
        SelectorBoxComponent selectorMoCode = new SelectorBoxComponentHandler().build().setLabel(columnNameWith("mo_code")).setName("mo_code")
                .setSelectorCode("bs_mo").setRequire("y").setValueType("s");

        // 车间组件
        SelectorBoxComponent selectorWpCode = new SelectorBoxComponentHandler().build().setLabel(columnNameWith("wp_code")).setName("wp_code")
                .setSelectorCode("bs_wp").setRequire("n").setValueType("s");

        // 工位组件
        SelectorBoxComponent selectorDevCode = new SelectorBoxComponentHandler().build().setLabel(columnNameWith("dev_code")).setName("dev_code")
                .setSelectorCode("bs_dev").setRequire("n").setValueType("s");

        // 表单组件
        FormComponent form = new FormComponentHandler().build();
        // The form has an empty label. Its fields appear in the order of the addComponent calls
        // below.
        form.setLabel("").setName("selectMoForm");
        form.addComponent(selectorOrgCode) // 组织组件
                .addComponent(selectorPhaseCode) // 阶段组件
                .addComponent(selectorPlCode) // 生产线组件
                .addComponent(selectorMoCode) // 生产订单组件
                .addComponent(selectorWpCode) // 车间组件
                .addComponent(selectorDevCode); // 工位组件

        // The start page is labelled select_mo, so submitting it reaches the select_mo branch of
        // tranMtrlQd.
        String currentStep = "select_mo"; // 当前步骤名称
        String nextStep = "show_to_be_tran_data_table"; // 下一步名称
        PdaHtmlVo vo = new PdaHtmlVo();
        // Called as (last, current, next, return), so last and return both point back at
        // select_mo.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(form);
        // Only the start page registers button definitions. Later pages just name which of them to
        // show.
        allButton(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

    }

    // ==========================================================start===========================================================

    // ================================================================select_mo===========================================================

    public DataRow getToBeCheckData(DataRow params) {
        DataTable toBeCheckDataTable = mesTranMtrlQdByMtrlService.getToBeCheckData(params);
        DataRow r = DataRowImpl.create();
        r.setObject(TABLE_NAME_SHOW_TO_BE_TRAN_DATA_TABLE, toBeCheckDataTable);
        return r;
    }

    /**
     * select_mo后创建待质检数据表格
     */
    private void createDataTableHtmlAfterSelectMo(DataTable toBeCheckDataTable, DataRow params, DataRow result) {
        // The phase type of the selected org and phase decides which location columns are hidden
        // in the table.
        String orgCode = params.getString("org_code");
        String phaseCode = params.getString("phase_code");
        DataRow phaseInfo = mesTranMtrlQdByMtrlService.getPhaseInfo(orgCode, phaseCode);
        int phaseType = phaseInfo.getInt("phase_type");
        String hideWuCode = "n";
        String hideSubCode = "n";
        String hidePosCode = "n";
        // Phase type 2 hides wu_code and shows sub_code and pos_code. Any other value does the
        // opposite, hiding sub_code and pos_code and showing wu_code.
        if (phaseType == 2) {
            hideWuCode = "y";
        } else {
            hideSubCode = "y";
            hidePosCode = "y";
        }
        // 待校验数据表格组件
        TableComponent table = new TableComponentHandler().build();
        table.setBaseData("table", messageHelper.get("smt.msg.0247"), TABLE_NAME_SHOW_TO_BE_TRAN_DATA_TABLE);
        // mn_inc and lpn stay in each row though hidden. mn_code and mn_inc are the key columns
        // named by the skip component after a save.
        table.addColModel("mn_inc", "y", null, null);
        // The mn_code column is shown under the column label of mo_code.
        table.addColModel("mn_code", "n", null, null, messageHelper.getColumn("mo_code"));
        table.addColModel("lpn", "y", null, null);
        table.addColModel("mtrl_code", "n", null, null);
        table.addColModel("lotno", "n", null, null);
        table.addColModel("remain_qty", "n", null, null);
        table.addColModel("wp_code", "n", null, null);
        table.addColModel("wu_code", hideWuCode, null, null);
        table.addColModel("pl_code", "n", null, null);
        table.addColModel("dev_code", "n", null, null);
        table.addColModel("sub_code", hideSubCode, null, null);
        table.addColModel("pos_code", hidePosCode, null, null);
        table.addColModel("lpn_init_qty", "n", null, null);
        table.addColModel("mtrl_name", "n", null, null);
        table.addColModel("mtrl_desc", "n", null, null);
        table.addColModel("is_check_qty", "n", null, null);
        table.addColModel("check_cause", "n", null, null);
        // The table carries a url to reload its rows and is marked for caching. The rows set below
        // are the first load.
        table.setUrl("mes/mesProductionManage/tranMtrlQdByMtrl/getToBeCheckData");
        table.setIsCache("y");
        // getRows returns List<DataRowImpl>, and a Java generic list is not a List<DataRow>, so
        // the rows are copied into a new list of the wider type.
        List<DataRowImpl> rows = toBeCheckDataTable.getRows();
        List<DataRow> collect = new ArrayList<>(rows);
        table.setRows(collect);
        PdaHtmlVo vo = new PdaHtmlVo();
        vo.addTableComponent(table);
        String lastStep = "select_mo";
        // Submitting this page enters the show_to_be_tran_data_table branch. Next moves on to
        // scanning, and return goes back to the selection form.
        String currentStep = "show_to_be_tran_data_table";
        String nextStep = "scan_mtrl_code_or_lot_no";
        String retunStep = "select_mo";
        vo.addStep(lastStep, currentStep, nextStep, retunStep);
        // Select-order, refresh, batch-check and next are the buttons shown on the table page.
        vo.addShowButtonComponent(BUTTON_SELECT_MO, BUTTON_REFRESH, BUTTON_BATCH_CHECK, BUTTON_NEXT);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    // ================================================================select_mo===========================================================

    // ================================================================show_to_be_tran_data_table===========================================================

    private void createInputMtrlCodeOrLotnoHtmlAfterDataTable(DataRow params, DataRow result) {
        // 物料批次输入框
        String formName = "mtrlCodeOrLotnoForm";
        FormComponent formComponent = new FormComponentHandler().build();
        // A scan form whose single text box obj_code takes focus. Pressing Enter triggers
        // submitNextStep, so a scanner that ends with Enter submits without a tap.
        formComponent.setLabel("").setName(formName).setScanForm("y").addComponent(
                new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("mes.msg.0495")))
                        .setName("obj_code").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
        // 信息区
        DataTable table = params.getObject(TABLE_NAME_SHOW_TO_BE_TRAN_DATA_TABLE, DataTable.class);
        // The info panel shows the first row of the table sent back by the client, so that table
        // must be present in params and hold a row.
        DataRow toBeTranRow = table.get(0);
        // The org code comes from params, not from the row, which supplies only the remaining
        // fields.
        InfoComponent infoComponent = createInfoComponent(params.getString("org_code"), toBeTranRow);
        // 需要更新的info_name
        infoComponent.addAutoUpdateInfoNames("org_code", "mo_code", "pl_code_t", "wp_code_t", "dev_code_t", "pos_code_t", "remain_qty", "check_cause",
                "mtrl_code", "lotno", "mtrl_name", "mtrl_desc");
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        pdaHtmlVo.setFormComponent(formComponent);
        pdaHtmlVo.addInfoComponent(infoComponent);
        String lastStep = "show_to_be_tran_data_table";
        String currentStep = "scan_mtrl_code_or_lot_no";
        String nextStep = "input_qty";
        String retunStep = "show_to_be_tran_data_table";
        pdaHtmlVo.addStep(lastStep, currentStep, nextStep, retunStep);
        // Only the return button is shown; it skips back to the table page.
        pdaHtmlVo.addShowButtonComponent(BUTTON_BACK);
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }

    // ================================================================show_to_be_tran_data_table===========================================================

    // ================================================================choose_bs_mn_lpn_row===========================================================

    /**
     * 扫描物料编码或批次后创建选择bs_mn_lpn表格
     */
    private void createSelectTableAfterInputMtrlCodeOrLotno(DataRow returnParam, DataRow params, DataRow result) {
        // Both objects come from validateMtrlCodeOrLotno: the candidate rows under the
        // choose-table key and the phase row under bs_phase_row.
        DataTable bsMnLpnRowTable = returnParam.getObject(TABLE_NAME_CHOOSE_BS_MN_LPN_TABLE, DataTable.class);
        DataRow bsPhaseRow = returnParam.getObject("bs_phase_row", DataRow.class);
        int phaseType = bsPhaseRow.getInt("phase_type");
        // 选择bs_mn_lpn表格组件
        TableComponent chooseBsMnlpnTable = new TableComponentHandler().build();
        chooseBsMnlpnTable.setBaseData("table", messageHelper.get("smt.msg.0247"), TABLE_NAME_CHOOSE_BS_MN_LPN_TABLE);
        chooseBsMnlpnTable.addColModel("mtrl_code", "n", null, null);
        chooseBsMnlpnTable.addColModel("lotno", "n", null, null);
        chooseBsMnlpnTable.addColModel("sku_code", "n", null, null);
        chooseBsMnlpnTable.addColModel("sku_name", "n", null, null);
        chooseBsMnlpnTable.addColModel("remain_qty", "n", null, null);
        // Phase type 2 hides wp_code_t and wu_code_t and shows device, sub and position. Any other
        // type shows workshop and wu and hides the other three.
        if (phaseType == 2) {
            chooseBsMnlpnTable.addColModel("wp_code_t", "y", null, null);
            chooseBsMnlpnTable.addColModel("wu_code_t", "y", null, null);
            chooseBsMnlpnTable.addColModel("dev_code_t", "n", null, null);
            chooseBsMnlpnTable.addColModel("sub_code_t", "n", null, null);
            chooseBsMnlpnTable.addColModel("pos_code_t", "n", null, null);
        } else {
            chooseBsMnlpnTable.addColModel("wp_code_t", "n", null, null);
            chooseBsMnlpnTable.addColModel("wu_code_t", "n", null, null);
            chooseBsMnlpnTable.addColModel("dev_code_t", "y", null, null);
            chooseBsMnlpnTable.addColModel("sub_code_t", "y", null, null);
            chooseBsMnlpnTable.addColModel("pos_code_t", "y", null, null);
        }
        chooseBsMnlpnTable.addColModel("mtrl_name", "n", null, null);
        chooseBsMnlpnTable.addColModel("mtrl_desc", "n", null, null);
        // Copied into a new list for the same generic-type reason as the to-be-checked table.
        chooseBsMnlpnTable.setRows(new ArrayList<>(bsMnLpnRowTable.getRows()));

        PdaHtmlVo vo = new PdaHtmlVo();
        vo.addTableComponent(chooseBsMnlpnTable);
        String lastStep = "scan_mtrl_code_or_lot_no";
        String currentStep = "choose_bs_mn_lpn_row";
        // Next points back at scanning, and return goes to the selection form rather than the
        // table page.
        String nextStep = "scan_mtrl_code_or_lot_no";
        String retunStep = "select_mo";
        vo.addStep(lastStep, currentStep, nextStep, retunStep);
        vo.addShowButtonComponent(BUTTON_LAST, BUTTON_NEXT);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

    }

    // ================================================================choose_bs_mn_lpn_row===========================================================

    // ================================================================input_qty===========================================================

    private void createInputQtyHtmlAfterInputMtrlCodeOrLotno(DataRow params, DataRow result) {
        // The first row of the table sent back under the choose-table key is the row the operator
        // chose, and it drives both the default and the info panel.
        DataTable chooseBsMnLpnTable = params.getObject(TABLE_NAME_CHOOSE_BS_MN_LPN_TABLE, DataTable.class);
        DataRow chooseBsMnLpnRow = chooseBsMnLpnTable.get(0);
        String isCheckQty = chooseBsMnLpnRow.getString("is_check_qty");
        BigDecimal remainQty = chooseBsMnLpnRow.getNumeric("remain_qty");
        // A required number field named qty. Enter submits it, as on the scan form.
        InputComponent qtyComponent = new NumberComponentHandler().build().setLabel(messageHelper.get("smt.msg.0239")).setName("qty").setFocus("y")
                .setRequire("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep");
        // StringUtils.equals is null-safe. Only the exact value n pre-fills the remaining
        // quantity, so a row with remain_qty 12.5 and is_check_qty n opens with 12.5. A null or
        // any other flag leaves the field empty for manual entry.
        if (StringUtils.equals(isCheckQty, "n")) {
            qtyComponent.setDefaultValue(remainQty);
        }
        // 输入框
        FormComponent qtyFormComponent = new FormComponentHandler().build().setLabel("").setScanForm("y").setName("inputQtyForm")
                .addComponent(qtyComponent);

        // 信息栏
        InfoComponent infoComponent = createInfoComponent(params.getString("org_code"), chooseBsMnLpnRow);

        String lastStep = "scan_mtrl_code_or_lot_no";
        String currentStep = "input_qty";
        // Current and next are both input_qty. Return goes to the table page, last goes back to
        // scanning.
        String nextStep = "input_qty";
        String returnStep = "show_to_be_tran_data_table";
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        pdaHtmlVo.setFormComponent(qtyFormComponent);
        pdaHtmlVo.addInfoComponent(infoComponent);
        pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
        // Back and last are the only buttons shown while a quantity is entered.
        pdaHtmlVo.addShowButtonComponent(BUTTON_BACK, BUTTON_LAST);
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }

    // ================================================================input_qty===========================================================

    // ================================================================save===========================================================

    /**
     * 保存完数据后创建信息界面
     */
    private void createSaveInfoHtmlAfterSave(DataRow params, DataRow result) {
        params.getString("org_code");
        // The info reflects the row chosen before the save, not a fresh read. qty comes from the
        // submitted params.
        DataTable chooseBsMnLpnTable = params.getObject(TABLE_NAME_CHOOSE_BS_MN_LPN_TABLE, DataTable.class);
        DataRow bsMnLpnInfoRow = chooseBsMnLpnTable.get(0);
        // 信息区
        InfoComponent infoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
        infoComponent.addInfo(columnNameWith("org_code"), params.getString("org_code"));
        // The org line is always added. Every other line is added only when the chosen row is
        // non-null.
        if (null != bsMnLpnInfoRow) {
            infoComponent.addInfo(columnNameWith("mo_code_t"), bsMnLpnInfoRow.getString("mn_code_t"));
            if (bsMnLpnInfoRow.existsAndNotEmpty("pl_code_t")) {
                infoComponent.addInfo(columnNameWith("pl_code_t"), bsMnLpnInfoRow.getString("pl_code_t"));
            }
            if (bsMnLpnInfoRow.existsAndNotEmpty("wp_code_t")) {
                infoComponent.addInfo(columnNameWith("wp_code_t"), bsMnLpnInfoRow.getString("wp_code_t"));
            }
            if (bsMnLpnInfoRow.existsAndNotEmpty("dev_code_t")) {
                infoComponent.addInfo(columnNameWith("dev_code_t"), bsMnLpnInfoRow.getString("dev_code_t"));
            }
            if (bsMnLpnInfoRow.existsAndNotEmpty("pos_code_t")) {
                infoComponent.addInfo(columnNameWith("pos_code_t"), bsMnLpnInfoRow.getString("pos_code_t"));
            }
            // The quantity line shows the value the operator submitted.
            infoComponent.addInfo(messageHelper.get("smt.msg.1311"), params.getString("qty"));
            if (bsMnLpnInfoRow.existsAndNotEmpty("check_cause")) {
                infoComponent.addInfo(columnNameWith("check_cause"), bsMnLpnInfoRow.getString("check_cause"));
            }
            infoComponent.addInfo(columnNameWith("mtrl_code"), bsMnLpnInfoRow.getString("mtrl_code"));
            infoComponent.addInfo(columnNameWith("lotno"), bsMnLpnInfoRow.getString("lotno"));
            infoComponent.addInfo(columnNameWith("sku_code"), bsMnLpnInfoRow.getString("sku_code"));
            infoComponent.addInfo(columnNameWith("mtrl_name"), bsMnLpnInfoRow.getString("mtrl_name"));
            infoComponent.addInfo(columnNameWith("mtrl_desc"), bsMnLpnInfoRow.getString("mtrl_desc"));
        }

        // 操作成功提示对话框
        DialogComponent successDialog = new DialogComponentHandler().build().setTag("scanTip").setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep").setSkipToStep("scan_mtrl_code_or_lot_no").setCloseTime(2000);

        // 删除行后跳转
        SkipComponent skipAfterDeleteComponent = new SkipAfterDeleteComponentHandler().build().setTableStepName("show_to_be_tran_data_table")
                .addPrimaryKeys("mn_code", "mn_inc");

        // When the reload below finds rows, the page stays on scanning. When it finds none,
        // current becomes select_mo, while last and return stay select_mo.
        String lastStep = "select_mo";
        String currentStep = "scan_mtrl_code_or_lot_no";
        String nextStep = "scan_mtrl_code_or_lot_no";
        // The to-be-checked data is reloaded after saving. When it holds no rows,
        // the page goes to select_mo instead of the scan step.
        DataRow toBeCheckData = getToBeCheckData(params);
        if (toBeCheckData.getObject(TABLE_NAME_SHOW_TO_BE_TRAN_DATA_TABLE, DataTable.class).isEmpty()) {
            currentStep = "select_mo";
        }
        String returnStep = "select_mo";
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
        pdaHtmlVo.addInfoComponent(infoComponent);
        // The success dialog closes after 2000 and skips to the scan step.
        pdaHtmlVo.setDialogComponent(successDialog);
        // The skip component names the table page and its key columns mn_code and mn_inc, both
        // present as columns of the to-be-checked table.
        pdaHtmlVo.setSkipComponent(skipAfterDeleteComponent);
        // Only the select-order button is shown after a save.
        pdaHtmlVo.addShowButtonComponent(BUTTON_SELECT_MO);
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }

    // ================================================================save===========================================================
    // ================================================================complete===========================================================

    /**
     * 清空所有表格后完成界面
     */
    private void createCompleteHtmlAfterTableClear(DataRow params, DataRow result) {
        // The order code fills the completion message. The dialog clears mo_code, wp_code and
        // dev_code, then skips to select_mo; org_code, phase_code and pl_code are not in the clear
        // list.
        String moCode = params.getString("mo_code");
        DialogComponent successDialog = new DialogComponentHandler().build();
        successDialog.setTag("scanTip").setMessage(messageHelper.getAsFormat("smt.msg.1347", moCode)).setClears(Arrays.asList("mo_code", "wp_code", "dev_code"))
                .setAfterToolBtnFn("skipToStep").setSkipToStep("select_mo").setCloseTime(2000);
        String lastStep = "select_mo";
        // No form or table is set. The page carries only the dialog and the step names.
        String currentStep = "show_to_be_tran_data_table";
        String nextStep = "scan_mtrl_code_or_lot_no";
        String retunStep = "select_mo";
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        pdaHtmlVo.setDialogComponent(successDialog);
        pdaHtmlVo.addStep(lastStep, currentStep, nextStep, retunStep);
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }

    // ================================================================complete===========================================================
    /*----------------------------pda html component define--------------------------------*/
    private void allButton(PdaHtmlVo vo) {
        ButtonComponent buttonPrevious = new ButtonComponentHandler().build();
        // Last, back, select-order, refresh and batch-check start hidden; only next is visible
        // until a page names its own buttons to show.
        buttonPrevious.setLabel(messageHelper.get("common.ui.pda.laststep")).setName(BUTTON_LAST).setHide("y");
        ButtonComponent buttonNext = new ButtonComponentHandler().build();
        buttonNext.setLabel(messageHelper.get("common.ui.pda.nextstep")).setName(BUTTON_NEXT).setHide("n");
        ButtonComponent buttonBack = new ButtonComponentHandler().build();
        // Back and select-order each carry a skip target, show_to_be_tran_data_table and
        // select_mo, fired on click. Refresh and batch-check get no skip target here.
        buttonBack.setLabel(messageHelper.get("common.ui.pda.return")).setName(BUTTON_BACK).setSkipToStep("show_to_be_tran_data_table")
                .setAfterToolBtnFn("skipToStep").setTrigger("click").setHide("y");
        ButtonComponent buttonSelectMo = new ButtonComponentHandler().build();
        buttonSelectMo.setLabel(messageHelper.get("common.ui.pda.selectmo")).setName(BUTTON_SELECT_MO).setSkipToStep("select_mo")
                .setAfterToolBtnFn("skipToStep").setTrigger("click").setHide("y");
        ButtonComponent buttonRefresh = new ButtonComponentHandler().build();
        buttonRefresh.setLabel(messageHelper.get("common.ui.pda.refresh")).setName(BUTTON_REFRESH).setHide("y");
        ButtonComponent buttonBatchCheck = new ButtonComponentHandler().build();
        buttonBatchCheck.setLabel(messageHelper.get("smt.msg.0246")).setName(BUTTON_BATCH_CHECK).setHide("y");
        vo.addButtonComponent(buttonPrevious).addButtonComponent(buttonNext).addButtonComponent(buttonBack).addButtonComponent(buttonSelectMo)
                .addButtonComponent(buttonRefresh).addButtonComponent(buttonBatchCheck);
    }

    // 扫描及输入数量页面需要的信息
    private InfoComponent createInfoComponent(String orgCode, DataRow toShowRow) {
        // Shared by the scan and quantity pages. Unlike the post-save panel, each entry here
        // carries a third key argument.
        InfoComponent infoComponent = new AppendInfosComponentHandler().build();
        infoComponent.setLabel("").setName("scanInfo");
        // The org value comes from the argument. All other values are read from the row.
        infoComponent.addInfo(columnNameWith("org_code"), orgCode, "org_code");
        // Labelled as mo_code but filled from the row's mn_code_t.
        infoComponent.addInfo(columnNameWith("mo_code"), toShowRow.getString("mn_code_t"), "mo_code_t");
        // Optional fields appear only when present and non-empty, so a row with an empty pl_code_t
        // shows no production-line line. wp_code_t, material code and lot are always added, even
        // when empty.
        if (toShowRow.existsAndNotEmpty("pl_code_t")) {
            infoComponent.addInfo(columnNameWith("pl_code_t"), toShowRow.getString("pl_code_t"), "pl_code_t");
        }
        infoComponent.addInfo(columnNameWith("wp_code_t"), toShowRow.getString("wp_code_t"), "wp_code_t");
        if (toShowRow.existsAndNotEmpty("dev_code_t")) {
            infoComponent.addInfo(columnNameWith("dev_code_t"), toShowRow.getString("dev_code_t"), "dev_code_t");
        }
        if (toShowRow.existsAndNotEmpty("pos_code_t")) {
            infoComponent.addInfo(columnNameWith("pos_code_t"), toShowRow.getString("pos_code_t"), "pos_code_t");
        }
        infoComponent.addInfo(columnNameWith("mtrl_code"), toShowRow.getString("mtrl_code"), "mtrl_code");
        infoComponent.addInfo(columnNameWith("lotno"), toShowRow.getString("lotno"), "lotno");
        // remain_qty is passed as a number, not a string like the other entries.
        infoComponent.addInfo(columnNameWith("remain_qty"), toShowRow.getNumeric("remain_qty"), "remain_qty");
        if (toShowRow.existsAndNotEmpty("check_cause")) {
            infoComponent.addInfo(columnNameWith("check_cause"), toShowRow.getString("check_cause"), "check_cause");
        }
        infoComponent.addInfo(columnNameWith("mtrl_name"), toShowRow.getString("mtrl_name"), "mtrl_name");
        infoComponent.addInfo(columnNameWith("mtrl_desc"), toShowRow.getString("mtrl_desc"), "mtrl_desc");
        return infoComponent;
    }

    /**
     * Turns a column key into its display label, used for every field and info label in this
     * class.
     */
    private String columnNameWith(final String s) {
        return messageHelper.getColumn(s);
    }
    /*----------------------------pda html component define--------------------------------*/

}
