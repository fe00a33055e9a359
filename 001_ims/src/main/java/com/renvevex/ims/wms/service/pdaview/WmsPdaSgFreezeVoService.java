/*
 * Runs a step-by-step handheld (PDA) scan flow in four steps: pick an organisation, scan an LPN QR
 * code, enter a quantity, then save and go back to scanning the next LPN. Each request carries its
 * step name in vo. disCheckFreezeLpn sends the request to a handler that asks
 * WmsSolderGlueManageService to check or save, then builds a PdaHtmlVo for the next screen and
 * writes it into result. vo is shared state across steps: it holds org_code, scan_num and, for a
 * short time, the "row" that the service's lookup fills. A ClientConfirmException thrown at any
 * step is turned into a confirm response in place of the next screen.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.solderandgluemanage.WmsSolderGlueManageService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ConfirmComponentHandler;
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

public class WmsPdaSgFreezeVoService extends BaseService {

    /**
     * Does the organisation and LPN checks, the quantity check, the material lookup and the save;
     * the private wrappers below pass vo straight to it.
     */
    @Autowired
    private WmsSolderGlueManageService wmsSolderGlueManageService;

    /**
     * Entry point for every step; it returns result, filled with the next screen or with a confirm
     * response, and an unknown step leaves result untouched.
     */
    public DataRow disCheckFreezeLpn(final DataRow vo, final DataRow result) {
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
                    disCheckFreezeScanLpn(vo);
                    getPdaHtmlByScanNum(vo, result);
                    break;
                case "freeze_scan_num":
                    // The LPN is checked again before the quantity check and the save, so a save
                    // runs only after both checks pass on the values sent with this request.
                    disCheckFreezeScanLpn(vo);
                    disCheckFreezeScanNum(vo);
                    disposeSaveFreezeScanNum(vo);
                    // After a save the flow loops back to LPN scanning, and that screen shows what
                    // was just frozen.
                    getPdaHtmlByScanLpn(vo, result);
                    break;
                default:
                    break;
            }
            return result;
        } catch (final ClientConfirmException ce) {
            // If, say, the quantity check throws, the save and the screen build after it are
            // skipped and only the confirm response is returned.
            return PdaUtils.convertToConfirmVoDefault(ce, vo, result);
        }
    }

    private void disCheckFreezeScanNum(final DataRow vo) {
        wmsSolderGlueManageService.disCheckFreezeScanNum(vo);
    }

    /**
     * Builds the quantity-entry screen for the scanned LPN, with the LPN's store and material
     * details taken from the service lookup.
     */
    private void getPdaHtmlByScanNum(final DataRow vo, final DataRow result) {
        // The lookup is expected to put the LPN's material data into vo under "row", which the
        // next line reads.
        wmsSolderGlueManageService.getResultLpnMtrlData(vo);
        final DataRow resultList = vo.getObject("row", DataRow.class);
        // The quantity box has value type "n", and pressing enter submits it as the
        // freeze_scan_num step.
        final FormComponent fc = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build().setLabel(
                        messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("column.qty")))
                        .setName("scan_num").setRequire("y").setFocus("y").setTriggerOverride("enter")
                        .setValueType("n").setTag("number").setAfterToolBtnFnOverride("submitNextStep"));

        final InfoComponent lastInfo = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), vo.getString("org_code"))
                .addInfo(messageHelper.get("column.lpn"), resultList.getString("lpn"))
                .addInfo(messageHelper.get("column.store_code"), resultList.getString("store_code"))
                .addInfo(messageHelper.get("column.mtrl_code"), resultList.getString("mtrl_code"))
                .addInfo(messageHelper.get("column.mtrl_name"), resultList.getString("mtrl_name"))
                .addInfo(messageHelper.get("column.mtrl_desc"), resultList.getString("mtrl_desc"));

        // Drops the lookup row so it is not carried in vo, which is passed to
        // convertToStepVueJsonObj below.
        vo.remove("row");

        final PdaHtmlVo html_vo = new PdaHtmlVo();
        final String next_step = "scan_lpn";
        final String current_step = "freeze_scan_num";
        final String last_step = "select_org_code";
        // scan_lpn is passed as both the first and the third step argument, with freeze_scan_num
        // as the current step.
        html_vo.addStep(next_step, current_step, next_step, last_step);
        html_vo.setFormComponent(fc);
        html_vo.addInfoComponent(lastInfo);
        html_vo.addShowButtonComponent("lastButton");
        PdaUtils.addShowReturnButton(html_vo, vo);
        PdaUtils.convertToStepVueJsonObj(result, html_vo, current_step, vo);
    }

    /**
     * Builds a yes/no confirm dialog from bake_cancel_pop_up_message. It expects vo to already
     * hold "row". Unlike the other builders it writes pda_html_vo and pda_data into result itself
     * and pins current_step to scan_lpn.
     */
    protected void setPdaHtmlVoByConfirmScanLpn(final DataRow vo, final DataRow result) {
        final DataRow resultList = vo.getObject("row", DataRow.class);
        final String messageStr = resultList.getString("bake_cancel_pop_up_message");
        vo.remove("row");
        final DialogComponent confirm = new ConfirmComponentHandler()
                .build()
                .setMessage(messageStr)
                .setName("bake_cancel_pop_up")
                .setYesOrNoBtn("y");
        final PdaHtmlVo html_vo = new PdaHtmlVo();
        html_vo.setDialogComponent(confirm);
        final String last_step = "select_org_code";
        final String next_step = "scan_lpn";
        html_vo.addStep(last_step, next_step, last_step, last_step);
        vo.setString("current_step", "scan_lpn");
        vo.setString("next_step", next_step);
        result.setObject("pda_html_vo", html_vo);
        result.setObject("pda_data", vo);
    }

    /**
     * Builds the screen shown after a save: a fresh LPN scan form, a last-operation panel and a
     * short success tip.
     */
    private void getPdaHtmlByScanLpn(final DataRow vo, final DataRow result) {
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
                .addInfo(messageHelper.get("column.store_code"), resultList.getString("store_code"))
                .addInfo(messageHelper.get("column.qty"), vo.getString("scan_num"))
                .addInfo(messageHelper.get("column.mtrl_code"), resultList.getString("mtrl_code"))
                .addInfo(messageHelper.get("column.mtrl_name"), resultList.getString("mtrl_name"))
                .addInfo(messageHelper.get("column.mtrl_desc"), resultList.getString("mtrl_desc"));

        vo.remove("row");

        final PdaHtmlVo html_vo = new PdaHtmlVo();
        final String next_step = "freeze_scan_num";
        final String current_step = "scan_lpn";
        final String last_step = "select_org_code";
        html_vo.addStep(last_step, current_step, next_step, last_step);
        html_vo.setFormComponent(fc);
        html_vo.addInfoComponent(lastInfo);
        // The success tip jumps back to scan_lpn and clears lpn_qrcode, so the next scan starts
        // from an empty field; its close time is 2000.
        html_vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                        .setMessage(messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep")
                        .setSkipToStep("scan_lpn").addClearComponent("lpn_qrcode").setCloseTime(2000));
        PdaUtils.addShowReturnButton(html_vo, vo);
        PdaUtils.convertToStepVueJsonObj(result, html_vo, current_step, vo);
    }

    private void disposeSaveFreezeScanNum(final DataRow vo) {
        wmsSolderGlueManageService.disposeSaveFreezeScanNum(vo);
    }

    private void disCheckFreezeScanLpn(final DataRow vo) {
        // This flag is set before every LPN check, in both the scan_lpn and the freeze_scan_num
        // steps, so the service also runs its user/material permission check.
        vo.setString("wms_sg_check_user_mtrl_power", "y");
        wmsSolderGlueManageService.disCheckFreezeScanLpn(vo);
    }

    /**
     * Builds the first LPN scan screen, shown after the organisation is chosen or skipped.
     */
    private void getPdaHtmlVoByStepScanLpn(final DataRow result, final DataRow vo) {
        final FormComponent fc = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build().setLabel(
                        messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.lpnqrcode")))
                        .setName("lpn_qrcode").setRequire("y").setFocus("y").setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));
        final InfoComponent lastInfo = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), vo.getString("org_code"));
        final PdaHtmlVo html_vo = new PdaHtmlVo();
        final String current_step = "scan_lpn";
        final String last_step = "select_org_code";
        html_vo.addStep(last_step, current_step, "freeze_scan_num", last_step);
        html_vo.setFormComponent(fc);
        html_vo.addInfoComponent(lastInfo);
        final Collection<String> orgList = authorityHelper.getOrgList("select");
        // A user with exactly one organisation gets hidden org-select and previous-step buttons;
        // anyone else gets the return button.
        if (orgList.size() != 1) {
            PdaUtils.addShowReturnButton(html_vo, vo);
        } else {
            setVo(html_vo, vo);
        }
        PdaUtils.convertToStepVueJsonObj(result, html_vo, current_step, vo);
    }

    /**
     * With more than one organisation it adds the return button. Otherwise it adds returnButton
     * and lastButton hidden, so there is no way back to an org choice that was skipped.
     */
    private void setVo(final PdaHtmlVo html_vo, final DataRow vo) {
        final Collection<String> orgList = authorityHelper.getOrgList("select");
        if (orgList.size() > 1) {
            PdaUtils.addShowReturnButton(html_vo, vo);
            return;
        }
        // Single organisation: keep the org-select and previous-step buttons hidden
        html_vo.addButtonComponent(new ButtonComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("returnButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"));
    }

    private void checkStepOrgCode(final DataRow vo) {
        wmsSolderGlueManageService.checkOrg(vo);
    }

    /**
     * Shows the organisation selector. When the user may select exactly one organisation, it skips
     * the selector and goes on as if that one had been chosen.
     */
    private void getPdaHtmlVoByStartStep(final DataRow vo, final DataRow result) {
        final Collection<String> orgList = authorityHelper.getOrgList("select");
        if (orgList.size() == 1) {
            vo.setString("select_org_skip_to_next", "y");
            vo.setString("org_code", CoreUtils.getAnyOne(orgList));
            // Setting current_step and calling the entry point again runs the select_org_code
            // branch, which checks the organisation and returns the LPN scan screen in result.
            vo.setString("current_step", "select_org_code");
            disCheckFreezeLpn(vo, result);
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
        // select_org_code fills every step position except the third, which is scan_lpn, the step
        // the selection submits to.
        html_vo.addStep(current_step, current_step, next_step, current_step);
        html_vo.setFormComponent(fc);
        // Only the next-step button is visible here, since there is no earlier screen to return
        // to.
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
