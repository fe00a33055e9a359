/*
 * Runs a step-by-step handheld-terminal screen flow that changes the SKU recorded on scanned LPNs.
 * `execute` reads the current step from the request and either builds the next screen or calls
 * `MesOnlineSkuChangeByLpnService` to validate and apply the change before showing a success
 * screen. The flow goes from the selection form (org, bill type, order, material, target SKU) to
 * an LPN scan form. A scan then either commits directly or first opens a detail table to choose
 * from. Values picked on the first form travel in `request_dr` and are read back by every later
 * screen. A `ClientConfirmException` from any step becomes a confirmation response.
 */
package com.renvevex.ims.mes.service.pdaview;

import com.renvevex.ims.common.service.mes.onlinelpnmanage.MesOnlineSkuChangeByLpnService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * `messageHelper` and `authorityHelper` are not declared here, so they are inherited from the
 * `BaseService` hierarchy; every screen uses `messageHelper` for its labels.
 */
public class MesPdaOnlineSkuChangeByLpnVoService extends BaseService {
    /**
     * Spring-injected service that owns every LPN check and the SKU change itself; this class only
     * orders the calls and builds screens.
     */
    @Autowired
    private MesOnlineSkuChangeByLpnService mesOnlineSkuChangeByLpnService;

    /**
     * Single entry point for all steps. Each handled step writes its screen into `result` through
     * `PdaUtils.convertToStepVueJsonObj`. A step name not in the switch returns `result`
     * unchanged. Only `ClientConfirmException` is caught, so any other exception thrown by the
     * service leaves this method uncaught.
     */
    public DataRow execute(DataRow request_dr, DataRow result) {
        String step = PdaUtils.getCurrentStep(request_dr);
        try {
            // Switching on a `String` throws `NullPointerException` when it is null, so
            // `getCurrentStep` must yield a step name for every request.
            switch (step) {
                // Initial entry: shows the selection form, whose own step is `select_sku`.
                case "start":
                    this.getSelectSkuForm(request_dr, result);
                    break;
                // Submitting the selection form only builds the scan screen; nothing is validated
                // or saved yet.
                case "select_sku" :
                    this.getScannerLpnForm(request_dr, result);
                    break;
                case "scanner_lpn":
                    // `checkLpn` runs before both branches, so an LPN that fails it reaches
                    // neither the detail table nor the change.
                    mesOnlineSkuChangeByLpnService.checkLpn(request_dr);
                    // The detail table is shown only when the request field `select_detail` holds
                    // exactly the text "select_detail"; any other value, or no value, goes
                    // straight to the commit path.
                    if (request_dr.existsAndNotEmpty("select_detail") && "select_detail".equals(request_dr.getString("select_detail"))) {
                        this.getSelectDetailForm(request_dr, result);
                    } else {
                        // Direct path: stock check, then the common check, then the change.
                        // `getEndForm` comes last, so the success screen appears only if none of
                        // these calls threw.
                        mesOnlineSkuChangeByLpnService.checkLpnStock(request_dr);
                        mesOnlineSkuChangeByLpnService.commonCheckLpn(request_dr);
                        mesOnlineSkuChangeByLpnService.changeSku(request_dr);
                        this.getEndForm(request_dr, result);
                    }
                    break;
                case "select_detail":
                    // Submission from the detail table runs `checkBeforeSave` in place of the
                    // stock and common checks used on the direct path, then applies the same
                    // change.
                    mesOnlineSkuChangeByLpnService.checkBeforeSave(request_dr);
                    mesOnlineSkuChangeByLpnService.changeSku(request_dr);
                    this.getEndForm(request_dr, result);
                    break;
                default:
                    break;
            }
        } catch (ClientConfirmException e) {
            // `result` is replaced by whatever the conversion returns, so the confirmation
            // response, not any partly built screen, is sent back.
            result = PdaUtils.convertToConfirmVoDefault(e, request_dr, result);
        }
        return result;
    }

    /**
     * Builds the success screen after a change: a summary of the last operation plus an
     * auto-closing tip that returns to scanning. It reads `bill_type` and the LPN status field
     * `bs_mn_lpn_lpn_mp_stat` from `request_dr`.
     */
    private void getEndForm(DataRow request_dr, DataRow result) {
        int billType = request_dr.getInt("bill_type");
        int lpnMpStat = request_dr.getInt("bs_mn_lpn_lpn_mp_stat");
        PdaHtmlVo htmlVo = new PdaHtmlVo();

        // 最近操作信息
        InfoComponent historyInfo = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
            .setName("historyInfo")
            .addInfo(messageHelper.get("column.org_code"), request_dr.getString("org_code"));
        // `bill_type` 0 shows `mo_code` and 1 shows `pmn_code`, matching the two options of the
        // combobox on the selection form; any other value shows neither.
        if (billType == 0) {
            historyInfo.addInfo(messageHelper.getColumn("mo_code"), request_dr.getString("mo_code"));
        } else if (billType == 1) {
            historyInfo.addInfo(messageHelper.getColumn("pmn_code"), request_dr.getString("pmn_code"));
        }
        historyInfo.addInfo(messageHelper.getColumn("mtrl_code"), request_dr.getString("mtrl_code"))
            .addInfo(messageHelper.get("column.after_change_sku_code"), request_dr.getString("after_change_sku_code"))
            .addInfo(messageHelper.get("column.after_change_sku_name"), request_dr.getString("after_change_sku_name"));
        // These four fields come from hidden text boxes on the selection form and are shown only
        // for bill type 0.
        if (billType == 0) {
            historyInfo.addInfo(messageHelper.getColumn("erp_mo"), request_dr.getString("erp_mo"));
            historyInfo.addInfo(messageHelper.getColumn("prod_code"), request_dr.getString("prod_code"));
            historyInfo.addInfo(messageHelper.getColumn("cust_code"), request_dr.getString("cust_code"));
            historyInfo.addInfo(messageHelper.getColumn("pl_code"), request_dr.getString("pl_code"));
        }
        historyInfo.addInfo(messageHelper.get("column.mtrl_name"), request_dr.getString("mtrl_name"))
            .addInfo(messageHelper.get("column.mtrl_desc"), request_dr.getString("mtrl_desc"))
            .addInfo(messageHelper.getColumn("lpn"), request_dr.getString("lp"));
        // The quantity row chooses its source by LPN status. For example, status 3 shows
        // `bs_mn_lpn_lpn_init_qty`, while status 1 shows `bs_mn_lpn_remain_qty`.
        if (lpnMpStat == 0 || lpnMpStat == 3) {
            historyInfo.addInfo(messageHelper.getColumn("remain_qty"), request_dr.getNumeric("bs_mn_lpn_lpn_init_qty"));
        } else {
            historyInfo.addInfo(messageHelper.getColumn("remain_qty"), request_dr.getNumeric("bs_mn_lpn_remain_qty"));
        }
        htmlVo.addInfoComponent(historyInfo);

        // 增加步骤
        String thisStep, beforeStep, nextStep, returnStep;
        // The success screen registers as `scanner_lpn`, so the operator stays on scanning for the
        // next LPN rather than going back to selection.
        beforeStep = "select_sku";
        thisStep = "scanner_lpn";
        nextStep = "scanner_lpn";
        returnStep = "select_sku";
        htmlVo.addStep(beforeStep, thisStep, nextStep, returnStep);

        // The tip closes after a `setCloseTime` of 2000 and then skips to `thisStep`, returning to
        // the scan form with the same selections.
        htmlVo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
            .setMessage(messageHelper.getAsFormat("common.ui.pda.operatesuccess", new Object[0]))
            .setAfterToolBtnFn("skipToStep").setSkipToStep(thisStep).setCloseTime(2000));

        PdaUtils.convertToStepVueJsonObj(result, htmlVo, thisStep, request_dr);
    }

    /**
     * 获取选择LPN明细的界面
     */
    private void getSelectDetailForm(DataRow request_dr, DataRow result) {
        // Table that lists LPN details to choose from. Its rows are loaded from the given URL, not
        // filled here, and the column keys must match the fields that endpoint returns.
        TableComponent smdRecTableComponent = new TableComponentHandler().build();
        smdRecTableComponent.setBaseData("table", null, "detailtable");
        smdRecTableComponent.addColModel("org_code", "y", null, null);
        smdRecTableComponent.addColModel("lpn", "n", null, null);
        smdRecTableComponent.addColModel("lpn_init_qty", "n", null, null);
        smdRecTableComponent.addColModel("remain_qty", "n", null, null);
        smdRecTableComponent.addColModel("loc_stat", "n", null, null);
        smdRecTableComponent.addColModel("mn_out_date", "n", null, null);
        smdRecTableComponent.addColModel("lotno", "n", null, null);
        smdRecTableComponent.addColModel("sku_code", "n", null, null);
        smdRecTableComponent.addColModel("sku_name", "n", null, null);
        smdRecTableComponent.setUrl("/mes/mesOnlineLpnManage/pdaOnlineSkuChange/byLpn/selectDetail");

        PdaHtmlVo htmlVo = new PdaHtmlVo();
        // 增加步骤
        String thisStep, beforeStep, nextStep, returnStep;
        // Submitting this table arrives at `execute` as `select_detail`, while the return step
        // sends the operator back to the selection form.
        beforeStep = "scanner_lpn";
        thisStep = "select_detail";
        nextStep = "scanner_lpn";
        returnStep = "select_sku";
        htmlVo.addStep(beforeStep, thisStep, nextStep, returnStep);
        htmlVo.addTableComponent(smdRecTableComponent);
        // Shows the previous, next and refresh buttons, which were registered hidden on the
        // selection screen.
        htmlVo.addShowButtonComponent(new String[]{"lastButton", "nextButton", "refreshButton"});

        PdaUtils.convertToStepVueJsonObj(result, htmlVo, thisStep, request_dr);
    }

    /**
     * 获取扫描LPN的界面
     */
    private void getScannerLpnForm(DataRow request_dr, DataRow result) {
        // Builds the scan screen: one scan box plus an information panel echoing the choices made
        // on the selection form.
        int billType = request_dr.getInt("bill_type");
        // Pressing enter in the `lpn` box calls `submitNextStep`, so a single scan submits the
        // `scanner_lpn` step without a button press.
        FormComponent scannerLpnFrom = new FormComponentHandler().build().setLabel("").setName("scannerLpnForm").setScanForm("y") // 表单区域
            .addComponent(new TextBoxComponentHandler().build()
                .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[]{messageHelper.get("common.ui.pda.lpnorpacklpnqrcode")}))
                .setName("lpn").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
        // Same fields and bill-type rules as the success screen, but without the LPN and quantity
        // rows, since no LPN has been scanned yet.
        InfoComponent scanActionInfo = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
            .addInfo(messageHelper.get("column.org_code"), request_dr.getString("org_code"));
        if (billType == 0) {
            scanActionInfo.addInfo(messageHelper.getColumn("mo_code"), request_dr.getString("mo_code"));
        } else if (billType == 1) {
            scanActionInfo.addInfo(messageHelper.getColumn("pmn_code"), request_dr.getString("pmn_code"));
        }
        scanActionInfo.addInfo(messageHelper.getColumn("mtrl_code"), request_dr.getString("mtrl_code"))
            .addInfo(messageHelper.get("column.after_change_sku_code"), request_dr.getString("after_change_sku_code"))
            .addInfo(messageHelper.get("column.after_change_sku_name"), request_dr.getString("after_change_sku_name"));
        if (billType == 0) {
            scanActionInfo.addInfo(messageHelper.getColumn("erp_mo"), request_dr.getString("erp_mo"));
            scanActionInfo.addInfo(messageHelper.getColumn("prod_code"), request_dr.getString("prod_code"));
            scanActionInfo.addInfo(messageHelper.getColumn("cust_code"), request_dr.getString("cust_code"));
            scanActionInfo.addInfo(messageHelper.getColumn("pl_code"), request_dr.getString("pl_code"));
        }
        scanActionInfo.addInfo(messageHelper.get("column.mtrl_name"), request_dr.getString("mtrl_name"))
            .addInfo(messageHelper.get("column.mtrl_desc"), request_dr.getString("mtrl_desc"));

        PdaHtmlVo htmlVo = new PdaHtmlVo();
        // 增加步骤
        String thisStep, beforeStep, nextStep, returnStep;
        beforeStep = "select_sku";
        thisStep = "scanner_lpn";
        nextStep = "scanner_lpn";
        returnStep = "select_sku";
        // The scan screen points back to `select_sku` for both previous and return, so leaving it
        // always reopens the selection form.
        htmlVo.addStep(beforeStep, thisStep, nextStep, returnStep);
        htmlVo.setFormComponent(scannerLpnFrom);
        htmlVo.addInfoComponent(scanActionInfo);
        // Only the return button is visible here; scanning drives all forward movement.
        htmlVo.addShowButtonComponent(new String[]{"returnButton"});

        PdaUtils.convertToStepVueJsonObj(result, htmlVo, thisStep, request_dr);
    }

    /**
     * 获取选择sku的界面
     */
    private void getSelectSkuForm(DataRow request_dr, DataRow result) {
        // The first form. `bill_type` defaults to 0, so `mo_code` is shown while `pmn_code` starts
        // hidden and optional. The hidden boxes hold descriptive values that later screens read
        // back from `request_dr`. The enter-triggered box for finding material by scanning an LPN
        // is cleared through `addClearComponent`.
        FormComponent selectOrg = new FormComponentHandler().build().setLabel("").setName("selectOrgForm")
            .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code"))
                .setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org"))
            .addComponent(new ComboxComponentHandler().build().setLabel(messageHelper.getColumn("bill_type")).setName("bill_type")
                .addParams(0, messageHelper.get("mes.msg.0101"), "y").addParams(1, messageHelper.get("mes.msg.0102"))
                .setValueType("n").setDefaultValue(0))
            .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("mo_code")).setName("mo_code")
                .setSelectorCode("online_sku_change_by_lpn_mo_code"))
            .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("pmn_code")).setName("pmn_code")
                .setSelectorCode("online_sku_change_by_lpn_pmn_code").setRequire("n").setHide("y"))
            .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("mtrl_code")).setName("mtrl_code")
                .setSelectorCode("online_sku_change_by_lpn_mtrl_code"))
            .addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.after_change_sku_code"))
                .setName("after_change_sku_code").setSelectorCode("online_sku_change_by_lpn_bs_mtrl_sku_hd"))
            .addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.get("wms.msg.0851"))
                .setName("scan_lpn_find_mtrl_code").setRequire("n").setTriggerOverride("enter").setFocus("y"))
            .addClearComponent(new String[]{"scan_lpn_find_mtrl_code"})
            .addComponent(new TextBoxComponentHandler().build().setName("include_pos").setHide("y").setRequire("n").setValueType("n"))
            .addComponent(new TextBoxComponentHandler().build().setName("erp_mo").setHide("y").setRequire("n"))
            .addComponent(new TextBoxComponentHandler().build().setName("prod_code").setHide("y").setRequire("n"))
            .addComponent(new TextBoxComponentHandler().build().setName("cust_code").setHide("y").setRequire("n"))
            .addComponent(new TextBoxComponentHandler().build().setName("pl_code").setHide("y").setRequire("n"))
            .addComponent(new TextBoxComponentHandler().build().setName("mtrl_name").setHide("y").setRequire("n"))
            .addComponent(new TextBoxComponentHandler().build().setName("mtrl_desc").setHide("y").setRequire("n"))
            .addComponent(new TextBoxComponentHandler().build().setName("after_change_sku_name").setHide("y").setRequire("n"));

        PdaHtmlVo htmlVo = new PdaHtmlVo();
        // 增加步骤
        String thisStep, beforeStep, nextStep, returnStep;
        // The selection screen is its own previous step and points forward to `scanner_lpn`, the
        // case `execute` handles when this form is submitted.
        beforeStep = "select_sku";
        thisStep = "select_sku";
        nextStep = "scanner_lpn";
        returnStep = "select_sku";
        htmlVo.addStep(beforeStep, thisStep, nextStep, returnStep);
        htmlVo.setFormComponent(selectOrg);
        // All four buttons are registered here and only `nextButton` starts visible. Later screens
        // reveal them by the same names through `addShowButtonComponent`, so renaming one here
        // breaks those screens.
        htmlVo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"))
            .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
            .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.refresh")).setName("refreshButton").setHide("y"))
            .addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("wms.msg.0853")).setName("returnButton").setHide("y"));

        // Converts the screen model into the response stored in `result`, tagged with `select_sku`
        // as the current step.
        PdaUtils.convertToStepVueJsonObj(result, htmlVo, thisStep, request_dr);
    }
}
