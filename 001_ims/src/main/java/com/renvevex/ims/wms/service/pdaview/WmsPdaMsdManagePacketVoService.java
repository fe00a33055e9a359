/*
 * Drives the PDA screens for packing LPNs into a packet, one request per step: start,
 * select_org_code, then repeated scan_lpn. Each request reads its step from param, calls
 * WmsMsdManageService to check, save or look up data, and writes the next screen into rtnData. A
 * ClientConfirmException thrown in any step is turned into a confirmation reply instead of a
 * screen. param carries the org code, the scanned lpn_qrcode and the temporary row key between the
 * calls of one request.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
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

public class WmsPdaMsdManagePacketVoService extends BaseService {
	@Autowired
	private WmsMsdManageService wmsMsdManageService;

	/**
	 * For a normal step the result is rtnData. When a step raises a confirm request, the result is
	 * whatever convertToConfirmVoDefault builds. An unknown step code matches no case and returns
	 * rtnData unchanged.
	 */
	public DataRow disposeCheckPacketLpn(DataRow param, DataRow rtnData) {
		String currentStepCode = PdaUtils.getCurrentStep(param);
		try {
			switch (currentStepCode) {
				case "start":
					getPdaHtmlVoByStartStep(param, rtnData);
					break;
				case "select_org_code":
					checkStepOrgCode(param);
					getPdaHtmlVoByStepScanLpn(rtnData, param);
					break;
				case "scan_lpn":
					// Check, save and screen build run in this order. If the check or the save
					// throws a confirm exception, the later steps are skipped and the confirmation
					// reply is returned.
					disposeCheckPacketScanLpn(param);
					disposeSavePacketLpn(param);
					getPdaHtmlByScanLpn(param, rtnData);
					break;
			}
		} catch (ClientConfirmException e) {
			return PdaUtils.convertToConfirmVoDefault(e, param, rtnData);
		}

		return rtnData;
	}

	/**
	 * Looks up the record for the scanned LPN through getResultData, which must leave a DataRow
	 * under row in param. The record is shown as the last operation beside a fresh scan box and a
	 * success tip.
	 */
	private void getPdaHtmlByScanLpn(DataRow param, DataRow rtnData) {
		wmsMsdManageService.getResultData(param);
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
		// row is removed after use, so the looked-up record does not travel on in param into
		// convertToStepVueJsonObj.
		param.remove("row");
		PdaHtmlVo ret = new PdaHtmlVo();
		String curStep = "scan_lpn";
		ret.addStep("select_org_code", curStep, "scan_lpn", "select_org_code");
		ret.setFormComponent(formComponent);
		ret.addInfoComponent(scanInfoComponent);
		// After the tip the client goes back to scan_lpn with lpn_qrcode cleared, ready for the
		// next scan.
		ret.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep")
				.setSkipToStep("scan_lpn").addClearComponent(new String[] { "lpn_qrcode" }).setCloseTime(2000));
		PdaUtils.addShowReturnButton(ret, param);

		PdaUtils.convertToStepVueJsonObj(rtnData, ret, curStep, param);
	}

	private void disposeSavePacketLpn(DataRow param) {
		wmsMsdManageService.disposeSaveLpnPacket(param);
	}

	/**
	 * 组包按lpn复核装箱
	 */
	private void disposeCheckPacketScanLpn(DataRow param) {
		// is_check is put on param before the service call and is not removed afterwards. It is
		// therefore still present when disposeSaveLpnPacket runs on the same param.
		param.setObject("is_check", "y");
		wmsMsdManageService.disposeCheckPacketLpn(param);
	}

	/**
	 * First scan screen once the org is fixed: an empty, required, focused scan box plus the org
	 * code, with no history block or tip.
	 */
	private void getPdaHtmlVoByStepScanLpn(DataRow rtnData, DataRow param) {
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
		PdaUtils.convertToStepVueJsonObj(rtnData, ret, curStep, param);
	}

	private void checkStepOrgCode(DataRow param) {
		wmsMsdManageService.checkOrgCode(param);
	}

	private void getPdaHtmlVoByStartStep(DataRow param, DataRow rtnData) {
		Collection<String> orgList = authorityHelper.getOrgList("select");
		// Exactly one permitted org skips selection. An empty list or several orgs show the
		// selector instead.
		if (orgList.size() == 1) {
			// skip to next step
			param.setString("select_org_skip_to_next", "y");
			param.setString("org_code", CoreUtils.getAnyOne(orgList));
			checkHelper.checkData("ims_org", param, 9L);
			// Rewriting current_step and calling the dispatcher again runs the org check and
			// builds the scan screen within this same request. Because this method is itself
			// called inside the dispatcher's try, a confirm exception thrown here is still
			// converted.
			param.setString("current_step", "select_org_code");
			disposeCheckPacketLpn(param, rtnData);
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
			// The return and last-step buttons are hidden on this screen, leaving next as the only
			// visible button.
			ret.addStep(curStep, curStep, "scan_lpn", curStep);
			ret.setFormComponent(formComponent);
			ret.addButtonComponent(new ButtonComponentHandler().build()
					.setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("returnButton").setHide("y"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
					.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep"))
							.setName("nextButton").setHide("n"));
			PdaUtils.convertToStepVueJsonObj(rtnData, ret, curStep, param);
		}

	}
}
