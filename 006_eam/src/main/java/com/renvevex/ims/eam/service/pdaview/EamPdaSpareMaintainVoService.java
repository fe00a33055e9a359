/*
 * Runs a step-by-step handheld (PDA) screen flow for maintaining spare parts against life-cycle
 * headers and their check items. Each request carries the client's current and next step names.
 * excute calls EamSpareMaintainService to validate or save, then calls one builder that assembles
 * a PdaHtmlVo of form, info, table, button and dialog components and writes it into result through
 * PdaUtils.convertToStepVueJsonObj. Steps share state only through the params row: the builders
 * read keys such as uk_hd_table, cur_item, ds_item, all_dt_done and all_hd_done, and some of them
 * write keys back. The full button set is built only for the first screen, and later steps just
 * name which of those buttons to show.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.sparemanage.EamSpareMaintainService;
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
 * Holds no per-request fields of its own; every method works only on the params and result rows it
 * is given, plus helpers inherited from BaseService.
 */
public class EamPdaSpareMaintainVoService extends BaseService {

	/**
	 * Does all validation, saving and querying; the methods here mostly lay out screens around its
	 * results and the flags it leaves in params.
	 */
	@Autowired
	private EamSpareMaintainService eamSpareMaintainService;
	/**
	 * Turns numeric codes such as uk_cyc_type, smd_type, uk_rs, uk_mtd and uk_dev_stat into
	 * display names for the screens.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;

	/**
	 * 按当前步骤分发处理
	 */
	public DataRow excute(DataRow params, DataRow result) {

		String currentStep = PdaUtils.getCurrentStep(params);
		String nextStep = PdaUtils.getNextStep(params);
		try {
			// The case names are the step names that the builders below register through
			// vo.addStep, so renaming a step in a builder means renaming its case here too.
			switch (currentStep) {
				case "start":
					getPdaHtmlVoByStartStep(params, result);
					break;
				case "select_uk_cyc_type":
					// Checks the chosen organisation against the ims_org selector before
					// getPdaHtmlVoBySelectUkDetail queries headers with the same params.
					checkHelper.checkData("ims_org", params, 9);
					getPdaHtmlVoBySelectUkDetail(params, result);
					break;
				case "select_uk_detail":
					// Lets the service prepare params from the header row the user picked before
					// the scan screen is drawn; the scan screen's info panel is loaded later from
					// showSelEamUkHdInfo.
					eamSpareMaintainService.setSelectUkRowParams(params);
					getPdaHtmlVoByStepScanCode(params, result);
					break;
				case "scan_code":
					// A next step of show_uk_dt comes from the view-items button, so no scan is
					// checked and the item list is shown instead.
					if ("show_uk_dt".equals(nextStep)) {
						getPdaHtmlVoByStepShowUkDt(params, result);
					} else {
						eamSpareMaintainService.checkScanCode(params);
						// checkScanCode leaves all_dt_done in params: "y" means every check item
						// is finished and the expend-time form follows; a missing flag or any
						// other value opens the next item's rvalue form.
						if (params.existsAndNotEmpty("all_dt_done") && "y".equals(params.getString("all_dt_done"))) {
							getPdaHtmlVoByStepInputExpendTime(params, result);
						} else {
							getPdaHtmlVoByStepInputRvalue(params, result);
						}
					}
					break;
				case "input_expend_time":
					if ("show_uk_dt".equals(nextStep)) {
						getPdaHtmlVoByStepShowUkDt(params, result);
					} else {
						// The check result is passed into saveUkHd, so the check must run first;
						// if either call throws ClientConfirmException, nothing is built and a
						// confirmation is returned instead.
						DataRow checkRet = eamSpareMaintainService.checkBeforeSaveUkHd(params);
						eamSpareMaintainService.saveUkHd(params, checkRet);
						getPdaHtmlVoByStepEnd(params, result);
					}
					break;
				// Catches show_uk_dt and the per-item steps, which are named input_rvalue plus the
				// item's deal_seq (for example input_rvalue3) and so cannot be listed as fixed
				// cases. Any other step leaves result unchanged.
				default:
					if ("show_uk_dt".equals(nextStep)) {
						getPdaHtmlVoByStepShowUkDt(params, result);
					} else if ("batch_pass".equals(nextStep)) {
						eamSpareMaintainService.doBatchPass(params);
						if (params.existsAndNotEmpty("all_dt_done") && "y".equals(params.getString("all_dt_done"))) {
							getPdaHtmlVoByStepInputExpendTime(params, result);
						} else {
							getPdaHtmlVoByStepInputRvalue(params, result);
						}
						// Must run after the screen builder, because it edits the vo that the
						// builder has already placed in result.
						addTipAfterBatchPass(params, result);
					} else if (currentStep.startsWith("input_rvalue")) {
						eamSpareMaintainService.startAndExcuteMaintain(params);
						if (params.existsAndNotEmpty("all_dt_done") && "y".equals(params.getString("all_dt_done"))) {
							getPdaHtmlVoByStepInputExpendTime(params, result);
						} else {
							getPdaHtmlVoByStepInputRvalue(params, result);
						}
					}
					break;
			}
		} catch (ClientConfirmException e) {
			// The service can raise this to ask the operator to confirm. PdaUtils turns it into a
			// confirmation response, which is returned in place of the step screen.
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}
		return result;
	}

	/**
	 * 所有巡检项批量OK之后，添加提示
	 */
	private void addTipAfterBatchPass(DataRow params, DataRow result) {
		// Reads the vo that the preceding builder stored in result under pda_html_vo, and sets the
		// success message dialog on it.
		PdaHtmlVo vo = result.getObject("pda_html_vo", PdaHtmlVo.class);
		String msg = messageHelper.get("common.ui.pda.operatesuccess");
		vo.setDialogComponent(new DialogComponentHandler().build().setMessage(msg));
	}

	/**
	 * 最后一步提示
	 */
	private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
		PdaHtmlVo vo = new PdaHtmlVo();

		// Summarises the saved header with values the client submitted in params, not re-read from
		// uk_hd_table.
		InfoComponent historyInfoComponent = new InfosComponentHandler()
				.build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
				.setName("historyInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
				.addInfo(messageHelper.get("column.uk_code"), params.getString("uk_code"))
				.addInfo(messageHelper.get("column.uk_cyc_type"), params.getString("curuk_uk_cyc_type"), "uk_cyc_type")
				.addInfo(messageHelper.get("column.spare_code"), params.getString("spare_code"), "spare_code")
				.addInfo(messageHelper.get("column.smd_code"), params.getString("smd_code"), "smd_code")
				.addInfo(messageHelper.get("column.smd_name"), params.getString("smd_name"), "smd_name")
				.addInfo(messageHelper.get("column.smd_type"), columnMapHelper.getColumnValueName("smd_type", params.getInt("smd_type")), "smd_type")
				.addInfo(messageHelper.get("column.uk_rs"), columnMapHelper.getColumnValueName("uk_rs", params.getInt("uk_rs")), "uk_rs");

		// Only when uk_rs is 2 and a repair type was chosen, a follow-up document code is added:
		// repair_type 1 shows eam_mn_code, and any other value shows rp_code.
		if (params.getInt("uk_rs") == 2
				&& params.existsAndNotEmpty("repair_type")) {
			int repairType = params.getInt("repair_type");
			if (repairType == 1) {
				historyInfoComponent.addInfo(messageHelper.get("eam.msg.0420"), params.getString("eam_mn_code"));
			} else {
				historyInfoComponent.addInfo(messageHelper.get("eam.msg.0421"), params.getString("rp_code"));
			}
		}

		vo.addInfoComponent(historyInfoComponent);

		String lastStep = "input_rvalue";
		String currentStep = "input_expend_time";
		String returnStep = "select_uk_detail";
		// The end screen reuses input_expend_time as its step name, with input_rvalue as the last
		// step and select_uk_detail as the return target.
		vo.addStep(lastStep, currentStep, currentStep, returnStep);

		// 将本次巡检明细数据更新到缓存
		boolean notAllDoneFlag = params.notExistsOrIsEmpty("all_hd_done") || "n".equals(params.getString("all_hd_done"));
		if (notAllDoneFlag) {
			setUpdateCacheComponent(params, vo);
		}

		setSuccessDialogComponent(params, vo);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 本次维护成功之后，将巡检明细数据更新到缓存
	 */
	private void setUpdateCacheComponent(DataRow params, PdaHtmlVo vo) {
		// The first row of uk_hd_table is the header just maintained. The replacement rows come
		// from this_uk_hd_table, the key that getPdaHtmlVoBySelectUkDetail writes.
		String tableName = "uk_hd_table";
		DataTable selectTable = params.getObject(tableName, DataTable.class);
		DataRow selectRow = selectTable.get(0);

		DataTable dataTable = params.getObject("this_uk_hd_table", DataTable.class);
		// With no fresh rows, the cache component is not set and uk_hd_table in params stays as it
		// was.
		if (dataTable.isEmpty()) {
			return;
		}

		// Rows are matched on org_code and uk_code.
		String[] compareColumns = { "org_code", "uk_code" };
		PdaUtils.setUpdateCacheComponent(params, tableName, true, selectRow, compareColumns, dataTable, vo);
		vo.getCacheComponent().setUpdateTable("y");
		// After the update, params holds the whole fresh list under uk_hd_table instead of the
		// single selected row.
		params.setObject(tableName, dataTable);
	}

	private void setSuccessDialogComponent(DataRow params, PdaHtmlVo vo) {

		// By default the dialog leads to scan_code for the next spare. Once all_hd_done is "y", it
		// uses all_done_msg and leads back to select_uk_cyc_type.
		String skipToStep = "scan_code";
		String msg = messageHelper.get("common.ui.pda.operatesuccess");

		if (params.existsAndNotEmpty("all_hd_done") && "y".equals(params.getString("all_hd_done"))) {
			// 全部完成之后，后续生成其它单据直接放到【对话框】带出，而不是生成其它单据按钮
			msg = params.getString("all_done_msg");
			skipToStep = "select_uk_cyc_type";
		}

		Params tempData = new Params();
		// gen_msg falls back to "" when it is absent. It goes into the dialog's temp data with
		// this_uk_hd_table, for the show_gen_bill_tip dialog that follows.
		String genMsg = params.existsAndNotEmpty("gen_msg") ? params.getString("gen_msg") : "";
		tempData.setString("gen_msg", genMsg);
		DataTable dataTable = params.getObject("this_uk_hd_table", DataTable.class);
		tempData.setObject("this_uk_hd_table", dataTable);

		DialogComponent dialog = new ScanTipComponentHandler()
				.build()
				.setTag("scanTip")
				.setMessage(msg)
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep(skipToStep)
				.setTempData(tempData)
				.setAfterDialogFn("show_gen_bill_tip") // 自动弹出是否自动生成后续单据
				.setCloseTime(2000);

		vo.setDialogComponent(dialog);
	}

	/**
	 * 录入寿命期信息步骤
	 */
	private void getPdaHtmlVoByStepInputExpendTime(DataRow params, DataRow result) {

		// Expects uk_hd_table to hold at least one row; the first row is the header being
		// maintained and supplies uk_cyc_type.
		DataTable ukHdTable = params.getObject("uk_hd_table", DataTable.class);
		DataRow ukHdRow = ukHdTable.get(0);

		FormComponent formComponent = new FormComponentHandler()
				.build()
				.setLabel("")
				.setName("inputExpendTimeForm");

		// 寿命期基本信息
		formComponent.addComponent(new SpanComponentHandler().build().setLabel(messageHelper.get("column.uk_code"))
				.setName("uk_code").setRequire("n").setDefaultValue(params.getString("uk_code")))
				.addComponent(new SpanComponentHandler().build().setLabel(messageHelper.get("column.uk_cyc_type"))
						.setName("curuk_uk_cyc_type").setRequire("n")
						.setDefaultValue(columnMapHelper.getColumnValueName("uk_cyc_type", ukHdRow.getInt("uk_cyc_type"))))
				.addComponent(new SpanComponentHandler().build().setLabel(messageHelper.get("column.spare_code"))
						.setName("spare_code").setRequire("n").setDefaultValue(params.getString("spare_code")))
				.addComponent(new SpanComponentHandler().build().setLabel(messageHelper.get("column.uk_rs"))
						.setName("uk_rs").setRequire("n").setValueType("n")
						.setDefaultValue(columnMapHelper.getColumnValueName("uk_rs", params.getInt("uk_rs"))));

		// stop_ts and stop_pts are required numbers that start at 0; is_sick is a required yes/no
		// combo.
		formComponent.addComponent(new NumberComponentHandler().build().setLabel(messageHelper.get("column.stop_ts"))
				.setName("stop_ts").setRequire("y").setDefaultValue(0))
				.addComponent(new NumberComponentHandler().build().setLabel(messageHelper.get("column.stop_pts"))
						.setName("stop_pts").setRequire("y").setDefaultValue(0))
				.addComponent(new ComboxComponentHandler().build().setLabel(messageHelper.get("column.is_sick"))
						.setName("is_sick").setRequire("y")
						.addParams("n", messageHelper.get("common.ui.false"), "y")
						.addParams("y", messageHelper.get("common.ui.true")));

		// 维修类型，默认隐藏，uk_rs不为1时显示
		CheckBoxComponent repairTypeComp = new ComboxComponentHandler().build().
						setLabel(messageHelper.get("eam.msg.0108")).
						setName("repair_type").
						setRequire("n").
						setValueType("n").
						addParams(2, messageHelper.get("eam.msg.0122")).
						addParams(1, messageHelper.get("eam.msg.0121")).
						setHide("y");

		// The repair type is shown for any uk_rs other than 1. For example, uk_rs 2 shows it, and
		// getPdaHtmlVoByStepEnd then reports the matching document code.
		if (params.getInt("uk_rs") != 1) {
			repairTypeComp.setHide("n");
		}


		formComponent.addComponent(repairTypeComp);

		InfoComponent scanInfoComponent = appendInfoComponentAfterOfInputExpendTime(params);

		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "input_expend_time";
		// The next step equals the current one, so submitting this form comes back to the
		// input_expend_time case in excute, which checks and saves the header.
		String nextStep = "input_expend_time";
		String returnStep = "select_uk_detail";
		// The last step is whichever step this request arrived from, such as scan_code or
		// input_rvalueN.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, returnStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setInitButton(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	private InfoComponent appendInfoComponentAfterOfInputExpendTime(DataRow params) {

		InfoComponent scanInfoComponent = null;
		// When a current item exists, the item-level panel is reused, and the flag set here makes
		// it hide the row counter. The flag is removed there, so it affects only this one call.
		if (params.existsAndNotEmpty("cur_item")) {
			// 全部巡检项已经执行完，绑定标志提供巡检当前行信息
			params.setString("input_extime_info", "y");
			scanInfoComponent = appendInfoComponentAfterOfInputRvalue(params);
		} else {
			// Without a current item, only header fields from the first uk_hd_table row are shown.
			DataTable ukHdTable = params.getObject("uk_hd_table", DataTable.class);
			DataRow ukHdRow = ukHdTable.get(0);

			scanInfoComponent = new AppendInfosComponentHandler().build();
			// 设计表单信息
			scanInfoComponent.setLabel("").setName("scanInfo")
					.appendScanInfo(messageHelper.get("column.uk_code"), ukHdRow.getString("uk_code"), "uk_code")
					.appendScanInfo(messageHelper.get("column.uk_cyc_type"),
							columnMapHelper.getColumnValueName("uk_cyc_type", ukHdRow.getInt("uk_cyc_type")),
							"uk_cyc_type")
					.appendScanInfo(messageHelper.get("column.spare_code"), ukHdRow.getString("spare_code"),
							"spare_code")
					.appendScanInfo(messageHelper.get("column.smd_code"), ukHdRow.getString("smd_code"), "smd_code")
					.appendScanInfo(messageHelper.get("column.smd_name"), ukHdRow.getString("smd_name"), "smd_name")
					.appendScanInfo(messageHelper.get("column.smd_type"),
							columnMapHelper.getColumnValueName("smd_type", ukHdRow.getInt("smd_type")), "smd_type");
		}
		return scanInfoComponent;
	}

	/**
	 * [第一步骤：扫描和录入明细]录入信息
	 */
	private void getPdaHtmlVoByStepInputRvalue(DataRow params, DataRow result) {

		// cur_item and its deal_seq must be present; deal_seq names the step, for example deal_seq
		// 3 gives input_rvalue3.
		DataRow curItem = params.getObject("cur_item", DataRow.class);
		int dealSeq = curItem.getInt("deal_seq");
		DataTable dsItem = params.getObject("ds_item", DataTable.class);

		FormComponent formComponent = new FormComponentHandler()
				.build()
				.setLabel("")
				.setName("inputRvalueForm");
		// A read-only summary of the item: pj_name on one line, then uk_mtd and uk_std separated
		// by two tabs.
		formComponent.addComponent(new TextareaComponentHandler()
				.build()
				.setLabel(messageHelper.get("eam.msg.0422"))
				.setName("uk_dt_info")
				.setDefaultValue(messageHelper.get("column.pj_name")
						+ messageHelper.get("common.colon") + curItem.getString("pj_name")
						+ "\n" + messageHelper.get("column.uk_mtd") + messageHelper.get("common.colon")
						+ columnMapHelper.getColumnValueName("uk_mtd", curItem.getInt("uk_mtd")) + "\t\t"
						+ messageHelper.get("column.uk_std") + messageHelper.get("common.colon")
						+ curItem.getString("uk_std"))
				.setRequire("n")
				.setReadonly("y"));
		InputComponent inputComponent = new TextBoxComponentHandler()
				.build()
				.setLabel(messageHelper.get("column.rvalue"))
				.setName("rvalue")
				.setRequire("n");
		// The measured value is required only when uk_mtd is 2 and optional for every other
		// method.
		if (curItem.getInt("uk_mtd") == 2) {
			// uk_mtd为2时实测值必填
			inputComponent.setRequire("y");
		}
		formComponent.addComponent(inputComponent);
		// Device status offers codes 0 to 3, each shown by its mapped name. It is required along
		// with uk_dpart, which starts at 0.
		formComponent.addComponent(new RadioComponentHandler()
				.build()
				.setLabel(messageHelper.get("column.uk_dev_stat"))
				.setName("uk_dev_stat")
				.setRequire("y")
				.setValueType("n")
				.addParams(0, columnMapHelper.getColumnValueName("uk_dev_stat", 0), "y")
				.addParams(1, columnMapHelper.getColumnValueName("uk_dev_stat", 1))
				.addParams(2, columnMapHelper.getColumnValueName("uk_dev_stat", 2))
				.addParams(3, columnMapHelper.getColumnValueName("uk_dev_stat", 3)))
				.addComponent(new TextBoxComponentHandler()
						.build()
						.setLabel(messageHelper.get("column.uk_ng_ctt"))
						.setName("uk_ng_ctt")
						.setRequire("n"))
				.addComponent(new TextBoxComponentHandler()
						.build()
						.setLabel(messageHelper.get("column.uk_ng_mtd"))
						.setName("uk_ng_mtd")
						.setRequire("n"))
				.addComponent(new NumberComponentHandler()
						.build()
						.setLabel(messageHelper.get("column.uk_dpart"))
						.setName("uk_dpart")
						.setRequire("y")
						.setDefaultValue(0));

		formComponent.addComponent(new FileComponentHandler()
				.build()
				.setLabel(messageHelper.get("common.ui.atts"))
				.setName("ims_atts")
				.setRequire("n"));

		InfoComponent scanInfoComponent = appendInfoComponentAfterOfInputRvalue(params);

		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "input_rvalue" + dealSeq;
		String returnStep = "select_uk_detail";
		// Current and next steps are both input_rvalueN, so submitting returns to excute's prefix
		// branch, which calls startAndExcuteMaintain and then moves to the next item or to the
		// expend-time form.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, returnStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		setInitButton(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	private InfoComponent appendInfoComponentAfterOfInputRvalue(DataRow params) {

		DataRow curItem = params.getObject("cur_item", DataRow.class);
		// The counter is deal_seq over the number of rows in ds_item; for example, deal_seq 2 with
		// five items reads "2/5".
		int dealSeq = curItem.getInt("deal_seq");
		DataTable dsItem = params.getObject("ds_item", DataTable.class);

		DataTable ukHdTable = params.getObject("uk_hd_table", DataTable.class);
		DataRow ukHdRow = ukHdTable.get(0);

		InfoComponent scanInfoComponent = new AppendInfosComponentHandler()
				.build()
				.setLabel("")
				.setName("scanInfo")
				.appendScanInfo(messageHelper.get("column.uk_code"), ukHdRow.getString("uk_code"), "uk_code")
				.appendScanInfo(messageHelper.get("column.uk_cyc_type"),
						columnMapHelper.getColumnValueName("uk_cyc_type", ukHdRow.getInt("uk_cyc_type")),
						"uk_cyc_type")
				.appendScanInfo(messageHelper.get("column.spare_code"), ukHdRow.getString("spare_code"), "spare_code")
				.appendScanInfo(messageHelper.get("column.smd_code"), ukHdRow.getString("smd_code"), "smd_code")
				.appendScanInfo(messageHelper.get("column.smd_name"), ukHdRow.getString("smd_name"), "smd_name")
				.appendScanInfo(messageHelper.get("column.smd_type"),
						columnMapHelper.getColumnValueName("smd_type", ukHdRow.getInt("smd_type")), "smd_type")
				.appendScanInfo(messageHelper.get("column.pj_code"), curItem.getString("pj_code"), "pj_code")
				.appendScanInfo(messageHelper.get("column.pj_name"), curItem.getObject("pj_name"), "pj_name");
		scanInfoComponent.appendScanInfo(messageHelper.get("column.uk_mtd"),
						columnMapHelper.getColumnValueName("uk_mtd", curItem.getInt("uk_mtd")), "uk_mtd");
		scanInfoComponent.appendScanInfo(messageHelper.get("column.uk_std"), curItem.getObject("uk_std"), "uk_std");

		// The counter is hidden only when the expend-time screen set input_extime_info.
		if (params.existsAndNotEmpty("input_extime_info") && "y".equals(params.getString("input_extime_info"))) {
			scanInfoComponent.appendScanInfo(messageHelper.get("eam.msg.0432"), dealSeq + "/" + dsItem.size(),
					"row_of_tatol").setLastInfoHide("y");
			// 移除，以便于正常终端录入rval表单
			params.remove("input_extime_info");
		} else {
			scanInfoComponent.appendScanInfo(messageHelper.get("eam.msg.0432"), dealSeq + "/" + dsItem.size(),
					"row_of_tatol");
		}

		return scanInfoComponent;
	}

	/**
	 * 查看巡检项
	 */
	private void getPdaHtmlVoByStepShowUkDt(DataRow params, DataRow result) {

		// Declares the item table's columns; its rows come from the URL set below, which
		// queryEamUkDt serves.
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

		ukDtTableComp.setUrl("/eam/eamSpareManager/spareMaintain/queryEamUkDt");

		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "show_uk_dt";
		// 返回步骤，此前步骤
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, PdaUtils.getCurrentStep(params));
		vo.addTableComponent(ukDtTableComp);
		setInitButton(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 扫描寿命期
	 */
	private void getPdaHtmlVoByStepScanCode(DataRow params, DataRow result) {

		PdaHtmlVo vo = new PdaHtmlVo();

		// 扫描form组件
		FormComponent formComponent = new FormComponentHandler()
				.build()
				.setName("scanForm")
				.setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.spare_code")))
						.setName("spare_code")
						.setRequire("y")
						.setFocus("y")
						.setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep"));
		// 扫描信息组件
		InfoComponent scanInfoComponent = setInfoComponentAfterSelDetail(params);
		vo.addInfoComponent(scanInfoComponent);

		String currentStep = "scan_code";
		String returnStep = "select_uk_detail";
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, returnStep);
		vo.setFormComponent(formComponent);
		setInitButton(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	private InfoComponent setInfoComponentAfterSelDetail(DataRow params) {
		InfoComponent scanInfoComponent = new InfosComponentHandler()
				.build()
				.setLabel("")
				.setName("scanInfo");
		// The panel's contents are fetched from this URL, which is answered by showSelEamUkHdInfo.
		scanInfoComponent.setUrl("eam/eamSpareManager/spareMaintain/showSelEamUkHdInfo");
		return scanInfoComponent;
	}

	/**
	 * [选择寿命期]
	 */
	private void getPdaHtmlVoBySelectUkDetail(DataRow params, DataRow result) {

		// Declares the header selection table. With setNullTableNotToNext, an empty result keeps
		// the user on this step and shows the no-data message.
		TableComponent tableComp = new TableComponentHandler().build();
		tableComp.setBaseData("table", null, "uk_hd_table");
		tableComp.addColModel("uk_code", "n", null, null);
		tableComp.addColModel("uk_cyc_type", "n", null, null);
		tableComp.addColModel("spare_code", "n", null, null);
		tableComp.addColModel("spare_name", "n", null, null);
		tableComp.addColModel("smd_code", "n", null, null);
		tableComp.addColModel("smd_name", "n", null, null);
		tableComp.addColModel("smd_type", "n", null, null);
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

		tableComp.setUrl("/eam/eamSpareManager/spareMaintain/queryEamUkHd");
		tableComp.setNullTableNotToNext("y");
		tableComp.setNullDataMessage(messageHelper.get("common.not.data.operator"));

		// 此处需要提前查询一下
		DataTable thisUkHdTable = eamSpareMaintainService.queryEamUkHdByPage(params).getObject("uk_hd_table", DataTable.class);
		params.setObject("this_uk_hd_table", thisUkHdTable);

		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_uk_detail";
		String returnStep = "select_uk_cyc_type";
		// Return leads back to the start form at select_uk_cyc_type.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, returnStep);
		vo.addTableComponent(tableComp);
		setInitButton(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * [开始]填写参数步骤
	 */
	private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {

		// The organisation defaults to the user's default org and is required. The cycle type is
		// optional and offers codes 2 to 7.
		FormComponent formComponent = new FormComponentHandler()
				.build()
				.setLabel("").setName("pdaform")
				.addComponent(new SelectorBoxComponentHandler()
						.build()
						.setLabel(messageHelper.get("column.org_code"))
						.setName("org_code")
						.setDefaultValue(authorityHelper.getDefOrgCode("select"))
						.setSelectorCode("ims_org")
						.setRequire("y"))
				.addComponent(new ComboxComponentHandler().build().setValueType("n").setLabel(messageHelper.get("column.uk_cyc_type"))
						.setName("uk_cyc_type").setRequire("n")
						.addParams(2, messageHelper.get("uk_cyc_type.2"))
						.addParams(3, messageHelper.get("uk_cyc_type.3"))
						.addParams(4, messageHelper.get("uk_cyc_type.4"))
						.addParams(5, messageHelper.get("uk_cyc_type.5"))
						.addParams(6, messageHelper.get("uk_cyc_type.6"))
						.addParams(7, messageHelper.get("uk_cyc_type.7")));
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_uk_cyc_type";
		String nextStep = "select_uk_detail";
		// The start screen registers itself as select_uk_cyc_type, so submitting it lands in that
		// case of excute, which validates the org and opens header selection. It is its own return
		// target.
		vo.addStep(currentStep, currentStep, nextStep, currentStep);
		vo.setFormComponent(formComponent);
		setInitButton(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * The step is taken from the vo, so addStep must run before this is called.
	 */
	private void setInitButton(PdaHtmlVo vo, DataRow params) {

		String currentStep = vo.getStepModel().getCurrentStep();
		switch (currentStep) {
			// Only the first screen builds the nine buttons, and all but nextButton start hidden.
			// The named buttons skip straight to their step or submit toward show_uk_dt.
			case "select_uk_cyc_type":
				vo.addButtonComponent(new ButtonComponentHandler().build()
						.setLabel(messageHelper.get("common.ui.pda.nextstep"))
						.setName("nextButton")
						.setHide("n")).
						addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(messageHelper.get("common.ui.pda.laststep"))
								.setName("lastButton")
								.setHide("y")).
						addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(messageHelper.get("common.ui.pda.refresh"))
								.setName("refreshButton")
								.setHide("y")).
						addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("eam.msg.0412"))
								.setName("select_uk_cyc_type").setHide("y")
								.setTrigger("click").setAfterToolBtnFn("skipToStep")
								.setSkipToStep("select_uk_cyc_type")).
						addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("eam.msg.0516"))
								.setName("scan_code").setHide("y")
								.setTrigger("click").setAfterToolBtnFn("skipToStep")
								.setSkipToStep("scan_code")).
						addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("eam.msg.0414"))
								.setName("show_uk_dt").setHide("y")
								.setTrigger("click").setAfterToolBtnFn("submitNextStep")
								.setSkipToStep("show_uk_dt")).
						addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.button.ok"))
								.setName("okButton").setTrigger("click")
								.setAfterToolBtnFn("submitNextStep").setHide("y")).
						addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(messageHelper.get("common.ui.pda.return"))
								.setName("returnButton").setHide("y")
								.setTrigger("click").setAfterToolBtnFn("skipToStep")).
						addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(messageHelper.get("eam.msg.0433"))
								.setName("batch_pass")
								.setHide("y"));
				break;
			case "select_uk_detail":
				// Each later step only names which existing buttons to show; a name without a
				// matching button here has nothing to reveal.
				vo.addShowButtonComponent("nextButton", "select_uk_cyc_type", "refreshButton");
				break;
			case "scan_code":
				vo.addShowButtonComponent("returnButton", "show_uk_dt");
				break;
			case"show_uk_dt":
				vo.addShowButtonComponent("returnButton");
				break;
			case "input_expend_time":
				vo.addShowButtonComponent("returnButton", "lastButton", "okButton", "show_uk_dt", "scan_code");
				break;
			// The default covers the input_rvalueN steps, where batch pass, next, last, view-items
			// and rescan are all offered.
			default:
				vo.addShowButtonComponent("returnButton", "nextButton", "lastButton", "show_uk_dt", "scan_code", "batch_pass");
				break;
		}
	}

	/**
	 * Returns the item rows for a header by delegating to the service.
	 */
	public DataRow queryEamUkDt(Params params) {
		return eamSpareMaintainService.queryUkDtOfUkHdShow(params);
	}

	/**
	 * Builds the header info panel for the scan screen from org_code and the first row of
	 * uk_hd_table, converted at the request's current step.
	 */
	public DataRow showSelEamUkHdInfo(Params params) {
		DataRow result = DataRowImpl.create();
		PdaHtmlVo vo = new PdaHtmlVo();

		DataTable ukHdTable = params.getObject("uk_hd_table", DataTable.class);
		DataRow ukHdRow = ukHdTable.get(0);

		InfoComponent scanInfoComponent = new InfosComponentHandler().build();
		// 设计表单信息
		scanInfoComponent.setLabel("").setName("scanInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
				.addInfo(messageHelper.get("column.uk_code"), ukHdRow.getString("uk_code"), "uk_code")
				.addInfo(messageHelper.get("column.uk_cyc_type"),
						columnMapHelper.getColumnValueName("uk_cyc_type", ukHdRow.getInt("uk_cyc_type")),
						"uk_cyc_type")
				.addInfo(messageHelper.get("column.spare_code"), ukHdRow.getString("spare_code"), "spare_code")
				.addInfo(messageHelper.get("column.smd_code"), ukHdRow.getString("smd_code"), "smd_code")
				.addInfo(messageHelper.get("column.smd_name"), ukHdRow.getString("smd_name"), "smd_name")
				.addInfo(messageHelper.get("column.smd_type"),
						columnMapHelper.getColumnValueName("smd_type", ukHdRow.getInt("smd_type")), "smd_type");
		vo.addInfoComponent(scanInfoComponent);
		PdaUtils.convertToStepVueJsonObj(result, vo, PdaUtils.getCurrentStep(params), params);
		return result;
	}

}
