/*
 * Drives a handheld-terminal workflow that takes an asset code out of stock by scanning it. The
 * flow first picks an org, then scans a code, then shows a result. `putOutById` reads the current
 * step from `params`, calls one private view builder, and returns `result` filled with that view's
 * step JSON. The scan step hands the code to `EamStorelocAdjustService` to check and then save.
 * When the user has only one org, the org step is filled in automatically and skipped within the
 * same request.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.sparemanage.EamStorelocAdjustService;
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

public class EamPdaPutOutByIdVoService extends BaseService {

	@Autowired
	private EamStorelocAdjustService eamStorelocAdjustService;

	/**
	 * Returns the same `result` row it was given, filled by whichever builder ran; a step name
	 * matching no case leaves `result` as passed in.
	 */
	public DataRow putOutById(DataRow params, DataRow result) {
		String currentStep = PdaUtils.getCurrentStep(params);

		switch (currentStep) {
		case "start":
			this.getPdaHtmlVoByStartStep(params, result);

			// With a single org, the start builder renders nothing and instead writes `org_code`
			// and `current_step=select_org_code` into `params`. Re-entering the dispatcher with
			// those params renders the scan view in this same request.
			if (PdaUtils.isSkipSelectOrgStepToNext(params)) {
				return putOutById(params, result);
			}

			break;
		case "select_org_code":
			this.getPdaHtmlVoByStepScanBarCode(params, result);
			break;
		case "scan_bar_code":
			// The check runs before the save, so the code is checked before anything is stored.
			// The end view is built last because it reads its fields from the same `params` after
			// both calls.
			eamStorelocAdjustService.checkEamCodePutOutById(params);
			eamStorelocAdjustService.savePutOutById(params);

			this.getPdaHtmlVoByStepEnd(params, result);
			break;
		}

		return result;
	}

	/**
	 * Builds the success view: a last-operation panel listing org, store and location, plus a
	 * self-closing dialog that leads back to scanning.
	 */
	private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
		InfoComponent historyInfoComponent = new InfosComponentHandler()
			.build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
			.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
			.addInfo(messageHelper.get("column.store_code"), params.getString("store_code"))
			.addInfo(messageHelper.get("column.storeloc_code"), params.getString("storeloc_code"));

		// An `atag` of 1, 2 or 3 adds the device, measuring-tool or spare columns respectively.
		// Any other value leaves only the org, store and location rows.
		Integer atag = checkHelper.checkParamsAndGetValue(params, "atag", 3L, Integer.class);
		if (1 == atag) {
			historyInfoComponent
				.addInfo(messageHelper.get("column.dev_code"), params.getString("dev_code"))
				.addInfo(messageHelper.get("column.dmd_code"), params.getString("dmd_code"))
				.addInfo(messageHelper.get("column.dmd_name"), params.getString("dmd_name"));
		} else if (2 == atag) {
			historyInfoComponent
				.addInfo(messageHelper.get("column.mtool_code"), params.getString("mtool_code"))
				.addInfo(messageHelper.get("column.mmd_code"), params.getString("mmd_code"))
				.addInfo(messageHelper.get("column.mmd_name"), params.getString("mmd_name"));
		} else if (3 == atag) {
			historyInfoComponent
				.addInfo(messageHelper.get("column.spare_code"), params.getString("spare_code"))
				.addInfo(messageHelper.get("column.smd_code"), params.getString("smd_code"))
				.addInfo(messageHelper.get("column.smd_name"), params.getString("smd_name"));
		}

		PdaHtmlVo vo = new PdaHtmlVo();

		// Current and next are both `scan_bar_code`, so after the dialog the operator scans the
		// next code under the same org; return goes back to org selection.
		String lastStep = "select_org_code";
		String currentStep = "scan_bar_code";
		String returnStep = "select_org_code";
		vo.addStep(lastStep, currentStep, currentStep, returnStep);

		vo.addInfoComponent(historyInfoComponent);
		// The dialog jumps back to `scan_bar_code` through `skipToStep` and closes itself after a
		// close time of 2000.
		vo.setDialogComponent(
			new ScanTipComponentHandler()
				.build()
				.setTag("scanTip")
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep(currentStep)
				.setCloseTime(2000)
		);

		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	private void getPdaHtmlVoByStepScanBarCode(DataRow params, DataRow result) {
		// Setting the trigger to enter with `submitNextStep` lets a scanner's enter key submit the
		// code without tapping a button.
		FormComponent formComponent = new FormComponentHandler()
			.build().setName("scanForm").setScanForm("y")
			.addComponent(new TextBoxComponentHandler()
				.build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",  messageHelper.get("eam.msg.0267"))).setName("eam_code")
				.setRequire("y").setFocus("y")
				.setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep")
			);

		InfoComponent scanInfoComponent = new InfosComponentHandler()
			.build().setLabel("").setName("scanInfo")
			.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code");

		PdaHtmlVo vo = new PdaHtmlVo();
		// The last step is taken from the request, so returning goes to whichever step actually
		// led here.
		String lastStep = PdaUtils.getCurrentStep(params);
		String currentStep = "scan_bar_code";
		String returnStep = "select_org_code";
		vo.addStep(lastStep, currentStep, currentStep, returnStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);

		PdaUtils.addShowReturnButton(vo, params);

		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
		Collection<String> orgCodes = authorityHelper.getOrgList("select");
		// Exactly one org means there is nothing to choose, so the selector is skipped. With zero
		// or several orgs, the selector form is shown.
		if (orgCodes.size() == 1) {
			params.setString("select_org_skip_to_next", "y");
			params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
			// The auto-picked org is still run through `checkData` against `ims_org` before the
			// flow moves on.
			checkHelper.checkData("ims_org", params, 9L);

			params.setString("current_step", "select_org_code");
			params.setString("next_step", "scan_bar_code");
			return;
		}

		FormComponent formComponent = new FormComponentHandler()
			.build().setLabel("").setName("selectOrgCodeForm")
			.addComponent(new SelectorBoxComponentHandler()
				.build().setLabel(messageHelper.get("column.org_code")).setName("org_code")
				.setDefaultValue(authorityHelper.getDefOrgCode("select"))
				.setSelectorCode("ims_org")
				.setRequire("y").setValueType("s")
			);

		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_org_code";
		String nextStep = "scan_bar_code";
		// Last, current and return are all `select_org_code` and only next is `scan_bar_code`,
		// because this is the first real step.
		vo.addStep(currentStep, currentStep, nextStep, currentStep);
		vo.setFormComponent(formComponent);
		// The return button is hidden because there is no earlier step; the next button stays
		// visible.
		vo.addButtonComponent(new ButtonComponentHandler()
				.build().setLabel(messageHelper.get("common.ui.pda.selectorg")).setName("returnButton").setHide("y")
			)
			.addButtonComponent(new ButtonComponentHandler()
				.build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n")
			);

		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
}
