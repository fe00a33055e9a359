/*
 * Drives a step-by-step PDA screen flow. The user picks an organization, scans LPN QR codes one
 * after another and then merges them. libraryLpnMerging is the only entry point: it reads the
 * current step from the request params, runs the matching check in
 * WmsLibraryLpnMergingByLpnService, then calls a page builder. Each page builder assembles a
 * PdaHtmlVo from form, info and button components and writes it into result through
 * PdaUtils.convertToStepVueJsonObj. The request DataRow carries all state between steps, such as
 * org_code, merge_lpn_list, lpn_num, lpn_qty and the hidesuccessmo checkbox value. When ismege is
 * y the merge is saved and an end page leads the user back to the first scan.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.stockmanageattr.WmsLibraryLpnMergingByLpnService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsPdaLibraryLpnMergingVoService extends BaseService {

    /**
     * Used only by the end page, to turn the lpn_type code into its display name for the summary.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Does the work behind the screens: it checks each scanned LPN, saves the merge and supplies
     * the label template codes used when printing.
     */
    @Autowired
    private WmsLibraryLpnMergingByLpnService wmsPdaLibraryLpnMergingByLpnService;

    /**
     * Returns the same result row it was given, filled with the page for the next step. Both this
     * method and the page builders write into params, and later pages read those values back from
     * it.
     */
    public DataRow libraryLpnMerging(DataRow params, DataRow result) {
        String step = PdaUtils.getCurrentStep(params);
        // The merge request is tested before the step switch, so a request with ismege set to y
        // saves and shows the end page whatever the current step is.
        if (params.exists("ismege") && "y".equals(params.getString("ismege"))) {
            wmsPdaLibraryLpnMergingByLpnService.saveByMergeLpn(params);
            this.getPdaHtmlVoByStepEnd(params, result);
            return result;
        }

        // Each scanning case runs the LPN check before it builds the page for the following step,
        // so a check that fails stops before any page is written. Step names are matched exactly,
        // so the upper-case SCAN_LPN_SIX case only matches the nextStep that the fifth page
        // writes.
        switch (step) {
            case "start":
                this.getPdaHtmlVoByStartStep(params, result);
                // 当前只允许1个机构,并且不在显示/隐藏页面将不执行该步骤
                if (PdaUtils.isSkipSelectOrgStepToNext(params)) {
                    // The flag tells the first scan page to register its buttons as hidden. The
                    // recursive call dispatches again on PdaUtils.getCurrentStep(params), after
                    // the single-org branch of getPdaHtmlVoByStartStep has written current_step as
                    // select_org_code.
                    params.setString("isSkipSelectOrgStepToNext", "y");
                    return libraryLpnMerging(params, result);
                }
                break;
            case "select_org_code":
                // Checks the chosen org_code against ims_org before any LPN can be scanned; the 9L
                // argument is passed through as given.
                checkHelper.checkData("ims_org", params, 9L);
                this.getPdaHtmlVoByStepScanLpnOne(params, result);
                break;
            case "scan_lpn_one":
                wmsPdaLibraryLpnMergingByLpnService.checkMergeLpnByStepScanLpn(params);
                this.getPdaHtmlVoByStepScanLpnTwo(params, result);
                break;
            case "scan_lpn_two":
                wmsPdaLibraryLpnMergingByLpnService.checkMergeLpnByStepScanLpn(params);
                this.getPdaHtmlVoByStepScanLpnThree(params, result);
                break;
            case "scan_lpn_three":
                wmsPdaLibraryLpnMergingByLpnService.checkMergeLpnByStepScanLpn(params);
                this.getPdaHtmlVoByStepScanLpnFour(params, result);
                break;
            case "scan_lpn_four":
                wmsPdaLibraryLpnMergingByLpnService.checkMergeLpnByStepScanLpn(params);
                this.getPdaHtmlVoByStepScanLpnFive(params, result);
                break;
            case "scan_lpn_five":
                wmsPdaLibraryLpnMergingByLpnService.checkMergeLpnByStepScanLpn(params);
                this.getPdaHtmlVoByStepScanLpnSix(params, result);
                break;
            case "SCAN_LPN_SIX":
                wmsPdaLibraryLpnMergingByLpnService.checkMergeLpnByStepScanLpn(params);
                this.getPdaHtmlVoByStepScanLpnFive(params, result);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * 选择机构页面
     */
    public void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // With exactly one organization the selector page is skipped. Params are filled in as if
        // that org had been chosen and checked, and nothing is written to result, so the caller's
        // flag and recursive call move the flow on.
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        if (orgCodes.size() == 1) {
            //跳过当前步骤
            params.setString("select_org_skip_to_next", "y");
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            checkHelper.checkData("ims_org", params, 9L);
            params.setString("current_step", "select_org_code");
            params.setString("next_step", "scan_lpn_two");
            return;
        }

        // With zero or several organizations a selector form is built instead, defaulting to the
        // user's default org for select.
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("").setName("selectOrgCodeForm");
        formComponent.addComponent(new SelectorBoxComponentHandler().build()
                .setLabel(messageHelper.get("column.org_code"))
                .setName("org_code")
                .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                .setSelectorCode("ims_org").setRequire("y").setValueType("s"));

        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep;
        String currentStep = "select_org_code";
        String nextStep = "scan_lpn_one";
        // On this first page the previous step is the page itself, so there is no earlier step to
        // go back to.
        lastStep = currentStep;
        vo.addStep(lastStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        // Only nextButton is visible here; the return, back and merge buttons stay hidden on the
        // org page.
        vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("returnButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("wms.msg.0029")).setName("merge").setHide("y"));
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the first scan page. It holds a scan form whose required lpn_qrcode box submits the
     * next step on enter, the hideSuccessMo checkbox, and the selected org as info. The checkbox
     * is never pre-ticked here, and no LPN info is shown.
     */
    public void getPdaHtmlVoByStepScanLpnOne(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.lpnqrcode")))
                        .setName("lpn_qrcode")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        CheckBoxComponent checkBoxComponent = new CheckBoxComponentHandler().build();
        checkBoxComponent.setBaseData("checkbox", "", "hideSuccessMo");
        checkBoxComponent.addParams("y", messageHelper.get("wms.msg.1455"));
        checkBoxComponent.addTrigger("click", "checkBoxClickFunc");
        formComponent.addComponent(checkBoxComponent);

        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));

        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "select_org_code";
        String currentStep = "scan_lpn_one";
        String nextStep = "scan_lpn_two";
        vo.addStep(lastStep, currentStep, nextStep, "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // After an automatic org skip, all four buttons are registered as hidden;
        // PdaUtils.addShowReturnButton then sets up the return button from params.
        if (params.exists("isSkipSelectOrgStepToNext")) {
            vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("returnButton").setHide("y"))
                    .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
                    .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("y"))
                    .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("wms.msg.0029")).setName("merge").setHide("y"));
        }
        PdaUtils.addShowReturnButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the page shown after the first LPN passes its check. If merge_lpn_list is still
     * absent, the first scan page is built into result instead and the form made above is
     * discarded.
     */
    public void getPdaHtmlVoByStepScanLpnTwo(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.lpnqrcode")))
                        .setName("lpn_qrcode")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        CheckBoxComponent checkBoxComponent = new CheckBoxComponentHandler().build();
        checkBoxComponent.setBaseData("checkbox", "", "hideSuccessMo");
        checkBoxComponent.addParams("y", messageHelper.get("wms.msg.1455"));
        checkBoxComponent.addTrigger("click", "checkBoxClickFunc");
        // Keeps the user's choice across pages: the checkbox is pre-ticked when the submitted
        // hidesuccessmo value is y.
        if ("y".equals(params.getString("hidesuccessmo"))) {
            checkBoxComponent.setDefaultValue("y");
        }
        formComponent.addComponent(checkBoxComponent);

        if (!params.exists("merge_lpn_list")) {
            getPdaHtmlVoByStepScanLpnOne(params, result);
            return;
        }
        ArrayList<String> mergeLpnList = params.getObject("merge_lpn_list", ArrayList.class);

        // The summary shows store, material code and name, and a count and quantity formatted from
        // lpn_num and lpn_qty; that last entry is tagged lpn_num_qty.
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.scaninfo")).setName("scanInfo")
                .addInfo(messageHelper.get("column.store_code"), params.getString("store_code"))
                .addInfo(messageHelper.get("column.mtrl_code"), params.getString("mtrl_code"))
                .addInfo(messageHelper.get("column.mtrl_name"), params.getString("mtrl_name"))
                .addInfo(messageHelper.get("wms.msg.0030"), messageHelper.getAsFormat("wms.msg.0032", params.getInt("lpn_num"), params.getNumeric("lpn_qty")), "lpn_num_qty");

        InfoComponent scanLpnInfoComponent = new AppendInfosComponentHandler().build().setLabel(messageHelper.get("wms.msg.0311")).setName("defineInfo");
        // Shows the most recently scanned LPN, which is the last list element. get(size - 1)
        // throws on an empty list, so this page needs at least one entry in merge_lpn_list.
        scanLpnInfoComponent.addInfo("", mergeLpnList.get(mergeLpnList.size() - 1));

        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "scan_lpn_one";
        String currentStep = "scan_lpn_two";
        String nextStep = "scan_lpn_three";
        vo.addStep(lastStep, currentStep, nextStep, "select_org_code");
        vo.setFormComponent(formComponent);

        vo.addInfoComponent(scanInfoComponent).addInfoComponent(scanLpnInfoComponent);
        // From this page on, the back and merge buttons are shown, so the LPNs scanned so far can
        // be merged.
        vo.addShowButtonComponent("lastButton", "merge");//vo添加显示的按钮
        PdaUtils.addShowReturnButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Pages three to six share one shape. getPdaHtmlVoByStepScanLpn fills the form and info, and
     * then each page sets its own step names and buttons. The number passed is the smallest
     * merge_lpn_list size that the shared builder accepts for this page; here it is 2.
     */
    public void getPdaHtmlVoByStepScanLpnThree(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build();
        PdaHtmlVo vo = new PdaHtmlVo();
        this.getPdaHtmlVoByStepScanLpn(params, result, formComponent, vo, 2);

        String lastStep = "scan_lpn_two";
        String currentStep = "scan_lpn_three";
        String nextStep = "scan_lpn_four";
        vo.addStep(lastStep, currentStep, nextStep, "select_org_code");
        vo.addShowButtonComponent("lastButton", "merge");
        PdaUtils.addShowReturnButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    public void getPdaHtmlVoByStepScanLpnFour(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build();
        PdaHtmlVo vo = new PdaHtmlVo();
        // Needs at least 3 listed LPNs; with fewer, the shared builder builds page three into
        // result.
        this.getPdaHtmlVoByStepScanLpn(params, result, formComponent, vo, 3);

        String lastStep = "scan_lpn_three";
        String currentStep = "scan_lpn_four";
        String nextStep = "scan_lpn_five";
        vo.addStep(lastStep, currentStep, nextStep, "select_org_code");
        vo.addShowButtonComponent("lastButton", "merge");
        PdaUtils.addShowReturnButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    public void getPdaHtmlVoByStepScanLpnFive(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build();
        PdaHtmlVo vo = new PdaHtmlVo();
        // Needs at least 4 listed LPNs; with fewer, the shared builder builds page four into
        // result.
        this.getPdaHtmlVoByStepScanLpn(params, result, formComponent, vo, 4);

        String lastStep = "scan_lpn_four";
        String currentStep = "scan_lpn_five";
        // nextStep is the upper-case SCAN_LPN_SIX, which matches the case label in
        // libraryLpnMerging.
        String nextStep = "SCAN_LPN_SIX";
        vo.addStep(lastStep, currentStep, nextStep, "select_org_code");
        vo.addShowButtonComponent("lastButton", "merge");
        PdaUtils.addShowReturnButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    public void getPdaHtmlVoByStepScanLpnSix(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build();
        PdaHtmlVo vo = new PdaHtmlVo();
        // Needs at least 5 listed LPNs; with fewer, the shared builder builds page five into
        // result.
        this.getPdaHtmlVoByStepScanLpn(params, result, formComponent, vo, 5);

        String lastStep = "scan_lpn_five";
        String currentStep = "SCAN_LPN_SIX";
        // The sixth page has no further scan page; its next step is merge.
        String nextStep = "merge";
        vo.addStep(lastStep, currentStep, nextStep, "select_org_code");
        vo.addShowButtonComponent("lastButton", "merge");
        PdaUtils.addShowReturnButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the page shown after a save. A scan tip shows a message naming the merged LPN and
     * then skips back to scan_lpn_one, with a close time of 2000 passed to the dialog. A summary
     * of the last merge is added as history.
     */
    public void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep;
        String currentStep;
        String nextStep;
        lastStep = "select_org_code";
        currentStep = "scan_lpn_one";
        // The next step equals the current one, so the flow restarts at the first scan page.
        nextStep = currentStep;
        vo.addStep(lastStep, currentStep, nextStep, "select_org_code");
        DialogComponent dialogComponent = new ScanTipComponentHandler().build().setTag("scanTip")
                .setMessage(messageHelper.getAsFormat("wms.msg.0035", params.getString("lpn"))).setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep).setCloseTime(2000);

        Params printData = new Params();
        // printData stays empty unless hidesuccessmo is present and non-empty, so the isEmpty
        // check below decides whether a label is printed.
        if (params.existsAndNotEmpty("hidesuccessmo")) {
            printData.setString("lpn_id", params.getString("lpn_id"));
        }
        if (!printData.isEmpty()) {
            // check_type and the template codes from the merging service are added alongside
            // lpn_id, and pda_print is set to run after the dialog.
            printData.setLong("check_type", 0x0800);
            printData.addAll(wmsPdaLibraryLpnMergingByLpnService.getPdaPrintLabelTempCode(params));
            dialogComponent.setPrintData(printData).setAfterDialogFn("pda_print");
        }
        vo.setDialogComponent(dialogComponent);

        // The history lists the org, the merged LPN and the lpn_type display name for the fixed
        // code 1.
        InfoComponent historyInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("wms.msg.0034"), params.getString("lpn"))
                .addInfo(messageHelper.get("column.lpn_type"), columnMapHelper.getColumnValueName("lpn_type", 1));
        vo.addInfoComponent(historyInfoComponent);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Fills the given form and vo for scan pages three to six. mergeLpnNum is the smallest
     * merge_lpn_list size the page accepts. With fewer entries, the page for that count is built
     * into result, and formComponent and vo get no form or info. Example: page four passes 3; with
     * a list of 2 it calls page three, which passes 2, and the list then passes. Values other than
     * 2 to 5 fall back to page one.
     */
    public void getPdaHtmlVoByStepScanLpn(DataRow params, DataRow result, FormComponent formComponent, PdaHtmlVo vo, int mergeLpnNum) {
        formComponent.setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.lpnqrcode")))
                        .setName("lpn_qrcode")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));
        // The same hideSuccessMo checkbox as on page two, so the tick carries from page to page.
        CheckBoxComponent checkBoxComponent = new CheckBoxComponentHandler().build();
        checkBoxComponent.setBaseData("checkbox", "", "hideSuccessMo");
        checkBoxComponent.addParams("y", messageHelper.get("wms.msg.1455"));
        checkBoxComponent.addTrigger("click", "checkBoxClickFunc");
        if ("y".equals(params.getString("hidesuccessmo"))) {
            checkBoxComponent.setDefaultValue("y");
        }
        formComponent.addComponent(checkBoxComponent);

        ArrayList<String> mergeLpnList = params.getObject("merge_lpn_list", ArrayList.class);
        // Example: with mergeLpnNum 5 and a list of 4 entries, page five is built into result and
        // this method returns early.
        if (mergeLpnList.size() < mergeLpnNum) {
            if (mergeLpnNum == 2) {
                getPdaHtmlVoByStepScanLpnTwo(params, result);
            } else if (mergeLpnNum == 3) {
                getPdaHtmlVoByStepScanLpnThree(params, result);
            } else if (mergeLpnNum == 4) {
                getPdaHtmlVoByStepScanLpnFour(params, result);
            } else if (mergeLpnNum == 5) {
                getPdaHtmlVoByStepScanLpnFive(params, result);
            } else {
                getPdaHtmlVoByStepScanLpnOne(params, result);
            }
            return;
        }
        // Unlike page two, only the count and quantity summary is shown, not the store or
        // material.
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.scaninfo")).setName("scanInfo")
                .addInfo(messageHelper.get("wms.msg.0030"), messageHelper.getAsFormat("wms.msg.0032", params.getInt("lpn_num"), params.getNumeric("lpn_qty")), "lpn_num_qty");

        InfoComponent scanLpnInfoComponent = new AppendInfosComponentHandler().build().setLabel(messageHelper.get("wms.msg.0311")).setName("defineInfo");
        // Shows the most recently scanned LPN, which is the last list element.
        scanLpnInfoComponent.addInfo("", mergeLpnList.get(mergeLpnList.size() - 1));

        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent).addInfoComponent(scanLpnInfoComponent);
    }

    /**
     * 检查LPN
     *
     * @param params dataRow
     */
    public void checkLpn(DataRow params) {
        // Runs the same per-scan check as the scan steps in libraryLpnMerging, but builds no page.
        wmsPdaLibraryLpnMergingByLpnService.checkMergeLpnByStepScanLpn(params);
    }
}
