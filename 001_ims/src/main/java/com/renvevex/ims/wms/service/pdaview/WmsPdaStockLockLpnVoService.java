/*
 * Drives the handheld screen flow for locking or unlocking stock by LPN. Each request carries its
 * step in params, and disposeByLpnLock sends it to a builder that puts a PdaHtmlVo into result.
 * The steps run in this order: start, then select_org_code, then scan_lpn. At start, a user with a
 * single organisation skips the selection form. The scan_lpn step checks the scanned LPN and, if a
 * confirmation is pending, shows a yes/no dialog and waits for the answer. Otherwise it saves the
 * lock and shows a success view, which loops back to scanning.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.stockmanageattr.WmsStockAuxiliaryManageService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ConfirmComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsPdaStockLockLpnVoService extends BaseService {

    @Autowired
    private WmsStockAuxiliaryManageService auxiliaryManageService;

    /**
     * Parameter key where stockLockCheckLpn leaves a pending confirmation. A value of "n" counts
     * as no confirmation. Any other non-empty value becomes the name of the confirm dialog.
     */
    private static final String STOCK_LOCK_CHECK_1 = "affirm_lpns_confirm";
    /**
     * 库存锁定/解锁-LPN
     *
     * @param params
     * @param result
     * @return
     */
    public DataRow disposeByLpnLock(final DataRow params, final DataRow result) {
        // The step name comes from the request itself, so every call is handled on its own and the
        // position in the flow travels with params.
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            // There is no default branch, so an unrecognised step returns result untouched.
            switch (currentStep) {
                case "start":// 开始步骤
                    getPdaHtmlVoByStartStep(params, result);
                    break;
                case "select_org_code":// 选择组织编码
                    // The organisation is validated before the scan form is built, so a bad
                    // org_code never reaches the LPN step.
                    checkStepOrgCode(params);
                    getPdaHtmlVoByStepScanLpn(result, params);
                    break;
                case "scan_lpn":// 扫描LPN
                    // This check may fill STOCK_LOCK_CHECK_1 and the confirmation message in
                    // params, or throw ClientConfirmException.
                    auxiliaryManageService.stockLockCheckLpn(params);
                    // An "n" marker is removed here so that the non-empty test below lets the scan
                    // go straight to saving.
                    if (params.exists(STOCK_LOCK_CHECK_1) && "n".equals(params.getString(STOCK_LOCK_CHECK_1))) {
                        params.remove(STOCK_LOCK_CHECK_1);
                    }
                    // While a confirmation is still pending, the dialog is returned and nothing is
                    // saved. The user's answer comes back to this same step.
                    if (params.existsAndNotEmpty(STOCK_LOCK_CHECK_1)) {
                        setPdaHtmlVoByConfirmScanLpn(params, result);
                        break;
                    }
                    // Saving happens only after the check passed with no confirmation left, and it
                    // runs before the success view is built.
                    auxiliaryManageService.saveStockLockCheckLpn(params);
                    getPdaHtmlVoByStepEnd(result, params);
                    break;
            }
        } catch (ClientConfirmException e) {
            // A confirmation thrown by any step becomes the default confirm view instead of an
            // error.
            return PdaUtils.convertToConfirmVoDefault(e, params, result);
        }
        return result;
    }

    protected void setPdaHtmlVoByConfirmScanLpn(DataRow params, DataRow result) {
        // The dialog text comes from affirm_lpns_message, which the lock check is expected to fill
        // in alongside the confirm key.
        DialogComponent dialog = new ConfirmComponentHandler().build().setMessage(params.getString("affirm_lpns_message"))
                .setName(params.getString(STOCK_LOCK_CHECK_1)).setYesOrNoBtn("y");

        PdaHtmlVo vo = new PdaHtmlVo();
        vo.setDialogComponent(dialog);
        final String lastStep = "select_org_code", currentStep = "scan_lpn";
        // Both the current and next step stay on scan_lpn, so answering the dialog resubmits the
        // same scan.
        vo.addStep(lastStep, currentStep, currentStep, lastStep);
        // Both step keys in params are rewritten because params is returned to the client as
        // pda_data and drives the next request.
        params.setString("current_step", currentStep);
        params.setString("next_step", currentStep);
        // The view and data are written into result directly, without
        // PdaUtils.convertToStepVueJsonObj.
        result.setObject("pda_html_vo", vo);
        result.setObject("pda_data", params);
    }

    /**
     * 流程走到结束
     *
     * @param result
     * @param params
     */
    private void getPdaHtmlVoByStepEnd(DataRow result, DataRow params) {
        // This is an alias, not a copy: the LPN fields read below come from the same params that
        // the save step used.
        DataRow tableRow = params;
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(("LPN"), tableRow.getString("lpn_qrcode"))
                .addInfo(messageHelper.get("column.lpn_type"), tableRow.getString("lpn_type_msg"));
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        vo.addStep("select_org_code", currentStep, currentStep, "scan_lpn");
        vo.addInfoComponent(historyInfoComponent);
        // The tip clears lpn_qrcode and jumps back to scan_lpn, so the next LPN can be scanned
        // without going through organisation selection again.
        vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("dialog")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                .setAfterToolBtnFn("skipToStep").setClears(Arrays.asList("lpn_qrcode")).setSkipToStep("scan_lpn")
                .setCloseTime(2000));
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void getPdaHtmlVoByStepScanLpn(DataRow result, DataRow params) {
        // Pressing enter in the LPN box submits straight to the next step, because the form is
        // marked as a scan form.
        FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.lpnorpacklpnqrcode")))
                        .setName("lpn_qrcode").setRequire("y").setFocus("y").setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        vo.addStep("select_org_code", currentStep, currentStep, "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // This must follow addStep and the component setup, because setVo only adds buttons to
        // this vo.
        setVo(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    private void checkStepOrgCode(DataRow params) {
        auxiliaryManageService.checkOrgCode(params);
    }

    // 开始步骤
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // Only exactly one organisation triggers the skip. With zero or several, the selection
        // form is shown.
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        if (orgCodes.size() == 1) {
            params.setString("select_org_skip_to_next", "y");
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            // The org row is fetched to fill org_name, which the selection form would otherwise
            // supply.
            DataRow orgDataRow = checkHelper.checkData("ims_org", params, 3L);
            params.setString("org_name", orgDataRow.getString("org_name"));
            // 这里修改next步骤和当前步骤的值，直接跳过选择组织编码，到扫描LPN
            params.setString("current_step", "select_org_code");
            params.setString("next_step", "scan_lpn");
            // This re-enters the dispatcher with the step keys rewritten, so the same request goes
            // on to the LPN step. The return that follows stops this step's form from also being
            // written into result.
            disposeByLpnLock(params, result);
            return;
        }
        // org_name is a hidden span next to the organisation selector, carried along with the
        // form.
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("selectOrgCodeForm")
                .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org")
                        .setRequire("y").setValueType("s"))
                .addComponent(new SpanComponentHandler().build().setLabel(messageHelper.get("column.org_name"))
                        .setRequire("n").setHide("y").setName("org_name"));
        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code", nextStep = "scan_lpn";
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.selectorg"))
                .setName("returnButton").setHide("y")).addButtonComponent(new ButtonComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep"))
                        .setName("nextButton").setHide("n"));
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 组织大于1的时候需要显示返回按钮
     *
     * @param vo
     * @param params
     */
    private void setVo(PdaHtmlVo vo, DataRow params) {
        // With two organisations, for example, the returnButton from the start view is made
        // visible again. With one or none, three hidden buttons are added instead, so the user has
        // no way back to selection.
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        if (orgCodes.size() > 1) {
            vo.addShowButtonComponent("returnButton");
        } else {
            vo.addButtonComponent(new ButtonComponentHandler().build()
                    .setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("returnButton").setHide("y"))
                    .addButtonComponent(new ButtonComponentHandler().build()
                            .setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
                    .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.button.ok"))
                            .setName("nextButton").setHide("y"));
        }
    }
}
