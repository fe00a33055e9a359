/*
 * Runs a short PDA flow that resets an LPN's first-in-first-out date: pick an owner (org_code),
 * then scan LPNs one after another. saveByLpn dispatches on the step in params, calls
 * WmsChangeFifoByLpnService to check or save, and fills result from one of three screen builders.
 * When the user may select exactly one owner, the start step fills that owner into params and
 * rewrites current_step, and saveByLpn calls itself so the owner check and scan screen follow
 * within the same request. After each successful scan the flow stays on scan_lpn with the QR field
 * cleared.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.stockmanageattr.WmsChangeFifoByLpnService;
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
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * PDA页面 - 条码调校先进先出 PDA功能组装类
 *
 */
public class WmsPdaChangeFifoByLpnVoService extends BaseService {

    @Autowired
    private WmsChangeFifoByLpnService wmsChangeFifoByLpnService;

    /**
     * Used only to format fifo_date on the last-operation panel.
     */
    @Autowired
    private FormatHelper formatHelper;

    /**
     * 根据LPN进行先进先出调校
     */
    public DataRow saveByLpn(final DataRow params, final DataRow result) {
        // Unlike the other flows, no ClientConfirmException is caught here, so exceptions from the
        // service checks leave this method.
        String currentStep = PdaUtils.getCurrentStep(params);
        switch (currentStep) {
            case "start": //开始（选择货主的步骤）
                this.getPdaHtmlVoByStartStep(params, result);
                // On the one-owner path the start builder put nothing in result but set the skip
                // flag and current_step select_org_code, so the call below runs the owner check
                // and the scan screen on those values.
                if (PdaUtils.isSkipSelectOrgStepToNext(params)) {
                    return this.saveByLpn(params, result);
                }
                break;
            case "select_org_code": //校验货主并进入扫描LPN步骤
                // 执行货主校验的代码
                wmsChangeFifoByLpnService.checkStepOrgCode(params);
                this.getPdaHtmlVoByStepScanLpn(params, result);
                break;
            case "scan_lpn": //等待扫描LPN并完成操作
                // 执行扫描LPN的代码
                wmsChangeFifoByLpnService.checkStepScanLpn(params);
                wmsChangeFifoByLpnService.saveChangeFifoByLpnStepEnd(params);
                this.getPdaHtmlVoByStepEnd(params, result);
                break;
        }
        return result;
    }

    /**
     * Shows the last LPN's owner, LPN, new FIFO date and material, then a success tip that returns
     * to scan_lpn.
     */
    private void getPdaHtmlVoByStepEnd(final DataRow params, final DataRow result) {
        // 添加最后一次操作信息
        InfoComponent historyInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
                .setName("historyInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
                .addInfo(messageHelper.get("column.lpn"), params.getString("lpn"))
                .addInfo(messageHelper.get("column.fifo_date"), formatHelper.formatDateTime(params.getDate("fifo_date")))
                .addInfo(messageHelper.get("column.mtrl_code"), params.getString("mtrl_code"))
                .addInfo(messageHelper.get("column.mtrl_name"), params.getString("mtrl_name"))
                .addInfo(messageHelper.get("column.mtrl_desc"), PdaUtils.getStringOrBlank(params, "mtrl_desc"));
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        pdaHtmlVo.addStep("select_org_code", currentStep, currentStep, "scan_lpn");
        pdaHtmlVo.addInfoComponent(historyInfoComponent);
        // Clearing lpn_qrcode and skipping back to scan_lpn keeps the operator in a scan loop;
        // setCloseTime is given 2000 for the tip.
        pdaHtmlVo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
                .setMessage(messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep")
                .setSkipToStep("scan_lpn").addClearComponent(new String[]{"lpn_qrcode"}).setCloseTime(2000));
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }

    /**
     * Builds the scan form; enter in the QR field submits directly to the scan_lpn branch, with
     * the chosen owner shown above it.
     */
    private void getPdaHtmlVoByStepScanLpn(DataRow params, DataRow result) {
        FormComponent form = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
                .addComponent(new TextBoxComponentHandler().build()
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",messageHelper.get("common.ui.pda.lpnqrcode")))
                        .setName("lpn_qrcode").setRequire("y").setFocus("y")
                        .setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
        InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
                .addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String currentStep = "scan_lpn";
        pdaHtmlVo.addStep("select_org_code", currentStep, currentStep, "select_org_code");
        pdaHtmlVo.setFormComponent(form);
        pdaHtmlVo.addInfoComponent(scanInfoComponent);

        // Whether a return button appears is decided by PdaUtils from params, not here.
        PdaUtils.addShowReturnButton(pdaHtmlVo, params);

        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }

    /**
     * Either skips owner selection or builds the owner selector screen.
     */
    private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
        Collection<String> orgCodes = authorityHelper.getOrgList("select");
        // Only exactly one owner takes the skip path; zero or several owners fall through to the
        // selector form.
        if (orgCodes.size() == 1) {
            // 仅有一个货主权限时，通过params的select_org_skip_to_next来标记跳过货主选择步骤
            params.setString("select_org_skip_to_next", "y");
            params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
            // The auto-picked owner still goes through the ims_org data check before the flow
            // continues.
            checkHelper.checkData("ims_org", params, 3L);
            // 跳过后要把current_step与next_step的值设置好
            params.setString("current_step", "select_org_code");
            params.setString("next_step", "scan_lpn");
            // Returns with result empty; saveByLpn's re-entry builds the screen.
            return;
        }
        FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("selectOrgCodeForm")
                .addComponent(new SelectorBoxComponentHandler().build()
                        .setLabel(messageHelper.get("column.org_code")).setName("org_code")
                        .setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org")
                        .setRequire("y").setValueType("s"));
        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String currentStep = "select_org_code";
        String nextStep = "scan_lpn";
        pdaHtmlVo.addStep(currentStep, currentStep, nextStep, currentStep);
        pdaHtmlVo.setFormComponent(formComponent);
        // Only nextButton has hide set to n here; returnButton and lastButton are registered
        // hidden.
        pdaHtmlVo.addButtonComponent(new ButtonComponentHandler().build()
                .setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("returnButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
                .addButtonComponent(new ButtonComponentHandler().build()
                        .setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"));
        PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
    }
}
