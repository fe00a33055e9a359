/*
 * Drives a handheld-terminal wizard that moves part of one container's quantity into another
 * container, then optionally prints labels. saveByLpn is the single entry point: it reads the
 * current step from the request, validates input through WmsInStorePartByLpnService, and builds
 * the next screen into paramsOut. The private builders each assemble a PdaHtmlVo (form, info
 * panels, buttons, step model) and serialize it with PdaUtils.convertToStepVueJsonObj. The steps
 * run in order: organization selection, old container, optional new container, split quantity, and
 * a completion dialog that loops back to scanning an old container. All state between steps
 * travels in the paramsIn row sent back by the client.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.common.service.wms.stockmanageattr.WmsInStorePartByLpnService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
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

/**
 * 按容器拆分上架
 */
public class WmsPdaInStorePartByLpnVoService extends BaseService {

	/**
	 * Does the validation, saving, print-type settings and label-template lookups; this class only
	 * orders those calls and builds screens.
	 */
	@Autowired
	private WmsInStorePartByLpnService wmsInStorePartByLpnService;

	@Autowired
	private WmsStrategyService wmsStrategyService;

	/**
	 * Dispatches on the step name and returns paramsOut holding the next screen. An unrecognized
	 * step falls through the switch and returns paramsOut unchanged.
	 */
	public DataRow saveByLpn(DataRow paramsIn, DataRow paramsOut) {
		String currentStep = PdaUtils.getCurrentStep(paramsIn);
		try {
			switch (currentStep) {
			case "start":
				getPdaHtmlVoByStartStep(paramsIn, paramsOut);
				// When the start step found exactly one organization, it has rewritten
				// current_step to select_org_code. The recursive call therefore lands in that case
				// and goes straight to the old-container screen.
				if (PdaUtils.isSkipSelectOrgStepToNext(paramsIn)) {
					return saveByLpn(paramsIn, paramsOut);
				} else {
					return paramsOut;
				}
			case "select_org_code":
				getPdaHtmlVoByStepScanLpn(paramsIn, paramsOut);
				return paramsOut;
			case "scan_old_lpn":
				// Both permission-check keys are set to the current menu code before
				// checkStepScanOldLpn, so the material and store access checks use this menu.
				paramsIn.setString(wmsInStorePartByLpnService.getCheckUserMtrlPowerParamsKey(),
						requestHelper.getMenuCode());
				paramsIn.setString(wmsInStorePartByLpnService.getCheckUserStorePowerParamsKey(),
						requestHelper.getMenuCode());
				wmsInStorePartByLpnService.checkStepScanOldLpn(paramsIn);
				getPdaHtmlVoByStepScanLpnNext(paramsIn, paramsOut);
				return paramsOut;
			case "scan_new_lpn":
				wmsInStorePartByLpnService.checkStepScanNewLpn(paramsIn);
				getPdaHtmlVoByStepScanSplitQty(paramsIn, paramsOut);
				return paramsOut;
			case "scan_split_qty":
				// Validation runs before the save, so a failed check leaves nothing written. The
				// completion screen is built only after saveByLpn returns.
				wmsInStorePartByLpnService.checkBeforeSave(paramsIn);
				wmsInStorePartByLpnService.saveByLpn(paramsIn);
				getPdaHtmlVoByStepEnd(paramsIn, paramsOut);
				return paramsOut;
			}
		} catch (ClientConfirmException e) {
			// A confirmation raised by any check or the save becomes a confirm dialog instead of
			// an error. The step is not advanced.
			return PdaUtils.convertToConfirmVoDefault(e, paramsIn, paramsOut);
		}
		return paramsOut;
	}

	/** 完成 **/
	private void getPdaHtmlVoByStepEnd(DataRow paramsIn, DataRow paramsOut) {
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		// After completion the wizard returns to scanning an old container. The organization is
		// kept, so a user can split several containers in a row.
		String newStep = "scan_old_lpn";
		pdaHtmlVo.addStep("select_org_code", newStep, "scan_new_lpn",
				"select_org_code");
		// 切回初始步骤
		String tip = messageHelper.get("common.ui.pda.operatesuccess");
		// For items flagged is_msd = "y", the generic success text is replaced by a formatted
		// message that includes the material code.
		if ("y".equals(paramsIn.getString("is_msd"))) {
			tip = messageHelper.get(messageHelper.getAsFormat("wms.msg.0976", paramsIn.getString("mtrl_code")));
		}
		// Closing the dialog jumps to scan_old_lpn and clears the old-container field, so the next
		// scan starts empty.
		DialogComponent dialogComponent = new ScanTipComponentHandler().build().setMessage(tip)
				.setAfterToolBtnFn("skipToStep").setSkipToStep(newStep)
				.addClearComponent("old_lpn_qrcode");

		// 自动打印
		Params printData = new Params();
		// print_type is read without a null check here, so it must be present by this step. If it
		// contains neither "new" nor "old", printData stays empty and no print is requested.
		String printType = paramsIn.getString("print_type");
		// Matching is by substring: a value containing both "old" and "new" prints both labels.
		// The old label uses lpn_id, not an old_lpn_id field.
		if (printType.contains("new")) {
			printData.setString("new_lpn_id", paramsIn.getString("new_lpn_id"));
		}
		if (printType.contains("old")) {
			printData.setString("old_lpn_id", paramsIn.getString("lpn_id"));
		}
		if (!printData.isEmpty()) {
			// Template codes are merged only when there is something to print, and the pda_print
			// callback fires after the dialog.
			printData.addAll(wmsInStorePartByLpnService.getPdaPrintLabelTempCode(paramsIn));
			// 打印检查类型
			printData.setLong("check_type", 512L);
			dialogComponent.setPrintData(printData).setAfterDialogFn("pda_print");
		}
		pdaHtmlVo.setDialogComponent(dialogComponent);

		// 上次操作信息
		InfoComponent historyInfoComponent = new InfosComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
				.addInfo(messageHelper.get("column.org_code"), paramsIn.getString("org_code"))
				// 旧容器
				.addInfo(messageHelper.get("wms.msg.0962"), paramsIn.getString("old_lpn"), "old_lpn");
		// 新容器
		if (paramsIn.existsAndNotEmpty("new_lpn")) {
			historyInfoComponent.addInfo(messageHelper.get("common.ui.pda.newlpn"),
					PdaUtils.getStringOrBlank(paramsIn, "new_lpn"));
		}
		// 拆分数
		historyInfoComponent.addInfo(messageHelper.get("column.split_num"),
				paramsIn.getNumeric("split_qty"));
		historyInfoComponent.addInfo(messageHelper.get("column.mtrl_code"),
				paramsIn.getString("mtrl_code"));
		historyInfoComponent.addInfo(messageHelper.get("column.mtrl_name"),
				paramsIn.getString("mtrl_name"));
		historyInfoComponent.addInfo(messageHelper.get("column.mtrl_desc"),
				paramsIn.getString("mtrl_desc"));
		pdaHtmlVo.addInfoComponent(historyInfoComponent);

		PdaUtils.convertToStepVueJsonObj(paramsOut, pdaHtmlVo, newStep, paramsIn);
	}

	/** [扫描步骤] 扫完旧容器的下一步 **/
	private void getPdaHtmlVoByStepScanLpnNext(DataRow paramsIn, DataRow paramsOut) {
		// Chooses between the two screens that follow an old-container scan. When print_type
		// contains "new", the new-container scan is skipped and the user goes straight to the
		// split quantity. Otherwise, including when print_type is missing, the new-container
		// screen is shown.
		if (paramsIn.existsAndNotNull("print_type")) {
			String printType = paramsIn.getString("print_type");
			if (printType.contains("new")) {
				getPdaHtmlVoByStepScanSplitQty(paramsIn, paramsOut);
				return;
			}
		}
		getPdaHtmlVoByStepScanNewLpn(paramsIn, paramsOut);
	}

	/** [扫描步骤] 扫描新容器 **/
	private void getPdaHtmlVoByStepScanNewLpn(DataRow paramsIn, DataRow paramsOut) {
		// Enter on the scan field submits it as the next step, which the dispatcher handles as
		// scan_new_lpn.
		FormComponent formComponent = new FormComponentHandler().build().setScanForm("y").addComponent(
				new TextBoxComponentHandler().build()
						.setLabel(
								messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("wms.msg.1260")))
						.setName("new_lpn_qrcode").setRequire("y").setFocus("y").setTrigger("enter")
						.setAfterToolBtnFn("submitNextStep"));
		// 旧容器
		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("")
				.setName("scanInfo")
				.addInfo(messageHelper.get("wms.msg.0962"), paramsIn.getString("old_lpn"), "old_lpn")
				.addInfo(messageHelper.get("column.lpn_qty"), paramsIn.getString("lpn_qty"),
						"lpn_qty")
				.addInfo(messageHelper.get("column.mtrl_code"), paramsIn.getString("mtrl_code"),
						"mtrl_code")
				.addInfo(messageHelper.get("column.mtrl_name"), paramsIn.getString("mtrl_name"),
						"mtrl_name")
				.addInfo(messageHelper.get("column.mtrl_desc"), paramsIn.getString("mtrl_desc"),
						"mtrl_desc");
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		String nextStep = "scan_new_lpn";
		pdaHtmlVo.addStep(PdaUtils.getCurrentStep(paramsIn), nextStep, "scan_split_qty",
				"select_org_code");
		pdaHtmlVo.setFormComponent(formComponent);
		pdaHtmlVo.addInfoComponent(scanInfoComponent);
		setButtonComponent(pdaHtmlVo, paramsIn);
		PdaUtils.convertToStepVueJsonObj(paramsOut, pdaHtmlVo, nextStep, paramsIn);
	}

	/** [扫描步骤] 输入拆分数 **/
	private void getPdaHtmlVoByStepScanSplitQty(DataRow paramsIn, DataRow paramsOut) {
		// Enter on this numeric field submits the split quantity, which triggers the
		// scan_split_qty case: check, save, and then completion.
		InputComponent splitQtyComponent = new NumberComponentHandler().build()
				.setLabel(messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("column.split_num")))
				.setName("split_qty").setRequire("y").setFocus("y").setTrigger("enter")
				.setAfterToolBtnFn("submitNextStep");

		FormComponent formComponent = new FormComponentHandler().build().setScanForm("y")
				.addComponent(splitQtyComponent);
		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("")
				.setName("scanInfo")
				// 旧容器
				.addInfo(messageHelper.get("wms.msg.0962"), paramsIn.getString("old_lpn"), "old_lpn")
				// 旧容器数量
				.addInfo(messageHelper.get("column.lpn_qty"), paramsIn.getString("lpn_qty"), "lpn_qty")
				.addInfo(messageHelper.get("column.mtrl_code"), paramsIn.getString("mtrl_code"), "mtrl_code")
				.addInfo(messageHelper.get("column.mtrl_name"), paramsIn.getString("mtrl_name"), "mtrl_name")
				.addInfo(messageHelper.get("column.mtrl_desc"), paramsIn.getString("mtrl_desc"), "mtrl_desc");
		// new_lpn is absent when the new-container scan was skipped because a new label will be
		// printed. In that case the row is left out.
		if (paramsIn.existsAndNotEmpty("new_lpn")) {
			// 新容器
			scanInfoComponent.addInfo(messageHelper.get("common.ui.pda.newlpn"),
					paramsIn.getString("new_lpn"));
		}

		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		String nextStep = "scan_split_qty";
		pdaHtmlVo.addStep(PdaUtils.getCurrentStep(paramsIn), nextStep, "scan_old_lpn",
				"select_org_code");
		pdaHtmlVo.setFormComponent(formComponent);
		pdaHtmlVo.addInfoComponent(scanInfoComponent);
		setButtonComponent(pdaHtmlVo, paramsIn);
		PdaUtils.convertToStepVueJsonObj(paramsOut, pdaHtmlVo, nextStep, paramsIn);
	}


	/** [扫描步骤] 扫描旧容器条码 **/
	private void getPdaHtmlVoByStepScanLpn(DataRow paramsIn, DataRow paramsOut) {
		FormComponent formComponent = new FormComponentHandler().build().setName(PdaConstants.PDA_FORM)
				.setScanForm("y").addComponent(
						new TextBoxComponentHandler().build()
								.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
										messageHelper.get("wms.msg.1274")))
								.setName("old_lpn_qrcode").setRequire("y").setFocus("y").setTrigger("enter")
								.setAfterToolBtnFn("submitNextStep"));
		// 读取默认打印类型
		wmsInStorePartByLpnService.getDefaultPrintTypeBsLocalPrm(paramsIn);
		// 打印类型
		CheckBoxComponent printTypeCheckBoxComponent = new CheckBoxComponentHandler().build().setName("print_type")
				.setLabel(messageHelper.get("wms.msg.0963")).setRequire("n")
				.addParams("old", messageHelper.get("wms.msg.0962"),
						paramsIn.getString("print_type").indexOf("old") > -1 ? "y" : "n")
				.addParams("new", messageHelper.get("common.ui.pda.newlpn"),
						paramsIn.getString("print_type").indexOf("new") > -1 ? "y" : "n");
		formComponent.addComponent(printTypeCheckBoxComponent);
		// The chosen organization is carried in paramsIn from here on and shown on every later
		// screen.
		InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
				.addInfo(messageHelper.get("column.org_code"), paramsIn.getString("org_code"));
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		String nextStep = "scan_old_lpn";
		pdaHtmlVo.addStep(PdaUtils.getCurrentStep(paramsIn), nextStep, "scan_split_qty",
				"select_org_code");
		pdaHtmlVo.setFormComponent(formComponent);
		pdaHtmlVo.addInfoComponent(scanInfoComponent);
		setButtonComponent(pdaHtmlVo, paramsIn);
		PdaUtils.convertToStepVueJsonObj(paramsOut, pdaHtmlVo, nextStep, paramsIn);
	}

	/** 开始 **/
	private void getPdaHtmlVoByStartStep(DataRow paramsIn, DataRow paramsOut) {

		// With exactly one selectable organization there is nothing to choose. The organization is
		// filled in, checked, and the flag read by saveByLpn is set, so no screen is built and
		// paramsOut is left for the recursive call.
		Collection<String> orgList = authorityHelper.getOrgList("select");
		if (orgList.size() == 1) {
			paramsIn.setString("select_org_skip_to_next", "y");
			paramsIn.setString("org_code", CoreUtils.getAnyOne(orgList));
			checkHelper.checkData("ims_org", paramsIn, 3L);
			// Rewriting current_step is what lets the recursive dispatch treat the selection as
			// already submitted.
			paramsIn.setString("current_step", "select_org_code");
			paramsIn.setString("next_step", "scan_old_lpn");
			return;
		}

		// 创建表单元素
		FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName(PdaConstants.PDA_FORM)
				.addComponent(
						new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code"))
								.setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select"))
								.setSelectorCode("ims_org"));
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		String currentStep = "select_org_code";
		String nextStep = "scan_old_lpn";
		// The same name fills every position except the next step, so actions on this screen stay
		// on organization selection until it is submitted.
		pdaHtmlVo.addStep(currentStep, currentStep, nextStep, currentStep);
		pdaHtmlVo.setFormComponent(formComponent);
		// 设置按钮
		setButtonComponent(pdaHtmlVo, paramsIn);
		PdaUtils.convertToStepVueJsonObj(paramsOut, pdaHtmlVo, currentStep, paramsIn);
	}

	/** 设置按钮显示 **/
	private void setButtonComponent(PdaHtmlVo pdaHtmlVo, DataRow paramsIn) {
		// Switches on the step model's current step, so every caller must call addStep before this
		// method.
		String currentStep = pdaHtmlVo.getStepModel().getCurrentStep();
		switch (currentStep) {
		// On organization selection only the next-step button is visible.
		case "select_org_code":
			pdaHtmlVo.addButtonComponent(new ButtonComponentHandler().build()
					.setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("returnButton").setHide("y"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.refresh")).setName("refreshButton").setHide("y"));
			break;
		case "scan_old_lpn":
			// If organization selection was skipped, all four buttons are hidden because there is
			// no earlier screen to return to. Otherwise only the return button is shown, so the
			// user can pick another organization.
			if (PdaUtils.isSkipSelectOrgStepToNext(paramsIn)) {
				pdaHtmlVo.addButtonComponent(new ButtonComponentHandler().build()
						.setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
						.addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("returnButton").setHide("y"))
						.addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("y"))
						.addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(messageHelper.get("common.ui.pda.refresh")).setName("refreshButton").setHide("y"));
			} else {
				pdaHtmlVo.addShowButtonComponent("returnButton");
			}
			break;
		case "scan_new_lpn":
		// Both later scan steps offer the return button (through PdaUtils) and the previous-step
		// button.
		case "scan_split_qty":
			PdaUtils.addShowReturnButton(pdaHtmlVo, paramsIn);
			pdaHtmlVo.addShowButtonComponent("lastButton");
			break;
		}
	}


	/**
	 * Stores the ticked print types as the local default, which getDefaultPrintTypeBsLocalPrm
	 * reads back on the old-container screen.
	 */
	public DataRow saveBsLocalPrmForPrintType(DataRow paramsIn) {
		return wmsInStorePartByLpnService.saveBsLocalPrmForPrintType(paramsIn);
	}

	/**
	 * Passes reprint requests for split containers to the backing service, separately from the
	 * automatic print after saving.
	 */
	public DataRow printBySplitLpn(DataRow paramsIn) {
		return wmsInStorePartByLpnService.printBySplitLpn(paramsIn);
	}
}
