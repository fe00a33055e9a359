/*
 * Drives a three-step handheld screen flow for logging solder paste warming: the operator picks an
 * org and a datetime, then scans LPN QR codes one after another. disCheckWarming reads the current
 * step from params and routes each request to a screen builder, calling WmsSolderGlueManageService
 * for checks and saves before the screen is built. The same params row carries the org, the chosen
 * time and the confirmation flag between steps, and is sent back to the client with each screen. A
 * ClientConfirmException thrown inside a step becomes a confirm dialog in place of that step's
 * screen.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.solderandgluemanage.WmsSolderGlueManageService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.DateComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ConfirmComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsPdaSgWarmingVoService extends BaseService {

    /**
     * Every org check, warming-record check, material lookup and save goes through this service;
     * this class only orders those calls and builds screens.
     */
    @Autowired
    private WmsSolderGlueManageService wmsSolderGlueManageService;

    /**
     * Formats timing_date for the info panels on both scan screens.
     */
    @Autowired
    private FormatHelper formatHelper;

    /**
     * 时效管控点
     */
    private static final String TIMEING_CHAMBRIEREN_3 = "timeing_chambrieren_3";
    /**
     * 时效管控点提示信息
     */
    private static final String TIMEING_CHAMBRIEREN_3_MESSAGE = "timeing_chambrieren_3_message";

    /**
     * 锡膏回温扫码动态分发
     *
     * @param params
     */
    public DataRow disCheckWarming(DataRow params, final DataRow result) {
        // The step name comes from params; an unknown step falls to default and returns result
        // unchanged.
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            switch (currentStep) {
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_org_code":
                    // The org is validated first, so an invalid org raises before
                    // disCheckWarmingScanOraCode updates any timing.
                    checkStepOrgCode(params);
                    //扫描建立时间
                    this.disCheckWarmingScanOraCode(params);
                    getPdaHtmlVoByStepScanLpn(result, params);
                    break;
                case "scan_lpn":
                    // 回温表点检
                    disCheckWarmingScanLpn(params);
                    // A y or n under this key is the operator's answer to the confirm dialog,
                    // which carries the same name; removing it lets the request go on to saving
                    // instead of prompting again.
                    if (params.exists(TIMEING_CHAMBRIEREN_3) && ("y".equals(params.getString(TIMEING_CHAMBRIEREN_3)) || "n".equals(params.getString(TIMEING_CHAMBRIEREN_3)))) {
                        params.remove(TIMEING_CHAMBRIEREN_3);
                    }
                    // 时效管控点手动确认操作
                    if (params.exists(TIMEING_CHAMBRIEREN_3)) {
                        setPdaHtmlVoByConfirmScanLpn(params, result);
                        break;
                    }
                    //保存回温信息
                    disposeSaveWarmingScanLpn(params);
                    getPdaHtmlByScanLpn(params, result);
                    break;
                default:
                    break;
            }
        } catch (ClientConfirmException e) {
            // The default converter builds the confirm screen from the exception together with the
            // current params and result.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
        return result;
    }

    /**
     * 更具锡膏回温表，更新对应锡膏记录的建立时间
     *
     * @param params
     */
    private void disCheckWarmingScanOraCode(DataRow params) {
        wmsSolderGlueManageService.disCheckWarmingScanOraCode(params);
    }

    /**
     * 时效管控点手动确认操作
     *
     * @param params
     * @param result
     */
    protected void setPdaHtmlVoByConfirmScanLpn(DataRow params, DataRow result) {
        // The message is taken out of params so it is not sent back inside pda_data with the
        // dialog.
        String message = params.getString(TIMEING_CHAMBRIEREN_3_MESSAGE);
        params.remove(TIMEING_CHAMBRIEREN_3_MESSAGE);
        // The dialog's name matches the key disCheckWarming tests for y or n, so the reply is
        // recognised there on the next request.
        DialogComponent dialog = new ConfirmComponentHandler().build().setMessage(message)
                .setName(TIMEING_CHAMBRIEREN_3).setYesOrNoBtn("y");
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        vo.setDialogComponent(dialog);
        vo.addStep("select_org_code", currentStep, "select_org_code", "select_org_code");
        // Both current and next step stay scan_lpn, so answering the dialog resubmits the same LPN
        // step rather than advancing.
        params.setString("current_step", currentStep);
        params.setString("next_step", currentStep);
        // Unlike the other builders, this writes pda_html_vo and pda_data directly instead of
        // going through PdaUtils.convertToStepVueJsonObj.
        result.setObject("pda_html_vo", vo);
        result.setObject("pda_data", params);
    }

    //扫码后提示信息
    private void getPdaHtmlByScanLpn(DataRow params, DataRow result) {

        // The info panel below reads row from params only after this call, so the lookup must run
        // first.
        wmsSolderGlueManageService.getResultLpnMtrlData(params);

        DataRow row = params.getObject("row", DataRow.class);

        //表单
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("common.ui.pda.lpnqrcode")}))
                        .setName("lpn_qrcode").setRequire("y").setFocus("y")
                        .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

        // Shows the last successful scan: the org and warming time from the earlier step plus the
        // LPN, store and material of the scanned code.
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("wms.msg.0339"), formatHelper.formatDateTime(params.getDate("timing_date")))
                .addInfo(messageHelper.get("column.lpn"), row.getString("lpn"))
                .addInfo(messageHelper.get("column.store_code"), row.getString("store_code"))
                .addInfo(messageHelper.get("column.mtrl_code"), row.getString("mtrl_code"))
                .addInfo(messageHelper.get("column.mtrl_name"), row.getString("mtrl_name"));
        //不需要传递行
        params.remove("row");
        //表单界面
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        vo.addStep("select_org_code", currentStep, "scan_lpn", "select_org_code");
        vo.setFormComponent(formComponent);
        // The scan tip set next closes after 2000 ms, skips back to scan_lpn and clears
        // lpn_qrcode, so the operator can scan the next code straight away.
        vo.addInfoComponent(scanInfoComponent);

        //扫码界面dialog提示
        vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip").setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep").setSkipToStep("scan_lpn").addClearComponent("lpn_qrcode").setCloseTime(2000));
        PdaUtils.addShowReturnButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 保存锡膏回温信息
     *
     * @param params
     */
    private void disposeSaveWarmingScanLpn(DataRow params) {
        wmsSolderGlueManageService.disposeSaveWarmingScanLpn(params);
    }

    /**
     * 锡膏回温表录入
     *
     * @param params
     */
    private void disCheckWarmingScanLpn(DataRow params) {
        wmsSolderGlueManageService.disCheckWarmingScanLpn(params);

    }

    //回温界面，扫建立时间
    private void getPdaHtmlVoByStepScanLpn(DataRow result, DataRow params) {
        //表单
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("common.ui.pda.lpnqrcode")}))
                        .setName("lpn_qrcode").setRequire("y").setFocus("y")
                        .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

        // Echoes the org and warming time chosen on the start screen so the operator can confirm
        // them before scanning.
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                //设置建立时间
                .addInfo(messageHelper.get("wms.msg.0339"), formatHelper.formatDateTime(params.getDate("timing_date")));

        //表单界面
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        // Same step layout as after a successful scan, so each LPN submission routes back into the
        // scan_lpn case.
        vo.addStep("select_org_code", currentStep, "scan_lpn", "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        //返回按钮
        PdaUtils.addShowReturnButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    //先判断工厂相关数据是否正确
    private void checkStepOrgCode(DataRow params) {
        wmsSolderGlueManageService.checkOrg(params);
    }

    //选择工厂，选择时间
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // The org selector defaults to the user's default org from authorityHelper; both fields
        // are required, and timing_date is the value later shown as the warming time.
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("selectOrgCodeForm")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code")).setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org").setRequire("y").setValueType("s"));
        //选择时间
        formComponent.addComponent(new DateComponent("date", messageHelper.get("wms.msg.0339"), "timing_date")
                .setValueType("d").setDateType("datetime").setRequire("y"));

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        // The next step is scan_lpn, which is what the dispatcher serves after handling
        // select_org_code.
        vo.addStep(currentStep, currentStep, "scan_lpn", currentStep);
        // Only nextButton is shown below; return and previous are created hidden because this is
        // the first screen.
        vo.setFormComponent(formComponent);
        //返回、上一步、下一步按钮
        vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("wms.msg.0338"))
                .setName("returnButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep"))
                        .setName("lastButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.import.button.next"))
                        .setName("nextButton").setHide("n"));
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
}
