/*
 * Runs a PDA wizard for putting an activation plate online at a device. Each request names its
 * step, and activationPlateOnline either renders the next screen into result or calls the online
 * service. The flow goes start, select_org_code, scan_dev_code and then
 * scan_activation_plate_code. At the device step only the device is checked; at the plate step the
 * device is checked again, the plate is checked and the online record is saved, and then a success
 * view returns the user to plate scanning. params carries org_code, dev_code and the plate code
 * between the builders, and the start step writes step names and a skip flag into it when there is
 * only one organisation.
 */
package com.renvevex.ims.pcb.service.pdaview;

import com.renvevex.ims.common.service.pcb.mtoolmanage.PcbActivationPlateOnlineOfflineService;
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

/**
 * @discription: 活化板上线
 */
public class PcbPdaActivationPlateOnlineVoService extends BaseService {

    /**
     * Service that holds the device check, the plate check and the save for online; this class
     * only calls them in the right order.
     */
    @Autowired
    private PcbActivationPlateOnlineOfflineService pcbPdaActivationPlateOnlineOfflineService;



    /**
     * Dispatches on the step name from params and returns the result that the chosen builder
     * filled. A step name not in the switch returns result as it was passed in.
     */
    public DataRow activationPlateOnline( DataRow params, DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            switch (currentStep) {
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_org_code":
                    // The organisation is checked before the device scan form is built, so one
                    // that checkData rejects by throwing never reaches that screen.
                    checkHelper.checkData("ims_org", params, 9L);
                    getPdaHtmlVoByStepScanDevCode(params, result);
                    break;
                case "scan_dev_code":
                    // Only the device is checked here. Nothing is saved until the plate is
                    // scanned, and the plate form is built only if this check returns normally.
                    pcbPdaActivationPlateOnlineOfflineService.checkDevCodeForOnline(params);
                    getPdaHtmlVoByStepScanActivationPlateCode(params, result);
                    break;
                case "scan_activation_plate_code":
                    // The device check runs again on the plate submission, so the save happens
                    // only after both the device and the plate pass their checks in the same
                    // request.
                    pcbPdaActivationPlateOnlineOfflineService.checkDevCodeForOnline(params);
                    pcbPdaActivationPlateOnlineOfflineService.checkActivationPlateForOnline(params);
                    pcbPdaActivationPlateOnlineOfflineService.saveActivationPlateOnline(params);
                    //返回的结果中去掉这个数据集
                    params.remove("ds_mtool");
                    // The check and save calls have already received params with ds_mtool in it
                    // before the removal above; the end view then reads its values from params.
                    getPdaHtmlVoByStepEnd(params, result);
                    break;
            }
            return result;
        } catch (ClientConfirmException e) {
            // A ClientConfirmException thrown by any check, the save or a builder becomes a
            // confirmation view from the exception, params and result; other exceptions still
            // propagate.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }





    /**
     * Builds the organisation step. For example, a user whose getOrgList("select") holds only code
     * A gets org_code=A, select_org_skip_to_next=y and a check, and the dispatcher is re-entered
     * at select_org_code, so the first screen shown is the device scan. With several codes, a
     * required selector defaulted to getDefOrgCode("select") is shown instead.
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        if (orgCodes.size() == 1) {
            //仅一个组织,组织跳过
            params.setString("select_org_skip_to_next", "y");
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            //检查组织是否合法
            checkHelper.checkData("ims_org", params, 9L);
            params.setString("current_step", "select_org_code");
            params.setString("next_step", "scan_dev_code");
            // Renders into the same result; the return stops the organisation selector from being
            // built as well.
            activationPlateOnline( params, result);
            return;
        }

        //组织选择
        FormComponent formComponent = new FormComponentHandler().build()
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org")
                        .setRequire("y")
                        .setValueType("s"));
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        String nextStep = "scan_dev_code";
        // The next step named here is scan_dev_code, which matches the next_step that the
        // single-organisation path stores.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        // Only nextButton is visible on the organisation screen; the others are added hidden.
        vo.addButtonComponent(new ButtonComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.selectorg"))
                .setName("returnButton")
                .setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.laststep"))
                        .setName("lastButton")
                        .setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                        .setName("nextButton")
                        .setHide("n"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.return"))
                        .setName("returnButton")
                        .setHide("y"));
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the device scan screen: a required, focused text box dev_code whose enter trigger
     * runs submitNextStep, with the chosen org_code shown above it.
     */
    private void getPdaHtmlVoByStepScanDevCode(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.dev_code")))
                        .setName("dev_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        InfoComponent scanInfoComponent = new InfosComponentHandler()
                .build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_dev_code";
        // The following step named here is scan_activation_plate_code, the screen that the
        // dispatcher renders after a device passes its check.
        vo.addStep("select_org_code", currentStep, "scan_activation_plate_code", "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // The return button is decided by PdaUtils from params before the skip flag is looked at
        // below.
        PdaUtils.addShowReturnButton(vo, params);
        // select_org_skip_to_next is set in this class only when the user has a single
        // organisation. In that case all four buttons, including nextButton, are added hidden,
        // because there is no organisation choice to go back to.
        if (params.exists("select_org_skip_to_next")) {
            vo.addButtonComponent(new ButtonComponentHandler().build()
                    .setLabel(messageHelper.get("common.ui.pda.selectorg"))
                    .setName("returnButton")
                    .setHide("y"))
                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.laststep"))
                            .setName("lastButton")
                            .setHide("y"))
                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                            .setName("nextButton")
                            .setHide("y"))
                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.return"))
                            .setName("returnButton")
                            .setHide("y"));
        }
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the plate scan screen: a required, focused activation_plate_code text box, plus info
     * lines for the organisation and the already scanned device. dev_name is not set in this
     * class, so it shows whatever the device check or the request left in params.
     */
    private void getPdaHtmlVoByStepScanActivationPlateCode(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler().build()
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.activation_plate_code")))
                        .setName("activation_plate_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        InfoComponent scanInfoComponent = new InfosComponentHandler()
                .build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.dev_code"), params.getString("dev_code"))
                .addInfo(messageHelper.get("column.dev_name"), params.getString("dev_name"));

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_activation_plate_code";
        // This screen names scan_dev_code in the first and third step slots, unlike the device
        // screen, which names select_org_code and scan_activation_plate_code.
        vo.addStep("scan_dev_code", currentStep, "scan_dev_code", "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // Unhides lastButton, labelled with the last-step message, on the plate screen.
        vo.addShowButtonComponent("lastButton");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * Builds the success view: a history block of the organisation, device and plate values from
     * params, and a tip dialog that closes after 2000. Its skip target is
     * scan_activation_plate_code rather than scan_dev_code, so the next scan after a success is a
     * plate. activation_plate_name is not set in this class and shows what the service calls or
     * the request put in params.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        InfoComponent historyInfoComponent = new InfosComponentHandler()
                .build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.dev_code"), params.getString("dev_code"))
                .addInfo(messageHelper.get("column.dev_name"), params.getString("dev_name"))
                .addInfo(messageHelper.get("column.activation_plate_code"), params.getString("activation_plate_code"))
                .addInfo(messageHelper.get("column.activation_plate_name"), params.getString("activation_plate_name"));

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_activation_plate_code";
        vo.addStep("scan_dev_code", currentStep, "scan_dev_code", "select_org_code");
        vo.addInfoComponent(historyInfoComponent);
        vo.setDialogComponent(new ScanTipComponentHandler().build()
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep("scan_activation_plate_code")
                .setCloseTime(2000));
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
}
