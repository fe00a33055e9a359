/*
 * Runs a handheld (PDA) heat downrack flow: pick an org, then scan lb QR codes one after another,
 * saving each scan. heatDownrack dispatches on the current step and has MasHeatDownrackService
 * check the submitted values. It then builds the next screen as a PdaHtmlVo that
 * PdaUtils.convertToStepVueJsonObj writes into result. When the user has exactly one org, the org
 * screen is skipped by calling heatDownrack again at scan_org.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.heatdownrackmanage.MasHeatDownrackService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;

public class MasPdaHeatDownrackVoService extends BaseService {
	@Autowired
	private MasHeatDownrackService masHeatDownrackService;
	
	@MasterTransactional
	public DataRow heatDownrack(DataRow params, DataRow result) {
		final String currentStep = PdaUtils.getCurrentStep(params);
		// For scan_lb, checkLbCode must pass before saveData runs. The end screen keeps scan_lb as
		// both current and next step so the next lb can be scanned straight away. Unknown steps
		// return result unchanged.
		switch (currentStep) {
		case "start":
			getPdaHtmlVoByStartStep(params, result);
			break;
		case "scan_org":
			masHeatDownrackService.checkStepOrgCode(params);
			getPdaHtmlVoByStepScanLb(params, result);
			break;
		case "scan_lb":
			masHeatDownrackService.checkLbCode(params);
			masHeatDownrackService.saveData(params);
			getPdaHtmlVoByStepEnd(params, result);
			break;
		default:
			break;
		}
		return result;
	}
	
	private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
		// With exactly one selectable org, org_code is filled from that entry and checked against
		// ims_org, and current_step is set to scan_org. heatDownrack is then called again, which
		// runs checkStepOrgCode and builds the scan_lb screen into the same result. The early
		// return stops the org form from overwriting it. With zero or several orgs the selector
		// form is built.
		Collection<String> orgCodes = authorityHelper.getOrgList("select");
		if (orgCodes.size() == 1) {
			params.setString("select_org_skip_to_next", "y");
			params.setString("org_code", CoreUtils.getAnyOne(orgCodes));
			checkHelper.checkData("ims_org", params, 9L);
			params.setString("current_step", "scan_org");
			heatDownrack(params, result);
			return;
		}
		// The selector is required and single-valued and defaults to the user's default org; its
		// submit returns as scan_org.
		FormComponent formComponent = new FormComponentHandler().build()
				.setLabel("").setName("selectOrgCodeForm")
				.addComponent(
					new SelectorBoxComponentHandler()
					.build()
					.setLabel(messageHelper.get("column.org_code"))
					.setName("org_code")
					.setDefaultValue(authorityHelper.getDefOrgCode("select"))
					.setSelectorCode("ims_org")
					.setRequire("y")
					.setValueType("s")
				);
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_org";
		String nextStep = "scan_lb";
		vo.addStep(currentStep, currentStep,nextStep,currentStep);
		vo.setFormComponent(formComponent);
		// On the org screen returnButton and lastButton are hidden and only nextButton is shown.
		vo.addButtonComponent(
				new ButtonComponentHandler()
					.build()
					.setLabel(messageHelper.get("common.ui.pda.selectorg"))
					.setName("returnButton")
					.setHide("y")
			)
			.addButtonComponent(
				new ButtonComponentHandler()
					.build()
					.setLabel(messageHelper.get("common.ui.pda.laststep"))
					.setName("lastButton")
					.setHide("y")
			)
			.addButtonComponent(
			new ButtonComponentHandler()
				.build()
				.setLabel(messageHelper.get("common.ui.pda.nextstep"))
				.setName("nextButton")
				.setHide("n")
		);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * The scan screen shows the chosen org and the lb_qrcode box, and back leads to scan_org.
	 * addShowReturnButton receives params, which on the one-org path carry select_org_skip_to_next
	 * set to "y".
	 */
	private void getPdaHtmlVoByStepScanLb(DataRow params, DataRow result) {
		InfoComponent scanInfoComponent = new InfosComponentHandler().build().setName("scanInfo");
		scanComponentAddInfo(scanInfoComponent, params, new String[] {
				"org_code"
		});
		PdaHtmlVo vo = new PdaHtmlVo();
		String lastStep = "scan_org";
		String currentStep = "scan_lb";
		String nextStep = "scan_lb";
		vo.setFormComponent(getScanLbComponent());
		vo.addInfoComponent(scanInfoComponent);
		vo.addStep(lastStep, currentStep, nextStep, lastStep);
		setButtonComponent(vo, params);
		PdaUtils.addShowReturnButton(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	/**
	 * Adds one row per column code in array order, labelled by the column message and valued by
	 * params.getObject, so the caller's array sets the display order.
	 */
	private void scanComponentAddInfo(InfoComponent infoComponent, DataRow params, String[] columnCodes) {
		for (String columnCode : columnCodes) {
			infoComponent.addInfo(messageHelper.getColumn(columnCode), params.getObject(columnCode));
		}
	}
	
	/**
	 * Builds a required, focused lb_qrcode box in a scan form; pressing enter submits the next
	 * step.
	 */
	private FormComponent getScanLbComponent() {
		FormComponent formComponent = new FormComponentHandler().build();
		formComponent.setScanForm("y");
		InputComponent lbInputComponent = new TextBoxComponentHandler().build();
		lbInputComponent.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("lb_code")));
		lbInputComponent.setName("lb_qrcode");
		lbInputComponent.setRequire("y");
		lbInputComponent.setFocus("y");
		lbInputComponent.setTriggerOverride("enter");
		lbInputComponent.setAfterToolBtnFnOverride("submitNextStep");
		formComponent.addComponent(lbInputComponent);
		return formComponent;
	}
	
	
	/**
	 * historyInfo lists org, mo, lb and downrack_qty, then lb_wqty under its own message, then the
	 * heat flow and rack fields. Two scanComponentAddInfo calls are used so that lb_wqty sits
	 * between the two groups. No form is set here.
	 */
	private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
		InfoComponent historyInfoComponent = new InfosComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");
		scanComponentAddInfo(historyInfoComponent, params, new String[] {
				"org_code","mo_code","lb_code","downrack_qty"
		});
		historyInfoComponent.addInfo(messageHelper.getAsFormat("mas.msg.0855"), params.getObject("lb_wqty"));
				
		scanComponentAddInfo(historyInfoComponent, params, new String[] {
				"heat_flow_code","heat_rack_code","heat_rack_name"
		});

		PdaHtmlVo vo = new PdaHtmlVo();
		String lastStep = "scan_org";
		String currentStep = "scan_lb";
		String nextStep = "scan_lb";
		vo.addStep(lastStep, currentStep, nextStep, lastStep);
		vo.addInfoComponent(historyInfoComponent);
		setDialogComponent(params, vo);
		setButtonComponent(vo, params);
		PdaUtils.addShowReturnButton(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	/**
	 * The success tip skips back to scan_lb and clears lb_qrcode, so the next scan starts with an
	 * empty box.
	 */
	private void setDialogComponent(DataRow params, PdaHtmlVo vo) {
		vo.setDialogComponent(
			new ScanTipComponentHandler().build().setTag("scanTip")
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep("scan_lb")
				.addClearComponent(new String[]{"lb_qrcode"})
		);
	}
	
	/**
	 * Adds the five select_wp_code buttons only when the step model's current step is
	 * select_wp_code; for any other step it adds nothing.
	 */
	private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
		String currentStep = vo.getStepModel().getCurrentStep();
		switch (currentStep) {
		case "select_wp_code":
			vo.addButtonComponent(
					new ButtonComponentHandler()
					.build()
					.setLabel(messageHelper.get("bs.msg.2712"))
					.setName("select_wp_code")
					.setHide("y")
					.setTrigger("click")
					.setAfterToolBtnFn("skipToStep")
					.setSkipToStep("select_wp_code")
				)
				.addButtonComponent(
					new ButtonComponentHandler()
					.build()
					.setLabel(messageHelper.get("common.ui.pda.laststep"))
					.setName("lastButton")
					.setHide("y")
				)
				.addButtonComponent(
					new ButtonComponentHandler()
					.build()
					.setLabel(messageHelper.get("common.ui.pda.nextstep"))
					.setName("nextButton")
					.setHide("n")
				)
				.addButtonComponent(
					new ButtonComponentHandler()
					.build()
					.setLabel(messageHelper.get("bs.msg.2721"))
					.setName("up_rack_clik")
					.setHide("y")
					.setTrigger("click")
					.setAfterToolBtnFn("submitNextStep")
					.setSkipToStep("scan_heat_rack_code")
				)
				.addButtonComponent(
					new ButtonComponentHandler()
					.build()
					.setLabel(messageHelper.get("bs.msg.2728"))
					.setName("scan_new_heat_rack_code")
					.setHide("y")
					.setTrigger("click")
					.setAfterToolBtnFn("skipToStep")
					.setSkipToStep("scan_heat_rack_code")
				);
			break;
		default:
			break;
		}
	}
}
