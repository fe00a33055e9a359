/*
 * Drives a multi-step PDA scanning flow that ties scanned LPNs to a scanned THC code: pick an
 * organisation, scan the THC, then scan LPNs one after another. disposeCheckThcLpn is the single
 * entry point, and it picks a branch from the current step held in params. Each branch first calls
 * WmsMsdManageService to check, save or look up data, then builds a PdaHtmlVo page into result and
 * names the step the next submit should run. The shared params DataRow carries org_code, thc and
 * the looked-up "row" from call to call. Any ClientConfirmException from these branches becomes a
 * confirmation page instead of the normal one.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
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

public class WmsPdaMsdManageThcVoService extends BaseService{

    /**
     * All checks, saves and data lookups in this flow go through this service; this class only
     * builds the pages around them.
     */
    @Autowired
    private WmsMsdManageService wmsMsdManageService;

    /**
     * 按步骤处理THC扫描Lpn
     * @param params
     * @param result
     * @return
     */
    public DataRow disposeCheckThcLpn(DataRow params, final DataRow result) {
        // The step name picks the branch; a step with no case leaves result as it was and returns
        // it unchanged.
        String currentStep = PdaUtils.getCurrentStep(params);

        // A ClientConfirmException from any branch, including the check calls, is turned into a
        // confirmation page by PdaUtils.convertToConfirmVoDefault in place of the normal page.
        try {

            switch (currentStep) {
                case "start":// 进入模块, 选择组织
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_org_code":
                    checkStepOrgCode(params);
                    getPdaHtmlVoByStepScanLpn(result, params);
                    break;
                //扫描THC
                case "thc":
                    // The THC is checked before the page is built, because getPdaHtmlByThc looks
                    // up data from the thc value in params.
                    disposeCheckThc(params);
                    getPdaHtmlByThc(params, result);
                    break;
                //扫描Lpn码
                case "scan_lpn":
                    // Check, then save, then page: if the check throws, save and the success page
                    // are both skipped and the caller gets the confirmation page instead.
                    disposeCheckThcScanLpn(params);
                    disposeSaveThcLpn(params);
                    getPdaHtmlByScanEnd(params, result);
                    break;
            }

            return result;
        }catch (ClientConfirmException e){
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
    }

    /**
     * 扫描THC后展示Lpn扫描页面
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlByThc(DataRow params, DataRow result) {

        // This lookup is expected to put a DataRow under "row" in params, and the next line reads
        // the device name from it.
        wmsMsdManageService.getResultThcData(params);
        DataRow row = params.getObject("row", DataRow.class);

        // 页面展示组装
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
                                messageHelper.get("common.ui.pda.lpnqrcode"))).setName("lpn_qrcode")
                        .setRequire("y").setFocus("y").setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        // The scanned THC and its device name stay on screen as context while the operator scans
        // LPNs against it.
        InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build()
                .setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.msd_dp_code"), params.getString("thc"))
                .addInfo(messageHelper.get("wms.msg.0351"), row.getString("dev_name"));

        PdaHtmlVo vo = new PdaHtmlVo();
        // Setting the step to scan_lpn makes the next submit from the lpn_qrcode field run the
        // scan_lpn branch of disposeCheckThcLpn.
        String currentStep = "scan_lpn";
        vo.addStep("thc", currentStep,"scan_lpn", "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // lastButton is shown so the operator can step back and scan a different THC.
        vo.addShowButtonComponent("lastButton");

        PdaUtils.addShowReturnButton(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo,currentStep, params);

    }

    /**
     * 检验扫描的THC
     *
     * @param params
     */
    private void disposeCheckThc(DataRow params) {
        wmsMsdManageService.disposeCheckThc(params);
    }

    /**
     * 扫描结束
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlByScanEnd(DataRow params, DataRow result) {
        // The data is looked up again after the save, so the history block shows the record just
        // saved together with its LPN and material fields.
        wmsMsdManageService.getResultThcData(params);

        DataRow row = params.getObject("row", DataRow.class);
        InfoComponent scanInfoComponent1 = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.msd_dp_code"), params.getString("thc"))
                .addInfo(messageHelper.get("wms.msg.0351"), row.getString("dev_name"))
                .addInfo(messageHelper.get("column.lpn"), row.getString("lpn"), null)
                .addInfo(messageHelper.get("column.store_code"), row.getString("store_code"), null)
                .addInfo(messageHelper.get("column.mtrl_code"), row.getString("mtrl_code"), null)
                .addInfo(messageHelper.get("column.mtrl_name"), row.getString("mtrl_name"), null)
                .addInfo(messageHelper.get("column.mtrl_desc"), row.getString("mtrl_desc"), null);

        // Removing "row" keeps the looked-up record out of params before they are passed to
        // convertToStepVueJsonObj.
        params.remove("row");

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        vo.addStep("thc", currentStep,"scan_lpn", "select_org_code");
        vo.addInfoComponent(scanInfoComponent1);
        // After the success message the dialog jumps back to scan_lpn and clears lpn_qrcode, so
        // the next LPN can be scanned under the same THC. It closes on its own with a close time
        // of 2000.
        vo.setDialogComponent(new ScanTipComponentHandler().build().setMessage(messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep")
                .setSkipToStep("scan_lpn").addClearComponent("lpn_qrcode").setCloseTime(2000));

        PdaUtils.convertToStepVueJsonObj(result, vo,currentStep, params);
    }

    /**
     * 保存lpn
     *
     * @param params
     */
    private void disposeSaveThcLpn(DataRow params) {
        wmsMsdManageService.disposeSaveLpnThc(params);
    }

    /**
     * 检验扫描的Lpn
     *
     * @param params
     */
    private void disposeCheckThcScanLpn(DataRow params) {
        wmsMsdManageService.disposeCheckThcLpnAll(params);
    }

    /**
     * 展示THC扫描页面
     *
     * @param result
     */
    private void getPdaHtmlVoByStepScanLpn(DataRow result, DataRow params) {

        // 页面展示组装
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
                                messageHelper.getColumn("msd_dp_code"))).setName("thc").setRequire("y").setFocus("y").setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "thc";
        // The page moves from select_org_code to the thc step, so the next submit runs the thc
        // branch with the scanned value under "thc".
        vo.addStep("select_org_code", currentStep,"scan_lpn", "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);

        // With a single organisation the selection page was skipped, so setVo hides the navigation
        // buttons for this page.
        setVo(vo, params);

        PdaUtils.addShowReturnButton(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo,currentStep, params);
    }

    /**
     * 只有一个组织时添加隐藏的按钮
     */
    private void setVo(PdaHtmlVo vo, DataRow params){
        // With more than one organisation nothing is added. With one or none, three hidden buttons
        // are added: returnButton, lastButton and nextButton, the last labelled with the OK text.
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        if (orgCodes.size() > 1) {
            return;
        }
        vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("returnButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.button.ok")).setName("nextButton").setHide("y"));
    }

    /**
     * 检验是否能访问该模块
     *
     * @param params
     */
    private void checkStepOrgCode(DataRow params) {
        wmsMsdManageService.checkOrgCode(params);
    }

    /**
     * 页面开始调用默认展示内容
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // With exactly one organisation there is nothing to choose, so the selector page is
        // skipped.
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        if (orgCodes.size() == 1) {
            params.setString("select_org_skip_to_next", "y");
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            // The step fields are set as if that organisation had been chosen, and the dispatcher
            // is entered again. It then checks the organisation and builds the THC scan page into
            // the same result.
            params.setString("current_step", "select_org_code");
            params.setString("next_step", "thc");
            disposeCheckThcLpn(params, result);
            return;
        }

        // The selector is prefilled with the user's default organisation from authorityHelper and
        // must be filled before moving on.
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("selectOrgCodeForm")
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code")).setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org")
                        .setRequire("y").setValueType("s"));

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        String nextStep = "thc";

        // Submitting this form is routed to the select_org_code branch, which checks the chosen
        // org_code and moves on to thc.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        // Only nextButton is visible, because on the first page there is nothing to return to.
        vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("returnButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.import.button.next")).setName("nextButton").setHide("n"));

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

    }

}
