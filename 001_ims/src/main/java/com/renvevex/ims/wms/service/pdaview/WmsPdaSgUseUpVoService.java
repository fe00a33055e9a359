/*
 * Runs a PDA screen flow that, after an organization is chosen, runs a check call and then a save
 * call through WmsSolderGlueManageService for each scanned LPN. disCheckUseUpLpn reads the current
 * step and builds the org selector, the scan form, or the post-scan screen. After each save, that
 * screen shows the LPN and material just handled and a timed success dialog that clears the input
 * and returns to scanning. One DataRow is passed through every step and changed along the way,
 * carrying org_code and the service results.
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

public class WmsPdaSgUseUpVoService extends BaseService {

    @Autowired
    private WmsSolderGlueManageService wmsSolderGlueManageService;

    public DataRow disCheckUseUpLpn(DataRow inParams,DataRow result) {
        // This names the same object as inParams, so writes made by the service calls reach the
        // caller's row.
        DataRow outParams = inParams;
        String currentStep = PdaUtils.getCurrentStep(inParams);
        try {
            // A step name with no matching case leaves result untouched, and a null step throws
            // from the String switch.
            switch (currentStep) {
                case "start":
                    getPdaHtmlVoByStartStep(outParams,result);
                    break;
                case "select_org_code":
                    wmsSolderGlueManageService.checkOrg(outParams);
                    // The argument order here is the reverse of the other builders: result comes
                    // first and params second.
                    getPdaHtmlVoByStepScanLpn(result,outParams);
                    break;
                case "scan_lpn":
                    // The check runs before the save, so a ClientConfirmException from the check
                    // stops the save from running.
                    disCheckUseUpScanLpn(outParams);
                    disposeSaveUseUpScanLpn(outParams);
                    getPdaHtmlByScanLpn(outParams,result);
                    break;
            }
        } catch (ClientConfirmException e) {
            // Any confirmation raised by the org check, the LPN check or the save is turned into a
            // confirm view built from the original params.
            return PdaUtils.convertToConfirmVoDefault(e, inParams, result);
        }
        return result;
    }

    private void getPdaHtmlByScanLpn(DataRow outParams, DataRow result) {
        // This call must put a DataRow under the key row; the lines below read it without a null
        // check.
        wmsSolderGlueManageService.getResultLpnMtrlData(outParams);
        DataRow row = outParams.getObject("row",DataRow.class);
        final FormComponent formComponent =
                new FormComponentHandler()
                        .build()
                        .setName("scanForm")
                        .setScanForm("y")
                        .addComponent(
                                new TextBoxComponentHandler()
                                        .build()
                                        .setLabel(
                                                messageHelper.getAsFormat(
                                                        "common.ui.pda.pleasescan",
                                                        messageHelper.get("common.ui.pda.lpnqrcode")))
                                        .setName("lpn_qrcode")
                                        .setRequire("y")
                                        .setFocus("y")
                                        .setTriggerOverride("enter")
                                        .setAfterToolBtnFnOverride("submitNextStep"));
        //操作成功后显示的历史信息
        final InfoComponent scanInfoComponent =
                new InfosComponentHandler()
                        .build()
                        .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                        .setName("historyInfo")
                        .addInfo(messageHelper.get("column.org_code"), outParams.getString("org_code"))
                        .addInfo(messageHelper.get("column.lpn"), row.getString("lpn"))
                        .addInfo(messageHelper.get("column.mtrl_code"), row.getString("mtrl_code"))
                        .addInfo(messageHelper.get("column.mtrl_name"), row.getString("mtrl_name"));
        // Removes the lookup row so it is not carried in the params handed to
        // convertToStepVueJsonObj.
        outParams.remove("row");
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        // Current and next are both scan_lpn, so each new scan submits back to the scan_lpn case,
        // and the fourth argument points back to org selection.
        vo.addStep("thc", currentStep, "scan_lpn", "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // The success dialog closes itself with a close time of 2000, clears the lpn_qrcode box
        // and jumps to scan_lpn, ready for the next scan.
        vo.setDialogComponent(
                new ScanTipComponentHandler()
                        .build()
                        .setTag("scanTip")
                        .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                        .setAfterToolBtnFn("skipToStep")
                        .setSkipToStep("scan_lpn")
                        .addClearComponent(new String[]{"lpn_qrcode"})
                        .setCloseTime(2000));

        PdaUtils.addShowReturnButton(vo, outParams);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep,outParams);
    }

    /**
     * Thin wrapper that passes the params to the service; any exception it throws goes up to the
     * catch in disCheckUseUpLpn.
     */
    private void disposeSaveUseUpScanLpn(DataRow outParams) {
        wmsSolderGlueManageService.disposeSaveUseUpScanLpn(outParams);
    }

    /**
     * Thin wrapper around the service check; it must run before disposeSaveUseUpScanLpn in the
     * scan_lpn case.
     */
    private void disCheckUseUpScanLpn(DataRow outParams) {
        wmsSolderGlueManageService.disCheckUseUpScanLpn(outParams);
    }

    private void getPdaHtmlVoByStepScanLpn(DataRow result,DataRow outParams) {
        final FormComponent formComponent =
                new FormComponentHandler()
                        .build()
                        .setName("scanForm")
                        .setScanForm("y")
                        .addComponent(
                                new TextBoxComponentHandler()
                                        .build()
                                        .setLabel(
                                                messageHelper.getAsFormat(
                                                        "common.ui.pda.pleasescan",
                                                        messageHelper.get("common.ui.pda.lpnqrcode")))
                                        .setName("lpn_qrcode")
                                        .setRequire("y")
                                        .setFocus("y")
                                        .setTriggerOverride("enter")
                                        .setAfterToolBtnFnOverride("submitNextStep"));

        // The first scan screen shows only the chosen organization, because nothing has been
        // scanned yet.
        InfoComponent scanInfoComponent=new InfosComponentHandler().build().setLabel("").setName("scanInfo").addInfo(messageHelper.get("column.org_code"),outParams.getString("org_code"));
        PdaHtmlVo vo=new PdaHtmlVo();
        String currentStep="scan_lpn";
        vo.addStep("select_org_code", currentStep, "scan_lpn", "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);

        PdaUtils.addShowReturnButton(vo, outParams);
        PdaUtils.convertToStepVueJsonObj(result,vo,currentStep,outParams);
    }

    private void getPdaHtmlVoByStartStep(DataRow inParams,DataRow result) {
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        // With exactly one allowed organization, the selector is skipped. The step is rewritten to
        // select_org_code and the dispatcher is re-entered, which runs checkOrg and builds the
        // scan screen; no org check happens here before that.
        if(orgCodes.size()==1){
            inParams.setString("select_org_skip_to_next", "y");
            inParams.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            inParams.setString("current_step", "select_org_code");
            disCheckUseUpLpn(inParams,result);
            return;
        }
                // The selector starts at the user's default organization, lists the ims_org
                // choices, and must be filled in before the form can be submitted.
                FormComponent formComponent= new FormComponentHandler()
                .build().setLabel("").setName("selectOrgCodeForm")
                .addComponent(
                        new SelectorBoxComponentHandler()
                                .build()
                                .setLabel(messageHelper.get("column.org_code"))
                                .setName("org_code")
                                .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                                .setSelectorCode("ims_org")
                                .setRequire("y")
                                .setValueType("s"));
        PdaHtmlVo vo= new PdaHtmlVo();
        String currentStep="select_org_code";
        String nextStep="scan_lpn";
       // Org selection is the first screen, so it is its own last and return step, and a submit
       // moves on to scan_lpn.
       vo.addStep(currentStep,currentStep,nextStep,currentStep);
        vo.setFormComponent(formComponent);

        // Of the three buttons, only nextButton is visible on this screen; the return and
        // last-step buttons are added but hidden.
        vo
                .addButtonComponent(
                        new ButtonComponentHandler()
                                .build()
                                .setLabel(messageHelper.get("common.ui.pda.selectorg"))
                                .setName("returnButton")
                                .setHide("y"))
                .addButtonComponent(
                        new ButtonComponentHandler()
                                .build()
                                .setLabel(messageHelper.get("common.ui.pda.laststep"))
                                .setName("lastButton")
                                .setHide("y"))
                .addButtonComponent(
                        new ButtonComponentHandler()
                                .build()
                                .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                .setName("nextButton")
                                .setHide("n"));

        PdaUtils.convertToStepVueJsonObj(result,vo,currentStep,inParams);
    }
}
