/*
 * Drives a four-step handheld page flow that binds an LPN to an induct shelf storage location:
 * choose an organization, scan the shelf or location code, scan the LPN, then show a success
 * summary. Each request carries its step in params. saveByLpn validates the submitted input
 * through the injected bind service, then builds the next page as a PdaHtmlVo and converts it into
 * result. The page builders share setButtonComponent, getScanInfoComponent and addInfo. A
 * ClientConfirmException thrown by any check becomes a confirmation response instead of the next
 * page.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.putinmanage.WmsInductShelfStorelocBindByLpnService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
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

public class WmsPdaInductShelfStorelocBindByLpnVoService extends BaseService {
    
    /**
     * Does the validation, queueing, device actions and binding; this class only orders those
     * calls and renders pages.
     */
    @Autowired
    private WmsInductShelfStorelocBindByLpnService inductBindByLpnService;
    
    /**
     * Dispatches on the step sent with the request. An unrecognized step matches no case, and
     * result is returned unchanged. Each case checks the input of the page just submitted, so the
     * following page is built only after those checks return.
     */
    public DataRow saveByLpn(DataRow params, DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            switch (currentStep) {
                case "start":
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_org_code":
                    inductBindByLpnService.checkImsOrgData(params);
                    getPdaHtmlVoByScanCodeStep(params, result);
                    break;
                case "scan_induct_shelf_storeloc":
                    // The shelf action is sent only after the scanned code has been checked. The
                    // LPN page built next reads swh_dev_code and induct_storeloc_code from params.
                    inductBindByLpnService.checkScanCode(params);
                    inductBindByLpnService.sendUserShelfBindAction(params);
                    getPdaHtmlVoByScanLpnStep(params, result);
                    break;
                case "scan_lpn":
                    // The flag is set before any check so the service calls below find it in
                    // params. The calls after the checks depend on each other's results: the queue
                    // row feeds the put-in action, and the put-in result feeds the binding, so
                    // their order cannot change.
                    params.setString("check_user_mtrl_power_for_induct_shelf_bind", "y");
                    // 检查组织数据
                    inductBindByLpnService.checkImsOrgData(params);
                    // 检查扫描的编码
                    inductBindByLpnService.checkScanCode(params);
                    // 检查输入lpn合法性
                    inductBindByLpnService.checkScanLpn(params);
                    // 向wms_swh_queue里加入数据
                    DataRow wmsSwhQueueData = inductBindByLpnService.insertWmsSwhQueueData(params);
                    // 发送上架指令
                    DataRow putInActionResult = inductBindByLpnService.sendShelfPutInAction(params, wmsSwhQueueData);
                    // 保存结果，绑定线体入库货位
                    inductBindByLpnService.bindStoreloc(params, putInActionResult);
                    // 发送语音
                    inductBindByLpnService.sendVoiceAction(params);
                    // 执行完成后的检查
                    inductBindByLpnService.checkAfterSave(params);
                    // Built only after every service call above has returned; the summary page
                    // takes its values from params.
                    getPdaHtmlVoByEndStep(params, result);
                    break;
            }
        } catch (ClientConfirmException e) {
            // A confirmation raised by a service call in any step is turned into a confirm-style
            // response in place of the page. Other exceptions propagate.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
        
        return result;
    }
    
    /**
     * Builds the organization selection page, unless the user has exactly one selectable
     * organization.
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        String currentStep = "select_org_code";
        String nextStep = "scan_induct_shelf_storeloc";
        // With a single organization, the selection is filled in and checked here. The step
        // markers are rewritten as if the org page had been submitted, and saveByLpn is re-entered
        // to build the response. The return then skips building the selection page. Example: if
        // orgCodes holds only A, org_code becomes A before re-entry.
        if (orgCodes.size() == 1) {
            // 直接跳转到下一个页面
            params.setString("select_org_skip_to_next", "y");
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            inductBindByLpnService.checkImsOrgData(params);
            // 模拟下一个页面的跳转信息
            params.setString("current_step", currentStep);
            params.setString("next_step", nextStep);
            saveByLpn(params, result);
            return;
        }
        
        FormComponent formComponent = new FormComponentHandler().build().setName(PdaConstants.PDA_FORM);
        this.addImsOrgSelector(formComponent);
        
        PdaHtmlVo vo = new PdaHtmlVo();
        // Passing select_org_code in the positions the later pages use for their previous step
        // makes this page its own predecessor.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        this.setButtonComponent(params, vo);
        // 转成前台json对象
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    } 
    
    /**
     * Shelf or location scan page, with an info block that shows the chosen organization.
     */
    private void getPdaHtmlVoByScanCodeStep(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        vo.setFormComponent(this.getScanCodeFormComponent());
        vo.addInfoComponent(this.getScanInfoComponent(params));
        String lastStep = "select_org_code";
        String currentStep = "scan_induct_shelf_storeloc";
        String nextStep = "scan_lpn";
        vo.addStep(lastStep, currentStep, nextStep, lastStep);
        this.setButtonComponent(params, vo);
        // 转成前台json对象
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    } 
    
    /**
     * LPN scan page. It adds the shelf code and induct storage location to the organization row,
     * so the operator sees where the LPN will be bound.
     */
    private void getPdaHtmlVoByScanLpnStep(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        vo.setFormComponent(this.getScanLpnFormComponent());
        InfoComponent scanInfoComponent = this.getScanInfoComponent(params);
        scanInfoComponent.addInfo(messageHelper.getColumn("wms_induct_shelf_code"), params.getObject("swh_dev_code"));
        scanInfoComponent.addInfo(messageHelper.get("wms.msg.2312"), params.getObject("induct_storeloc_code"));
        vo.addInfoComponent(scanInfoComponent);
        String lastStep = "scan_induct_shelf_storeloc";
        String currentStep = "scan_lpn";
        // scan_lpn is passed as both the current and the next step.
        vo.addStep(lastStep, currentStep, currentStep, lastStep);
        this.setButtonComponent(params, vo);
        // 转成前台json对象
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
    
    /**
     * Success page after a bind. The history block lists the org, store, shelf, LPN, quantity and
     * material fields of the just-processed LPN, taken from params.
     */
    private void getPdaHtmlVoByEndStep(DataRow params, DataRow result) {
        PdaHtmlVo vo = new PdaHtmlVo();
        
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
        this.addInfo(historyInfoComponent, params, 
                new String[] {"org_code", "store_code", "wms_induct_shelf_code", "lpn", "lpn_qty",
                        "mtrl_code", "mtrl_name", "mtrl_desc"});
        // Decides where the success dialog leads. If new_induct_storeloc_code is non-empty, the
        // shelf and location rows stay visible and the dialog returns to scan_lpn for another LPN.
        // If it is empty, those rows are left out and the dialog returns to
        // scan_induct_shelf_storeloc, so a new shelf code must be scanned.
        boolean hasStoreloc = params.existsAndNotEmpty("new_induct_storeloc_code");
        InfoComponent scanInfoComponent = this.getScanInfoComponent(params);
        if (hasStoreloc) {
            scanInfoComponent.addInfo(messageHelper.getColumn("wms_induct_shelf_code"),
                                            params.getObject("swh_dev_code"));
            scanInfoComponent.addInfo(messageHelper.get("wms.msg.2312"),
                                            params.getObject("induct_storeloc_code"));
        }
        vo.addInfoComponent(scanInfoComponent);
        String lastStep = "scan_induct_shelf_storeloc";
        String currentStep = "scan_lpn";
        // Unlike the LPN page, the next step passed here is the shelf scan step.
        vo.addStep(lastStep, currentStep, lastStep, lastStep);
        vo.addInfoComponent(historyInfoComponent);
        vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                                       .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                                       .setType("success")
                                       .setAfterToolBtnFn("skipToStep")
                                       .setSkipToStep(hasStoreloc ? currentStep : lastStep));
        this.setButtonComponent(params, vo);
        // 转成前台json对象
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
    
    /**
     * Both scan forms use the same settings: a required, focused field that submits on enter
     * through submitNextStep. They differ only in field name (scan_code here, lpn_qrcode below)
     * and prompt.
     */
    private FormComponent getScanCodeFormComponent() {
        FormComponent formComponent = new FormComponentHandler().build();
        formComponent.setScanForm("y");
        InputComponent scanComponent = new TextBoxComponentHandler().build();
        scanComponent.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", 
                                                     new Object[] {messageHelper.get("wms.msg.2301")}));
        scanComponent.setName("scan_code");
        scanComponent.setRequire("y");
        scanComponent.setFocus("y");
        scanComponent.setTriggerOverride("enter");
        scanComponent.setAfterToolBtnFnOverride("submitNextStep");
        formComponent.addComponent(scanComponent);
        return formComponent;
    }
    
    private FormComponent getScanLpnFormComponent() {
        FormComponent formComponent = new FormComponentHandler().build();
        formComponent.setScanForm("y");
        InputComponent lpnInputComponent = new TextBoxComponentHandler().build();
        lpnInputComponent.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", 
                                                     new Object[] {messageHelper.get("common.ui.pda.lpnqrcode")}));
        lpnInputComponent.setName("lpn_qrcode");
        lpnInputComponent.setRequire("y");
        lpnInputComponent.setFocus("y");
        lpnInputComponent.setTriggerOverride("enter");
        lpnInputComponent.setAfterToolBtnFnOverride("submitNextStep");
        formComponent.addComponent(lpnInputComponent);
        return formComponent;
    }
    
    /**
     * Shared header block: an unlabeled scanInfo component that holds only the org_code row.
     * Callers append step-specific rows to it.
     */
    private InfoComponent getScanInfoComponent(DataRow params) {
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").
                setName("scanInfo");
        this.addInfo(scanInfoComponent, params, new String[] {"org_code"});
        return scanInfoComponent;
    }
    
    /**
     * Adds the same three buttons on every page, all hidden, then reveals some by step.
     * select_org_code shows next; scan_induct_shelf_storeloc shows only what addShowReturnButton
     * adds; scan_lpn shows last plus that. The success page is built with scan_lpn as its current
     * step, so it gets the scan_lpn buttons. A step outside these three leaves every button
     * hidden.
     */
    private void setButtonComponent(DataRow params, PdaHtmlVo vo) {
        String currentStep = vo.getStepModel().getCurrentStep();
        // The return button jumps straight back to organization selection from any later step.
        vo.addButtonComponent(new ButtonComponentHandler().build()
                                   .setLabel(messageHelper.get("common.ui.pda.selectorg")).
                                   setName("returnButton").setHide("y")
                                   .setTrigger("click").setAfterToolBtnFn("skipToStep").
                                   setSkipToStep("select_org_code"))
                              .addButtonComponent(new ButtonComponentHandler().build()
                                      .setLabel(messageHelper.get("common.ui.pda.laststep"))
                                      .setName("lastButton").setHide("y"))
                              .addButtonComponent(new ButtonComponentHandler().build()
                                      .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                                      .setName("nextButton").setHide("y"));
        // 根据不同流程步骤，设置返回上一步，下一步之类按钮展示情况
        switch (currentStep) {
            case "select_org_code":
                // 初始步骤展示下一步按钮
                vo.addShowButtonComponent(new String[] {"nextButton"});
                break;
            case "scan_induct_shelf_storeloc":
                PdaUtils.addShowReturnButton(vo, params);
                break;
            case "scan_lpn":
                vo.addShowButtonComponent(new String[] {"lastButton"});
                PdaUtils.addShowReturnButton(vo, params);
                break;
        }
    }
    
    /**
     * Adds one row per column code, in array order. Each row is labelled with the column's message
     * text and valued from the same key in params.
     */
    private void addInfo(InfoComponent infoComponent, DataRow params, String[] columnCodes) {
        for (String columnCode : columnCodes) {
            infoComponent.addInfo(messageHelper.getColumn(columnCode), params.getObject(columnCode));
        }
    }
    /**
     * Organization dropdown fed by the ims_org selector, preselected with the user's default org
     * for the select permission.
     */
    private void addImsOrgSelector(FormComponent formComponent) {
        formComponent.addComponent(new SelectorBoxComponentHandler().build()
                                           .setLabel(messageHelper.getColumn("org_code"))
                                           .setName("org_code")
                                           .setDefaultValue(authorityHelper
                                                                    .getDefOrgCode("select"))
                                           .setSelectorCode("ims_org"));
    }
}
