/*
 * Builds the PDA screens for unbinding a single LPN: organization selection, an LPN scan, and a
 * success tip that leads back to the scan. The entry method dispatches on the current step. At the
 * scan step it asks the unbind service for a warning and turns a non-empty warning into a
 * confirmation prompt unless the client has already confirmed. It then sends the feeder unbind,
 * records it and renders the result. The request row carries org_code, the skip flag, the confirm
 * answer and last_mn_info between these calls.
 */
package com.renvevex.ims.smt.service.pdaview;

import com.renvevex.ims.common.service.smt.equipmanage.SmtOneLpnUnbindService;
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 单个LPN解绑的PDA页面生成
 *
 */
public class SmtPdaOneLpnUnbindVoService extends BaseService {

    /**
     * Checks the scanned LPN, sends the feeder unbind and stores the result.
     */
    @Autowired
    private SmtOneLpnUnbindService smtOneLpnUnbindService;
    /**
     * Returns ajaxData filled with the next page. If a ClientConfirmException is thrown anywhere
     * inside, including the recursive call, it returns a confirm dialog instead. Unknown steps
     * return ajaxData unchanged.
     */
    public DataRow oneLpnUnbind(DataRow param, DataRow ajaxData){
        String currentStep = PdaUtils.getCurrentStep(param);

        try {
            switch (currentStep) {
                case "start":
                    getPdaHtmlVoByStartStep(param, ajaxData);
                    // With a single org the start step rewrote current_step to select_org_code, so
                    // this recursion renders the scan page directly.
                    if(PdaUtils.isSkipSelectOrgStepToNext(param)) {
                        oneLpnUnbind(param, ajaxData);
                    }
                    break;
                case "select_org_code":
                    getPdaHtmlVoByStepOneLpnUnbind(param, ajaxData);
                    break;
                case "scan_lpn":
                    String msg = smtOneLpnUnbindService.checkScanLpn(param);
                    // msg must be non-null. Example: a first scan with a warning and no confirm
                    // throws, and the client gets a confirm dialog. A resend with confirm set to
                    // anything but "n" passes through to the unbind.
                    if (!msg.isEmpty() && (param.notExists("confirm") || "n".equals(param.getString("confirm")))) {
                        throw new ClientConfirmException("confirm", msg);
                    }
                    // Set before both the send and the insert, which each receive param.
                    param.setObject("is_send_synch","y");
                    // The feeder unbind is sent before the record is written.
                    smtOneLpnUnbindService.sendFeederUnBindForDevDepthDock(param);
                    smtOneLpnUnbindService.insertDb(param);
                    getPdaHtmlVoByEndStep(param, ajaxData);
                    break;
                default:
                    break;
            }
            return ajaxData;
        }catch (ClientConfirmException clientConfirmException){
            return PdaUtils.convertToConfirmVoDefault(clientConfirmException, param, ajaxData);
        }
    }

    /**
     * Reads last_mn_info from param, so the service must have left it there by now.
     */
    private void getPdaHtmlVoByEndStep(DataRow param, DataRow ajaxData) {
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        DataRow lastMnInfo = param.getObject("last_mn_info",DataRow.class);
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), lastMnInfo.getString("org_code"))
                .addInfo(messageHelper.get("column.pl_code"), lastMnInfo.getString("pl_code"))
                .addInfo(messageHelper.get("column.mo_code"), lastMnInfo.getString("mn_code"))
                .addInfo(messageHelper.get("column.feeder_code"), lastMnInfo.getString("feeder_code"))
                .addInfo(messageHelper.get("mes.msg.0482"), lastMnInfo.getString("dev_code")+" / "+lastMnInfo.getString("pos_code"))
                .addInfo(messageHelper.get("column.lpn"), lastMnInfo.getString("lpn"))
                .addInfo(messageHelper.get("column.mtrl_code"), lastMnInfo.getString("mtrl_code"))
                .addInfo(messageHelper.get("column.mtrl_name"), lastMnInfo.getString("mtrl_name"))
                .addInfo(messageHelper.get("column.mtrl_desc"), lastMnInfo.getString("mtrl_desc"));
        pdaHtmlVo.addInfoComponent(historyInfoComponent);
        List<String> clearsList = new ArrayList<>();
        clearsList.add("scan_lpn");
        String currentStep = "scan_spare_code";
        // All four step names are scan_spare_code. The tip below skips to scan_lpn after a close
        // time of 2000 and clears the scan field.
        pdaHtmlVo.addStep(currentStep, currentStep, currentStep,currentStep);
        pdaHtmlVo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip").setMessage(messageHelper.getAsFormat("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep").setSkipToStep("scan_lpn").setCloseTime(2000).setClears(clearsList));
        PdaUtils.convertToStepVueJsonObj(ajaxData, pdaHtmlVo, currentStep, param);

    }

    /**
     * The chain keeps scan_lpn as last, current and next, so each scan posts to the same step; the
     * return step leads to org selection.
     */
    private void getPdaHtmlVoByStepOneLpnUnbind(DataRow param, DataRow ajaxData) {
        FormComponent formComponent =
                new FormComponentHandler().build()
                        .setLabel("")
                        .setName("scanLpnForm")
                        .setScanForm("y")
                        .addComponent(new TextBoxComponentHandler().build().setLabel(
                                messageHelper.getAsFormat("wms.msg.0328",
                                        messageHelper.get("column.scan_lpn"))).setName("scan_lpn").setFocus("y")
                                .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), param.getString("org_code"));
        PdaHtmlVo htmlVo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        String returnStep = "select_org_code";
        htmlVo.addStep(currentStep, currentStep, currentStep, returnStep);
        htmlVo.setFormComponent(formComponent);
        htmlVo.addInfoComponent(scanInfoComponent);
        // Whether the return button shows is left to PdaUtils, which receives param.
        PdaUtils.addShowReturnButton(htmlVo,param);
        PdaUtils.convertToStepVueJsonObj(ajaxData, htmlVo, currentStep, param);
    }

    /**
     * One permitted org: fills and validates org_code, sets the skip flag and moves the steps to
     * select_org_code without rendering. Any other count shows an org selector that stays on its
     * own step.
     */
    private void getPdaHtmlVoByStartStep(DataRow param, DataRow ajaxData) {
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        if (orgCodes.size() == 1) {
            param.setString("select_org_skip_to_next", "y");
            param.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            checkHelper.checkData("ims_org", param, 3L);
            param.setString("current_step", "select_org_code");
            param.setString("next_step", "select_org_code");
        } else {
            FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("selectBillForm")
                    .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code")).setName("org_code")
                            .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                            .setSelectorCode("ims_org"));
            PdaHtmlVo htmlVo = new PdaHtmlVo();
            String currentStep = "select_org_code";
            htmlVo.addStep(currentStep, currentStep, currentStep, currentStep);
            htmlVo.setFormComponent(formComponent);
            // Only two buttons are defined here: next is visible and return is hidden.
            htmlVo.addButtonComponent(new ButtonComponentHandler().build()
                    .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                    .setName("nextButton")
                    .setHide("n"))
                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.selectorg"))
                            .setName("returnButton").setHide("y"));
            PdaUtils.convertToStepVueJsonObj(ajaxData, htmlVo, currentStep, param);
        }
    }

}
