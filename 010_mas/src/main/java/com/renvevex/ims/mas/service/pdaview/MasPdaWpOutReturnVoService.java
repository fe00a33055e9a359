/*
 * Runs a step-by-step handheld screen flow for returning material on outsourced work orders,
 * driven by wpOutReturn, which dispatches on the current step taken from the request. Each step
 * first validates input through MasWpOutReturnService or checkHelper, then builds a PdaHtmlVo of
 * form, info, button and dialog components and writes it into result through
 * PdaUtils.convertToStepVueJsonObj. All state between steps travels in param: org_code, out_info,
 * lb_info, return_all, mat_return_qty and new_return_qty. The screens go start, select_org_code,
 * scan_lb_code, then either input_return_qty or straight to saving when return_all is "y", and
 * then back to scan_lb_code for the next label.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.wpoutmanage.MasWpOutReturnService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.IntComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

/**
 *
 * 委外管理 -委外退料
 */
public class MasPdaWpOutReturnVoService extends BaseService {

    /**
     * Does the label and quantity checks and the save; it is called from the scan, quantity and
     * save paths.
     */
    @Autowired
    private MasWpOutReturnService masWpOutReturnService;

    /**
     * Turns the numeric wp_out_type of the order into its display name on the quantity and result
     * screens.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Entry point for every request of the flow; param carries the step and the user's input, and
     * the screen for the next step is written into result, which is also returned.
     */
    public DataRow wpOutReturn(DataRow param, DataRow result) {
        // A step name that matches no case skips the switch and returns result unchanged at the
        // end of the method.
        String currentStep = PdaUtils.getCurrentStep(param);

        try {
            switch (currentStep) {
            case "start":
                // When only one organization is available, this call fills in org_code and
                // rewrites current_step and next_step in param without building a screen.
                getPdaHtmlVoByStartStep(param, result);
                // a single organization skips the selection step and continues directly
                if (PdaUtils.isSkipSelectOrgStepToNext(param)) {
                    // Re-enters the dispatcher with the param just rewritten, so the organization
                    // is validated and the scan screen is built in the same request instead of
                    // showing a one-item selector.
                    return this.wpOutReturn(param, result);
                } else {
                    return result;
                }
            case "select_org_code":
                // Validates the chosen org_code against ims_org before the scan screen is shown.
                checkHelper.checkData("ims_org", param, 9L);
                getPdaHtmlVoByScanLbCode(param, result);
                return result;
            case "scan_lb_code":
                // Validates the scanned label; the quantity and result screens later read out_info
                // and lb_info from param after this check has run.
                masWpOutReturnService.checkLbCode(param);
                // With "return all" ticked, the quantity screen is skipped and the label is saved
                // at once; otherwise the user is asked for a quantity.
                if ("y".equals(param.getString("return_all"))) {
                    this.saveLbCode(param);
                    getPdaHtmlVoByEnd(param, result);
                } else {
                    getPdaHtmlVoByStepScanLbCode(param, result);
                }
                return result;
            case "input_return_qty":
                // The quantity arrives as a separate request, so the label is checked again before
                // the quantity check and the save.
                masWpOutReturnService.checkLbCode(param);
                masWpOutReturnService.checkReturnQty(param);
                // Saving happens only after both checks have returned; the result screen then
                // reports the operation just performed.
                this.saveLbCode(param);
                getPdaHtmlVoByEnd(param, result);
                return result;
            }
        } catch (ClientConfirmException e) {
            // A confirmation raised by any check or save becomes a confirm dialog response instead
            // of an error, and the step's screen is not built.
            return PdaUtils.convertToConfirmVoDefault(e, param, result);
        }
        return result;
    }

    /**
     * Adds buttons for the select_org_code and scan_lb_code steps only; any other step gets no
     * buttons from this method.
     */
    private void setButtonComponent(PdaHtmlVo pdaHtmlVo) {
        String currentStep = pdaHtmlVo.getStepModel().getCurrentStep();

        if ("select_org_code".equals(currentStep)) {
            // On the organization step, the "select org" button is hidden and jumps back to
            // select_org_code, "next" is shown, and "last step" is hidden.
            pdaHtmlVo.addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.selectorg"))
                            .setName("select_org_code").setHide("y").setTrigger("click")
                            .setAfterToolBtnFn("skipToStep")
                            .setSkipToStep("select_org_code"))
                            .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                            .setName("nextButton").setHide("n"))
                            .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.laststep"))
                            .setName("lastButton").setHide("y"));
        }
        // On the scan step only a hidden "last step" button is added, so with a single
        // organization there is no way back to organization selection.
        if ("scan_lb_code".equals(currentStep)) {
            pdaHtmlVo.addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.laststep"))
                            .setName("lastButton").setHide("y"));
        }
    }

    /**
     * Builds the organization selection screen, or, when the user has exactly one organization for
     * "select", fills it in and leaves result untouched so the dispatcher can move on.
     */
    private void getPdaHtmlVoByStartStep(DataRow param, DataRow result) {
        Collection<String> orgList = authorityHelper.getOrgList("select");
        // Exactly one organization: mark the skip flag, take that organization as org_code and
        // validate it.
        if (orgList.size() == 1) {
            param.setString("select_org_skip_to_next", "y");
            param.setString("org_code", CoreUtils.getAnyOne(orgList));
            checkHelper.checkData("ims_org", param, 3L);

            // These step names are what the re-entered wpOutReturn call works from, so the flow
            // continues at select_org_code with scan_lb_code as the next step.
            param.setString("current_step", "select_org_code");
            param.setString("next_step", "scan_lb_code");

            return;
        }

        // Two or more organizations: a selector over ims_org, preset to the user's default
        // organization.
        FormComponent formComponent = new FormComponentHandler().build()
                        .setLabel("").setName(PdaConstants.PDA_FORM).addComponent(
                                        new SelectorBoxComponentHandler().build()
                                                        .setLabel(messageHelper
                                                                        .get("column.org_code"))
                                                        .setName("org_code")
                                                        .setDefaultValue(authorityHelper
                                                                        .getDefOrgCode("select"))
                                                        .setSelectorCode("ims_org"));

        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        String nextStep = "scan_lb_code";
        // The step moves from select_org_code to scan_lb_code.
        pdaHtmlVo.addStep(currentStep, currentStep, nextStep, currentStep);
        pdaHtmlVo.setFormComponent(formComponent);
        this.setButtonComponent(pdaHtmlVo);

        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, param);
    }

    /**
     * Builds the label scan screen: a required, focused lb_code box that submits on Enter, and a
     * "return all" checkbox that starts unticked.
     */
    private void getPdaHtmlVoByScanLbCode(DataRow param, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm")
                        .setScanForm("y").addComponent(
                                        new TextBoxComponentHandler().build()
                                                        .setLabel(messageHelper
                                                                        .getAsFormat(
                                                                                        "common.ui.pda.pleasescan",
                                                                                        messageHelper.getColumn(
                                                                                                        "lb_code")))
                                                        .setName("lb_code").setRequire("y")
                                                        .setFocus("y").setTriggerOverride("enter")
                                                        .setAfterToolBtnFnOverride(
                                                                        "submitNextStep"))
                        .addComponent(new CheckBoxComponentHandler().build()
                                        .setBaseData("checkbox", "", "return_all").setRequire("n")
                                        .addParams("y", messageHelper.get("mas.msg.0071"))
                                        .setDefaultValue("n"));
        // Shows the chosen organization above the scan box.
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("")
                        .setName("scanInfo").addInfo(
                                        messageHelper.get("column.org_code"), param.getString("org_code"));
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String currentStep = "scan_lb_code";
        String nextStep = "input_return_qty";
        pdaHtmlVo.addStep(currentStep, currentStep, nextStep, currentStep);
        pdaHtmlVo.setFormComponent(formComponent);
        pdaHtmlVo.addInfoComponent(scanInfoComponent);
        // A single organization adds only the hidden "last step" button; otherwise the "select
        // org" button is shown so the user can switch organization.
        Collection<String> orgList = authorityHelper.getOrgList("select");
        if (orgList.size() == 1) {
            this.setButtonComponent(pdaHtmlVo);
        } else {
            pdaHtmlVo.addShowButtonComponent("select_org_code");
        }
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, param);
    }

    /**
     * Builds the quantity screen after a label was scanned without "return all"; the typed amount
     * is sent as mat_return_qty.
     */
    private void getPdaHtmlVoByStepScanLbCode(DataRow param, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm")
                        .setScanForm("y").addComponent(
                                        new IntComponentHandler().build()
                                                        .setLabel(messageHelper
                                                                        .getAsFormat(
                                                                                        "common.ui.pda.pleaseinput",
                                                                                        messageHelper.getColumn(
                                                                                                        "back_qty")))
                                                        .setName("mat_return_qty")
                                                        .setRequire("y").setFocus("y")
                                                        .setTriggerOverride("enter")
                                                        .setAfterToolBtnFnOverride(
                                                                        "submitNextStep"));
        // Order and label details come from param and must be present here, because every field
        // below reads from them.
        DataRow outRow = param.getObject("out_info", DataRow.class);
        DataRow lbRow = param.getObject("lb_info", DataRow.class);
        // Shows the organization, the order with its type name, supplier, production order,
        // product, process, the scanned label and its outgoing and already returned quantities, so
        // the user can pick a fitting amount.
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                        .setLabel("").setName("scanInfo")
                        .addInfo(messageHelper.get("column.org_code"),
                                        param.getString("org_code"))
                        .addInfo(messageHelper.get("column.wp_out_code"),
                                        outRow.getString("wp_out_code"))
                        .addInfo(messageHelper.getColumn("wp_out_type"), columnMapHelper
                                                                                        .getColumnValueName("wp_out_type",
                                                                                                        outRow.getInt("wp_out_type")))
                        .addInfo(messageHelper.get("column.sup_code"),
                                        outRow.getString("sup_code"))
                        .addInfo(messageHelper.get("column.sup_name"), outRow.getString("sup_name"))
                        .addInfo(messageHelper.get("column.mo_code"), outRow.getString("mo_code"))
                        .addInfo(messageHelper.get("column.prod_code"),
                                        outRow.getString("prod_code"))
                        .addInfo(messageHelper.get("column.prod_name"),
                                        outRow.getString("prod_name"))
                        .addInfo(messageHelper.get("column.wp_code"),
                                        outRow.getString("wp_code"))
                        .addInfo(messageHelper.get("column.wp_name"), outRow.getString("wp_name"))
                        .addInfo(messageHelper.get("column.lb_code"),
                                        lbRow.getString("lb_code"))
                        .addInfo(messageHelper.get("column.out_dt_qty"),
                                        lbRow.getString("out_dt_qty"))
                        .addInfo(messageHelper.get("column.return_qty"),
                                        lbRow.getString("return_qty"));
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String currentStep = "input_return_qty";
        String nextStep = "scan_lb_code";
        // The step is registered under scan_lb_code while the current step is input_return_qty,
        // and both later targets point back to scan_lb_code, so after the quantity the user
        // returns to scanning.
        pdaHtmlVo.addStep("scan_lb_code", currentStep, nextStep, nextStep);
        pdaHtmlVo.setFormComponent(formComponent);
        pdaHtmlVo.addInfoComponent(scanInfoComponent);
        // Shows the organization switch and the "last step" buttons so the user can leave the
        // quantity entry.
        pdaHtmlVo.addShowButtonComponent("select_org_code", "lastButton");
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, param);
    }

    /**
     * Builds the screen shown after a save: it is again a scan screen, with a summary of the last
     * operation and a success tip on top.
     */
    private void getPdaHtmlVoByEnd(DataRow param, DataRow result) {
        // Unlike the first scan screen, lb_code is not required here and the box has no Enter
        // trigger.
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm")
                        .setScanForm("y").addComponent(
                                        new TextBoxComponentHandler().build()
                                                        .setLabel(messageHelper
                                                                        .getAsFormat(
                                                                                        "common.ui.pda.pleasescan",
                                                                                        messageHelper.getColumn(
                                                                                                        "lb_code")))
                                                        .setName("lb_code").setRequire("n"))
                        .addComponent(new CheckBoxComponentHandler().build()
                                        .setBaseData("checkbox", "", "return_all").setRequire("n")
                                        .addParams("y", messageHelper.get("mas.msg.0071"))
                                        .setDefaultValue(param.exists("return_all") && "y".equals(param.getString("return_all")) ? "y" : "n"));
        DataRow outRow = param.getObject("out_info", DataRow.class);
        DataRow lbRow = param.getObject("lb_info", DataRow.class);
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("")
                        .setName("scanInfo").addInfo(
                                        messageHelper.get("column.org_code"), param.getString("org_code"));
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String currentStep = "scan_lb_code";
        String nextStep = "input_return_qty";
        // The step is reset to scan_lb_code with input_return_qty next, the same as the first scan
        // screen.
        pdaHtmlVo.addStep(currentStep, currentStep, nextStep, currentStep);
        pdaHtmlVo.setFormComponent(formComponent);
        pdaHtmlVo.addInfoComponent(scanInfoComponent);
        pdaHtmlVo.addShowButtonComponent("select_org_code");
        // The summary of the last operation shows new_return_qty as the returned quantity and adds
        // mat_return_qty under its own label.
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                        .setName("historyInfo")
                        .addInfo(messageHelper.get("column.org_code"),
                                        param.getString("org_code"))
                        .addInfo(messageHelper.get("column.wp_out_code"),
                                        outRow.getString("wp_out_code"))
                        .addInfo(messageHelper.getColumn("wp_out_type"), columnMapHelper
                                                                                        .getColumnValueName("wp_out_type",
                                                                                                        outRow.getInt("wp_out_type")))
                        .addInfo(messageHelper.get("column.sup_code"),
                                        outRow.getString("sup_code"))
                        .addInfo(messageHelper.get("column.sup_name"), outRow.getString("sup_name"))
                        .addInfo(messageHelper.get("column.mo_code"), outRow.getString("mo_code"))
                        .addInfo(messageHelper.get("column.prod_code"),
                                        outRow.getString("prod_code"))
                        .addInfo(messageHelper.get("column.prod_name"),
                                        outRow.getString("prod_name"))
                        .addInfo(messageHelper.get("column.wp_code"),
                                        outRow.getString("wp_code"))
                        .addInfo(messageHelper.get("column.wp_name"), outRow.getString("wp_name"))
                        .addInfo(messageHelper.get("column.lb_code"),
                                        lbRow.getString("lb_code"))
                        .addInfo(messageHelper.get("column.out_dt_qty"),
                                        lbRow.getString("out_dt_qty"))
                        .addInfo(messageHelper.get("column.return_qty"),
                                        param.getString("new_return_qty"))
                        .addInfo(messageHelper.get("mas.msg.0102"),
                                        param.getString("mat_return_qty"));
        pdaHtmlVo.addInfoComponent(historyInfoComponent);
        // The success tip closes after a close time of 2000, jumps back to scan_lb_code and clears
        // lb_code so the next label can be scanned at once.
        pdaHtmlVo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                        .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                        .setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep)
                        .addClearComponent("lb_code").setCloseTime(2000));
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, param);
    }

    /**
     * Both the "return all" path and the quantity path save through here; checkReturnLb runs
     * before saveReturnLb so the check always comes before the write.
     */
    private void saveLbCode(DataRow param) {
        masWpOutReturnService.checkReturnLb(param);
        masWpOutReturnService.saveReturnLb(param);
    }
}
