/*
 * Drives the PDA screens for the MSD bake-cancel flow. The user first picks an organisation, a
 * step that is skipped when only one is available, and then scans LPN cards one after another.
 * Each scanned LPN is checked by WmsMsdManageService. Depending on the bake_cancel_pop_up value in
 * pdaData, it is then either saved at once, with the scan form shown again with its details, or
 * held behind a yes/no dialog whose answer is sent back to the same step. pdaData carries state
 * between requests and receives results under "row", which every screen builder removes after use.
 * A ClientConfirmException from any step is shown as a confirmation dialog.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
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
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * MSD管控：烘烤取消
 */
public class WmsPdaMsdManageBakeCancelVoService extends BaseService {

    /**
     * Does the org check, the LPN check, the save and the result lookup, all through the pdaData
     * row this class passes to it.
     */
    @Autowired
    private WmsMsdManageService wmsMsdManageService;

    /**
     * MSD管控：烘烤取消，按当前步骤处理
     *
     * @param pdaData
     * @param dataRow
     * @return
     */
    @SuppressWarnings("squid:S131")
    public DataRow disposeCheckBakeCancelLpn(DataRow pdaData, final DataRow dataRow) {
        // Expected order is start, then select_org_code, then scan_lpn. An unknown step falls to
        // default and returns dataRow without building a screen.
        String currentStep = PdaUtils.getCurrentStep(pdaData);
        try {
            switch (currentStep) {
                case "start":
                    getPdaHtmlVoByStartStep(pdaData, dataRow);
                    break;
                case "select_org_code":
                    // 检查步骤选择的orgCode
                    checkStepOrgCode(pdaData);
                    // 转到步骤到扫描产品卡片LPNQRCODE
                    getPdaHtmlVoByStepScanLpn(dataRow, pdaData);
                    break;
                case "scan_lpn":
                    // 校验产品LPN
                    disposeCheckBakeCancelScanLpn(pdaData);
                    // The check runs before this test on every scan, including a resubmitted one.
                    // Example: if bake_cancel_pop_up is absent or empty, or holds "y", the LPN is
                    // saved and the success screen is built. Any other value, "n" for instance,
                    // shows the confirm dialog and saves nothing.
                    if (!pdaData.existsAndNotEmpty("bake_cancel_pop_up")|| "y".equals(pdaData.getString("bake_cancel_pop_up"))) {
                        // 正式处理数据
                        disposeSaveBakeCancelScanLpn(pdaData);
                        // 回到扫描产品卡片LPNQRCODE
                        getPdaHtmlByScanLpn(pdaData, dataRow);				
                    }
                    // 弹窗提示
                    else {
                        // Nothing is saved on this path. The dialog screen leaves scan_lpn as both
                        // current and next step, so the answer comes back to this case, where the
                        // check and the test above run again.
                        setPdaHtmlVoByConfirmScanLpn(pdaData, dataRow);
                    }
                    break;
                default:
                    break;
            }
            // Every branch fills dataRow in place, so the same object is returned. On
            // ClientConfirmException the converted result is returned instead.
            return dataRow;
        } catch (ClientConfirmException e) {
            // 转换为确认框
            return PdaUtils.convertToConfirmVoDefault(e, pdaData, dataRow);
        }
    }

    /**
     * 扫描lpn，弹出bake_cancel_pop_up框
     *
     * @param pdaData
     * @param dataRow
     */
	protected void setPdaHtmlVoByConfirmScanLpn(DataRow pdaData, DataRow dataRow) {
		// The check must have stored a DataRow under "row" holding bake_cancel_pop_up_message. The
		// row is removed here so it does not travel back inside pdaData.
		DataRow row = pdaData.getObject("row", DataRow.class);
		String bakeCancelPopUpMessage = row.getString("bake_cancel_pop_up_message");
		pdaData.remove("row");

		// The dialog is named bake_cancel_pop_up, the same key the scan_lpn branch tests, and it
		// offers yes and no buttons.
		DialogComponent dialogComponent = new ConfirmComponentHandler().build().setMessage(bakeCancelPopUpMessage)//
				.setName("bake_cancel_pop_up")//
				.setYesOrNoBtn("y");
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();

		pdaHtmlVo.setDialogComponent(dialogComponent);

		String stepName1 = "select_org_code";
		String stepName2 = "scan_lpn";
		pdaHtmlVo.addStep(stepName1, stepName2, stepName1, stepName1);
		// current_step and next_step are both set to scan_lpn, so the dialog's answer comes back
		// to the scan_lpn case instead of moving on to a new step.
		pdaData.setString("current_step", stepName2);
		pdaData.setString("next_step", stepName2);

		// This screen is written straight into dataRow under pda_html_vo and pda_data, while the
		// other screens go through PdaUtils.convertToStepVueJsonObj.
		dataRow.setObject("pda_html_vo", pdaHtmlVo);
		dataRow.setObject("pda_data", pdaData);
	}

    /**
     * 转到扫描LPNQRCODE，显示上次操作信息
     *
     * @param pdaData
     * @param dataRow
     * @param thcData
     */
    @SuppressWarnings("unused")
	private void getPdaHtmlByThc(DataRow pdaData, DataRow dataRow, DataRow thcData) {

        FormComponent formComponent = new FormComponentHandler().build()//
                .setName("scanForm")//
                .setScanForm("y")//
                .addComponent(new TextBoxComponentHandler()//
                        .build()//
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.lpnqrcode")))//
                        .setName("lpn_qrcode")//
                        .setRequire("y")//
                        .setFocus("y")//
                        .setTriggerOverride("enter")//
                        .setAfterToolBtnFnOverride("submitNextStep")//
                );

        InfoComponent scanInfoComponent = new InfosComponentHandler()//
                .build()//
                .setLabel("")//
                .setName("scanInfo")//
                .addInfo(messageHelper.get("common.ui.pda.lastoperateinfo"), "");//

        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String stepNameThc = "scan_lpn";
        pdaHtmlVo.addStep("select_org_code", stepNameThc, stepNameThc, "select_org_code");
        pdaHtmlVo.setFormComponent(formComponent);
        pdaHtmlVo.addInfoComponent(scanInfoComponent);
        pdaHtmlVo.addShowButtonComponent("lastButton");
        PdaUtils.addShowReturnButton(pdaHtmlVo, pdaData);

        PdaUtils.convertToStepVueJsonObj(dataRow, pdaHtmlVo, stepNameThc, pdaData);
    }

    /**
     * 转到扫描LPNQRCODE，并显示扫描成功信息
     *
     * @param pdaData
     * @param dataRow
     */
    private void getPdaHtmlByScanLpn(DataRow pdaData, DataRow dataRow) {

        // The skip flag is present in pdaData only while getResultThcData runs, and is removed
        // before the screen is built or returned.
        pdaData.setString("skip", "y");
        wmsMsdManageService.getResultThcData(pdaData);
        pdaData.remove("skip");
        // getResultThcData must put a DataRow under "row". The lpn, store and material values
        // below come from it, and if it were absent every row.getString call would throw
        // NullPointerException.
        DataRow row = pdaData.getObject("row", DataRow.class);

        // 扫描
        FormComponent scanFormComponent = new FormComponentHandler().build()//
                .setName("scanForm")//
                .setScanForm("y")//
                .addComponent(new TextBoxComponentHandler()//
                        .build()//
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.lpnqrcode")))//
                        .setName("lpn_qrcode")//
                        .setRequire("y")//
                        .setFocus("y")//
                        .setTriggerOverride("enter")//
                        .setAfterToolBtnFnOverride("submitNextStep"));

        InfoComponent resultComponent = new InfosComponentHandler()//
                .build()//
                .setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))//
                .setName("historyInfo")//
                .addInfo(messageHelper.get("column.org_code"), pdaData.getString("org_code"))//
                .addInfo(messageHelper.get("column.lpn"), row.getString("lpn"))//
                .addInfo(messageHelper.get("column.store_code"), row.getString("store_code"))//
                .addInfo(messageHelper.get("column.mtrl_code"), row.getString("mtrl_code"))//
                .addInfo(messageHelper.get("column.mtrl_name"), row.getString("mtrl_name"))//
                .addInfo(messageHelper.get("column.mtrl_desc"), row.getString("mtrl_desc"));

        // Removing row here keeps the result from going out with pdaData, so the next scan cannot
        // pick up this card's values.
        pdaData.remove("row");

        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String stepName = "scan_lpn";
        // Uses the same steps as the first scan screen, so after a successful save the device
        // stays on scan_lpn.
        pdaHtmlVo.addStep("select_org_code", stepName, stepName, "select_org_code");
        pdaHtmlVo.setFormComponent(scanFormComponent);
        pdaHtmlVo.addInfoComponent(resultComponent);

        // 添加扫描框通用提示
        pdaHtmlVo.setDialogComponent(//
                new ScanTipComponentHandler()//
                        .build()//
                        .setTag("scanTip")//
                        .setMessage(messageHelper.get("common.ui.pda.operatesuccess"))//
                        .setAfterToolBtnFn("skipToStep")//
                        .setSkipToStep("scan_lpn")//
                        .addClearComponent("lpn_qrcode")//
                        .setCloseTime(2000));//
        PdaUtils.addShowReturnButton(pdaHtmlVo, pdaData);

        PdaUtils.convertToStepVueJsonObj(dataRow, pdaHtmlVo, stepName, pdaData);
    }

    /**
     * 正式提交数据
     *
     * @param pdaData
     */
    private void disposeSaveBakeCancelScanLpn(DataRow pdaData) {
        // Reached only from the scan_lpn branch, after the check has passed and the pop-up test
        // allows saving.
        wmsMsdManageService.disposeSaveBakeCancelScanLpn(pdaData);
    }

	/**
     * 校验产品LPN
     *
     * @param pdaData
     */
	private void disposeCheckBakeCancelScanLpn(DataRow pdaData) {
		// Runs before the pop-up test, and it is expected to leave bake_cancel_pop_up, and the
		// "row" holding the dialog message, in pdaData when confirmation is needed. If it throws,
		// nothing is saved.
		wmsMsdManageService.disposeCheckBakeCancelScanLpn(pdaData);
	}

    /**
     * 转到步骤到扫描产品卡片LPNQRCODE
     *
     * @param dataRow
     * @param pdaData
     */
    private void getPdaHtmlVoByStepScanLpn(DataRow dataRow, DataRow pdaData) {
        // 扫描LPN
        FormComponent scanFormComponent = new FormComponentHandler().build()//
                .setName("scanForm")//
                .setScanForm("y")//
                .addComponent(new TextBoxComponentHandler()//
                        .build()//
                        .setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.lpnqrcode")))//
                        .setName("lpn_qrcode")//
                        .setRequire("y")//
                        .setFocus("y")//
                        .setTriggerOverride("enter")//
                        .setAfterToolBtnFnOverride("submitNextStep"));//

        // Only the org code is listed, because no LPN has been scanned yet on this screen.
        InfoComponent scanInfoComponent = new InfosComponentHandler()//
                .build()//
                .setLabel("")//
                .setName("scanInfo")//
                .addInfo(messageHelper.get("column.org_code"), pdaData.getString("org_code"));//

        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String stepName = "scan_lpn";
        pdaHtmlVo.addStep("select_org_code", stepName, stepName, "select_org_code");
        pdaHtmlVo.setFormComponent(scanFormComponent);
        pdaHtmlVo.addInfoComponent(scanInfoComponent);
        PdaUtils.addShowReturnButton(pdaHtmlVo, pdaData);
        PdaUtils.convertToStepVueJsonObj(dataRow, pdaHtmlVo, stepName, pdaData);
    }

    /**
     * 检查步骤选择的orgCode
     *
     * @param pdaData
     */
    private void checkStepOrgCode(DataRow pdaData) {
        // Checks the org_code from the picker, or the one the start step filled in, before the
        // scan form is built.
        wmsMsdManageService.checkOrgCode(pdaData);
    }

    /**
     * 开始步骤。<br>
     * 只有一个组织代码时不用选择，直接转到扫描LPN环节，否则显示组织代码选择
     *
     * @param pdaData
     * @param dataRow
     */
	private void getPdaHtmlVoByStartStep(DataRow pdaData, DataRow dataRow) {
		// Organisations the user may select. Exactly one means the picker is skipped.
		Collection<String> orgCodes = authorityHelper.getOrgList("select");
		// 如果只有一个，则自动跳过选择
		if (orgCodes.size() == 1) {
			pdaData.setString("select_org_skip_to_next", "y");
			pdaData.setString("org_code", CoreUtils.getAnyOne(orgCodes));
			// The auto-filled org is checked against ims_org before the dispatcher's own
			// checkOrgCode runs on it as well.
			checkHelper.checkData("ims_org", pdaData, 9L);
			pdaData.setString("current_step", "select_org_code");
			// The re-entry lands in the select_org_code branch only if PdaUtils.getCurrentStep
			// reports the current_step set above. That branch fills dataRow, so this method
			// returns at once.
			disposeCheckBakeCancelLpn(pdaData, dataRow);
			return;
		}

		FormComponent selectorFormComponent = new FormComponentHandler()//
				.build()//
				.setLabel("")//
				.setName("selectOrgCodeForm")//
				.addComponent(new SelectorBoxComponentHandler()//
						.build()//
						.setLabel(messageHelper.get("column.org_code"))//
						.setName("org_code")//
						.setDefaultValue(authorityHelper.getDefOrgCode("select"))//
						.setSelectorCode("ims_org")//
						.setRequire("y")//
						.setValueType("s"));//

        PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
        String stepNameSelectOrgCode = "select_org_code";
        pdaHtmlVo.addStep(stepNameSelectOrgCode, stepNameSelectOrgCode, "scan_lpn", stepNameSelectOrgCode);
        pdaHtmlVo.setFormComponent(selectorFormComponent);
        // The return and previous buttons are hidden because this is the first screen. Only Next
        // is shown, to send the selected org to the select_org_code step.
        pdaHtmlVo.addButtonComponent(//
                new ButtonComponentHandler()//
                        .build()//
                        .setLabel(messageHelper.get("common.ui.pda.selectorg"))//
                        .setName("returnButton")//
                        .setHide("y"))//
                .addButtonComponent(//
                        new ButtonComponentHandler()//
                                .build()//
                                .setLabel(messageHelper.get("common.ui.pda.laststep"))//
                                .setName("lastButton")//
                                .setHide("y"))//
                .addButtonComponent(//
                        new ButtonComponentHandler()//
                                .build()//
                                .setLabel(messageHelper.get("common.ui.import.button.next"))//
                                .setName("nextButton")//
                                .setHide("n"));//

        PdaUtils.convertToStepVueJsonObj(dataRow, pdaHtmlVo, stepNameSelectOrgCode, pdaData);
    }
}
