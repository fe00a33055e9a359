/*
 * Drives a step-by-step PDA workflow for mtool maintenance. It reads the step the client just
 * submitted from params, runs the matching EamMtoolMaintainService work, and writes the next
 * screen into result as a PdaHtmlVo. The usual path is: start, then select_uk_cyc_type (org and
 * cycle type), select_uk_detail (header table), scan_code, one input_rvalue screen per item (split
 * per point when pj_type is 2), input_expend_time, and finally a summary with a dialog. Screens
 * share state only through params keys such as uk_hd_table, cur_item, ds_item, all_dt_done,
 * all_hd_done and this_uk_hd_table. Every builder must call vo.addStep before setInitButton,
 * because the buttons are chosen from the vo's current step.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.mtoolmanage.EamMtoolMaintainService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.CheckBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ComboxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.FileComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.RadioComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextareaComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * messageHelper, checkHelper and authorityHelper are used here but not declared in this class, so
 * they come from BaseService or one of its ancestors.
 */
public class EamPdaMtoolMaintainVoService extends BaseService {

	 /**
	  * Does the data work (queries, barcode checks, maintenance saves) and sets the params flags,
	  * such as all_dt_done, that excute branches on.
	  */
	 @Autowired
	 private EamMtoolMaintainService eamMtoolMaintainService;
	/**
	 * Turns coded values (uk_cyc_type, mmd_type, uk_rs, uk_mtd, uk_dev_stat) into display names
	 * for labels and option lists.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;

	/**
	 * currentStep is the screen that was submitted. nextStep lets a button ask for a side screen
	 * such as show_uk_dt or batch_pass before the normal handling runs. The method fills result
	 * with the next screen and returns it, or returns a confirmation response when a service call
	 * raises ClientConfirmException.
	 */
	public DataRow excute(DataRow params, DataRow result) {
		String currentStep = PdaUtils.getCurrentStep(params);
		String nextStep = PdaUtils.getNextStep(params);

		try {
			switch (currentStep) {
			case "start":
				getPdaHtmlVoByStartStep(params, result);
				break;
			case "select_uk_cyc_type":
				// Validates the submitted ims_org selection through checkHelper before the header
				// table is queried for the chosen org and cycle type.
				checkHelper.checkData("ims_org", params, 9L);
				getPdaHtmlVoBySelectUkDetail(params, result);
				break;
			case "select_uk_detail":
				// 记录params中选中uk行的信息
				eamMtoolMaintainService.setSelectUkRowParams(params);
				// This must run after setSelectUkRowParams. Later screens read the selected header
				// from uk_hd_table row 0 and codes such as uk_code from params.
				getPdaHtmlVoByStepScanCode(params, result);
				break;
			case "scan_code":
				// The detail side trip is checked first, so viewing details never runs the barcode
				// check or advances the item sequence.
				if ("show_uk_dt".equals(nextStep)) {
					getPdaHtmlVoByStepShowUkDt(params, result);
					break;
				}
				// 检测扫描的条码
				eamMtoolMaintainService.checkScanCode(params);
				// checkScanCode decides whether any items remain. If all_dt_done is "y", the flow
				// goes straight to the expend-time form. Otherwise it shows the rvalue form for
				// cur_item.
				if (params.existsAndNotEmpty("all_dt_done") && "y".equals(params.getString("all_dt_done"))) {
					getPdaHtmlVoByStepInputExpendTime(params, result);
					break;
				}
				getPdaHtmlVoByStepInputRvalue(params, result);
				break;
			case "input_expend_time":
				if ("show_uk_dt".equals(nextStep)) {
					getPdaHtmlVoByStepShowUkDt(params, result);
					break;
				}
				// The object returned by the check is passed into saveUkHd, so the check must run
				// first. Any ClientConfirmException it throws stops the save and becomes a
				// confirmation response.
				DataRow checkRet = eamMtoolMaintainService.checkBeforeSaveUkHd(params);
				eamMtoolMaintainService.saveUkHd(params, checkRet);
				getPdaHtmlVoByStepEnd(params, result);
				break;
			// Handles every step not listed above, mainly input_rvalueN and input_rvalueN_M. The
			// nextStep checks come first, so show_uk_dt and batch_pass take precedence over saving
			// the item.
			default:

				if ("show_uk_dt".equals(nextStep)) {
					getPdaHtmlVoByStepShowUkDt(params, result);
					break;
				}
				if ("batch_pass".equals(nextStep)) {
					eamMtoolMaintainService.doBatchPass(params);
					if (params.existsAndNotEmpty("all_dt_done") && "y".equals(params.getString("all_dt_done"))) {
						getPdaHtmlVoByStepInputExpendTime(params, result);
					} else {
						getPdaHtmlVoByStepInputRvalue(params, result);
					}
					// This must come after the screen builder, because it edits the pda_html_vo
					// that the builder just stored in result.
					addTipAfterBatchPass(params, result);
					break;
				}
				// The prefix match covers both the plain per-item names (input_rvalue3) and the
				// per-point names (input_rvalue3_2). The two service calls run in this order, and
				// then all_dt_done picks the next screen.
				if (currentStep.startsWith("input_rvalue")) {

					eamMtoolMaintainService.startAndExcuteMaintain(params);
					eamMtoolMaintainService.dealDataAfterPjMaintain(params);
					if (params.existsAndNotEmpty("all_dt_done") && "y".equals(params.getString("all_dt_done"))) {
						getPdaHtmlVoByStepInputExpendTime(params, result);
					} else {
						getPdaHtmlVoByStepInputRvalue(params, result);
					}

				}

				// Any other step leaves result as it was passed in.
				break;
			}

			return result;
		} catch (ClientConfirmException e) {
			// Any service call above can raise this. PdaUtils turns it into a confirmation
			// response built from the same params and result.
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}

	}

	/**
	 * Sets a success dialog on the screen already stored under pda_html_vo in result. If that key
	 * is absent, vo is null and the call fails, so a screen builder must have run first.
	 */
	@SuppressWarnings("unchecked")
	private void addTipAfterBatchPass(DataRow params, DataRow result) {
		PdaHtmlVo vo = result.getObject("pda_html_vo", PdaHtmlVo.class);
		String msg = messageHelper.get("common.ui.pda.operatesuccess");
		vo.setDialogComponent(new DialogComponentHandler().build().setMessage(msg));

	}

	/**
	 * Builds the summary screen shown after the header is saved. The labels come from
	 * messageHelper, the values come straight from params, and uk_cyc_type is read from
	 * curuk_uk_cyc_type. Coded values are shown by name through columnMapHelper.
	 */
	private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();

		InfoComponent historyInfoComponent = new InfosComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo");

		historyInfoComponent.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
				.addInfo(messageHelper.get("column.uk_code"), params.getString("uk_code"))
				.addInfo(messageHelper.get("column.uk_cyc_type"), params.getString("curuk_uk_cyc_type"),"uk_cyc_type")
				.addInfo(messageHelper.get("column.mtool_code"), params.getString("mtool_code"),"mtool_code")
				.addInfo(messageHelper.get("column.mmd_code"), params.getString("mmd_code"),"mmd_code")
				.addInfo(messageHelper.get("column.mmd_name"), params.getString("mmd_name"),"mmd_name")
				.addInfo(messageHelper.get("column.mmd_type"), columnMapHelper.getColumnValueName("mmd_type", params.getInt("mmd_type")),"mmd_type")
				.addInfo(messageHelper.get("column.uk_rs"), columnMapHelper.getColumnValueName("uk_rs", params.getInt("uk_rs")),"uk_rs");
		// Repair details appear only when uk_rs is 2 and repair_type was entered. For example,
		// repair_type 1 adds eam.msg.0420 with eam_mn_code. Any other value, such as 2, adds
		// eam.msg.0421 with rp_code.
		if(params.getInt("uk_rs")==2 && params.existsAndNotEmpty("repair_type")) {
			int repairType = params.getInt("repair_type");
			if(repairType==1) {
				//维修
				 historyInfoComponent.addInfo(messageHelper.get("eam.msg.0420"), params.getString("eam_mn_code"));
			} else {
				//外修
				historyInfoComponent.addInfo(messageHelper.get("eam.msg.0421"), params.getString("rp_code"));
			}
		}
		vo.addInfoComponent(historyInfoComponent);
		// The step model stays on input_expend_time and returns to select_uk_detail. Where the
		// user actually goes next is set by the dialog's skipToStep.
		String lastStep = "input_rvalue";
		String currentStep = "input_expend_time";
		String returnStep = "select_uk_detail";
		vo.addStep(lastStep, currentStep, currentStep, returnStep);

		// True when all_hd_done is missing, empty or "n". Only then is the cached header table
		// refreshed; when every header is done, the cache is left alone.
		boolean notAllDoneFlag = params.notExistsOrIsEmpty("all_hd_done") || "n".equals(params.getString("all_hd_done"));
		if (notAllDoneFlag) {
			setUpdateCacheComponent(params, vo);
		}
		setSuccessDialogComponent(params, vo);

		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

	}

	/**
	 * Pushes a client cache update for uk_hd_table. It uses row 0 of the cached table as the
	 * selected row and matches rows on org_code and uk_code against this_uk_hd_table, which was
	 * stored at the select_uk_detail step. If this_uk_hd_table is empty, it returns before
	 * touching the cache or params.
	 */
	private void setUpdateCacheComponent(DataRow params, PdaHtmlVo vo) {
		String tableName = "uk_hd_table";
		@SuppressWarnings("unchecked")
		DataTable selectTable = params.getObject(tableName, DataTable.class);
		DataRow selectRow = selectTable.get(0);

		@SuppressWarnings("unchecked")
		DataTable dataTable = params.getObject("this_uk_hd_table", DataTable.class);
		if (dataTable.isEmpty())
			return;
		String[] compareColumns = { "org_code", "uk_code" };

		PdaUtils.setUpdateCacheComponent(params, tableName, true, selectRow, compareColumns, dataTable, vo);
		vo.getCacheComponent().setUpdateTable("y");
		// After this, params uk_hd_table is the refreshed table, so any later read of row 0 sees
		// that table's first row.
		params.setObject(tableName, dataTable);
	}

	/**
	 * Chooses the closing dialog. By default it shows the success message and skips to scan_code
	 * so another tool can be scanned. When all_hd_done is "y", it shows all_done_msg and skips
	 * back to select_uk_cyc_type.
	 */
	private void setSuccessDialogComponent(DataRow params, PdaHtmlVo vo) {
		String skipToStep = "scan_code";
		String msg = messageHelper.get("common.ui.pda.operatesuccess");
		if (params.existsAndNotEmpty("all_hd_done") && "y".equals(params.getString("all_hd_done"))) {
			msg = params.getString("all_done_msg");
			skipToStep = "select_uk_cyc_type";
		}

		// tempData goes to the client with the dialog. gen_msg falls back to an empty string when
		// absent, and this_uk_hd_table is passed along, for the show_gen_bill_tip function named
		// below.
		Params tempData = new Params();
		String genMsg = "";
		if (params.existsAndNotEmpty("gen_msg")) {
			genMsg = params.getString("gen_msg");
		}
		tempData.setString("gen_msg", genMsg);

		@SuppressWarnings("unchecked")
		DataTable dataTable = params.getObject("this_uk_hd_table", DataTable.class);
		tempData.setObject("this_uk_hd_table", dataTable);

		DialogComponent dialog = new ScanTipComponentHandler().build().setTag("scanTip").setMessage(msg)
				.setAfterToolBtnFn("skipToStep").setSkipToStep(skipToStep).setTempData(tempData)
				.setAfterDialogFn("show_gen_bill_tip").setCloseTime(2000);
		vo.setDialogComponent(dialog);
	}

	/**
	 * 输入周期
	 * 
	 * @param params
	 * @param result
	 */
	@SuppressWarnings("unchecked")
	private void getPdaHtmlVoByStepInputExpendTime(DataRow params, DataRow result) {
		DataTable ukHdTable = params.getObject("uk_hd_table", DataTable.class);
		DataRow ukHdRow = ukHdTable.get(0);
		FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("inputExpendTimeForm");
		formComponent.addComponent(new SpanComponentHandler().build().setLabel(messageHelper.get("column.uk_code")).setName("uk_code")
				.setRequire("n").setDefaultValue(params.getString("uk_code")))
		.addComponent(new SpanComponentHandler().build().setLabel(messageHelper.get("column.uk_cyc_type")).setName("curuk_uk_cyc_type")
                .setRequire("n").setDefaultValue(columnMapHelper.getColumnValueName("uk_cyc_type", ukHdRow.getInt("uk_cyc_type"))))
		.addComponent(new SpanComponentHandler().build().setLabel(messageHelper.get("column.mtool_code")).setName("mtool_code")
                .setRequire("n").setDefaultValue(params.getString("mtool_code")))
		.addComponent(new SpanComponentHandler().build().setLabel(messageHelper.get("column.uk_rs")).setName("uk_rs")
                .setRequire("n").setValueType("n").setDefaultValue(columnMapHelper.getColumnValueName("uk_rs", params.getInt("uk_rs"))));
		
		
		formComponent.addComponent(new NumberComponentHandler().build().setLabel(messageHelper.get("column.stop_ts"))
				.setName("stop_ts").setRequire("y").setDefaultValue(0))
		.addComponent(new NumberComponentHandler().build().setLabel(messageHelper.get("column.stop_pts"))
				.setName("stop_pts").setRequire("y").setDefaultValue(0))
		.addComponent(new ComboxComponentHandler().build().setLabel(messageHelper.get("column.is_sick"))
				.setName("is_sick").setRequire("y").addParams("n", messageHelper.get("common.ui.false"), "y")
				.addParams("y", messageHelper.get("common.ui.true")));
		
		// The repair type choice is hidden by default and shown whenever uk_rs is not 1. For
		// example, uk_rs 2 shows it, which matches the end screen's repair details for uk_rs 2.
		CheckBoxComponent repairTypeComp = new ComboxComponentHandler().build().setLabel(messageHelper.get("eam.msg.0108"))
				.setName("repair_type").setRequire("n").setValueType("n")
				.addParams(2, messageHelper.get("eam.msg.0122"))
				.addParams(1, messageHelper.get("eam.msg.0121"))
				.setHide("y");
		
		if(params.getInt("uk_rs") != 1 ) {
			repairTypeComp.setHide("n");
		}
		formComponent.addComponent(repairTypeComp);
		InfoComponent scanInfoComponent = appendInfoComponentAfterOfInputExpendTime(params);

		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "input_expend_time";
		String nextStep = "input_expend_time";
		String returnStep = "select_uk_detail";
		// The previous step is whatever the client submitted, either scan_code or the last rvalue
		// screen. Keeping next equal to current makes the form's submit arrive in excute's
		// input_expend_time case.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, returnStep);

		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setInitButton(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

	}

	@SuppressWarnings("unchecked")
	private InfoComponent appendInfoComponentAfterOfInputExpendTime(DataRow params) {
		InfoComponent scanInfoComponent = null;
		if (params.existsAndNotEmpty("cur_item")) {
			params.setString("input_extime_info", "y");
			scanInfoComponent = appendInfoComponentAfterOfInputRvalue(params);
		} else {
			DataTable ukHdTable = params.getObject("uk_hd_table", DataTable.class);
			DataRow ukHdRow = ukHdTable.get(0);
			scanInfoComponent = new AppendInfosComponentHandler().build();
			scanInfoComponent.setLabel("").setName("scanInfo")
							.appendScanInfo(messageHelper.get("column.uk_code"), ukHdRow.getString("uk_code"),"uk_code")
							.appendScanInfo(messageHelper.get("column.uk_cyc_type"), columnMapHelper.getColumnValueName("uk_cyc_type", ukHdRow.getInt("uk_cyc_type")),"uk_cyc_type")
							.appendScanInfo(messageHelper.get("column.mtool_code"), ukHdRow.getString("mtool_code"),"mtool_code")
							.appendScanInfo(messageHelper.get("column.mmd_code"), ukHdRow.getString("mmd_code"),"mmd_code")
							.appendScanInfo(messageHelper.get("column.mmd_name"), ukHdRow.getString("mmd_name"),"mmd_name")
							.appendScanInfo(messageHelper.get("column.mmd_type"), columnMapHelper.getColumnValueName("mmd_type", ukHdRow.getInt("mmd_type")),"mmd_type");
		}
		return scanInfoComponent;
	}

	/**
	 * 测试。
	 * 
	 * @param params
	 * @param result
	 */
	@SuppressWarnings("unchecked")
	private void getPdaHtmlVoByStepInputRvalue(DataRow params, DataRow result) {
		DataRow curItem = params.getObject("cur_item", DataRow.class);
		int dealSeq = curItem.getInt("deal_seq");

		FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("inputRvalueForm");
		// The text joins pj_name on the first line, then the uk_mtd name and uk_std separated by
		// two tabs on the second.
		formComponent.addComponent(new TextareaComponentHandler().build().setLabel(messageHelper.get("eam.msg.0422")).setName("uk_dt_info")
				.setDefaultValue(
						messageHelper.get("column.pj_name") + messageHelper.get("common.colon")
								+ curItem.getString("pj_name") + "\n"
		                                                + messageHelper.get("column.uk_mtd") + messageHelper.get("common.colon")
		                                                + columnMapHelper.getColumnValueName("uk_mtd",curItem.getInt("uk_mtd"))+ "\t\t"
		                                                + messageHelper.get("column.uk_std") + messageHelper.get("common.colon")
		                                                + curItem.getString("uk_std"))
				.setRequire("n").setReadonly("y"));
		
		int pjType = curItem.getInt("pj_type");
		if(pjType==1) {
			// 如果是张紧力
			setStepInputRvalueFormOfTension(params, formComponent);
		} else if(pjType==2){
			//光面度
			setStepInputRvalueFormOfPlaneness(params, formComponent);
		} else {
			//其它
			setStepInputRvalueFormOfNormal(params, formComponent);
		}

		// 附件
		formComponent.addComponent(new FileComponentHandler().build().setLabel(messageHelper.get("common.ui.atts"))
				.setName("ims_atts").setRequire("n"));
		InfoComponent scanInfoComponent = appendInfoComponentAfterOfInputRvalue(params);

		PdaHtmlVo vo = new PdaHtmlVo();
		String returnStep = "select_uk_detail";
		// For example, deal_seq 3 gives step input_rvalue3 and next step input_rvalue4. Both start
		// with input_rvalue, so excute's default branch handles the submit.
		String currentStep = "input_rvalue" + dealSeq;
		String nextStep = "input_rvalue" + (dealSeq + 1);
		if(pjType==2) {
			// point_seq defaults to 1. With deal_seq 3 and no point_seq, the steps become
			// input_rvalue3_1 and input_rvalue3_2.
			int curPointSeq = params.existsAndNotEmpty("point_seq") ? params.getInt("point_seq") : 1;
			currentStep = "input_rvalue" + dealSeq + "_" + curPointSeq;
			nextStep = "input_rvalue" + dealSeq + "_" + (curPointSeq + 1);
			
		} 
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, returnStep);

		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setInitButton(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	/**
	 * 设置表单中的光面度部分。
	 */
	@SuppressWarnings("unchecked")
	private void setStepInputRvalueFormOfPlaneness(DataRow params, FormComponent formComponent) {
		DataRow curItem = params.getObject("cur_item", DataRow.class);
		String curRvalue = (curItem.existsAndNotEmpty("cur_rvalue") ? curItem.getString("cur_rvalue") : null);
		int curUkDevStat = (curItem.existsAndNotEmpty("cur_uk_dev_stat") ? curItem.getInt("cur_uk_dev_stat") : 0);
		String curUkNgCtt = (curItem.existsAndNotEmpty("cur_uk_ng_ctt") ? curItem.getString("cur_uk_ng_ctt") : null);
		String curUkNgMtd = (curItem.existsAndNotEmpty("cur_uk_ng_mtd") ? curItem.getString("cur_uk_ng_mtd") : null);
		long curUkDpart = (curItem.existsAndNotEmpty("cur_uk_dpart") ? curItem.getLong("cur_uk_dpart") : 0);
		
		// The suggested planeness point is 1 unless params carries next_planeness_seq.
		long nextPlanenessPoint = 1;
		if(params.existsAndNotEmpty("next_planeness_seq")) {
			nextPlanenessPoint = params.getLong("next_planeness_seq");		}
		
		// Five test point options, A to E, each added with the "n" flag. The check box as a whole
		// is required.
		formComponent.addComponent(new NumberComponentHandler().build().setLabel(messageHelper.get("column.planeness_point")).setName("planeness_point").setRequire("y").setDefaultValue(nextPlanenessPoint))
					.addComponent(new CheckBoxComponentHandler().build()
							.setLabel(messageHelper.get("eam.msg.0444"))
							.setName("test_point")
							.setRequire("y")
							.addParams("point_a", "A", "n")
							.addParams("point_b", "B", "n")
							.addParams("point_c", "C", "n")
							.addParams("point_d", "D", "n")
							.addParams("point_e", "E", "n")
			);
		
		InputComponent inputComponent = new TextBoxComponentHandler().build().setLabel(messageHelper.get("column.rvalue")).setName("rvalue").setRequire("n");
		
		if(curItem.getInt("uk_mtd")==2) {
		    //必输项
			inputComponent.setRequire("y");
		} 
		inputComponent.setDefaultValue(curRvalue);
		formComponent.addComponent(inputComponent);
	
		// With iscomppass "y", the options are statuses 2 and 3. With "n", they are 1 and 3. When
		// it is missing or any other value, all of 0 to 3 are offered. Only the option equal to
		// curUkDevStat gets "y". For example, iscomppass "n" with cur_uk_dev_stat 3 gives 1(n),
		// 3(y). With the default 0 under "y", no option is flagged.
		CheckBoxComponent ukdevStatComp = new RadioComponentHandler().build().setLabel(messageHelper.get("column.uk_dev_stat"))
				.setName("uk_dev_stat").setRequire("y").setValueType("n")
				;
		
		// 可选的状态取决于iscomppass
		if(curItem.existsAndNotEmpty("iscomppass") && "y".equals(curItem.getString("iscomppass"))) {
			ukdevStatComp.addParams(2, columnMapHelper.getColumnValueName("uk_dev_stat", 2),curUkDevStat==2?"y":"n")
			.addParams(3, columnMapHelper.getColumnValueName("uk_dev_stat", 3),curUkDevStat==3?"y":"n");
		} else if(curItem.existsAndNotEmpty("iscomppass") && "n".equals(curItem.getString("iscomppass"))) {
			ukdevStatComp.addParams(1, columnMapHelper.getColumnValueName("uk_dev_stat", 1),curUkDevStat==1?"y":"n")
			.addParams(3, columnMapHelper.getColumnValueName("uk_dev_stat", 3),curUkDevStat==3?"y":"n");
		} else {
			ukdevStatComp.addParams(0,columnMapHelper.getColumnValueName("uk_dev_stat", 0),curUkDevStat==0?"y":"n")
			.addParams(1, columnMapHelper.getColumnValueName("uk_dev_stat", 1),curUkDevStat==1?"y":"n")
			.addParams(2, columnMapHelper.getColumnValueName("uk_dev_stat", 2),curUkDevStat==2?"y":"n")
			.addParams(3, columnMapHelper.getColumnValueName("uk_dev_stat", 3),curUkDevStat==3?"y":"n");
		}
		formComponent.addComponent(ukdevStatComp);
		// uk_dpart is required and prefilled with curUkDpart, which is 0 when cur_item lacks it.
		formComponent.addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.get("column.uk_ng_ctt"))
				.setName("uk_ng_ctt").setRequire("n").setDefaultValue(curUkNgCtt))
		.addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.get("column.uk_ng_mtd"))
				.setName("uk_ng_mtd").setRequire("n").setDefaultValue(curUkNgMtd))
		.addComponent(new NumberComponentHandler().build().setLabel(messageHelper.get("column.uk_dpart")).setName("uk_dpart")
				.setRequire("y").setDefaultValue(curUkDpart));
	}
	/**
	 * 设置表单中的张紧力部分。
	 */
	private void setStepInputRvalueFormOfTension(DataRow params, FormComponent formComponent) {
		
		// Adds five required numeric readings, tension_type1 to tension_type5, each labelled with
		// column.tension_type and its tension_type.N name. Unlike the other two variants, this
		// adds no rvalue or uk_dev_stat field and reads nothing from cur_item. Only uk_dpart gets
		// a default, 0.
		formComponent.addComponent(new NumberComponentHandler().build().setLabel(messageHelper.get("column.tension_type") + "-" + messageHelper.get("tension_type.1"))
				.setName("tension_type1").setRequire("y"))
		.addComponent(new NumberComponentHandler().build().setLabel(messageHelper.get("column.tension_type") + "-" + messageHelper.get("tension_type.2"))
				.setName("tension_type2").setRequire("y"))
		.addComponent(new NumberComponentHandler().build().setLabel(messageHelper.get("column.tension_type") + "-" + messageHelper.get("tension_type.3"))
				.setName("tension_type3").setRequire("y"))
		.addComponent(new NumberComponentHandler().build().setLabel(messageHelper.get("column.tension_type") + "-" + messageHelper.get("tension_type.4"))
				.setName("tension_type4").setRequire("y"))
		.addComponent(new NumberComponentHandler().build().setLabel(messageHelper.get("column.tension_type") + "-" + messageHelper.get("tension_type.5"))
				.setName("tension_type5").setRequire("y"));
		
		formComponent.addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.get("column.uk_ng_ctt"))
				.setName("uk_ng_ctt").setRequire("n"))
		.addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.get("column.uk_ng_mtd"))
				.setName("uk_ng_mtd").setRequire("n"))
		.addComponent(new NumberComponentHandler().build().setLabel(messageHelper.get("column.uk_dpart")).setName("uk_dpart")
				.setRequire("y").setDefaultValue(0));
	}
	/**
	 * 设置表单中的非光面度和非张紧力部分。
	 */
	@SuppressWarnings("unchecked")
	private void setStepInputRvalueFormOfNormal(DataRow params, FormComponent formComponent) {
		// The only thing taken from cur_item is uk_mtd, which decides whether rvalue is required.
		// The other fields start empty, or 0 for uk_dpart.
		DataRow curItem = params.getObject("cur_item", DataRow.class);
		InputComponent inputComponent = new TextBoxComponentHandler().build().setLabel(messageHelper.get("column.rvalue"))
				.setName("rvalue").setRequire("n");
		
		if(curItem.getInt("uk_mtd")==2) {
			//必输项
			inputComponent.setRequire("y");
		}
		formComponent.addComponent(inputComponent);
				// All four statuses are offered. Only status 0 carries the "y" flag, so a new item
				// starts at status 0.
				formComponent.addComponent(new RadioComponentHandler().build().setLabel(messageHelper.get("column.uk_dev_stat"))
				.setName("uk_dev_stat").setRequire("y").setValueType("n")
				.addParams(0, columnMapHelper.getColumnValueName("uk_dev_stat", 0),"y")
				.addParams(1, columnMapHelper.getColumnValueName("uk_dev_stat", 1))
				.addParams(2, columnMapHelper.getColumnValueName("uk_dev_stat", 2))
				.addParams(3, columnMapHelper.getColumnValueName("uk_dev_stat", 3)));
		formComponent.addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.get("column.uk_ng_ctt"))
				.setName("uk_ng_ctt").setRequire("n"))
		.addComponent(new TextBoxComponentHandler().build().setLabel(messageHelper.get("column.uk_ng_mtd"))
				.setName("uk_ng_mtd").setRequire("n"))
		.addComponent(new NumberComponentHandler().build().setLabel(messageHelper.get("column.uk_dpart")).setName("uk_dpart")
				.setRequire("y").setDefaultValue(0));
	}

	@SuppressWarnings("unchecked")
	private InfoComponent appendInfoComponentAfterOfInputRvalue(DataRow params) {
		DataRow curItem = params.getObject("cur_item", DataRow.class);
		int dealSeq = curItem.getInt("deal_seq");
		DataTable dsItem = params.getObject("ds_item", DataTable.class);

		DataTable ukHdTable = params.getObject("uk_hd_table", DataTable.class);
		DataRow ukHdRow = ukHdTable.get(0);
		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("")
				.setName("scanInfo")
				.appendScanInfo(messageHelper.get("column.uk_code"), ukHdRow.getString("uk_code"),"uk_code")
				.appendScanInfo(messageHelper.get("column.uk_cyc_type"), columnMapHelper.getColumnValueName("uk_cyc_type", ukHdRow.getInt("uk_cyc_type")),"uk_cyc_type")
				.appendScanInfo(messageHelper.get("column.mtool_code"), ukHdRow.getString("mtool_code"),"mtool_code")
				.appendScanInfo(messageHelper.get("column.mmd_code"), ukHdRow.getString("mmd_code"),"mmd_code")
				.appendScanInfo(messageHelper.get("column.mmd_name"), ukHdRow.getString("mmd_name"),"mmd_name")
				.appendScanInfo(messageHelper.get("column.mmd_type"), columnMapHelper.getColumnValueName("mmd_type", ukHdRow.getInt("mmd_type")),"mmd_type")
		        .appendScanInfo(messageHelper.get("column.pj_code"), curItem.getString("pj_code"),"pj_code")
		        .appendScanInfo(messageHelper.get("column.pj_name"), curItem.getObject("pj_name"),"pj_name");
		scanInfoComponent.appendScanInfo(messageHelper.get("column.uk_mtd"),
						columnMapHelper.getColumnValueName("uk_mtd", curItem.getInt("uk_mtd")),"uk_mtd");
		scanInfoComponent.appendScanInfo(messageHelper.get("column.uk_std"), curItem.getObject("uk_std"),"uk_std");
		// On the expend-time screen the progress line is still added but marked hidden. The flag
		// is then removed, so the next rvalue screen shows its progress again.
		if (params.existsAndNotEmpty("input_extime_info") && "y".equals(params.getString("input_extime_info"))) {
			scanInfoComponent
					.appendScanInfo(messageHelper.get("eam.msg.0432"), dealSeq + "/" + dsItem.size(), "row_of_tatol")
					.setLastInfoHide("y");
			params.remove("input_extime_info");
		} else {
			scanInfoComponent.appendScanInfo(messageHelper.get("eam.msg.0432"), dealSeq + "/" + dsItem.size(), "row_of_tatol");
		}
		return scanInfoComponent;
	}

	/**
	 * 查看uk_dt。
	 * 
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStepShowUkDt(DataRow params, DataRow result) {
		// Builds a read-only table of item details under uk_dt_table. The rows are loaded from the
		// URL, not from params.
		TableComponent ukDtTableComp = new TableComponentHandler().build();
		ukDtTableComp.setBaseData("table", null, "uk_dt_table");
		ukDtTableComp.addColModel("seq", "n", null, null);
		ukDtTableComp.addColModel("pj_code", "n", null, null);
		ukDtTableComp.addColModel("pj_name", "n", null, null);
		ukDtTableComp.addColModel("uk_mtd", "n", null, null);
		ukDtTableComp.addColModel("uk_std", "n", null, null);
		ukDtTableComp.addColModel("rvalue", "n", null, null);
		ukDtTableComp.addColModel("pj_type", "n", null, null);
		ukDtTableComp.addColModel("uk_dev_stat", "n", null, null);
		ukDtTableComp.addColModel("uk_ng_ctt", "n", null, null);
		ukDtTableComp.addColModel("uk_ng_mtd", "n", null, null);
		ukDtTableComp.addColModel("uk_dpart", "n", null, null);
		ukDtTableComp.addColModel("remark", "n", null, null);
		ukDtTableComp.setUrl("/eam/eamMtoolManager/mtoolMaintain/queryEamUkDt");
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "show_uk_dt";
		// The return step is the step the detail view was opened from, so returning resumes that
		// screen.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, PdaUtils.getCurrentStep(params));

		vo.addTableComponent(ukDtTableComp);
		setInitButton(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 扫描条码。
	 * 
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStepScanCode(DataRow params, DataRow result) {
		// A single required mtool_code box with focus. Pressing Enter submits the next step, so
		// the scan is checked by excute's scan_code case.
		FormComponent formComponent = new FormComponentHandler().build().setName("scanForm").setScanForm("y").addComponent(
				new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[] { messageHelper.get("column.mtool_code") }))
						.setName("mtool_code").setRequire("y").setFocus("y").setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep"));
		InfoComponent scanInfoComponent = setInfoComponentAfterSelDetail(params);

		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_code";
		String returnStep = "select_uk_detail";
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, returnStep);

		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setInitButton(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	@SuppressWarnings("unchecked")
	private InfoComponent setInfoComponentAfterSelDetail(DataRow params) {
		InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo");
		scanInfoComponent
				.setUrl("eam/eamMtoolManager/mtoolMaintain/showSelEamUkHdInfo");
		return scanInfoComponent;
	}

	/**
	 * The table shows headers loaded from the queryEamUkHd URL, and setNullTableNotToNext is set
	 * to "y".
	 */
	private void getPdaHtmlVoBySelectUkDetail(DataRow params, DataRow result) {
		TableComponent tableComp = new TableComponentHandler().build();
		tableComp.setBaseData("table", null, "uk_hd_table");
		tableComp.addColModel("uk_code", "n", null, null);
		tableComp.addColModel("uk_cyc_type", "n", null, null);
		tableComp.addColModel("mtool_code", "n", null, null);
		tableComp.addColModel("mtool_name", "n", null, null);
		tableComp.addColModel("mmd_code", "n", null, null);
		tableComp.addColModel("mmd_name", "n", null, null);
		tableComp.addColModel("mmd_type", "n", null, null);
		tableComp.addColModel("uk_pbdate", "n", null, null);
		tableComp.addColModel("uk_pedate", "n", null, null);
		tableComp.addColModel("rk_pbdate", "n", null, null);
		tableComp.addColModel("uk_user", "n", null, null);
		tableComp.addColModel("pir", "n", null, null);
		tableComp.addColModel("pre_day", "n", null, null);
		tableComp.addColModel("uk_stat", "n", null, null);
		tableComp.addColModel("plan_type", "n", null, null);
		tableComp.addColModel("org_code", "n", null, null);
		tableComp.addColModel("org_name", "n", null, null);
		tableComp.addColModel("remark", "n", null, null);
		tableComp.setUrl("/eam/eamMtoolManager/mtoolMaintain/queryEamUkHd");
		tableComp.setNullTableNotToNext("y");

		@SuppressWarnings("unchecked")
		DataTable thisUkHdTable = eamMtoolMaintainService.queryEamUkHdByPage(params)
				.getObject("uk_hd_table", DataTable.class);
		params.setObject("this_uk_hd_table", thisUkHdTable);

		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_uk_detail";
		String returnStep = "select_uk_cyc_type";
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, returnStep);

		vo.addTableComponent(tableComp);
		setInitButton(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

	}

	/**
	 * The org selector defaults to authorityHelper.getDefOrgCode("select") and is required. The
	 * cycle type combo lists codes 1 to 7 and is optional.
	 */
	private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("pdaform")
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code"))
						.setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select"))
						.setSelectorCode("ims_org").setRequire("y"))
				.addComponent(new ComboxComponentHandler().build().setValueType("n").setLabel(messageHelper.get("column.uk_cyc_type"))
						.setName("uk_cyc_type").setRequire("n").addParams(1, messageHelper.get("uk_cyc_type.1"))
						.addParams(2, messageHelper.get("uk_cyc_type.2")).addParams(3, messageHelper.get("uk_cyc_type.3"))
						.addParams(4, messageHelper.get("uk_cyc_type.4")).addParams(5, messageHelper.get("uk_cyc_type.5"))
						.addParams(6, messageHelper.get("uk_cyc_type.6")).addParams(7, messageHelper.get("uk_cyc_type.7")));
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_uk_cyc_type";
		String nextStep = "select_uk_detail";
		// The screen is labelled select_uk_cyc_type, which matches the select_uk_cyc_type case in
		// excute that runs when this form is submitted.
		vo.addStep(currentStep, currentStep, nextStep, currentStep);
		vo.setFormComponent(formComponent);
		setInitButton(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

	}

	/**
	 * 根据不同步骤设置不同的按钮。
	 * 
	 * @param vo
	 * @param params
	 */
	private void setInitButton(PdaHtmlVo vo, DataRow params) {
		// The step comes from the vo, so addStep must already have been called. Only the
		// select_uk_cyc_type case creates buttons, nine of them, all but cacheConfirmButton
		// hidden. Every other case only names which of those nine to show.
		String currentStep = vo.getStepModel().getCurrentStep();
		switch (currentStep) {
		case "select_uk_cyc_type":
			// The show_uk_dt and batch_pass button names are the same values excute checks as
			// nextStep before doing its normal step work.
			vo.addButtonComponent(
					new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep"))
							.setName("cacheConfirmButton").setHide("n"))
					.addButtonComponent(
							new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.laststep"))
									.setName("lastButton").setHide("y"))
					.addButtonComponent(
							new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.refresh"))
									.setName("refreshButton").setHide("y"))
					.addButtonComponent(
							new ButtonComponentHandler().build().setLabel(messageHelper.get("eam.msg.0412"))
									.setName("select_uk_cyc_type").setHide("y").setTrigger("click")
									.setAfterToolBtnFn("skipToStep").setSkipToStep("select_uk_cyc_type"))
					.addButtonComponent(
							new ButtonComponentHandler().build().setLabel(messageHelper.get("eam.msg.0437"))
									.setName("scan_code").setHide("y").setTrigger("click")
									.setAfterToolBtnFn("skipToStep").setSkipToStep("scan_code"))
					.addButtonComponent(
							new ButtonComponentHandler().build().setLabel(messageHelper.get("eam.msg.0414"))
									.setName("show_uk_dt").setHide("y").setTrigger("click")
									.setAfterToolBtnFn("submitNextStep").setSkipToStep("show_uk_dt"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.button.ok")).setName("okButton").setTrigger("click")
							.setAfterToolBtnFn("submitNextStep").setHide("y"))
					.addButtonComponent(
							new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.return"))
									.setName("returnButton").setHide("y").setTrigger("click")
									.setAfterToolBtnFn("skipToStep"))
					.addButtonComponent(
							new ButtonComponentHandler().build().setLabel(messageHelper.get("eam.msg.0433"))
									.setName("batch_pass").setHide("y"));

			break;
		case "select_uk_detail":
			vo.addShowButtonComponent(new String[] {
					"cacheConfirmButton", "select_uk_cyc_type",
					"refreshButton" });
			break;
		case "scan_code":
			vo.addShowButtonComponent(new String[] { "returnButton", "show_uk_dt" });
			break;
		case "show_uk_dt":
			vo.addShowButtonComponent(new String[] { "returnButton" });
			break;
		case "input_expend_time":
			vo.addShowButtonComponent(
					new String[] { "returnButton", "lastButton", "okButton", "show_uk_dt", "scan_code" });
			break;
		default:
			// The default case covers every input_rvalue screen. These are the only screens
			// offering batch_pass, which excute handles by passing the remaining items in one
			// call.
			vo.addShowButtonComponent(new String[] { "returnButton", "cacheConfirmButton", "lastButton", "show_uk_dt",
					"scan_code", "batch_pass" });
			break;
		}
	}

	@SuppressWarnings("unchecked")
	public DataRow queryEamUkHd(Params params) {
		// Runs the same paged header query that getPdaHtmlVoBySelectUkDetail uses for
		// this_uk_hd_table.
		return eamMtoolMaintainService.queryEamUkHdByPage(params);
	}

	@SuppressWarnings("unchecked")
	public DataRow queryEamUkDt(Params params) {
		// Returns the item details for the header, through queryUkDtOfUkHdShow.
		return eamMtoolMaintainService.queryUkDtOfUkHdShow(params);
	}

	@SuppressWarnings("unchecked")
	public DataRow showSelEamUkHdInfo(Params params) {
		DataRow result = DataRowImpl.create();
		PdaHtmlVo vo = new PdaHtmlVo();
		DataTable ukHdTable = params.getObject("uk_hd_table", DataTable.class);
		DataRow ukHdRow = ukHdTable.get(0);
		InfoComponent scanInfoComponent = new InfosComponentHandler().build();
		scanInfoComponent.setLabel("").setName("scanInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"),"org_code").addInfo(messageHelper.get("column.uk_code"), ukHdRow.getString("uk_code"),"uk_code")
				.addInfo(messageHelper.get("column.uk_cyc_type"), columnMapHelper.getColumnValueName("uk_cyc_type", ukHdRow.getInt("uk_cyc_type")),"uk_cyc_type")
				.addInfo(messageHelper.get("column.mtool_code"), ukHdRow.getString("mtool_code"),"mtool_code")
				.addInfo(messageHelper.get("column.mmd_code"), ukHdRow.getString("mmd_code"),"mmd_code")
				.addInfo(messageHelper.get("column.mmd_name"), ukHdRow.getString("mmd_name"),"mmd_name")
				.addInfo(messageHelper.get("column.mmd_type"), columnMapHelper.getColumnValueName("mmd_type", ukHdRow.getInt("mmd_type")),"mmd_type");

		vo.addInfoComponent(scanInfoComponent);
		PdaUtils.convertToStepVueJsonObj(result, vo, PdaUtils.getCurrentStep(params), params);

		return result;
	}

}
