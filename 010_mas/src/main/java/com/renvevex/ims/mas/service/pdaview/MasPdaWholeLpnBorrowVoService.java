/*
 * Runs a multi-step PDA flow for borrowing a whole LPN. Each request carries the step the client
 * just submitted. getPdaHtmlVoByStepLpnBorrow validates that input through
 * MasWholeLpnBorrowService and then calls one private builder to describe the next screen. Each
 * builder puts form, info, dialog and button components into a PdaHtmlVo, sets its last, current,
 * next and return step names, and writes it into result through PdaUtils.convertToStepVueJsonObj.
 * State between steps lives only in params: the builders read rows such as last_bs_mn_lpn_row,
 * bs_mtrl_row and lpn_whole_tree_table from it, so those keys must be filled by the time each
 * builder runs. The path runs start, select_org_code, scan_lpn, optionally input_main, then
 * input_inventory_qty, then either a save or the SN scanning loop, and after a save it loops back
 * to scan_lpn.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.borrowmanage.MasWholeLpnBorrowService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NotifyComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds no per-request state of its own beyond the two injected helpers, so every call works only
 * on the params and result rows passed in. messageHelper and authorityHelper are not declared here
 * and come from BaseService.
 */
public class MasPdaWholeLpnBorrowVoService extends BaseService {

    /**
     * Performs every check, lookup and save in the flow; this class only calls it in the right
     * order and turns the outcome into screens.
     */
    @Autowired
    private MasWholeLpnBorrowService masWholeLpnBorrowService;

    /**
     * Used only to turn the integer lpn_mp_stat of the scanned LPN row into its display name on
     * the quantity and main item screens.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Step dispatcher for the whole-LPN borrow flow on the PDA. It maps the submitted step to
     * validation and the next screen, and returns result filled with the screen description.
     */
    public DataRow getPdaHtmlVoByStepLpnBorrow(DataRow params, DataRow result) {
        // This is the step the client has just submitted, not the one to show next; the switch
        // below decides the next screen from it.
        String currentStep = PdaUtils.getCurrentStep(params);
        // The try spans the whole dispatch, so a ClientConfirmException from any service check,
        // from save or from a builder is caught in one place.
        try {
            // currentStep must not be null, because a switch on a null String throws
            // NullPointerException. Each case first runs the service check for the input just
            // submitted and only then builds the next screen. A failed check therefore never
            // renders the following step.
            switch (currentStep) {
                // The start step runs no check: it only renders the selection screen, and that
                // screen is submitted back as select_org_code.
                case "start":
                    // 第一步骤
                    this.getPdaHtmlVoByStartStep(params, result);
                    break;
                // select_org_code is the step name of the first screen, so this case handles the
                // submitted organization, order and workstation choices.
                case "select_org_code":
                    // Both service calls run before the scan LPN screen is built. A
                    // ClientConfirmException from either returns a confirm response instead of
                    // that screen.
                    masWholeLpnBorrowService.allMtrlCode(params);
                    // The scan LPN screen built next shows all_mtrl_code from params, so that line
                    // shows whatever the key holds once these two calls have returned.
                    masWholeLpnBorrowService.getBsMoSched(params);
                    this.getPdaHtmlVoByStepScanLpn(params, result);
                    break;
                case "scan_lpn":
                    // 验证当前步骤
                    masWholeLpnBorrowService.checkLpn(params);
                    // With is_select_main set to "y", the main item must be chosen on the
                    // input_main screen before the quantity screen. Any other value goes straight
                    // to the quantity screen.
                    if ("y".equals(params.getString("is_select_main"))) {
                        // 选择主料品
                        this.getPdaHtmlVoByStepInputMain(params, result);
                    } else {
                        // 获取子LPN记录
                        DataTable subLpnTable = masWholeLpnBorrowService.checkIfMesMoLpnMixHasData(params);
                        // The sub LPN table is passed on so that the quantity screen can list the
                        // sub LPNs in a notice; the builder calls isNotEmpty on it, so it must not
                        // be null.
                        this.getPdaHtmlVoByStepInputQty(params, subLpnTable, result);
                    }
                    break;
                // This case is reached only from the main item screen, which submits the chosen
                // main_code; checkSku runs on it before the quantity screen is built.
                case "input_main":
                    // 验证当前步骤
                    masWholeLpnBorrowService.checkSku(params);
                    // 获取子LPN记录
                    DataTable subLpnTable = masWholeLpnBorrowService.checkIfMesMoLpnMixHasData(params);
                    // Same builder as the non-main branch of scan_lpn, so the quantity screen is
                    // the same on both paths except for its last step, which is the step just
                    // submitted (scan_lpn or input_main).
                    this.getPdaHtmlVoByStepInputQty(params, subLpnTable, result);
                    break;
                // The quantity screen names input_inventory_qty as both its current and next step,
                // so every quantity submission lands in this case.
                case "input_inventory_qty":
                    // 验证当前步骤
                    masWholeLpnBorrowService.checkInputQty(params);
                    // Only an explicit "n" goes on to SN scanning. If the flag is missing, empty
                    // or holds any other value, the order is checked and saved right away.
                    if (params.existsAndNotEmpty("is_save") && "n".equals(params.getString("is_save"))) {
                        //扫描SN
                        this.getPdaHtmlVoByStepScanSn(params, result);
                    } else {
                        // checkBeforeSave must run before save. The end screen is built only after
                        // save returns, so a failure in either leaves no success screen.
                        masWholeLpnBorrowService.checkBeforeSave(params);
                        // 保存
                        masWholeLpnBorrowService.save(params);
                        // The end screen reads its summary from the same params that were just
                        // saved, so it shows the submitted values and not values read back from
                        // storage.
                        this.getPdaHtmlVoByStepEnd(params, result);
                    }
                    break;
                // The submitted step is plain scan_sn only while no SN has been scanned yet; after
                // the first scan the name carries a count and falls to the default case.
                case "scan_sn":
                    // 验证当前步骤
                    masWholeLpnBorrowService.checkScanSn(params, 2);
                    // 扫描SN
                    this.getPdaHtmlVoByStepScanSn(params, result);
                    // Both SN paths pass the same literal 2 to checkScanSn, here and in the
                    // default case, so a change to it has to be made in both places.
                    break;
                default:
                    // Any step that is not named above lands here. That includes the step names
                    // built as "scan_sn" plus a count in getPdaHtmlVoByStepScanSn, such as
                    // "scan_sn3". The flag read here is "is_sav". It is a different key from the
                    // "is_save" flag read in the input_inventory_qty branch.
                    if (params.existsAndNotEmpty("is_sav") && "y".equals(params.getString("is_sav"))) {
                        // 验证全部
                        masWholeLpnBorrowService.checkBeforeSave(params);
                        // 保存
                        masWholeLpnBorrowService.save(params);
                        // As in the input_inventory_qty branch, checkBeforeSave then save then the
                        // end screen, so a failure in either call leaves no success screen.
                        this.getPdaHtmlVoByStepEnd(params, result);
                    } else {
                        // Without the save flag, the newly scanned SN is checked and the SN screen
                        // is rebuilt, and its step name then takes the new scanned count.
                        masWholeLpnBorrowService.checkScanSn(params, 2);
                        // 默认扫描SN
                        this.getPdaHtmlVoByStepScanSn(params, result);
                    }
                    break;
            }
            // result is the same object the caller passed in, now filled by one builder; it is
            // returned as well so that the call can be used as an expression.
            return result;
        } catch (ClientConfirmException e) {
            // Only ClientConfirmException is turned into a confirm response. Any other exception
            // from the checks, from save or from screen building propagates to the caller.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }

    /**
     * Builds the success screen after a save. It summarizes what was saved and shows a dialog that
     * closes after 2000 and then jumps back to scan_lpn.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        // 上一次操作信息
        InfoComponent infoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.pl_code_t"), params.getString("pl_code_t"))
                .addInfo(messageHelper.get("column.mo_code_t"), params.getString("mo_code_t"))
                .addInfo(messageHelper.get("column.wp_code_t"), params.getString("wp_code_t"));
        // 有工序信息时
        if (params.existsAndNotEmpty("wu_code_t")) {
            // The workstation selector on the start screen is marked not required, so this line is
            // added only when a value was actually chosen.
            infoComponent.addInfo(messageHelper.get("column.wu_code_t"), params.getString("wu_code_t"));
        }
        // The main code line is always added, also on the path that skipped input_main, in which
        // case it shows whatever main_code holds in params.
        infoComponent.addInfo(messageHelper.get("mes.msg.1886"), params.getString("main_code"));
        // qty is the value from the quantity field on the input_inventory_qty screen, whose input
        // is named qty.
        infoComponent.addInfo(messageHelper.get("column.lpn"), params.getString("lpn"))
                .addInfo(messageHelper.get("column.inventory_qty"), params.getString("qty"))
                .addInfo(messageHelper.get("column.mtrl_code"), params.getString("mtrl_code"))
                .addInfo(messageHelper.get("column.mtrl_name"), params.getString("mtrl_name"))
                .addInfo(messageHelper.get("column.mtrl_desc"), params.getString("mtrl_desc"));
        // 提示框
        DialogComponent successDialog = new DialogComponentHandler()
                .build()
                .setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep("scan_lpn")
                .setCloseTime(2000);
        // After a save the flow restarts at scan_lpn, with select_org_code as the way back. The
        // selections made on the first screen stay in params for the next LPN.
        String lastStep = "select_org_code";
        // nextStep and currentStep are both scan_lpn, so the client is placed on the scan step
        // while the success dialog is showing.
        String nextStep = "scan_lpn";
        // No form is set on this screen, so the dialog's skipToStep to scan_lpn is what moves the
        // operator on once the dialog closes.
        String currentStep = "scan_lpn";
        // Html表单VO
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        // 上一步、本步骤、下一步
        pdaHtmlVo.addStep(lastStep, currentStep, nextStep, lastStep);
        // 添加信息组件
        pdaHtmlVo.addInfoComponent(infoComponent);
        // 弹出框
        pdaHtmlVo.setDialogComponent(successDialog);
        // Fills result with the step names, the summary and the dialog; the returned screen has
        // info and a dialog but no form.
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }

    /**
     * Builds the SN scanning screen. The form submits on enter, and the current quantity is shown
     * alongside the SNs scanned so far.
     */
    private void getPdaHtmlVoByStepScanSn(DataRow params, DataRow result) {
        // 表单
        FormComponent formComponent = new FormComponentHandler().build();
        // Each scan in sn_qrcode submits on enter through submitNextStep, so every SN comes back
        // to the dispatcher under the step name this method sets.
        formComponent
                .setLabel("")//                  <- 表单名称, 为空则不显示
                .setName("lpnForm")//            <- 表单名称
                .setScanForm("y")//              <- 扫描表单
                .addComponent(
                        new TextBoxComponentHandler()
                                .build()
                                .setLabel(messageHelper.getAsFormat("mes.msg.0726"))
                                .setName("sn_qrcode")
                                .setFocus("y")
                                .setTriggerOverride("enter")
                                .setAfterToolBtnFnOverride("submitNextStep")
                );
        // 信息
        InfoComponent qtyComponent = new AppendInfosComponentHandler()
                .build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.inventory_qty"), params.getObject("qty"), "qty");
        // The view object is created before the scanned SN list because that list component is
        // added only when the tree table exists in params.
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        // 已扫描的SN
        List<DataRow> hasScanSnRowList = new ArrayList<>();
        // 是否扫描SN
        if (params.existsAndNotEmpty("lpn_whole_tree_table")) {
            // lpn_whole_tree_table is read only when the key is present and not empty; without it
            // the scanned list stays empty and the step stays plain scan_sn.
            DataTable lpnWholeTreeTable = params.getObject("lpn_whole_tree_table", DataTable.class);

            // Only rows whose has_scan is exactly "y" count as scanned SNs. Other rows in the
            // table are neither shown nor counted.
            hasScanSnRowList = lpnWholeTreeTable.stream()
                    .filter(x -> (x.existsAndNotEmpty("has_scan") && StringUtils.equals(x.getString("has_scan"), "y")))
                    .collect(Collectors.toList());
            // The record list is named recInfo with tag infos; each scanned row adds one line
            // labelled SN whose value is that row's lpn column.
            InfoComponent scanRecInfoComponent = new InfosComponentHandler().build()
                    .setBaseData(messageHelper.get("mes.msg.0728"), "recInfo")
                    .setTag("infos")
                    .setName("recInfo");
            // 已经扫描的SN
            hasScanSnRowList.forEach(sn -> scanRecInfoComponent.addInfo("SN", sn.getString("lpn")));
            // The scanned list is added before the quantity info, so it comes first among the info
            // components of this screen.
            pdaHtmlVo.addInfoComponent(scanRecInfoComponent);
        }
        // These are the step names when nothing has been scanned yet: going back returns to the
        // quantity screen.
        String lastStep = "input_inventory_qty";
        String currentStep = "scan_sn";
        String nextStep = "scan_sn";
        // The SN button is revealed only when at least one SN has been scanned.
        if (hasScanSnRowList.size() > 0) {
            // 有已扫描的SN
            lastStep = PdaUtils.getCurrentStep(params);
            // Once at least one SN has been scanned, the step name carries the count, so three
            // scanned SNs give "scan_sn3". The last step becomes whatever step was just submitted.
            // With none scanned, the step stays "scan_sn" and the last step stays
            // input_inventory_qty.
            currentStep = "scan_sn" + hasScanSnRowList.size();
            // 显示SN按钮
            pdaHtmlVo.addShowButtonComponent("snButton");
        }
        // The return step is set equal to the last step, so both going back and returning lead to
        // the same step.
        pdaHtmlVo.addStep(lastStep, currentStep, nextStep, lastStep);
        pdaHtmlVo.addInfoComponent(qtyComponent);
        pdaHtmlVo.setFormComponent(formComponent);
        // The buttons are only named here; their labels and actions are defined on the start
        // screen, where all of them except nextButton start hidden.
        pdaHtmlVo.addShowButtonComponent("selectWuCodeTButton", "lastButton");
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }

    /**
     * bs_mtrl_row and last_bs_mn_lpn_row must already be in params. Both are dereferenced without
     * a null check. subLpnTable must not be null either.
     */
    private void getPdaHtmlVoByStepInputQty(DataRow params, DataTable subLpnTable, DataRow result) {
        // bs_mtrl_row is used only for its mtrl_name on the info line below.
        DataRow bsMtrlRow = params.getObject("bs_mtrl_row", DataRow.class);

        DataRow lastBsMnLpnRow = params.getObject("last_bs_mn_lpn_row", DataRow.class);
        // remain_qty decides the default quantity: with remain_qty 5 the field is prefilled with
        // 5, and with 0 it stays empty.
        BigDecimal remainQty = lastBsMnLpnRow.getNumeric("remain_qty");

        // 创建表单组件
        FormComponent formComponent = new FormComponentHandler().build();
        // 设置表单基本信息
        formComponent.setBaseData("form", "", "scanForm");
        // 扫描模式
        formComponent.setScanForm("y");
        // 创建数量Component组件
        InputComponent qtyComponent = new NumberComponentHandler().build()
                .setLabel(messageHelper.get("smt.msg.0239"))
                .setName("qty")
                .setFocus("y")
                .setRequire("y")
                .setTriggerOverride("enter")
                .setAfterToolBtnFnOverride("submitNextStep");
        // The quantity is prefilled only when the remaining quantity is above zero. With zero or
        // less, the operator has to type it.
        if (NumberUtils.greater(remainQty, BigDecimal.ZERO)) {
            // 有剩余数量
            qtyComponent.setDefaultValue(remainQty);
        }
        // The quantity input is the only field in this form, and enter on it submits the next step
        // input_inventory_qty.
        formComponent.addComponent(qtyComponent);

        // 弹出框
        DialogComponent notify = null;
        // When sub LPNs exist, their lpn values are joined with commas, for example "L01,L02", and
        // passed with the scanned LPN into the notice text.
        if (subLpnTable.isNotEmpty()) {
            // 存在子LPN
            notify = new NotifyComponentHandler().build();
            String tmp = subLpnTable.stream().map(x -> x.getString("lpn")).collect(Collectors.joining(","));
            // The notice text gets two arguments: the lpn submitted in params and the joined list
            // of sub LPNs; the info below takes its lpn from last_bs_mn_lpn_row instead.
            String msg = messageHelper.getAsFormat("smt.msg.0230", params.getString("lpn"), tmp);
            notify.setMessage(msg);
            // The sub LPN notice stays up for 10000, longer than the 2000 used for the success
            // dialog.
            notify.setCloseTime(10000);
        }
        // 信息描述
        InfoComponent infoComponent = new AppendInfosComponentHandler()
                .build()
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.lpn"), lastBsMnLpnRow.getString("lpn"), "lpn")
                .addInfo(messageHelper.get("column.remain_qty"), remainQty, "remainQty")
                .addInfo(messageHelper.get("column.lpn_mp_stat"), columnMapHelper.getColumnValueName("lpn_mp_stat", lastBsMnLpnRow.getInt("lpn_mp_stat")), "lpnMpStat")
                .addInfo(messageHelper.get("column.mtrl_code"), lastBsMnLpnRow.getString("mtrl_code"), "mtrlCode")
                .addInfo(messageHelper.get("column.mtrl_name"), bsMtrlRow.getString("mtrl_name"), "mtrlName")
                .addInfo(messageHelper.get("mes.msg.1886"), params.getString("main_code"), "mainCode");

        // 上一步骤
        String lastStep = PdaUtils.getCurrentStep(params);
        // 当前步骤
        String currentStep = "input_inventory_qty";
        // 下一步骤
        String nextStep = "input_inventory_qty";
        // The last step is whatever was just submitted, so going back from the quantity screen
        // leads to scan_lpn or input_main depending on the path taken.
        PdaHtmlVo vo = new PdaHtmlVo();
        // The return step equals the last step here, unlike the scan LPN and main item screens,
        // whose return step is select_org_code.
        vo.addStep(lastStep, currentStep, nextStep, lastStep);
        // 添加表单
        vo.setFormComponent(formComponent);
        // 添加信息描述
        vo.addInfoComponent(infoComponent);
        // A dialog is attached only when sub LPNs were found; without them the quantity screen
        // shows no dialog at all.
        if (null != notify) {
            // 设置弹出框
            vo.setDialogComponent(notify);
        }
        // 添加控件
        vo.addShowButtonComponent("lastButton", "selectWuCodeTButton");
        // 转换为Json
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 第二步骤: 扫码LPN条码
     *
     * @param params 接口参数
     * @param result 返回结果
     */
    private void getPdaHtmlVoByStepScanLpn(DataRow params, DataRow result) {
        // 表单
        FormComponent formComponent = new FormComponentHandler().build();
        // The scanned code is submitted under the field name scan_lpn, which matches the step name
        // that the dispatcher's scan_lpn case handles.
        formComponent
                .setLabel("")//                  <- 表单名称, 为空则不显示
                .setName("lpnForm")//            <- 表单名称
                .setScanForm("y")//              <- 扫描表单
                .addComponent(
                        new TextBoxComponentHandler()
                                .build()
                                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.lpnqrcode")))
                                .setName("scan_lpn")
                                .setFocus("y")
                                .setTriggerOverride("enter")
                                .setAfterToolBtnFnOverride("submitNextStep")
                );
        // 信息
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.pl_code_t"), params.getString("pl_code_t"))
                .addInfo(messageHelper.get("column.mo_code_t"), params.getString("mo_code_t"))
                .addInfo(messageHelper.get("column.prod_code"), params.getString("prod_code"))
                .addInfo(messageHelper.get("column.wp_code_t"), params.getString("wp_code_t"));
        // 有工序信息时
        if (params.existsAndNotEmpty("wu_code_t")) {
            // The workstation line is optional for the same reason as on the end screen: its
            // selector on the start screen is not required.
            scanInfoComponent.addInfo(messageHelper.get("column.wu_code_t"), params.getString("wu_code_t"));
        }
        //显示物料
        scanInfoComponent.addInfo(messageHelper.get("smt.msg.0287"), params.getString("all_mtrl_code"));

        // The info lines repeat the first screen's choices so that the operator can check them
        // before scanning; prod_code comes from the hidden text box on that screen.
        PdaHtmlVo vo = new PdaHtmlVo();
        // 返回步骤
        String lastStep = "select_org_code";
        String currentStep = "scan_lpn";
        // The next step named here is input_inventory_qty, but the screen actually shown next is
        // chosen by the dispatcher from is_select_main and may be input_main.
        String nextStep = "input_inventory_qty";
        String returnStep = "select_org_code";
        // Both going back and returning lead to select_org_code, the first screen, so the operator
        // can change the selections.
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // Only the button that jumps back to select_org_code is revealed here; there is no back
        // button on this screen.
        vo.addShowButtonComponent("selectWuCodeTButton");
        // 转换为Json
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the screen for choosing the main item code after an LPN scan. It shows the same LPN
     * details as the quantity screen, without the main code line.
     */
    private void getPdaHtmlVoByStepInputMain(DataRow params, DataRow result) {
        // Html表单VO
        PdaHtmlVo vo = new PdaHtmlVo();
        // 表单
        FormComponent formComponent = new FormComponentHandler().build();
        // The main code selector submits on enter but, unlike the other input fields, sets no
        // submitNextStep action, so nextButton is also shown on this screen.
        formComponent
                .setLabel("")//                  <- 表单名称, 为空则不显示
                .setName("inputMainForm")//          <- 表单名称
                .setScanForm("y")//              <- 扫描表单
                .addComponent(
                        new SelectorBoxComponentHandler()
                                .build()
                                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("column.main_code")))
                                .setName("main_code")
                                .setSelectorCode("bs_mtrl_extend")
                                // 回车确定
                                .setTriggerOverride("enter")
                                .setFocus("y")
                                .setRequire("y")
                );
        // The form is attached again further down together with the info, so both calls pass the
        // same component.
        vo.setFormComponent(formComponent);

        // The same rows as on the quantity screen are dereferenced without a null check, so
        // last_bs_mn_lpn_row and bs_mtrl_row must already be in params.
        DataRow lastBsMnLpnRow = params.getObject("last_bs_mn_lpn_row", DataRow.class);
        // remain_qty is only shown here; no default value is set from it, unlike on the quantity
        // screen.
        BigDecimal remainQty = lastBsMnLpnRow.getNumeric("remain_qty");
        DataRow bsMtrlRow = params.getObject("bs_mtrl_row", DataRow.class);
        // 信息描述
        InfoComponent infoComponent = new AppendInfosComponentHandler()
                .build()
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.lpn"), lastBsMnLpnRow.getString("lpn"), "lpn")
                .addInfo(messageHelper.get("column.remain_qty"), remainQty, "remainQty")
                .addInfo(messageHelper.get("column.lpn_mp_stat"), columnMapHelper.getColumnValueName("lpn_mp_stat", lastBsMnLpnRow.getInt("lpn_mp_stat")), "lpnMpStat")
                .addInfo(messageHelper.get("column.mtrl_code"), lastBsMnLpnRow.getString("mtrl_code"), "mtrlCode")
                .addInfo(messageHelper.get("column.mtrl_name"), bsMtrlRow.getString("mtrl_name"), "mtrlName");

        // Going back leads to scan_lpn and returning leads to select_org_code, and the submission
        // comes back to the dispatcher as input_main.
        String lastStep = "scan_lpn";
        String currentStep = "input_main";
        String nextStep = "input_inventory_qty";
        String returnStep = "select_org_code";
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(infoComponent);

        // This is the only later screen that reveals nextButton together with the back button and
        // the button that jumps to select_org_code.
        vo.addShowButtonComponent("selectWuCodeTButton", "nextButton", "lastButton");
        // 转换为Json
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 第一步骤: 选择组织/工单/工位/...
     *
     * @param params 接口参数
     * @param result 返回结果
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // 表单
        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setLabel("")
                .setName("selectOrgForm")
                .addComponent(
                        new SelectorBoxComponentHandler()
                                .build()
                                .setLabel(messageHelper.get("column.org_code"))
                                .setName("org_code")
                                .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                                .setSelectorCode("ims_org")
                )
                .addComponent(
                        new SelectorBoxComponentHandler()
                                .build()
                                .setLabel(messageHelper.get("column.mes_ph_code_t"))
                                .setName("ph_code_t")
                                .setSelectorCode("bs_phase")
                )
                .addComponent(
                        new SelectorBoxComponentHandler()
                                .build()
                                .setLabel(messageHelper.get("column.pl_code_t"))
                                .setName("pl_code_t")
                                .setSelectorCode("bs_pl")
                                .setRequire("n")
                )
                .addComponent(
                        new SelectorBoxComponentHandler()
                                .build()
                                .setLabel(messageHelper.get("column.mo_code_t"))
                                .setName("mo_code_t")
                                .setSelectorCode("bs_mo")
                )
                .addComponent(
                        new TextBoxComponentHandler()
                                .build()
                                .setLabel(messageHelper.get("column.prod_code"))

                                .setName("prod_code")
                                .setHide("y")
                )
                .addComponent(
                        new SelectorBoxComponentHandler()
                                .build()
                                .setLabel(messageHelper.get("column.wp_code_t"))
                                .setName("wp_code_t")
                                .setSelectorCode("bs_wp_mo")
                )
                .addComponent(
                        new SelectorBoxComponentHandler()
                                .build()
                                .setLabel(messageHelper.get("column.wu_code_t"))
                                .setName("wu_code_t")
                                .setRequire("n")
                                .setSelectorCode("bs_wu")
                )
                .addComponent(
                        new TextBoxComponentHandler()
                                .build()
                                .setLabel(messageHelper.get("mes.msg.0716"))
                                .setName("scan_lpn_find_wu_code_t")
                                .setRequire("n")
                                .setTrigger("enter")
                                .setFocus("y")
                )
                // 添加清空功能项
                .addClearComponent("scan_lpn_find_wu_code_t");
        // On the first screen, last step, current step and return step are all select_org_code,
        // and only the next step moves on to scan_lpn.
        PdaHtmlVo vo = new PdaHtmlVo();
        // 当前步骤
        String currentStep = "select_org_code";
        // The next step names scan_lpn, but the submission is handled by the dispatcher's
        // select_org_code case, which runs allMtrlCode and getBsMoSched before building the scan
        // screen.
        String nextStep = "scan_lpn";
        // Last, current and return steps are all select_org_code, so back and return on this
        // screen stay on this screen.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        // The buttons added next are the full set for the flow; later screens reveal some of them
        // by name through addShowButtonComponent. Only nextButton starts visible, and
        // selectWuCodeTButton jumps back to select_org_code when clicked.
        vo.setFormComponent(formComponent);
        // 下一步按钮
        vo.addButtonComponent(new ButtonComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                .setName("nextButton")
                .setHide("n"))
                // 返回开始按钮
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.selectorg"))
                        .setName("returnButton")
                        .setHide("y"))
                // 上一步
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.laststep"))
                        .setName("lastButton")
                        .setHide("y"))
                // 带出工序
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("mes.msg.0725"))
                        .setName("selectWuCodeTButton")
                        .setTrigger("click")
                        .setAfterToolBtnFn("skipToStep")
                        .setSkipToStep("select_org_code")
                        .setHide("y"))
                // 扫描SN
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("mes.msg.0727"))
                        .setName("snButton")
                        .setHide("y"));
        // 转换为Json
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

}
