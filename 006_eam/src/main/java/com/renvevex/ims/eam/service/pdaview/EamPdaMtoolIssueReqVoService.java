/*
 * Drives a handheld screen for issuing tools without a request bill. The user chooses an
 * organisation and an audit code is generated. Tool codes are then scanned one after another, and
 * each scan is recorded and followed by a success tip that returns to scanning. execute dispatches
 * on the incoming step, and each page builder fills a PdaHtmlVo and writes it into result through
 * PdaUtils.convertToStepVueJsonObj. The params row carries org_code and the other values between
 * steps. When the user has exactly one organisation, the selection page is skipped and execute
 * runs again within the same call.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.mtoolmanage.EamIssueReqService;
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
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

public class EamPdaMtoolIssueReqVoService extends BaseService {

    /**
     * Step names shared by the addStep calls and the execute switch; the end page's skipToStep
     * target repeats "scanner_mtool" as a literal.
     */
    public static final String SELECT_ORG = "select_org";
    public static final String SCANNER_MTOOL = "scanner_mtool";

    @Autowired
    private EamIssueReqService eamIssueReqService;

    public void execute(DataRow params, DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        switch (currentStep) {
            case "start":
                getSelectOrgForm(params, result);
                // When getSelectOrgForm chooses to skip, it has already set current_step to
                // SELECT_ORG and written nothing to result. This second call therefore generates
                // the audit code and renders the scan page in the same request. The second call
                // cannot recurse again, because the SELECT_ORG branch never calls execute.
                if (PdaUtils.isSkipSelectOrgStepToNext(params)) {
                    execute(params, result);
                }
                break;
            case SELECT_ORG:
                // An audit code is generated once for each organisation selection, before any
                // scan; every later SCANNER_MTOOL submission records against the params carried
                // from here.
                eamIssueReqService.generateAuditCode(params);
                getScannerMtoolForm(params, result);
                break;
            case SCANNER_MTOOL:
                // Check runs before insert, so insertMtoolIssue is reached only when
                // checkMtoolCode returns normally.
                eamIssueReqService.checkMtoolCode(params);
                eamIssueReqService.insertMtoolIssue(params);
                getEndForm(params, result);
                break;
            default:
                break;
        }
    }

    private void getSelectOrgForm(DataRow params, DataRow result) {

        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        // With exactly one organisation, it is set directly and validated with checkHelper.
        // Current and next step are both pointed at SELECT_ORG so that execute can re-enter, and
        // no form is built. With zero or several organisations, the selector form is built
        // instead.
        if (orgCodes.size() == 1) {
            params.setString("select_org_skip_to_next", "y");
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            checkHelper.checkData("ims_org", params, 3L);
            //从第一步到SELECT_ORG步骤
            params.setString("current_step", SELECT_ORG);
            params.setString("next_step", SELECT_ORG);
            return;
        }

        FormComponent formComponent = new FormComponentHandler()
                .build().setLabel("").setName("selectOrgForm")
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code")).setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org"));

        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = SELECT_ORG;
        String currentStep = SELECT_ORG;
        String nextStep = SCANNER_MTOOL;
        String returnStep = SELECT_ORG;
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        vo.setFormComponent(formComponent);
        // The return button is declared here, hidden and labelled as organisation selection; the
        // scan page calls PdaUtils.addShowReturnButton for it.
        vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton")
                .setHide("n"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("returnButton")
                        .setHide("y"));

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void getScannerMtoolForm(DataRow params, DataRow result) {
        // Pressing enter in the tool code box submits the next step, which is SCANNER_MTOOL
        // itself, so each scan goes straight to the insert branch of execute.
        FormComponent formComponent = new FormComponentHandler()
                .build().setLabel("").setName("scannerMtoolForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.mtool_code"))).setName("mtool_code")
                        .setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));

        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = SELECT_ORG;
        String currentStep = SCANNER_MTOOL;
        String nextStep = SCANNER_MTOOL;
        String returnStep = SELECT_ORG;
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        PdaUtils.addShowReturnButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void getEndForm(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.mtool_code"), params.getString("mtool_code"))
                .addInfo(messageHelper.get("column.store_code"), params.getString("store_code"))
                .addInfo(messageHelper.get("column.storeloc_code"), params.getString("storeloc_code"))
                .addInfo(messageHelper.get("column.mmd_code"), params.getString("mmd_code"))
                .addInfo(messageHelper.get("column.mmd_name"), params.getString("mmd_name"));
        vo.addInfoComponent(historyInfoComponent);
        String lastStep = SELECT_ORG;
        String currentStep = SCANNER_MTOOL;
        String nextStep = SCANNER_MTOOL;
        String returnStep = SELECT_ORG;
        // Uses the same step values as the scan page, and the tip jumps back to scanner_mtool.
        // This repeats scan, insert and tip until the user returns to SELECT_ORG.
        vo.addStep(lastStep, currentStep, nextStep, returnStep);
        vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                .setMessage(messageHelper.getAsFormat("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep")
                .setSkipToStep("scanner_mtool").setCloseTime(2000));

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

}
