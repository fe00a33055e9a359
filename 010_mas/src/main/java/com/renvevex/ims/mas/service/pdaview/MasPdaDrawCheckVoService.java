/*
 * Runs a PDA screen flow that checks a material draw against an MO. drawCheck reads the current
 * step and calls MasDrawCheckService checks before building each view. The steps go from start to
 * select_mo_code, then to select_wp_code, then to scan_draw_code, which stays on itself for
 * repeated scans. Each builder fills a PdaHtmlVo and writes it into result through
 * PdaUtils.convertToStepVueJsonObj. selectMoByLbCode is a separate entry that resolves an MO from
 * the label code scanned on the start form.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.common.service.mas.drawmanage.MasDrawCheckService;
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
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>
 * 领料检查 PDA 视图服务
 * </p>
 */
public class MasPdaDrawCheckVoService extends BaseService {

	/**
	 * Does the MO, wp_code and draw code checks and saves the draw check; this class only calls it
	 * and builds views.
	 */
	@Autowired
	private MasDrawCheckService masDrawCheckService;

	/**
	 * 领用领料流程检查
	 *
	 * @param reqDataRow - 请求业务数据行
	 * @param result     - 执行结果数据行
	 */
	public DataRow drawCheck(DataRow reqDataRow, DataRow result) {
		// An unknown step matches no case and returns result unchanged.
		String step = PdaUtils.getCurrentStep(reqDataRow);

		// Only ClientConfirmException becomes a confirm-dialog view; every other exception
		// propagates.
		try {
			switch (step) {
				case "start":
					getPdaHtmlVoByStartStep(reqDataRow, result);
					break;
				case "select_mo_code":
					// The MO is checked before the wp_code screen is built, so a failed check
					// throws before result is filled.
					masDrawCheckService.checkMo(reqDataRow);
					getPdaHtmlVoBySelectWpCode(reqDataRow, result);
					break;
				case "select_wp_code":
					masDrawCheckService.checkWpCode(reqDataRow);
					getPdaHtmlVoScanDrawCode(reqDataRow, result);
					break;
				case "scan_draw_code":
					// The scan step runs the MO and wp_code checks again, then the draw code
					// check. The save runs only if all three pass, because a failing check throws
					// first.
					masDrawCheckService.checkMo(reqDataRow);
					masDrawCheckService.checkWpCode(reqDataRow);
					masDrawCheckService.checkDrawCode(reqDataRow);
					masDrawCheckService.saveDrawCheckInfo(reqDataRow);
					getPdaHtmlVoByEnd(reqDataRow, result);
					break;
				default:
					break;
			}
		} catch (ClientConfirmException e) {
			return PdaUtils.convertToConfirmVoDefault(e, reqDataRow, result);
		}
		return result;
	}

	/**
	 * 设置按钮
	 *
	 * @param pdaHtmlVo - PDA HTML 视图对象
	 */
	private void setButtonComponent(PdaHtmlVo pdaHtmlVo) {
		// Buttons are added only for select_mo_code; any other step gets none.
		String currentStep = pdaHtmlVo.getStepModel().getCurrentStep();

		if ("select_mo_code".equals(currentStep)) {
			// Registers three buttons: a hidden jump to select_wp_code, a visible next, and a
			// hidden jump back to select_mo_code. Later screens reveal them by name.
			pdaHtmlVo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("mas.msg.0049"))
					.setName("select_wp_code").setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep")
					.setSkipToStep("select_wp_code"))
				.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep"))
					.setName("nextButton").setHide("n"))
				.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("mas.msg.0009"))
					.setName("select_mo_code").setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep")
					.setSkipToStep("select_mo_code"));
		}
	}

	/**
	 * 开始
	 *
	 * @param reqDataRow - 请求业务数据行
	 * @param result     - 执行结果数据行
	 */
	private void getPdaHtmlVoByStartStep(DataRow reqDataRow, DataRow result) {
		// wc_code and pl_code are optional. The label-code text field fires on enter and is listed
		// as a clear component, so it is reset.
		FormComponent form = new FormComponentHandler().build().setLabel("")
			.setName(PdaConstants.PDA_FORM)
			.addComponent(new SelectorBoxComponentHandler().build()
				.setLabel(messageHelper.get("column.org_code"))
				.setName("org_code")
				.setDefaultValue(authorityHelper.getDefOrgCode("select"))
				.setSelectorCode("ims_org"))
			.addComponent(new SelectorBoxComponentHandler().build()
				.setLabel(messageHelper.get("column.wc_code"))
				.setName("wc_code")
				.setSelectorCode("bs_wc").setRequire("n"))
			.addComponent(new SelectorBoxComponentHandler().build()
				.setLabel(messageHelper.get("column.pl_code"))
				.setName("pl_code")
				.setRequire("n")
				.setSelectorCode("bs_pl"))
			.addComponent(new SelectorBoxComponentHandler().build()
				.setLabel(messageHelper.get("column.mo_code"))
				.setName("mo_code")
				.setSelectorCode("bs_mo"))
			.addComponent(new TextBoxComponentHandler().build()
				.setLabel(messageHelper.get("mas.msg.0276"))
				.setName("scan_lb_code_find_mo_code")
				.setRequire("n")
				.setTrigger("enter")
				.setFocus("y"))
			.addClearComponent("scan_lb_code_find_mo_code");

		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		String currentStep = "select_mo_code";
		String nextStep = "scan_draw_code";
		String endStep = "select_mo_code";

		pdaHtmlVo.addStep(currentStep, currentStep, nextStep, endStep);
		pdaHtmlVo.setFormComponent(form);

		setButtonComponent(pdaHtmlVo);

		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, reqDataRow);
	}

	/**
	 * 选择工序
	 *
	 * @param reqDataRow - 请求业务数据行
	 * @param result     - 执行结果数据行
	 */
	private void getPdaHtmlVoBySelectWpCode(DataRow reqDataRow, DataRow result) {
		// wp_code is chosen from a selector bound to bs_mo_tpwp_mas. It is not required and is
		// submitted on enter.
		FormComponent form = new FormComponentHandler().build()
			.setName("scanForm").setScanForm("y")
			.addComponent(new SelectorBoxComponentHandler().build()
				.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("wp_code")))
				.setName("wp_code")
				.setSelectorCode("bs_mo_tpwp_mas").setRequire("n")
				.setFocus("y").setTriggerOverride("enter"));

		// This overload of addInfo also passes a field key alongside the label and value.
		InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
			.addInfo(messageHelper.get("column.org_code"), reqDataRow.getString("org_code"), "org_code")
			.addInfo(messageHelper.getColumn("mo_code"), reqDataRow.getString("mo_code"), "mo_code");

		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		String currentStep = "select_wp_code";
		String nextStep = "scan_draw_code";
		String endStep = "select_wp_code";

		pdaHtmlVo.addStep(currentStep, currentStep, nextStep, endStep);
		pdaHtmlVo.setFormComponent(form);
		pdaHtmlVo.addInfoComponent(scanInfoComponent);
		// Reveals the next button and the jump back to MO selection registered on the start
		// screen.
		pdaHtmlVo.addShowButtonComponent("nextButton", "select_mo_code");

		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, reqDataRow);
	}

	/**
	 * 扫描领料单
	 *
	 * @param reqDataRow - 请求业务数据行
	 * @param result     - 执行结果数据行
	 */
	private void getPdaHtmlVoScanDrawCode(DataRow reqDataRow, DataRow result) {
		// A single required draw code field. Pressing enter runs submitNextStep, which posts to
		// the scan_draw_code case.
		FormComponent form = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
			.addComponent(new TextBoxComponentHandler().build()
				.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("draw_code"))).setName("draw_code")
				.setRequire("y").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

		InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
			.addInfo(messageHelper.get("column.org_code"), reqDataRow.getString("org_code"))
			.addInfo(messageHelper.getColumn("mo_code"), reqDataRow.getString("mo_code"));

		// wp_code is optional on the previous screen, so its rows are shown only when a value was
		// chosen.
		if (reqDataRow.existsAndNotEmpty("wp_code")) {
			scanInfoComponent.addInfo(messageHelper.getColumn("wp_code"), reqDataRow.getString("wp_code"), "wp_code")
				.addInfo(messageHelper.getColumn("wp_name"), reqDataRow.getString("wp_name"), "wp_name");
		}

		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		String currentStep = "scan_draw_code";
		String nextStep = "scan_draw_code";
		String endStep = "scan_draw_code";

		pdaHtmlVo.addStep(currentStep, currentStep, nextStep, endStep);
		pdaHtmlVo.setFormComponent(form);
		pdaHtmlVo.addInfoComponent(scanInfoComponent);

		// 添加显示按钮组件
		pdaHtmlVo.addShowButtonComponent("select_wp_code", "select_mo_code");
		// The call before this reveals the jumps back to wp_code and MO selection.
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, reqDataRow);

	}

	/**
	 * 完成
	 *
	 * @param reqDataRow - 请求业务数据行
	 * @param result     - 执行结果数据行
	 */
	private void getPdaHtmlVoByEnd(DataRow reqDataRow, DataRow result) {
		// Rebuilds the same scan form and header as the draw code screen, so the next draw code
		// can be scanned straight away.
		FormComponent form = new FormComponentHandler().build().setName("scanForm").setScanForm("y")
			.addComponent(new TextBoxComponentHandler().build()
				.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("draw_code"))).setName("draw_code")
				.setRequire("y").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));

		InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
			.addInfo(messageHelper.get("column.org_code"), reqDataRow.getString("org_code"))
			.addInfo(messageHelper.getColumn("mo_code"), reqDataRow.getString("mo_code"));

		if (reqDataRow.existsAndNotEmpty("wp_code")) {
			scanInfoComponent.addInfo(messageHelper.getColumn("wp_code"), reqDataRow.getString("wp_code"), "wp_code")
				.addInfo(messageHelper.getColumn("wp_name"), reqDataRow.getString("wp_name"), "wp_name");
		}

		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		String currentStep = "scan_draw_code";
		String nextStep = "scan_draw_code";
		String endStep = "scan_draw_code";

		pdaHtmlVo.addStep(currentStep, currentStep, nextStep, endStep);
		pdaHtmlVo.setFormComponent(form);
		// Unlike the draw code screen, this screen reveals only the jump back to MO selection.
		pdaHtmlVo.addInfoComponent(scanInfoComponent);

		// 添加显示按钮组件
		pdaHtmlVo.addShowButtonComponent("select_mo_code");

		// 上次操作信息
		InfoComponent historyInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
			.setName("historyInfo")
			.addInfo(messageHelper.getColumn("org_code"), reqDataRow.getString("org_code"))
			.addInfo(messageHelper.getColumn("mo_code"), reqDataRow.getString("mo_code"));

		// This block reads draw_wp_code and draw_wp_name, not the wp_code and wp_name keys used in
		// the header above.
		if (reqDataRow.existsAndNotEmpty("draw_wp_code")) {
			historyInfoComponent.addInfo(messageHelper.getColumn("wp_code"), reqDataRow.getString("draw_wp_code"))
				.addInfo(messageHelper.getColumn("wp_name"), reqDataRow.getString("draw_wp_name"));
		}

		// The draw code and draw name are always added, even when the wp rows are left out.
		historyInfoComponent.addInfo(messageHelper.getColumn("draw_code"), reqDataRow.getString("draw_code"))
			.addInfo(messageHelper.getColumn("draw_name"), reqDataRow.getString("draw_name"));
		pdaHtmlVo.addInfoComponent(historyInfoComponent);

		// 操作成功弹出对话框组件
		pdaHtmlVo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
			.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
			.setAfterToolBtnFn("skipToStep").setSkipToStep(currentStep)
			.addClearComponent("draw_code").setCloseTime(2000));

		// The success dialog set above jumps back to scan_draw_code, clears draw_code and has a
		// close time of 2000.
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, reqDataRow);

	}

	/**
	 * Copies the start form's scanned label field into lb_code on the same request row before
	 * delegating. The caller's row is changed in place.
	 */
	public DataRow selectMoByLbCode(DataRow reqDataRow) {
		reqDataRow.setString("lb_code", reqDataRow.getString("scan_lb_code_find_mo_code"));
		return masDrawCheckService.selectMoByLbCode(reqDataRow);
	}
}
