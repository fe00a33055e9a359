/*
 * Drives a handheld-terminal workflow for on-site repair reports. The operator selects an org and
 * a fault item, scans an asset code, and then either assigns the repair or records its result.
 * `execute` routes each request by its step name to a form builder, and calls
 * `EamSceneRepairService` to check the scanned code and to generate the assignment or
 * repair-result record. The org parameter `bsp120`, read through `BsOrgPrmService`, decides which
 * of the two follow-up forms is offered. After either form is saved, a summary view sends the
 * operator back to scanning for the same fault item.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.common.service.eam.billmanage.EamSceneRepairService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DateComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.IntComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

public class EamPdaSceneRepairVoService extends BaseService {
	/**
	 * These constants serve both as the `switch` labels in `execute` and as the step names given
	 * to `addStep`, so changing a value changes both sides together.
	 */
	public static final String SELECT_FAULT_ITEM = "select_fault_item";
	public static final String SCANNER_LPN = "scanner_lpn";
	public static final String ASSIGN = "assign";
	public static final String REPAIR_RESULT = "repair_result";

	@Autowired
	private EamSceneRepairService eamSceneRepairService;

	@Autowired
	private ColumnMapHelper columnMapHelper;

	@Autowired
	private BsOrgPrmService bsOrgPrmService;

	/**
	 * Returns the same `result` row, filled by the builders called for the step; a step matching
	 * no case returns it unchanged.
	 */
	public DataRow execute(Params params, DataRow result) {
		String currentStep = PdaUtils.getCurrentStep(params);

		switch (currentStep) {
		case "start":
			this.getSelectFaultItemForm(params, result);
			break;
		case SELECT_FAULT_ITEM:
			this.getScannerLpnForm(params, result);
			break;
		case SCANNER_LPN:
			//检查并读取数据
			eamSceneRepairService.checkLpn(params, result);

			// The org parameter is stored in `params` as `bsOrgPrmValue` because both form
			// builders below read it from there rather than taking it as an argument.
			int bsOrgPrmValue = bsOrgPrmService.getInt(params.getString("org_code"), "bsp120", false);
			params.setInt("bsOrgPrmValue", bsOrgPrmValue);

			//获取指派参数行
			this.getAssignForm(params, result);
			//获取维修结果参数行
			this.getRepairResultForm(params, result);

			break;
		case ASSIGN:
			// The org parameter is read again here rather than taken from the request, then stored
			// under the same key before the save check uses `params`.
			bsOrgPrmValue = bsOrgPrmService.getInt(params.getString("org_code"), "bsp120", false);
			params.setInt("bsOrgPrmValue", bsOrgPrmValue);

			//保存前检查
			eamSceneRepairService.checkBeforeSave(params, result);

			//生成EamRp4Assign申请单
			eamSceneRepairService.generalEamRp4Assign(params, result);

			this.getEndForm(params, result);

			break;
		case REPAIR_RESULT:
			bsOrgPrmValue = bsOrgPrmService.getInt(params.getString("org_code"), "bsp120", false);
			params.setInt("bsOrgPrmValue", bsOrgPrmValue);

			//保存前检查
			eamSceneRepairService.checkBeforeSave(params, result);

			//生成EamRp4RepairResult申请单
			eamSceneRepairService.generalEamRp4RepairResult(params, result);

			this.getEndForm(params, result);

			break;
		}

		return result;
	}

	/**
	 * Builds the summary shown after a save: fault details, the asset code, the record code, and
	 * the repair result and status shown by display name. A dialog then returns the operator to
	 * scanning.
	 */
	private void getEndForm(Params params, DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();

		InfoComponent historyInfoComponent = new InfosComponentHandler()
			.build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
			.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "orgCode")
			.addInfo(messageHelper.get("column.fault_item_code"), params.getString("fault_item_code"), "faultItemCode")
			.addInfo(messageHelper.get("column.fault_item_desc"), params.getString("fault_item_desc"), "faultItemDesc")
			.addInfo(messageHelper.get("column.fault_rk"), params.getString("fault_rk"), "faultRk");
		// A `tag` of 1 labels `eam_code` as a device code and 2 labels it as a measuring-tool
		// code; any other value, including 3, labels it as a spare code.
		if (params.getInt("tag") == 1) {
			historyInfoComponent.addInfo(messageHelper.get("column.dev_code"), params.getString("eam_code"), "eamCode");
		} else if (params.getInt("tag") == 2) {
			historyInfoComponent.addInfo(messageHelper.get("column.mtool_code"), params.getString("eam_code"), "eamCode");
		} else {
			historyInfoComponent.addInfo(messageHelper.get("column.spare_code"), params.getString("eam_code"), "eamCode");
		}
		historyInfoComponent.addInfo(messageHelper.get("column.rp_code"), params.getString("arp_code"), "arpCode")
			.addInfo(
					messageHelper.get("column.rp_rs"),
					columnMapHelper.getColumnValueName("rp_rs", params.getInt("rp_rs")),
				"rpRs"
			)
			.addInfo(
					messageHelper.get("column.rp_stat"),
					columnMapHelper.getColumnValueName("rp_stat", params.getInt("rp_stat")),
				"rpStat"
			);

		vo.addInfoComponent(historyInfoComponent);
		// Current and next are both `scanner_lpn`, so the operator can scan another asset under
		// the same fault item; return goes to fault-item selection.
		vo.addStep(SELECT_FAULT_ITEM, SCANNER_LPN, SCANNER_LPN, SELECT_FAULT_ITEM);

		// For a status other than 6, the dialog shows message `eam.msg.0274` formatted with
		// `arp_code`. For status 6 it shows the generic success message. Both dialogs jump to
		// `scanner_lpn` and close after 2000.
		if (params.getInt("rp_stat") != 6) {

			vo.setDialogComponent(
					new ScanTipComponentHandler()
							.build()
							.setTag("scanTip")
							.setMessage(messageHelper.getAsFormat("eam.msg.0274", params.getString("arp_code")))
							.setAfterToolBtnFn("skipToStep")
							.setSkipToStep(SCANNER_LPN)
							.setCloseTime(2000)
			);
		} else {

			vo.setDialogComponent(
					new ScanTipComponentHandler()
							.build()
							.setTag("scanTip")
							.setMessage(messageHelper.getAsFormat("common.ui.pda.operatesuccess"))
							.setAfterToolBtnFn("skipToStep")
							.setSkipToStep(SCANNER_LPN)
							.setCloseTime(2000)
			);
		}

		PdaUtils.convertToStepVueJsonObj(result, vo, SCANNER_LPN, params);

	}

	/**
	 * Builds the assignment form only when `isContainsAssign` accepts the stored org parameter.
	 * Its fields are a receiving user, a priority, a planned begin and end, and a note.
	 */
	private void getAssignForm(Params params, DataRow result) {
		if (!eamSceneRepairService.isContainsAssign(params.getInt("bsOrgPrmValue"))) {
			return;
		}

		FormComponent formComponent = new FormComponentHandler()
				.build().setLabel("").setName("assignForm")
				.addComponent(new SelectorBoxComponentHandler()
						.build().setLabel(messageHelper.get("column.rp_rev_user")).setName("rp_rev_user")
						.setSelectorCode("ims_user")
				)
				.addComponent(new SpanComponentHandler()
						.build().setLabel(messageHelper.get("eam.msg.0092")).setName("rp_rev_username")
						.setRequire("n")
				)
				.addComponent(new ComboxComponentHandler()
						.build().setLabel(messageHelper.get("column.pir")).setName("pir")
						.addParams(0, columnMapHelper.getColumnValueName("pir", 0), "y")
						.addParams(1, columnMapHelper.getColumnValueName("pir", 1))
						.addParams(2, columnMapHelper.getColumnValueName("pir", 2))
						.addParams(3, columnMapHelper.getColumnValueName("pir", 3))
						.addParams(4, columnMapHelper.getColumnValueName("pir", 4))
						.setValueType("n")
				)
				.addComponent(new DateComponentHandler()
						.build().setLabel(messageHelper.get("column.rp_pbdate")).setName("rp_pbdate")
						.setDefaultValue(DateTimeUtils.addMinutes(masterDaoHelper.getServerDateTime(), 3))
						.setValueType("d").setDateType("datetime").setRequire("y")
				)
				.addComponent(new DateComponentHandler()
						.build().setLabel(messageHelper.get("column.rp_pedate")).setName("rp_pedate")
						.setValueType("d").setRequire("y")
				)
				.addComponent(new TextBoxComponentHandler()
						.build().setLabel(messageHelper.get("column.assign_desc")).setName("assign_desc")
						.setRequire("n")
				);

		PdaHtmlVo vo = new PdaHtmlVo();
		vo.addStep(SCANNER_LPN, ASSIGN, ASSIGN, SCANNER_LPN);

		vo.setFormComponent(formComponent);
		vo.addInfoComponent(getScanInfo4AfterScannerLpn(params, result));
		// These buttons are declared hidden in the fault-item view; naming them here shows next,
		// last and the jump back to fault-item selection on this step.
		vo.addShowButtonComponent("nextButton", "lastButton", "selectFaultItemBtn");

		PdaUtils.convertToStepVueJsonObj(result, vo, ASSIGN, params);
	}

	/**
	 * 扫描条码成功后, 构造扫描信息
	 */
	private InfoComponent getScanInfo4AfterScannerLpn(Params inParms, DataRow result) {
		// The column keys are read from `params`, so labels and value lookups follow whichever
		// asset kind the scan resolved to. Type and status go through `columnMapHelper` using that
		// same column key to get display names.
		InfoComponent scanInfoComponent = new AppendInfosComponentHandler()
				.build().setLabel("").setName("scanInfo")
				.addInfo(messageHelper.getColumn(inParms.getString("eam_code_column")), inParms.getString("eam_code"))
				.addInfo(messageHelper.getColumn(inParms.getString("eam_name_column")), inParms.getString("eam_name"))
				.addInfo(messageHelper.getColumn(inParms.getString("eam_type_column")), columnMapHelper.getColumnValueName(inParms.getString("eam_type_column"), inParms.getString("eam_type")))
				.addInfo(messageHelper.getColumn(inParms.getString("eam_stat_column")), columnMapHelper.getColumnValueName(inParms.getString("eam_stat_column"), inParms.getString("eam_stat")));
		return scanInfoComponent;
	}

	/**
	 * This form is the complement of the assign form: it is built only when `isContainsAssign`
	 * rejects the org parameter. Stop times and cost default to 0.
	 */
	private void getRepairResultForm(Params params, DataRow result) {
		int bsOrgPrmValue = params.getInt("bsOrgPrmValue");
		if (eamSceneRepairService.isContainsAssign(bsOrgPrmValue)) {
			return;
		}

		FormComponent formComponent = new FormComponentHandler()
				.build().setLabel("").setName("repairResultForm")
				.addComponent(new TextBoxComponentHandler()
						.build().setLabel(messageHelper.get("column.fault_case")).setName("fault_case")
				)
				.addComponent(new TextBoxComponentHandler()
						.build().setLabel(messageHelper.get("column.solve_method")).setName("solve_method")
				)
				.addComponent(new IntComponentHandler()
						.build().setLabel(messageHelper.get("column.stop_ts")).setName("stop_ts")
						.setValueType("n").setDefaultValue(0)
				)
				.addComponent(new IntComponentHandler()
						.build().setLabel(messageHelper.get("column.stop_pts")).setName("stop_pts")
						.setValueType("n").setDefaultValue(0)
				)
				.addComponent(new NumberComponentHandler()
						.build().setLabel(messageHelper.get("column.wh_cost")).setName("wh_cost")
						.setValueType("n").setDefaultValue(0)
				)
				.addComponent(new SelectorBoxComponentHandler()
						.build().setLabel(messageHelper.get("column.currency_code")).setName("currency_code")
						.setSelectorCode("bs_currency")
						.setRequire("n")
				)
				.addComponent(new ComboxComponentHandler()
						.build().setLabel(messageHelper.get("column.rp_rs")).setName("rp_rs")
						.addParams(0, columnMapHelper.getColumnValueName("rp_rs", 0))
						.addParams(1, columnMapHelper.getColumnValueName("rp_rs", 1))
						.addParams(2, columnMapHelper.getColumnValueName("rp_rs", 2))
						.addParams(3, columnMapHelper.getColumnValueName("rp_rs", 3))
						.setValueType("n")
				)
			;

		// The score and comment fields are added only when `isContainsScore` accepts the same org
		// parameter, so the form varies with that setting.
		if (eamSceneRepairService.isContainsScore(bsOrgPrmValue)) {
			formComponent.addComponent(new IntComponentHandler()
							.build().setLabel(messageHelper.get("column.end_score")).setName("end_score")
							.setValueType("n").setDefaultValue(0)
					)
					.addComponent(new TextBoxComponentHandler()
							.build().setLabel(messageHelper.get("column.end_comment")).setName("end_comment")
							.setRequire("n")
					);
		}

		PdaHtmlVo vo = new PdaHtmlVo();
		vo.addStep(SCANNER_LPN, REPAIR_RESULT, REPAIR_RESULT, SCANNER_LPN);

		vo.setFormComponent(formComponent);
		vo.addInfoComponent(getScanInfo4AfterScannerLpn(params, result));
		vo.addShowButtonComponent("nextButton", "lastButton", "selectFaultItemBtn");

		PdaUtils.convertToStepVueJsonObj(result, vo, REPAIR_RESULT, params);
	}

	private void getScannerLpnForm(Params params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler()
				.build().setLabel("").setName("scannerLpnForm").setScanForm("y")
				.addComponent(new TextBoxComponentHandler()
						.build().setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("eam.msg.0267"))).setName("eam_code")
						.setFocus("y")
						.setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep")
				);

		// Shows the choices made in the previous step as read-only rows. The influence grade
		// number is turned into its display name.
		InfoComponent scanInfoComponent = new InfosComponentHandler()
				.build().setLabel("").setName("scanInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
				.addInfo(messageHelper.get("column.fault_type_code"), params.getString("fault_type_code"))
				.addInfo(messageHelper.get("column.fault_type_name"), params.getString("fault_type_name"))
				.addInfo(messageHelper.get("column.fault_item_code"), params.getString("fault_item_code"))
				.addInfo(messageHelper.get("column.fault_item_desc"), params.getString("fault_item_desc"))
				.addInfo(messageHelper.get("column.fault_rk"), params.getString("fault_rk"))
				.addInfo(messageHelper.get("column.influence_grade"), columnMapHelper.getColumnValueName(
						"influence_grade", params.getInt("influence_grade")
				));

		PdaHtmlVo vo = new PdaHtmlVo();
		vo.addStep(SELECT_FAULT_ITEM, SCANNER_LPN, SCANNER_LPN, SELECT_FAULT_ITEM);

		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		// Only the jump-back button is revealed here, so the operator can change the fault item
		// before scanning.
		vo.addShowButtonComponent("selectFaultItemBtn");

		PdaUtils.convertToStepVueJsonObj(result, vo, SCANNER_LPN, params);
	}

	private void getSelectFaultItemForm(Params params, DataRow result) {
		// The fault type name and fault item description are display-only spans next to their
		// selectors, and are not required.
		FormComponent formComponent = new FormComponentHandler()
				.build().setLabel("").setName("selectFaultItemForm")
				.addComponent(new SelectorBoxComponentHandler()
						.build().setLabel(messageHelper.get("column.org_code")).setName("org_code")
						.setDefaultValue(authorityHelper.getDefOrgCode("select"))
						.setSelectorCode("ims_org")
				)
				.addComponent(new SelectorBoxComponentHandler()
						.build().setLabel(messageHelper.get("column.fault_type_code")).setName("fault_type_code")
						.setSelectorCode("bs_fault_type"))
				.addComponent(new SpanComponentHandler()
						.build().setLabel(messageHelper.get("column.fault_type_name")).setName("fault_type_name")
						.setRequire("n")
				)
				.addComponent(new SelectorBoxComponentHandler()
						.build().setLabel(messageHelper.get("column.fault_item_code")).setName("fault_item_code")
						.setSelectorCode("bs_fault_item")
				)
				.addComponent(new SpanComponentHandler()
						.build().setLabel(messageHelper.get("column.fault_item_desc")).setName("fault_item_desc")
						.setRequire("n")
				)
				.addComponent(new TextBoxComponentHandler()
						.build().setLabel(messageHelper.get("column.fault_rk")).setName("fault_rk")
						.setRequire("n")
				)
				.addComponent(new ComboxComponentHandler()
						.build().setLabel(messageHelper.get("column.influence_grade")).setName("influence_grade")
						.addParams(1, columnMapHelper.getColumnValueName("influence_grade", 1), "y")
						.addParams(2, columnMapHelper.getColumnValueName("influence_grade", 2))
						.addParams(3, columnMapHelper.getColumnValueName("influence_grade", 3))
						.setValueType("n")
				)
			;

		PdaHtmlVo vo = new PdaHtmlVo();
		// This is the first step: last, current and return are all `select_fault_item`, and next
		// is `scanner_lpn`.
		vo.addStep(SELECT_FAULT_ITEM, SELECT_FAULT_ITEM, SCANNER_LPN, SELECT_FAULT_ITEM);

		vo.setFormComponent(formComponent);
		// All three buttons used by later steps are declared here. The jump-back button starts
		// hidden and, when clicked, skips to `select_fault_item`; later steps reveal it by name.
		vo.addButtonComponent(new ButtonComponentHandler()
						.build().setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y")
				)
				.addButtonComponent(new ButtonComponentHandler()
						.build().setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n")
				)
				.addButtonComponent(new ButtonComponentHandler()
						.build().setLabel(messageHelper.get("eam.msg.0268")).setName("selectFaultItemBtn").setHide("y")
						.setTrigger("click")
						.setAfterToolBtnFn("skipToStep").setSkipToStep(SELECT_FAULT_ITEM)
				)
			;

		PdaUtils.convertToStepVueJsonObj(result, vo, SELECT_FAULT_ITEM, params);
	}

}
