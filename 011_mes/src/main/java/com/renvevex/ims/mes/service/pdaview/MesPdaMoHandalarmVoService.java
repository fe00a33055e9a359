/*
 * Runs a three-step PDA page flow: the user picks an organization, scans an LPN, and then sees the
 * record that was saved. handalarmByLpn is the single entry point. It dispatches on the step in
 * params, runs the MesMoHandalarmService check or save for that step, and calls one builder that
 * writes the next page into result. params is shared across the steps. The org code from step one
 * and the scanned lpn_qrcode are read back later, and the end page shows whatever the service
 * calls left in params.
 */
package com.renvevex.ims.mes.service.pdaview;

import com.renvevex.ims.common.service.mes.onlinelpnmanage.MesMoHandalarmService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

public class MesPdaMoHandalarmVoService extends BaseService {

    @Autowired
    private MesMoHandalarmService mesMoHandalarmService;

    /**
     * An unknown step matches no case, so result comes back untouched. In scan_lpn, if
     * checkScanLpn throws, saveData is never reached, and the end page is built only after both
     * calls have run.
     */
    public DataRow handalarmByLpn(final DataRow params, final DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        switch (currentStep) {
            case "start":
                getPdaHtmlVoByStartStep(params, result);
                break;
            case "select_org_code":
                mesMoHandalarmService.checkImsOrgData(params);
                getPdaHtmlVoByScanLpnStep(params, result);
                break;
            case "scan_lpn":
                mesMoHandalarmService.checkScanLpn(params);
                mesMoHandalarmService.saveData(params);
                getPdaHtmlVoByStepEnd(params, result);
                break;
        }
        return result;
    }
    //第一步
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // The auto-skip needs exactly one selectable org. With zero or several orgs, the selector
        // page below is shown instead.
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        if (orgCodes.size() == 1) {
            params.setString("select_org_skip_to_next", "y");
            // The single org is written into params as if the user had picked it and is validated
            // here. The select_org_code branch then runs checkImsOrgData on it a second time after
            // re-entry.
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            mesMoHandalarmService.checkImsOrgData(params);
            //跳过组织选择，直接进入scan_lpn
            params.setString("current_step", "select_org_code");
            params.setString("next_step", "scan_lpn");
            // Re-enters the dispatcher with the rewritten step keys and returns straight away. On
            // this path the LPN scan page, not a selector page, ends up in result.
            handalarmByLpn(params, result);
            return;
        }
        // The selector is required and defaults to the user's default org. It submits org_code,
        // which the select_org_code branch validates.
        FormComponent formComponent = new FormComponentHandler().build().setName(PdaConstants.PDA_FORM)
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("org_code"))
                        .setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org").setRequire("y").setValueType("s"));

        PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "select_org_code";
        final String nextStep = "scan_lpn";
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        // Must come after addStep, because setButtonComponent reads the current step back from
        // vo's step model.
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
        //第二步
    private void getPdaHtmlVoByScanLpnStep(DataRow params, DataRow result) {

        // Shows the org code that step one or the auto-skip stored in params.
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setName("scanInfo").addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));

        PdaHtmlVo vo = new PdaHtmlVo();
        final String lastStep = "select_org_code";
        final String currentStep = "scan_lpn";
        // scan_lpn is both the current and the next step, so each LPN submit comes back to this
        // page.
        vo.addStep(lastStep, currentStep, currentStep, lastStep);
        vo.setFormComponent(getLpnScanFormComponent());
        vo.addInfoComponent(scanInfoComponent);
        setButtonComponent(vo, params);
        // This is the only source of a visible button on this page, because setButtonComponent
        // shows none on scan_lpn.
        PdaUtils.addShowReturnButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Both buttons are always added hidden. The next button is made visible only on
     * select_org_code.
     */
    private void setButtonComponent(PdaHtmlVo vo, final DataRow params) {
        String currentStep = vo.getStepModel().getCurrentStep();
        vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("returnButton").setHide("y"));
        switch (currentStep) {
            case "select_org_code":
                vo.addShowButtonComponent(new String[]{"nextButton"});
                break;
        }
    }

    /**
     * The scanned value is submitted as lpn_qrcode, which the end page shows as the LPN. The enter
     * trigger and the submitNextStep override submit the step from the scanner's enter key.
     */
    private FormComponent getLpnScanFormComponent() {
        FormComponent formComponent = new FormComponentHandler().build();
        formComponent.setScanForm("y");
        InputComponent lpnInputComponent = new TextBoxComponentHandler().build();
        lpnInputComponent.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("common.ui.pda.lpnqrcode")}));
        lpnInputComponent.setName("lpn_qrcode");
        lpnInputComponent.setRequire("y");
        lpnInputComponent.setFocus("y");
        lpnInputComponent.setTriggerOverride("enter");
        lpnInputComponent.setAfterToolBtnFnOverride("submitNextStep");
        formComponent.addComponent(lpnInputComponent);
        return formComponent;
    }
    //第三步
    public void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        // Looks up the material for main_code in the chosen org, using model bs_mtrl and check
        // type 9. Its name and description feed the info lines below.
        DataRowImpl checkParams = new DataRowImpl();
        checkParams.setString("model_code", "bs_mtrl");
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("mtrl_code", params.getString("main_code"));
        checkParams.setLong("check_type", 9L);
        DataRow bsMtrl = checkHelper.checkData(checkParams);


        // Apart from the material fields, every value is read from params as checkScanLpn and
        // saveData left it.
        InfoComponent historyInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.mo_code"), params.getString("mo_code"))
                .addInfo(messageHelper.get("column.pl_code"), params.getString("pl_code"))
                .addInfo(messageHelper.get("column.wp_code"), params.getString("wp_code"))
                .addInfo(messageHelper.get("column.dev_code"), params.getString("dev_code"));

        // Sub code and position code are listed only when phase_type is 2.
        if (2 == params.getInt("phase_type")) {
            historyInfoComponent.addInfo(messageHelper.get("column.sub_code"), params.getString("sub_code"))
                    .addInfo(messageHelper.get("column.pos_code"), params.getString("pos_code"));
        }

        historyInfoComponent.addInfo(messageHelper.get("column.main_code"), params.getString("main_code"))
                .addInfo(messageHelper.get("column.main_name"), bsMtrl.getString("mtrl_name"))
                .addInfo(messageHelper.get("column.main_desc"), bsMtrl.getString("mtrl_desc"))
                .addInfo(messageHelper.get("column.lpn"), params.getString("lpn_qrcode"));

        PdaHtmlVo vo = new PdaHtmlVo();
        final String currentStep = "scan_lpn";
        vo.addStep("select_org_code", currentStep, currentStep, "select_org_code");
        vo.addInfoComponent(historyInfoComponent);
        // The page has no form. The success dialog skips back to scan_lpn so the next LPN can be
        // scanned in the same org.
        vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep(currentStep));
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
}
