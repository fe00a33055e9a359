/*
 * Runs a step-by-step handheld-terminal flow in which an operator picks an order, device and sub,
 * then checks each listed position by scanning a label and, optionally, a feeder or position code.
 * mtrllocIpqc reads the submitted step from params and calls the SmtMtrllocIpqcService checks for
 * that step. It then builds a PdaHtmlVo for the next screen and writes it into result through
 * PdaUtils.convertToStepVueJsonObj. Data is passed between steps in the params row, under keys
 * such as pos_dt_table, pos_dt_size, scan_feeder_checkbox, feeder_code and is_pos_last. Every step
 * screen gets its buttons from setButtonComponent just before conversion.
 */
package com.renvevex.ims.smt.service.pdaview;

import com.renvevex.ims.common.service.smt.othermanage.SmtMtrllocIpqcService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.SkipComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipAfterDeleteComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.cache.AuthorityHelper;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.CheckHelper;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The public methods are entry points: mtrllocIpqc drives the step flow, and the four below it
 * return lookups or the current-position summary.
 */
public class SmtPdaMtrllocIpqcVoService extends BaseService {
	@Autowired
	protected MessageHelper messageHelper;

	@Autowired
	protected AuthorityHelper authorityHelper;

	@Autowired
	protected CheckHelper checkHelper;

	/**
	 * Holds the checks, lookups and save used here; this class only decides which screen follows
	 * from their results and from params.
	 */
	@Autowired
	private SmtMtrllocIpqcService smtMtrllocIpqcService;

	@Autowired
	private ColumnMapHelper columnMapHelper;

	/**
	 * Renders the screen that follows the step just submitted and returns the same result row it
	 * was given. An unrecognised step name matches no case, so result is returned without being
	 * filled.
	 */
	public DataRow mtrllocIpqc(DataRow params, DataRow result) {
		String currentStep = PdaUtils.getCurrentStep(params);
		switch (currentStep) {
		// The first request shows the selection form, and that screen names its own step
		// select_mo.
		case "start":
			getPdaHtmlVoByStartStep(params, result);
			break;
		// The selection is checked by the service before the position list is queried and shown.
		case "select_mo": {
			smtMtrllocIpqcService.checkStepSelectMoCode(params);
			getPdaHtmlByShowPosDetail(params, result);
			break;
		}
		case "show_pos_details":
			// Only the exact value "y" takes the feeder-first path; an absent, empty or any other
			// value goes to the plain label scan.
			if (params.existsAndNotEmpty("scan_feeder_checkbox") && "y".equals(params.getString("scan_feeder_checkbox"))) {
				getPdaHtmlVoByStepScanFeederToFindLpn(params, result);
			} else {
				getPdaHtmlVoByStepScanLpn(params, result);
			}
			break;
		// The feeder code is handed to the service first, then the same label handling as scan_lpn
		// runs, so both entry paths meet in dealPdaHtmlVoByScanLpn.
		case "scan_feeder_to_find_lpn": {
			smtMtrllocIpqcService.feederCodeToFindLpn(params);
			dealPdaHtmlVoByScanLpn(params, result);
			break;
		}
		case "scan_lpn":
			dealPdaHtmlVoByScanLpn(params, result);
			break;
		// After the feeder check, validateErrProofTypeScanPos decides whether a position scan is
		// still needed; any next_step other than scan_pos_to_check finishes this position.
		case "scan_feeder_to_check": {
			smtMtrllocIpqcService.scanFeederToCheck(params);
			DataRow processRet = smtMtrllocIpqcService.validateErrProofTypeScanPos(params);
			String nextStep = processRet.getString("next_step");
			if (StringUtils.equals(nextStep, "scan_pos_to_check")) {
				getPdaHtmlVoByStepScanPosToCheck(params, result);
			}else{
				getPdaHtmlVoByStepSingleEnd(params, result, currentStep);
			}
			break;
		}
		// The position check is the last check in the chain, so it always leads to the
		// finished-position screen.
		case "scan_pos_to_check":
			smtMtrllocIpqcService.scanPosToCheck(params);
			getPdaHtmlVoByStepSingleEnd(params, result, currentStep);
			break;
		// Saving returns a table that is passed straight to invokeIotHandExc before the completion
		// dialog is built.
		case "table_clear": {
			DataTable exceHandleTable = smtMtrllocIpqcService.save(params);
			smtMtrllocIpqcService.invokeIotHandExc(exceHandleTable);
			getPdaHtmlVoByStepTableClear(params, result);
			break;
		}
		default:
			break;
		}
		return result;
	}

	/**
	 * Shows a completion dialog that sends the operator back to select_mo. The step keeps its own
	 * name, and show_pos_details is given as the return step.
	 */
	private void getPdaHtmlVoByStepTableClear(DataRow params, DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();
		String returnStep = "show_pos_details";
		String currentStep = PdaUtils.getCurrentStep(params);
		vo.addStep(currentStep, currentStep, returnStep, currentStep);
		
		String msg = messageHelper.get("smt.msg.0466");
		String skipToStep = "select_mo";
		// Only device and sub are listed for clearing, so org, line and order are not cleared by
		// this dialog.
		String[] clearArr = { "dev_code", "sub_code" };
		vo.setDialogComponent(new DialogComponentHandler().build().setMessage(msg).setAfterToolBtnFn("skipToStep")
				.setSkipToStep(skipToStep).addClearComponent(clearArr).setAfterDialogFn("restore_defvalue"));
		
		setButtonComponent(vo,params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep,params);
	}

	/**
	 * Checks the scanned label, then lets validateErrProofTypeProcess choose among three outcomes:
	 * feeder check, position check, or finishing at once. The submitted step (scan_lpn or
	 * scan_feeder_to_find_lpn) is read before the service calls and passed to the finishing screen
	 * as its step name.
	 */
	private void dealPdaHtmlVoByScanLpn(DataRow params, DataRow result) {
		String currentStep = PdaUtils.getCurrentStep(params);
		smtMtrllocIpqcService.checkScanLpn(params);
		DataRow processRet = smtMtrllocIpqcService.validateErrProofTypeProcess(params);
		String nextStep = processRet.getString("next_step");
		if (StringUtils.equals(nextStep, "scan_feeder_to_check")) {
			getPdaHtmlVoByStepScanFeederToCheck(params, result);
		}
		else if (StringUtils.equals(nextStep, "scan_pos_to_check")) {
			getPdaHtmlVoByStepScanPosToCheck(params, result);
		}else{
			getPdaHtmlVoByStepSingleEnd(params, result, currentStep);
		}
	}

	/**
	 * Builds the screen for a finished position: a last-operation summary, the success dialog and
	 * a skip component aimed at the position table. It needs a non-empty pos_dt_table in params,
	 * because row 0 is taken as the current position.
	 */
	private void getPdaHtmlVoByStepSingleEnd(DataRow params, DataRow result, String currentStep) {
		// Resets not_check_lpn_repeat in params before the screen is built from them.
		params.setString("not_check_lpn_repeat", null);
		DataTable posDtTable = params.getObject("pos_dt_table", DataTable.class);
		DataRow curPosRow = posDtTable.get(0);
		InfoComponent historyInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
				.setName("historyInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
				.addInfo(messageHelper.get("column.pl_code"), params.getString("pl_code"), "pl_code")
				.addInfo(messageHelper.get("column.mo_code"), params.getString("mo_code"), "mo_code")
				.addInfo(messageHelper.get("column.dev_code"), params.getString("dev_code"), "dev_code")
				.addInfo(messageHelper.get("column.sub_code"), curPosRow.getString("sub_code"), "sub_code")
				.addInfo(messageHelper.get("column.lpn"), params.getString("lpn"), "lpn");
		// When both feeder keys are set, feeder_code wins because it is assigned second. For
		// example, with feeder_code_to_find_lpn=A and feeder_code=B, B is shown.
		if (params.existsAndNotEmpty("feeder_code")||params.existsAndNotEmpty("feeder_code_to_find_lpn")) {
			String feederCode = null;
			if(params.existsAndNotEmpty("feeder_code_to_find_lpn")){
				feederCode = params.getString("feeder_code_to_find_lpn");
			}
			if(params.existsAndNotEmpty("feeder_code")){
				feederCode = params.getString("feeder_code");
			}
			historyInfoComponent.addInfo(messageHelper.get("column.feeder_code"), feederCode, "feeder_code");
		}
		historyInfoComponent
				.addInfo(messageHelper.get("column.mtrl_code"), params.getObject("mtrl_code"), "mtrl_code")
				.addInfo(messageHelper.get("column.mtrl_name"), params.getObject("mtrl_name"), "mtrl_name")
				.addInfo(messageHelper.get("column.mtrl_desc"), params.getObject("mtrl_desc"), "mtrl_desc");
		// The check values appear only if that check step was reached and filled them.
		if(params.existsAndNotEmpty("feeder_code_to_check")){
			historyInfoComponent.addInfo(messageHelper.get("smt.msg.0299"), params.getObject("feeder_code_to_check"), "feeder_code_to_check");
		}
		if(params.existsAndNotEmpty("pos_code_to_check")){
			historyInfoComponent.addInfo(messageHelper.get("smt.msg.0298"), params.getString("pos_code_to_check"), "pos_code_to_check");
		}
		PdaHtmlVo vo = new PdaHtmlVo();
		vo.addInfoComponent(historyInfoComponent);
		
		String returnStep = "show_pos_details";
		vo.addStep(currentStep, currentStep, returnStep, currentStep);
		
		setSuccessDialogComponent(params, vo, currentStep);
		
		// Names the show_pos_details table and the finished row, identified by sub_code plus
		// pos_code, for the front-end handler.
		SkipComponent skipAfterDeleteComponent = new SkipAfterDeleteComponentHandler().build()
				.setTableStepName("show_pos_details").setSelectRow(curPosRow)
				.addPrimaryKeys(new String[] { "sub_code", "pos_code" });
		vo.setSkipComponent(skipAfterDeleteComponent);
		
		setButtonComponent(vo,params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep,params);
	}

	/**
	 * Chooses where the success dialog leads. is_pos_last "y" wins and returns to select_mo,
	 * clearing line, order, device and sub. Otherwise a checked feeder box leads to
	 * scan_feeder_to_find_lpn and clearing of the label and feeder fields, and anything else leads
	 * to scan_lpn. For example, is_pos_last=y with the checkbox also y still goes to select_mo.
	 */
	private void setSuccessDialogComponent(DataRow params, PdaHtmlVo vo, String currentStep) {
		String msg = messageHelper.get("common.ui.pda.operatesuccess");
		String skipToStep = "scan_lpn";
		String[] clearArr = { "lpn_qrcode" ,"feeder_code_to_find_lpn"};
		if(params.existsAndNotEmpty("is_pos_last") && "y".equals(params.getString("is_pos_last"))){
			skipToStep = "select_mo";
			clearArr = new String[] { "pl_code", "mo_code", "dev_code", "sub_code" };
		}else if(params.existsAndNotEmpty("scan_feeder_checkbox") && "y".equals(params.getString("scan_feeder_checkbox"))) {
			skipToStep = "scan_feeder_to_find_lpn";
		}else{
			skipToStep = "scan_lpn";
		}
		 
		// scan_lpn_row_table from params is attached as temp data, and the dialog's
		// set_next_temp_data function runs after it closes.
		Params tempData = new Params();
		DataTable scanLpnRowList = params.getObject("scan_lpn_row_table", DataTable.class);
		tempData.setObject("scan_lpn_row_table", scanLpnRowList);
		vo.setDialogComponent(new DialogComponentHandler().build().setMessage(msg).setAfterToolBtnFn("skipToStep")
				.setSkipToStep(skipToStep).addClearComponent(clearArr).setTempData(tempData)
				.setAfterDialogFn("set_next_temp_data"));
	}

	/**
	 * Prompts for a required position code. Enter submits the next step, and the screen returns to
	 * show_pos_details.
	 */
	private void getPdaHtmlVoByStepScanPosToCheck(DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build().setName("scan_code_form").setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",new Object[] { messageHelper.get("smt.msg.0298") }))
						.setName("pos_code_to_check").setRequire("y").setFocus("y").setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep"));
		// The info panel repeats the scanned label details so the operator can see what is being
		// checked.
		InfoComponent scanInfoComponent = buildAndSetInfoComponent(params);

		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_pos_to_check";
		String returnStep = "show_pos_details";
		// The previous step comes from params, and scan_pos_to_check fills both current-step
		// slots.
		vo.addStep(PdaUtils.getCurrentStep(params),currentStep,currentStep, returnStep);
		
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo,params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep,params);
	}

	/**
	 * Same layout as the position check, but the required field is feeder_code_to_check and the
	 * step is scan_feeder_to_check.
	 */
	private void getPdaHtmlVoByStepScanFeederToCheck(DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build().setName("scan_code_form").setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",new Object[] { messageHelper.get("smt.msg.0299") }))
						.setName("feeder_code_to_check").setRequire("y").setFocus("y").setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep"));
		InfoComponent scanInfoComponent = buildAndSetInfoComponent(params);
		
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_feeder_to_check";
		String returnStep = "show_pos_details";
		vo.addStep(PdaUtils.getCurrentStep(params),currentStep,currentStep, returnStep);
		
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo,params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep,params);
	}

	/**
	 * Builds the scanned-label summary from values left in params by earlier steps. The stock
	 * status number lpn_mp_stat is turned into its display name by columnMapHelper.
	 */
	private InfoComponent buildAndSetInfoComponent(DataRow params) {
		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
				.appendScanInfo(messageHelper.get("column.lpn"), params.getString("lpn"), "lpn")
				.appendScanInfo(messageHelper.get("column.lpn_mp_stat"),
						columnMapHelper.getColumnValueName("lpn_mp_stat", params.getInt("lpn_mp_stat")),
						"lpn_mp_stat")
				.appendScanInfo(messageHelper.get("column.mtrl_code"), params.getObject("mtrl_code"), "mtrl_code")
				.appendScanInfo(messageHelper.get("column.mes_mo_remain_qty"), params.getString("remain_qty"), "remain_qty");
		scanInfoComponent.appendScanInfo(messageHelper.get("column.mtrl_name"), params.getObject("mtrl_name"),
				"mtrl_name");
		scanInfoComponent.appendScanInfo(messageHelper.get("column.mtrl_desc"), params.getObject("mtrl_desc"),
				"mtrl_desc");
		// Uses the same feeder precedence as the finished-position summary, so feeder_code
		// overrides feeder_code_to_find_lpn.
		if (params.existsAndNotEmpty("feeder_code")||params.existsAndNotEmpty("feeder_code_to_find_lpn")) {
			String feederCode = null;
			if(params.existsAndNotEmpty("feeder_code_to_find_lpn")){
				feederCode = params.getString("feeder_code_to_find_lpn");
			}
			if(params.existsAndNotEmpty("feeder_code")){
				feederCode = params.getString("feeder_code");
			}
			scanInfoComponent.appendScanInfo(messageHelper.get("column.feeder_code"), feederCode, "feeder_code");
		}
		if (params.existsAndNotEmpty("feeder_code_to_check")) {
			scanInfoComponent.appendScanInfo(messageHelper.get("smt.msg.0299"), params.getObject("feeder_code_to_check"), "feeder_code_to_check");
		}
		return scanInfoComponent;
	}

	/**
	 * The label field is not marked required, unlike the two check fields. The info panel is
	 * loaded from a URL rather than built here.
	 */
	private void getPdaHtmlVoByStepScanLpn(DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build().setName("scan_code_form").setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build().setLabel(
						messageHelper.getAsFormat("common.ui.pda.pleasescan",new Object[] { messageHelper.get("common.ui.pda.lpnqrcode") }))
						.setName("lpn_qrcode").setFocus("y").setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep"));
		InfoComponent scanInfoComponent = setInfoComponentAfterShowPosDetail(params);

		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_lpn";
		String returnStep = "show_pos_details";
		vo.addStep(PdaUtils.getCurrentStep(params),currentStep,currentStep, returnStep);
		
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo,params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep,params);
	}

	/**
	 * Same as the label scan screen, but asks for a feeder code, stored as
	 * feeder_code_to_find_lpn.
	 */
	private void getPdaHtmlVoByStepScanFeederToFindLpn(DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build().setName("scan_code_form").setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",new Object[] { messageHelper.get("column.feeder_code") }))
						.setName("feeder_code_to_find_lpn").setFocus("y").setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep"));
		InfoComponent scanInfoComponent = setInfoComponentAfterShowPosDetail(params);

		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_feeder_to_find_lpn";
		String returnStep = "show_pos_details";
		vo.addStep(PdaUtils.getCurrentStep(params),currentStep,currentStep, returnStep);
		
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setButtonComponent(vo,params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep,params);
	}

	/**
	 * Returns an empty info panel whose content comes from a URL ending in getCurPosInfos, the
	 * same name as the public method at the end of this class.
	 */
	private InfoComponent setInfoComponentAfterShowPosDetail(DataRow params) {
		InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo");
		scanInfoComponent.setUrl("smt/smtOtherManage/mtrllocIpqc/getCurPosInfos");
		return scanInfoComponent;
	}

	/**
	 * The table loads its rows from the queryPosDetail URL and selects the first row.
	 * setNullTableNotToNext is set to "y" for it.
	 */
	private void getPdaHtmlByShowPosDetail(DataRow params, DataRow result) {
		TableComponent posDtTableComp = new TableComponentHandler().build();
		posDtTableComp.setBaseData("table", messageHelper.get("smt.msg.0633"), "pos_dt_table");
		posDtTableComp.addColModel("sub_code", "n", null, null);
		posDtTableComp.addColModel("pos_code", "n", null, null);
		posDtTableComp.addColModel("mtrl_code", "n", null, null);
		posDtTableComp.addColModel("mtrl_name", "n", null, null);
		posDtTableComp.addColModel("mtrl_desc", "n", null, null);
		posDtTableComp.setUrl("/smt/smtOtherManage/mtrllocIpqc/queryPosDetail");
		posDtTableComp.setNullTableNotToNext("y");
		posDtTableComp.setSelectFirstRow("y");

		// The service is also called here to count the rows. For example, 12 positions store
		// pos_dt_size=12, which getCurPosInfos shows later as the total.
		DataRow posDetailRow = smtMtrllocIpqcService.queryPosDetail(params);
		params.setLong("pos_dt_size",posDetailRow.getObject("pos_dt_table", DataTable.class).size());

		FormComponent formComponent = getScanFeederCheckBoxForm(params);
		
		PdaHtmlVo vo = new PdaHtmlVo();
		String lastStep = "select_mo";
		String currentStep = "show_pos_details";
		vo.addStep(lastStep,currentStep,currentStep, lastStep);
		
		// The form is null when no feeder checkbox applies, and then only the table is shown.
		if (formComponent != null) {
			vo.setFormComponent(formComponent);
		}
		vo.addTableComponent(posDtTableComp);
		setButtonComponent(vo,params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep,params);

	}

	/**
	 * Returns null for patrol_type 1, or when is_need_bind is missing, empty or "n". Otherwise it
	 * returns a form with the scan_feeder_checkbox. The checkbox's third argument is "y" only when
	 * joinl_type is 2. For example, patrol_type 0 with is_need_bind "y" and joinl_type 2 gives a
	 * checkbox with "y".
	 */
	private FormComponent getScanFeederCheckBoxForm(DataRow params) {
		int patrolType = params.getInt("patrol_type");
		FormComponent formComponent = null;
		// 1 is one of the two patrol_type values offered in the start form.
		if(patrolType == 1){
			return formComponent;
		}
		if (!params.notExistsOrIsEmpty("is_need_bind") && !"n".equals(params.getString("is_need_bind"))) {
			formComponent = new FormComponentHandler().build().setName("tableForm");
			CheckBoxComponent checkBoxComponent = new CheckBoxComponentHandler().build().setName("scan_feeder_checkbox")
					.setLabel("").setRequire("n");
			if (params.existsAndNotEmpty("joinl_type") && params.getInt("joinl_type") == 2) {
				checkBoxComponent.addParams("y", messageHelper.get("smt.msg.0463"), "y");
			} else {
				checkBoxComponent.addParams("y", messageHelper.get("smt.msg.0463"), "n");
			}
			formComponent.addComponent(checkBoxComponent);
		}
		return formComponent;
	}

	private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
		// The patrol type combo offers 0 and 1 with 0 as default. The sub combo has no selector
		// code of its own. The scan_lpn_find_mo_code field has focus and triggers on Enter, and
		// scanLpnFindMo reads it.
		FormComponent formComponent = new FormComponentHandler().build().setName(PdaConstants.PDA_FORM)
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("org_code"))
						.setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select"))
						.setSelectorCode("ims_org"))
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("pl_code"))
						.setName("pl_code").setRequire("y").setSelectorCode("bs_pl"))
				.addComponent(new ComboxComponentHandler().build().setValueType("n")
						.setLabel(messageHelper.getAsFormat("smt.msg.0627")).setName("patrol_type")
						.addParams(Integer.valueOf(0),
								messageHelper.getAsFormat("smt.msg.0628"), "y")
						.addParams(Integer.valueOf(1),
								messageHelper.getAsFormat("smt.msg.0629"))
						.setDefaultValue(Integer.valueOf(0)))
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("mo_code"))
						.setName("mo_code").setSelectorCode("bs_mo_smt").setRequire("y").setValueType("s"))
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.getColumn("dev_code"))
						.setName("dev_code").setSelectorCode("bs_dev_smt").setRequire("y").setValueType("s"))
				.addComponent(new ComboxComponentHandler().build().setLabel(messageHelper.getColumn("sub_code"))
						.setName("sub_code").setRequire("y").setValueType("s"))
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.get("smt.msg.0155")).setName("scan_lpn_find_mo_code")
						.setRequire("n").setTrigger("enter").setFocus("y"));

		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_mo";
		String nextStep = "show_pos_details";
		// The screen reports itself as select_mo, and show_pos_details is set as the step after
		// it.
		vo.addStep(currentStep,currentStep, nextStep, currentStep);

		vo.setFormComponent(formComponent);
		setButtonComponent(vo,params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep,params);
	}

	/**
	 * All five buttons are created only on the select_mo screen, and every one except nextButton
	 * starts hidden. Later steps only name which of them to show. The branch is chosen by the step
	 * already set on vo, so addStep must run before this call.
	 */
	private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
		String currentStep = vo.getStepModel().getCurrentStep();
		switch(currentStep){
			case "select_mo":{
				vo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep"))
									.setName("nextButton").setHide("n"))
				.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep"))
						.setName("lastButton").setHide("y"))
				.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.refresh"))
						.setName("refreshButton").setHide("y"))
				.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("smt.msg.0119"))
						.setName("select_mo").setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("select_mo"))
				.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.return"))
						.setName("returnButton").setHide("y").setTrigger("click").setAfterToolBtnFn("skipToStep").setSkipToStep("show_pos_details"));
				break;
			}
			case "show_pos_details":{
				vo.addShowButtonComponent("nextButton","select_mo","refreshButton");
				break;
			}
			case "scan_lpn":{
				vo.addShowButtonComponent("returnButton");
				// lastButton is shown only on the feeder-first path, where scan_lpn follows the
				// feeder scan.
				if(params.existsAndNotEmpty("scan_feeder_checkbox") && "y".equals(params.getString("scan_feeder_checkbox"))){
					vo.addShowButtonComponent("lastButton");
				}
				break;
			}
			// Shows only returnButton, the same as scan_lpn without the feeder box.
			case "scan_feeder_to_find_lpn":{
				vo.addShowButtonComponent("returnButton");
				break;
			}
			// Covers every other step name, such as the check steps, table_clear and finished
			// screens.
			default:
				//最后一个展示的button，根据当前是哪个步骤对应返回哪个步骤
				vo.addShowButtonComponent("returnButton","lastButton");
		}
	}

	/**
	 * Copies the scanned value into lpn_qrcode so the service reads it under the same key as a
	 * normal label scan. This changes the caller's params.
	 */
	public DataRow scanLpnFindMo(Params params) {
		params.setString("lpn_qrcode",params.getString("scan_lpn_find_mo_code"));
		return smtMtrllocIpqcService.scanLpnFindMo(params);
	}

	/**
	 * The same service query that getPdaHtmlByShowPosDetail counts, exposed for the table's URL.
	 */
	public DataRow queryPosDetail(Params params) {
		return smtMtrllocIpqcService.queryPosDetail(params);
	}

	/**
	 * Passes straight to the service, which returns the sub rows for the given params.
	 */
	public DataTable selectSub(Params params) {
		return smtMtrllocIpqcService.selectSub(params);
	}

	/**
	 * Builds the current-position summary from row 0 of pos_dt_table, so that table must be
	 * present and non-empty. The sequence text formats rownum and pos_dt_size with smt.msg.0634;
	 * for example, row 3 of 12 passes 3 and 12. Unlike the step screens, no buttons are added.
	 */
	public DataRow getCurPosInfos(Params params) {
		DataRow result = DataRowImpl.create();
		PdaHtmlVo vo = new PdaHtmlVo();
		DataTable posDtTable = params.getObject("pos_dt_table", DataTable.class);
		DataRow curPosRow = posDtTable.get(0);
		InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo");
		scanInfoComponent
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
				.addInfo(messageHelper.get("column.pl_code"), params.getString("pl_code"), "pl_code")
				.addInfo(messageHelper.get("column.mo_code"), params.getString("mo_code"), "mo_code")
				.addInfo(messageHelper.get("smt.msg.0122"),
						params.getString("dev_code") + "/" + curPosRow.getString("sub_code"), "dev_and_sub")
				.addInfo(messageHelper.get("column.pos_code"), curPosRow.getString("pos_code"), "pos_code")
				.addInfo(messageHelper.get("column.mtrl_code"), curPosRow.getString("mtrl_code"), "mtrl_code");
		String seqMsg = messageHelper.getAsFormat("smt.msg.0634",
				new Object[] { curPosRow.getString("rownum"), params.getString("pos_dt_size") });
		scanInfoComponent
				.addInfo(messageHelper.get("smt.msg.0198"), seqMsg, "seq_of_total")
				.addInfo(messageHelper.get("column.mtrl_name"), curPosRow.getString("mtrl_name"), "mtrl_name")
				.addInfo(messageHelper.get("column.mtrl_desc"), curPosRow.getString("mtrl_desc"), "mtrl_desc");
		vo.addInfoComponent(scanInfoComponent);
		PdaUtils.convertToStepVueJsonObj(result, vo, PdaUtils.getCurrentStep(params),params);
		return result;
	}

}
