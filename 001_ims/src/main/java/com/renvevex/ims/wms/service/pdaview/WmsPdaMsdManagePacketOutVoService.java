/*
 * Drives the PDA screens for packet-out handling of LPNs, one request per step.
 * disposeCheckPacketOutLpn reads the step from param and moves through start, select_org_code and
 * scan_lpn, and each step writes the next screen into voData through
 * PdaUtils.convertToStepVueJsonObj. param is the shared state: it carries the org code, the
 * scanned lpn_qrcode and the temporary skip and row keys between service calls. Checking, saving
 * and lookup are left to WmsMsdManageService, and this class orders those calls and builds the
 * screens.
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

public class WmsPdaMsdManagePacketOutVoService extends BaseService {
	@Autowired
	private WmsMsdManageService wmsMsdManageService;

	/**
	 * Entry point for every request of this flow. A step code that matches none of the cases
	 * leaves voData untouched and returns it as given. Exceptions thrown by the service calls are
	 * not caught here and pass to the caller.
	 */
	public DataRow disposeCheckPacketOutLpn(DataRow param, DataRow voData) {
		String currentStepCode = PdaUtils.getCurrentStep(param);
		switch (currentStepCode) {
		case "start":
			getPdaHtmlVoByStartStep(param, voData);
			break;
		case "select_org_code":
			checkStepOrgCode(param);
			getPdaHtmlVoByStepScanLpn(voData, param);
			break;
		case "scan_lpn":
			// The check runs before the save, so if it throws, nothing is saved and no success
			// screen is built.
			disposeCheckPacketOutScanLpn(param);
			disposeSavePacketOutLpn(param);
			getPdaHtmlByScanLpn(param, voData);
			break;
		}
		return voData;
	}

	/**
	 * Builds the screen shown after a successful scan: the same scan box again, a history block
	 * for the LPN just handled, and a success tip. getResultThcData must leave a DataRow under row
	 * in param, because the info lines below call getString on it without a null check.
	 */
	private void getPdaHtmlByScanLpn(DataRow param, DataRow voData) {
		// The skip flag is set only around getResultThcData and removed right after, so later
		// calls that share param do not see it.
		param.setString("skip", "y");
		wmsMsdManageService.getResultThcData(param);
		param.remove("skip");
		DataRow row = param.getObject("row", DataRow.class);
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm")
				.setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
								messageHelper.get("common.ui.pda.lpnqrcode")))
						.setName("lpn_qrcode").setRequire("y").setFocus("y").setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep"));

		InfoComponent scanInfoComponent = new InfosComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
				.addInfo(messageHelper.get("column.org_code"), param.getString("org_code"))
				.addInfo(messageHelper.get("column.lpn"), row.getString("lpn"))
				.addInfo(messageHelper.get("column.store_code"), row.getString("store_code"))
				.addInfo(messageHelper.get("column.mtrl_code"), row.getString("mtrl_code"))
				.addInfo(messageHelper.get("column.mtrl_name"), row.getString("mtrl_name"))
				.addInfo(messageHelper.get("column.mtrl_desc"), row.getString("mtrl_desc"));
		// Removing row means the looked-up record is not passed along in param to
		// convertToStepVueJsonObj below.
		param.remove("row");
		PdaHtmlVo ret = new PdaHtmlVo();
		String curStep = "scan_lpn";
		ret.addStep("select_org_code", curStep, "scan_lpn", "select_org_code");
		ret.setFormComponent(formComponent);
		ret.addInfoComponent(scanInfoComponent);
		// The tip clears lpn_qrcode and jumps back to scan_lpn, so the operator can scan the next
		// LPN without leaving the step.
		ret.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep")
				.setSkipToStep("scan_lpn").addClearComponent(new String[] { "lpn_qrcode" }).setCloseTime(2000));
		PdaUtils.addShowReturnButton(ret, param);

		PdaUtils.convertToStepVueJsonObj(voData, ret, curStep, param);
	}

	private void disposeSavePacketOutLpn(DataRow param) {
		wmsMsdManageService.disposeSavePacketOutLpn(param);
	}

	private void disposeCheckPacketOutScanLpn(DataRow param) {
		wmsMsdManageService.disposeCheckPacketOutScanLpn(param);
	}

	/**
	 * Builds the first scan screen once the org is known. It shows only the org code, with no
	 * history block and no success tip.
	 */
	private void getPdaHtmlVoByStepScanLpn(DataRow voData, DataRow param) {
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm")
				.setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
								messageHelper.get("common.ui.pda.lpnqrcode")))
						.setName("lpn_qrcode").setRequire("y").setFocus("y").setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep"));

		InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
				.addInfo(messageHelper.get("column.org_code"), param.getString("org_code"));

		PdaHtmlVo ret = new PdaHtmlVo();
		String curStep = "scan_lpn";
		ret.addStep("select_org_code", curStep, "scan_lpn", "select_org_code");
		ret.setFormComponent(formComponent);
		ret.addInfoComponent(scanInfoComponent);
		PdaUtils.addShowReturnButton(ret, param);
		PdaUtils.convertToStepVueJsonObj(voData, ret, curStep, param);
	}

	private void checkStepOrgCode(DataRow param) {
		wmsMsdManageService.checkOrgCode(param);
	}

	/**
	 * An org list of exactly one skips the selection screen. An empty list or several orgs go to
	 * the else branch and show the selector.
	 */
	private void getPdaHtmlVoByStartStep(DataRow param, DataRow voData) {
		Collection<String> orgList = authorityHelper.getOrgList("select");
		if (orgList.size() == 1) {
			// skip to next step
			param.setString("select_org_skip_to_next", "y");
			// With a single org the choice is fixed. The org code is filled in and checked, and
			// the step is rewritten to select_org_code before the dispatcher runs again. That run
			// validates the org and renders the scan screen into the same voData.
			param.setString("org_code", CoreUtils.getAnyOne(orgList));
			checkHelper.checkData("ims_org", param, 9L);
			param.setString("current_step", "select_org_code");
			disposeCheckPacketOutLpn(param, voData);
			return;
		} else {
			FormComponent formComponent = new FormComponentHandler().build().setLabel("")
					.setName("selectOrgCodeForm")
					.addComponent(new SelectorBoxComponentHandler().build()
							.setLabel(messageHelper.get("column.org_code"))
							.setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select"))
							.setSelectorCode("ims_org").setRequire("y").setValueType("s"));
			PdaHtmlVo ret = new PdaHtmlVo();
			String curStep = "select_org_code";
			// Only the next button is visible on this screen; the return and last-step buttons are
			// added hidden.
			ret.addStep(curStep, curStep, "scan_lpn", curStep);
			ret.setFormComponent(formComponent);
			ret.addButtonComponent(new ButtonComponentHandler().build()
					.setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("returnButton").setHide("y"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
					.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.import.button.next"))
							.setName("nextButton").setHide("n"));
			PdaUtils.convertToStepVueJsonObj(voData, ret, curStep, param);
		}

	}
}
