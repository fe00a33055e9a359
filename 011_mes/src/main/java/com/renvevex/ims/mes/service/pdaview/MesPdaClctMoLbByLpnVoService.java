/*
 * Runs a step-by-step handheld-terminal screen flow that links label data to a chosen work order
 * by scanning an LPN. clctMoLbByLpn reads the current step from params and, for each step, lets
 * MesClctMoLbService validate (and, on the scan step, save) before building the next screen. Each
 * screen builder fills a PdaHtmlVo with form, info, dialog and button components and writes it
 * into result through PdaUtils. A ClientConfirmException from any step becomes a confirmation
 * response instead of the next screen. scanLpnFindMo is a separate entry that looks up a work
 * order from an LPN typed on the start form.
 */
package com.renvevex.ims.mes.service.pdaview;

import com.renvevex.ims.common.service.mes.meslbmanage.MesClctMoLbService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import org.springframework.beans.factory.annotation.Autowired;

public class MesPdaClctMoLbByLpnVoService extends BaseService {
    @Autowired
    private MesClctMoLbService mesClctMoLbService;
    @Autowired
    private FormatHelper formatHelper;

    /**
     * 根据Lpn采集工单条码的步骤
     */
    public DataRow clctMoLbByLpn(DataRow params, final DataRow result) {
        // The step name comes from the request params. A value that matches no case leaves result
        // untouched. A null value makes the String switch throw NullPointerException before the
        // try's catch can help.
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            switch (currentStep){
                case "start":this.getPdaHtmlVoByStartStep(params, result);break;
                case "select_mo_code":{
                    // Validation runs before the scan screen is built. If it throws
                    // ClientConfirmException, the scan screen is never produced.
                    mesClctMoLbService.checkStepSelectMoCode(params);
                    this.getPdaHtmlVoByStepScanLpn(params, result);
                    break;
                }
                case "scan_lpn":{
                    // The check must pass before save runs, so nothing is saved for a rejected
                    // LPN.
                    mesClctMoLbService.checkScanLpn(params);
                    mesClctMoLbService.save(params);
                    // The success screen calls size() on the ds_tf_lb table taken from params, so
                    // params must hold that table once save returns.
                    this.getPdaHtmlVoByStepScanEnd(params, result);
                    break;
                }
            }
            return result;
        } catch (ClientConfirmException e) {
            // Only ClientConfirmException is converted here. Any other exception propagates to the
            // caller.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }

    /**
     * 开始步骤 -- 选择条码关联的工单
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // Org defaults to the user's default org and the production line is optional. The extra
        // text box fires on enter to look up a work order from an LPN without picking one from the
        // list.
        FormComponent formComponent = (new FormComponentHandler()).build().setLabel("").setName("pdaform")
                .addComponent((new SelectorBoxComponentHandler()).build().setLabel(this.messageHelper.get("column.org_code"))
                        .setName("org_code").setDefaultValue(this.authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org"))
                .addComponent((new SelectorBoxComponentHandler()).build().setLabel(this.messageHelper.get("column.phase_code"))
                        .setName("phase_code").setSelectorCode("bs_phase"))
                .addComponent((new SelectorBoxComponentHandler()).build().setLabel(this.messageHelper.get("column.pl_code"))
                        .setName("pl_code").setSelectorCode("bs_pl").setRequire("n"))
                .addComponent((new SelectorBoxComponentHandler()).build().setLabel(this.messageHelper.get("column.mo_code"))
                        .setName("mo_code").setSelectorCode("bs_mo"))
                .addComponent((new TextBoxComponentHandler()).build().setLabel(this.messageHelper.get("smt.msg.0155"))
                        .setName("scan_lpn_find_mo_code").setRequire("n").setTrigger("enter").setFocus("y"));
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_mo_code";
        String intoStep = "scan_lpn";
        // Registers select_mo_code as this screen's step, with scan_lpn as the step it moves into.
        vo.addStep(currentStep, currentStep, intoStep, currentStep);
        vo.setFormComponent(formComponent);
        // setButtonComponent reads the current step back from vo's step model, so addStep must run
        // before this call.
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 扫描LPN条码步骤
     */
    private void getPdaHtmlVoByStepScanLpn(DataRow params, DataRow result) {
        // A single focused scan box named lpn_qrcode submits the next step on enter. Its value is
        // what the scan_lpn branch then checks and saves.
        FormComponent formComponent = (new FormComponentHandler()).build().setName("scan_code_form").setScanForm("y").addComponent((new TextBoxComponentHandler()).build().setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan", this.messageHelper.get("common.ui.pda.lpnqrcode"))).setName("lpn_qrcode").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
        InfoComponent scanInfoComponent = (new InfosComponentHandler()).build().setLabel("").setName("scanInfo").addInfo(this.messageHelper.get("column.org_code"), params.getString("org_code"), "org_code");
        // The line is optional on the start form, so it is shown only when a value was chosen.
        if (params.existsAndNotEmpty("pl_code")) {
            scanInfoComponent.addInfo(this.messageHelper.get("column.pl_code"), params.getString("pl_code"), "pl_code");
        }
        scanInfoComponent.addInfo(this.messageHelper.get("column.mo_code"), params.getString("mo_code"), "mo_code");
        scanInfoComponent.addInfo(this.messageHelper.get("column.prod_code"), params.getString("prod_code"), "prod_code");
        scanInfoComponent.addInfo(this.messageHelper.get("column.prod_name"), params.getString("prod_name"), "prod_name");
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        String returnStep = "select_mo_code";
        // The incoming step from params is passed as the first slot, the screen becomes scan_lpn,
        // and return goes back to select_mo_code.
        vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, returnStep);
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 保存成功
     */
    private void getPdaHtmlVoByStepScanEnd(DataRow params, DataRow result) {
        // The header repeats the selections of the previous screen and adds the saved LPN and
        // material fields as a record of the last operation.
        InfoComponent historyInfoComponent = (new InfosComponentHandler()).build().setLabel(this.messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo").addInfo(this.messageHelper.get("column.org_code"), params.getString("org_code"), "org_code");
        if (params.existsAndNotEmpty("pl_code")) {
            historyInfoComponent.addInfo(this.messageHelper.get("column.pl_code"), params.getString("pl_code"), "pl_code");
        }
        historyInfoComponent.addInfo(this.messageHelper.get("column.mo_code"), params.getString("mo_code"), "mo_code").addInfo(this.messageHelper.get("column.lpn"), params.getString("lpn"), "lpn").addInfo(this.messageHelper.get("column.mtrl_code"), params.getObject("mtrl_code"), "mtrl_code").addInfo(this.messageHelper.get("column.mtrl_name"), params.getObject("mtrl_name"), "mtrl_name").addInfo(this.messageHelper.get("column.mtrl_desc"), params.getObject("mtrl_desc"), "mtrl_desc");
        DataTable dsTfLb = params.getObject("ds_tf_lb", DataTable.class);
        // The count shown is the number of rows in ds_tf_lb. For example, three rows display 3.
        historyInfoComponent.addInfo(this.messageHelper.get("column.mes_lb_code_count"), dsTfLb.size(), "mes_lb_code_count");
        PdaHtmlVo vo = new PdaHtmlVo();
        vo.addInfoComponent(historyInfoComponent);
        String currentStep = "scan_lpn";
        // Every slot is scan_lpn, so after a save the terminal stays on the scan step ready for
        // the next LPN.
        vo.addStep(currentStep, currentStep, currentStep, currentStep);
        // After success the dialog jumps back to scan_lpn and clears lpn_qrcode. It also hands the
        // current params over as temp data, so the chosen org and order come back with the next
        // scan.
        vo.setDialogComponent((new DialogComponentHandler()).build().setMessage(this.messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep).addClearComponent(new String[]{"lpn_qrcode"}).setTempData(params));
        this.setButtonComponent(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /** 按步骤设置按钮组件 */
    private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
        // Buttons are only built in the select_mo_code case. Later steps just name buttons to
        // show, such as select_mo_code, which jumps back to order selection.
        String currentStep = vo.getStepModel().getCurrentStep();
        switch (currentStep){
            case "select_mo_code": {
                vo.addButtonComponent((new ButtonComponentHandler()).build().setLabel(this.messageHelper.get("smt.msg.0156")).setName("select_mo_code").setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_mo_code")).addButtonComponent((new ButtonComponentHandler()).build().setLabel(this.messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y")).addButtonComponent((new ButtonComponentHandler()).build().setLabel(this.messageHelper.get("common.ui.pda.return")).setName("returnButton").setHide("y")).addButtonComponent((new ButtonComponentHandler()).build().setLabel(this.messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"));
                break;
            }
            case "scan_lpn":
                // On the scan steps, including the success screen, only the hidden select_mo_code
                // button is revealed.
                vo.addShowButtonComponent(new String[]{"select_mo_code"});
                break;
            default:
                vo.addShowButtonComponent(new String[]{"lastButton", "select_mo_code"});
        }
    }

    /**
     * 扫描LPN查找关联工单
     */
    public DataRow scanLpnFindMo(Params params) {
        // The lookup box has its own field name, so its value is copied under lpn_qrcode, the key
        // the scan step uses, before delegating.
        params.setString("lpn_qrcode", params.getString("scan_lpn_find_mo_code"));
        return this.mesClctMoLbService.scanLpnFindMo(params);
    }


}
