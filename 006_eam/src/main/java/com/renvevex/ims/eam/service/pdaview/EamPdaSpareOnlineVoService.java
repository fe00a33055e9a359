/*
 * Runs a multi-step PDA screen that puts a spare part online for a device: choose an organization,
 * scan a device code, scan a spare code, then save and show a result. execute reads the current
 * step from params, runs that step's checks, and calls one builder that puts form, info and button
 * components into a PdaHtmlVo, which PdaUtils turns into result. params is the state carried
 * between steps: builders read org_code, dev_code, dmd_code, dmd_name and spare_code from it, and
 * the start step writes org_code and a skip flag into it. A ClientConfirmException from any check
 * yields a confirm response instead of the step screen.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.sparemanage.EamSpareOnlineService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

public class EamPdaSpareOnlineVoService extends BaseService {

    /**
     * Does the device and spare code checks and the save for the spare-online steps.
     */
    @Autowired
    private EamSpareOnlineService eamSpareOnlineService;

    /**
     * Returns result filled with the screen for the step after the current one. A step name that
     * matches no case leaves result as passed in.
     */
    public DataRow execute(DataRow params, DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            switch (currentStep) {
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    // When exactly one organization exists, the start step has already set
                    // current_step to select_org_code, so this recursive call runs that case and
                    // renders the device scan screen directly.
                    if (PdaUtils.isSkipSelectOrgStepToNext(params)) {
                        return execute(params, result);
                    }
                    break;
                case "select_org_code":
                    // Validates the chosen org_code against ims_org before the device scan screen
                    // is built.
                    checkHelper.checkData("ims_org", params, 9L);
                    getPdaHtmlVoByStepScanDev(params, result);
                    break;
                case "scan_dev":
                    // The device code is checked here and again in scan_spare, because each
                    // request is checked again from its own params.
                    eamSpareOnlineService.checkDevCode(params);
                    getPdaHtmlVoByStepScanSpare(params, result);
                    break;
                case "scan_spare":
                    eamSpareOnlineService.checkDevCode(params);
                    // Both checks run before the save, so a check that throws stops the save from
                    // running.
                    eamSpareOnlineService.checkSpareCode(params);
                    eamSpareOnlineService.saveSpareCodeOnline(params);
                    getPdaHtmlVoByStepEnd(params, result);
                    break;
            }
        } catch (ClientConfirmException e) {
            // Any step's confirm exception replaces the normal screen with a confirm dialog built
            // from the same params and result.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
        return result;
    }

    /**
     * Builds the screen shown after a save: a summary of the last operation plus an auto-closing
     * success dialog that jumps back to scan_spare and clears spare_code, so the next spare can be
     * scanned for the same device.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        InfoComponent historyInfoComponent = new InfosComponentHandler()
                .build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.dev_code"), params.getString("dev_code"))
                .addInfo(messageHelper.get("column.dmd_code"), params.getString("dmd_code"))
                .addInfo(messageHelper.get("column.dmd_name"), params.getString("dmd_name"))
                .addInfo(messageHelper.get("column.spare_code"), params.getString("spare_code"));
        // A warning row is added only when params holds a non-empty warnMsg.
        if (params.existsAndNotEmpty("warnMsg")) {
            historyInfoComponent.addInfo(messageHelper.get("eam.msg.0309"), params.getString("warnMsg"));
        }
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_spare";
        // The next step is scan_spare itself, so each save loops back to spare scanning rather
        // than ending the flow.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, "select_org_code");
        vo.addInfoComponent(historyInfoComponent);
        vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep).addClearComponent(new String[]{"spare_code"})
                .setCloseTime(2000));
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the spare scan screen: a required, focused spare_code box whose enter key submits to
     * the next step, which is scan_spare again, plus the device details read from params.
     */
    private void getPdaHtmlVoByStepScanSpare(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("column.spare_code")}))
                        .setName("spare_code").setRequire("y").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.dev_code"), params.getString("dev_code"))
                .addInfo(messageHelper.get("column.dmd_code"), params.getString("dmd_code"))
                .addInfo(messageHelper.get("column.dmd_name"), params.getString("dmd_name"));

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_spare";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // The step here is scan_spare, so setInitButton takes its default branch.
        setInitButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the device scan screen with a dev_code box and the chosen organization, moving next
     * to scan_spare.
     */
    private void getPdaHtmlVoByStepScanDev(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("column.dev_code")})).setName("dev_code")
                        .setRequire("y").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("").setName("scanInfo").addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_dev";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_spare", "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // The step here is scan_dev, so the buttons depend on whether the organization step was
        // skipped.
        setInitButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Starts the flow from the organizations the user may select. With exactly one, it fills
     * params and moves to select_org_code without building a screen. Otherwise it shows an
     * organization selector.
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        // Only a size of exactly one skips the selector. Zero or several organizations both show
        // it.
        if (orgCodes.size() == 1) {
            params.setString("select_org_skip_to_next", "y");
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            // The single organization goes through the same ims_org check as a chosen one, so the
            // skip path is validated as well.
            checkHelper.checkData("ims_org", params, 9L);
            params.setString("current_step", "select_org_code");
            params.setString("next_step", "scan_dev");
        } else {
            FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("selectOrgCodeForm")
                    .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code"))
                            .setName("org_code")
                            .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                            .setSelectorCode("ims_org")
                            .setRequire("y").setValueType("s"));
            PdaHtmlVo vo = new PdaHtmlVo();
            String currentStep = "select_org_code";
            String nextStep = "scan_dev";
            // The selector screen lists select_org_code as both its own step and its back target,
            // with scan_dev next.
            vo.addStep(currentStep, currentStep, nextStep, currentStep);
            vo.setFormComponent(formComponent);
            setInitButton(vo, params);
            PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
        }
    }

    /**
     * Chooses which navigation buttons a screen shows, based on the step set in the vo's step
     * model.
     */
    private void setInitButton(PdaHtmlVo vo, DataRow params) {
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            case "select_org_code":
                // The select_org_code screen defines four buttons and shows only nextButton.
                // selectOrgButton stays hidden but, when clicked, jumps back to select_org_code.
                vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("selectOrgButton")
                                .setHide("y").setTrigger("click")
                                .setAfterToolBtnFn("skipToStep")
                                .setSkipToStep("select_org_code"))

                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))

                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"))

                        .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton").setHide("y"));
                break;
            case "scan_dev":
                // When the organization step was skipped, every button added here is set to
                // hidden.
                if (PdaUtils.isSkipSelectOrgStepToNext(params)) {
                    vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("returnButton")
                                    .setHide("y").setTrigger("click")
                                    .setAfterToolBtnFn("skipToStep")
                                    .setSkipToStep("select_org_code"))

                            .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))

                            .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("y"))

                            .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton").setHide("y"));
                } else if (params.notExistsOrIsEmpty("select_org_skip_to_next") || "n".equals(params.getString("select_org_skip_to_next"))) {
                    // the org selection step was shown, so it can be returned to
                    vo.addShowButtonComponent(new String[]{"selectOrgButton"});
                }
                break;
            // Spare scan and end screens always show lastButton. They show selectOrgButton only if
            // the organization step was actually displayed.
            default:
                vo.addShowButtonComponent(new String[]{"lastButton"});
                // The flag is absent or "n" unless the start step skipped the selector. For a
                // single-organization user it is "y", so only lastButton appears.
                if (params.notExistsOrIsEmpty("select_org_skip_to_next") || "n".equals(params.getString("select_org_skip_to_next"))) {
                    vo.addShowButtonComponent(new String[]{"selectOrgButton"});
                }

                break;
        }
    }
}
