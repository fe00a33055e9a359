/*
 * Runs a four-step handheld flow that binds a scanned LPN to an inspection location: pick an
 * organization, scan the inspection location code, scan an LPN, then show the last operation.
 * inspectLocBindByLpn validates the submitted step through the injected service and renders the
 * following page into result. The start step may re-enter it to skip organization selection. No
 * exception is caught here, so any failure from the service checks propagates to the caller.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.putinmanage.WmsInspectLocBindByLpnService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.SelectorBoxComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsPdaInspectLocBindByLpnVoService extends BaseService{
    
    @Autowired
    private WmsInspectLocBindByLpnService wmsInspectLocBindByLpnService;
    
    /**
     * Each case checks the input of the page just submitted before building the next one. Unknown
     * steps hit default and return result untouched. In scan_lpn, checkAllStepData runs first, so
     * saveDataByLpn runs only after that check returns.
     */
    public DataRow inspectLocBindByLpn(DataRow params ,final DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        switch (currentStep) {
            case "start":
                this.getPdaHtmlVoByStartStep(params, result);
                break;
            case "select_org_code":
                this.wmsInspectLocBindByLpnService.checkImsOrgData(params);
                this.getPdaHtmlVoByStepScanInspectLocCode(params, result);
                break;
            case "scan_inspect_loc_code":
                this.wmsInspectLocBindByLpnService.checkBsInspectLocData(params);
                this.getPdaHtmlVoByStepScanLpn(params, result);
                break;
            case "scan_lpn":
                this.wmsInspectLocBindByLpnService.checkAllStepData(params);
                this.wmsInspectLocBindByLpnService.saveDataByLpn(params);
                this.getPdaHtmlVoByStepEnd(params, result);
                break;
            default:
                break;
        }
        return result;
    }
    
    /**
     * The org page is written into result first. skipToNextStepByAuthority may then re-enter the
     * dispatcher, which builds the location scan page into the same result.
     */
    private void getPdaHtmlVoByStartStep(DataRow params ,DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        String nextStep = "scan_inspect_loc_code";
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(this.buildOrgSelectorBoxComponent());
        this.setButtonComponent(vo);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
        
        this.skipToNextStepByAuthority(params, result, vo);
    }
    
    /**
     * The info block shows the chosen org_code. The return button is made visible here by the
     * caller, because setButtonComponent has no case for this step.
     */
    private void getPdaHtmlVoByStepScanInspectLocCode(DataRow params, DataRow result) {
        // 扫描页面信息显示
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setName("scanInfo");
        this.scanComponentAddInfo(scanInfoComponent, params, new String[]{"org_code"});
        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "select_org_code";
        String currentStep = "scan_inspect_loc_code";
        String nextStep = "scan_lpn";
        vo.setFormComponent(this.buildScanInspectLocCodeComponent());
        vo.addInfoComponent(scanInfoComponent);
        vo.addStep(lastStep, currentStep, nextStep, lastStep);
        this.setButtonComponent(vo);
        PdaUtils.addShowReturnButton(vo, params);

        // 转成前台json对象
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
    
    /**
     * Uses the append variant of the info block, under the same name scanInfo as the previous
     * page. It holds only the inspection location code and name, not the organization row.
     */
    private void getPdaHtmlVoByStepScanLpn(DataRow params, DataRow result) {
        // 扫描页面信息显示
        InfoComponent appendInfoComponent = new AppendInfosComponentHandler().build().setName("scanInfo");
        this.scanComponentAddInfo(appendInfoComponent, params, new String[]{"inspect_loc_code", "inspect_loc_name"});
        
        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "scan_inspect_loc_code";
        String currentStep = "scan_lpn";
        vo.setFormComponent(this.buildScanLpnComponent());
        vo.addInfoComponent(appendInfoComponent);
        // scan_lpn is passed as both the current and the next step.
        vo.addStep(lastStep, currentStep, currentStep, lastStep);
        this.setButtonComponent(vo);
        PdaUtils.addShowReturnButton(vo, params);
        
        // 转成前台json对象
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
    
    /**
     * Summary of the saved binding. Rows follow a fixed order: org, location code and name, LPN,
     * material code, ro_code, then cl_code only when present and non-empty, then material name and
     * description.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
        historyInfoComponent.addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"));
        this.scanComponentAddInfo(historyInfoComponent, params, new String[]{"inspect_loc_code", "inspect_loc_name",
                                                                        "lpn", "mtrl_code", "ro_code"});
        if (params.existsAndNotEmpty("cl_code")) {
            historyInfoComponent.addInfo(messageHelper.getColumn("cl_code"), params.getString("cl_code"));
        }
        this.scanComponentAddInfo(historyInfoComponent, params, new String[]{"mtrl_name", "mtrl_desc"});
        
        PdaHtmlVo vo = new PdaHtmlVo();
        String lastStep = "scan_inspect_loc_code";
        String currentStep = "scan_lpn";
        // The fourth step argument here is select_org_code, where the other pages pass their
        // previous step.
        vo.addStep(lastStep, currentStep, currentStep, "select_org_code");
        vo.addInfoComponent(historyInfoComponent);
        buildSuccessDialogComponent(vo);
        this.setButtonComponent(vo);
        PdaUtils.addShowReturnButton(vo, params);
        // 转成前台json对象
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
    
    /**
     * Location scan form: a required, focused inspect_loc_code field submitted on enter through
     * submitNextStep. Its prompt uses the column label.
     */
    private FormComponent buildScanInspectLocCodeComponent() {
        FormComponent formComponent = new FormComponentHandler().build();
        formComponent.setScanForm("y");
        InputComponent scanInspectLocCodeComponent = new TextBoxComponentHandler().build();
        scanInspectLocCodeComponent.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
                new Object[]{messageHelper.getColumn("inspect_loc_code")}));
        scanInspectLocCodeComponent.setName("inspect_loc_code");
        scanInspectLocCodeComponent.setRequire("y");
        scanInspectLocCodeComponent.setFocus("y");
        scanInspectLocCodeComponent.setTriggerOverride("enter");
        scanInspectLocCodeComponent.setAfterToolBtnFnOverride("submitNextStep");
        formComponent.addComponent(scanInspectLocCodeComponent);
        return formComponent;
    }
    
    /**
     * The field is named lpn_qrcode, which is the name the success dialog clears.
     */
    private FormComponent buildScanLpnComponent() {
        FormComponent formComponent = new FormComponentHandler().build();
        formComponent.setScanForm("y");
        InputComponent lpnInputComponent = new TextBoxComponentHandler().build();
        lpnInputComponent.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
                new Object[] {messageHelper.get("common.ui.pda.lpnorpacklpnqrcode")}));
        lpnInputComponent.setName("lpn_qrcode");
        lpnInputComponent.setRequire("y");
        lpnInputComponent.setFocus("y");
        lpnInputComponent.setTriggerOverride("enter");
        lpnInputComponent.setAfterToolBtnFnOverride("submitNextStep");
        formComponent.addComponent(lpnInputComponent);
        return formComponent;
    }
    
    /**
     * Organization dropdown from the ims_org selector, preselected with the user's default org for
     * the select permission. It is marked required, with value type "s".
     */
    private FormComponent buildOrgSelectorBoxComponent() {
        FormComponent formComponent = new FormComponentHandler().build();
        formComponent.setName(PdaConstants.PDA_FORM);
        SelectorBoxComponent orgSelectorBox = new SelectorBoxComponentHandler().build();
        orgSelectorBox.setLabel(messageHelper.getColumn("org_code"));
        orgSelectorBox.setName("org_code");
        orgSelectorBox.setDefaultValue(authorityHelper.getDefOrgCode("select"));
        orgSelectorBox.setSelectorCode("ims_org");
        orgSelectorBox.setValueType("s");
        orgSelectorBox.setRequire("y");
        formComponent.addComponent(orgSelectorBox);
        return formComponent;
    }
    
    /**
     * After success, the dialog jumps to scan_lpn rather than scan_inspect_loc_code and clears
     * lpn_qrcode, so the next LPN can be scanned straight away.
     */
    private void buildSuccessDialogComponent(PdaHtmlVo vo) {
        vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep").setSkipToStep("scan_lpn")
                .addClearComponent(new String[] {"lpn_qrcode"}));
    }

    /**
     * Acts only when the user has exactly one selectable organization. It sets and checks
     * org_code, then copies the current and next step from the org page's step model into params
     * (select_org_code and scan_inspect_loc_code). It then re-enters inspectLocBindByLpn to build
     * the response. With zero or several organizations, the org page already in result stays.
     */
    private void skipToNextStepByAuthority(DataRow params ,DataRow result, PdaHtmlVo vo){
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        if (orgCodes.size() == 1) {
            // 直接跳转到下一个页面
            params.setString("select_org_skip_to_next", "y");
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            checkHelper.checkData("ims_org", params, 9L);
            // 模拟下一个页面的跳转信息
            params.setString("current_step", vo.getStepModel().getCurrentStep());
            params.setString("next_step", vo.getStepModel().getNextStep());
            this.inspectLocBindByLpn(params, result);
        }
    }
    
    /**
     * One row per column code, in array order. Each row is labelled by the column message and
     * valued from the same params key.
     */
    private void scanComponentAddInfo(InfoComponent infoComponent, DataRow params, String[] columnCodes) {
        for (String columnCode : columnCodes) {
            infoComponent.addInfo(messageHelper.getColumn(columnCode),
                    params.getObject(columnCode));
        }
    }
    
    /**
     * Adds three hidden buttons on every page. Only select_org_code (next) and scan_lpn (last)
     * reveal one here; callers reveal the return button separately through
     * PdaUtils.addShowReturnButton. The summary page is built as scan_lpn, so it also gets the
     * last button.
     */
    private void setButtonComponent(PdaHtmlVo vo) {
        String currentStep = vo.getStepModel().getCurrentStep();
        vo.addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.laststep")).
                                setName("lastButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.nextstep")).
                        setName("nextButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("returnButton")
                        .setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep")
                        .setSkipToStep("select_org_code"));
        // 根据不同流程步骤，设置返回上一步，下一步之类按钮展示情况
        switch (currentStep) {
            case "select_org_code":
                // 初始步骤展示下一步按钮
                vo.addShowButtonComponent(new String[] {"nextButton"});
                break;
            case "scan_lpn":
                vo.addShowButtonComponent(new String[] {"lastButton"});
                break;
        }
    }
}
