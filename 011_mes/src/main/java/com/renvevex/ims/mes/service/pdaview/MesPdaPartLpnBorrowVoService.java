/*
 * Drives a step-by-step handheld (PDA) screen that splits part of an LPN. One public dispatcher
 * reads the current step name from the request and runs the checks or the save for that step on
 * the two borrow services. It then builds the next screen with one of the private builders. Each
 * builder fills a PdaHtmlVo with a form, info panels, an optional dialog, visible buttons and
 * last/current/next/return step names, then writes it into result through
 * PdaUtils.convertToStepVueJsonObj. Values pass between steps only in the params row: builders
 * read keys this class never sets (last_bs_mn_lpn_row, bs_mtrl_row, lpn_whole_tree_table,
 * old_bs_lpn_stock), so they rely on earlier calls or requests having put them there. The usual
 * path is start, select_org_code, scan_lpn, optionally input_main, then input_inventory_qty,
 * followed by either a direct save or SN scanning and a new LPN scan before the save.
 */
package com.renvevex.ims.mes.service.pdaview;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.common.service.mes.borrowmanage.MesPartLpnBorrowService;
import com.renvevex.ims.common.service.mes.borrowmanage.MesWholeLpnBorrowService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NotifyComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * PDA page steps for splitting part of an LPN.
 */
public class MesPdaPartLpnBorrowVoService extends BaseService {

    /**
     * Checks shared with the whole-LPN flow, used at several steps: order lookups, and LPN, SKU,
     * quantity and SN checks.
     */
    @Autowired
    private MesWholeLpnBorrowService mesWholeLpnBorrowService;

    /**
     * Part-split checks, print template lookup, save, and the local parameter lookup that gives
     * the default split mode on the start screen.
     */
    @Autowired
    private MesPartLpnBorrowService mesPartLpnBorrowService;

    /**
     * Turns the numeric lpn_mp_stat code into its display name on the quantity and main item
     * screens.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Read once on the start screen, for org parameter bsp007, which decides whether split_mode is
     * locked.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Handles every request of this screen by dispatching on the step name. Each branch runs its
     * checks before any save or screen build, so a check that throws stops the later calls. A
     * ClientConfirmException from any branch is turned into a confirm view by
     * PdaUtils.convertToConfirmVoDefault, which is returned in place of result; other exceptions
     * propagate. Step names without a case, such as the numbered scan_sn1 or scan_sn2 that the SN
     * screen produces, fall to default.
     */
    public DataRow getPdaHtmlVoByStepLpnBorrow(DataRow params, DataRow result){
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            switch (currentStep) {
                case "start": {
                    // The first request only builds the org, order and split mode form; nothing is
                    // checked yet.
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                }
                case "select_org_code": {
                    // Both lookups run before the scan screen is built, because that screen reads
                    // org, line, order and all_mtrl_code values from params.
                    mesWholeLpnBorrowService.allMtrlCode(params);
                    mesWholeLpnBorrowService.getBsMoSched(params);

                    getPdaHtmlVoByStepScanLpn(params, result);
                    break;
                }
                case "scan_lpn": {
                    // Once the LPN check passes, is_select_main equal to "y" leads to the main
                    // item screen. Any other value, including a missing one, goes straight to the
                    // quantity screen.
                    mesWholeLpnBorrowService.checkLpn(params);
                    //the main item has to be chosen before the quantity can be entered
                    if ("y".equals(params.getString("is_select_main"))) {
                        getPdaHtmlVoByStepInputMain(params, result);
                        break;
                    } else {
                        // The returned table lists mixed sub-LPNs; the quantity screen shows them
                        // in a notify dialog when the table is not empty.
                        DataTable subLpnTable = mesWholeLpnBorrowService.checkIfMesMoLpnMixHasData(params);
                        getPdaHtmlVoByStepInputQty(params, subLpnTable, result);
                    }
                    break;
                }
                case "input_main": {
                    // Validates the chosen main_code, then continues exactly as scan_lpn does for
                    // a non-main LPN.
                    mesWholeLpnBorrowService.checkSku(params);
                    DataTable subLpnTable = mesWholeLpnBorrowService.checkIfMesMoLpnMixHasData(params);
                    getPdaHtmlVoByStepInputQty(params, subLpnTable, result);
                    break;
                }
                case "input_inventory_qty": {
                    // After the part-split quantity check there are three exits, tried in order:
                    // SN scanning, the new LPN scan, or a save in this same request.
                    mesPartLpnBorrowService.checkInputQty(params);

                    // A step value of scan_sn in params is tested before the split mode, so it
                    // sends the user to SN scanning even in modes 1 and 2.
                    if (params.existsAndNotEmpty("step") && "scan_sn".equals(params.getString("step"))) {
                        getPdaHtmlVoByStepScanSn(params, result);
                        break;
                    }
                    //check whether a new lpn has to be scanned
                    if (isNeedToScanNewLpnWithSplitMode(params)) {
                        // Modes other than 1 and 2, or no mode at all, save later in the
                        // scan_new_lpn case once a new LPN has been scanned.
                        getPdaHtmlVoByStepScanNewLpn(params, result);
                        break;
                    }
                    // Modes 1 and 2 recheck the LPN and quantity and save here. getPrintTemp runs
                    // before save, and the end screen's print data reads print_temp_code from
                    // params.
                    mesWholeLpnBorrowService.checkLpn(params);
                    mesWholeLpnBorrowService.checkInputQty(params);

                    mesPartLpnBorrowService.getPrintTemp(params);

                    mesPartLpnBorrowService.save(params);

                    getPdaHtmlVoByStepEnd(params, result);
                    break;
                }
                case "scan_sn": {
                    // The new LPN button ends SN scanning; checkIsNotScanSn runs before moving on
                    // to the new LPN scan.
                    if (params.existsAndNotEmpty("new_lpn_button") && "y".equals(params.getString("new_lpn_button"))) {
                        mesPartLpnBorrowService.checkIsNotScanSn(params);
                        getPdaHtmlVoByStepScanNewLpn(params, result);
                        break;
                    }
                    // Without the button, the scanned code is checked with checkScanSn(params, 1),
                    // and the SN screen is rebuilt from the rows of lpn_whole_tree_table marked
                    // has_scan.
                    mesWholeLpnBorrowService.checkScanSn(params,1);

                    getPdaHtmlVoByStepScanSn(params, result);
                    break;
                }
                case "scan_new_lpn": {
                    // The save for flows that needed a new LPN: final checks, print template,
                    // save, then the end screen, which shows new_lpn and prints according to split
                    // mode.
                    mesPartLpnBorrowService.checkBeforeSave(params);

                    mesPartLpnBorrowService.getPrintTemp(params);

                    mesPartLpnBorrowService.save(params);

                    getPdaHtmlVoByStepEnd(params, result);
                    break;
                }
                default: {
                    // Reached from the numbered SN steps. When the new LPN button is pressed,
                    // modes 3 and 4 still go to the new LPN scan, while any other mode saves here.
                    // Example: mode 2 at step scan_sn1 runs checkIsNotScanSn, checkLpn,
                    // checkInputQty, getPrintTemp and save, then shows the end screen.
                    if (params.existsAndNotEmpty("new_lpn_button") && "y".equals(params.getString("new_lpn_button"))) {
                        mesPartLpnBorrowService.checkIsNotScanSn(params);

                        if (params.getInt("split_mode") == 3 || params.getInt("split_mode") == 4) {
                            getPdaHtmlVoByStepScanNewLpn(params, result);
                            break;
                        }
                        mesWholeLpnBorrowService.checkLpn(params);
                        mesWholeLpnBorrowService.checkInputQty(params);

                        mesPartLpnBorrowService.getPrintTemp(params);

                        mesPartLpnBorrowService.save(params);
                        getPdaHtmlVoByStepEnd(params, result);
                        break;
                    }
                    // Without the button another SN is checked; the rebuilt screen's step name
                    // then carries the new count.
                    mesWholeLpnBorrowService.checkScanSn(params,1);

                    getPdaHtmlVoByStepScanSn(params, result);
                    break;
                }

            }
        } catch (ClientConfirmException e) {
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
        return result;
    }


    /**
     * Scan the new lpn.
     */
    private void getPdaHtmlVoByStepScanNewLpn(DataRow params, DataRow result) {
        // Builds the new LPN scan screen: one text box named scan_new_lpn that submits on enter,
        // the entered qty, and the SNs already marked as scanned.
        PdaHtmlVo vo = new PdaHtmlVo();

        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("lpnForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("wms.msg.1260")))
                        .setName("scan_new_lpn").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

        //scan info
        InfoComponent qtyComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");

        // qty is left out when it is missing or empty, so the panel can be added with no lines.
        if(params.existsAndNotEmpty("qty")) {
            qtyComponent.addInfo(messageHelper.get("smt.msg.0288"), params.getNumeric("qty"),"qty");
        }

        vo.addInfoComponent(qtyComponent);

        if(params.existsAndNotEmpty("lpn_whole_tree_table")){
            //SNs scanned so far
            DataTable lpnWholeTreeTable = params.getObject("lpn_whole_tree_table", DataTable.class);

            // Only rows whose has_scan is exactly "y" count; rows with a missing, empty or other
            // value are skipped.
            List<DataRow> hasScanSnRowList = lpnWholeTreeTable.stream().filter(x-> x.existsAndNotEmpty("has_scan") && StringUtils.equals(x.getString("has_scan"), "y")).collect(Collectors.toList());

            InfoComponent scanRecInfoComponent = new InfosComponentHandler().build().setBaseData(messageHelper.get("mes.msg.0728"), "recInfo").setTag("infos").setName("recInfo");
            hasScanSnRowList.forEach(sn -> {
                // Each scanned row adds one line labelled SN that shows that row's lpn value.
                scanRecInfoComponent.addInfo("SN", sn.getString("lpn"));
            });

            vo.addInfoComponent(scanRecInfoComponent);
        }

        // The back step depends on where the user came from: a step value of scan_sn returns to SN
        // scanning, otherwise back to the quantity step.
        String lastStep = "input_inventory_qty";
        if (params.existsAndNotEmpty("step") && "scan_sn".equals(params.getString("step"))) {
            lastStep = "scan_sn";
        }

        // Current and next are both scan_new_lpn, so the submitted new LPN reaches the dispatcher
        // case that saves.
        String currentStep = "scan_new_lpn";
        String nextStep = "scan_new_lpn";
        String returnStep = "select_org_code";
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        vo.setFormComponent(formComponent);

        // Only the org selection and back buttons are listed as shown on this screen.
        vo.addShowButtonComponent("selectOrgButton", "lastButton");

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Operation finished.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result){
        //show the info of the finished operation
        InfoComponent infoComponent = new InfosComponentHandler()
                .build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.pl_code_t"), params.getString("pl_code_t"))
                .addInfo(messageHelper.get("column.mo_code_t"), params.getString("mo_code_t"))
                .addInfo(messageHelper.get("column.wp_code_t"), params.getString("wp_code_t"))
                ;

        // The work unit line appears only when one was chosen, since wu_code_t is not required on
        // the start form.
        if(params.existsAndNotEmpty("wu_code_t")) {
            infoComponent.addInfo(messageHelper.get("column.wu_code_t"), params.getString("wu_code_t"));
        }

        // Split modes 1, 2 and 3 each get their own label; any other value, including 4, shows the
        // fourth label.
        infoComponent.addInfo(messageHelper.get("mes.msg.1886"), params.getString("main_code"))
                .addInfo(messageHelper.get("mes.msg.1879"),
                            (1 == params.getInt("split_mode")) ? messageHelper.get("mes.msg.1880"): (2 == params.getInt("split_mode")) ? messageHelper.get("mes.msg.1881") : (3 ==  params.getInt("split_mode"))? messageHelper.get("mes.msg.1882") : messageHelper.get("mes.msg.1883"))
                .addInfo(messageHelper.get("mes.msg.1807"), params.getString("lpn"))
                .addInfo(messageHelper.get("common.ui.pda.newlpn"), params.getString("new_lpn"))
                .addInfo(messageHelper.get("smt.msg.0288"), params.getString("qty"))
                .addInfo(messageHelper.get("column.mtrl_code"), params.getString("mtrl_code"))
                .addInfo(messageHelper.get("column.mtrl_name"), params.getString("mtrl_name"))
                .addInfo(messageHelper.get("column.mtrl_desc"), params.getString("mtrl_desc"))
        ;

        // Success dialog with setCloseTime(2000) whose callback skips to scan_lpn, so the next LPN
        // scan starts without choosing the org again.
        DialogComponent successDialog = new DialogComponentHandler()
                .build()
                .setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep("scan_lpn")
                .setCloseTime(2000);

        //attach the data needed for printing
        setReprintData(successDialog, params);

        // The step recorded is scan_lpn, with select_org_code as both the back and the return
        // step, matching the dialog's skip target.
        String lastStep = "select_org_code";
        String nextStep = "scan_lpn";
        String currentStep = "scan_lpn";

        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        pdaHtmlVo.addStep(lastStep,currentStep,nextStep,lastStep);
        pdaHtmlVo.addInfoComponent(infoComponent);
        pdaHtmlVo.setDialogComponent(successDialog);

        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }

    /**
     * Set the print data on the dialog.
     */
    private void setReprintData(DialogComponent dialogComponent, DataRow params) {
        // Mode 3 returns before old_bs_lpn_stock is read, so no print data and no pda_print
        // callback are set.
        if(params.getInt("split_mode") == 3) {
            return;
        }
        // Keys are added by mode: mode 1 gets new_lpn_id only. Mode 2 gets new_lpn_id, plus
        // old_lpn_id when the old LPN's lpn_type is 1. Mode 4 gets old_lpn_id only, under the same
        // type test.
        Params printData = new Params();
        //split modes 1 and 2: print the new lpn
        if(params.getInt("split_mode") == 1 || params.getInt("split_mode") == 2) {
            printData.setString("new_lpn_id", params.getString("new_lpn_id"));
        }
        //split modes 2 and 4 with lpn type 1: print the old lpn
        boolean modelBool = (params.getInt("split_mode") == 2 || params.getInt("split_mode") == 4);
        DataRow oldBsLpnStock = params.getObject("old_bs_lpn_stock", DataRow.class);
        if(modelBool && 1 == oldBsLpnStock.getInt("lpn_type")) {
            printData.setString("old_lpn_id", oldBsLpnStock.getString("lpn_id"));
        }

        // With nothing to print, for example mode 4 with an old LPN whose lpn_type is not 1, the
        // dialog gets no print data and no pda_print callback.
        if (!printData.isEmpty()) {
            printData.setLong("check_type", 1024L);
            //print template
            printData.setObject("label_temp_code", params.getObject("print_temp_code"));
            dialogComponent.setPrintData(printData).setAfterDialogFn("pda_print");
        }
    }

    /**
     * Scan SN.
     */
    private void getPdaHtmlVoByStepScanSn(DataRow params, DataRow result){

        // Builds the SN scan screen: a text box named sn_qrcode that submits on enter, the qty
        // panel, and the SNs marked as scanned so far.
        FormComponent formComponent = new FormComponentHandler().build();
        formComponent.setLabel("").setName("lpnForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("mes.msg.0726"))
                        .setName("sn_qrcode").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));


        // qty is read with getObject and always added, unlike the new LPN screen, which skips it
        // when empty.
        InfoComponent qtyComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("smt.msg.0288"), params.getObject("qty"),"qty");


        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        // Starts empty so the step naming below still works when lpn_whole_tree_table is absent.
        List<DataRow> hasScanSnRowList = new ArrayList<>();
        if(params.existsAndNotEmpty("lpn_whole_tree_table")){
            //SNs scanned so far
            DataTable lpnWholeTreeTable = params.getObject("lpn_whole_tree_table", DataTable.class);

             hasScanSnRowList = lpnWholeTreeTable.stream().filter(x-> x.existsAndNotEmpty("has_scan") && StringUtils.equals(x.getString("has_scan"), "y")).collect(Collectors.toList());

            InfoComponent scanRecInfoComponent = new InfosComponentHandler().build().setBaseData(messageHelper.get("mes.msg.0728"), "recInfo").setTag("infos").setName("recInfo");
            hasScanSnRowList.forEach(sn -> {
                scanRecInfoComponent.addInfo("SN", sn.getString("lpn"));
            });

            pdaHtmlVo.addInfoComponent(scanRecInfoComponent);
        }

        String lastStep ="input_inventory_qty";
        String currentStep = "scan_sn";
        String nextStep = "scan_new_lpn";

        //once SNs have been scanned, the step must not go back to input_inventory_qty
        if(hasScanSnRowList.size() > 0) {
            // Example: with 3 rows marked has_scan and a request at scan_sn, the back step becomes
            // scan_sn and the current step becomes scan_sn3, so the next submit reaches the
            // dispatcher's default case. With no rows, the step stays scan_sn and goes back to
            // input_inventory_qty.
            lastStep = PdaUtils.getCurrentStep(params);
            currentStep = "scan_sn" + hasScanSnRowList.size();
        }
        pdaHtmlVo.addStep(lastStep,currentStep,nextStep,lastStep);

        pdaHtmlVo.addInfoComponent(qtyComponent);

        pdaHtmlVo.setFormComponent(formComponent);

        // The new LPN button is shown only on this screen; the scan_sn and default cases look for
        // new_lpn_button equal to "y" to leave SN scanning.
        pdaHtmlVo.addShowButtonComponent("newLpnButton", "selectWuCodeTButton", "lastButton");

        PdaUtils.convertToStepVueJsonObj(result,pdaHtmlVo,currentStep,params);
    }

    /**
     * Input the split quantity.
     */
    private void getPdaHtmlVoByStepInputQty(DataRow params, DataTable subLpnTable, DataRow result){
        // Builds the quantity screen. The LPN row and the material row must both be in params,
        // because their fields are read with no null test.
        DataRow bsMtrlRow = params.getObject("bs_mtrl_row", DataRow.class);
        DataRow lastBsMnLpnRow = params.getObject("last_bs_mn_lpn_row", DataRow.class);
        BigDecimal remainQty = lastBsMnLpnRow.getNumeric("remain_qty");

        FormComponent formComponent = new FormComponentHandler().build();
        formComponent.setBaseData("form","","scanForm");
        formComponent.setScanForm("y");

        // The required number box named qty submits on enter; its value is then checked in the
        // input_inventory_qty case.
        InputComponent qtyComponent = new NumberComponentHandler().build()
                .setLabel(messageHelper.get("smt.msg.0700")).setName("qty")
                .setFocus("y").setRequire("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep");
        formComponent.addComponent(qtyComponent);

        DialogComponent notify = null;
        //notify the user about the mixed sub lpns
        if(subLpnTable.isNotEmpty()) {
            notify = new NotifyComponentHandler().build();
            String tmp = subLpnTable.stream().map(x -> x.getString("lpn")).collect(Collectors.joining(","));
            String msg = messageHelper.getAsFormat("smt.msg.0230", params.getString("lpn"), tmp);
            notify.setMessage(msg);
            notify.setCloseTime(10000);
        }

        // main_code is read from params, so it is only filled when the input_main step ran before
        // this screen.
        InfoComponent infoComponent = new AppendInfosComponentHandler().build().setName("scanInfo")
                .addInfo(messageHelper.get("column.lpn"), lastBsMnLpnRow.getString("lpn"), "lpn")
                .addInfo(messageHelper.get("column.remain_qty"), remainQty, "remainQty")
                .addInfo(messageHelper.get("column.lpn_mp_stat"), columnMapHelper.getColumnValueName("lpn_mp_stat", lastBsMnLpnRow.getInt("lpn_mp_stat")), "lpnMpStat")
                .addInfo(messageHelper.get("column.mtrl_code"), lastBsMnLpnRow.getString("mtrl_code"), "mtrlCode")
                .addInfo(messageHelper.get("column.mtrl_name"), bsMtrlRow.getString("mtrl_name"), "mtrlName")
                .addInfo(messageHelper.get("mes.msg.1886"), params.getString("main_code"), "mainCode")
        ;

        // The back step is whichever step asked for this screen, which in the dispatcher is
        // scan_lpn or input_main.
        String lastStep = PdaUtils.getCurrentStep(params);
        String currentStep = "input_inventory_qty";
        // Current and next are both input_inventory_qty, so the submitted quantity reaches that
        // dispatcher case.
        String nextStep = "input_inventory_qty";

        PdaHtmlVo vo = new PdaHtmlVo();
        vo.addStep(lastStep,currentStep,nextStep,lastStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(infoComponent);

        if(null != notify) {
            vo.setDialogComponent(notify);
        }

        vo.addShowButtonComponent("lastButton", "selectWuCodeTButton");

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Scan the lpn to split.
     */
    private void getPdaHtmlVoByStepScanLpn(DataRow params, DataRow result){
        // Builds the LPN scan screen. It shows a summary of the start form choices, the split mode
        // label and all_mtrl_code above a scan box named scan_lpn.
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("lpnForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.lpnqrcode"))).setName("scan_lpn").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

        //page info
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.pl_code_t"), params.getString("pl_code_t"))
                .addInfo(messageHelper.get("column.mo_code_t"), params.getString("mo_code_t"))
                .addInfo(messageHelper.get("column.prod_code"), params.getString("prod_code"))
                .addInfo(messageHelper.get("column.wp_code_t"), params.getString("wp_code_t"));

        if(params.existsAndNotEmpty("wu_code_t")) {
            scanInfoComponent.addInfo(messageHelper.get("column.wu_code_t"), params.getString("wu_code_t"));
        }

        // Same mode-to-label mapping as the end screen: modes 1, 2 and 3 get their own label, and
        // any other value gets the fourth.
        scanInfoComponent.addInfo(messageHelper.get("mes.msg.1879"),
                (1 == params.getInt("split_mode")) ? messageHelper.get("mes.msg.1880"): (2 == params.getInt("split_mode")) ? messageHelper.get("mes.msg.1881") : (3 ==  params.getInt("split_mode"))? messageHelper.get("mes.msg.1882") : messageHelper.get("mes.msg.1883"));

        scanInfoComponent.addInfo(messageHelper.get("smt.msg.0287"), params.getString("all_mtrl_code"));

        PdaHtmlVo vo = new PdaHtmlVo();

        //split_mode has already been chosen at this step
        String lastStep = "select_org_code";
        String currentStep = "scan_lpn";
        String nextStep = "input_inventory_qty";
        String returnStep = "select_org_code";
        vo.addStep(lastStep,currentStep,nextStep,returnStep);

        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);

        // Only the button that skips back to select_org_code is shown here.
        vo.addShowButtonComponent("selectWuCodeTButton");

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Input the main item.
     */
    private void getPdaHtmlVoByStepInputMain(DataRow params, DataRow result){
        // Builds the main item screen: a required selector named main_code using selector code
        // bs_mtrl_extend, plus the same LPN and material panel as the quantity screen, without the
        // main code line.
        PdaHtmlVo vo = new PdaHtmlVo();

        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("inputMainForm").setScanForm("y")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("column.main_code")))
                        .setName("main_code").setSelectorCode("bs_mtrl_extend").setTriggerOverride("enter").setFocus("y").setRequire("y"));

        vo.setFormComponent(formComponent);

        DataRow lastBsMnLpnRow = params.getObject("last_bs_mn_lpn_row", DataRow.class);
        BigDecimal remainQty = lastBsMnLpnRow.getNumeric("remain_qty");

        DataRow bsMtrlRow = params.getObject("bs_mtrl_row", DataRow.class);
        InfoComponent infoComponent = new AppendInfosComponentHandler().build().setName("scanInfo")
                .addInfo(messageHelper.get("column.lpn"), lastBsMnLpnRow.getString("lpn"), "lpn")
                .addInfo(messageHelper.get("column.remain_qty"), remainQty, "remainQty")
                .addInfo(messageHelper.get("column.lpn_mp_stat"), columnMapHelper.getColumnValueName("lpn_mp_stat", lastBsMnLpnRow.getInt("lpn_mp_stat")), "lpnMpStat")
                .addInfo(messageHelper.get("column.mtrl_code"), lastBsMnLpnRow.getString("mtrl_code"), "mtrlCode")
                .addInfo(messageHelper.get("column.mtrl_name"), bsMtrlRow.getString("mtrl_name"), "mtrlName");

        //the lpn has already been scanned at this step
        String lastStep = "scan_lpn";
        // The submitted main_code is handled by the input_main case, where checkSku validates it
        // before the quantity screen.
        String currentStep = "input_main";
        String nextStep = "input_inventory_qty";
        String returnStep = "select_org_code";
        vo.addStep(lastStep,currentStep,nextStep,returnStep);

        vo.setFormComponent(formComponent);
        vo.addInfoComponent(infoComponent);
        vo.addShowButtonComponent("selectWuCodeTButton","nextButton", "lastButton");

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Start step.
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result){
        // The default org for "select" seeds the org selector and is also the org whose parameters
        // set the split mode default.
        String defOrgCode = authorityHelper.getDefOrgCode("select");

        //select org and mo
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("selectOrgForm")
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code")).setName("org_code").setDefaultValue(defOrgCode).setSelectorCode("ims_org"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.mes_ph_code_t")).setName("ph_code_t").setSelectorCode("bs_phase"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.pl_code_t")).setName("pl_code_t").setSelectorCode("bs_pl").setRequire("n"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.mo_code_t")).setName("mo_code_t").setSelectorCode("bs_mo"))
                .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.get("column.prod_code")).setName("prod_code").setHide("y"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.wp_code_t")).setName("wp_code_t").setSelectorCode("bs_wp_mo"))
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.wu_code_t")).setName("wu_code_t").setRequire("n").setSelectorCode("bs_wu"))
                ;

        //select split_mode; org parameter bsp007 = 1 fixes it to mode 3
        int bsp007 = bsOrgPrmService.getInt(defOrgCode, "bsp007",true);
        // If bsp007 is 1, mode 3 is forced and the box is read-only. Any other value looks up the
        // local parameter row for this org and the current menu code and uses its split_mode as an
        // editable default.
        int defaultValue = 0;
        String readonly = "n";
        if(1 == bsp007) {
            defaultValue = 3;
            readonly = "y";
        } else {
            DataRow dataRow = DataRowImpl.create();
            dataRow.setObject("org_code", defOrgCode);
            dataRow.setObject("local_prm_code", requestHelper.getMenuCode());
            DataRow localPrm = mesPartLpnBorrowService.getBsLocalPrm(dataRow);
            defaultValue = localPrm.getInt("split_mode");
            readonly = "n";
        }

        // The four modes are offered with numeric values (value type "n"), which later steps read
        // with getInt("split_mode").
        formComponent.addComponent(new ComboxComponentHandler().build().setLabel(messageHelper.get("mes.msg.1879")).setName("split_mode")
                .addParams(1, messageHelper.get("mes.msg.1880"),"y")
                .addParams(2, messageHelper.get("mes.msg.1881"),"y")
                .addParams(3, messageHelper.get("mes.msg.1882"),"y")
                .addParams(4, messageHelper.get("mes.msg.1883"),"y")
                .setValueType("n")
                .setDefaultValue(defaultValue).setReadonly(readonly)
        );

        //scan an lpn to find the wu_code_t
        formComponent.addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.get("mes.msg.0716"))
                .setName("scan_lpn_find_wu_code_t").setRequire("n").setTrigger("enter").setFocus("y"))
                .addClearComponent("scan_lpn_find_wu_code_t");

        PdaHtmlVo vo = new PdaHtmlVo();

        String currentStep = "select_org_code";
        String nextStep = "scan_lpn";

        // Last, current and return are all select_org_code, so there is no step before this one.
        vo.addStep(currentStep,currentStep,nextStep,currentStep);
        vo.setFormComponent(formComponent);
        // All five buttons are declared here, and only nextButton is visible; later screens name
        // the ones they need in addShowButtonComponent. selectWuCodeTButton skips back to
        // select_org_code.
        vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"))
            .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("returnButton").setHide("y"))
            .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
            .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("mes.msg.0725")).setName("selectWuCodeTButton").setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_org_code").setHide("y"))

            .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.newlpn")).setName("newLpnButton").setHide("y"));

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
    /**
     * Checks by split mode whether a new lpn has to be scanned.
     * Modes 1 and 2 need no new lpn; any other mode, or no mode, does.
     */
    private boolean isNeedToScanNewLpnWithSplitMode(DataRow params){
        // Starts true so that a missing or empty split_mode counts as needing a new LPN. For
        // example, mode 3 gives true and mode 2 gives false.
        boolean needToScanNewLpn = true;
        if(params.existsAndNotEmpty("split_mode")) {
            int splitMode = params.getInt("split_mode");
            boolean tmpB = (splitMode == 1 || splitMode == 2);
            if (tmpB) {
                needToScanNewLpn = false;
            }
        }
        return needToScanNewLpn;
    }

}
