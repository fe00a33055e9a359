/*
 * Runs a step-driven PDA screen where a user picks an organization, scans an LPN or packing-LPN
 * code and then sees its details, with an option to print a label. queryByLpn reads the current
 * step from params and hands off to one builder per step. Each builder fills a PdaHtmlVo and
 * writes it into result through PdaUtils.convertToStepVueJsonObj. On a plain scan,
 * bsRmQueryLpnService.checkScanLpn runs first. The detail renderers then read keys such as info,
 * ds_lpn, m1 and ds_lpn_out from the same params row, so they depend on that call having run. A
 * ClientConfirmException at any step becomes a confirm response; otherwise the custom result hook
 * runs before result is returned.
 */
package com.renvevex.ims.bs.service.pdaview;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsRmQueryLpnService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsServiceIntercept;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * PDA查询LPN信息服务
 */
public class BsPdaRmQueryLpnVoService extends BaseService {

    /**
     * Turns coded column values such as lpn_type, qlty_stat or sr_stat into display names through
     * getColumnValueName, for nearly every status line on the info screen.
     */
    @Autowired
    protected ColumnMapHelper columnMapHelper;

    /**
     * Used only by printLpnInfoByTwo, to look up the incoming-inspection codes that match a
     * receipt line's material, supplier, maker, lot and date code.
     */
    @Autowired
    private BsRcService bsRcService;

    /**
     * Handles the scan and print steps (checkScanLpn, checkStepPrintLpn, savePrintLpn). It also
     * supplies the ds_ext table rows and the moisture-sensitive exposure data used by
     * printLpnInfoByOne.
     */
    @Autowired
    BsRmQueryLpnService bsRmQueryLpnService;

    /**
     * Supplies material lock information for a receipt order, read by printLpnInfoByTwo to show
     * the lock lines.
     */
    @Autowired
    BsService bsService;

    /**
     * Formats every date shown on the screen. Each call is guarded so that a missing or null date
     * becomes an empty string rather than being formatted.
     */
    @Autowired
    private FormatHelper formatHelper;

    /**
     * Reads the per-organization parameter bsp007. A value of 1 makes setTempDataForPrint leave
     * the dialog's temp data empty.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Customization hook applied to the finished result in queryByLpn on every path except the
     * confirm path.
     */
    @Autowired
    private BsServiceIntercept bsServiceIntercept;

    /**
     * The four values of the params key info that pick which detail renderer getPdaHtmlVoByStepEnd
     * calls. Any other value produces an info component with no lines.
     */
    private final int INFO_ONE = 1;
    private final int INFO_TOW = 2;
    private final int INFO_THREE = 3;
    private final int INFO_FOUR = 4;

    /**
     * Entry point for every request of this screen; it returns the same result row it was given,
     * filled for the step named in params. The start step may call back into this method with
     * rewritten step keys, and in that case the custom hook runs once inside the inner call and
     * again here on the same result. An unrecognized step leaves result untouched apart from the
     * hook.
     */
    public DataRow queryByLpn(final DataRow params, final DataRow result){
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            switch (currentStep) {
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_org_code":
                    // Checks the chosen org_code against the ims_org model before the scan screen
                    // is built, so the scan form is only produced after this check returns.
                    checkHelper.checkData("ims_org", params, 9L);
                    getPdaHtmlVoByScanLpnStep(params, result);
                    break;
                case "scan_lpn":
                    // The print button on the scan screen is named print_lpn, the same value
                    // compared here. When that is the next step, the print path runs, and the
                    // break inside this block keeps the normal scan check from also running.
                    if("print_lpn".equals(PdaUtils.getNextStep(params))){
                        // Order matters: the print request is validated, then saved, and only then
                        // is the success dialog carrying the print data built.
                        bsRmQueryLpnService.checkStepPrintLpn(params);
                        bsRmQueryLpnService.savePrintLpn(params);
                        getPdaHtmlVoByStepEndForPrint(params, result);
                        break;
                    }
                    // Plain scan. The check runs with the same params row that
                    // getPdaHtmlVoByStepEnd then reads for info, ds_lpn, ds_ext and the other
                    // detail rows.
                    bsRmQueryLpnService.checkScanLpn(params);
                    getPdaHtmlVoByStepEnd(params, result);
                    break;
                default:
                    break;
            }
        } catch (ClientConfirmException e) {
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
        // The hook receives both params and result, so it can adjust the screen after all step
        // handling is done.
        checkHelper.checkCustomInterfaceCall(() -> bsServiceIntercept.bsPdaResultSetDefine(params, result));
        return result;
    }

    /**
     * Builds the response after a successful print request: a scan-tip dialog showing the success
     * message. Its toolbar button returns to scan_lpn, and when the dialog closes it runs
     * pda_print with the attached print data. No info lines or table are added, so the screen
     * shows only the dialog over the scan step.
     */
    public void getPdaHtmlVoByStepEndForPrint(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        // Registers the same step values as getPdaHtmlVoByScanLpnStep, so the client treats this
        // response as the scan_lpn step with select_org_code behind it.
        vo.addStep("select_org_code", currentStep, currentStep, "select_org_code");
        Params printData = new Params();
        // Only non-blank lpn_id and label_temp_code values are copied, so a blank request field is
        // simply absent from the print data rather than sent empty.
        BsUtils.copyNotBlankValue(params, printData, new String[]{"lpn_id", "label_temp_code"});
        // check_type is fixed at 512 for every print issued from this screen.
        printData.setLong("check_type", 512L);
        vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep).setPrintData(printData).setAfterDialogFn("pda_print"));
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the first screen, an organization selector. If the user's authority allows exactly
     * one organization, it skips the selector entirely. For example, with orgs {A}, params get
     * org_code=A, current_step=select_org_code and next_step=scan_lpn, and queryByLpn then builds
     * the scan screen directly. An empty list or two or more orgs both show the selector.
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        Collection<String> list = authorityHelper.getOrgList("select");
        // 如果权限的组织只有一个, 则不显示组织选择界面
        if (list.size() == 1) {
            // Marks in params that the org step was skipped; nothing in this class reads the flag
            // back.
            params.setString("select_org_skip_to_next", "y");
            // getAnyOne on a one-element collection yields that single org code.
            String org_code = CoreUtils.getAnyOne(list);
            params.setString("org_code", org_code);
            // On this path the org is checked here and again by the select_org_code branch of the
            // recursive queryByLpn call.
            checkHelper.checkData("ims_org", params, 9L);
            // Rewrites the step keys so the recursive queryByLpn call is made as if the user had
            // submitted the org form.
            params.setString("current_step", "select_org_code");
            params.setString("next_step", "scan_lpn");
            // The recursive call fills result completely, so the return right after it keeps the
            // selector form below from being built over it.
            queryByLpn(params, result);
            return;
        }

        // Single required selector bound to ims_org, pre-filled with the user's default org for
        // the select authority; its value is submitted under org_code.
        FormComponent formComponent = new FormComponentHandler().build().setName(PdaConstants.PDA_FORM).addComponent(
                new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("org_code")).setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org").setRequire("y")
                        .setValueType("s")
        );

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        String nextStep = "scan_lpn";
        // The current step, select_org_code, must be registered before setButtonComponent, which
        // reads it back from the view object to decide which buttons to add.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);

        // For select_org_code this adds three hidden buttons and then shows only nextButton.
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the scan screen: an info header with the chosen org_code, the one-field scan form, a
     * visible print button and the standard return button.
     */
    private void getPdaHtmlVoByScanLpnStep(DataRow params, DataRow result) {
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));
        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "select_org_code";String currentStep = "scan_lpn";
        // Step values for scan_lpn are registered before setButtonComponent, which reads the
        // current step from the view object.
        vo.addStep(lastStep, currentStep, currentStep, lastStep);
        vo.setFormComponent(getLpnScanFormComponent());
        vo.addInfoComponent(scanInfoComponent);
        setButtonComponent(vo, params);
        PdaUtils.addShowReturnButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Adds buttons according to the step already stored in the view object, so it must run after
     * vo.addStep. Steps other than select_org_code and scan_lpn get no buttons.
     */
    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
        String currentStep = vo.getStepModel().getCurrentStep();

        switch (currentStep) {
            case "select_org_code":
                // All three buttons are created hidden; addShowButtonComponent below then reveals
                // nextButton, while print_lpn and returnButton stay hidden on the org screen.
                vo.addButtonComponent(
                        new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                .setName("nextButton").setHide("y")
                ).addButtonComponent(
                        new ButtonComponentHandler().build().setLabel(messageHelper.get("bs.msg.0495"))
                                .setName("print_lpn").setHide("y").setTrigger("click")
                ).addButtonComponent(
                        new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectorg"))
                                .setName("returnButton").setHide("y")
                );
                vo.addShowButtonComponent("nextButton");
                break;
            case "scan_lpn":
                // On the scan screen only the print button is added, and it is visible. Its name,
                // print_lpn, is the next-step value queryByLpn checks to choose the print path.
                vo.addButtonComponent(
                        new ButtonComponentHandler().build().setLabel(messageHelper.get("bs.msg.0495"))
                                .setName("print_lpn").setHide("n").setTrigger("click")
                );
                break;
            default:
                break;
        }
    }

    /**
     * One required text box, lpn_qrcode, that takes focus on load. Pressing Enter triggers it, and
     * its tool button submits to the next step, so a scanner that sends Enter submits the scan
     * without a tap.
     */
    private FormComponent getLpnScanFormComponent() {
        FormComponent formComponent = new FormComponentHandler().build();
        formComponent.setScanForm("y");
        InputComponent lpnInputComponent = new TextBoxComponentHandler().build();
        lpnInputComponent.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
                messageHelper.get("common.ui.pda.lpnorpacklpnqrcode")));
        lpnInputComponent.setName("lpn_qrcode");
        lpnInputComponent.setRequire("y");
        lpnInputComponent.setFocus("y");
        lpnInputComponent.setTriggerOverride("enter");
        lpnInputComponent.setAfterToolBtnFnOverride("submitNextStep");
        formComponent.addComponent(lpnInputComponent);
        return formComponent;
    }

    /**
     * Builds the result screen after a successful scan. The integer under info selects one of four
     * renderers that append label/value lines to lpn_info; every renderer also sets print_lpn.
     * When params hold ds_ext, a table is added as well. A success dialog that returns to scan_lpn
     * is then attached, and setTempDataForPrint may add reprint data to it.
     */
    public void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        InfoComponent historyInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("")).setName("lpn_info");
        int info = params.getInt("info");
        // Each renderer reads different keys from params, so the info value has to match the data
        // the scan check produced. An unmatched value adds no lines, and print_lpn is then only
        // whatever the request carried.
        switch (info) {
            case INFO_ONE:
                printLpnInfoByOne(params, historyInfoComponent);
                break;
            case INFO_TOW:
                printLpnInfoByTwo(params, historyInfoComponent);
                break;
            case INFO_THREE:
                printLpnInfoByThree(params, historyInfoComponent);
                break;
            case INFO_FOUR:
                printLpnInfoByFour(params, historyInfoComponent);
                break;
            default:
                break;
        }

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        vo.addStep("select_org_code", currentStep, currentStep, "select_org_code");
        vo.addInfoComponent(historyInfoComponent);

        // printLpnInfoByOne has already run by this point and may have replaced ds_ext with its
        // de-duplicated rows. It does not remove ds_ext, so this check still sees it.
        if (params.exists("ds_ext")) {
            // The table's rows are not set here; the component is given the /bs/pdaRm/dsExtTable
            // URL to load them from. The two tree columns are flagged differently from the visible
            // data columns.
            TableComponent mtrlTableComponent = new TableComponentHandler().build();
            mtrlTableComponent.setBaseData("table", "", "ds_ext_table");
            mtrlTableComponent.addColModel("tree_node", "y", null, null);
            mtrlTableComponent.addColModel("parent_tree_node", "y", null, null);
            mtrlTableComponent.addColModel("lpn", "n", null, null);
            mtrlTableComponent.addColModel("lpn_type", "n", null, null);
            mtrlTableComponent.addColModel("mtrl_code", "n", null, null);
            mtrlTableComponent.addColModel("mtrl_name", "n", null, null);
            mtrlTableComponent.addColModel("mtrl_desc", "n", null, null);
            mtrlTableComponent.addColModel("lpn_qty", "n", null, null);
            mtrlTableComponent.addColModel("store_code", "n", null, null);
            mtrlTableComponent.addColModel("store_name", "n", null, null);
            mtrlTableComponent.setUrl("/bs/pdaRm/dsExtTable");
            vo.addTableComponent(mtrlTableComponent);
        }

        // Unlike the print dialog, this one carries no print data; its temp data comes from
        // setTempDataForPrint.
        vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep));
        // Must run after setDialogComponent, because setTempDataForPrint writes into
        // vo.getDialogComponent().
        setTempDataForPrint(params, vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Attaches a temp-data row to the dialog and fills it with lpn_id and lpn when a reprint
     * candidate exists. The empty row is attached first, so the dialog carries temp data even on
     * the early returns. It stays empty when bsp007 is 1 for the org, when print_lpn is missing or
     * empty, or when the query finds no stock row.
     */
    private void setTempDataForPrint(DataRow params, PdaHtmlVo vo) {
        Params tempData = new Params();
        vo.getDialogComponent().setTempData(tempData);
        // The org parameter is read with params' org_code, while the renderers look up master data
        // with aorg_code.
        int bsp007 = bsOrgPrmService.getInt(params.getString("org_code"), "bsp007", true);
        if (bsp007 == 1) {
            return;
        }
        if(params.notExistsOrIsEmpty("print_lpn")){
            return;
        }
        String sql = "select lpn_id,lpn from bs_lpn_stock where lpn=:print_lpn and lpn_type=1 and lpn_lock_type<>3 and org_code=:org_code";
        // Named parameters print_lpn and org_code are bound from params. For example, print_lpn=X
        // with org_code=O fills tempData with that row's lpn_id and lpn only if its lpn_type is 1
        // and lpn_lock_type is not 3.
        DataRow lpnStockRow = masterDaoHelper.selectOne(sql, params);
        if (lpnStockRow == null) {
            return;
        }
        tempData.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        tempData.setString("lpn", lpnStockRow.getString("lpn"));
    }

    /**
     * Delegates to the query service; this is the data behind the ds_ext table, separate from the
     * rows held in params during the scan.
     */
    public DataRow getDsExtTable(DataRow params) {
        return bsRmQueryLpnService.getDsExtTable(params);
    }

    /**
     * Renders a stock LPN (info 1) from rows the scan check placed in params, plus master-data
     * lookups through checkHelper.checkData. Each lookup is keyed by check_type and model_code,
     * and most use aorg_code. In this method, results of lookups made with check_type 0 are
     * null-checked before use, while those made with check_type 1 are read directly. The lines
     * split on loc_stat, on is_useup, and on mtrl_spcl 2 or 3. At the end, most of the loaded keys
     * are removed from params.
     */
    private void printLpnInfoByOne(DataRow params, InfoComponent historyInfoComponent) {
        // Sets the reprint candidate that setTempDataForPrint looks up later.
        params.setString("print_lpn", params.getString("lpn"));
        //获取系统日期
        Date serverDateTime = masterDaoHelper.getServerDateTime();
        // One parameter row is reused for every lookup and cleared before most of them, so keys
        // from one lookup do not leak into the next.
        DataRow checkParams = DataRowImpl.create();

        DataRow infoMap = params.getObject("info_map", DataRow.class);
        DataTable dsSn = params.getObject("ds_sn", DataTable.class);
        DataRow mes1 = params.getObject("mes1", DataRow.class);
        // De-duplicates the tree rows. ds_sn is merged into ds_ext, rows are grouped by a key
        // built from tree_node and parent_tree_node, and only the first row of each group is kept.
        // For example, rows (A,root),(A,root),(B,A) become two rows. Because the groups sit in a
        // HashMap, the surviving rows follow map key order rather than the original order.
        if (params.existsAndNotNull("ds_ext")) {
            //过滤相同lpn
            DataTable dsExt = params.getObject("ds_ext", DataTable.class);
            dsExt.mergeDataTable(dsSn);
            Map<String, List<DataRowImpl>> map = dsExt.stream().collect(Collectors.groupingBy(e -> BsUtils.getKey(e,
                    "tree_node", "parent_tree_node")));
            Set<String> keySet = map.keySet();
            dsExt.clearRows();
            List<DataRowImpl> dataRows = new ArrayList<>();
            for (String lpn : keySet) {
                dataRows.add(map.get(lpn).get(0));
            }
            dsExt.addRows(dataRows);
            // The de-duplicated table is written back under ds_ext, and this is what the table
            // check in getPdaHtmlVoByStepEnd sees.
            params.setObject("ds_ext", dsExt);
        }

        // An empty row replaces a missing m1, so the later reads of ro_date and ro_code need no
        // null checks.
        DataRow m1 = params.getObject("m1", DataRow.class);
        if (m1 == null) {
            m1 = new DataRowImpl();
        }
        DataRow m3 = params.getObject("m3", DataRow.class);
        DataTable m4s = params.getObject("m4", DataTable.class);
        // m4 must be present in params because isNotEmpty is called on it. m4 is its first row,
        // used for the production-line check; the full table feeds the sr_stat timeline loops.
        DataRow m4 = m4s.isNotEmpty() ? m4s.get(0) : null;
        DataRow m5 = params.getObject("m5", DataRow.class);
        DataRow qm3 = params.getObject("qm3", DataRow.class);
        DataRow qm4 = params.getObject("qm4", DataRow.class);
        DataRow qm5 = params.getObject("qm5", DataRow.class);
        // ds_lpn is required; it is read straight away with no null check.
        DataRow dsLpn = params.getObject("ds_lpn", DataRow.class);

        String fifoDate = dsLpn.existsAndNotNull("fifo_date")?formatHelper.formatDateTime(dsLpn.getDate("fifo_date")):"";
        // Header lines shown for every stock LPN before the branches below add more.
        historyInfoComponent.addInfo(messageHelper.get("column.lpn"), params.getString("lpn"))
                .addInfo(messageHelper.get("column.lpn_type"), columnMapHelper.getColumnValueName("lpn_type", dsLpn.getInt("lpn_type")))
                .addInfo(messageHelper.get("column.mtrl_code"), dsLpn.getString("mtrl_code"))
                .addInfo(messageHelper.get("column.qlty_stat"), columnMapHelper.getColumnValueName("qlty_stat", dsLpn.getInt("qlty_stat")))
                .addInfo(messageHelper.get("column.loc_stat"), columnMapHelper.getColumnValueName("loc_stat", dsLpn.getInt("loc_stat")))
                .addInfo(messageHelper.get("column.lotno"), dsLpn.getString("lotno"))
                .addInfo(messageHelper.get("column.fifo_date"), fifoDate)
                .addInfo(messageHelper.get("column.is_useup"), columnMapHelper.getColumnValueName("is_useup", dsLpn.getString("is_useup")));
        //获取物料主档信息
        checkParams.clear();
        checkParams.setLong("check_type", 1l);
        checkParams.setString("model_code", "bs_mtrl");
        checkParams.setString("org_code",params.getString("aorg_code"));
        checkParams.setString("mtrl_code", dsLpn.getString("mtrl_code"));
        // Material master row, read directly throughout the rest of the method for mtrl_spcl,
        // is_msd, names and levels.
        DataRow bsMtrl = checkHelper.checkData(checkParams);
        // With loc_stat 1 only the LPN quantity is added. Any other value shows the production and
        // issue history from m5 and the line-side SR check instead.
        if (1 == dsLpn.getInt("loc_stat")) {//lpn 条码状态 =1
            historyInfoComponent
                    .addInfo(messageHelper.get("column.lpn_qty"), dsLpn.getString("lpn_qty"));
        } else {//lpn 条码状态 <>1
            // The m5 history block is skipped for mtrl_spcl 2 or 3 and when m5 is absent.
            if (2 != bsMtrl.getInt("mtrl_spcl") && 3 != bsMtrl.getInt("mtrl_spcl") && m5 != null) {
                historyInfoComponent.addInfo(messageHelper.get("column.lpn_init_qty"), m5.getNumeric("lpn_init_qty"));
                // With lpn_mp_stat 2, remaining quantity and loader details come from mes1,
                // defaulting to zero and empty strings when mes1 is absent. States 0, 1, 3, 4 and
                // 6 show m5's remain_qty. Any other state, such as 5, adds no remaining-quantity
                // line.
                if (2 == m5.getInt("lpn_mp_stat")) {
                    String ldDate = "";
                    if (mes1 != null) {
                        ldDate = mes1.existsAndNotNull("ld_date")?formatHelper.formatDateTime(mes1.getDate("ld_date")):"";
                    }
                    historyInfoComponent.addInfo(messageHelper.get("column.remain_qty"), mes1 != null ? mes1.getNumeric("remain_qty") : BigDecimal.ZERO)
                            .addInfo(messageHelper.get("column.ld_by"), mes1 != null ? mes1.getString("ld_by") : "")
                            .addInfo(messageHelper.get("column.ld_name"), mes1 != null ? mes1.getString("ld_name") : "")
                            .addInfo(messageHelper.get("column.ld_date"), ldDate);
                } else if (Arrays.asList(new Integer[]{0, 3, 1, 4, 6}).contains(m5.getInt("lpn_mp_stat"))) {
                    historyInfoComponent.addInfo(messageHelper.get("column.remain_qty"), (m5.existsAndNotNull("remain_qty")) ? m5.getNumeric("remain_qty") : null);
                }
                //m5.MN_SRC_TYPE数据来源 =2 字段[工单,产线,工段,工位,站点].赋值
                if (2 == m5.getInt("mn_src_type")) {
                    //获取工单主档信息
                    checkParams.clear();
                    checkParams.setLong("check_type", 1L);
                    checkParams.setString("model_code", "bs_mo");
                    checkParams.setString("org_code",params.getString("aorg_code"));
                    checkParams.setString("mo_code", m5.getString("mn_code"));
                    DataRow bsMo = checkHelper.checkData(checkParams);
                    //获取工单排程档
                    checkParams.clear();
                    checkParams.setLong("check_type", 1L);
                    checkParams.setString("model_code", "bs_mo_sched");
                    checkParams.setString("org_code",params.getString("aorg_code"));
                    checkParams.setString("mo_code", m5.getString("mn_code"));
                    DataRow bsMoSched = checkHelper.checkData(checkParams);
                    historyInfoComponent.addInfo(messageHelper.get("column.mo_code"), bsMo.getString("mo_code"))
                            .addInfo(messageHelper.get("column.prod_code"), bsMo.getString("prod_code"))
                            .addInfo(messageHelper.get("column.phase_code"), bsMo.getString("phase_code"))
                            .addInfo(messageHelper.get("column.pl_code"), bsMoSched.getString("pl_code"))
                            .addInfo(messageHelper.get("column.wp_code"), m5.getString("wp_code"))
                            .addInfo(messageHelper.get("column.dev_code"), m5.getString("dev_code"))
                            .addInfo(messageHelper.get("column.sub_code"), m5.getString("sub_code"))
                            .addInfo(messageHelper.get("column.pos_code"), m5.getString("pos_code"))
                            .addInfo(messageHelper.get("column.lpn_mp_stat"), columnMapHelper.getColumnValueName("lpn_mp_stat", m5.getInt("lpn_mp_stat")));
                } else if (1 == m5.getInt("mn_src_type")) {
                    //获取采购工单主档
                    checkParams.clear();
                    checkParams.setLong("check_type", 1L);
                    checkParams.setString("model_code", "wms_mn");
                    checkParams.setString("org_code",params.getString("aorg_code"));
                    checkParams.setString("pmn_code", m5.getString("mn_code"));
                    DataRow wmsMn = checkHelper.checkData(checkParams);
                    historyInfoComponent.addInfo(messageHelper.get("column.pmn_code"), wmsMn.getString("pmn_code"))
                            .addInfo(messageHelper.get("column.pmn_type"), columnMapHelper.getColumnValueName("pmn_type", wmsMn.getInt("pmn_type")));
                }
                //移转工单信息：m5.Lpn_mp_stat投料状态 =6 字段[工单,产线,工段,工位,站点].赋值
                if (6 == m5.getInt("lpn_mp_stat")) {
                    historyInfoComponent.addInfo(messageHelper.get("bs.msg.0793"), m5.getString("mn_code_t"))
                            .addInfo(messageHelper.get("column.pl_code_t"), m5.getString("pl_code_t"))
                            .addInfo(messageHelper.get("column.wp_code_t"), m5.getString("wp_code_t"))
                            .addInfo(messageHelper.get("column.dev_code_t"), m5.getString("dev_code_t"))
                            .addInfo(messageHelper.get("column.sub_code_t"), m5.getString("sub_code_t"))
                            .addInfo(messageHelper.get("column.pos_code_t"), m5.getString("pos_code_t"));
                }
                // Issue-out, bind and receive details follow. Bind and receive details appear only
                // when their flag is y.
                String mnOutDate = m5.existsAndNotNull("mn_out_date")?formatHelper.formatDateTime(m5.getDate("mn_out_date")):"";
                historyInfoComponent.addInfo(messageHelper.get("column.mn_out_by"), m5.getString("mn_out_by"))
                        .addInfo(messageHelper.get("column.mn_out_date"), mnOutDate)
                        .addInfo(messageHelper.get("column.is_bind"), columnMapHelper.getColumnValueName("is_bind", m5.getString("is_bind")));
                if ("y".equals(m5.getString("is_bind"))) {
                    String bindDate = m5.existsAndNotNull("bind_date")?formatHelper.formatDateTime(m5.getDate("bind_date")):"";
                    historyInfoComponent.addInfo(messageHelper.get("column.feeder_code"), m5.getString("feeder_code"))
                            .addInfo(messageHelper.get("column.bind_by"), m5.getString("bind_by"))
                            .addInfo(messageHelper.get("column.bind_date"), bindDate);
                }

                historyInfoComponent.addInfo(messageHelper.get("column.is_rcv"), columnMapHelper.getColumnValueName("is_rcv", m5.getString("is_rcv")));
                if ("y".equals(m5.getString("is_rcv"))) {
                    String rcvDate = m5.existsAndNotNull("rcv_date")?formatHelper.formatDateTime(m5.getDate("rcv_date")):"";
                    historyInfoComponent.addInfo(messageHelper.get("column.rcv_by"), m5.getString("rcv_by"))
                            .addInfo(messageHelper.get("column.rcv_date"), rcvDate)
                            .addInfo(messageHelper.get("column.lbk_qty"), m5.existsAndNotNull("lbk_qty") ? m5.getNumeric("lbk_qty") : null)
                            .addInfo(messageHelper.get("column.bk_type"), columnMapHelper.getColumnValueName("bk_type", m5.getString("bk_type")));
                }
                // The inspection flag shows true if either ds_lpn or m5 has is_rc y. The rc_type
                // line prefers ds_lpn: with both set, type 0 is shown, and type 1 only when m5
                // alone is y.
                boolean isRc = ("y".equals(dsLpn.getString("is_rc"))) || ("y".equals(m5.getString("is_rc")));
                if (isRc) {
                    historyInfoComponent.addInfo(messageHelper.get("column.is_rc"), messageHelper.get("common.ui.true"));
                } else {
                    historyInfoComponent.addInfo(messageHelper.get("column.is_rc"), messageHelper.get("common.ui.false"));
                }
                if ("y".equals(dsLpn.getString("is_rc"))) {
                    historyInfoComponent.addInfo(messageHelper.get("column.rc_type"), columnMapHelper.getColumnValueName("rc_type", 0));
                } else if ("y".equals(m5.getString("is_rc"))) {
                    historyInfoComponent.addInfo(messageHelper.get("column.rc_type"), columnMapHelper.getColumnValueName("rc_type", 1));
                }
                historyInfoComponent.addInfo(messageHelper.get("column.is_wrqueue"), columnMapHelper.getColumnValueName("is_wrqueue", m5.getString("is_wrqueue")));
                historyInfoComponent.addInfo(messageHelper.get("column.is_out_qc"), columnMapHelper.getColumnValueName("is_out_qc", m5.getString("is_out_qc")));
                if ("y".equals(m5.getString("is_out_qc"))) { //m5.Is_out_QC 委外加工送回确认 =[Y(是)]
                    //获取出货QC工单主档
                    checkParams.clear();
                    // A check_type 0 lookup keyed only by mn_inc. When no row comes back, each QC
                    // line shows an empty string.
                    checkParams.setLong("check_type", 0L);
                    checkParams.setString("model_code", "bs_mn_lpn_qc");
                    checkParams.setNumeric("mn_inc", m5.getNumeric("mn_inc"));
                    DataRow bsMnLpnQc = checkHelper.checkData(checkParams);
                    String outQcDate = "";
                    if(bsMnLpnQc != null){
                        outQcDate =bsMnLpnQc.existsAndNotNull("out_qc_date")?formatHelper.formatDateTime(bsMnLpnQc.getDate("out_qc_date")):"";
                    }
                    historyInfoComponent.addInfo(messageHelper.get("column.out_qc_code"), bsMnLpnQc != null ? bsMnLpnQc.getString("out_qc_code") : "")
                            .addInfo(messageHelper.get("column.out_qc_stat"), bsMnLpnQc != null ? columnMapHelper.getColumnValueName("out_qc_stat", bsMnLpnQc.getString("out_qc_stat")) : "")
                            .addInfo(messageHelper.get("column.out_qc_by"), bsMnLpnQc != null ? bsMnLpnQc.getString("out_qc_by") : "")
                            .addInfo(messageHelper.get("column.out_qc_date"), outQcDate);
                }
            }


            // The values 7 and 9 match the 使用 and 检查 entries of the sr_stat numbering listed
            // further down.
            int IS_USE = 7;
            int IS_CHECK = 9;
            //物料特殊类别 = 2 或 3 且 m4.SR状态=[使用]或[检查]时显示产线
            if ((2 == bsMtrl.getInt("mtrl_spcl") || 3 == bsMtrl.getInt("mtrl_spcl")) && m4 != null && (IS_USE == m4.getInt("sr_stat") || IS_CHECK == m4.getInt("sr_stat"))) {
                historyInfoComponent.addInfo(messageHelper.get("column.pl_code"), m4.getString("pl_code"));
            }
        }

        // The moisture-sensitive flag line is added for every stock LPN, whatever branch ran
        // above.
        historyInfoComponent.addInfo(messageHelper.get("column.is_msd"), columnMapHelper.getColumnValueName("is_msd", bsMtrl.getString("is_msd")));
        if ("y".equals(bsMtrl.getString("is_msd"))) {//选工单条码: bsMtrl.获取是否管理湿敏等级 =[Y(是)]
            checkParams.clear();
            checkParams.setLong("check_type", 1L);
            checkParams.setString("model_code", "bs_mtrl_msd");
            checkParams.setString("mtrl_code", dsLpn.getString("mtrl_code"));
            checkParams.setString("org_code",params.getString("aorg_code"));
            // The MSD level from bs_mtrl_msd is passed, together with aorg_code and lpn_id, under
            // a-prefixed keys to the exposure-time query.
            DataRow bsMsdLv = checkHelper.checkData(checkParams);
            //查询已经暴露时间
            checkParams.clear();
            checkParams.setString("aorg_code",params.getString("aorg_code"));
            checkParams.setString("alpn_id",dsLpn.getString("lpn_id"));
            checkParams.setString("amsd_lv_code",bsMsdLv.getString("msd_lv_code"));
            DataRow queryExposeTimeData = bsRmQueryLpnService.queryExposeTimeData(checkParams);
            // With no start_date the exposure stays at 00:00:00. Otherwise elapsed seconds are
            // (now − start) / 1000; for example, a start 2.5 hours ago gives 9000 seconds, passed
            // to convertToHourMinutesSecond.
            Date startDate = queryExposeTimeData.getDate("start_date");
            String exposeTime = "00:00:00";
            if(startDate != null){
                long currentTime =  serverDateTime.getTime();
                long srDate = startDate.getTime();
                long t1 = (currentTime - srDate) / 1000;
                exposeTime = BsUtils.convertToHourMinutesSecond(t1);
            }
            // In msd_stat 3, the end of the exposure window is the updated_date of the wms_msd_rd
            // row instead of now. Without such a row, or without a start date, the earlier value
            // stands.
            if(3 == dsLpn.getInt("msd_stat")){
                //根据条码查询对应的反潮失效时间
                checkParams.clear();
                checkParams.setLong("check_type", 0L);
                checkParams.setString("model_code", "wms_msd_rd");
                checkParams.setString("lpn_id",dsLpn.getString("lpn_id"));
                DataRow wmsMsdRd = checkHelper.checkData(checkParams);
                if(wmsMsdRd!=null ){
                    if(startDate!=null) {
                        long currentTime =  wmsMsdRd.getDate("updated_date").getTime();
                        long srDate = startDate.getTime();
                        long t1 = (currentTime - srDate) / 1000;
                        exposeTime = BsUtils.convertToHourMinutesSecond(t1);
                    }
                }
            }
            historyInfoComponent.addInfo(messageHelper.get("column.msd_stat"), columnMapHelper.getColumnValueName("msd_stat", dsLpn.getInt("msd_stat")))
                    .addInfo(messageHelper.get("bs.msg.0933"), exposeTime);
        }

        // The location lookup runs only when both store_code and storeloc_code are present; it
        // supplies the rack and sub-area codes, which are shown empty otherwise.
        checkParams.clear();
        DataRow bsStoreloc = null;
        if (dsLpn.existsAndNotNull("store_code") &&  dsLpn.existsAndNotNull("storeloc_code")) {
            checkParams.setLong("check_type", 0l);
            checkParams.setString("model_code", "bs_storeloc");
            checkParams.setString("org_code",params.getString("aorg_code"));
            checkParams.setString("store_code", dsLpn.getString("store_code"));
            checkParams.setString("storeloc_code", dsLpn.getString("storeloc_code"));
            bsStoreloc = checkHelper.checkData(checkParams);
        }

        DataRow bsMtrlSkuHd = null;
        // The SKU name is shown only when this check_type 0 lookup finds a row.
        if (dsLpn.existsAndNotNull("sku_code")) {
            checkParams.setLong("check_type", 0l);
            checkParams.setString("model_code", "bs_mtrl_sku_hd");
            checkParams.setString("org_code",params.getString("aorg_code"));
            checkParams.setString("mtrl_code", dsLpn.getString("mtrl_code"));
            checkParams.setString("sku_code", dsLpn.getString("sku_code"));
            bsMtrlSkuHd = checkHelper.checkData(checkParams);
        }
        historyInfoComponent.addInfo(messageHelper.get("column.mtrl_spcl"), columnMapHelper.getColumnValueName("mtrl_spcl", bsMtrl.getString("mtrl_spcl")))
                .addInfo(messageHelper.get("column.mtrl_lev"), columnMapHelper.getColumnValueName("mtrl_lev", bsMtrl.getString("mtrl_lev")))
                .addInfo(messageHelper.get("column.store_code"), dsLpn.getString("store_code"))
                .addInfo(messageHelper.get("column.storerack_code"), bsStoreloc == null ? "" : bsStoreloc.getString("storerack_code"))
                .addInfo(messageHelper.get("column.storesub_code"), bsStoreloc == null ? "" : bsStoreloc.getString("storesub_code"))
                .addInfo(messageHelper.get("column.storeloc_code"), dsLpn.getString("storeloc_code"))
                .addInfo(messageHelper.get("column.lpn_lock_type"), columnMapHelper.getColumnValueName("lpn_lock_type", dsLpn.getString("lpn_lock_type")))
                .addInfo(messageHelper.get("column.sku_code"), dsLpn.getString("sku_code"))

                .addInfo(messageHelper.get("column.sku_name"), bsMtrlSkuHd == null ? "" : bsMtrlSkuHd.getString("sku_name")) ;

        //校验检验 info["Is_lock"]='Y'
        if(infoMap != null){
            if(infoMap.existsAndNotNull("is_lock") && "y".equals(infoMap.getString("is_lock"))){
                String outQcDate = infoMap.existsAndNotNull("ts_lock_date")?formatHelper.formatDateTime(infoMap.getDate("ts_lock_date")):"";
                historyInfoComponent.addInfo(messageHelper.get("bs.msg.0795"), messageHelper.get("common.ui.true"))
                        .addInfo(messageHelper.get("column.ts_code"), infoMap.getString("ts_code"))
                        .addInfo(messageHelper.get("bs.msg.0797"), outQcDate);
            }
        }

        //(qm3)不为空
        if(qm3 != null && qm3.existsAndNotEmpty("mrb_code")){
            historyInfoComponent.addInfo(messageHelper.get("bs.msg.0798"), messageHelper.get("common.ui.true"))
                    .addInfo(messageHelper.get("column.mrb_code"), qm3.getString("mrb_code"))
                    .addInfo(messageHelper.get("column.mrb_rs"), columnMapHelper.getColumnValueName("mrb_rs", qm3.getString("mrb_rs")));
        }

        historyInfoComponent.addInfo(messageHelper.get("column.is_scrap"), columnMapHelper.getColumnValueName("is_scrap", dsLpn.getString("is_scrap")))
                .addInfo(messageHelper.get("column.is_return"), columnMapHelper.getColumnValueName("is_return", dsLpn.getString("is_return")));

        // Two layouts follow. The is_useup y branch shows dates, maker, customer and SR timeline
        // data. The else branch adds moisture remaining times, the sp_stat timers, inspection
        // flags and order references on top of similar fields.
        if("y".equals(dsLpn.getString("is_useup"))){
            String mfDate = dsLpn.existsAndNotNull("mf_date")?formatHelper.formatDateTime(dsLpn.getDate("mf_date")):"";
            String expDate = dsLpn.existsAndNotNull("exp_date")?formatHelper.formatDateTime(dsLpn.getDate("exp_date")):"";
            String roDate = m1.existsAndNotNull("ro_date")?formatHelper.formatDateTime(m1.getDate("ro_date")):"";
            historyInfoComponent.addInfo(messageHelper.get("column.mf_date"), mfDate)
                    .addInfo(messageHelper.get("column.mf_code"), dsLpn.getString("mf_code"))
                    .addInfo(messageHelper.get("column.mf_mtrl_code"), dsLpn.getString("mf_mtrl_code"))
                    .addInfo(messageHelper.get("column.exp_date"), expDate)
                    .addInfo(messageHelper.get("column.ro_date"), roDate)
                    .addInfo(messageHelper.get("column.cust_code"), dsLpn.getString("cust_code"))
                    .addInfo(messageHelper.get("column.cust_mtrl_code"), dsLpn.getString("cust_mtrl_code"))
                    .addInfo(messageHelper.get("column.mtrl_name"), bsMtrl.getString("mtrl_name"))
                    .addInfo(messageHelper.get("column.mtrl_desc"), bsMtrl.getString("mtrl_desc"))
                    .addInfo(messageHelper.get("column.is_sts_qc"), columnMapHelper.getColumnValueName("is_sts_qc", qm4 != null?qm4.getString("is_sts_qc"):"n"));
            // For mtrl_spcl 2 or 3, the reheat count comes from wms_sr_stats, or zero when there
            // is no stats row, and the SR timeline is rebuilt from every m4 row.
            if (2 == bsMtrl.getInt("mtrl_spcl") || 3 == bsMtrl.getInt("mtrl_spcl")) {
                checkParams.clear();
                checkParams.setLong("check_type", 0l);
                checkParams.setString("model_code", "wms_sr_stats");
                checkParams.setString("lpn_id", dsLpn.getString("lpn_id"));
                checkParams.setString("org_code",params.getString("aorg_code"));
                DataRow wmsSrStats = checkHelper.checkData(checkParams);
                BigDecimal hwNums = wmsSrStats == null ? BigDecimal.ZERO : wmsSrStats.getNumeric("hw_nums");
                String rewarmStart = null;
                String rewarmEnd = null;
                String stirStart = null;
                String stirEnd = null;
                String isOpen = null;
                BigDecimal stickTest = null;
                String isUse = null;
                String isFreeze = null;
                String isCheck = null;
                String useUp = null;
                String isReturn = "n";
                // [  SR品序号：1-回温开始 ，2-回温结束，3-搅拌开始，4-搅拌结束,5-开封 6-粘度  7-使用, 8-冷冻, 9-检查,10-用完,11-归还 ]
                for(DataRow row : m4s.getRows()){
                    if(1 == row.getInt("sr_stat")){
                        rewarmStart = row.existsAndNotNull("sr_date")?formatHelper.formatDateTime(row.getDate("sr_date")):"";
                        continue;
                    }
                    if(2 == row.getInt("sr_stat")){
                        rewarmEnd = row.existsAndNotNull("sr_date")?formatHelper.formatDateTime(row.getDate("sr_date")):"";
                        continue;
                    }
                    if(3 == row.getInt("sr_stat")){
                        stirStart = row.existsAndNotNull("sr_date")?formatHelper.formatDateTime(row.getDate("sr_date")):"";
                        continue;
                    }
                    if(4 == row.getInt("sr_stat")){
                        stirEnd = row.existsAndNotNull("sr_date")?formatHelper.formatDateTime(row.getDate("sr_date")):"";
                        continue;
                    }
                    if(5 == row.getInt("sr_stat")){
                        isOpen = row.existsAndNotNull("sr_date")?formatHelper.formatDateTime(row.getDate("sr_date")):"";
                        continue;
                    }
                    if(6 == row.getInt("sr_stat")){
                        stickTest = row.getNumeric("vi_value");
                        continue;
                    }
                    if(7 == row.getInt("sr_stat")){
                        isUse = row.existsAndNotNull("sr_date")?formatHelper.formatDateTime(row.getDate("sr_date")):"";
                        continue;
                    }
                    if(8 == row.getInt("sr_stat")){
                        isFreeze = row.existsAndNotNull("sr_date")?formatHelper.formatDateTime(row.getDate("sr_date")):"";
                        continue;
                    }
                    if(9 == row.getInt("sr_stat")){
                        isCheck = row.existsAndNotNull("sr_date")?formatHelper.formatDateTime(row.getDate("sr_date")):"";
                        continue;
                    }
                    if(10 == row.getInt("sr_stat")){
                        useUp = row.existsAndNotNull("sr_date")?formatHelper.formatDateTime(row.getDate("sr_date")):"";
                        continue;
                    }
                    if(11 == row.getInt("sr_stat")){
                        isReturn = "y";
                    }
                }

                // The stage labels come from the sr_stat display names, and the return value is
                // shown through the is_eam_rtn mapping of y or n.
                historyInfoComponent.addInfo(columnMapHelper.getColumnValueName("sr_stat",1), rewarmStart)
                        .addInfo(columnMapHelper.getColumnValueName("sr_stat",2), rewarmEnd)
                        .addInfo(columnMapHelper.getColumnValueName("sr_stat",3), stirStart)
                        .addInfo(columnMapHelper.getColumnValueName("sr_stat",4), stirEnd)
                        .addInfo(columnMapHelper.getColumnValueName("sr_stat",5), isOpen)
                        .addInfo(columnMapHelper.getColumnValueName("sr_stat",6), stickTest)
                        .addInfo(columnMapHelper.getColumnValueName("sr_stat",7), isUse)
                        .addInfo(columnMapHelper.getColumnValueName("sr_stat",8), isFreeze)
                        .addInfo(columnMapHelper.getColumnValueName("sr_stat",9), isCheck)
                        .addInfo(columnMapHelper.getColumnValueName("sr_stat",10), useUp)
                        .addInfo(columnMapHelper.getColumnValueName("sr_stat",11), columnMapHelper.getColumnValueName("is_eam_rtn",isReturn))
                        .addInfo(messageHelper.get("bs.msg.0911"), hwNums);
            }
            //获取组合料条码明细档
            String getBsComplexMtrl = "select global_id,org_code,complex_mtrl_code,mtrl_code,seq,prod_code,board_qty,remark from bs_complex_mtrl where org_code =:org_code and complex_mtrl_code=:complex_mtrl_code";
            checkParams.clear();
            checkParams.setString("org_code", params.getString("aorg_code"));
            checkParams.setString("complex_mtrl_code", dsLpn.getString("mtrl_code"));
            if(masterDaoHelper.hasData(getBsComplexMtrl, checkParams)){
                DataTable bsComplexMtrl = masterDaoHelper.select(getBsComplexMtrl, checkParams);
                historyInfoComponent.addInfo(messageHelper.get("bs.msg.0913"), null);
                for (DataRow row : bsComplexMtrl.getRows()) {
                    historyInfoComponent.addInfo(row.getString("mtrl_code"), NumberUtils.multiply(dsLpn.getNumeric("lpn_qty"), row.getInt("board_qty")));
                }
            }
        }else{
            // Moisture remaining-time lines appear only when the material is MSD-managed and
            // msd_stat is not 0.
            if ("y".equals(bsMtrl.getString("is_msd")) && 0 != dsLpn.getInt("msd_stat")) { //（物料主档的）湿敏管理 =[Y(是)]
                // msd_stat 2 with a moisture box code in m3 uses the box path. Every other case
                // uses the exposure query from the rmQueryLpn service.
                if (2 == dsLpn.getInt("msd_stat") && m3 != null && m3.existsAndNotNull("msd_bx_code")) { //2：使用模盒
                    //查询模盒
                    checkParams.clear();
                    checkParams.setLong("check_type",1L);
                    checkParams.setString("model_code","bs_dev");
                    checkParams.setString("dev_code",m3.getString("msd_bx_code"));
                    checkParams.setString("org_code",params.getString("aorg_code"));
                    // The box device is looked up to get its msd_bx_te, which together with the
                    // material's MSD size and level codes selects the bs_msd_be allowance row.
                    DataRow bsDev = checkHelper.checkData(checkParams);
                    //获取物料湿敏分级车间分配主档(bs_mtrl_msd)
                    checkParams.clear();
                    checkParams.setLong("check_type", 1L);
                    checkParams.setString("model_code", "bs_mtrl_msd");
                    checkParams.setString("mtrl_code", dsLpn.getString("mtrl_code"));
                    checkParams.setString("org_code",params.getString("aorg_code"));
                    DataRow bsMtrlMsd = checkHelper.checkData(checkParams);
                    //获取湿敏防潮箱记录档(bs_msd_be)
                    String getMsdBeTm = "select global_id,org_code,msd_be_id,msd_si_code,msd_lv_code,msd_bx_te,msd_be_tm,is_valid,remark from bs_msd_be where org_code=:org_code and msd_si_code=:msd_si_code and msd_lv_code=:msd_lv_code and msd_bx_te=:msd_bx_te";
                    checkParams.clear();
                    checkParams.setString("org_code", params.getString("aorg_code"));
                    checkParams.setString("msd_si_code", bsMtrlMsd.getString("msd_si_code"));
                    checkParams.setString("msd_lv_code", bsMtrlMsd.getString("msd_lv_code"));
                    checkParams.setNumeric("msd_bx_te", bsDev.getNumeric("msd_bx_te"));
                    DataRow msdBeTmRow = masterDaoHelper.selectOne(getMsdBeTm, checkParams);
                    String btimeHkTimes = "";
                    String msdBeTm = "";
                    String btimeReTimes = "";
                    // m3's btime must be present, since it is read with no null check. The elapsed
                    // time since btime is measured against a fresh server time.
                    long beginBtime = m3.getDate("btime").getTime();
                    long currentTime = masterDaoHelper.getServerDateTime().getTime();
                    btimeHkTimes = BsUtils.convertToHourMinutesSecond((currentTime - beginBtime)/1000);
                    if(msdBeTmRow != null){
                        // The allowance is stored in hours and multiplied by 3600; for example,
                        // 168 hours gives 604800 seconds.
                        BigDecimal msdBeTm1 = NumberUtils.multiply(msdBeTmRow.getNumeric("msd_be_tm"), 3600);
                        long value = msdBeTm1.longValue();
                        msdBeTm = BsUtils.convertToHourMinutesSecond(value);
                    }

                    // msdBeTm is non-empty only when msdBeTmRow was found, which is why msdBeTmRow
                    // can be read again inside this block.
                    if(!btimeHkTimes.isEmpty() && !msdBeTm.isEmpty()) {//如果湿敏出真空发起时间和湿敏防潮箱记录，不空时，则计算剩余可用时间
                        BigDecimal msdBeTm1 = NumberUtils.multiply(msdBeTmRow.getNumeric("msd_be_tm"), 3600);
                        long value = msdBeTm1.longValue();
                        // Remaining seconds are the allowance minus elapsed; for example, 604800 −
                        // 86400 = 518400. Zero or less shows 00:00:00.
                        long useTime = value - (currentTime - beginBtime)/1000;
                        btimeReTimes = useTime > 0 ? BsUtils.convertToHourMinutesSecond((useTime)) : "00:00:00";
                    }

                    historyInfoComponent.addInfo(messageHelper.get("column.msd_bx_code"), m3.getString("msd_bx_code"))
                            .addInfo(messageHelper.get("bs.msg.0915"), btimeHkTimes )
                            .addInfo(messageHelper.get("bs.msg.0916"),  msdBeTm)
                            .addInfo(messageHelper.get("bs.msg.0917"),  btimeReTimes);
                } else {
                    //获取物料湿敏分级车间分配主档(bs_mtrl_msd)
                    checkParams.clear();
                    checkParams.setLong("check_type", 1L);
                    checkParams.setString("model_code", "bs_mtrl_msd");
                    checkParams.setString("mtrl_code", dsLpn.getString("mtrl_code"));
                    checkParams.setString("org_code",params.getString("aorg_code"));
                    DataRow bsMsdLv = checkHelper.checkData(checkParams);

                    //查询已经暴露时间
                    checkParams.clear();
                    checkParams.setString("aorg_code",params.getString("aorg_code"));
                    checkParams.setString("alpn_id",dsLpn.getString("lpn_id"));
                    checkParams.setString("amsd_lv_code",bsMsdLv.getString("msd_lv_code"));
                    DataRow queryExposeTimeData = bsRmQueryLpnService.queryExposeTimeData(checkParams);
                    //剩余时间
                    String remainderTimes = "00:00:00";
                    // With a start date, the service's remainder_times string is shown as is;
                    // without one, the remainder stays at 00:00:00.
                    Date startDate = queryExposeTimeData.getDate("start_date");
                    if (startDate != null) {
                        remainderTimes = queryExposeTimeData.getString("remainder_times");
                    }
                    //湿敏状态为3时，使用反潮时间计算剩余时间
                    if (3 == dsLpn.getInt("msd_stat")) {
                        //根据条码查询对应的反潮失效时间
                        checkParams.clear();
                        checkParams.setLong("check_type", 0L);
                        checkParams.setString("model_code", "wms_msd_rd");
                        checkParams.setString("lpn_id", dsLpn.getString("lpn_id"));
                        DataRow wmsMsdRd = checkHelper.checkData(checkParams);
                        if(wmsMsdRd != null){
                            if(startDate != null){
                                long currentTime = wmsMsdRd.getDate("updated_date").getTime();
                                long srDate = startDate.getTime();
                                long t1 = (currentTime - srDate) / 1000;
                                // In msd_stat 3, elapsed time ends at the wms_msd_rd update, and
                                // msd_ex_rtm_date is reduced by those seconds. For example, 259200
                                // − 3600 = 255600; zero or less shows 00:00:00.
                                long l = NumberUtils.subtract(queryExposeTimeData.getNumeric("msd_ex_rtm_date"), t1).longValue();
                                remainderTimes = l > 0 ? BsUtils.convertToHourMinutesSecond((l)) : "00:00:00";
                            }
                        }
                    }
                    historyInfoComponent.addInfo(messageHelper.get("bs.msg.0918"), queryExposeTimeData.getString("start_time"))
                            .addInfo(messageHelper.get("bs.msg.0921"), queryExposeTimeData.getString("msd_ex_rtm"))
                            .addInfo(messageHelper.get("bs.msg.0922"),remainderTimes);
                }
            }

            //物料特殊类别 = 2 或 3
            if (2 == bsMtrl.getInt("mtrl_spcl") || 3 == bsMtrl.getInt("mtrl_spcl")) {
                historyInfoComponent.addInfo(messageHelper.get("column.sp_stat"), columnMapHelper.getColumnValueName("sp_stat", dsLpn.getInt("sp_stat")));
                //获取物料特殊资讯档
                checkParams.clear();
                checkParams.setLong("check_type", 1L);
                checkParams.setString("model_code", "bs_mtrl_sr");
                checkParams.setString("mtrl_code", dsLpn.getString("mtrl_code"));
                checkParams.setString("org_code",params.getString("aorg_code"));
                DataRow bsMtrlSr = checkHelper.checkData(checkParams);
                if(1 == dsLpn.getInt("sp_stat")){
                    // temp_dpart is in hours; for example, 4 gives 14400 seconds of required
                    // rewarm.
                    long tempDpart1 = NumberUtils.multiply(bsMtrlSr.getNumeric("temp_dpart"), 3600).longValue();
                    String exposeTime = "00:00:00";
                    DataRow dataM4 = null;
                    // The timer starts from the last sr_stat 1 row in list order. With no such
                    // row, elapsed stays 00:00:00 and the remainder 00:00:00.
                    for(DataRow row : m4s.getRows()){
                        if(1 == row.getInt("sr_stat")){
                            dataM4 = row;
                        }
                    }
                    //物料最小需要回温时间
                    String tempDpart = BsUtils.convertToHourMinutesSecond(tempDpart1);
                    String remainderTimes = "00:00:00";
                    if(dataM4 != null){
                        //当前时间
                        long currentTime = serverDateTime.getTime();
                        long srDate = dataM4.getDate("sr_date").getTime();
                        long t1 = (currentTime - srDate) / 1000;
                        exposeTime = BsUtils.convertToHourMinutesSecond(t1);

                        long t2 = tempDpart1 - t1;
                        //剩余时间
                        remainderTimes = t2 > 0 ? BsUtils.convertToHourMinutesSecond((t2)):tempDpart;
                    }
                    historyInfoComponent.addInfo(messageHelper.get("bs.msg.0924"),  exposeTime)
                            .addInfo(messageHelper.get("bs.msg.0925"), tempDpart)
                            .addInfo(messageHelper.get("bs.msg.0926"),  remainderTimes);
                }else if(3 == dsLpn.getInt("sp_stat")){
                    // stir_dpart is in minutes; for example, 5 gives 300 seconds. Unlike rewarm,
                    // an exhausted stir remainder falls back to 00:00:00; 120 seconds elapsed
                    // leaves 180.
                    long tempDpart1 = NumberUtils.multiply(bsMtrlSr.getNumeric("stir_dpart"), 60).longValue();
                    String startTime = "00:00:00";
                    //物料最小需要搅拌时间
                    String tempDpart = BsUtils.convertToHourMinutesSecond(tempDpart1);;
                    //剩余搅拌时间
                    String remainderTimes = "00:00:00";
                    DataRow dataM4 = null;
                    for(DataRow row : m4s.getRows()){
                        if(3 == row.getInt("sr_stat")){
                            dataM4 = row;
                        }
                    }
                    if(dataM4 != null){
                        //当前时间
                        long currentTime = serverDateTime.getTime();
                        long srDate = dataM4.getDate("sr_date").getTime();
                        long t1 = (currentTime - srDate) / 1000;
                        startTime = BsUtils.convertToHourMinutesSecond(t1);

                        long t2 = tempDpart1 - t1;
                        remainderTimes = t2 > 0 ? BsUtils.convertToHourMinutesSecond((t2)):remainderTimes;
                    }
                    historyInfoComponent.addInfo(messageHelper.get("bs.msg.0927"), startTime)
                            .addInfo(messageHelper.get("bs.msg.0928"), tempDpart)
                            .addInfo(messageHelper.get("bs.msg.0929"), remainderTimes);
                }
                //获取物料特殊状态档
                checkParams.clear();
                checkParams.setLong("check_type", 0L);
                checkParams.setString("model_code", "wms_sr_stats");
                checkParams.setString("lpn_id", dsLpn.getString("lpn_id"));
                checkParams.setString("org_code",params.getString("aorg_code"));
                DataRow wmsSrStats = checkHelper.checkData(checkParams);

                //开封时间
                String exposeTime = "00:00:00";
                //物料开封后可用时间
                long tempDpart1 = NumberUtils.multiply(bsMtrlSr.getNumeric("open_dpart"), 3600).longValue();
                String tempDpart = BsUtils.convertToHourMinutesSecond(tempDpart1);;
                //剩余使用时间
                String remainderTimes = tempDpart;
                if(wmsSrStats != null){
                    if(wmsSrStats.isNotNull("open_sdate")){
                        //开封时长(minute)
                        Date startDate = wmsSrStats.getDate("open_sdate");
                        long openDparts = wmsSrStats.getLong("open_dparts") * 60;
                        //当前时间
                        long currentTime =  serverDateTime.getTime();
                        long srDate = startDate.getTime();
                        // Open time adds the stored open_dparts minutes to the time since
                        // open_sdate. For example, 30 minutes stored plus 1 hour since opening
                        // gives 5400 seconds; against 86400 allowed that leaves 81000. An
                        // exhausted remainder shows the full allowance.
                        long t1 = (currentTime - srDate) / 1000 + openDparts;
                        exposeTime = BsUtils.convertToHourMinutesSecond(t1);

                        long t2 = tempDpart1 - t1;
                        //剩余时间
                        remainderTimes = t2 > 0 ? BsUtils.convertToHourMinutesSecond((t2)):tempDpart;
                    }
                }

                // Here a missing stats row shows a null reheat count, whereas the is_useup branch
                // shows zero.
                historyInfoComponent.addInfo(messageHelper.get("column.hw_nums"), wmsSrStats == null ? null : wmsSrStats.getNumeric("hw_nums"))
                        .addInfo(messageHelper.get("bs.msg.0933"), exposeTime)
                        .addInfo(messageHelper.get("bs.msg.0931"), tempDpart)
                        .addInfo(messageHelper.get("bs.msg.0932"), remainderTimes);
            }

            //未发货：查询RC是否管理标志
            if(2 != dsLpn.getInt("loc_stat")){
                if("y".equals(dsLpn.getString("is_rc"))){
                    historyInfoComponent.addInfo(messageHelper.get("column.is_rc"), columnMapHelper.getColumnValueName("is_rc", dsLpn.getString("is_rc")))
                            .addInfo(messageHelper.get("column.rc_type"), columnMapHelper.getColumnValueName("rc_type", 0));
                }else{
                    historyInfoComponent.addInfo(messageHelper.get("column.is_rc"), columnMapHelper.getColumnValueName("is_rc", "n"));
                }
            }else{
                historyInfoComponent.addInfo(messageHelper.get("column.is_rc"), columnMapHelper.getColumnValueName("is_rc", "n"));
            }
            //校验组织
            checkParams.clear();
            // An ims_org check on aorg_code runs here; its returned row is not read.
            checkParams.setLong("check_type", 1l);
            checkParams.setString("model_code", "ims_org");
            checkParams.setString("org_code",params.getString("aorg_code"));
            checkHelper.checkData(checkParams);
            //规格描述、客户物料代码
            historyInfoComponent.addInfo(messageHelper.get("column.mf_date"), dsLpn.existsAndNotNull("mf_date")?formatHelper.formatDateTime(dsLpn.getDate("mf_date")):"")
                    .addInfo(messageHelper.get("column.mf_code"), dsLpn.getString("mf_code"))
                    .addInfo(messageHelper.get("column.mf_mtrl_code"), dsLpn.getString("mf_mtrl_code"))
                    .addInfo(messageHelper.get("column.exp_date"), dsLpn.existsAndNotNull("exp_date")?formatHelper.formatDateTime(dsLpn.getDate("exp_date")):"")
                    .addInfo(messageHelper.get("column.ro_date"), m1.existsAndNotNull("ro_date")?formatHelper.formatDateTime(m1.getDate("ro_date")):"")
                    .addInfo(messageHelper.get("column.cust_code"), dsLpn.getString("cust_code"))
                    .addInfo(messageHelper.get("column.cust_mtrl_code"), dsLpn.getString("cust_mtrl_code"))
                    .addInfo(messageHelper.get("column.ro_code"), m1.existsAndNotNull("ro_code")?m1.getString("ro_code"):"")
                    .addInfo(messageHelper.get("column.po_code"), dsLpn.getString("po_code"))
                    .addInfo(messageHelper.get("column.asn"), dsLpn.getString("asn"))
                    .addInfo(messageHelper.get("column.cl_code"), qm5 != null ? qm5.getString("cl_code"):"")
                    .addInfo(messageHelper.get("column.ext_lpn"), dsLpn.getString("ext_lpn"))
                    .addInfo(messageHelper.get("column.review_times"), dsLpn.getLong("review_times"))
                    .addInfo(messageHelper.get("column.mtrl_name"), bsMtrl.getString("mtrl_name"))
                    .addInfo(messageHelper.get("column.mtrl_desc"), bsMtrl.getString("mtrl_desc"))
                    .addInfo(messageHelper.get("column.is_sts_qc"), qm4 != null ?  columnMapHelper.getColumnValueName("is_sts_qc", qm4.getString("is_sts_qc")) : columnMapHelper.getColumnValueName("is_sts_qc", "n"));
            //物料特殊类别 = 2 或 3
            if (2 == bsMtrl.getInt("mtrl_spcl") || 3 == bsMtrl.getInt("mtrl_spcl")) {
                //获取物料特殊状态档
                checkParams.clear();
                checkParams.setLong("check_type", 0L);
                checkParams.setString("model_code", "wms_sr_stats");
                checkParams.setString("lpn_id", dsLpn.getString("lpn_id"));
                checkParams.setString("org_code",params.getString("aorg_code"));
                DataRow wmsSrStats = checkHelper.checkData(checkParams);

                BigDecimal hwNums = wmsSrStats == null ? BigDecimal.ZERO : wmsSrStats.getNumeric("hw_nums");
                String rewarmStart = null;
                String rewarmEnd = null;
                String stirStart = null;
                String stirEnd = null;
                String isOpen = null;
                BigDecimal stickTest = null;
                String isUse = null;
                String isFreeze = null;
                String isCheck = null;
                String useUp = null;
                String isReturn = "n";
                // [  SR品序号：1-回温开始 ，2-回温结束，3-搅拌开始，4-搅拌结束,5-开封 6-粘度  7-使用, 8-冷冻, 9-检查,10-用完,11-归还 ]
                for(DataRow row : m4s.getRows()){
                    if(1 == row.getInt("sr_stat")){
                        rewarmStart = row.existsAndNotNull("sr_date")?formatHelper.formatDateTime(row.getDate("sr_date")):"";
                        continue;
                    }
                    if(2 == row.getInt("sr_stat")){
                        rewarmEnd = row.existsAndNotNull("sr_date")?formatHelper.formatDateTime(row.getDate("sr_date")):"";
                        continue;
                    }
                    if(3 == row.getInt("sr_stat")){
                        stirStart = row.existsAndNotNull("sr_date")?formatHelper.formatDateTime(row.getDate("sr_date")):"";
                        continue;
                    }
                    if(4 == row.getInt("sr_stat")){
                        stirEnd = row.existsAndNotNull("sr_date")?formatHelper.formatDateTime(row.getDate("sr_date")):"";
                        continue;
                    }
                    if(5 == row.getInt("sr_stat")){
                        isOpen = row.existsAndNotNull("sr_date")?formatHelper.formatDateTime(row.getDate("sr_date")):"";
                        continue;
                    }
                    if(6 == row.getInt("sr_stat")){
                        stickTest = row.getNumeric("vi_value");
                        continue;
                    }
                    if(7 == row.getInt("sr_stat")){
                        isUse = row.existsAndNotNull("sr_date")?formatHelper.formatDateTime(row.getDate("sr_date")):"";
                        continue;
                    }
                    if(8 == row.getInt("sr_stat")){
                        isFreeze = row.existsAndNotNull("sr_date")?formatHelper.formatDateTime(row.getDate("sr_date")):"";
                        continue;
                    }
                    if(9 == row.getInt("sr_stat")){
                        isCheck = row.existsAndNotNull("sr_date")?formatHelper.formatDateTime(row.getDate("sr_date")):"";
                        continue;
                    }
                    if(10 == row.getInt("sr_stat")){
                        useUp = row.existsAndNotNull("sr_date")?formatHelper.formatDateTime(row.getDate("sr_date")):"";
                        continue;
                    }
                    if(11 == row.getInt("sr_stat")){
                        isReturn = "y";
                    }
                }

                historyInfoComponent.addInfo(columnMapHelper.getColumnValueName("sr_stat",1), rewarmStart)
                        .addInfo(columnMapHelper.getColumnValueName("sr_stat",2), rewarmEnd)
                        .addInfo(columnMapHelper.getColumnValueName("sr_stat",3), stirStart)
                        .addInfo(columnMapHelper.getColumnValueName("sr_stat",4), stirEnd)
                        .addInfo(columnMapHelper.getColumnValueName("sr_stat",5), isOpen)
                        .addInfo(columnMapHelper.getColumnValueName("sr_stat",6), stickTest)
                        .addInfo(columnMapHelper.getColumnValueName("sr_stat",7), isUse)
                        .addInfo(columnMapHelper.getColumnValueName("sr_stat",8), isFreeze)
                        .addInfo(columnMapHelper.getColumnValueName("sr_stat",9), isCheck)
                        .addInfo(columnMapHelper.getColumnValueName("sr_stat",10), useUp)
                        .addInfo(columnMapHelper.getColumnValueName("sr_stat",11), columnMapHelper.getColumnValueName("is_eam_rtn",isReturn))
                        .addInfo(messageHelper.get("bs.msg.0911"), hwNums);
            }

            //获取组合料条码明细档
            String getBsComplexMtrl = "select global_id,org_code,complex_mtrl_code,mtrl_code,seq,prod_code,board_qty,remark from bs_complex_mtrl where org_code =:org_code and complex_mtrl_code=:complex_mtrl_code";
            checkParams.clear();
            checkParams.setString("org_code", params.getString("aorg_code"));
            checkParams.setString("complex_mtrl_code", dsLpn.getString("mtrl_code"));
            if(masterDaoHelper.hasData(getBsComplexMtrl, checkParams)){
                DataTable bsComplexMtrl = masterDaoHelper.select(getBsComplexMtrl, checkParams);
                historyInfoComponent.addInfo(messageHelper.get("bs.msg.0913"), null);
                for (DataRow row : bsComplexMtrl.getRows()) {
                    historyInfoComponent.addInfo(row.getString("mtrl_code"), NumberUtils.multiply(dsLpn.getNumeric("lpn_qty"), row.getInt("board_qty")));
                }
            }
        }
        // Heat and cast details are added only when stock_lpn_mas is present and non-empty; this
        // key is not removed below.
        if (params.existsAndNotEmpty("stock_lpn_mas")) {
            DataRow row =params.getObject("stock_lpn_mas", DataRow.class);
            historyInfoComponent.addInfo(messageHelper.getColumn("heat_code"), row.getString("heat_code"))
                    .addInfo(messageHelper.getColumn("heat_lotno"),  row.getString("heat_lotno"))
                    .addInfo(messageHelper.getColumn("cast_no"), row.getString("cast_no"))
                    .addInfo(messageHelper.getColumn("frgd_lotno"), row.getString("frgd_lotno"));
        }
        //清除map数据
        params.remove("info_map", "ds_sn","mes1", "m1", "m3", "m4", "m5", "qm3", "qm4" ,"qm5", "ds_lpn");

    }

    /**
     * Renders a receipt-order LPN (info 2) from the m1 row, which is required and is read as
     * DataRowImpl. The material and receipt header are looked up with check_type 1 and read
     * directly. The customer, supplier and SKU names are looked up only when their codes are
     * present. Results from the ds_mrb, ds_qc or ds_cfm rows take the place of the plain LPN
     * quantity lines, and incoming-inspection and lock details are added when found.
     */
    private void printLpnInfoByTwo(DataRow params, InfoComponent historyInfoComponent) {
        DataRowImpl m1 = params.getObject("m1", DataRowImpl.class);
        // The receipt LPN becomes the reprint candidate checked by setTempDataForPrint.
        params.setString("print_lpn", m1.getString("lpn"));

        DataRow checkParams = DataRowImpl.create();
        //获取物料主档信息
        checkParams.clear();
        checkParams.setLong("check_type", 1L);
        checkParams.setString("model_code", "bs_mtrl");
        checkParams.setString("org_code",params.getString("aorg_code"));
        checkParams.setString("mtrl_code", m1.getString("mtrl_code"));
        DataRow bsMtrl = checkHelper.checkData(checkParams);
        //获取采购單主單档信息(wms_ro_hd)
        checkParams.clear();
        checkParams.setLong("check_type", 1L);
        checkParams.setString("model_code", "wms_ro_hd");
        checkParams.setString("org_code",params.getString("aorg_code"));
        checkParams.setString("ro_code", m1.getString("ro_code"));
        DataRow wmsRoHd = checkHelper.checkData(checkParams);
        //获取客户主档信息(bs_cust)
        DataRow bsCust = null;
        if(wmsRoHd.existsAndNotEmpty("cust_code")){
            // Passes the receipt header row itself as the lookup parameters, so the customer
            // lookup is keyed by whatever that row holds.
            bsCust = checkHelper.checkData("bs_cust", wmsRoHd, 0L);
        }
        //获取供应商主档信息（bs_sup）
        DataRow bsSup = null;
        if(wmsRoHd.existsAndNotEmpty("sup_code")){
            bsSup = checkHelper.checkData("bs_sup", wmsRoHd, 0L);
        }
        //获取物料sku主档信息(bs_mtrl_sku_hd)
        DataRow bsMtrlSkuHd = null;
        if(m1.existsAndNotNull("sku_code")){
            checkParams.setLong("check_type", 0l);
            checkParams.setString("model_code", "bs_mtrl_sku_hd");
            checkParams.setString("org_code",params.getString("aorg_code"));
            checkParams.setString("mtrl_code", m1.getString("mtrl_code"));
            checkParams.setString("sku_code", m1.getString("sku_code"));
            bsMtrlSkuHd = checkHelper.checkData(checkParams);
        }

        historyInfoComponent.addInfo(messageHelper.get("column.ro_code"), m1.getString("ro_code"))
                .addInfo(messageHelper.get("column.seq"), m1.getString("seq"))
                .addInfo(messageHelper.get("column.sub_seq"), m1.getString("sub_seq"))
                .addInfo(messageHelper.get("column.ro_type_code"), wmsRoHd.getString("ro_type_code"))
                .addInfo(messageHelper.get("column.cust_code"), wmsRoHd.getString("cust_code"))
                .addInfo(messageHelper.get("column.cust_name"), bsCust == null ? "" : bsCust.getString("cust_name"))
                .addInfo(messageHelper.get("column.sup_code"), wmsRoHd.getString("sup_code"))
                .addInfo(messageHelper.get("column.sup_name"), bsSup == null ? "" : bsSup.getString("sup_name"))
                .addInfo(messageHelper.get("column.asn"), wmsRoHd.getString("asn"))
                .addInfo(messageHelper.get("column.po_code"), m1.getString("po_code"));
        // The LPN, external LPN, quantity and store lines appear only for a non-split LPN with
        // none of ds_mrb, ds_qc or ds_cfm, because each of those blocks adds its own LPN and
        // quantity lines.
        if(!Objects.equals(params.getString("is_split_lpn"), "y") && params.notExistsOrIsEmpty("ds_mrb") && params.notExistsOrIsEmpty("ds_qc") && params.notExistsOrIsEmpty("ds_cfm")) {
            historyInfoComponent.addInfo(messageHelper.get("column.lpn"), m1.getString("lpn"));
            historyInfoComponent.addInfo(messageHelper.get("column.ext_lpn"), m1.getString("ext_lpn"));
            historyInfoComponent.addInfo(messageHelper.get("column.lpn_qty"), m1.getNumeric("lpn_qty"));
            historyInfoComponent.addInfo(messageHelper.get("column.store_code"), m1.getString("in_store_code"));
        }
        historyInfoComponent.addInfo(messageHelper.get("column.mtrl_code"), m1.getString("mtrl_code"))
                .addInfo(messageHelper.get("column.mtrl_spcl"), columnMapHelper.getColumnValueName("mtrl_spcl", bsMtrl.getString("mtrl_spcl")))
                .addInfo(messageHelper.get("column.mtrl_name"), bsMtrl.getString("mtrl_name"))
                .addInfo(messageHelper.get("column.mtrl_desc"), bsMtrl.getString("mtrl_desc"))
                .addInfo(messageHelper.get("column.mtrl_lev"), columnMapHelper.getColumnValueName("mtrl_lev", bsMtrl.getString("mtrl_lev")))
                .addInfo(messageHelper.get("column.sku_code"), m1.getString("sku_code"))
                .addInfo(messageHelper.get("column.sku_name"), bsMtrlSkuHd == null ? "" : bsMtrlSkuHd.getString("sku_name")) ;
        historyInfoComponent.addInfo(messageHelper.get("column.lotno"), m1.getString("lotno"))
                .addInfo(messageHelper.get("column.erp_lotno"), m1.getString("erp_lotno"))
                .addInfo(messageHelper.get("column.dc"), m1.getString("dc"))
                .addInfo(messageHelper.get("column.mf_code"), m1.getString("mf_code"))
                .addInfo(messageHelper.get("column.mf_mtrl_code"), m1.getString("mf_mtrl_code"))
                .addInfo(messageHelper.get("column.mf_date"), m1.existsAndNotNull("mf_date")?formatHelper.formatDateTime(m1.getDate("mf_date")):"")
                .addInfo(messageHelper.get("column.cust_mtrl_code"), m1.getString("cust_mtrl_code"))
                .addInfo(messageHelper.get("column.sup_mtrl_code"), m1.getString("sup_mtrl_code"))
                .addInfo(messageHelper.get("column.rma_code"), m1.getString("rma_code"))
                .addInfo(messageHelper.get("column.country_code"), m1.getString("country_code"))
                .addInfo(messageHelper.get("column.ro_lpn_stat"), columnMapHelper.getColumnValueName("ro_lpn_stat",m1.getString("ro_lpn_stat")))
                .addInfo(messageHelper.get("column.ro_date"), m1.existsAndNotNull("ro_date")?formatHelper.formatDateTime(m1.getDate("ro_date")):"")
                .addInfo(messageHelper.get("column.ro_user"), m1.getString("ro_user"))
                .addInfo(messageHelper.get("column.srqc_by"), m1.getString("srqc_by"))
                .addInfo(messageHelper.get("column.srqc_date"), m1.existsAndNotNull("srqc_date")?formatHelper.formatDateTime(m1.getDate("srqc_date")):"")
                .addInfo(messageHelper.get("column.scan_mode"), columnMapHelper.getColumnValueName("scan_mode",m1.getString("scan_mode")));
        // The du_code line is left out for split LPNs.
        if(!Objects.equals(params.getString("is_split_lpn"), "y")) {
            historyInfoComponent.addInfo(messageHelper.get("column.du_code"), m1.getString("du_code"));
        }
        historyInfoComponent.addInfo(messageHelper.get("column.prt_md_code"), m1.getString("prt_md_code"));
        // At most one result block is shown, in the order MRB, then QC, then confirmation; for
        // example, with both ds_qc and ds_cfm present, only the QC lines appear.
        if (params.existsAndNotEmpty("ds_mrb")) {
            DataRow dsMrb = params.getObject("ds_mrb", DataRow.class);
            historyInfoComponent.addInfo(messageHelper.get("column.mrb_code"), dsMrb.getString("mrb_code"))
                    .addInfo(messageHelper.get("column.mrb_rs"), columnMapHelper.getColumnValueName("mrb_rs",dsMrb.getString("mrb_rs")))
                    .addInfo(messageHelper.get("column.lpn"), dsMrb.getString("lpn"))
                    .addInfo(messageHelper.get("column.lpn_qty"), dsMrb.getNumeric("lpn_qty"))
                    .addInfo(messageHelper.get("column.clscrap_qty"), dsMrb.getNumeric("clscrap_qty"));
        } else if (params.notExistsOrIsEmpty("ds_mrb") && params.existsAndNotEmpty("ds_qc")) {
            DataRow dsQc = params.getObject("ds_qc", DataRow.class);
            historyInfoComponent.addInfo(messageHelper.get("column.cl_code"), dsQc.getString("cl_code"))
                    .addInfo(messageHelper.get("column.cl_stat"), columnMapHelper.getColumnValueName("cl_stat",dsQc.getString("cl_stat")))
                    .addInfo(messageHelper.get("column.lpn"), dsQc.getString("lpn"))
                    .addInfo(messageHelper.get("column.lpn_rs"), columnMapHelper.getColumnValueName("cl_rs",dsQc.getString("lpn_rs")))
                    .addInfo(messageHelper.get("column.lpn_qty"), dsQc.getNumeric("lpn_qty"))
                    .addInfo(messageHelper.get("column.scrap_qty"), dsQc.getNumeric("scrap_qty"));
        } else if (params.notExistsOrIsEmpty("ds_mrb") && params.notExistsOrIsEmpty("ds_qc") &&  params.existsAndNotEmpty("ds_cfm")) {
            DataRow dsCfm = params.getObject("ds_cfm", DataRow.class);
            historyInfoComponent.addInfo(messageHelper.get("column.scfm_code"), dsCfm.getString("scfm_code"))
                    .addInfo(messageHelper.get("column.lpn"), dsCfm.getString("lpn"))
                    .addInfo(messageHelper.get("column.lpn_qty"), dsCfm.getNumeric("lpn_qty"))
                    .addInfo(messageHelper.get("column.qcdeal_qty"), dsCfm.getNumeric("qcdeal_qty"))
                    .addInfo(messageHelper.get("column.qc_scfm_stat"), columnMapHelper.getColumnValueName("qc_scfm_stat",dsCfm.getString("qc_scfm_stat")))
                    .addInfo(messageHelper.get("column.qlty_stat"), columnMapHelper.getColumnValueName("qlty_stat",dsCfm.getString("qlty_stat")))
                    .addInfo(messageHelper.get("column.store_code"), dsCfm.getString("store_code"))
                    .addInfo(messageHelper.get("column.ext_lpn"), dsCfm.getString("ext_lpn"));
        }
        //获取物料对应的进货检验单
        checkParams.clear();
        // The inspection-code search takes a-prefixed keys built from m1 and the receipt header's
        // supplier.
        checkParams.setString("aorg_code", params.getString("aorg_code"));
        checkParams.setString("amtrl_code", m1.getString("mtrl_code"));
        checkParams.setString("asup_code", wmsRoHd.getString("sup_code"));
        checkParams.setString("amf_code", m1.getString("mf_code"));
        checkParams.setString("alotno", m1.getString("lotno"));
        checkParams.setString("adc", m1.getString("dc"));
        List<DataRowImpl> mtrlRcCodeDataSet = bsRcService.bsGetMtrlRcCodeDataSet(checkParams);
        if (mtrlRcCodeDataSet != null && !mtrlRcCodeDataSet.isEmpty()) {
            // Only the first matching inspection code is used; its bs_rc row supplies rc_code and
            // rc_type, and is_rc is shown as y.
            DataRow bsRcRow = mtrlRcCodeDataSet.get(0);
            //获取进货检验资料档(bs_rc)
            checkParams.clear();
            checkParams.setLong("check_type", 1L);
            checkParams.setString("model_code", "bs_rc");
            checkParams.setString("org_code",params.getString("aorg_code"));
            checkParams.setString("rc_code", bsRcRow.getString("rc_code"));
            DataRow bsRc = checkHelper.checkData(checkParams);
            historyInfoComponent.addInfo(messageHelper.get("column.is_rc"), columnMapHelper.getColumnValueName("is_rc", "y"))
                    .addInfo(messageHelper.get("column.rc_code"), bsRc.getString("rc_code"))
                    .addInfo(messageHelper.get("column.rc_type"), columnMapHelper.getColumnValueName("rc_type", bsRc.getInt("rc_type")));
        }
        //获取收货物料明细的仓库
        String getWmsRoMtrlDt = "select store_code from wms_ro_mtrl_dt where ro_code=:ro_code and org_code=:org_code and mtrl_code=:mtrl_code";
        checkParams.clear();
        checkParams.setString("ro_code", m1.getString("ro_code"));
        checkParams.setString("mtrl_code", m1.getString("mtrl_code"));
        checkParams.setString("org_code",params.getString("aorg_code"));
        DataRow wmsRoMtrlDt = masterDaoHelper.selectOne(getWmsRoMtrlDt, checkParams);
        if(wmsRoMtrlDt != null){
            checkParams.clear();
            checkParams.setString("org_code", params.getString("aorg_code"));
            checkParams.setString("mtrl_code",m1.getString("mtrl_code"));
            checkParams.setString("store_code", wmsRoMtrlDt.getString("store_code"));
            if (params.existsAndNotEmpty("ds_cfm") ){
                DataRow dsCfm = params.getObject("ds_cfm", DataRow.class);
                checkParams.setString("store_code", dsCfm.getString("store_code"));
            }
            if(m1.existsAndNotEmpty("cust_code")) {
                checkParams.setString("cust_code", m1.getString("cust_code"));
            }
            if(m1.existsAndNotEmpty("sku_code")) {
                checkParams.setString("sku_code", m1.getString("sku_code"));
            }
            DataRow mtrlLockInfoForRo = bsService.getMtrlLockInfoForRo(checkParams);
            // The lock result is read directly; the lock lines appear only when is_lock is y, with
            // an empty date string when ts_lock_date is missing.
            if("y".equals(mtrlLockInfoForRo.getString("is_lock"))){
                String tsLockDate = mtrlLockInfoForRo.existsAndNotNull("ts_lock_date")?formatHelper.formatDateTime(mtrlLockInfoForRo.getDate("ts_lock_date")):"";
                historyInfoComponent.addInfo(messageHelper.get("bs.msg.0795"), messageHelper.get("common.ui.true"))
                        .addInfo(messageHelper.get("column.ts_code"), mtrlLockInfoForRo.getString("ts_code"))
                        .addInfo(messageHelper.get("bs.msg.0797"), tsLockDate);
            }
        }
        // Heat and cast details appear only when ro_lpn_mas is present and non-empty.
        if (params.existsAndNotEmpty("ro_lpn_mas")) {
            DataRow row =params.getObject("ro_lpn_mas", DataRow.class);
            historyInfoComponent.addInfo(messageHelper.getColumn("heat_code"), row.getString("heat_code"))
                    .addInfo(messageHelper.getColumn("heat_lotno"),  row.getString("heat_lotno"))
                    .addInfo(messageHelper.getColumn("cast_no"), row.getString("cast_no"))
                    .addInfo(messageHelper.getColumn("frgd_lotno"), row.getString("frgd_lotno"));
        }

    }

    /**
     * Renders an outer or packaging LPN (info 3) from ds_lpn_out. When present, ds_ext rows carry
     * a flg that drives the abnormal-material flag and the location status line. The remaining
     * lines come straight from ds_lpn_out with coded values mapped to names.
     */
    private void printLpnInfoByThree(DataRow params, InfoComponent historyInfoComponent) {
        //获取{ds_lpn_out}
        DataRow dsLpn = (DataRow) params.getObject("ds_lpn_out", DataRowImpl.class);
        params.setString("print_lpn", dsLpn.getString("lpn"));
        //获取{ds_ext}
        DataTable dsExt = new DataTable();
        if(params.existsAndNotNull("ds_ext")){
            dsExt = params.getObject("ds_ext", DataTable.class);
        }
        //是否有异常物料 等于0（正常就是 0 或 1）
        String caMtrl = messageHelper.get("common.ui.false");
        // Any row whose flg is neither 0 nor 1 marks the LPN as having abnormal material; for
        // example, flags [0,1,3] give true.
        for(DataRow row : dsExt.getRows()){
            if(!(row.getInt("flg") == 0 || row.getInt("flg") == 1)){
                caMtrl = messageHelper.get("common.ui.true");
                break;
            }
        }

        historyInfoComponent.addInfo(messageHelper.get("column.lpn"), dsLpn.getString("lpn"))
                .addInfo(messageHelper.get("column.lpn_type"), columnMapHelper.getColumnValueName("lpn_type", dsLpn.getInt("lpn_type")))
                .addInfo(messageHelper.get("bs.msg.0934"), caMtrl);
        // With lpn_loc_stat 1, the first row whose flg is 1 to 4 decides a single status line, and
        // a flg of 1 also shows that row's store. Rows with flg 0 or other values are passed over;
        // for example, [0,2,1] shows only the flg 2 message.
        if(1 == dsLpn.getInt("lpn_loc_stat") ){//lpn 条码状态 =1
            for(DataRow row : dsExt.getRows()){
                if(row.getInt("flg") == 1){
                    historyInfoComponent.addInfo(messageHelper.get("column.store_code"), row != null ?  row.getString("store_code") : "");
                    historyInfoComponent.addInfo(messageHelper.get("bs.msg.2216"), messageHelper.get("bs.msg.2217"));
                    break;
                }else if (row.getInt("flg") == 2) {
                    historyInfoComponent.addInfo(messageHelper.get("bs.msg.2216"), messageHelper.get("bs.msg.2218"));
                    break;
                }
                else if (row.getInt("flg") == 3){
                    historyInfoComponent.addInfo(messageHelper.get("bs.msg.2216"), messageHelper.get("bs.msg.2219"));
                    break;
                }
                else if (row.getInt("flg") == 4){
                    historyInfoComponent.addInfo(messageHelper.get("bs.msg.2216"), messageHelper.get("bs.msg.2220"));
                    break;
                }
            }
        }

        historyInfoComponent.addInfo(messageHelper.get("column.lpn_crs_type"), columnMapHelper.getColumnValueName("lpn_crs_type", dsLpn.getInt("lpn_crs_type")))
                .addInfo(messageHelper.get("column.lpn_use_type"), columnMapHelper.getColumnValueName("lpn_use_type", dsLpn.getInt("lpn_use_type")))
                .addInfo(messageHelper.get("column.lpn_nest_type"), columnMapHelper.getColumnValueName("lpn_nest_type", dsLpn.getInt("lpn_nest_type")))
                .addInfo(messageHelper.get("column.lpn_loc_stat"), columnMapHelper.getColumnValueName("lpn_loc_stat", dsLpn.getInt("lpn_loc_stat")))
                .addInfo(messageHelper.get("column.lpn_md_code"), dsLpn.getString("lpn_md_code"))
                .addInfo(messageHelper.get("column.lpn_pkg_cap"), dsLpn.getNumeric("lpn_pkg_cap"))
                .addInfo(messageHelper.get("column.lpn_unit_type"), columnMapHelper.getColumnValueName("lpn_unit_type", dsLpn.getInt("lpn_unit_type")))
                .addInfo(messageHelper.get("column.reg_src_type"), columnMapHelper.getColumnValueName("reg_src_type", dsLpn.getInt("reg_src_type")))
                .addInfo(messageHelper.get("column.is_print"), columnMapHelper.getColumnValueName("is_print", dsLpn.getString("is_print")))
                .addInfo(messageHelper.get("column.print_by"), dsLpn.getString("print_by"))
                .addInfo(messageHelper.get("column.print_date"), dsLpn.isNotNull("print_date")?formatHelper.formatDateTime(dsLpn.getDate("print_date")):"")
                .addInfo(messageHelper.get("column.print_cn"), dsLpn.getNumeric("print_cn")) ;
    }

    /**
     * Renders a single packaging-LPN record (info 4) from ds_lpn_out as one flat list of lines,
     * and sets it as the reprint candidate. The supplier name is looked up only when sup_code is
     * non-empty. That lookup is keyed by sup_code alone, with no org code, and an empty name is
     * shown when no row is returned.
     */
    private void printLpnInfoByFour(DataRow params, InfoComponent historyInfoComponent) {
        //获取{ds_lpn_out}
        DataRow dsLpn = (DataRow) params.getObject("ds_lpn_out", DataRowImpl.class);
        params.setString("print_lpn", dsLpn.getString("lpn"));
        DataRow checkParams = DataRowImpl.create();
        checkParams.clear();
        DataRow bsSup = null;
        if(dsLpn.existsAndNotEmpty("sup_code")) {
            checkParams.setLong("check_type", 1L);
            checkParams.setString("model_code", "bs_sup");
            checkParams.setString("sup_code", dsLpn.getString("sup_code"));
            bsSup = checkHelper.checkData(checkParams);
        }
        historyInfoComponent.addInfo(messageHelper.get("column.lpn"), dsLpn.getString("lpn"))
                .addInfo(messageHelper.get("column.lpn_type"), columnMapHelper.getColumnValueName("lpn_type", dsLpn.getInt("lpn_type")))
                .addInfo(messageHelper.get("column.mtrl_code"), dsLpn.getString("mtrl_code"))
                .addInfo(messageHelper.get("column.po_code"), dsLpn.getString("po_code"))
                .addInfo(messageHelper.get("column.sup_code"), dsLpn.getString("sup_code"))
                .addInfo(messageHelper.get("column.sup_name"), bsSup != null ?  bsSup.getString("sup_name"):"")
                .addInfo(messageHelper.get("column.sup_mtrl_code"), dsLpn.getString("sup_mtrl_code"))
                .addInfo(messageHelper.get("column.cust_code"), dsLpn.getString("cust_code"))
                .addInfo(messageHelper.get("column.cust_mtrl_code"), dsLpn.getString("cust_mtrl_code"))
                .addInfo(messageHelper.get("column.mf_code"), dsLpn.getString("mf_code"))
                .addInfo(messageHelper.get("column.mf_mtrl_code"), dsLpn.getString("mf_mtrl_code"))
                .addInfo(messageHelper.get("column.country_code"), dsLpn.getString("country_code"))
                .addInfo(messageHelper.get("column.mf_date"), dsLpn.existsAndNotNull("mf_date")?formatHelper.formatDateTime(dsLpn.getDate("mf_date")):"")
                .addInfo(messageHelper.get("column.dc"), dsLpn.getString("dc"))
                .addInfo(messageHelper.get("column.lotno"), dsLpn.getString("lotno"))
                .addInfo(messageHelper.get("column.mtrl_qtys"), dsLpn.getNumeric("mtrl_qtys"))
                .addInfo(messageHelper.get("column.pack_qty"), dsLpn.getNumeric("pack_qty"))
                .addInfo(messageHelper.get("column.sku_code"), dsLpn.getString("sku_code"))
                .addInfo(messageHelper.get("column.is_print"), columnMapHelper.getColumnValueName("is_print", dsLpn.getString("is_print")))
                .addInfo(messageHelper.get("column.print_by"), dsLpn.getString("print_by"))
                .addInfo(messageHelper.get("column.print_date"), dsLpn.existsAndNotNull("print_date")?formatHelper.formatDateTime(dsLpn.getDate("print_date")):"")
                .addInfo(messageHelper.get("column.print_cn"), dsLpn.getNumeric("print_cn"))
                .addInfo(messageHelper.get("column.used_by"), dsLpn.getString("used_by"))
                .addInfo(messageHelper.get("column.used_date"), dsLpn.existsAndNotNull("used_date")?formatHelper.formatDateTime(dsLpn.getDate("used_date")):"")
                .addInfo(messageHelper.get("column.reg_src_type"), columnMapHelper.getColumnValueName("reg_src_type", dsLpn.getInt("reg_src_type")))
        ;
    }
}
