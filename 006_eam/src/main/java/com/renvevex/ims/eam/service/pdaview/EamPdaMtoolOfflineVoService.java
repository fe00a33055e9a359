/*
 * Runs a step-by-step PDA (handheld) screen flow that records a mtool code offline. execute picks
 * a branch from the step held in cri, and each helper builds a PdaHtmlVo and writes it into result
 * through PdaUtils.convertToStepVueJsonObj. The steps run start, then select_org_code, then
 * scan_mtool. The start step can fill in the org on its own and re-enter execute, which skips the
 * org form. After a scan, the end view's dialog returns to scan_mtool with mtool_code cleared, so
 * scanning repeats.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.mtoolmanage.EamMtoolOfflineService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

public class EamPdaMtoolOfflineVoService extends BaseService {

    /**
     * Turns a stored mmd_type code into its display name for the end view.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private EamMtoolOfflineService eamMtoolOfflineService;

    /**
     * Returns the same result row it was given, filled by the chosen helper. A step that matches
     * no case falls through the switch and leaves result unchanged.
     */
    public DataRow execute(DataRow cri, DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(cri);
        switch (currentStep) {
            case "start":
                getPdaHtmlVoByStartStep(cri, result);
                // The start helper has just set the skip flag and set current_step to
                // select_org_code in cri. execute is then re-entered with the same cri and result,
                // so the org selector is not shown and the org check and scan form are built in
                // this same request.
                if (PdaUtils.isSkipSelectOrgStepToNext(cri)) {
                    return this.execute(cri, result);
                } else {
                    break;
                }
            case "select_org_code":
                // Validates the chosen org_code against ims_org before the scan form is built; the
                // start step runs the same check on an org it picks itself.
                checkHelper.checkData("ims_org", cri, 9L);
                getPdaHtmlVoByStepScanSpare(cri, result);
                break;
            case "scan_mtool":
                // The code check comes before the save, so the save only runs once the check
                // returns.
                eamMtoolOfflineService.checkMtoolCode(cri);
                eamMtoolOfflineService.saveMtoolCodeOffline(cri);
                getPdaHtmlVoByStepEnd(cri, result);
                break;
        }
        return result;
    }

    /**
     * 获取结束步骤vo
     *
     * @param cri
     * @param result
     */
    private void getPdaHtmlVoByStepEnd(DataRow cri, DataRow result) {
        // Sums up the record just saved, reading org, mtool and mmd values back from cri. mmd_type
        // is shown by its display name rather than its stored code.
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), cri.getString("org_code"))
                .addInfo(messageHelper.get("column.mtool_code"), cri.getString("mtool_code"))
                .addInfo(messageHelper.get("column.mmd_code"), cri.getString("mmd_code"))
                .addInfo(messageHelper.get("column.mmd_name"), cri.getString("mmd_name"))
                .addInfo(messageHelper.get("column.mmd_type"), columnMapHelper.getColumnValueName("mmd_type", cri.getString("mmd_type")));

        PdaHtmlVo result_vo = new PdaHtmlVo();

        String currentStep = "scan_mtool";

        // Stays on scan_mtool. The incoming step from cri is passed first, scan_mtool fills both
        // the shown and the next position, and select_org_code is passed last, as in the scan
        // view.
        result_vo.addStep(PdaUtils.getCurrentStep(cri), currentStep, currentStep, "select_org_code");
        result_vo.addInfoComponent(historyInfoComponent);

        // After its close time of 2000, the success dialog skips to scan_mtool and clears
        // mtool_code, so the next code can be scanned at once.
        result_vo.setDialogComponent(new ScanTipComponentHandler().build()
                .setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep)
                .addClearComponent("mtool_code")
                .setCloseTime(2000)
        );

        PdaUtils.convertToStepVueJsonObj(result, result_vo, currentStep, cri);
    }

    /**
     * 获取扫描模具步骤vo
     *
     * @param cri
     * @param result
     */
    private void getPdaHtmlVoByStepScanSpare(DataRow cri, DataRow result) {
        // Scan form with one required, focused mtool_code box; pressing enter submits it to the
        // next step.
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.mtool_code")))
                        .setName("mtool_code").setRequire("y").setFocus("y")
                        .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep")
                );

        // Shows the current org_code above the scan box.
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), cri.getString("org_code"));

        PdaHtmlVo result_vo = new PdaHtmlVo();

        String currentStep = "scan_mtool";

        result_vo.addStep(PdaUtils.getCurrentStep(cri), currentStep, currentStep, "select_org_code");
        result_vo.setFormComponent(formComponent);
        result_vo.addInfoComponent(scanInfoComponent);
        // setInitButton reads the step back from result_vo, so addStep must run before it.
        setInitButton(result_vo, cri);
        PdaUtils.convertToStepVueJsonObj(result, result_vo, currentStep, cri);
    }

    /**
     * 获取开始页面返回值
     *
     * @param cri
     * @param result
     */
    private void getPdaHtmlVoByStartStep(DataRow cri, DataRow result) {
        // Example: if the user may select exactly one org, that org is stored in cri and checked,
        // and current_step/next_step are set to select_org_code/scan_mtool so execute can
        // re-enter. With any other count, the selector form is built instead, preset to the
        // default org.
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        if (orgCodes.size() == 1) {
            cri.setString("select_org_skip_to_next", "y");
            cri.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            checkHelper.checkData("ims_org", cri, 9L);
            cri.setString("current_step", "select_org_code");
            cri.setString("next_step", "scan_mtool");
        } else {
            FormComponent formComponent = new FormComponentHandler().build()
                    .setLabel("").setName("selectOrgCodeForm")
                    .addComponent(new SelectorBoxComponentHandler().build()
                            .setLabel(messageHelper.get("column.org_code")).setName("org_code")
                            .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                            .setSelectorCode("ims_org").setRequire("y").setValueType("s")
                    );

            PdaHtmlVo result_vo = new PdaHtmlVo();

            String currentStep = "select_org_code";
            String nextStep = "scan_mtool";

            // The incoming step is not read from cri here; select_org_code fills every position
            // except the next step.
            result_vo.addStep(currentStep, currentStep, nextStep, currentStep);
            result_vo.setFormComponent(formComponent);
            setInitButton(result_vo, cri);
            PdaUtils.convertToStepVueJsonObj(result, result_vo, currentStep, cri);
        }
    }

    /**
     * Chooses buttons from the step already set on result_vo.
     */
    private void setInitButton(PdaHtmlVo result_vo, DataRow cri) {
        String currentStep = result_vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            // On the org step all four buttons are defined, and only nextButton is visible.
            case "select_org_code":
                result_vo.addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.selectorg"))
                        .setName("selectOrgButton")
                        .setHide("y")
                        .setTrigger("click")
                        .setAfterToolBtnFn("skipToStep")
                        .setSkipToStep("select_org_code")
                )
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.laststep"))
                                .setName("lastButton")
                                .setHide("y")
                        )
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                .setName("nextButton")
                                .setHide("n")
                        )
                        .addButtonComponent(new ButtonComponentHandler().build()
                                .setLabel(messageHelper.get("common.ui.pda.return"))
                                .setName("returnButton")
                                .setHide("y")
                        );
                break;
            case "scan_mtool":
                // When the org was picked automatically, all four buttons are defined here with
                // every one hidden, so the user sees no way back to the org step.
                if (PdaUtils.isSkipSelectOrgStepToNext(cri)) {
                    result_vo.addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.selectorg"))
                            .setName("selectOrgButton")
                            .setHide("y")
                            .setTrigger("click")
                            .setAfterToolBtnFn("skipToStep")
                            .setSkipToStep("select_org_code")
                    )
                            .addButtonComponent(new ButtonComponentHandler().build()
                                    .setLabel(messageHelper.get("common.ui.pda.laststep"))
                                    .setName("lastButton")
                                    .setHide("y")
                            )
                            .addButtonComponent(new ButtonComponentHandler().build()
                                    .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                    .setName("nextButton")
                                    .setHide("y")
                            )
                            .addButtonComponent(new ButtonComponentHandler().build()
                                    .setLabel(messageHelper.get("common.ui.pda.return"))
                                    .setName("returnButton")
                                    .setHide("y")
                            );
                } else {
                    // Otherwise this call defines no buttons and only adds selectOrgButton to the
                    // shown list.
                    result_vo.addShowButtonComponent("selectOrgButton");
                }
                break;
            default:
                // Shows selectOrgButton only when the skip flag is absent, empty or n.
                if (cri.notExistsOrIsEmpty("select_org_skip_to_next") || "n".equals(cri.getString("select_org_skip_to_next"))) {
                    result_vo.addShowButtonComponent("selectOrgButton");
                }
                break;
        }
    }
}
