/*
 * Runs the PDA screen for loading material onto a device by LPN: choose an organisation, scan a
 * device, then scan LPNs repeatedly. saveByLpn dispatches on the step read from params, validates
 * the submitted input through PcbMtrlDevLpnService and builds the following view with a private
 * builder. The scan_lpn step also saves the load with pcbSaveMtrlTop and shows a summary. Each
 * builder calls setInitButton, which picks buttons from the step already set on the view and from
 * whether the organisation choice was skipped. Scanned values accumulate in params and are echoed
 * back in info panels, and confirmation exceptions become a confirm view.
 */
package com.renvevex.ims.pcb.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.pcb.onlinemtrlmanage.PcbMtrlDevLpnService;
import com.renvevex.ims.common.service.pcb.onlinemtrlmanage.PcbMtrlReceiveService;
import com.renvevex.ims.fa.core.dao.Params;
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
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Pcb版设备上料返回PdaVo的service类
 */
public class PcbPdaMtrlDevLpnVoService extends BaseService {
    // Pcb版设备上料service类
    @Autowired
    private PcbMtrlDevLpnService pcbMtrlDevLpnService;

    @Autowired
    private PcbMtrlReceiveService pcbMtrlReceiveService;

    /**
     * Pcb版设备上料返回PDA的VO服务
     *
     * @param params 请求参数
     * @param result PdaVo
     * @return PdaVo
     */
    public DataRow saveByLpn(final DataRow params, final DataRow result) {
        // Unknown steps match no case, leave the switch, and reach the final return with result
        // unchanged.
        String currentStep = PdaUtils.getCurrentStep(params);

        try {

            switch (currentStep) {
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    // The single-org branch of getPdaHtmlVoByStartStep builds no view and rewrites
                    // current_step to select_org_code. When PdaUtils reports the skip, saveByLpn
                    // is re-entered so that step fills result with the device-scan view.
                    if (!PdaUtils.isSkipSelectOrgStepToNext(params)) return result;
                    // 只有一个组织时直接进入下一步
                    return saveByLpn(params, result);
                case "select_org_code":
                    // Here the organisation is validated by the service, while the start step's
                    // single-org branch uses checkHelper with flag 3L.
                    pcbMtrlDevLpnService.checkStepOrgCode(params);
                    getPdaHtmlVoByStepScanDev(params, result);
                    return result;
                case "scan_dev_code":
                    // org_code, dev_code and pmn_code go through BsUtils.addColumnCodePrefixA
                    // before the device check reads them.
                    BsUtils.addColumnCodePrefixA(params, new String[]{"org_code", "dev_code", "pmn_code"});
                    pcbMtrlDevLpnService.checkStepDevCode(params);
                    getPdaHtmlVoByStepScanLpn(params, result);
                    return result;
                case "scan_lpn":
                    // The raw scan arrives as lpn_qrcode and is copied into lpn. The prefixing,
                    // the checks, the save and the end view all read lpn.
                    params.setString("lpn", params.getString("lpn_qrcode"));
                    BsUtils.addColumnCodePrefixA(params, new String[]{"org_code", "dev_code", "lpn", "pmn_code"});

                    // 再一次验证设备
                    pcbMtrlDevLpnService.checkStepDevCode(params);
                    // The LPN is validated only after the device check passes, and both checks
                    // come before the save, so a failure in either stops pcbSaveMtrlTop.
                    pcbMtrlDevLpnService.checkStepScanLpn(params);

                    // The summary view is built only after the save returns normally.
                    pcbMtrlDevLpnService.pcbSaveMtrlTop(params);
                    getPdaHtmlVoByStepEnd(params, result);

                    return result;
            }

        } catch (ClientConfirmException e) {
            // Any ClientConfirmException from the checks or the save yields a confirmation view
            // built from params and result in place of the step view.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }

        return result;
    }

    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // With exactly one selectable organisation, org_code is filled in and validated against
        // ims_org with flag 3L. The step is then rewritten so that saveByLpn can continue without
        // showing a form.
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        if (orgCodes.size() == 1) {
            params.setString("select_org_skip_to_next", "y");
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            // 验证组织编码(是否存在、可操作)
            checkHelper.checkData("ims_org", params, 3L);
            params.setString("current_step", "select_org_code");
            // next_step is set to scan_lpn here, as on the selector view below, although the view
            // reached next is the device scan.
            params.setString("next_step", "scan_lpn");
            return;
        }

        // 选择组织表单
        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setLabel("")
                .setName("selectOrgCodeForm")
                .addComponent(new SelectorBoxComponentHandler()
                        .build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org")
                        .setRequire("y")
                        .setValueType("s")
                );

        // Several organisations, or none, get a selector form that defaults to the user's default
        // organisation.
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        String nextStep = "scan_lpn";
        // Every addStep argument is select_org_code except the third, scan_lpn.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        setInitButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Adds buttons for the step already stored on vo, so each caller must call addStep first. The
     * switch reads that step back through getStepModel. isSkipSelectOrg comes from
     * PdaUtils.isSkipSelectOrgStepToNext and decides whether the organisation button is offered on
     * later steps. Steps other than the three cases get no buttons.
     */
    private void setInitButton(final PdaHtmlVo vo, final DataRow params) {
        boolean isSkipSelectOrg = PdaUtils.isSkipSelectOrgStepToNext(params);

        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            // On the organisation view only nextButton is visible; select-org and previous are
            // added hidden.
            case "select_org_code":
                // 选择组织
                vo.addButtonComponent(new ButtonComponentHandler()
                        .build()
                        .setLabel(messageHelper.get("common.ui.pda.selectorg"))
                        .setName("returnButton")
                        .setHide("y"))
                        // 上一步
                        .addButtonComponent(new ButtonComponentHandler()
                                .build()
                                .setLabel(messageHelper.get("common.ui.pda.laststep"))
                                .setName("lastButton")
                                .setHide("y"))
                        // 下一步
                        .addButtonComponent(new ButtonComponentHandler()
                                .build()
                                .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                .setName("nextButton")
                                .setHide("n"));
                break;
            // On the device view the select-org button is visible only when the organisation was
            // not auto-selected; previous and next stay hidden.
            case "scan_dev_code":

                vo.addButtonComponent(new ButtonComponentHandler()
                        // 选择组织
                        .build()
                        .setLabel(messageHelper.get("common.ui.pda.selectorg"))
                        .setName("returnButton")
                        .setHide(isSkipSelectOrg ? "y" : "n"))
                        .addButtonComponent(new ButtonComponentHandler()
                                // 上一步
                                .build()
                                .setLabel(messageHelper.get("common.ui.pda.laststep"))
                                .setName("lastButton")
                                .setHide("y"))
                        .addButtonComponent(new ButtonComponentHandler()
                                // 下一步
                                .build()
                                .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                .setName("nextButton")
                                .setHide("y"));
                break;
            case "scan_lpn":
                // On the LPN view the previous button is always shown, and the organisation button
                // joins it unless the selector was skipped.
                if (isSkipSelectOrg) {
                    vo.addShowButtonComponent("lastButton");
                } else {
                    vo.addShowButtonComponent("returnButton", "lastButton");
                }
                break;
        }
    }

    /**
     * 扫描设备编码
     *
     * @param params 请求参数
     * @param result PdaVo
     */
    private void getPdaHtmlVoByStepScanDev(DataRow params, DataRow result) {
        // 扫描表单
        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler()
                        .build()
                        .setLabel(messageHelper
                                // 请扫描&{column.dev_code}
                                .getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.dev_code")))
                        .setName("dev_code")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                );

        // 扫描提示信息
        InfoComponent scanInfoComponent = new InfosComponentHandler()
                .build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_dev_code";
        // The first argument is the incoming request step rather than a fixed name. On the normal
        // path this is select_org_code, whether the org step was reached directly or through the
        // start-step skip.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, "scan_lpn", "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // setInitButton must follow addStep, because it reads the current step back from vo.
        setInitButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 扫描LPN二维码
     *
     * @param params 请求参数
     * @param result PdaVo
     */
    private void getPdaHtmlVoByStepScanLpn(DataRow params, DataRow result) {
        // 扫描表单
        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler()
                        .build()
                        .setLabel(messageHelper
                                // 请扫描&common.ui.pda.lpnqrcode
                                .getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.lpnqrcode")))
                        .setName("lpn_qrcode")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep")
                );

        // 扫描提示信息
        InfoComponent scanInfoComponent = new InfosComponentHandler()
                .build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.dev_code"), params.getString("dev_code"))
                .addInfo(messageHelper.get("column.dev_name"), params.getString("dev_name"));

        // The scan form's box is named lpn_qrcode, which the scan_lpn case copies into lpn.
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        // scan_lpn is both the current and the third step argument; the first is scan_dev_code and
        // the fourth select_org_code.
        vo.addStep("scan_dev_code", currentStep, currentStep, "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // With current step scan_lpn, setInitButton shows lastButton, plus returnButton when the
        // organisation was chosen by hand.
        setInitButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }


    /**
     * 扫描条码之后的结束步骤
     *
     * @param params 请求参数
     * @param result pdavo
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        // Summary of the load just saved. Missing mtrl_desc and pmn_code fall back to blank
        // through getStringOrBlank. mf_date and exp_date print as yyyy-MM-dd, or blank when absent
        // or empty. The order number appears only when auto_receive equals "y".
        InfoComponent historyInfoComponent = new InfosComponentHandler()
                .build()
                // 上一次操作信息
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.dev_code"), params.getString("dev_code"))
                .addInfo(messageHelper.get("column.dev_name"), params.getString("dev_name"))
                .addInfo(messageHelper.get("column.lpn"), params.getString("lpn"))
                .addInfo(messageHelper.get("column.lpn_qty"), params.getString("lpn_qty"))
                .addInfo(messageHelper.get("column.mtrl_code"), params.getString("mtrl_code"))
                .addInfo(messageHelper.get("column.mtrl_name"), params.getString("mtrl_name"))
                .addInfo(messageHelper.get("column.mtrl_desc"), PdaUtils.getStringOrBlank(params, "mtrl_desc"))
                .addInfo(messageHelper.get("column.mf_date"),
                        // 生产日期
                        params.existsAndNotEmpty("mf_date") ? DateTimeUtils.format(params.getDate("mf_date"), "yyyy-MM-dd") : "")
                .addInfo(messageHelper.get("column.exp_date"),
                        // 失效日期
                        params.existsAndNotEmpty("exp_date") ? DateTimeUtils.format(params.getDate("exp_date"), "yyyy-MM-dd") : "")
                .addInfo(messageHelper.get("column.pmn_code"),
                        // 单号
                        params.getString("auto_receive").equals("y") ? PdaUtils.getStringOrBlank(params, "pmn_code") : "");

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        // The first argument is select_org_code and the other three are scan_lpn, keeping the
        // client on the LPN form after the save.
        vo.addStep("select_org_code", currentStep, currentStep, "scan_lpn");
        vo.addInfoComponent(historyInfoComponent);

        // Only a non-empty pmn_code is placed in the dialog's temp data; otherwise tempData is
        // passed empty.
        Params tempData = new Params();
        if (params.existsAndNotEmpty("pmn_code")) {
            tempData.setString("pmn_code", params.getString("pmn_code"));
        }
        // After the success tip closes (setCloseTime(2000)), the client skips to scan_lpn with
        // lpn_qrcode cleared, ready for the next LPN on the same device.
        vo.setDialogComponent(new ScanTipComponentHandler()
                .build()
                .setTag("scanTip")
                // 操作成功
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep("scan_lpn")
                .addClearComponent("lpn_qrcode")
                .setTempData(tempData)
                .setCloseTime(2000));
        // Writes the summary, step model and dialog into result together with params.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
}
