/*
 * Drives the PDA screens that remove a pack LPN's AGV point binding. agvLpnPointUnbind takes the
 * current step from params and does one of three things: builds the organization selection screen,
 * builds the pack LPN scan screen, or checks the scanned pack LPN, unbinds it and shows a success
 * dialog. When only one organization is allowed, the start step selects it and re-enters the
 * dispatcher. saveLpnPointUnbindByStepEnd decides whether the RCS side is unbound before the local
 * save and whether an RCS failure blocks that save. Exceptions are not caught in this class except
 * the RCS one in the forced branch.
 */
package com.renvevex.ims.bs.service.pdaview;

import com.renvevex.ims.bs.service.BsAgvLpnPointBindService;
import com.renvevex.ims.bs.wcs.agv.service.RcsPostImplService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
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
 * PDA解绑
 */
public class BsPdaAgvLpnPointUnbindVoService extends BaseService {
    @Autowired
    private BsAgvLpnPointBindService bsAgvLpnPointBindService;
    @Autowired
    private RcsPostImplService rcsPostImplService;

    /**
     * A step name that matches no case returns result unchanged; a null step makes the string
     * switch throw NullPointerException.
     */
    public DataRow agvLpnPointUnbind(DataRow params, DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        switch (currentStep) {
            case "start": {
                getPdaHtmlVoByStartStep(params, result);
                break;
            }
            case "select_org_code": {
                checkHelper.checkData("ims_org", params, 9L);
                getPdaHtmlVoByStepScanPackLpn(params, result);
                break;
            }
            case "scan_pack_lpn": {
                // The check must pass without throwing before any unbind is attempted, and the end
                // screen is built only after the save returns.
                bsAgvLpnPointBindService.checkPackLpnForUnbind(params);
                saveLpnPointUnbindByStepEnd(params);
                getPdaHtmlVoByStepEnd(params, result);
                break;
            }
        }
        return result;
    }

    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // With exactly one selectable organization, org_code is filled and checked. The dispatcher
        // then runs again with current_step set to select_org_code, which puts the pack LPN screen
        // into the same result.
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        if (orgCodes.size() == 1) {
            params.setString("select_org_skip_to_next", "y");
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            checkHelper.checkData("ims_org", params, 9L);
            params.setString("current_step", "select_org_code");
            params.setString("next_step", "scan_pack_lpn");
            agvLpnPointUnbind(params, result);
            return;
        }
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
        // Only the next button is visible; the organization and previous-step buttons are added
        // hidden.
        vo.addButtonComponent(
                new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("returnButton").setHide("y"))
                .addButtonComponent(
                        new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
                .addButtonComponent(
                        new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n")
                );
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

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
        // Adds an optional is_force checkbox that defaults to "n" and whose checked value is "y".
        // saveLpnPointUnbindByStepEnd reads it to decide whether an RCS failure may be ignored.
        CheckBoxComponent boxComponent = new CheckBoxComponentHandler().build();
        boxComponent.setBaseData("checkbox", "", "is_force");
        boxComponent.setRequire("n");
        boxComponent.addParams("y", messageHelper.get("bs.msg.0970"));
        boxComponent.setDefaultValue("n");
        formComponent.addComponent(boxComponent);

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_pack_lpn";
        vo.addStep("select_org_code", currentStep, "scan_agv_point_code", "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        PdaUtils.addShowReturnButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 构建解绑完成页面
     *
     * @param params 操作参数
     * @param result 返回结果
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        // agv_point_code comes from params, because this flow's scan screen has no point input of
        // its own.
        InfoComponent historyInfoComponent = new InfosComponentHandler()
                .build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.pack_lpn"), params.getString("pack_lpn"))
                .addInfo(messageHelper.get("column.agv_point_code"), params.getString("agv_point_code"));
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_agv_point_code";
        // scan_pack_lpn is named as the following step, and the dialog also skips there after
        // closing.
        vo.addStep("scan_pack_lpn", currentStep, "scan_pack_lpn", "select_org_code");
        vo.addInfoComponent(historyInfoComponent);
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

    /**
     * Removes the binding according to is_synch_bind and is_force. For example, is_synch_bind "y"
     * with is_force "n" calls RCS first, and an RCS exception leaves the local unbind unsaved.
     */
    public void saveLpnPointUnbindByStepEnd(DataRow params) {
        // Only the exact value "y" forces; a missing, empty or any other value counts as not
        // forced.
        boolean isForce = params.existsAndNotEmpty("is_force") && "y".equals(params.getString("is_force"));
        // is_synch_bind is checked before its value chooses the branch below.
        checkHelper.checkDataRow(params, "is_synch_bind", 3L);
        // RCS is called only when is_synch_bind is "y"; any other value saves the local unbind
        // alone.
        if ("y".equals(params.getString("is_synch_bind"))) {
            if (isForce) {
                // Forced unbind: an RCS exception is swallowed and its message kept in rcs_msg,
                // and the finally block still saves the local unbind. If saveUnbind itself throws,
                // that exception propagates.
                try {
                    rcsPostImplService.unbindRcsPackLpnPoint(params);
                } catch (Exception e) {
                    params.setString("rcs_msg", e.getMessage());
                }finally {
                    bsAgvLpnPointBindService.saveUnbind(params);
                }
            } else {
                // Without force, the RCS call comes first, so an exception there propagates and
                // saveUnbind is never reached.
                rcsPostImplService.unbindRcsPackLpnPoint(params);
                bsAgvLpnPointBindService.saveUnbind(params);
            }
        } else {
            bsAgvLpnPointBindService.saveUnbind(params);
        }
    }
}
