/*
 * Drives the PDA screens that bind a pack LPN to an AGV point as a step machine. agvLpnPointBind
 * reads the current step from the request parameters, runs that step's checks or save, and fills
 * result with the next screen, built by one of the private builders. The flow goes from
 * organization selection to the pack LPN scan, then the AGV point scan and save, then a success
 * dialog that leads back to the pack LPN scan. When the user may choose only one organization, the
 * start step picks it and re-enters the dispatcher. Client confirmation exceptions from the checks
 * are turned into a confirmation screen.
 */
package com.renvevex.ims.bs.service.pdaview;

import com.renvevex.ims.bs.service.BsAgvLpnPointBindService;
import com.renvevex.ims.bs.wcs.agv.service.RcsPostImplService;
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
 * 生成PDA绑定点VO信息
 */
public class BsPdaAgvLpnPointBindVoService extends BaseService {

    @Autowired
    private BsAgvLpnPointBindService bsAgvLpnPointBindService;
    @Autowired
    private RcsPostImplService rcsPostImplService;

    /**
     * Returns result as filled in place by the chosen builder, or the reply from
     * convertToConfirmVoDefault. A step name that matches no case leaves result untouched, and a
     * null step makes the string switch throw NullPointerException.
     */
    public DataRow agvLpnPointBind(DataRow params, DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            switch (currentStep) {
                case "start": {
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                }
                case "select_org_code": {
                    // The organization is checked before the pack LPN screen is built, so that
                    // screen is only produced when the check does not throw.
                    checkHelper.checkData("ims_org", params, 9L);
                    getPdaHtmlVoByStepScanPackLpn(params, result);
                    break;
                }
                case "scan_pack_lpn": {
                    // An exception from this check stops the step before the AGV point screen is
                    // built. A ClientConfirmException is answered with a confirmation screen.
                    bsAgvLpnPointBindService.checkPackLpnForBind(params);
                    getPdaHtmlVoByStepScanAgvPointCode(params, result);
                    break;
                }
                case "scan_agv_point_code": {
                    // The pack LPN is checked again in this request, then the point. saveBind runs
                    // only when neither check throws, and the success screen is built only after
                    // the save returns.
                    bsAgvLpnPointBindService.checkPackLpnForBind(params);
                    bsAgvLpnPointBindService.checkAgvPointCodeForBind(params);
                    bsAgvLpnPointBindService.saveBind(params);
                    getPdaHtmlVoByStepEnd(params, result);
                    break;
                }
            }
        } catch (ClientConfirmException e) {
            // Only ClientConfirmException is caught; any other exception from the checks, the save
            // or the builders propagates to the caller.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
        return result;
    }

    /**
     * Builds the organization selection screen unless the user's select permission covers exactly
     * one organization.
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        if (orgCodes.size() == 1) {
            // With a single organization, the choice is made automatically. org_code is set and
            // checked the same way as in the select_org_code step, and the dispatcher runs again
            // with current_step set to select_org_code. select_org_skip_to_next records that the
            // selection screen was skipped.
            params.setString("select_org_skip_to_next", "y");
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            checkHelper.checkData("ims_org", params, 9L);
            params.setString("current_step", "select_org_code");
            params.setString("next_step", "scan_pack_lpn");
            // The nested call fills the same result, and the return keeps the selection form below
            // from overwriting it.
            agvLpnPointBind(params, result);
            return;
        }
        // The selector offers the ims_org list, requires a value and starts at the user's default
        // organization for select.
        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setLabel("").setName("selectOrgCodeForm")
                .addComponent(
                        new SelectorBoxComponentHandler()
                                .build()
                                .setLabel(messageHelper.get("column.org_code"))
                                .setName("org_code")
                                .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                                .setSelectorCode("ims_org")
                                .setRequire("y").setValueType("s")
                );

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        String nextStep = "scan_pack_lpn";
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        // Only the next button is visible on this screen; the organization, previous-step and
        // return buttons are added hidden.
        vo.addButtonComponent(
                new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("returnButton").setHide("y"))
                .addButtonComponent(
                        new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
                .addButtonComponent(
                        new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton")
                                .setHide("n")
                ).addButtonComponent(
                        new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton")
                                .setHide("y")
                );
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the pack LPN scan screen, showing the chosen organization as info.
     */
    private void getPdaHtmlVoByStepScanPackLpn(DataRow params, DataRow result) {
        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(
                        new TextBoxComponentHandler()
                                .build()
                                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.pack_lpn")))
                                .setName("pack_lpn")
                                .setRequire("y")
                                .setFocus("y")
                                .setTriggerOverride("enter")
                                .setAfterToolBtnFnOverride("submitNextStep")
                );
        InfoComponent scanInfoComponent = new InfosComponentHandler()
                .build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_pack_lpn";
        // Registers this step between select_org_code and scan_agv_point_code.
        vo.addStep("select_org_code", currentStep, "scan_agv_point_code", "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        PdaUtils.addShowReturnButton(vo, params);
        // When the organization was picked automatically at start, all four navigation buttons are
        // added hidden. Otherwise only addShowReturnButton shapes the buttons.
        if (params.exists("select_org_skip_to_next")) {
            vo.addButtonComponent(
                    new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("returnButton").setHide("y"))
                    .addButtonComponent(
                            new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
                    .addButtonComponent(
                            new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("y"))
                    .addButtonComponent(
                            new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton")
                                    .setHide("y")
                    );
        }
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 构建扫描AGV点位页面
     *
     * @param params 操作参数
     * @param result 返回结果
     */
    private void getPdaHtmlVoByStepScanAgvPointCode(DataRow params, DataRow result) {
        // The agv_point_code box is required, focused and submits the next step in the same way as
        // the pack LPN box.
        FormComponent formComponent = new FormComponentHandler()
                .build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(
                        new TextBoxComponentHandler()
                                .build()
                                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.agv_point_code")))
                                .setName("agv_point_code")
                                .setRequire("y")
                                .setFocus("y")
                                .setTriggerOverride("enter")
                                .setAfterToolBtnFnOverride("submitNextStep")
                );
        // The organization, pack LPN and lpn_md_code are all read from params; this builder
        // queries nothing itself.
        InfoComponent scanInfoComponent = new InfosComponentHandler()
                .build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.pack_lpn"), params.getString("pack_lpn"))
                .addInfo(messageHelper.get("column.lpn_md_code"), params.getString("lpn_md_code"));
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_agv_point_code";
        // scan_pack_lpn is named as the following step, so the flow loops back to the pack scan
        // after a bind.
        vo.addStep("scan_pack_lpn", currentStep, "scan_pack_lpn", "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // Only the previous-step button is shown, so the user can go back and rescan the pack LPN.
        vo.addShowButtonComponent(new String[]{"lastButton"});
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * Builds the screen shown after saveBind: the bound organization, pack LPN and point as
     * last-operation info, plus a success dialog.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        InfoComponent historyInfoComponent = new InfosComponentHandler()
                .build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.pack_lpn"), params.getString("pack_lpn"))
                .addInfo(messageHelper.get("column.agv_point_code"), params.getString("agv_point_code"));
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_agv_point_code";
        // Keeps the same step registration as the point scan screen, so this reply still belongs
        // to scan_agv_point_code.
        vo.addStep("scan_pack_lpn", currentStep, "scan_pack_lpn", "select_org_code");
        vo.addInfoComponent(historyInfoComponent);
        // The dialog closes after 2000 and skips to scan_pack_lpn, ready for the next pack.
        vo.setDialogComponent(
                new ScanTipComponentHandler().build()
                        .setTag("scanTip")
                        .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                        .setAfterToolBtnFn("skipToStep")
                        .setSkipToStep("scan_pack_lpn")
                        .setCloseTime(2000)
        );
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

}
