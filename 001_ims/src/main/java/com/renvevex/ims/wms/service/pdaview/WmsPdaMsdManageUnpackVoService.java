/*
 * Drives a PDA flow for unpacking by LPN: pick an organisation, then scan LPNs one after another,
 * with each scan checked and saved. disposeCheckUnpackLpn is the single entry point, and it picks
 * a branch from the current step in params. Each branch calls WmsMsdManageService to check, save
 * or look up data, then builds a PdaHtmlVo page into result that names the next step. The shared
 * params DataRow carries org_code and the looked-up "row" between the service and the page
 * builders. No exception is caught here, so service errors reach the caller.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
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

public class WmsPdaMsdManageUnpackVoService extends BaseService{

    /**
     * All checks, saves and lookups for unpacking go through this service; this class builds the
     * pages.
     */
    @Autowired
    private WmsMsdManageService wmsMsdManageService;

    /**
     * 按步骤处理拆包扫描Lpn
     * @param params
     * @param result
     * @return
     */
    public DataRow disposeCheckUnpackLpn(DataRow params, final DataRow result) {
        // A step with no case leaves result unchanged, and it is returned as given.
        String currentStep = PdaUtils.getCurrentStep(params);

            switch (currentStep) {
                case "start":// 进入模块, 选择组织
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_org_code":
                    // The organisation is checked before any scan page is shown. Unlike the start
                    // step, this flow goes straight to LPN scanning with no intermediate scan.
                    checkStepOrgCode(params);
                    getPdaHtmlVoByStepScanLpn(result, params);
                    break;
                //扫描Lpn码
                case "scan_lpn":
                    // The check runs before the save, so a rejected LPN throws before anything is
                    // saved and no success page is built.
                    disposeCheckUnpackScanLpn(params);
                    disposeSaveUnpackLpn(params);
                    getPdaHtmlByScanLpn(params, result);
                    break;
            }

            return result;
        }
    /**
     * 扫描Lpn后展示结果
     *
     * @param params
     * @param result
     */
    private void getPdaHtmlByScanLpn(DataRow params, DataRow result) {
        // getResultData is expected to put the unpacked record under "row" in params, and the
        // history block below reads its LPN, store and material fields from it.
        wmsMsdManageService.getResultData(params);

        DataRow row = params.getObject("row", DataRow.class);

        // 页面展示组装
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
                                messageHelper.get("common.ui.pda.lpnqrcode"))).setName("lpn_qrcode")
                        .setRequire("y").setFocus("y").setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        // The history block shows the organisation and the record just saved, so the operator can
        // confirm each scan before the next one.
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.lpn"), row.getString("lpn"))
                .addInfo(messageHelper.get("column.store_code"), row.getString("store_code"))
                .addInfo(messageHelper.get("column.mtrl_code"), row.getString("mtrl_code"))
                .addInfo(messageHelper.get("column.mtrl_name"), row.getString("mtrl_name"))
                .addInfo(messageHelper.get("column.mtrl_desc"), row.getString("mtrl_desc"));

        // Removing "row" keeps the looked-up record out of params before they are passed to
        // convertToStepVueJsonObj.
        params.remove("row");

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        vo.addStep("select_org_code", currentStep,"scan_lpn", "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // The success dialog returns to scan_lpn and clears lpn_qrcode. The form stays on the
        // page, so the next LPN can be scanned at once. The dialog closes on its own with a close
        // time of 2000.
        vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep")
                .setSkipToStep("scan_lpn").addClearComponent("lpn_qrcode")
                .setCloseTime(2000));
        PdaUtils.addShowReturnButton(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo,currentStep, params);

    }


    /**
     * 保存lpn
     *
     * @param params
     */
    private void disposeSaveUnpackLpn(DataRow params) {
        wmsMsdManageService.disposeSaveUnpackLpn(params);
    }

    /**
     * 检验扫描的Lpn
     *
     * @param params
     */
    private void disposeCheckUnpackScanLpn(DataRow params) {
        wmsMsdManageService.disposeCheckUnpackLpn(params);
    }

    /**
     * 展示Lpn扫描页面
     *
     * @param result
     */
    private void getPdaHtmlVoByStepScanLpn(DataRow result, DataRow params) {

        // 页面展示组装
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
                                messageHelper.get("common.ui.pda.lpnqrcode"))).setName("lpn_qrcode")
                        .setRequire("y").setFocus("y").setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));

        PdaHtmlVo vo = new PdaHtmlVo();
        // Once an organisation is set, the page stays on scan_lpn, so every later submit from
        // lpn_qrcode runs the check, save and result branch.
        String currentStep = "scan_lpn";
        vo.addStep("select_org_code", currentStep,"scan_lpn", "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // The return button lets the operator go back to choosing an organisation.
        PdaUtils.addShowReturnButton(vo, params);

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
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
            // The step is set to select_org_code and the dispatcher is entered again. It checks
            // the organisation and builds the LPN scan page into the same result.
            params.setString("current_step", "select_org_code");
            disposeCheckUnpackLpn(params, result);
            return;
        }

        // The selector is prefilled with the user's default organisation from authorityHelper and
        // must be filled before moving on.
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("selectOrgCodeForm")
                .addComponent(
                        new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code")).setName("org_code")
                                .setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org")
                                .setRequire("y").setValueType("s"));

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        // The next step is scan_lpn, because this flow has no step between choosing the
        // organisation and scanning LPNs.
        String nextStep = "scan_lpn";

        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        // Only nextButton is visible; returnButton and lastButton stay hidden on the first page.
        vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("returnButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"));

        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

    }

}
