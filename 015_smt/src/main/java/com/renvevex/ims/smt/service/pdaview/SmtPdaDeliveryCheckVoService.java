/*
 * Drives a multi-step PDA delivery-check screen. deliveryCheck reads the step name from the
 * request, calls SmtDeliveryCheckService to validate or save, and fills result with the next page,
 * built from form, table, info, button and dialog components. The steps run start, select_sub_code
 * and select_check_table, then scan_feeder_code or scan_lpn, which repeat until the request
 * carries all_success "y" and the flow goes back to select_sub_code. State travels in params
 * between requests: is_check_seq_list, num (the current row index into the feeder check table) and
 * is_scan_feeder, which picks feeder or LPN scanning. The other public methods return a sub_code
 * option list, the check table wrapped under its component name, and a lookup by scanned LPN.
 */
package com.renvevex.ims.smt.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.equipmanage.SmtDeliveryCheckService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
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

import org.springframework.beans.factory.annotation.Autowired;

/**
 * SMT点交检查服务类。
 */
public class SmtPdaDeliveryCheckVoService extends BaseService {

    /**
     * Holds all validation, persistence and check-table queries. The scan and end pages query the
     * check table through it again on each request rather than keeping it in this object.
     */
    @Autowired
    private SmtDeliveryCheckService smtDeliveryCheckService;

    /**
     * Entry point for each PDA submission. The step name in params chooses which service checks
     * run and which page is written into result, and result is returned unless a confirmation is
     * raised.
     */
    public DataRow deliveryCheck(final DataRow params, final DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);

        try {
            switch (currentStep) {
                // The first request only builds the selection form; nothing is validated yet.
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                // checkStepSelectSubCode runs first; if it throws, no check-table page is built
                // for this request.
                case "select_sub_code":
                    smtDeliveryCheckService.checkStepSelectSubCode(params);
                    getPdaHtmlVoByStepSelectCheckTable(params, result);
                    break;
                case "select_check_table":
                    // num and the seq list are set only on the first entry to this step, when
                    // is_check_seq_list is absent. A request that already carries the list keeps
                    // its num, so progress through the rows is not reset to 0. The value 16 is
                    // only the list's starting capacity.
                    if (params.notExists("is_check_seq_list")) {
                        params.setObject("is_check_seq_list", new ArrayList<>(16));
                        params.setObject("num", 0);
                    }
                    smtDeliveryCheckService.checkStepSelectCheckTable(params);
                    // Feeder scanning is chosen only when is_scan_feeder is exactly "y"; an absent
                    // or empty value, or any other value, leads to the LPN form.
                    if (params.existsAndNotEmpty("is_scan_feeder")
                            && "y".equals(params.getString("is_scan_feeder"))) {
                        getPdaHtmlVoByStepScanFeederCheckForm(params, result);
                    } else {
                        getPdaHtmlVoByStepScanLpnForm(params, result);
                    }
                    break;
                // Both scan steps share one path. The checkbox value, not the step name, decides
                // whether the scan is checked as a feeder code or as an LPN.
                case "scan_feeder_code":
                case "scan_lpn":
                    if (params.existsAndNotEmpty("is_scan_feeder")
                            && "y".equals(params.getString("is_scan_feeder"))) {
                        smtDeliveryCheckService.checkFeeder(params);
                    } else {
                        smtDeliveryCheckService.checkLpn(params);
                    }

                    // checkBeforeSave and save run after the feeder or LPN check and in this
                    // order. The end page is built only after save, and it reads num and
                    // all_success from the same params object.
                    smtDeliveryCheckService.checkBeforeSave(params);
                    smtDeliveryCheckService.save(params);
                    getPdaHtmlVoByStepScanEnd(params, result);
                    break;

                // An unrecognised step name falls through, and result is returned as passed in.
                default:
                    break;
            }
        } catch (ClientConfirmException e) {
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }

        return result;
    }

    
     /**
      * Lets the start page's locate box reuse the service lookup keyed on lpn_qrcode by first
      * copying the scanned text into that key. This overwrites any lpn_qrcode already in params.
      */
     public DataRow scanLpnFindSub(Params params) {     
         params.setString("lpn_qrcode", params.getString("scan_lpn_find_sub_code"));
         return smtDeliveryCheckService.scanLpnFindSub(params);
     }

    /**
     * Wraps the check rows under the key feeder_check_table, the same name given to the table
     * component on the select_check_table page.
     */
    public DataRow getFeederCheckTableDt(Params params) {
        DataTable dataTable = smtDeliveryCheckService.getFeederCheckTableDt(params);
        DataRow result = DataRowImpl.create();
        result.setObject("feeder_check_table", dataTable);
        return result;
    }

    /**
     * Turns the service's sub_code rows into option rows where value and label are both the
     * sub_code and none is preselected. For example, rows A1 and A2 give two options, both with
     * selected "n".
     */
    public DataTable selectSub(Params params) {
        DataTable dataTable = new DataTable();
        DataTable subTable = smtDeliveryCheckService.selectSub(params);

        if (subTable.isNotEmpty()) {
            subTable.forEach(subRow -> {
                DataRowImpl info = new DataRowImpl();
                info.setObject("value", subRow.getObject("sub_code"));
                info.setObject("label", subRow.getObject("sub_code"));
                info.setObject("selected", "n");
                dataTable.add(info);
            });

            // Column attributes are set only when options exist, so an empty service result yields
            // an empty table with no column attributes.
            dataTable.setColumnAttribute(new ColumnAttribute("value", "s"));
            dataTable.setColumnAttribute(new ColumnAttribute("label", "s"));
            dataTable.setColumnAttribute(new ColumnAttribute("selected", "s"));
        }

        return dataTable;
    }

    /**
     * Builds the first page. It has selectors for organisation, plan, order and device, a required
     * sub_code combox, and an optional locate text box that fires on enter. The organisation
     * selector is preset from the user's default org code.
     */
    private void getPdaHtmlVoByStartStep(final DataRow params, final DataRow result) {
        FormComponent formComponent = new FormComponentHandler() //
                .build() //
                .setLabel("") //
                .setName("pdaform") //
                // 组织条码
                .addComponent(new SelectorBoxComponentHandler() //
                        .build() //
                        .setLabel(messageHelper.get("column.org_code")) //
                        .setName("org_code") //
                        .setDefaultValue(authorityHelper.getDefOrgCode("select")) //
                        .setSelectorCode("ims_org") //
                )
                // 计划条码
                .addComponent(new SelectorBoxComponentHandler() //
                        .build() //
                        .setLabel(messageHelper.get("column.pl_code")) //
                        .setName("pl_code") //
                        .setSelectorCode("bs_pl") //
                )
                // 制令条码
                .addComponent(new SelectorBoxComponentHandler() //
                        .build() //
                        .setLabel(messageHelper.get("column.mo_code")) //
                        .setName("mo_code") //
                        .setSelectorCode("select_delivery_check_mo") //
                )
                // 设备编码
                .addComponent(new SelectorBoxComponentHandler() //
                        .build() //
                        .setLabel(messageHelper.get("column.dev_code")) //
                        .setName("dev_code") //
                        .setSelectorCode("select_delivery_check_dev") //
                )
                // 位号
                .addComponent(new ComboxComponentHandler() //
                        .build() //
                        .setBaseData("combox", messageHelper.get("column.sub_code"), "sub_code") //
                        .setRequire("y") //
                )
                // 位号定位
                .addComponent(new TextBoxComponentHandler() //
                        .build() //
                        .setLabel(messageHelper.get("smt.msg.0154")) //
                        .setName("scan_lpn_find_sub_code") //
                        .setRequire("n") //
                        .setTrigger("enter") //
                        .setFocus("y") //
                );

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_sub_code";
        String nextStep = "select_check_table";

        // The step arguments are current, current, next and current. Tagging this page
        // select_sub_code matches the deliveryCheck case that validates this form.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        // Must follow addStep, because setButtonComponent reads the current step from the step
        // model. Here that step is select_sub_code, which creates the full button set.
        setButtonComponent(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    // 查询需要点交的机种站位文件
    private void getPdaHtmlVoByStepSelectCheckTable(final DataRow params, final DataRow result) {
        // Read-only table of the check rows for the chosen selection. Only pos_seq passes "y" as
        // its flag; every other column passes "n". The rows are loaded through the
        // getFeederCheckTableDt path.
        TableComponent checkDtTable = new TableComponentHandler() //
                .build() //
                .setName("feeder_check_table") //
                .setLabel(messageHelper.get("smt.msg.0120")) //
                // 计划条码
                .addColModel("pl_code", "n", null, null) //
                // 制令条码
                .addColModel("mo_code", "n", null, null) //
                // 设备编码
                .addColModel("dev_code", "n", null, null) //
                // 位号
                .addColModel("sub_code", "n", null, null) //
                // 站位
                .addColModel("pos_code", "n", null, null) //
                // 物料编码
                .addColModel("mtrl_code", "n", null, null) //
                // 物料短码
                .addColModel("mtrl_name", "n", null, null) //
                // 物料描述
                .addColModel("mtrl_desc", "n", null, null) //
                // 站位序号
                .addColModel("pos_seq", "y", null, null) //
                .setUrl("smt/smtEquipManage/getFeederCheckTableDt");
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_check_table";
        String nextStep = "scan_lpn";

        FormComponent formComponent = new FormComponentHandler() //
                .build() //
                .setLabel("") //
                .setName("checkform");

        // Unlike the start page, the first argument is the step actually received, and
        // select_sub_code is passed as the last argument.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, "select_sub_code");

        // The feeder checkbox is pre-ticked only when the device model row has joinl_type 2.
        // Otherwise it starts unticked, and the LPN path is used unless the operator ticks it.
        String selectStatus = "n";
        DataRow dmdParams = DataRowImpl.create();
        // Copies org_code, dev_code and dmd_code from params to look up the device model row in
        // bs_dev_md_smt, which supplies joinl_type.
        BsUtils.setColumnCodeAndValueFromRow(dmdParams, params,
                new String[] { "org_code", "dev_code", "dmd_code" });

        DataRow dmdRow = checkHelper.checkData("bs_dev_md_smt", dmdParams, 9L);
        if (2 == dmdRow.getInt("joinl_type")) {
            selectStatus = "y";
        }

        formComponent
                .addComponent(new CheckBoxComponentHandler() //
                        .build() //
                        .setLabel("") //
                        .setName("is_scan_feeder") //
                        .setRequire("n") //
                        .addParams("y", messageHelper.get("smt.msg.0121"), selectStatus));
        vo.addTableComponent(checkDtTable);
        // Buttons are added after addStep, since setButtonComponent reads the step. For
        // select_check_table only next, refresh and the sub-code button are shown.
        setButtonComponent(vo, params);
        vo.setFormComponent(formComponent);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the feeder scan page for the row at index num. It has a required feeder_code box
     * submitted on enter and an info panel describing that row.
     */
    private void getPdaHtmlVoByStepScanFeederCheckForm(final DataRow params,
            final DataRow result) {
        DataTable selectCheckDtTable = smtDeliveryCheckService.getFeederCheckTableDt(params);
        // num must be a valid index into the rows the service returns for these params; num 0
        // shows the first row.
        DataRow checkDtRow = selectCheckDtTable.get(params.getInt("num"));
        PdaHtmlVo vo = new PdaHtmlVo();
        InputComponent inputComponent = new TextBoxComponentHandler() //
                .build() //
                .setFocus("y") //
                .setTriggerOverride("enter") //
                .setAfterToolBtnFnOverride("submitNextStep");

        inputComponent
                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", //
                        messageHelper.get("column.feeder_code")))
                .setName("feeder_code");
        inputComponent.setRequire("y");// 必輸
        FormComponent formComponent = new FormComponentHandler() //
                .build() //
                .setName("scanFeederForm") //
                .setScanForm("y") //
                .addComponent(inputComponent);

        // The progress line is formatted with num + 1 and dt_count, so index 0 of a 5-row table is
        // passed as 1 and 5.
        InfoComponent scanInfoComponent = new InfosComponentHandler() //
                .build() //
                .setLabel("") //
                .setName("scanInfo") //
                // 组织条码
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code")) //
                // 计划条码
                .addInfo(messageHelper.get("column.pl_code"), checkDtRow.getString("pl_code")) //
                // 制令条码
                .addInfo(messageHelper.get("column.mo_code"), checkDtRow.getString("mo_code")) //
                // 设备编号/位号
                .addInfo(messageHelper.get("smt.msg.0122"), checkDtRow.getString("dev_code") + "/" //
                        + checkDtRow.getString("sub_code")) //
                // 站位
                .addInfo(messageHelper.get("column.pos_code"), checkDtRow.getString("pos_code")) //
                // 物料编码
                .addInfo(messageHelper.get("column.mtrl_code"), checkDtRow.getString("mtrl_code")) //
                // 明细作业
                .addInfo(messageHelper.get("smt.msg.0198"), messageHelper
                        .getAsFormat("smt.msg.0634", params.getInt("num") + 1, params.getObject("dt_count")))
                // 物料短码
                .addInfo(messageHelper.get("column.mtrl_name"), checkDtRow.getString("mtrl_name")) //
                // 物料描述
                .addInfo(messageHelper.get("column.mtrl_desc"), checkDtRow.getString("mtrl_desc"));
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        String currStep = "scan_feeder_code";
        // Tagging the page scan_feeder_code matches the deliveryCheck case that runs the feeder
        // check and save. select_check_table is passed as both of the last two step arguments.
        vo.addStep(PdaUtils.getCurrentStep(params), currStep, "select_check_table",
                "select_check_table");
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currStep, params);
    }

    /**
     * Same layout as the feeder page, but the required input is lpn_qrcode. The page is tagged
     * scan_lpn, and the submit is checked by checkLpn when the checkbox is not "y".
     */
    private void getPdaHtmlVoByStepScanLpnForm(final DataRow params, final DataRow result) {
        DataTable selectCheckDtTable = smtDeliveryCheckService.getFeederCheckTableDt(params);
        // num is used directly as the row index, so it must lie within the table returned for
        // these params.
        DataRow checkDtRow = selectCheckDtTable.get(params.getInt("num"));
        PdaHtmlVo vo = new PdaHtmlVo();
        // lpn输入框
        InputComponent inputComponent = new TextBoxComponentHandler() //
                .build() //
                .setFocus("y") //
                .setTriggerOverride("enter") //
                .setAfterToolBtnFnOverride("submitNextStep");

        inputComponent
                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", //
                        messageHelper.get("common.ui.pda.lpnqrcode")))
                .setName("lpn_qrcode");
        inputComponent.setRequire("y");

        FormComponent formComponent = new FormComponentHandler() //
                .build() //
                .setName("scanLpnForm") //
                .setScanForm("y") //
                .addComponent(inputComponent);

        InfoComponent scanInfoComponent = new InfosComponentHandler() //
                .build() //
                .setLabel("") //
                .setName("scanInfo") //
                // 组织条码
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code")) //
                // 计划条码
                .addInfo(messageHelper.get("column.pl_code"), checkDtRow.getString("pl_code")) //
                // 制令条码
                .addInfo(messageHelper.get("column.mo_code"), checkDtRow.getString("mo_code")) //
                // 设备编号/位号
                .addInfo(messageHelper.get("smt.msg.0122"), checkDtRow.getString("dev_code") + "/" //
                        + checkDtRow.getString("sub_code")) //
                // 站位
                .addInfo(messageHelper.get("column.pos_code"), checkDtRow.getString("pos_code")) //
                // 物料编码
                .addInfo(messageHelper.get("column.mtrl_code"), checkDtRow.getString("mtrl_code")) //
                // 明细作业
                .addInfo(messageHelper.get("smt.msg.0198"), messageHelper
                        .getAsFormat("smt.msg.0634", params.getInt("num") + 1, params.getObject("dt_count")))
                // 物料短码
                .addInfo(messageHelper.get("column.mtrl_name"), checkDtRow.getString("mtrl_name")) //
                // 物料描述
                .addInfo(messageHelper.get("column.mtrl_desc"), checkDtRow.getString("mtrl_desc"));
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        String currStep = "scan_lpn";
        vo.addStep(PdaUtils.getCurrentStep(params), currStep, "select_check_table",
                "select_check_table");
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currStep, params);
    }

    // 提示成功，切回扫描画面
    private void getPdaHtmlVoByStepScanEnd(final DataRow params, final DataRow result) {
        // Builds the page shown after a save: a success dialog, then either a return to sub-code
        // selection when all_success is "y", or another scan of the same kind with a refreshed
        // table cache and scan info. Both cases add a panel for the last operation.
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        // The next step equals the current step, so until all rows are done the operator stays on
        // the same scan page.
        String nextSetp = currentStep;
        // Uses the same exact-"y" test as deliveryCheck, so the end page matches the kind of scan
        // just saved.
        if (params.existsAndNotEmpty("is_scan_feeder")
                && "y".equals(params.getString("is_scan_feeder"))) {
            currentStep = "scan_feeder_code";
            nextSetp = currentStep;
        }
        // 成功对话框
        setSuccessDialogComponent(params, currentStep, vo);


        // The success dialog was set just before this, while currentStep still held the scan step,
        // so its clear-input name maps to lpn_qrcode or feeder_code. Only after that may
        // currentStep switch to select_sub_code for the page tag.
        if (params.existsAndNotEmpty("all_success") && "y".equals(params.getString("all_success"))) {
            currentStep = "select_sub_code";
            vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "select_check_table",
                    currentStep);
        } else {
            // Not finished yet: the page stays on the scan step and gets a cache update for the
            // feeder_check_table row at index num, plus scan info.
            vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextSetp,
                    "select_check_table");
            // 缓存组件
            setUpdateCacheComponent(params, "feeder_check_table", true, vo);
        }

        // 历史信息面板
        setHistoryInfoComponent(params, vo);

        // The history panel is already on vo at this point; the page is tagged with the step
        // chosen above.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    // 历史信息面板
    private void setHistoryInfoComponent(final DataRow params, final PdaHtmlVo vo) {
        // Queries the check rows again to describe the row handled just before the current index.
        DataTable selectCheckDtTable = smtDeliveryCheckService.getFeederCheckTableDt(params);
        // Reads row num - 1; for example, num 3 shows row 2. num must therefore be at least 1 when
        // this runs.
        DataRow checkDtRow = selectCheckDtTable.get(params.getInt("num") - 1);

        // The feeder code is shown only when the checkbox is "y" and feeder_code is present and
        // non-empty; otherwise the panel shows the lpn value from params.
        boolean isFeeder = params.exists("is_scan_feeder")
                && "y".equals(params.getString("is_scan_feeder"))
                && params.existsAndNotEmpty("feeder_code");

        // pos_code is taken from params, while the plan, order, device, sub code and material
        // fields come from row num - 1.
        InfoComponent historyInfoComponent = new InfosComponentHandler() //
                .build() //
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")) //
                .setName("historyInfo") //
                // 组织条码
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code")) //
                // 计划条码
                .addInfo(messageHelper.get("column.pl_code"), checkDtRow.getString("pl_code")) //
                // 制令条码
                .addInfo(messageHelper.get("column.mo_code"), checkDtRow.getString("mo_code")) //
                // 设备/位号
                .addInfo(messageHelper.get("smt.msg.0122"), checkDtRow.getString("dev_code") + "/" //
                        + checkDtRow.getString("sub_code")) //
                // 站位
                .addInfo(messageHelper.get("column.pos_code"), params.getString("pos_code")) //
                // 物料编码
                .addInfo(messageHelper.get("column.mtrl_code"), checkDtRow.getString("mtrl_code"));

        if (isFeeder) {
            historyInfoComponent.addInfo(
                    // 飞达条码
                    messageHelper.getColumn("feeder_code"), params.getString("feeder_code"));
        } else {
            historyInfoComponent.addInfo(
                    // 箱号条码
                    messageHelper.getColumn("lpn"), params.getString("lpn"));
        }

        historyInfoComponent
                // 物料短码
                .addInfo(messageHelper.get("column.mtrl_name"), checkDtRow.getString("mtrl_name")) //
                // 物料描述
                .addInfo(messageHelper.get("column.mtrl_desc"), checkDtRow.getString("mtrl_desc")); //
        vo.addInfoComponent(historyInfoComponent);
    }

    /**
     * Adds to vo a cache component that updates one row of the named client table, then a scan
     * info panel. Nothing is added when the check table is empty.
     */
    private void setUpdateCacheComponent(final DataRow params, final String tableName,
            final boolean isUpdateInfos, final PdaHtmlVo vo) {
        DataTable selectTable = smtDeliveryCheckService.getFeederCheckTableDt(params);

        if (selectTable.isEmpty()) {
            return;
        }

        DataRow selectRow = selectTable.get(params.getInt("num"));

        // Row num is passed with these three columns, device, sub code and position, as the
        // comparison keys for PdaUtils.
        String[] compareColumns = { "dev_code", "sub_code", "pos_code" };
        PdaUtils.setUpdateCacheComponent(params, tableName, isUpdateInfos, selectRow,
                compareColumns, selectTable, vo);

        // The info panel is built from the cache component's select row, not from selectRow
        // directly, and the cache is flagged with update table "y".
        DataRow checkDtRow = vo.getCacheComponent().getSelectRow();
        vo.getCacheComponent().setUpdateTable("y");

        InfoComponent scanInfoComponent = new InfosComponentHandler() //
                .build() //
                .setLabel("") //
                .setName("scanInfo") //
                // 组织条码
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code")) //
                // 计划条码
                .addInfo(messageHelper.get("column.pl_code"), checkDtRow.getString("pl_code")) //
                // 制令条码
                .addInfo(messageHelper.get("column.mo_code"), checkDtRow.getString("mo_code")) //
                // 设备编号/位号
                .addInfo(messageHelper.get("smt.msg.0122"), checkDtRow.getString("dev_code") + "/" //
                        + checkDtRow.getString("sub_code")) //
                // 站位
                .addInfo(messageHelper.get("column.pos_code"), checkDtRow.getString("pos_code")) //
                // 物料编码
                .addInfo(messageHelper.get("column.mtrl_code"), checkDtRow.getString("mtrl_code")) //
                // 明细作业
                .addInfo(messageHelper.get("smt.msg.0198"), messageHelper
                        .getAsFormat("smt.msg.0634", params.getInt("num") + 1, params.getObject("dt_count")))
                // 物料短码
                .addInfo(messageHelper.get("column.mtrl_name"), checkDtRow.getString("mtrl_name")) //
                // 物料描述
                .addInfo(messageHelper.get("column.mtrl_desc"), checkDtRow.getString("mtrl_desc"));
        vo.addInfoComponent(scanInfoComponent);
    }

    /**
     * Builds the post-save dialog. It is a scan tip naming the saved position that jumps back to
     * currentStep and clears the scan input. It also passes on the selection, the seq list and,
     * when in range, the next row's position and index.
     */
    private void setSuccessDialogComponent(final DataRow params, final String currentStep,
            final PdaHtmlVo vo) {
        String defaultClearInputName = "";
        // Only the two scan steps map to an input to clear; any other step leaves the name empty.
        switch (currentStep) {
            case "scan_lpn":
                defaultClearInputName = "lpn_qrcode";
                break;
            case "scan_feeder_code":
                defaultClearInputName = "feeder_code";
                break;
            default:
                break;
        }

        // tempData is the state handed to the next scan: the selection keys plus is_check_seq_list
        // as the same object held in params.
        Params tempData = new Params();
        tempData.setString("org_code", params.getString("org_code"));
        tempData.setString("pl_code", params.getString("pl_code"));
        tempData.setString("mo_code", params.getString("mo_code"));
        tempData.setString("dev_code", params.getString("dev_code"));
        tempData.setString("sub_code", params.getString("sub_code"));
        tempData.setObject("is_check_seq_list", params.getObject("is_check_seq_list"));
        // pos_code and num are added only when num is present and below the row count. For
        // example, num 5 in a 5-row table adds neither.
        if (params.existsAndNotEmpty("num")) {
            int nextNum = params.getInt("num");
            DataTable feederDtTable = smtDeliveryCheckService.getFeederCheckTableDt(params);
            if (feederDtTable.isNotEmpty() && nextNum < feederDtTable.size()) {
                DataRow selectDtRow = feederDtTable.get(nextNum);
                tempData.setString("pos_code", selectDtRow.getString("pos_code"));
                tempData.setInt("num", nextNum);
            }
        }

        StringBuilder strInfo = new StringBuilder();

        // The message joins the success text, the pos_code column name and value from params, and
        // a closing text with a full-width exclamation mark.
        strInfo.append(messageHelper.get("common.ui.pda.operatesuccess"))
                .append(checkHelper.getColumnNameAndValue(params, "pos_code"))
                .append(messageHelper.get("smt.msg.0123") + "！");
        vo.setDialogComponent(new ScanTipComponentHandler() //
                .build() //
                .setMessage(strInfo.toString()) //
                .setAfterToolBtnFn("skipToStep") //
                .setSkipToStep(currentStep) //
                .addClearComponent(defaultClearInputName) //
                .setTempData(tempData));
        // When every row is done, a second setDialogComponent call sets a different dialog. It
        // returns to select_sub_code, clears dev_code and sub_code, and runs clear_temp after
        // closing.
        if (params.existsAndNotEmpty("all_success") && "y".equals(params.getString("all_success"))) {
            vo.setDialogComponent(new DialogComponentHandler() //
                    .build() //
                    .setMessage(messageHelper.getAsFormat("smt.msg.0124")) //
                    .setAfterToolBtnFn("skipToStep") //
                    .setSkipToStep("select_sub_code") //
                    .addClearComponent("dev_code", "sub_code") //
                    .setAfterDialogFn("clear_temp"));
        }
    }

    /**
     * Chooses buttons from the step already set on vo, so each caller calls addStep first.
     */
    private void setButtonComponent(final PdaHtmlVo vo, final DataRow params) {
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            case "select_sub_code":
                // Only the select_sub_code page creates button components: six buttons, of which
                // only nextButton starts visible.
                vo //
                        // 撈取位號
                        .addButtonComponent(new ButtonComponentHandler() //
                                .build() //
                                .setLabel(messageHelper.get("smt.msg.0119")) //
                                .setName("select_sub_code") //
                                .setHide("y") //
                                .setTrigger("click") //
                                .setAfterToolBtnFn("skipToStep") //
                                .setSkipToStep("select_sub_code")) //
                        // 上一步
                        .addButtonComponent(new ButtonComponentHandler() //
                                .build() //
                                .setLabel(messageHelper.get("common.ui.pda.laststep")) //
                                .setName("lastButton") //
                                .setHide("y")) //
                        // 返回上页
                        .addButtonComponent(new ButtonComponentHandler() //
                                .build() //
                                .setLabel(messageHelper.get("common.ui.pda.return")) //
                                .setName("returnButton") //
                                .setHide("y")) //
                        // 下一页
                        .addButtonComponent(new ButtonComponentHandler() //
                                .build() //
                                .setLabel(messageHelper.get("common.ui.pda.nextstep")) //
                                .setName("nextButton") //
                                .setHide("n")) //
                        // 跳过
                        .addButtonComponent(new ButtonComponentHandler() //
                                .build() //
                                .setLabel(messageHelper.get("common.ui.pda.skip")) //
                                .setName("skipButton") //
                                .setHide("y")) //
                        .addButtonComponent(new ButtonComponentHandler() //
                                .build() //
                                .setLabel(messageHelper.get("common.ui.pda.refresh")) //
                                .setName("refreshButton") //
                                .setHide("y"));
                break;
            // The later steps create no buttons. They list by name which of the buttons defined
            // above to show.
            case "select_check_table":
                vo.addShowButtonComponent(
                        new String[] { "nextButton", "refreshButton", "select_sub_code" });
                break;
            // Both scan pages show only returnButton; any other step name adds nothing.
            case "scan_lpn":
            case "scan_feeder_code":
                vo.addShowButtonComponent(new String[] { "returnButton" });
                break;
            default:
                break;
        }
    }

}
