/*
 * Runs a PDA screen that takes a steel mesh offline in two steps: choose an org, then scan the
 * mesh code. The entry reads the current step. select_org_code checks the org against ims_org and
 * shows the scan form, while scan_steel_mesh_code runs scanSteelMeshCodeLogic, saves the row it
 * returns with saveInternal, and builds the history info from that same returned row. The start
 * step skips the org choice when the user has exactly one org, by filling params and calling the
 * entry again. A ClientConfirmException from any step becomes a confirm view.
 */
package com.renvevex.ims.smt.service.pdaview;

import com.renvevex.ims.common.service.smt.equipmanage.SmtSteelMeshOfflineService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.ButtonComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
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
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class SmtPdaSteelMeshOfflineVoService extends BaseService {

	/**
	 * Service that turns the scanned code into the row to save and then saves it.
	 */
	@Autowired
	private SmtSteelMeshOfflineService smtSteelMeshOfflineService;

	/**
	 * Returns the result it was given after one builder fills it; an unknown step leaves it
	 * unchanged.
	 */
	public DataRow steelMeshOffline(DataRow params, DataRow result) {
		String currentStep = PdaUtils.getCurrentStep(params);
		try {
			switch (currentStep) {
			case "start":
				this.getPdaHtmlVoByStartStep(params, result);
				break;
			case "select_org_code":
				// The chosen org is checked against ims_org before the scan screen is built; a
				// failing check leaves through the catch below.
				this.checkHelper.checkData("ims_org", params, 9L);
				this.getPdaHtmlVoByScanSteelMeshCode(params, result);
				break;
			case "scan_steel_mesh_code":
				// The later steps take rParam, not params, so the history screen reads what the
				// logic returned, including bs_mtool_row and dseam.
				DataRow rParam = this.smtSteelMeshOfflineService.scanSteelMeshCodeLogic(params);
				this.smtSteelMeshOfflineService.saveInternal(rParam);
				this.getPdaHtmlVoAfterScanSteelMeshCodeSave(rParam, result);
				break;
			default:
				break;
			}

			return result;
		} catch (ClientConfirmException e) {
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}
	}

	/**
	 * 开始步骤：组织选择
	 */
	private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
		Collection<String> orgList = this.authorityHelper.getOrgList("select");

		// Exactly one org skips the selector; zero or several orgs get the form below.
		if (orgList.size() == 1) {
			// 跳过组织选择
			params.setString("select_org_skip_to_next", "y");
			params.setString("org_code", CoreUtils.getAnyOne(orgList));
			this.checkHelper.checkData("ims_org", params, 9L);
			// Overwriting the step values lets the re-entry take the select_org_code branch, and
			// the return stops this method from also building the selector.
			params.setString("current_step", "select_org_code");
			params.setString("next_step", "scan_steel_mesh_code");
			this.steelMeshOffline(params, result);
			return;
		}

		// form
		FormComponent formComponent = new FormComponentHandler()
				.build()
				.setLabel("")
				.setName("selectOrgCodeForm")
				.addComponent(new SelectorBoxComponentHandler()
						.build()
						.setLabel(this.messageHelper.get("column.org_code"))
						.setName("org_code")
						.setDefaultValue(this.authorityHelper.getDefOrgCode("select"))
						.setSelectorCode("ims_org")
						.setRequire("y")
						.setTriggerOverride("enter")
						.setValueType("s"));// 直接选择

		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_org_code";
		String nextStep = "scan_steel_mesh_code";
		// Current and back step are both select_org_code, and the next step is
		// scan_steel_mesh_code.
		vo.addStep(currentStep, currentStep, nextStep, currentStep);
		vo.setFormComponent(formComponent);

		// 重新选择组织
		ButtonComponent returnButton = new ButtonComponentHandler().build()
				.setLabel(this.messageHelper.get("common.ui.pda.selectorg"))
				.setName("returnButton")
				.setHide("y");

		// 上一步
		ButtonComponent lastStepButton = new ButtonComponentHandler().build()
				.setLabel(this.messageHelper.get("common.ui.pda.laststep"))
				.setName("lastButton")
				.setHide("y");

		// 下一步
		ButtonComponent nextStepButton = new ButtonComponentHandler().build()
				.setLabel(this.messageHelper.get("common.ui.pda.nextstep"))
				.setName("nextButton")
				.setHide("n");

		// All three buttons are added, but only nextButton starts visible.
		vo
				.addButtonComponent(returnButton)
				.addButtonComponent(lastStepButton)
				.addButtonComponent(nextStepButton);

		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	private void getPdaHtmlVoByScanSteelMeshCode(DataRow params, DataRow result) {

		// 公用信息展示
		InfoComponent infoComponent = new InfosComponentHandler().build()
				.setName("scanInfo");
		// The chosen org is the only header row on the scan screen.
		infoComponent.addInfo(this.messageHelper.getColumn("org_code"),
				params.getString("org_code"));

		// 钢网编码扫描输入框
		InputComponent inputComponent = new TextBoxComponentHandler()
				.build()
				.setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[] {
						this.messageHelper.getColumn("stencil_code") }))
				.setName("mtool_code")
				.setRequire("y")
				.setFocus("y")
				.setTriggerOverride("enter")
				.setAfterToolBtnFnOverride("submitNextStep");

		// 封装form
		FormComponent formComponent = new FormComponentHandler().build()
				.setName("scanForm")
				.setScanForm("y")// 是否扫描界面
				.addComponent(inputComponent);

		// 封装到PdaHtml
		PdaHtmlVo vo = new PdaHtmlVo();
		// step信息：定义h5界面跳转的逻辑信息
		String currentStep = "scan_steel_mesh_code";
		// Back and last step lead to select_org_code, while current and next stay on
		// scan_steel_mesh_code, so meshes can be scanned one after another.
		vo.addStep("select_org_code", currentStep, currentStep, "select_org_code");
		vo.setFormComponent(formComponent);

		vo.addInfoComponent(infoComponent);
		// Uses the returnButton defined on the org screen to go back to the org choice.
		PdaUtils.addShowReturnButton(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	private void getPdaHtmlVoAfterScanSteelMeshCodeSave(DataRow params, DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();
		String lastStep = "scan_steel_mesh_code";
		String currentStep = "scan_steel_mesh_code";
		// Last and current step are the same, so the page after a save stays on the scan step.
		vo.addStep(lastStep, currentStep, currentStep, lastStep);
		vo.addInfoComponent(this.createHistoryInfo(params));
		vo.setDialogComponent(this.createSuccessTip());
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	private InfoComponent createHistoryInfo(DataRow params) {
		// Used with no null check, so the row returned by scanSteelMeshCodeLogic must carry
		// bs_mtool_row.
		DataRow mtoolRow = params.getObject("bs_mtool_row", DataRow.class);
		DataRow mesMoEamRow = null;
		if (params.existsAndNotEmpty("dseam")) {
			@SuppressWarnings("unchecked")
			List<DataRow> mesMoEamRows = (List<DataRow>) params.getObject("dseam", List.class);
			// Only the first dseam row is used; its pl_code and mo_code rows appear only when that
			// row holds them non-null.
			mesMoEamRow = mesMoEamRows.get(0);
		}

		InfoComponent infoComponent = new InfosComponentHandler().build()
				.setLabel(this.messageHelper.get("common.ui.pda.lastoperateinfo"))
				.setName("historyInfo");
		infoComponent.addInfo(this.messageHelper.getColumn("org_code"), mtoolRow.getString("org_code"));

		if (null != mesMoEamRow && mesMoEamRow.existsAndNotNull("pl_code")) {
			infoComponent.addInfo(this.messageHelper.getColumn("pl_code"), mesMoEamRow.getString("pl_code"));
		}
		if (null != mesMoEamRow && mesMoEamRow.existsAndNotNull("mo_code")) {
			infoComponent.addInfo(this.messageHelper.getColumn("mo_code"), mesMoEamRow.getString("mo_code"));
		}

		// prod_code comes from the top level of the returned row, while the org and stencil code
		// come from mtoolRow.
		infoComponent.addInfo(this.messageHelper.getColumn("prod_code"), params.getString("prod_code"));
		infoComponent.addInfo(this.messageHelper.getColumn("stencil_code"), mtoolRow.getString("mtool_code"));
		return infoComponent;
	}

	/**
	 * 成功提醒
	 */
	private DialogComponent createSuccessTip() {

		// Clears mtool_code and skips back to the scan step, so the input is empty for the next
		// mesh.
		DialogComponent scanTipDialogComponent = new ScanTipComponentHandler().build()
				.setTag("scanTip")
				.setMessage(this.messageHelper.get("common.ui.pda.operatesuccess"))
				.setAfterToolBtnFn("skipToStep").setSkipToStep("scan_steel_mesh_code")
				.addClearComponent(new String[] { "mtool_code" });

		return scanTipDialogComponent;
	}
}
