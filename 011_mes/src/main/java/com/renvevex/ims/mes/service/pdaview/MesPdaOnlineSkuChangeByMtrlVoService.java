/*
 * Runs a PDA wizard that changes the SKU of online material LPN stock, picked by material. execute
 * reads the current step from params and calls MesOnlineSkuChangeByMtrlService to query, validate,
 * default and save, then one of the form builders. Each builder sets the last, current, next and
 * return step names on a PdaHtmlVo and converts it into result, so the client's next request names
 * the step to handle. State between steps travels in params: the start form's visible and hidden
 * fields, plus the mnlpntable whose first row the quantity and end screens read. A
 * ClientConfirmException from any step becomes a confirmation view instead of the step's screen.
 */
package com.renvevex.ims.mes.service.pdaview;

import com.renvevex.ims.common.service.mes.onlinelpnmanage.MesOnlineSkuChangeByMtrlService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

public class MesPdaOnlineSkuChangeByMtrlVoService extends BaseService {

	/**
	 * Does every query, check and write of the flow; this class only orders those calls and builds
	 * the screens.
	 */
	@Autowired
	private MesOnlineSkuChangeByMtrlService mesOnlineSkuChangeByMtrlService;
	/**
	 * Turns the stored lpn_mp_stat code into its display name on the quantity and end screens.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;

	/**
	 * Step names not listed here fall to the default branch and return result unchanged. So a new
	 * step needs both a case here and a builder that names it as its next step.
	 */
	public DataRow execute(DataRow params, DataRow result) {
		String currentStep = PdaUtils.getCurrentStep(params);
		try {
			switch (currentStep) {
			case "start":
				getSelectOrgForm(params, result);
				break;
			case "select_org_code":
				// The query is run only to check that any LPN matches the chosen org, bill and
				// material. The rows are not passed on; the detail table loads them itself through
				// its URL.
				DataTable dataTable = mesOnlineSkuChangeByMtrlService.selectMnLpnByMtrlDetail(params).getObject("mnlpntable", DataTable.class);
				// An empty result fails with the no-match message, so the user stays on the
				// selection form.
				BusinessAssertion.isFalse(dataTable.isEmpty(), messageHelper.get("common.no.match.condition.data"));
				getMnLpnDetail(params, result);
				break;
			case "mn_lpn_detail":
				// Validation runs before defaults are set. getInputQtyForm then reads
				// def_change_qty from params, so a default placed there by setDefaultValue shows
				// in the quantity field.
				mesOnlineSkuChangeByMtrlService.checkMtrl(params);
				mesOnlineSkuChangeByMtrlService.setDefaultValue(params);
				getInputQtyForm(params, result);
				break;
			case "input_qty":
				// The check runs before insertDb, so a failed check or a confirm exception stops
				// the step before anything is written.
				mesOnlineSkuChangeByMtrlService.checkBeforeSave(params);
				mesOnlineSkuChangeByMtrlService.insertDb(params);
				getEndForm(params, result);
				break;
			default:
				break;
			}
		} catch (ClientConfirmException e) {
			// Converts the confirmation request into a confirm view built from the same params and
			// result.
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}
		return result;
	}

	/**
	 * Builds the after-save screen: a summary of the last operation and a dialog that leads to the
	 * next screen.
	 */
	private void getEndForm(DataRow params, DataRow result) {
		int billType = params.getInt("bill_type");
		// Needs at least one row in params' mnlpntable. The summary shows that row as it was
		// submitted, not as re-read after the save.
		DataRow dsLpnMn = params.getObject("mnlpntable", DataTable.class).get(0);
		PdaHtmlVo vo = new PdaHtmlVo();
		InfoComponent historyInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
				.setName("historyInfo").addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));
		// Bill type 0 shows mo_code and 1 shows pmn_code; any other value shows neither.
		if (billType == 0) {
			historyInfoComponent.addInfo(messageHelper.getColumn("mo_code"), params.getString("mo_code"));
		} else if (billType == 1) {
			historyInfoComponent.addInfo(messageHelper.getColumn("pmn_code"), params.getString("pmn_code"));
		}
		historyInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"), params.getString("mtrl_code"))
				.addInfo(messageHelper.get("column.after_change_sku_code"), params.getString("after_change_sku_code"))
				.addInfo(messageHelper.get("column.after_change_sku_name"), params.getString("after_change_sku_name"))
				.addInfo(messageHelper.get("wms.msg.0867"), params.getString("change_qty"))
				.addInfo(messageHelper.get("column.remain_qty"),
						NumberUtils.subtract(dsLpnMn.getNumeric("remain_qty"), params.getNumeric("change_qty")))
				.addInfo(messageHelper.get("column.mn_inc"), dsLpnMn.getString("mn_inc"))
				.addInfo(messageHelper.get("column.lotno"), dsLpnMn.getString("lotno"))
				.addInfo(messageHelper.get("column.lpn_mp_stat"),
						columnMapHelper.getColumnValueName("lpn_mp_stat", dsLpnMn.getString("lpn_mp_stat")));
		// ERP order, product and customer are shown only for bill type 0. They come from the
		// hidden start-form fields carried in params.
		if (billType == 0) {
			historyInfoComponent.addInfo(messageHelper.getColumn("erp_mo"), params.getString("erp_mo"));
			historyInfoComponent.addInfo(messageHelper.getColumn("prod_code"), params.getString("prod_code"));
			historyInfoComponent.addInfo(messageHelper.getColumn("cust_code"), params.getString("cust_code"));
		}
		historyInfoComponent.addInfo(messageHelper.get("column.mtrl_name"), params.getString("mtrl_name"))
				.addInfo(messageHelper.get("column.mtrl_desc"), params.getString("mtrl_desc"));
		vo.addInfoComponent(historyInfoComponent);
		// Every step name is input_qty; only the return step leads back to the LPN detail.
		String lastStep = "input_qty";
		String currentStep = "input_qty";
		String nextStep = "input_qty";
		String returnStep = "mn_lpn_detail";
		vo.addStep(lastStep, currentStep, nextStep, returnStep);
		// Re-queries with the same params after the save. If any LPN still matches, the dialog
		// jumps back to the detail table to change more; otherwise it goes back to the selection
		// form.
		DataRow mtrlDetail = mesOnlineSkuChangeByMtrlService.selectMnLpnByMtrlDetail(params);
		DataTable mnLpnTable = mtrlDetail.getObject("mnlpntable", DataTable.class);
		String toStep = "";
		if (mnLpnTable.size() > 0) {
			toStep = "mn_lpn_detail";
		} else {
			toStep = "select_org_code";
		}
		// The dialog uses the skipToStep action to move to toStep, with a close time of 2000.
		vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
				.setMessage(messageHelper.getAsFormat("common.ui.pda.operatesuccess", new Object[] {}))
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep(toStep)
				.setCloseTime(2000));
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Builds the quantity screen for the first LPN row in params, with a summary of the selection.
	 */
	private void getInputQtyForm(DataRow params, DataRow result) {
		int billType = params.getInt("bill_type");
		DataRow dsMnLpn = params.getObject("mnlpntable", DataTable.class).get(0);
		FormComponent formComponent = new FormComponentHandler().build();
		formComponent.setBaseData("form", "", "scanForm");
		formComponent.setScanForm("y");
		// change_qty is required and focused. Pressing Enter submits the next step, which is
		// input_qty, so execute validates and saves it.
		InputComponent scanInput = new NumberComponentHandler().build()
				.setBaseDataOverride("number", messageHelper.getAsFormat("mes.msg.0458", new Object[] {}), "change_qty")
				.setRequire("y").setFocus("y").setDefaultValue(params.getObject("def_change_qty")).setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep");
		scanInput.setKeyBoard("y");
		formComponent.addComponent(scanInput);
		InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"));
		// Unlike getEndForm, any bill type other than 0 shows pmn_code here.
		if (billType == 0) {
			scanInfoComponent.addInfo(messageHelper.getColumn("mo_code"), params.getString("mo_code"));
		} else {
			scanInfoComponent.addInfo(messageHelper.getColumn("pmn_code"), params.getString("pmn_code"));
		}
		scanInfoComponent.addInfo(messageHelper.getColumn("mtrl_code"), params.getString("mtrl_code"))
				.addInfo(messageHelper.get("column.after_change_sku_code"), params.getString("after_change_sku_code"))
				.addInfo(messageHelper.get("column.after_change_sku_name"), params.getString("after_change_sku_name"))
				.addInfo(messageHelper.get("column.remain_qty"), dsMnLpn.getString("remain_qty"))
				.addInfo(messageHelper.get("column.mn_inc"), dsMnLpn.getString("mn_inc"))
				.addInfo(messageHelper.get("column.lotno"), dsMnLpn.getString("lotno"))
				.addInfo(messageHelper.get("column.lpn_mp_stat"),
						columnMapHelper.getColumnValueName("lpn_mp_stat", dsMnLpn.getString("lpn_mp_stat")));
		if (billType == 0) {
			scanInfoComponent.addInfo(messageHelper.getColumn("erp_mo"), params.getString("erp_mo"));
			scanInfoComponent.addInfo(messageHelper.getColumn("prod_code"), params.getString("prod_code"));
			scanInfoComponent.addInfo(messageHelper.getColumn("cust_code"), params.getString("cust_code"));
		}
		scanInfoComponent.addInfo(messageHelper.get("column.mtrl_name"), params.getString("mtrl_name"));
		scanInfoComponent.addInfo(messageHelper.get("column.mtrl_desc"), params.getString("mtrl_desc"));
		PdaHtmlVo vo = new PdaHtmlVo();
		String lastStep = "mn_lpn_detail";
		String currentStep = "input_qty";
		String nextStep = "input_qty";
		String returnStep = "mn_lpn_detail";
		vo.addStep(lastStep, currentStep, nextStep, returnStep);
		vo.addInfoComponent(scanInfoComponent);
		vo.setFormComponent(formComponent);
		// Only the return button is shown, which goes back to mn_lpn_detail. Submitting is done
		// through the Enter trigger on the field.
		vo.addShowButtonComponent(new String[] { "returnButton" });
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Builds the LPN list for the current selection. The table loads its rows from the given URL
	 * rather than from result.
	 */
	private void getMnLpnDetail(DataRow params, DataRow result) {
		TableComponent smdRecTableComponent = new TableComponentHandler().build();
		smdRecTableComponent.setBaseData("table", null, "mnlpntable");
		// Each column is registered with the flag "n"; the rows must supply these keys for the
		// columns to fill.
		smdRecTableComponent.addColModel("remain_qty", "n", null, null);
		smdRecTableComponent.addColModel("lotno", "n", null, null);
		smdRecTableComponent.addColModel("sku_code", "n", null, null);
		smdRecTableComponent.addColModel("lpn_mp_stat", "n", null, null);
		smdRecTableComponent.addColModel("mn_out_date", "n", null, null);
		smdRecTableComponent.setUrl("/mes/mesOnlineLpnManage/pdaOnlineSkuChange/byMtrl/selectDetail");
		PdaHtmlVo vo = new PdaHtmlVo();
		String lastStep = "select_org_code";
		String nextStep = "input_qty";
		String currentStep = "mn_lpn_detail";
		String returnStep = "select_org_code";
		vo.addStep(lastStep, currentStep, nextStep, returnStep);
		vo.addTableComponent(smdRecTableComponent);
		// These buttons were defined, hidden, on the start form; here they are shown by name.
		vo.addShowButtonComponent(new String[] { "nextButton", "refreshButton", "selectSkuButton"});
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Builds the first screen: organization, bill type, order, material and target SKU. Hidden
	 * fields carry names and ERP data through params to the later summaries.
	 */
	private void getSelectOrgForm(DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("selectOrgForm")
				.addComponent(
						new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code"))
								.setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select"))
								.setSelectorCode("ims_org"))
				.addComponent(new ComboxComponentHandler().build()
						.setLabel(messageHelper.getColumn("bill_type")).setName("bill_type")
						.addParams(0, messageHelper.get("mes.msg.0101"), "y")
						.addParams(1, messageHelper.get("mes.msg.0102")).setValueType("n").setDefaultValue(0))
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.getColumn("mo_code")).setName("mo_code")
						.setSelectorCode("online_sku_change_by_lpn_mo_code"))
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.getColumn("pmn_code")).setName("pmn_code")
						.setSelectorCode("online_sku_change_by_lpn_pmn_code").setRequire("n").setHide("y"))
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.getColumn("mtrl_code")).setName("mtrl_code")
						.setSelectorCode("online_sku_change_by_lpn_mtrl_code"))
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.get("column.after_change_sku_code")).setName("after_change_sku_code")
						.setSelectorCode("online_sku_change_by_lpn_bs_mtrl_sku_hd"))
				.addComponent(
						new TextBoxComponentHandler().build().setName("include_pos").setHide("y").setRequire("n").setValueType("n"))
				.addComponent(new TextBoxComponentHandler().build().setName("erp_mo").setHide("y").setRequire("n"))
				.addComponent(new TextBoxComponentHandler().build().setName("prod_code").setHide("y").setRequire("n"))
				.addComponent(new TextBoxComponentHandler().build().setName("cust_code").setHide("y").setRequire("n"))
				.addComponent(new TextBoxComponentHandler().build().setName("pl_code").setHide("y").setRequire("n"))
				.addComponent(new TextBoxComponentHandler().build().setName("mtrl_name").setHide("y").setRequire("n"))
				.addComponent(new TextBoxComponentHandler().build().setName("mtrl_name").setHide("y").setRequire("n"))
				.addComponent(new TextBoxComponentHandler().build().setName("mtrl_desc").setHide("y").setRequire("n"))
				.addComponent(new TextBoxComponentHandler().build().setName("mg_type").setHide("y").setRequire("n").setValueType("n"))
				.addComponent(new TextBoxComponentHandler().build().setName("after_change_sku_name").setHide("y").setRequire("n"));
		// The current step is select_org_code, so submitting this form reaches execute's
		// select_org_code case, which queries and opens the detail table.
		PdaHtmlVo vo = new PdaHtmlVo();
		String lastStep = "select_org_code";
		String currentStep = "select_org_code";
		String nextStep = "mn_lpn_detail";
		String returnStep = "select_org_code";
		vo.addStep(lastStep, currentStep, nextStep, returnStep);
		vo.setFormComponent(formComponent);
		// All navigation buttons are built here, and only the next button is visible. The
		// select-SKU button jumps back to select_org_code when clicked; the later screens reveal
		// the others by name.
		vo.addButtonComponent(new ButtonComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"))
				.addButtonComponent(new ButtonComponentHandler().build()
						.setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
				.addButtonComponent(new ButtonComponentHandler().build()
						.setLabel(messageHelper.get("common.ui.pda.refresh")).setName("refreshButton").setHide("y"))
				.addButtonComponent(
						new ButtonComponentHandler().build().setLabel(messageHelper.get("wms.msg.0853"))
								.setName("selectSkuButton").setHide("y").setTrigger("click")
								.setAfterToolBtnFn("skipToStep").setSkipToStep("select_org_code"))
				.addButtonComponent(new ButtonComponentHandler().build()
						.setLabel(messageHelper.get("common.ui.pda.return"))
						.setName("returnButton").setHide("y"));
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

}
