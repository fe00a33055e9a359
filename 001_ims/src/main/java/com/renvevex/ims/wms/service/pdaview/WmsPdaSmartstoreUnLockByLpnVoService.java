/*
 * Runs a step-by-step handheld screen flow that saves an unlock for a scanned LPN, with one
 * request per step. The public entry reads the current step from params. It calls the injected
 * unlock service to check or save, then fills result with the next screen built by one of the
 * private builders. The order is start (choose an organization), then select_org_code (check it
 * and show the scan form), then scan_lpn (check, save, and show a success dialog that loops back
 * to scanning). The start builder writes fields into params that the entry then acts on, so params
 * is shared mutable state across the calls.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.smartstoremanage.WmsSmartstoreUnLockByLpnService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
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
 * Uses messageHelper, checkHelper and authorityHelper, which are not declared here and so come
 * from BaseService, for labels, record checks and organization rights.
 */
public class WmsPdaSmartstoreUnLockByLpnVoService extends BaseService {

    /**
     * Each step's checks and the save are delegated to this service; this class only orders those
     * calls and builds the screens.
     */
    @Autowired
    private WmsSmartstoreUnLockByLpnService wmsSmartstoreUnLockByLpnService;

    /**
     * Returns result filled with the next screen, or with a confirmation view when a step throws
     * ClientConfirmException; any other exception reaches the caller. A step name that matches no
     * case leaves result untouched, and a null step makes the string switch throw
     * NullPointerException.
     */
    public DataRow unLockSaveByLpn(final DataRow params, final DataRow result) {
        String currentStep = PdaUtils.getCurrentStep(params);
        try {
            switch (currentStep) {
                case "start": {
                    getPdaHtmlVoByStartStep(params, result);
                    // 是否跳过当前步骤，直接进入下一步
                    if (PdaUtils.isSkipSelectOrgStepToNext(params)) {
                        // When the start builder found exactly one organization, it has already
                        // written org_code, the skip flag and current_step select_org_code into
                        // params. This call re-enters with those rewritten params, so the org
                        // check and the LPN scan screen are handled in the same request.
                        return unLockSaveByLpn(params, result);
                    }
                    break;
                }
                case "select_org_code": {
                    // The org check runs before the scan screen is built, so a rejected
                    // organization ends in an exception and no scan screen is rendered.
                    wmsSmartstoreUnLockByLpnService.checkStepOrgCode(params);
                    getPdaHtmlVoByStepScanLpn(params, result);
                    break;
                }
                case "scan_lpn": {
                    // The check comes before the save, so an LPN that fails the check is not
                    // saved. The success screen replaces result only after both calls return.
                    wmsSmartstoreUnLockByLpnService.checkStepScanLpn(params);
                    wmsSmartstoreUnLockByLpnService.saveUnLockByLpn(params);
                    getPdaHtmlVoByStepEnd(params,result);
                    break;
                }
            }
        } catch (ClientConfirmException exception) {
            // Builds the confirmation response from the exception on the same result object and
            // returns it instead of a step screen.
            return PdaUtils.convertToConfirmVoDefault(exception, params, result);
        }
        return result;
    }

    /**
     * 获取本次操作信息界面
     *
     * @param params 接口数据信息对象
     * @param result 页面展示 json 对象
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
        // 提示框
        InfoComponent historyInfoComponent = new InfosComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"))
                .addInfo(messageHelper.getColumn("lpn"), params.getString("lpn"));
        // Material details are shown only when params holds mtrl_code. The bs_mtrl row is fetched
        // by its org_code and mtrl_code pair, and its code, name and description are listed below
        // the LPN.
        if (params.exists("mtrl_code")) {
            DataRow mtrlParam = DataRowImpl.create();
            // Copies just org_code and mtrl_code into a fresh row, so the lookup key carries no
            // other fields from params.
            BsUtils.setColumnCodeAndValueFromRow(mtrlParam, params, new String[]{"org_code", "mtrl_code"});
            DataRow mtrlRow = checkHelper.checkData("bs_mtrl", mtrlParam, 1);
            historyInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"), mtrlRow.getObject("mtrl_code"))
                    .addInfo(messageHelper.getColumn("mtrl_name"), mtrlRow.getObject("mtrl_name"))
                    .addInfo(messageHelper.getColumn("mtrl_desc"), mtrlRow.getObject("mtrl_desc"));
        }

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        // The last step argument here is scan_lpn, while the scan screen passes select_org_code.
        // This matches the dialog below, which returns to scanning.
        vo.addStep("select_org_code", currentStep, currentStep, "scan_lpn");
        vo.addInfoComponent(historyInfoComponent);
        // 不显示按钮，仅显示提示信息，之后跳到 scan_lpn 步骤
        if (params.existsAndNotEmpty("err_info")) {
            // A non-empty err_info means the save came back with a remark. The success text is
            // concatenated with message wms.msg.1339 formatted with err_info. No close time is
            // set, unlike the plain success tip.
            vo.setDialogComponent(new DialogComponentHandler().build()
                    .setTag("scanTip")
                    .setMessage(messageHelper.get("common.ui.pda.operatesuccess") + messageHelper.getAsFormat("wms.msg.1339", new Object[]{params.getString("err_info")}))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep("scan_lpn"));
        } else {
            // Plain success: the tip clears lpn_qrcode, which is the scan box's name, so the next
            // scan starts empty. It has a close time of 2000 and skips back to scan_lpn.
            vo.setDialogComponent(new ScanTipComponentHandler().build()
                    .setTag("scanTip")
                    .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
                    .setAfterToolBtnFn("skipToStep")
                    .setSkipToStep("scan_lpn")
                    .addClearComponent("lpn_qrcode")
                    .setCloseTime(2000));
        }
        // Writes the screen into result with scan_lpn as the current step.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 获取扫描 LPN 界面
     *
     * @param params 接口数据信息对象
     * @param result 页面展示 json 对象
     */
    private void getPdaHtmlVoByStepScanLpn(DataRow params, DataRow result) {
        // 待输入组件
        FormComponent formComponent = new FormComponentHandler().build()
                .setName("scanForm")
                .setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("common.ui.pda.lpnorpacklpnqrcode")}))
                        .setName("lpn_qrcode")
                        .setRequire("y")
                        .setFocus("y")
                        .setTriggerOverride("enter")
                        .setAfterToolBtnFnOverride("submitNextStep"));

        // 提示框
        InfoComponent scanInfoComponent = new InfosComponentHandler().build()
                .setLabel("")
                .setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        // Registers scan_lpn as the current step; the end screen reuses the same step name so its
        // dialog can skip back here.
        vo.addStep("select_org_code", currentStep, currentStep, "select_org_code");
        vo.setFormComponent(formComponent);
        vo.addInfoComponent(scanInfoComponent);
        // PdaUtils adds the return button based on params, whereas the start screen declares its
        // buttons itself.
        PdaUtils.addShowReturnButton(vo, params);
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }

    /**
     * 开始步骤：进入该功能后，选择组织界面
     *
     * @param params 接口数据信息对象
     * @param result 页面展示 json 对象
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        // Organizations the user may select. Only a count of exactly one triggers the skip; an
        // empty collection still gets the selector screen.
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        // 只有一个组织时跳过选择组织步骤
        if (orgCodes.size() == 1) {
            // No screen is built in this branch. Instead params gets the skip flag, the only
            // organization and the step fields, and checkData validates that code against ims_org
            // before returning. The caller then re-enters to fill result.
            params.setString("select_org_skip_to_next", "y");
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            checkHelper.checkData("ims_org", params, 3);
            params.setString("current_step", "select_org_code");
            params.setString("next_step", "scan_lpn");
            return;
        }
        // 待输入组件
        FormComponent formComponent = new FormComponentHandler().build()
                .setLabel("")
                .setName("selectOrgCodeForm")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code"))
                        .setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select"))
                        .setSelectorCode("ims_org")
                        .setRequire("y")
                        .setValueType("s"));

        PdaHtmlVo vo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        String nextStep = "scan_lpn";
        // Registers select_org_code as the current step and scan_lpn as the next.
        vo.addStep(currentStep, currentStep, nextStep, currentStep);
        vo.setFormComponent(formComponent);
        // Of the three buttons, only nextButton has hide set to n.
        vo.addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.selectorg"))
                        .setName("returnButton")
                        .setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.laststep"))
                        .setName("lastButton")
                        .setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.nextstep"))
                        .setName("nextButton")
                        .setHide("n"));
        // Writes the organization screen into result with select_org_code as the current step.
        PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
}
