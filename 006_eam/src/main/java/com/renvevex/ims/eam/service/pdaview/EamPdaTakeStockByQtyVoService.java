/*
 * Drives a handheld (PDA) stock take by quantity as a step-by-step wizard. excute reads the step
 * the client just submitted, runs the matching check or save in EamTakeStockByQtyService, and
 * builds the screen for the following step as a PdaHtmlVo that PdaUtils writes into result. The
 * screens run select_bill, select_bill_detail, scan_storeloc_code, scan_smd_code,
 * select_spare_nid_stock and input_qty; after a save, a dialog sends the user back to
 * scan_storeloc_code. Later steps read the user's choices from params as the first row of
 * md_details_table or snid_stock_table. The table and info components load their data through
 * queryTsModelDt, querySnidStock and showSelMdDtInfo.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.eam.takestockmanage.EamTakeStockByQtyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.ButtonComponent;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.IntComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Screen builder for the quantity stock-take wizard; the check, query and save logic lives in the
 * injected EamTakeStockByQtyService.
 */
public class EamPdaTakeStockByQtyVoService extends BaseService {

	/**
	 * Runs the per-step checks, the save and the data queries behind the table and info URLs.
	 */
	@Autowired
	private EamTakeStockByQtyService eamTakeStockByQtyService;

	/**
	 * Turns the numeric eam_model_src code into its display name for the info panels.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;

	/**
	 * Maps the submitted step to the next screen, so each case builds the screen after its own
	 * step; a check that throws ClientConfirmException stops the case before its screen is built.
	 */
	public DataRow excute(DataRow params, DataRow result) {
		// This is the step the client is leaving, not the one about to be shown.
		String currentStep = PdaUtils.getCurrentStep(params);
		try {
			// "start" has no check because it only opens the first screen; every later step except
			// select_bill_detail validates what was submitted before going on.
			switch (currentStep) {
			case "start":
				this.getPdaHtmlVoBySelectBill(params, result);
				break;
			case "select_bill":
				eamTakeStockByQtyService.checkSelectBill(params);// 点击明细前先校验
				this.getPdaHtmlVoBySelectBillDetail(params, result);
				break;
			case "select_bill_detail":
				this.getPdaHtmlVoByScanStorelocCode(params, result);
				break;
			case "scan_storeloc_code":
				eamTakeStockByQtyService.checkScanStoreloc(params);
				this.getPdaHtmlVoByScanSmdCode(params, result);

				break;
			case "scan_smd_code":
				eamTakeStockByQtyService.checkScanModelCode(params);
				this.getPdaHtmlVoByStepSelectSnidStock(params, result);
				break;
			case "select_spare_nid_stock":
				eamTakeStockByQtyService.checkSelSnidStock(params);
				this.getPdaHtmlVoByStepInputQty(params, result);
				break;
			case "input_qty":
				// The check runs before the save, so a rejected quantity throws before anything is
				// written and the end screen is never built.
				eamTakeStockByQtyService.checkBeforeSave(params);
				eamTakeStockByQtyService.saveTakeStockByQty(params);
				this.getPdaHtmlVoByStepEnd(params, result);
				break;
			// An unknown step leaves result as passed in and returns it unchanged.
			default:
				break;
			}
		} catch (ClientConfirmException e) {
			// Turns the exception into a confirm response in place of a step screen.
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}
		return result;
	}

	/**
	 * 步骤——保存完成后显示上次操作信息
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
		// The end screen stays on input_qty and shows what was just saved as a "last operation"
		// panel.
		PdaHtmlVo vo = new PdaHtmlVo();
		DataTable snidStockTable = params.getObject("snid_stock_table", DataTable.class);
		DataRow currentRow = snidStockTable.get(0);
		// Every value comes from the request that carried the save, so the panel repeats the
		// submitted quantity and codes rather than re-reading stored data.
		InfoComponent historyInfoComponent = new InfosComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
				.addInfo(messageHelper.get("column.ts_code"), params.getString("ts_code"))
				.addInfo(messageHelper.get("column.eam_model_src"),
						columnMapHelper.getColumnValueName("eam_model_src", params.getInt("eam_model_src")),
						"eam_model_src")
				.addInfo(messageHelper.get("column.eam_model_code"), params.getString("eam_model_code"),
						"eam_model_code")
				.addInfo(messageHelper.get("column.store_code"), params.getString("store_code"), "store_code")
				.addInfo(messageHelper.get("column.storeloc_code"), params.getString("storeloc_code"), "storeloc_code")
				.addInfo(messageHelper.get("column.ts_fact_qty"), params.getObject("ts_fact_qty"), "ts_fact_qty")
				.addInfo(messageHelper.get("column.eam_model_name"), params.getObject("eam_model_name"),
						"eam_model_name");
		vo.addInfoComponent(historyInfoComponent);
		String lastStep = "select_spare_nid_stock";
		String currentStep = "input_qty";
		String returnStep = "select_bill_detail";
		// Next step equals current step, so any further submit from this screen goes through the
		// input_qty case again.
		vo.addStep(lastStep, currentStep, currentStep, returnStep);

		
		// The cache is refreshed when all_hd_done is missing, empty or "n"; for any other value,
		// such as "y", the cached detail table is left as it is.
		boolean notAllDoneFlag = params.notExistsOrIsEmpty("all_hd_done") || "n".equals(params.getString("all_hd_done")); 
		if(notAllDoneFlag) {
			this.setUpdateCacheComponent(params, vo);
		}
		// The dialog is added in both cases, so the user is always returned to location scanning
		// after a save.
		this.setSuccessDialogComponent(params, vo);//最后一次操作完成后 弹窗确认
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 设置更新缓存表格
	 * @param params
	 * @param vo
	 */
	private void setUpdateCacheComponent(DataRow params, PdaHtmlVo vo) {
		 // The same key the detail table component was registered under, so the client updates the
		 // matching cached table.
		 String tableName = "md_details_table";
		 DataTable selectTable =  params.getObject(tableName,DataTable.class);
		 // The first row is the detail the user selected earlier in the wizard.
		 DataRow selectRow = selectTable.get(0);
		 
		 DataTable dataTable = params.getObject(tableName,DataTable.class);
		 // With no rows there is nothing to update, so no cache component is added.
		 if(dataTable.isEmpty()) return ;
		 // These three columns identify which cached detail row the update replaces.
		 String[] compareColumns = new String[] {"org_code","ts_code","seq"};
		 
		 PdaUtils.setUpdateCacheComponent(params, tableName, true, selectRow, compareColumns, dataTable, vo);
		 // Flags the cache component so the client rewrites its stored table rather than only
		 // reading it.
		 vo.getCacheComponent().setUpdateTable("y");
		 
		 // Writes the table back under the same key, so later code that reads params sees the
		 // table passed to the cache update.
		 params.setObject(tableName, dataTable);
	}

	/**
	 * 操作成功提示框，关闭后跳转到扫描库位
	 * @param params
	 * @param vo
	 */
	private void setSuccessDialogComponent(DataRow params, PdaHtmlVo vo) {
		// Goes back to location scanning rather than bill selection, so the user can count the
		// next item of the same detail.
		String skipToStep = "scan_storeloc_code";
		String msg = messageHelper.get("common.ui.pda.operatesuccess");
		// The dialog's toolbar function is skipToStep, so closing it moves the client straight to
		// scan_storeloc_code.
		DialogComponent dialog = new ScanTipComponentHandler().build().setTag("scanTip").setMessage(msg)
				.setAfterToolBtnFn("skipToStep").setSkipToStep(skipToStep).setCloseTime(2000);
		vo.setDialogComponent(dialog);
	}

	/**
	 * 步骤——输入扫描的数量
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStepInputQty(DataRow params, DataRow result) {
		// A scan form, so the entered number is submitted by pressing Enter instead of using a
		// button.
		FormComponent formComponent = new FormComponentHandler().build();
		formComponent.setBaseData("form", "", "scanForm");
		formComponent.setScanForm("y");
		DataTable snidStockTable = params.getObject("snid_stock_table", DataTable.class);
		// The stock row the user picked on the select_spare_nid_stock screen.
		DataRow stockRow = snidStockTable.get(0);
		// The field is pre-filled with the ledger quantity eam_qty, so if the count matches, Enter
		// alone submits it; submitNextStep posts the step as input_qty.
		InputComponent scanInput = new IntComponentHandler().build()
				.setBaseDataOverride("int",
						messageHelper.getAsFormat("common.ui.pda.pleaseinput",
								new Object[] { messageHelper.get("column.ts_fact_qty") }),
						"ts_fact_qty")
				.setDefaultValue(stockRow.getObject("eam_qty")).setRequire("y").setFocus("y")
				.setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep");
		// Asks the client to show the keyboard for this numeric field.
		scanInput.setKeyBoard("y");
		formComponent.addComponent(scanInput);
		// Reuses the running scan panel, which by now includes the chosen stock row.
		InfoComponent scanInfoComponent = this.appendScanInfoComponent(params);

		PdaHtmlVo vo = new PdaHtmlVo();
		String lastStep ="";
		// The back target depends on whether a location was scanned: with storeloc_code "A-01" it
		// is scan_storeloc_code; with the location left empty it is scan_smd_code.
		if(params.existsAndNotEmpty("storeloc_code")) {
			lastStep = "scan_storeloc_code";
		}else {
			lastStep = "scan_smd_code";
		}
		
		String currentStep = "input_qty";
		String returnStep = "select_bill_detail";
		// Current and next are both input_qty, so the submit comes back to excute as input_qty and
		// triggers the save.
		vo.addStep(lastStep, currentStep, currentStep, returnStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		// input_qty is not a named case in setInitButton, so this screen shows the default
		// lastButton and returnButton.
		this.setInitButton(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 步骤——查询库存表格
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStepSelectSnidStock(DataRow params, DataRow result) {
		TableComponent smdRecTableComponent = new TableComponentHandler().build();
		// Its name, snid_stock_table, is the params key from which later steps read the selected
		// stock row.
		smdRecTableComponent.setBaseData("table", null, "snid_stock_table");

		smdRecTableComponent.addColModel("ts_stock_stat", "n", null, null);
		smdRecTableComponent.addColModel("eam_model_code", "n", null, null);
		// Ledger quantity; it becomes the default value of the count field on the next screen.
		smdRecTableComponent.addColModel("eam_qty", "n", null, null);//台账数量
		smdRecTableComponent.addColModel("ts_fact_qty", "n", null, null);//实际盘点数量
		
		// 库位信息
		smdRecTableComponent.addColModel("store_code", "n", null, null);
		smdRecTableComponent.addColModel("storeloc_code", "n", null, null);
		smdRecTableComponent.addColModel("eam_model_name", "n", null, null);

		smdRecTableComponent.addColModel("storesub_code", "n", null, null);
		
		smdRecTableComponent.addColModel("storerack_code", "n", "spare_stat", null);
		// Rows are loaded from the server through querySnidStock.
		smdRecTableComponent.setUrl("/eam/eamTakeStockManage/takeStockByQty/querySnidStock");
		// An empty result blocks moving on, so a model with no stock rows cannot reach quantity
		// entry.
		smdRecTableComponent.setNullTableNotToNext("y");
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_spare_nid_stock";
		String returnStep = "select_bill";
		String nextStep = "input_qty";
		// The back step is the step just submitted, normally scan_smd_code.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, nextStep, returnStep);
		vo.addTableComponent(smdRecTableComponent);
		this.setInitButton(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 步骤——扫描系统型号/备用型号
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByScanSmdCode(DataRow params, DataRow result) {
		// Scanned model code is submitted with Enter and checked by checkScanModelCode in excute.
		FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("scanCodeForm")
				.setScanForm("y").addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
								new Object[] { messageHelper.get("column.eam_model_code") }))
						.setName("eam_model_code").setFocus("y").setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep"));
		
		// Here snid_stock_table is usually not yet in params, so the panel takes model data from
		// the selected detail row.
		InfoComponent scanInfoComponent = this.appendScanInfoComponent(params);

		PdaHtmlVo vo = new PdaHtmlVo();

		String currentStep = "scan_smd_code";
		String lastStep = "scan_storeloc_code";
		String returnStep = "select_bill_detail";
		// Next step is this step itself, so the scan is posted as scan_smd_code and excute moves
		// on to the stock table.
		vo.addStep(lastStep, currentStep, currentStep, returnStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		this.setInitButton(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 步骤——扫描库位
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByScanStorelocCode(DataRow params, DataRow result) {
		// 扫描仓位
		FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("scanCodeForm")
				.setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
								new Object[] { messageHelper.get("column.storeloc_code") }))
						.setName("storeloc_code").setFocus("y").setRequire("n").setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep"));
		
		// The panel content is filled in by the client from showSelMdDtInfo rather than assembled
		// here.
		InfoComponent scanInfoComponent = this.setInfoComponentAfterSelDetail(params);

		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scan_storeloc_code";
		String lastStep = "select_bill_detail";
		String returnStep = "select_bill_detail";
		// Both back and return go to the detail list, letting the user pick a different detail.
		vo.addStep(lastStep, currentStep, currentStep, returnStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		// This step shows returnButton and skipButton; the location field is not required, so the
		// step can go on without a scan.
		this.setInitButton(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 步骤——显示已选择明细数据
	 * @param params
	 * @return
	 */
	private InfoComponent setInfoComponentAfterSelDetail(DataRow params) {
		// The name scanInfo matches the panel built by appendScanInfoComponent on later steps.
		InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo");
		// The URL is answered by showSelMdDtInfo, which needs md_details_table already in params.
		scanInfoComponent.setUrl("eam/eamTakeStockManage/takeStockByQty/showSelMdDtInfo");
		return scanInfoComponent;
	}	

	/**
	 * 步骤——选择明细
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoBySelectBillDetail(DataRow params, DataRow result) {
		// 设置Table组件
		TableComponent tableComp = new TableComponentHandler().build();
		// Registered as md_details_table, the key that later steps and the cache update read.
		tableComp.setBaseData("table", null, "md_details_table");
		tableComp.addColModel("eam_model_src", "n", null, null);
		tableComp.addColModel("eam_model_code", "n", null, null);
		tableComp.addColModel("store_code", "n", null, null);
		tableComp.addColModel("eam_model_name", "n", null, null);//备件名称

		tableComp.addColModel("store_name", "n", null, null);//局点名称
		// Rows come from queryTsModelDt, which pages through the bill's model details.
		tableComp.setUrl("/eam/eamTakeStockManage/takeStockByQty/queryTsModelDt");
		// An empty detail list keeps the user on this screen.
		tableComp.setNullTableNotToNext("y");//空表格不到下一步

		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_bill_detail";
		String returnStep = "select_bill";
		// Next equals current, so choosing a row posts select_bill_detail and excute moves to
		// location scanning.
		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, currentStep, returnStep);
		vo.addTableComponent(tableComp);
		this.setInitButton(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	

	/**
	 * 步骤——选择单据
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoBySelectBill(DataRow params, DataRow result) {

		// Organization defaults to the user's default org; the bill selector and store selector
		// narrow what the detail step shows.
		FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("selectBillForm")
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code"))
						.setName("org_code")
						.setDefaultValue(authorityHelper.getDefOrgCode("select"))
						.setSelectorCode("ims_org"))
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.ts_code"))
						.setName("ts_code").setSelectorCode("eam_ts_hd"))
				.addComponent(new SpanComponentHandler().build().setLabel(messageHelper.get("column.ts_name"))
						.setName("ts_name").setHide("n").setRequire("n"))
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.store_code"))
						.setName("store_code").setSelectorCode("bs_store_eam"));
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_bill";
		String nextStep = "select_bill_detail";
		// Return points outside this wizard's steps, to select_org_code.
		String returnStep = "select_org_code";
		// Back and current are the same, as this is the first screen of the wizard.
		vo.addStep(currentStep, currentStep, nextStep, returnStep);
		vo.setFormComponent(formComponent);
		this.setInitButton(vo, params);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

	}

	/**
	 * Buttons are created once, on the select_bill screen, nearly all hidden; every later step
	 * only names which of them to show.
	 */
	private void setInitButton(PdaHtmlVo vo, DataRow params) {
		// Reads the step set by addStep, so addStep must be called before this method.
		String currentStep = vo.getStepModel().getCurrentStep();
		switch (currentStep) {
		// Only nextButton starts visible; select_bill_btn jumps back to bill selection from any
		// later screen that shows it.
		case "select_bill":
			// 初始化全部按钮，除下一步外默认隐藏
			vo.addButtonComponent(new ButtonComponentHandler().build()
					.setLabel(messageHelper.get("common.ui.pda.nextstep")).setName("nextButton").setHide("n"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.laststep")).setName("lastButton").setHide("y"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.selectbill")).setName("select_bill_btn").setHide("y")
							.setTrigger("click").setAfterToolBtnFn("skipToStep")
							.setSkipToStep("select_bill"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.refresh")).setName("refreshButton").setHide("y"))
					.addButtonComponent(new ButtonComponent("button")
							.setLabel(messageHelper.get("common.ui.pda.return")).setName("returnButton").setHide("y"))
					.addButtonComponent(new ButtonComponentHandler().build()
							.setLabel(messageHelper.get("common.ui.pda.skip")).setName("skipButton").setHide("y"));
			break;
		// The detail list can refresh its table or go back to bill selection.
		case "select_bill_detail"://选择明细
			vo.addShowButtonComponent(new String[] { "nextButton", "refreshButton", "select_bill_btn"});
			break;
		// No next button here: the scan field submits itself on Enter.
		case "scan_storeloc_code":
			vo.addShowButtonComponent(new String[] { "returnButton", "skipButton" });
			break;
		// The stock table step needs next to advance after a row is picked.
		case "select_spare_nid_stock":
			vo.addShowButtonComponent(new String[] { "nextButton", "lastButton", "refreshButton" });
			break;
		// Covers scan_smd_code and input_qty.
		default:
			vo.addShowButtonComponent(new String[] { "lastButton", "returnButton" });
			break;
		}
	}

	/**
	 * Data source for the md_details_table component on the detail step.
	 */
	public DataRow queryTsModelDt(Params params) {
		return eamTakeStockByQtyService.queryTsModelDtByPage(params);
	}

	/**
	 * Data source for the snid_stock_table component on the stock step.
	 */
	public DataRow querySnidStock(Params params) {
		return eamTakeStockByQtyService.querySnidStock(params);
	}
	
	/**
	 * Builds only an info panel for the location-scan screen, with no form or steps, and returns
	 * it in a fresh result.
	 */
	public DataRow showSelMdDtInfo(Params params) {
		DataRow result = DataRowImpl.create();

		PdaHtmlVo vo = new PdaHtmlVo();
		
		DataTable mdDtTable = params.getObject("md_details_table",DataTable.class);
		// The first row is the detail the user selected; its seq identifies it within the bill.
		DataRow selMdDtRow = mdDtTable.get(0);
		
		
		
		DataRow p = DataRowImpl.create();
		// Bill key (org_code, ts_code) plus seq picks one detail line for the count totals.
		BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code","ts_code"});
		p.setObject("seq", selMdDtRow.getObject("seq"));
		// Supplies the location list and the already and not counted totals shown below.
		DataRow calRet = eamTakeStockByQtyService.calTsQtyInfoOfSingleEamModel(p);
		
		InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo");
		scanInfoComponent.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code");
		scanInfoComponent.addInfo(messageHelper.get("column.ts_code"), params.getString("ts_code"), "ts_code");
		String eamModelSrcName = columnMapHelper.getColumnValueName("eam_model_src",selMdDtRow.getInt("eam_model_src"));
		scanInfoComponent.addInfo(messageHelper.get("column.eam_model_src"), eamModelSrcName, "eam_model_src");
		scanInfoComponent.addInfo(messageHelper.get("column.eam_model_code"), selMdDtRow.getString("eam_model_code"), "eam_model_code");
		scanInfoComponent.addInfo(messageHelper.get("column.store_code"), selMdDtRow.getString("store_code"), "store_code");
		// Locations come from the computed totals, not from the detail row.
		scanInfoComponent.addInfo(messageHelper.get("bs.msg.1086"), 
				calRet.getString("storeloc_codes"), "storeloc_codes");//库位
		
		
		// Shown as "already / not counted", for example 3 and 7 give "3 / 7".
		scanInfoComponent.addInfo(messageHelper.get("wms.msg.0238"), //wms.msg.0238 已点数 未点数 
				calRet.getLong("already_ts_total_count") + " / "+ calRet.getLong("not_ts_total_count")
				, "wms.msg.0238");
		
		
		scanInfoComponent.addInfo(messageHelper.get("column.eam_model_name"), selMdDtRow.getString("eam_model_name"), "eam_model_name");
		
		vo.addInfoComponent(scanInfoComponent);
		
		// Built with the current step from params, so the client keeps its position.
		PdaUtils.convertToStepVueJsonObj(result,vo,PdaUtils.getCurrentStep(params),params);
		return result;
	}
	
	/**
	 * Builds the running scan panel for the later steps; it prefers the chosen stock row and falls
	 * back to the selected detail row when no stock row exists yet.
	 */
	private InfoComponent appendScanInfoComponent(DataRow params) {
		InfoComponent scanInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo");
		
		DataTable mdDtTable = params.getObject("md_details_table",DataTable.class);
		// The detail row is read even when a stock row exists, so md_details_table must be in
		// params at every step that calls this.
		DataRow selMdDtRow = mdDtTable.get(0);
		
		
		DataRow stockRow = null;
		// The stock table is present only after select_spare_nid_stock has been submitted, which
		// means on the quantity screen.
		if(params.existsAndNotEmpty("snid_stock_table")) {
			DataTable snidStockTable = params.getObject("snid_stock_table", DataTable.class);
			stockRow = snidStockTable.get(0);
		}
		
		scanInfoComponent.appendScanInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code");
		scanInfoComponent.appendScanInfo(messageHelper.get("column.ts_code"), params.getString("ts_code"), "ts_code");
		// With a stock row, model data, locations and counted totals come from that row.
		if(stockRow != null) {
			String eamModelSrcName = columnMapHelper.getColumnValueName("eam_model_src",stockRow.getInt("eam_model_src"));
			scanInfoComponent.appendScanInfo(messageHelper.get("column.eam_model_src"), eamModelSrcName, "eam_model_src");
			scanInfoComponent.appendScanInfo(messageHelper.get("column.eam_model_code"), stockRow.getString("eam_model_code"), "eam_model_code");
			
			scanInfoComponent.appendScanInfo(messageHelper.get("bs.msg.1086"), //库位
					stockRow.getString("storeloc_codes")
					, "storeloc_codes");
			scanInfoComponent.appendScanInfo(messageHelper.get("wms.msg.0238"), //wms.msg.0238 已点数 / 未点数 
					stockRow.getLong("already_ts_total_count") + " / "+ stockRow.getLong("not_ts_total_count")
					, "wms.msg.0238");
			
			scanInfoComponent.appendScanInfo(messageHelper.get("column.eam_model_name"), stockRow.getString("eam_model_name"), "eam_model_name");
			
			
		}else {
			// Before a stock row exists, only the model source, code and name from the detail row
			// are shown.
			String eamModelSrcName = columnMapHelper.getColumnValueName("eam_model_src",selMdDtRow.getInt("eam_model_src"));
			scanInfoComponent.appendScanInfo(messageHelper.get("column.eam_model_src"), eamModelSrcName, "eam_model_src");
			scanInfoComponent.appendScanInfo(messageHelper.get("column.eam_model_code"), selMdDtRow.getString("eam_model_code"), "eam_model_code");
			scanInfoComponent.appendScanInfo(messageHelper.get("column.eam_model_name"), selMdDtRow.getString("eam_model_name"), "eam_model_name");
		}
		// Each value scanned or entered so far is added only if it is present, so the panel grows
		// step by step.
		if(params.existsAndNotNull("storeloc_code")) {
			scanInfoComponent.appendScanInfo(messageHelper.get("column.storeloc_code"), params.getObject("storeloc_code"), "storeloc_code");
		}
		if(params.existsAndNotNull("smd_code")) {
			scanInfoComponent.appendScanInfo(messageHelper.get("column.smd_code"), params.getObject("smd_code"), "smd_code");
		}
		if(params.existsAndNotNull("ts_fact_qty")) {
			scanInfoComponent.appendScanInfo(messageHelper.get("column.ts_fact_qty"), params.getObject("ts_fact_qty"), "ts_fact_qty");
		}
		
		return scanInfoComponent;
	}

	
}
