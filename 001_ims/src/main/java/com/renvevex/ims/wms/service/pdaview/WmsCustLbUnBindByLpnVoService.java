/*
 * Drives a PDA wizard that unbinds customer labels, either by LPN or by label code, chosen on the
 * first screen. saveByLpn reads the current step and, after the org check, shows one scan field
 * whose name and step come from the unbind_way in params. Either scan step validates and saves the
 * unbind at once, then the end screen returns to the same scan step for the next item. The
 * organization selector is always shown, whatever the number of organizations.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.stockmanageattr.WmsCustLbBindAndUnBindService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <b><code>WmsCustLbUnBindByLpnVoService</code></b>
 * <p/>
 * Description: 客户标签解绑
 */
public class WmsCustLbUnBindByLpnVoService extends BaseService {

    @Autowired
    private WmsCustLbBindAndUnBindService wmsCustLbBindAndUnBindService;

    /**
     * scan_lpn and scan_cust_lb_code share one branch: a single scan both validates and unbinds,
     * with no second scan and no back step.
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
                    getPdaHtmlVoByScanStep(params, result);
                    break;
                case "scan_lpn":
                case "scan_cust_lb_code":
                    // Validation runs before saveUnBind, so a failing check throws before anything
                    // is unbound and the confirmation path takes over.
                    wmsCustLbBindAndUnBindService.checkScanUnBindVal(params);
                    wmsCustLbBindAndUnBindService.saveUnBind(params);
                    getPdaHtmlVoByEndStep(params, result);
                    break;
                default:
                    break;
            }
            return result;
        } catch (ClientConfirmException e) {
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }

    /**
     * First screen: an organization selector plus the unbind_way combo with an LPN option and a
     * label-code option; the chosen value is carried in params to the later steps.
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        FormComponent formComponent =
                new FormComponentHandler().build().setName(PdaConstants.PDA_FORM)
                        .addComponent(new SelectorBoxComponentHandler().build()
                                .setLabel(this.messageHelper.getColumn("org_code"))
                                .setName("org_code")
                                .setDefaultValue(this.authorityHelper.getDefOrgCode("select"))
                                .setSelectorCode("ims_org"))
                        .addComponent(new ComboxComponentHandler().build()
                                .setLabel(this.messageHelper.get("wms.msg.2415"))
                                .setName("unbind_way")
                                .addParams(
                                        "unbind_way_lpn",
                                        this.messageHelper.get("wms.msg.2416"))
                                .addParams(
                                        "unbind_way_lb",
                                        this.messageHelper.get("wms.msg.2417"),
                                        "y"));
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        // Next is scan_cust_lb_code whatever way is chosen; the scan screen works out the real
        // step from unbind_way.
        String nextStep = "scan_cust_lb_code";
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        this.setButtonComponent(params, vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void getPdaHtmlVoByScanStep(DataRow params, DataRow result) {
        // True only when checkColumnEquals finds unbind_way equal to unbind_way_lpn; otherwise the
        // label-code path is used. For example, unbind_way=unbind_way_lb gives field cust_lb_code
        // and step scan_cust_lb_code, while unbind_way_lpn gives lpn_qrcode and scan_lpn.
        boolean unBindWayForLpn = BsUtils.checkColumnEquals(params, "unbind_way", "unbind_way_lpn");
        PdaHtmlVo vo = new PdaHtmlVo();
        FormComponent formComponent =
                new FormComponentHandler().build().setScanForm("y")
                        .addComponent(new TextBoxComponentHandler().build()
                                .setLabel(this.messageHelper.getAsFormat(
                                        "common.ui.pda.pleasescan",
                                        unBindWayForLpn ? this.messageHelper.get("common.ui.pda.lpnqrcode") :
                                                this.messageHelper.getColumn("cust_lb_code")))
                                .setName(unBindWayForLpn ? "lpn_qrcode" : "cust_lb_code")
                                .setRequire("y").setFocus("y")
                                .setTriggerOverride("enter")
                                .setAfterToolBtnFnOverride("submitNextStep"));
        InfoComponent infoComponent =
                new InfosComponentHandler().build().setLabel("").setName("scanInfo");
        this.addInfo(infoComponent, params, "org_code");

        String lastStep = "select_org_code";
        String currentStep = unBindWayForLpn ? "scan_lpn" : "scan_cust_lb_code";
        // Current and next are the same scan step, so submitting lands in the shared scan branch
        // of saveByLpn.
        vo.addStep(lastStep, currentStep, currentStep, lastStep);
        this.setButtonComponent(params, vo);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(infoComponent);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void getPdaHtmlVoByEndStep(DataRow params, DataRow result) {
        // Recomputed from params, so unbind_way must still be in params at the end step for the
        // wizard to return to the right scan field.
        boolean unBindWayForLpn = BsUtils.checkColumnEquals(params, "unbind_way", "unbind_way_lpn");
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = unBindWayForLpn ? "scan_lpn" : "scan_cust_lb_code";
        vo.addStep(currentStep, currentStep, currentStep, "select_org_code");

        InfoComponent historyInfoComponent =
                new InfosComponentHandler().build()
                        .setLabel(this.messageHelper.get("common.ui.pda.lastoperateinfo"))
                        .setName("historyInfo");
        // Both lpn and cust_lb_code are listed whichever way was used; mo_code appears only when
        // it is non-empty.
        this.addInfo(historyInfoComponent, params, "org_code", "lpn", "cust_lb_code");
        if (params.existsAndNotEmpty("mo_code")) {
            this.addInfo(historyInfoComponent, params, "mo_code");
        }
        this.addInfo(historyInfoComponent, params, "prod_code", "prod_name", "prod_desc");
        this.setButtonComponent(params, vo);
        vo.addInfoComponent(historyInfoComponent);
        // The success dialog jumps back to the scan step just used and clears that same field,
        // keeping the operator in the chosen unbind mode.
        vo.setDialogComponent(
                new ScanTipComponentHandler()
                        .build().setTag("scanTip")
                        .setMessage(this.messageHelper.get("common.ui.pda.operatesuccess"))
                        .setAfterToolBtnFn("skipToStep")
                        .setSkipToStep(currentStep)
                        .addClearComponent(unBindWayForLpn ? "lpn_qrcode" : "cust_lb_code"));
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * Adds a select-org button and a next button, both hidden. select_org_code shows next. Either
     * scan step shows only the select-org button, the sole way back to change organization or
     * unbind way.
     */
    private void setButtonComponent(DataRow params, PdaHtmlVo vo) {
        String currentStep = vo.getStepModel().getCurrentStep();
        vo.addButtonComponent(new ButtonComponentHandler().build()
                .setLabel(this.messageHelper.get("common.ui.pda.selectorg"))
                .setName("selectOrgButton")
                .setTrigger("click")
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep("select_org_code")
                .setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(this.messageHelper.get("common.ui.pda.nextstep"))
                        .setName("nextButton")
                        .setHide("y"));

        switch (currentStep) {
            case "select_org_code":
                vo.addShowButtonComponent("nextButton");
                break;
            case "scan_lpn":
            case "scan_cust_lb_code":
                vo.addShowButtonComponent("selectOrgButton");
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
