/*
 * Runs a PDA scan flow for giving back stock: pick an organisation, then scan LPN QR codes one at
 * a time, with each scan checked and saved right away through WmsSolderGlueManageService.
 * disCheckGiveBackLpn sends the request on by the step name in vo. Each handler calls the service,
 * then builds the next PdaHtmlVo into result. vo carries org_code across steps and holds the
 * lookup "row" briefly while a screen is built. A ClientConfirmException from any step becomes a
 * confirm response.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.solderandgluemanage.WmsSolderGlueManageService;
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

public class WmsPdaSgGiveBackVoService extends BaseService {
    /**
     * Does the organisation check, the LPN check, the save and the material lookup for the scanned
     * LPN.
     */
    @Autowired
    private WmsSolderGlueManageService wmsSolderGlueManageService;

    /**
     * Entry point for every step; an unknown step returns result unchanged.
     */
    public DataRow disCheckGiveBackLpn(final DataRow vo, final DataRow result) {
        final String currentStep = PdaUtils.getCurrentStep(vo);
        try {
            switch (currentStep) {
                case "start":
                    getPdaHtmlVoByStartStep(vo, result);
                    break;
                case "select_org_code":
                    checkStepOrgCode(vo);
                    getPdaHtmlVoByStepScanLpn(result, vo);
                    break;
                case "scan_lpn":
                    // The check runs before the save, so an LPN that fails the check is never
                    // saved; there is no quantity step, because one scan is one give-back.
                    disCheckGiveBackScanLpn(vo);
                    disposeSaveGiveBackScanLpn(vo);
                    getPdaHtmlByScanLpn(vo, result);
                    break;
                default:
                    break;
            }
            return result;
        } catch (final ClientConfirmException ce) {
            // Any confirm exception skips the rest of the step, including the save if the check
            // threw.
            return PdaUtils.convertToConfirmVoDefault(ce, vo, result);
        }
    }

    /**
     * Builds the screen after a successful give-back: a new scan form, a panel with the LPN and
     * material just handled, and a success tip.
     */
    private void getPdaHtmlByScanLpn(final DataRow vo, final DataRow result) {
        // Fills vo's "row" with the LPN's material data, which is read on the next line and
        // removed before conversion.
        wmsSolderGlueManageService.getResultLpnMtrlData(vo);
        final DataRow resultList = vo.getObject("row", DataRow.class);
        final FormComponent fc = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build().setLabel(
                        messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.lpnqrcode")))
                        .setName("lpn_qrcode").setRequire("y").setFocus("y").setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        final InfoComponent lastInfo = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), vo.getString("org_code"))
                .addInfo(messageHelper.get("column.lpn"), resultList.getString("lpn"))
                .addInfo(messageHelper.get("column.mtrl_code"), resultList.getString("mtrl_code"))
                .addInfo(messageHelper.get("column.mtrl_name"), resultList.getString("mtrl_name"));

        // Removes the lookup so it does not travel on in the vo passed to convertToStepVueJsonObj.
        vo.remove("row");

        final PdaHtmlVo html_vo = new PdaHtmlVo();
        final String last_step = "thc";
        final String current_step = "scan_lpn";
        final String next_step = "scan_lpn";
        // The first step argument is the string "thc", and scan_lpn is both the current and the
        // third step, so each submit scans another LPN.
        html_vo.addStep(last_step, current_step, next_step, "select_org_code");
        html_vo.setFormComponent(fc);
        html_vo.addInfoComponent(lastInfo);
        // The tip sends the user back to scan_lpn with lpn_qrcode cleared, and its close time is
        // 2000.
        html_vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                        .setMessage(messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep")
                        .setSkipToStep("scan_lpn").addClearComponent("lpn_qrcode").setCloseTime(2000));
        PdaUtils.addShowReturnButton(html_vo, vo);
        PdaUtils.convertToStepVueJsonObj(result, html_vo, current_step, vo);
    }

    private void disposeSaveGiveBackScanLpn(final DataRow vo) {
        wmsSolderGlueManageService.disposeSaveGiveBackScanLpn(vo);
    }

    private void disCheckGiveBackScanLpn(final DataRow vo) {
        wmsSolderGlueManageService.disCheckGiveBackScanLpn(vo);
    }

    /**
     * Builds the first LPN scan screen, showing the chosen organisation. Unlike the post-save
     * screen, it adds the return button whatever number of organisations the user has.
     */
    private void getPdaHtmlVoByStepScanLpn(final DataRow result, final DataRow vo) {
        final FormComponent fc = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build().setLabel(
                        messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.lpnqrcode")))
                        .setName("lpn_qrcode").setRequire("y").setFocus("y").setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));
        final InfoComponent scanInfo = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), vo.getString("org_code"));
        final PdaHtmlVo html_vo = new PdaHtmlVo();
        final String current_step = "scan_lpn";
        // select_org_code is passed first and last, with scan_lpn as both the current and the
        // third step.
        html_vo.addStep("select_org_code", current_step, "scan_lpn", "select_org_code");
        html_vo.setFormComponent(fc);
        html_vo.addInfoComponent(scanInfo);
        PdaUtils.addShowReturnButton(html_vo, vo);
        PdaUtils.convertToStepVueJsonObj(result, html_vo, current_step, vo);
    }

    private void checkStepOrgCode(final DataRow vo) {
        wmsSolderGlueManageService.checkOrg(vo);
    }

    /**
     * Shows the organisation selector, or, when the user may select exactly one organisation,
     * fills org_code with it and goes straight on.
     */
    private void getPdaHtmlVoByStartStep(final DataRow vo, final DataRow result) {
        final Collection<String> orgList = authorityHelper.getOrgList("select");
        if (orgList.size() == 1) {
            vo.setString("select_org_skip_to_next", "y");
            vo.setString("org_code", CoreUtils.getAnyOne(orgList));
            // Setting current_step and calling the entry point again runs the select_org_code
            // branch, which checks the organisation and returns the scan screen.
            vo.setString("current_step", "select_org_code");
            disCheckGiveBackLpn(vo, result);
            return;
        }
        final FormComponent fc = new FormComponentHandler().build().setLabel("").setName("selectOrgCodeForm")
                .addComponent(
                        new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code"))
                                .setName("org_code")
                                .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                                .setSelectorCode("ims_org").setRequire("y").setValueType("s"));
        final PdaHtmlVo html_vo = new PdaHtmlVo();
        final String current_step = "select_org_code";
        final String next_step = "scan_lpn";
        // select_org_code fills every step position except the third, scan_lpn, where the
        // selection submits.
        html_vo.addStep(current_step, current_step, next_step, current_step);
        html_vo.setFormComponent(fc);
        // Only the next-step button is visible, since the selector is the first screen.
        html_vo.addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("returnButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton")
                        .setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"));
        PdaUtils.convertToStepVueJsonObj(result, html_vo, current_step, vo);
    }

}
