/*
 * Runs a PDA step wizard that feeds a material roll (lpn) onto a position, dispatching on the step
 * read from params. The start view collects organisation, production line, work order and device,
 * and can also find the order from a scanned lpn. Each later step calls SmtTrayFeedingService to
 * check the previous input, then builds the next view: lpn scan, position scan, and optionally
 * quantity entry. A whole-rack case skips quantity entry and saving in this class and goes
 * straight to the end view. The end view returns to lpn scanning, so further rolls reuse the same
 * order and device. Params carries all data between steps, including the m3 row, the one-time tip
 * flags and the tip messages.
 */
package com.renvevex.ims.smt.service.pdaview;

import com.renvevex.ims.common.service.smt.materialmanage.SmtTrayFeedingService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.IntComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 料车进料
 */
public class SmtPdaTrayFeedingVoService extends BaseService {

    @Autowired
    private SmtTrayFeedingService smtTrayFeedingService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Params key recording that the ESD tip step has run. Once set, the position scan view no
     * longer builds an ESD dialog for this params.
     */
    private static final String HAS_SHOWN_ESD_TIP = "has_shown_esd_tip";

    // 是否已弹出过极性提示
    private static final String HAS_SHOWN_POLE_VALUE_TIP = "has_shown_pole_value_tip";

    /**
     * Each case checks the input submitted for that step before building the following view, so a
     * failing check stops the flow at the current step.
     */
    public DataRow trayFeeding(final DataRow params, final DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        switch (currentStep) {
            case "start":
                // 开始步骤
                getPdaHtmlVoByStartStep(params, result);
                break;
            case "select_mo_code":
                // 选择工单或通过料卷扫描条码查询工单
                smtTrayFeedingService.checkStepSelectMoCode(params);
                // 扫描lpn vo
                getPdaHtmlVoByStepScanLpn(params, result);
                break;
            case "scan_lpn":
                // 校验扫描料卷条码
                smtTrayFeedingService.checkScanLpn(params);
                // 扫描料位 vo
                getPdaHtmlVoByStepScanPos(params, result);
                break;
            case "scan_pos":
                // 校验扫描料位code
                smtTrayFeedingService.checkScanPos(params);
                // 校验本次进料数量
                smtTrayFeedingService.beforeCheckQty(params);
                // 整架直接显示结束界面
                if (params.existsAndNotEmpty("is_rack") && "y".equals(params.getString("is_rack"))) {
                    getPdaHtmlVoByStepScanEnd(params, result);
                } else if (params.notExistsOrIsNull("is_qty") || "n".equals(params.getString("is_qty"))) {
                    //  不用输入数量,调用物料扩展并验证通过后再显示上料成功界面
                    smtTrayFeedingService.invokeMtrlQdOrLpnBorrow(params);
                    smtTrayFeedingService.checkBeforeSave(params);
                    smtTrayFeedingService.save(params);
                    getPdaHtmlVoByStepScanEnd(params, result);
                } else {
                    getPdaHtmlVoByStepInputQty(params, result);
                }
                break;
            case "input_qty":
                // The quantity step checks authority first, then runs the same extension call and
                // pre-save check as the no-quantity path.
                smtTrayFeedingService.validateConfirmAuthority(params);
                // 校验
                smtTrayFeedingService.invokeMtrlQdOrLpnBorrow(params);
                smtTrayFeedingService.checkBeforeSave(params);
                // 保存
                if (params.notExistsOrIsNull("is_rack") || "n".equals(params.getString("is_rack"))) {
                    smtTrayFeedingService.save(params);
                }
                // 结束步骤
                getPdaHtmlVoByStepScanEnd(params, result);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * 扫描lpn流程找工单
     */
    public DataRow scanTrayFeedingLpnFindMo(Params params) {
        // Copies the find-order scan field into lpn_qrcode, the same key the lpn scan form
        // submits, before the service looks up the work order.
        params.setString("lpn_qrcode", params.getString("scan_lpn_find_mo_code"));
        return smtTrayFeedingService.scanLpnFindMo(params);
    }

    /**
     * 开始步骤 - 生成vo: 组织、生产线、工单、设备、扫描
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // 表单
        FormComponent formComponent = (new FormComponentHandler())
            .build().setLabel("").setName("pdaform").addComponent((new SelectorBoxComponentHandler()).build()
                                                                      .setLabel(messageHelper.get("column.org_code"))
                                                                      .setName("org_code")
                                                                      .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                                                                      .setSelectorCode("ims_org"))
                                                                 .addComponent((new SelectorBoxComponentHandler()).build()
                                                                                   .setLabel(messageHelper.get("column.pl_code"))
                                                                                   .setName("pl_code")
                                                                                   .setSelectorCode("bs_pl"))
                                                            .addComponent((new SelectorBoxComponentHandler()).build()
                                                                              .setLabel(messageHelper.get("column.mo_code"))
                                                                              .setName("mo_code").setSelectorCode("bs_mo"))
                                                       .addComponent((new SelectorBoxComponentHandler()).build()
                                                                         .setLabel(messageHelper.get("column.dev_code"))
                                                                         .setName("dev_code").setSelectorCode("bs_dev"))
                                                  .addComponent((new TextBoxComponentHandler()).build()
                                                                    .setLabel(messageHelper.get("smt.msg.0155"))
                                                                    .setName("scan_lpn_find_mo_code")
                                                                    .setRequire("n").setTrigger("enter").setFocus("y"));

        PdaHtmlVo vo = new PdaHtmlVo();

        // The start view's step is select_mo_code, so submitting it runs the order check and then
        // shows the lpn scan form.
        String currentStep = "select_mo_code";
        String nextStep = "scan_lpn";
        // 步骤信息
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);

        // 按钮
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 第2步 - 生成扫描料卷条码 vo: 表单、组件、按钮
     */
    private void getPdaHtmlVoByStepScanLpn(DataRow params, DataRow result) {
        // 表单
        FormComponent formComponent = (new FormComponentHandler())
            .build().setName("scan_code_form").setScanForm("y")
            .addComponent((new TextBoxComponentHandler()).build()
                              .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.lpnqrcode"))).setName("lpn_qrcode")
                              .setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

        // 组件 - 扫描信息
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
            .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
            .addInfo(messageHelper.get("column.pl_code"), params.getString("pl_code"), "pl_code")
            .addInfo(messageHelper.get("column.mo_code"), params.getString("mo_code"), "mo_code")
            .addInfo(messageHelper.get("column.dev_code"), params.getString("dev_code"), "dev_code");
        // Going back from lpn scanning returns to the order selection step.
        String currentStep = "scan_lpn";
        String returnStep = "select_mo_code";

        PdaHtmlVo vo = new PdaHtmlVo();
        // The first step argument is taken from params, here the step just processed, rather than
        // a fixed value.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, returnStep);

        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);


        // 按钮
        setButtonComponent(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 第4步 - 生成输入进料数量 vo: 表单、组件、按钮
     */
    private void getPdaHtmlVoByStepInputQty(DataRow params, DataRow result) {
        // 表单
        FormComponent formComponent = new FormComponentHandler().build().setName("scan_code_form").setScanForm("y")
            .addComponent((new IntComponentHandler()).build()
                               .setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.getColumn("inventory_qty")))
                               .setName("inventory_qty").setTag("number").setRequire("y")
                              .setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
        // 组件 - 扫描信息
        InfoComponent scanInfoComponent = buildAndSetInfoComponent(params);
        PdaHtmlVo vo = new PdaHtmlVo();
        // 极性提示框
        if (params.notExists(HAS_SHOWN_POLE_VALUE_TIP)) {
            DialogComponent poleValueTipComponent = createPoleValueTipComponent(params);
            if (null != poleValueTipComponent) {
                vo.setDialogComponent(poleValueTipComponent);
            }
            // Setting the flag after building the dialog keeps the end view from converting the
            // same tip into a second message.
            params.setObject(HAS_SHOWN_POLE_VALUE_TIP, "y");
        }
        String currentStep = "input_qty";
        String returnStep = "scan_lpn";
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, returnStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);

        // 按钮
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 第3步 - 生成vo: 表单、组件、按钮
     */
    private void getPdaHtmlVoByStepScanPos(DataRow params, DataRow result) {
        // 表单
        FormComponent formComponent = new FormComponentHandler().build().setName("scan_code_form").setScanForm("y")
            .addComponent((new TextBoxComponentHandler())
                .build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",messageHelper.getColumn("pos_code"))).setName("pos_code")
                .setRequire("y").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
        // 组件 - 扫描信息
        InfoComponent scanInfoComponent = buildAndSetInfoComponent(params);

        PdaHtmlVo vo = new PdaHtmlVo();

        // ESD风险提示
        if (params.notExists(HAS_SHOWN_ESD_TIP)) {
            DialogComponent esdTipComponent = createEsdTipComponent(params);
            if (null != esdTipComponent) {
                vo.setDialogComponent(esdTipComponent);
            }
            params.setObject(HAS_SHOWN_ESD_TIP, "y");
        }

        String currentStep = "scan_pos";
        String returnStep = "scan_lpn";
        // The next step defaults to scan_pos and becomes input_qty only when is_qty is "y",
        // telling the client which step the submission leads to.
        String nextStep = "scan_pos";
        // 选择料位下一步跳条码或者输入数量
        if (params.existsAndNotNull("is_qty") && "y".equals(params.getString("is_qty"))) {
            nextStep = "input_qty";
        }
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, returnStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);

        // 按钮
        setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 构建组件 - 扫描信息
     */
    private InfoComponent buildAndSetInfoComponent(DataRow params) {
        // m3 is dereferenced without a null check, so it must already be in params whenever the
        // position or quantity view is built.
        DataRow m3 = params.getObject("m3", DataRow.class);
        // The numeric lpn_mp_stat is mapped through columnMapHelper to its display name rather
        // than shown as a raw code.
        InfoComponent scanInfoComponent = (new AppendInfosComponentHandler()).build()
            .setLabel("").setName("scanInfo").appendScanInfo(messageHelper.get("column.lpn"), params.getString("lpn"), "lpn")
                                                .appendScanInfo(messageHelper.get("column.lpn_mp_stat"), columnMapHelper.getColumnValueName("lpn_mp_stat", m3.getInt("lpn_mp_stat")), "lpn_mp_stat")
                                               .appendScanInfo(messageHelper.get("column.mtrl_code"), params.getObject("mtrl_code"), "mtrl_code").appendScanInfo(messageHelper.get("column.remain_qty"), m3.getString("remain_qty"), "remain_qty");

        scanInfoComponent.appendScanInfo(messageHelper.get("column.mtrl_name"), params.getObject("mtrl_name"), "mtrl_name");
        scanInfoComponent.appendScanInfo(messageHelper.get("column.mtrl_desc"), params.getObject("mtrl_desc"), "mtrl_desc");

        // The position line is appended only once pos_code exists, so the position scan view omits
        // it and the quantity view shows it.
        if (params.existsAndNotNull("pos_code")) {
            scanInfoComponent.appendScanInfo(messageHelper.get("column.pos_code"), params.getObject("pos_code"), "pos_code");
        }

        return scanInfoComponent;
    }

    /**
     * 结束步骤 - 生成vo
     */
    private void getPdaHtmlVoByStepScanEnd(DataRow params, DataRow result) {

        // 历史操作信息
        InfoComponent historyInfoComponent = (new InfosComponentHandler()).build()
                                                  .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
                                                  .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
                                                  .addInfo(messageHelper.get("column.pl_code"), params.getString("pl_code"), "pl_code")
                                                  .addInfo(messageHelper.get("column.mo_code"), params.getString("mo_code"), "mo_code").addInfo(messageHelper.get("column.dev_code"), params.getString("dev_code"), "dev_code")
                                                  .addInfo(messageHelper.get("column.pos_code"), params.getString("pos_code"),
                                                           "pos_code").addInfo(messageHelper.get("column.lpn"), params.getString("lpn"),
                                                                                                                             "lpn");
        // 整架显示剩余数量，否则显示上料数量
        if (params.existsAndNotEmpty("is_rack") && "y".equals(params.getString("is_rack"))) {
            historyInfoComponent.addInfo(messageHelper.get("column.remain_qty"), params.getObject("inventory_qty"), "inventory_qty");
        } else {
            historyInfoComponent.addInfo(messageHelper.get("column.ld_qty"), params.getObject("inventory_qty"), "inventory_qty");
        }
        historyInfoComponent.addInfo(messageHelper.get("column.mtrl_code"), params.getObject("mtrl_code"), "mtrl_code");
        historyInfoComponent.addInfo(messageHelper.get("column.mtrl_name"), params.getObject("mtrl_name"), "mtrl_name");
        historyInfoComponent.addInfo(messageHelper.get("column.mtrl_desc"), params.getObject("mtrl_desc"), "mtrl_desc");
        PdaHtmlVo vo = new PdaHtmlVo();

        // 极性提示 -- 放到操作成功界面中
        if (params.notExists(HAS_SHOWN_POLE_VALUE_TIP)) {
            DialogComponent poleValueTipComponent = createPoleValueTipComponent(params);
            if (null != poleValueTipComponent) {
                params.setObject("pole_value_tip_msg", poleValueTipComponent.getMessage());
            }
            params.setObject(HAS_SHOWN_POLE_VALUE_TIP, "y");
        }
        vo.addInfoComponent(historyInfoComponent);
        // The end view sits on scan_lpn, so the next roll is scanned with the same organisation,
        // line, order and device; select_mo_code is the route back to change them.
        String currentStep = "scan_lpn";
        String returnStep = "select_mo_code";
        // 步骤信息
        vo.addStep(currentStep, currentStep, returnStep, currentStep);

        // 弹出提示
        setSuccessDialogComponent(params, vo, currentStep);
        // 按钮
        setButtonComponent(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 操作成功后 - 弹出提示
     */
    private void setSuccessDialogComponent(DataRow params, final PdaHtmlVo vo, final String currentStep) {
        // Rack mode swaps the generic success text for smt.msg.0423.
        String msg = messageHelper.get("common.ui.pda.operatesuccess");
        if (params.existsAndNotEmpty("is_rack") && "y".equals(params.getString("is_rack"))) {
            msg = messageHelper.get("smt.msg.0423");
        }
        // The dialog clears lpn_qrcode and skips to the given step. It also hands params over as
        // temp data, which carries pole_value_tip_msg for the follow-up tip.
        vo.setDialogComponent(new DialogComponentHandler().build()
                                  .setMessage(msg)
                                  .setAfterToolBtnFn("skipToStep")
                                  .setSkipToStep(currentStep)
                                  .addClearComponent(new String[] {"lpn_qrcode"})
                                  .setTempData(params)
                                  .setAfterDialogFn("show_pole_value_tip")
        );
    }

    /**
     * 设置步骤按钮
     */
    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
        // 设置按钮
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep) {
            // The selection screen gets four buttons, but only the next-step button starts
            // visible.
            case "select_mo_code":
                vo.addButtonComponent((new ButtonComponentHandler()).build()
                                          .setLabel(messageHelper.get("common.ui.pda.selectmo")).setName("select_mo_code")
                                          .setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep")
                                          .setSkipToStep("select_mo_code")).addButtonComponent((new ButtonComponentHandler()).build()
                                                                                                   .setLabel(messageHelper.get("common.ui.pda.laststep"))
                                                                                                   .setName("lastButton").setHide("y")).addButtonComponent((new ButtonComponentHandler()).build().setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton").setHide("y")).addButtonComponent((new ButtonComponentHandler()).build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"));
                break;
            case "scan_lpn":
                // On lpn scanning only the order selection button is shown, letting the user
                // change order or device.
                vo.addShowButtonComponent("select_mo_code");
                break;
            default:
                // Every other step, such as scan_pos or input_qty, shows both the last-step button
                // and the order selection button.
                vo.addShowButtonComponent("lastButton", "select_mo_code");
                break;
        }
    }

    /**
     * 生成ESD风险提示框 -- 上料时调用回来的提示
     */
    private DialogComponent createEsdTipComponent(DataRow params) {
        DialogComponent tipDialog = null;
        // Returns null when esd_tip is absent or empty. Otherwise it builds a notify dialog that
        // closes after 2000 and nulls esd_tip so the tip is not shown again.
        if (params.existsAndNotEmpty("esd_tip")) {
            String tipMsg = params.getString("esd_tip");
            tipDialog = (new DialogComponentHandler()).build();
            tipDialog.setTag("notify");
            tipDialog.setMessage(tipMsg);
            tipDialog.setCloseTime(2000);
            // 提示后置空防止重复弹出
            params.setNull("esd_tip");
        }
        return tipDialog;
    }

    /**
     * 生成极性信息提示框
     */
    private DialogComponent createPoleValueTipComponent(DataRow params) {
        DialogComponent tipDialog = null;
        // Works the same way for pole_value_tip. Nulling the key means a second call on the same
        // params returns null.
        if (params.existsAndNotEmpty("pole_value_tip")) {
            String tipMsg = params.getString("pole_value_tip");
            tipDialog = (new DialogComponentHandler()).build();
            tipDialog.setTag("notify");
            tipDialog.setMessage(tipMsg);
            tipDialog.setCloseTime(2000);
            // 提示后置空防止重复弹出
            params.setNull("pole_value_tip");
        }
        return tipDialog;
    }
}
