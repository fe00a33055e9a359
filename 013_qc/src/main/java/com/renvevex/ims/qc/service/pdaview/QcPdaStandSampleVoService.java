/*
 * Runs a step-by-step handheld (PDA) screen flow that records sample quantities per LPN against a
 * selection of org and cl_code. qcPdaStandSample reads the current step from params, runs the
 * matching QcStandSampleService checks or save, and then calls a private builder. Each builder
 * fills a PdaHtmlVo with form, info, table and button components, sets its step links, and writes
 * it into result through PdaUtils.convertToStepVueJsonObj. The screens run start, then
 * select_bill, then scan_lpn (optionally through select_cl_lpn_list), then input_sample_qty, then
 * back to scan_lpn. Values are carried between requests only in params, and every builder reads
 * its display values from there.
 */
package com.renvevex.ims.qc.service.pdaview;

import com.renvevex.ims.common.service.qc.qcothermanage.QcStandSampleService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.ButtonComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.IntComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

public class QcPdaStandSampleVoService extends BaseService {

	/**
	 * Provides the checks, the sample-sum lookup and the insert; the screen builders below never
	 * touch it except getEndForm, which calls getSamQtySum.
	 */
	@Autowired
	private QcStandSampleService qcStandSampleService;

	/**
	 * Handles one request: picks a branch from the step name and leaves the built screen in
	 * result. A step matching no case leaves result as it was passed in.
	 */
	public DataRow qcPdaStandSample(DataRow params, DataRow result) {
		String currentStep = PdaUtils.getCurrentStep(params);
		try {
			switch (currentStep) {
			case "start":
				getPdaSampleVoByStartStep(params, result);
				break;
			case "select_bill":
				// Runs before the form is built, because getPdaSampleForm shows sam_qty_sum read
				// from params after this call.
				qcStandSampleService.getSamQtySum(params);
				getPdaSampleForm(params, result);
				break;
			case "select_stand_lpn_detail":
				qcStandSampleService.checkParams(params);
				selectStandLpnDetail(params, result);
				break;
			case "scan_lpn":
				qcStandSampleService.checkLpn(params);
				// With is_list set to "y", the scan leads to the LPN list table; otherwise it goes
				// straight toward quantity input.
				if ("y".equals(params.getString("is_list"))) {
					getSelectClLpnListForm(params, result);
				} else {
					// The reload flag is read from params after checkStepReload, so that call
					// decides whether the confirmation prompt below is skipped.
					qcStandSampleService.checkStepReload(params);
					if ("y".equals(params.getString("reload"))) {
						getInputSampleQtyForm(params, result);
					} else if (params.notExists("confirm")
							|| "n".equals(params.getString("confirm"))) {
						// Throwing here ends the request before any form is built; the catch below
						// turns it into a prompt. The next submit, carrying confirm with any value
						// other than "n", reaches the else branch and the input form.
						throw new ClientConfirmException("confirm", messageHelper
								.getAsFormat("qc.msg.0107", new Object[] { params.getString("lpn") }));
					} else {
						getInputSampleQtyForm(params, result);
					}
				}
				break;
			// Uses the same reload and confirm sequence as the non-list scan_lpn path, so the same
			// prompt appears when leaving the list.
			case "select_cl_lpn_list":
				qcStandSampleService.checkStepReload(params);
				if ("y".equals(params.getString("reload"))) {
					getInputSampleQtyForm(params, result);
				} else if (params.notExists("confirm")
						|| "n".equals(params.getString("confirm"))) {
					throw new ClientConfirmException("confirm", messageHelper
							.getAsFormat("qc.msg.0107", new Object[] { params.getString("lpn") }));
				} else {
					getInputSampleQtyForm(params, result);
				}
				break;
			case "input_sample_qty":
				// The check runs before insertDb, so a failing check stops the request before
				// anything is saved.
				qcStandSampleService.checkBeforeSave(params);
				qcStandSampleService.insertDb(params);
				getEndForm(params, result);
				break;
			}
		} catch (ClientConfirmException e1) {
			// The confirm response is returned in place of result, so a prompt replaces whatever
			// screen would have been built.
			return PdaUtils.convertToConfirmVoDefault(e1, params, result);
		}
		return result;
	}
	
	/**
	 * Builds the table of LPN rows, loaded from the selectStandQcClLpnTable URL. org_code,
	 * cl_code, sam_user and sam_date take "y" and the count and LPN columns take "n" in
	 * addColModel.
	 */
	private void getSelectClLpnListForm(DataRow params, DataRow result) {
		TableComponent smdRecTableComponent = new TableComponentHandler().build();
		smdRecTableComponent.setBaseData("table", null, "qccllpndatatable");
		smdRecTableComponent.addColModel("org_code", "y", null, null);
		smdRecTableComponent.addColModel("cl_code", "y", null, null);
		smdRecTableComponent.addColModel("seq", "n", null, null);
		smdRecTableComponent.addColModel("lpn", "n", null, null);
		smdRecTableComponent.addColModel("init_lqty", "n", null, null);
		smdRecTableComponent.addColModel("lpn_qty", "n", null, null);
		smdRecTableComponent.addColModel("sam_qty", "n", null, null);
		smdRecTableComponent.addColModel("sam_user", "y", null, null);
		smdRecTableComponent.addColModel("sam_date", "y", null, null);
		smdRecTableComponent.setUrl("/qc/qcOtherManager/selectStandQcClLpnTable");
		PdaHtmlVo vo = new PdaHtmlVo();
		String lastStep = "scan_lpn";
		String currentStep = "select_cl_lpn_list";
		String returnStep = "select_bill";
		// The arguments go in the order last, current, next, return, as the local names show. Next
		// is the list step itself, so "next" stays on the list while "last" goes back to scan_lpn.
		vo.addStep(lastStep, currentStep, currentStep, returnStep);
		vo.addTableComponent(smdRecTableComponent);
		vo.addShowButtonComponent(new String[] { "lastButton", "nextButton", "returnButton" });
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	
	/**
	 * Builds the screen shown after a save: a summary of the saved sample from params, plus the
	 * running sample total, with a success dialog that leads back to scanning.
	 */
	private void getEndForm(DataRow params, DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();
		InfoComponent historyInfoComponent = new InfosComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getObject("org_code"))
				.addInfo(messageHelper.get("column.cl_code"), params.getObject("cl_code"))
				.addInfo(messageHelper.get("column.mtrl_code"), params.getObject("mtrl_code"))
				.addInfo(messageHelper.get("column.mtrl_name"), params.getObject("mtrl_name"))
				.addInfo(messageHelper.get("column.mtrl_desc"), params.getObject("mtrl_desc"))
				.addInfo(messageHelper.get("column.lpn"), params.getObject("tspl_lpn"))
				.addInfo(messageHelper.get("column.qty"), params.getObject("qc_cl_lpn_lpn_qty"))
				.addInfo(messageHelper.get("column.sam_qty"), params.getNumeric("sam_qty"));
		// Called after insertDb has already run in the caller, so the sam_qty_sum shown below is
		// read after the save.
		qcStandSampleService.getSamQtySum(params);
		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
				.addInfo(messageHelper.get("qc.msg.0104"), params.getObject("sam_qty_sum"), "sam_qty_sum");

		String lastStep = "input_sample_qty";
		// The current step is set back to scan_lpn, not input_sample_qty, so the operator can scan
		// the next LPN at once.
		String currentStep = "scan_lpn";
		String nextStep = "input_sample_qty";
		String returnStep = "select_bill";
		vo.addStep(lastStep, currentStep, nextStep, returnStep);
		// The success dialog closes after a close time of 2000 and then skips to scan_lpn,
		// matching the current step set above.
		vo.setDialogComponent(
				new ScanTipComponentHandler().build().setTag("scanTip").setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
						.setAfterToolBtnFn("skipToStep").setSkipToStep("scan_lpn").setCloseTime(2000));

		vo.addInfoComponent(historyInfoComponent);
		vo.addInfoComponent(scanInfoComponent);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Builds a read-only table of LPN sample records for the selected item, loaded from the
	 * selectStandLpnDetail URL. Only the return button is shown, since the step is its own last
	 * and next.
	 */
	private void selectStandLpnDetail(DataRow params, DataRow result) {
		TableComponent smdRecTableComponent = new TableComponentHandler().build();
		smdRecTableComponent.setBaseData("table", null, "qccllpntable");
		smdRecTableComponent.addColModel("lpn", "n", null, null);
		smdRecTableComponent.addColModel("sam_qty", "n", null, null);
		smdRecTableComponent.addColModel("sam_date", "n", null, null);
		smdRecTableComponent.addColModel("sam_user", "n", null, null);
		smdRecTableComponent.setUrl("/qc/qcOtherManager/selectStandLpnDetail");
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_stand_lpn_detail";
		String returnStep = "select_bill";
		vo.addStep(currentStep, currentStep, currentStep, returnStep);
		vo.addTableComponent(smdRecTableComponent);
		vo.addShowButtonComponent(new String[] { "returnButton" });
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Builds the quantity entry screen. The integer field sam_qty is required and submits on
	 * enter, and the info lines show tspl_lpn and lpn_qty_sam_qty from params.
	 */
	private void getInputSampleQtyForm(DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build();
		formComponent.setBaseData("form", "", "inputQtyForm");
		formComponent.setScanForm("y");
		InputComponent scanInput = new IntComponentHandler().build()
				.setBaseDataOverride("number",
						messageHelper.getAsFormat("common.ui.pda.pleaseinput",
								new Object[] { messageHelper.get("column.sam_qty") }),
						"sam_qty")
				.setRequire("y").setFocus("y").setTriggerOverride("enter")
				.setAfterToolBtnFnOverride("submitNextStep");
		// Sets the keyboard flag on the quantity input.
		scanInput.setKeyBoard("y");
		formComponent.addComponent(scanInput);

		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
				.addInfo(messageHelper.get("column.lpn"), params.getObject("tspl_lpn"))
				.addInfo(messageHelper.get("column.qty"), params.getObject("lpn_qty_sam_qty"));

		PdaHtmlVo vo = new PdaHtmlVo();
		// The previous step is read from params, so "last" returns to whichever screen led here.
		// From the list it gives addStep(select_cl_lpn_list, input_sample_qty, select_cl_lpn_list,
		// select_bill).
		String lastStep = PdaUtils.getCurrentStep(params);
		String currentStep = "input_sample_qty";
		String returnStep = "select_bill";
		vo.addStep(lastStep, currentStep, lastStep, returnStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		vo.addShowButtonComponent(new String[] { "lastButton", "returnButton" });
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Builds the LPN scan screen. The tspl_lpn text box has focus and submits on enter, above an
	 * info block of the item fields, sd_mqty and sam_qty_sum.
	 */
	private void getPdaSampleForm(DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("scanLpnForm")
				.setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("qc.msg.0106", new Object[0])).setName("tspl_lpn")
						.setFocus("y").setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep"));

		InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getObject("org_code"))
				.addInfo(messageHelper.get("column.cl_code"), params.getObject("cl_code"))
				.addInfo(messageHelper.get("column.mtrl_code"), params.getObject("mtrl_code"))
				.addInfo(messageHelper.get("column.mtrl_name"), params.getObject("mtrl_name"))
				.addInfo(messageHelper.get("column.mtrl_desc"), params.getObject("mtrl_desc"))
				.addInfo(messageHelper.get("column.sd_mqty"), params.getObject("sd_mqty"))
				.addInfo(messageHelper.get("qc.msg.0104"), params.getObject("sam_qty_sum"), "sam_qty_sum");

		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_lpn";
		String lastStep = "select_bill";
		String nextStep = "input_sample_qty";
		String returnStep = "select_bill";

		vo.addStep(lastStep, currentStep, nextStep, returnStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		// Which return button appears is left to PdaUtils based on params, not fixed here as in
		// the other builders.
		PdaUtils.addShowReturnButton(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * Builds the first screen. It has org and cl_code selectors, with the org defaulted from
	 * authorityHelper, read-only item spans, a read-only cl_stat combo and a scan box named
	 * scan_lpn_find_cl_code. The combo maps values 0, 1, 3 and 2 to labels cl_stat.0, cl_stat.1,
	 * cl_stat.2 and cl_stat.3 in that order.
	 */
	private void getPdaSampleVoByStartStep(DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("selectBillForm")
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.get("column.org_code")).setName("org_code")
						.setDefaultValue(authorityHelper.getDefOrgCode("select")).setSelectorCode("ims_org"))
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.cl_code"))
						.setName("cl_code").setSelectorCode("qc_cl"))
				.addComponent(new SpanComponentHandler().build()
						.setLabel(messageHelper.get("column.mtrl_code")).setName("mtrl_code").setRequire("n"))
				.addComponent(new SpanComponentHandler().build()
						.setLabel(messageHelper.get("column.mtrl_name")).setName("mtrl_name").setRequire("n"))
				.addComponent(new SpanComponentHandler().build()
						.setLabel(messageHelper.get("column.mtrl_desc")).setName("mtrl_desc").setRequire("n")
						.setHide("y"))
				.addComponent(new ComboxComponentHandler().build()
						.setBaseData("combox", messageHelper.get("column.cl_stat"), "cl_stat")
						.addParams(0, messageHelper.get("cl_stat.0"))
						.addParams(1, messageHelper.get("cl_stat.1"))
						.addParams(3, messageHelper.get("cl_stat.2"))
						.addParams(2, messageHelper.get("cl_stat.3"))
						.setValueType("n").setRequire("n").setReadonly("y"))
				.addComponent(new SpanComponentHandler().build()
						.setLabel(messageHelper.get("column.sd_mqty")).setName("sd_mqty").setValueType("n").setRequire("n"))
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.get("qc.msg.0092")).setName("scan_lpn_find_cl_code")
						.setRequire("n").setTrigger("enter").setFocus("y"))
				.addClearComponent(new String[] { "scan_lpn_find_ro_code" });

		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_bill";
		String nextStep = "scan_lpn";
		// select_bill is its own last and return step, since this is where the flow begins; next
		// leads to scan_lpn.
		vo.addStep(currentStep, currentStep, nextStep, currentStep);
		vo.setFormComponent(formComponent);
		// Adds four buttons. The next button and the select-sample-LPN button are visible, while
		// the return and last buttons are hidden on this first screen.
		vo.addButtonComponent(new ButtonComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"))
				.addButtonComponent(new ButtonComponentHandler().build()
						.setLabel(messageHelper.get("qc.msg.0105")).setName("selectSampleLpnButton").setHide("n"))
				.addButtonComponent(new ButtonComponent("button")
						.setLabel(messageHelper.get("common.ui.pda.selectbill")).setName("returnButton").setHide("y"))
				.addButtonComponent(new ButtonComponentHandler().build()
						.setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"));
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
}
