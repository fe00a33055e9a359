/*
 * Drives a multi-step PDA screen that puts a dummy plate online: choose an organisation, scan a
 * device, then scan a dummy plate. dummyPlateOnline reads the current step from the request params
 * and validates what that step submitted, using checkHelper or PcbDummyPlateOnlineOfflineService.
 * It then fills result with the view for the following step through one of the private builders.
 * params is the shared state: values such as org_code, dev_code and dev_name are read back from it
 * and echoed into each later view's info panel. A ClientConfirmException from any check or the
 * save is turned into a confirmation view instead of the next step.
 */
package com.renvevex.ims.pcb.service.pdaview;

import com.renvevex.ims.common.service.pcb.mtoolmanage.PcbDummyPlateOnlineOfflineService;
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
 * Pcb版假板上线返回PdaVo的service类
 */
public class PcbPdaDummyPlateOnlineVoService extends BaseService {
    // Pcb版假板上下线service
    @Autowired
    private PcbDummyPlateOnlineOfflineService pcbPdaDummyPlateOnlineOfflineService;

    /**
     * Pcb版假板上线返回PDA的VO服务
     *
     * @param params 请求参数
     * @param result PDA VO
     * @return PDA VO
     */
    public DataRow dummyPlateOnline(DataRow params, DataRow result) {
        // The step comes from params; a null step would make the String switch throw
        // NullPointerException, which the ClientConfirmException handler below does not catch.
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            switch (currentStep) {
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    return result;
                case "select_org_code":
                    // The chosen org_code is validated against ims_org with flag 9L before the
                    // device-scan view is built, so an invalid organisation never reaches the
                    // device step.
                    checkHelper.checkData("ims_org", params, 9L);
                    getPdaHtmlVoByStepScanDevCode(params, result);
                    return result;
                case "scan_dev_code":
                    // Only the device is validated here; the dummy plate form is built only after
                    // this check returns normally.
                    pcbPdaDummyPlateOnlineOfflineService.checkDevCodeForOnline(params);
                    getPdaHtmlVoByStepScanDummyPlateCode(params, result);
                    return result;
                case "scan_dummy_plate_code":
                    // Order matters: the device and then the plate are validated before
                    // saveDummyPlateOnline runs, so a failure in either check stops the save.
                    pcbPdaDummyPlateOnlineOfflineService.checkDevCodeForOnline(params);
                    pcbPdaDummyPlateOnlineOfflineService.checkDummyPlateForOnline(params);
                    pcbPdaDummyPlateOnlineOfflineService.saveDummyPlateOnline(params);
                    // ds_mtool is removed from params after the save and before params are handed
                    // to the end view builder and on to convertToStepVueJsonObj.
                    params.remove("ds_mtool");
                    getPdaHtmlVoByStepEnd(params, result);
                    return result;
                // An unknown step returns result unchanged, with no view added.
                default:
                    return result;
            }

        } catch (ClientConfirmException e) {
            // The confirmation dialog is built from the exception, params and result and replaces
            // the step view that would otherwise have been returned.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }

    /**
     * 初始构建PDA数据
     *
     * @param params 请求参数
     * @param result PDA VO
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // If the user can select exactly one organisation, the selector form is skipped.
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        if (orgCodes.size() == 1) {
            // With a single organisation, the request is rewritten as if the user had submitted
            // select_org_code with that org. The skip flag is kept in params so the device view
            // can choose its buttons.
            params.setString("select_org_skip_to_next", "y");
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            checkHelper.checkData("ims_org", params, 9L);
            // current_step is rewritten before the nested call because dummyPlateOnline dispatches
            // on the step it reads from params. The nested call fills result with the device-scan
            // view, so nothing more is built here.
            params.setString("current_step", "select_org_code");
            params.setString("next_step", "scan_dev_code");
            // 调用当前类方法返回PdaVo
            dummyPlateOnline(params, result);
            return;
        }

        // 选择组织表单
        FormComponent formComponent = new FormComponentHandler()
                .build()
                .addComponent(new SelectorBoxComponentHandler()
                        .build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org")
                        .setRequire("y")
                        .setValueType("s")
                );

        // Zero or several organisations fall through to a selector form, preselected with the
        // user's default organisation.
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        String nextStep = "scan_dev_code";
        // Every addStep argument is select_org_code except the third, which names scan_dev_code as
        // the next step.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        // Only nextButton is visible on the organisation view; lastButton and both buttons named
        // returnButton are added hidden.
        vo.addButtonComponent(new ButtonComponentHandler()
                // 选择组织
                .build().setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("returnButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler()
                        // 上一步
                        .build().setLabel(messageHelper.get("common.ui.pda.laststep"))
                        .setName("lastButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler()
                        // 下一步
                        .build().setLabel(messageHelper.get("common.ui.pda.nextstep"))
                        .setName("nextButton").setHide("n"))
                .addButtonComponent(new ButtonComponentHandler()
                        // 返回
                        .build().setLabel(messageHelper.get("common.ui.pda.return"))
                        .setName("returnButton").setHide("y"));
        // Serialises the step model, form and buttons into result together with params.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 扫描设备编码步骤
     *
     * @param params 请求参数
     * @param result PDAVO
     */
    private void getPdaHtmlVoByStepScanDevCode(DataRow params, DataRow result) {

        // Scan form with a single required, focused dev_code box; its enter trigger and after-tool
        // function are overridden to submitNextStep.
        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler()
                        .build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
                                // 请扫描&{column.dev_code}
                                messageHelper.get("column.dev_code")
                        ))
                        .setName("dev_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                );

        // Shows the organisation chosen in the previous step above the device scan.
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_dev_code";
        // The first and fourth arguments point back to select_org_code, and the third points
        // forward to scan_dummy_plate_code.
        vo.addStep("select_org_code", currentStep, "scan_dummy_plate_code", "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);

        // PdaUtils adds the return button from params first; the block below adds more buttons
        // only when the organisation step was skipped.
        PdaUtils.addShowReturnButton(vo, params);
        // When the organisation was auto-selected, the select-org, previous, next and return
        // buttons are all added hidden, since no organisation form was ever shown to go back to.
        if (params.exists("select_org_skip_to_next")) {
            vo.addButtonComponent(new ButtonComponentHandler()
                    // 选择组织
                    .build().setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("returnButton").setHide("y"))
                    .addButtonComponent(new ButtonComponentHandler()
                            // 上一步
                            .build().setLabel(messageHelper.get("common.ui.pda.laststep"))
                            .setName("lastButton").setHide("y"))
                    .addButtonComponent(new ButtonComponentHandler()
                            // 下一步
                            .build().setLabel(messageHelper.get("common.ui.pda.nextstep"))
                            .setName("nextButton").setHide("y"))
                    .addButtonComponent(new ButtonComponentHandler()
                            // 返回
                            .build().setLabel(messageHelper.get("common.ui.pda.return"))
                            .setName("returnButton").setHide("y"));
        }
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 扫描治具编码
     *
     * @param params 请求参数
     * @param result PdaVO
     */
    private void getPdaHtmlVoByStepScanDummyPlateCode(DataRow params, DataRow result) {
        // Same scan-form shape as the device step, but the box collects dummy_plate_code.
        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler()
                        .build()
                        .setLabel(messageHelper
                                // 请扫描&{column.dummy_plate_code}
                                .getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.dummy_plate_code"))
                        )
                        .setName("dummy_plate_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                );

        // dev_name is not scanned; it is echoed as whatever params hold after the device check.
        InfoComponent scanInfoComponent = new InfosComponentHandler()
                .build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.dev_code"), params.getString("dev_code"))
                .addInfo(messageHelper.get("column.dev_name"), params.getString("dev_name"));

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_dummy_plate_code";
        // The third argument sends the flow back to scan_dev_code and the fourth to
        // select_org_code; of the buttons, only lastButton is shown, for going back to rescan the
        // device.
        vo.addStep("scan_dev_code", currentStep, "scan_dev_code", "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // 上一步
        vo.addShowButtonComponent("lastButton");
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 填充结束步骤展示的数据
     *
     * @param params 请求参数
     * @param result PdaVO
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        // Summary of the completed operation, built from params after the save has returned
        // normally.
        InfoComponent historyInfoComponent = new InfosComponentHandler()
                .build()
                // 上一次操作信息
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.dev_code"), params.getString("dev_code"))
                .addInfo(messageHelper.get("column.dev_name"), params.getString("dev_name"))
                .addInfo(messageHelper.get("column.dummy_plate_code"), params.getString("dummy_plate_code"))
                .addInfo(messageHelper.get("column.dummy_plate_name"), params.getString("dummy_plate_name"));

        PdaHtmlVo vo = new PdaHtmlVo();
        // The end view keeps scan_dummy_plate_code as its current step and reuses the step
        // arguments of the plate-scan view.
        String currentStep = "scan_dummy_plate_code";
        vo.addStep("scan_dev_code", currentStep, "scan_dev_code", "select_org_code");
        vo.addInfoComponent(historyInfoComponent);
        // A success tip that closes itself after setCloseTime(2000) and skips to
        // scan_dummy_plate_code, so the next plate can be scanned for the same device without
        // repeating the earlier steps.
        vo.setDialogComponent(new ScanTipComponentHandler()
                .build()
                // 操作成功
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep("scan_dummy_plate_code")
                .setCloseTime(2000));
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
}
