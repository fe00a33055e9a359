/*
 * Runs a three-step PDA flow for taking tooling down: the user picks an org, scans a tooling code,
 * and the tooling is saved while the page stays ready for the next scan. mtoolDown dispatches on
 * the step in params. In scan_mtool it checks, saves and loads the outcome through
 * MesMtoolDownService before a builder writes the page into result. A ClientConfirmException
 * raised during any step is turned into a confirmation page by PdaUtils. params carries org_code
 * between steps, plus a row object after the save, which the result page reads and then removes.
 */
package com.renvevex.ims.mes.service.pdaview;

import com.renvevex.ims.common.service.mes.mtoolmanage.MesMtoolDownService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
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
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

public class MesPdaMtoolDownVoService extends BaseService {

    @Autowired
    private MesMtoolDownService mesMtoolDownService;

    /**
     * An unknown step leaves result as passed in. The three scan_mtool calls run in order, so if
     * checkMtoolDown throws, nothing is saved.
     */
    public DataRow mtoolDown(final DataRow params, final DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            switch (currentStep) {
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                case "scan_org":
                    // This branch does no org check of its own. On the single-org path, the check
                    // runs in the start step before re-entry.
                    getPdaHtmlVoByMtool(result, params);
                    break;
                case "scan_mtool":
                    mesMtoolDownService.checkMtoolDown(params);
                    mesMtoolDownService.saveMtoolDown(params);
                    mesMtoolDownService.getResultMtoolDown(params);
                    getPdaHtmlVoByStepMtool(result, params);
                    break;
            }
            return result;
        } catch (ClientConfirmException e) {
            // Catches a ClientConfirmException thrown anywhere inside the try, including from the
            // start step's org check and its re-entry.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }
    // 工装
    //第3步
    private void getPdaHtmlVoByStepMtool(DataRow result, DataRow params) {
        // Repeats the step-two scan form, so another tooling code can be scanned right after a
        // save.
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.getColumn("mtool_code_m")}))
                        .setName("mtool_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));
        // row is read from params after all three scan_mtool service calls. The info lines take
        // the tooling, order and product fields from it.
        DataRow row = params.getObject("row", DataRow.class);
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"))
                .addInfo(messageHelper.getColumn("mtool_code_m"), row.getString("mtool_code"))
                .addInfo(messageHelper.getColumn("mtool_name_m"), row.getString("mtool_name"))
                .addInfo(messageHelper.getColumn("mo_code"), row.getString("mo_code"))
                .addInfo(messageHelper.getColumn("prod_code"), row.getString("prod_code"))
                .addInfo(messageHelper.getColumn("prod_name"), row.getString("prod_name"))
                .addInfo(messageHelper.getColumn("prod_desc"), row.getString("prod_desc"));

        PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "scan_mtool";
        vo.addStep("scan_org", currentStep, "scan_mtool", "scan_org");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // The success dialog clears the mtool_code box, returns to scan_mtool and has its close
        // time set to 2000.
        vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep("scan_mtool")
                .addClearComponent(new String[]{"mtool_code"})
                .setCloseTime(2000));
        PdaUtils.addShowReturnButton(vo, params);
        // row is removed before params is handed to convertToStepVueJsonObj, so that call does not
        // receive it.
        params.remove("row");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
    //第二步
    private void getPdaHtmlVoByMtool(DataRow result, DataRow params) {
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.getColumn("mtool_code_m")}))
                        .setName("mtool_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("").setName("scanInfo").addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"));
        PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "scan_mtool";
        // scan_mtool is both the current and the next step, so each scan comes back here, with
        // scan_org as the earlier step.
        vo.addStep("scan_org", currentStep, currentStep, "scan_org");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        PdaUtils.addShowReturnButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    //第一步
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        // The auto-skip needs exactly one selectable org. With zero or several, the selector page
        // is built instead.
        if (orgCodes.size() == 1) {
            params.setString("select_org_skip_to_next", "y");
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            // Checks the single org against ims_org with check type 9 before re-entry. A failure
            // here is caught by the outer mtoolDown call.
            checkHelper.checkData("ims_org", params, 9L);
            //跳过组织选择，直接按scan_org处理
            params.setString("current_step", "scan_org");
            // Re-enters as scan_org, so the tooling scan page is what gets written into result.
            mtoolDown(params, result);
            return;
        }
        // The required selector defaults to the user's default org and submits org_code for the
        // later steps.
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("selectOrgCodeForm")
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org")
                        .setRequire("y")
                        .setValueType("s"));
        PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "scan_org";
        final String nextStep = "scan_mtool";
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        // Return and previous-step buttons are added hidden, and only the next button is visible,
        // set through setHide("n").
        vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("returnButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"));
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


}
