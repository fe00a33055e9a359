/*
 * Drives a PDA wizard that binds a customer label to an LPN. saveByLpn reads the current step from
 * params, runs the bind service's check or save for that step, and fills result with the next
 * screen. The flow runs from start or org selection, to scan_lpn, to scan_cust_lb_code. There the
 * bind is saved, and the end screen sends the operator back to scan_lpn for the next LPN. Each
 * screen builder fills a fresh PdaHtmlVo and calls addStep before setButtonComponent, because the
 * buttons depend on the step model's current step.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.stockmanageattr.WmsCustLbBindAndUnBindService;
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
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <b><code>WmsCustLbBindByLpnVoService</code></b>
 * <p/>
 * Description: 客户标签按LPN绑定
 */
public class WmsCustLbBindByLpnVoService extends BaseService {

    @Autowired
    private WmsCustLbBindAndUnBindService wmsCustLbBindAndUnBindService;

    /**
     * Single entry point for every request of the wizard; the same params row travels through the
     * checks, the save and the screen builders, and the info panels later read lpn, prod_code and
     * similar keys from it, so those values must be in params by the time a screen is built. A
     * step name matching no case leaves result untouched and returns it.
     */
    public DataRow saveByLpn(DataRow params, DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            switch (currentStep) {
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_org_code":
                    wmsCustLbBindAndUnBindService.checkImsOrgData(params);
                    getPdaHtmlVoByScanLpnStep(params, result);
                    break;
                case "scan_lpn":
                    // Validates the scanned LPN before the label-code screen is shown, so an LPN
                    // that fails the check never reaches the second scan.
                    wmsCustLbBindAndUnBindService.checkScanBindLpn(params);
                    getPdaHtmlVoByScanCustLbCodeStep(params, result);
                    break;
                case "scan_cust_lb_code":
                    // The same LPN check runs again on the final step, so saveBindByLpn only runs
                    // for an LPN that still passes the check when the label is scanned.
                    wmsCustLbBindAndUnBindService.checkScanBindLpn(params);
                    wmsCustLbBindAndUnBindService.saveBindByLpn(params);
                    getPdaHtmlVoByEndStep(params, result);
                    break;
                default:
                    break;
            }
            return result;
        } catch (ClientConfirmException e) {
            // Any ClientConfirmException thrown by a check, a save or a screen builder, including
            // the start step's auto-skip path, becomes a confirmation response instead of the next
            // screen.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }

    /**
     * Builds the organization selection screen, or skips it when the user may select exactly one
     * organization.
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        Collection<String> orgCodes = this.authorityHelper.getOrgList("select");
        // With a single organization the selection step is skipped
        if (orgCodes.size() == 1) {
            // Fills params as if the user had picked the only organization, validates it, then
            // reenters saveByLpn with current_step set to select_org_code. If the step is read
            // from that key, the request goes straight on to the LPN scan screen. For example,
            // with one allowed org the operator first sees the scan_lpn screen. checkImsOrgData
            // then runs twice, here and in the select_org_code branch.
            params.setString("select_org_skip_to_next", "y");
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            this.wmsCustLbBindAndUnBindService.checkImsOrgData(params);
            params.setString("current_step", "select_org_code");
            params.setString("next_step", "scan_lpn");
            this.saveByLpn(params, result);
            return;
        }
        FormComponent formComponent =
                new FormComponentHandler().build().setName(PdaConstants.PDA_FORM)
                        .addComponent(new SelectorBoxComponentHandler().build()
                                .setLabel(this.messageHelper.getColumn("org_code"))
                                .setName("org_code")
                                .setDefaultValue(this.authorityHelper.getDefOrgCode("select"))
                                .setSelectorCode("ims_org"));
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        String nextStep = "scan_lpn";
        // The step model has select_org_code as current and scan_lpn as next, which is the step
        // the submitted form will name.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        // Called after addStep because setButtonComponent reads the step model's current step to
        // choose visible buttons.
        this.setButtonComponent(params, vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void getPdaHtmlVoByScanLpnStep(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        // Scan form with one required, focused field lpn_qrcode; pressing enter submits to the
        // next step.
        FormComponent formComponent = new FormComponentHandler().build().setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan",
                                this.messageHelper.get("common.ui.pda.lpnqrcode")))
                        .setName("lpn_qrcode").setRequire("y").setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));
        InfoComponent infoComponent =
                new InfosComponentHandler().build().setLabel("").setName("scanInfo");
        this.addInfo(infoComponent, params, "org_code");

        String lastStep = "select_org_code";
        String currentStep = "scan_lpn";
        // Current and next are both scan_lpn, so submitting this form enters the scan_lpn branch
        // of saveByLpn.
        vo.addStep(lastStep, currentStep, currentStep, lastStep);
        this.setButtonComponent(params, vo);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(infoComponent);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void getPdaHtmlVoByScanCustLbCodeStep(DataRow params, DataRow result) {

        PdaHtmlVo vo = new PdaHtmlVo();
        FormComponent formComponent = new FormComponentHandler().build().setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan",
                                this.messageHelper.getColumn("cust_lb_code")))
                        .setName("cust_lb_code").setRequire("y").setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));
        InfoComponent appendInfoComponent =
                new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
        this.addInfo(appendInfoComponent, params, "org_code", "lpn");
        // The manufacturing order line appears only when params holds a non-empty mo_code, so LPNs
        // without one show no blank row.
        if (params.existsAndNotEmpty("mo_code")) {
            this.addInfo(appendInfoComponent, params, "mo_code");
        }
        this.addInfo(appendInfoComponent, params, "prod_code", "prod_name", "prod_desc");
        String lastStep = "scan_lpn";
        String currentStep = "scan_cust_lb_code";
        // Submitting from here enters the scan_cust_lb_code branch, which re-checks the LPN and
        // saves the bind.
        vo.addStep(lastStep, currentStep, currentStep, "select_org_code");
        this.setButtonComponent(params, vo);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(appendInfoComponent);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    private void getPdaHtmlVoByEndStep(DataRow params, DataRow result) {

        PdaHtmlVo vo = new PdaHtmlVo();
        // After a successful bind the wizard sits on scan_lpn again, so the next cycle starts with
        // a new LPN.
        String currentStep = "scan_lpn";
        vo.addStep(currentStep, currentStep, currentStep, "select_org_code");

        InfoComponent historyInfoComponent =
                new InfosComponentHandler().build()
                        .setLabel(this.messageHelper.get("common.ui.pda.lastoperateinfo"))
                        .setName("historyInfo");
        // The history panel shows the values just bound, with mo_code included only when present,
        // in the same order as the label-scan screen plus the label code.
        this.addInfo(historyInfoComponent, params, "org_code", "lpn", "cust_lb_code");
        if (params.existsAndNotEmpty("mo_code")) {
            this.addInfo(historyInfoComponent, params, "mo_code");
        }
        this.addInfo(historyInfoComponent, params, "prod_code", "prod_name", "prod_desc");
        this.setButtonComponent(params, vo);
        vo.addInfoComponent(historyInfoComponent);
        // The success dialog jumps back to scan_lpn and clears lpn_qrcode, so the previous LPN is
        // not resubmitted.
        vo.setDialogComponent(
                new ScanTipComponentHandler()
                        .build().setTag("scanTip")
                        .setMessage(this.messageHelper.get("common.ui.pda.operatesuccess"))
                        .setAfterToolBtnFn("skipToStep")
                        .setSkipToStep("scan_lpn")
                        .addClearComponent("lpn_qrcode"));
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Adds the return, next and last buttons, all hidden, then unhides them by step.
     * select_org_code shows next. scan_lpn shows the return button as PdaUtils.addShowReturnButton
     * decides from params. scan_cust_lb_code shows last as well as that return button. Any other
     * step leaves all three hidden.
     */
    private void setButtonComponent(DataRow params, PdaHtmlVo vo) {
        String currentStep = vo.getStepModel().getCurrentStep();
        vo.addButtonComponent(new ButtonComponentHandler().build()
                .setLabel(this.messageHelper.get("common.ui.pda.selectorg"))
                .setName("returnButton")
                .setTrigger("click")
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep("select_org_code")
                .setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(this.messageHelper.get("common.ui.pda.nextstep"))
                        .setName("nextButton")
                        .setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(this.messageHelper.get("common.ui.pda.laststep"))
                        .setName("lastButton")
                        .setHide("y"));

        switch (currentStep) {
            case "select_org_code":
                vo.addShowButtonComponent("nextButton");
                break;
            case "scan_lpn":
                PdaUtils.addShowReturnButton(vo, params);
                break;
            case "scan_cust_lb_code":
                vo.addShowButtonComponent("lastButton");
                PdaUtils.addShowReturnButton(vo, params);
                break;
            default:
                break;
        }
    }

    /**
     * Adds one row per column code in the order given, labelled by the column's message and valued
     * from params; no codes adds nothing.
     */
    private void addInfo(InfoComponent infoComponent, DataRow params, String... columnCodes) {
        for (String columnCode : columnCodes) {
            infoComponent.addInfo(
                    this.messageHelper.getColumn(columnCode),
                    params.getObject(columnCode), columnCode);
        }
    }

}
