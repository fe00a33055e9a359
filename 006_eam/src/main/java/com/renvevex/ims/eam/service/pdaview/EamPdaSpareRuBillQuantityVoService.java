/*
 * Builds the PDA screens for a spare-part receiving flow, one screen per request. The public
 * dispatcher reads the step just submitted from modelMap, runs any service checks or the save for
 * that step, and then calls one private builder. Each builder fills a PdaHtmlVo with forms, info
 * panels, tables, buttons, dialogs and cache flags, registers its last, current, next and return
 * steps, and writes the result into byStepResult. The usual order is bill selection, then detail
 * table, then location scan, then quantity input. After a save the flow returns to quantity input,
 * goes back to location scan for the next detail row, or returns to bill selection. State between
 * steps travels only through modelMap.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.sparemanage.EamSpareRuBillIdService;
import com.renvevex.ims.common.service.eam.sparemanage.EamSpareRuBillQuantityService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.ButtonComponent;
import com.renvevex.ims.fa.core.pda.component.CacheComponent;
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
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 备件入库HTML 实体转换类
 */

public class EamPdaSpareRuBillQuantityVoService extends BaseService {
	/**
	 * Turns a stored smd_type code into its display name for the info panels.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;
	/**
	 * Runs the audit-code and pre-save checks, inserts received quantities, and queries the bill
	 * detail rows.
	 */
	@Autowired
	private EamSpareRuBillQuantityService eamSpareRuBillQuantityService;
	/**
	 * Used only for the storage-location check in the scanner_storeloc_code branch.
	 */
	@Autowired
	private EamSpareRuBillIdService eamSpareRuBillIdService;
	
	/**
	 *   取各个步骤的值
	 */
	public  DataRow getPdaHtmlVoByStepQty(DataRow modelMap, DataRow byStepResult) {
		// The step value names the screen that was just submitted, and each branch builds the
		// screen that comes after it. For example, "start" builds the screen whose current step is
		// select_smd_dt_detail.
		String currentStep = PdaUtils.getCurrentStep(modelMap);
		switch (currentStep) {
		case "start":
			getPdaHtmlVoByStartStep(modelMap, byStepResult);
			break;
		case "select_smd_dt_detail":
			getPdaHtmlVoByStepDetailed(modelMap, byStepResult);
			break;
		case "scanning_page":
			getPdaHtmlVoByStepForm(modelMap, byStepResult);
			break;
		case "scanner_storeloc_code":
			// The audit code is always checked here. The location is checked only when one was
			// scanned, because the location text box on the previous screen is not required.
			eamSpareRuBillQuantityService.checkAuditCodeOk(modelMap);
			if(modelMap.existsAndNotEmpty("storeloc_code")) {
				eamSpareRuBillIdService.checkStorelocCode(modelMap);
			}
			
			getPdaHtmlVoByStepScanForm(modelMap, byStepResult);
			break;
		case "input_quantity":
			// The insert runs only after checkBeforeSave returns. The follow-up screen is built
			// after the insert and reads is_warehousing_done and the quantities from modelMap.
			eamSpareRuBillQuantityService.checkBeforeSave(modelMap);
			eamSpareRuBillQuantityService.insertSpareQuantity(modelMap);
			getPdaHtmlVoByStepInputQtyForm(modelMap, byStepResult);
			break;
		// For an unknown step, byStepResult is returned as it was passed in.
		default:
		    //do nothing.				
		}
		return byStepResult;
	}
	
	/**
	 * Builds the screen shown after a save. It always shows a summary of the last operation, then
	 * takes one of three paths: next detail row, no rows left, or more quantity for the same row.
	 */
	private void getPdaHtmlVoByStepInputQtyForm(DataRow modelMap, DataRow byStepResult) {
		PdaHtmlVo vo = new PdaHtmlVo();

		InfoComponent historyInfoComponent = new InfosComponentHandler()
				.build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
				.setName("historyInfo")
				.addInfo(messageHelper.get("column.org_code"), modelMap.getString("org_code"))
				.addInfo(messageHelper.get("column.audit_code"), modelMap.getString("audit_code"))
				.addInfo(messageHelper.get("column.smd_code"), modelMap.getString("smd_code"))
				.addInfo(messageHelper.get("column.store_code"), modelMap.getString("store_code"))
				.addInfo(messageHelper.get("column.storeloc_code"), modelMap.getString("storeloc_code"))
				.addInfo(messageHelper.get("column.sin_lb_qty"), modelMap.getString("qty"));
		vo.addInfoComponent(historyInfoComponent);
		String currentStep = "";
		// 当前明细是否已入库完成
		boolean flag = "y".equals(modelMap.getString("is_warehousing_done"));
		String lastStep = "input_quantity";
		String nextStep = "";
		String returnStep = "";		
		if(flag) {
			DataRow param = DataRowImpl.create();
			param.setString("org_code", modelMap.getString("org_code"));
			param.setString("audit_code", modelMap.getString("audit_code"));
			// Re-queries the detail rows using only the org and audit codes, so the first row
			// returned becomes the next target, whatever smd_code the finished row had.
			DataRow dtList = eamSpareRuBillQuantityService.getEamAuSmdDtList(param);
			DataTable dRwDataTable = dtList.getObject("smd_dt_table", DataTable.class);
			
			// Rows remain, so the flow goes back to location scan. Only storeloc_code is cleared,
			// so the operator scans a new location while the bill stays selected.
			if(dRwDataTable.size() > 0 ) {
				DataRow row = dRwDataTable.get(0);
				List<String> clears = new ArrayList<>();
				clears.add("storeloc_code");
				currentStep = "scanner_storeloc_code";
				nextStep = "input_quantity";
				returnStep = "scanning_page";				
				vo.addStep(lastStep, currentStep, nextStep, returnStep);
				
				
				vo.setDialogComponent(new ScanTipComponentHandler()
						.build()
						.setTag("scanTip")
						.setMessage(messageHelper.getAsFormat("common.ui.pda.operatesuccess"))
						.setAfterToolBtnFn("skipToStep")
						.setSkipToStep("scanner_storeloc_code")
						.setCloseTime(2000)
						.setClears(clears)
						);
				
				// Example: qty 10 and cmp_qty 4 give an uncompleted amount of 6. Both numbers are
				// formatted through wms.msg.0032 for the progress line.
				BigDecimal qty = row.getNumeric("qty");
				BigDecimal cmpQty = row.getNumeric("cmp_qty");
				BigDecimal unCmpQty = NumberUtils.subtract(qty, cmpQty);

				vo.addInfoComponent(new AppendInfosComponentHandler()
						.build()
						.setLabel("")
						.setName("scanInfo")
						.addInfo(messageHelper.get("column.audit_code"), row.getString("audit_code"), "auditCode")
						.addInfo(messageHelper.get("column.smd_code"), row.getString("smd_code"), "smdCode")
						.addInfo(messageHelper.get("column.store_code"), row.getString("store_code"), "storeCode")
						.addInfo(messageHelper.get("column.qty"), qty, "qty")
						.addInfo(messageHelper.get("eam.msg.0063"),
								messageHelper.getAsFormat("wms.msg.0032",
										cmpQty,unCmpQty), "cmpQtyAndUnCmpQty")
						.addInfo(messageHelper.get("column.smd_name"), row.getString("smd_name"), "smdName")
						.addInfo(messageHelper.get("column.smd_type"), columnMapHelper.getColumnValueName("smd_type",row.getString("smd_type")), "smdType")
						);
				// Row number 1 and the selected row are cached, and the table and info flags are
				// set to "y", so the client shows the first returned row as the current one.
				CacheComponent cacheComponent = new CacheComponent();
				cacheComponent.setRownum("1");
				cacheComponent.setSelectRow(row);
			    cacheComponent.setUpdateTable("y");
			    cacheComponent.setUpdateInfos("y");
			    vo.setCacheComponent(cacheComponent);
			}else {
				// Nothing is returned for the bill, so audit_code is cleared and the flow goes
				// back to bill selection. The dialog message eam.msg.0392 carries the audit code.
				List<String> clears = new ArrayList<>();
				clears.add("audit_code");
				currentStep = "select_smd_dt_detail";
				nextStep = "scanning_page";
				vo.addStep(lastStep, currentStep, nextStep, currentStep);
				vo.setDialogComponent(new ScanTipComponentHandler()
						.build()
						.setTag("dialog")
						.setMessage(messageHelper.getAsFormat("eam.msg.0392",modelMap.getString("audit_code")))
						.setAfterToolBtnFn("skipToStep")
						.setSkipToStep("select_smd_dt_detail")
						.setClears(clears)
						.setCloseTime(2000)
						);

			}

		}else {
			// The row is unfinished, so progress is read from ds_md_first_row in modelMap.
			// BigDecimal.subtract is called directly here, so both qty and cmp_qty must be
			// present.
			DataRow dsMdHdFirstRow = modelMap.getObject("ds_md_first_row",DataRow.class);
			BigDecimal qty =  dsMdHdFirstRow.getNumeric("qty");
		    BigDecimal cmpQty = dsMdHdFirstRow.getNumeric("cmp_qty");
		    BigDecimal unCmpQty = qty.subtract(cmpQty);
		    vo.addInfoComponent(new InfosComponentHandler()
					.build()
					.setLabel("")
					.setName("scanInfo")
					.appendScanInfo(messageHelper.get("eam.msg.0063"),
							messageHelper.getAsFormat("wms.msg.0032",
									cmpQty,unCmpQty), "cmpQtyAndUnCmpQty"));
		    // Only qty is cleared, and all four steps point at input_quantity except return. The
		    // operator keeps entering amounts for the same row until it is done.
		    List<String> clears = new ArrayList<>();
			clears.add("qty");
			currentStep = "input_quantity";
			returnStep = "scanning_page";
			vo.addStep(currentStep, currentStep, currentStep, returnStep);
			vo.setDialogComponent(new ScanTipComponentHandler()
					.build()
					.setTag("scanTip")
					.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
					.setAfterToolBtnFn("skipToStep")
					.setSkipToStep("input_quantity")
					.setCloseTime(2000)
					.setClears(clears)
					);
		    // Unlike the finished-row path, this path sets no row number or selected row. Only the
		    // table and info update flags are set.
		    CacheComponent cacheComponent = new CacheComponent();		    
		    cacheComponent.setUpdateTable("y");
		    cacheComponent.setUpdateInfos("y");
		    vo.setCacheComponent(cacheComponent);
		}
		

		PdaUtils.convertToStepVueJsonObj(byStepResult, vo, currentStep, modelMap);
	}

	/**
	 * Builds the quantity input screen that follows the location scan. It has a numeric field with
	 * keyboard and focus enabled, and Enter submits to the next step.
	 */
	private void getPdaHtmlVoByStepScanForm(DataRow modelMap, DataRow byStepResult) {
		FormComponent formComponent = new FormComponentHandler()
				.build();
		formComponent.setBaseData("form", "", "scanForm");
		formComponent.setScanForm("y");
		InputComponent scanInput = new IntComponentHandler()
				.build()
				.setBaseDataOverride("int",messageHelper.getAsFormat("common.ui.pda.pleaseinput", messageHelper.get("column.sin_lb_qty")),"qty")
				.setRequire("y")
				.setFocus("y")
				.setTriggerOverride("enter")
				.setAfterToolBtnFnOverride("submitNextStep");
		scanInput.setKeyBoard("y");	
		formComponent.addComponent(scanInput);				
					
	   // Precondition: smd_dt_table in modelMap is not empty. Its first row is the detail row the
	   // operator was working on.
	   DataTable smdDtTable = modelMap.getObject("smd_dt_table",DataTable.class);
	   DataRow smdDtRow = smdDtTable.get(0);
	   String smdCode = smdDtRow.getString("smd_code");
	   
	   // 重新查询明细，优先取同一备件的行
	   DataRow dtList = eamSpareRuBillQuantityService.getEamAuSmdDtList(modelMap);
	   DataTable dtTable = dtList.getObject("smd_dt_table", DataTable.class);
	   if(dtTable.isNotEmpty()) {
		   DataRowImpl row = dtTable.stream().filter(r -> Objects.equals(r.getString("smd_code"), smdCode)).findFirst().orElse(null);
		   if(row == null) {
			   modelMap.setObject("smd_dt_table", dtTable);
			   smdDtRow = dtTable.get(0);
		   }else {
			   smdDtRow = row;
		   }
	   }
        
        // The chosen row's smd_code and store_code are written into modelMap before conversion.
        // They travel with the model passed to convertToStepVueJsonObj.
        modelMap.setObject("smd_code",smdDtRow.getString("smd_code"));
        modelMap.setObject("store_code",smdDtRow.getString("store_code"));        
		InfoComponent scanInfoComponent = new InfosComponentHandler().build()
				.setLabel("")
				.setName("scanInfo")
				.appendScanInfo(messageHelper.get("column.storeloc_code"), modelMap.getString("storeloc_code"), null);
				
				
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "input_quantity";
		String lastStep = "scanner_storeloc_code";
		String nextStep = "input_quantity";
		String returnStep = "scanning_page";
		vo.addStep(lastStep, currentStep, nextStep, returnStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		// The return and last buttons are referred to by the names declared on the start screen.
		vo.addShowButtonComponent("returnButton","lastButton");
		PdaUtils.convertToStepVueJsonObj(byStepResult, vo, currentStep, modelMap);
	}
	
	/**
	 * Builds the storage-location scan screen for the first detail row. The location field is
	 * optional, and Enter submits.
	 */
	private void getPdaHtmlVoByStepForm(DataRow modelMap, DataRow byStepResult) {
		FormComponent formComponent = new FormComponentHandler()
				.build()
				.setLabel("")
				.setName("warehousingForm")
				.setScanForm("y")
				.addComponent(new TextBoxComponentHandler()
						.build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.storeloc_code")))
						.setName("storeloc_code")
						.setFocus("y")
						.setRequire("n")
						.setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep"));
		
		DataTable smdDtTable = modelMap.getObject("smd_dt_table",DataTable.class);
		// An empty detail table stops the flow with eam.msg.0078 before get(0) is reached.
		BusinessAssertion.isFalse(smdDtTable.isEmpty(), messageHelper.getAsFormat("eam.msg.0078"));
		
		DataRow dtTable = smdDtTable.get(0);
		// When getEamAuSmdDt finds a record for this row, its columns are merged into the row
		// before the quantities and labels are read.
		DataRow auSmdDt = eamSpareRuBillQuantityService.getEamAuSmdDt(dtTable);
		if(auSmdDt != null) {
			dtTable.addAll(auSmdDt);
		}
		
		BigDecimal qty = dtTable.getNumeric("qty");
		BigDecimal cmpQty = dtTable.getNumeric("cmp_qty");
		// NumberUtils.subtract gives the remaining amount. For example, qty 8 and cmp_qty 3 give
		// 5.
		BigDecimal unCmpQty = NumberUtils.subtract(qty, cmpQty);

		InfoComponent scanInfoComponent = new InfosComponentHandler()
				.build()
				.setLabel("")
				.setName("scanInfo")
				.addInfo(messageHelper.get("column.org_code"), dtTable.getString("org_code"), "orgCode")
				.addInfo(messageHelper.get("column.audit_code"), dtTable.getString("audit_code"), "auditCode")
				.addInfo(messageHelper.get("column.smd_code"), dtTable.getString("smd_code"), "smdCode")
				.addInfo(messageHelper.get("column.store_code"), dtTable.getString("store_code"), "storeCode")
				.addInfo(messageHelper.get("column.qty"), qty, "qty")
				.addInfo(messageHelper.get("eam.msg.0063"),
						messageHelper.getAsFormat("wms.msg.0032",
								cmpQty,unCmpQty), "cmpQtyAndUnCmpQty")
				.addInfo(messageHelper.get("column.smd_name"), dtTable.getString("smd_name"), "smdName")
				.addInfo(messageHelper.get("column.smd_type"), columnMapHelper.getColumnValueName("smd_type",dtTable.getString("smd_type")), "smdType");
				
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scanner_storeloc_code";
		String lastStep = "scanning_page";
		String nextStep = "input_quantity";
		// The return step equals the last step, scanning_page, so returning goes back to the
		// detail table.
		vo.addStep(lastStep, currentStep, nextStep, lastStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		vo.addShowButtonComponent("returnButton","skipButton");
		PdaUtils.convertToStepVueJsonObj(byStepResult, vo, currentStep, modelMap);
	}
	
	/**
	 * Builds the detail table screen for the chosen bill. Its rows are loaded from the given URL,
	 * and each column model gives a field and flag, with smd_type also mapped through its own key.
	 */
	private void getPdaHtmlVoByStepDetailed(DataRow modelMap, DataRow byStepResult) {

		TableComponent smdRecTableComponent = new TableComponentHandler()
				.build();
		smdRecTableComponent.setBaseData("table", null, "smd_dt_table");
		smdRecTableComponent.addColModel("org_code", "y", null, null);
		smdRecTableComponent.addColModel("smd_code", "n", null, null);
		smdRecTableComponent.addColModel("smd_name", "n", null, null);
		smdRecTableComponent.addColModel("smd_type", "n", "smd_type", null);
		smdRecTableComponent.addColModel("store_code", "n", null, null);
		smdRecTableComponent.addColModel("qty", "n", null, null);
		smdRecTableComponent.addColModel("cmp_qty", "n", null, null);
		smdRecTableComponent.addColModel("uncmp_qty", "n", null, null);		
		// With an empty table the client may not advance. eam.msg.0374 is shown with the audit
		// code.
		smdRecTableComponent.setNullTableNotToNext("y");
		smdRecTableComponent.setNullDataMessage(messageHelper.getAsFormat("eam.msg.0374",modelMap.getString("audit_code")));
		smdRecTableComponent.setUrl("/eam/eamSpareManager/getSmdDtList");
		
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "scanning_page";
		String lastStep = "select_smd_dt_detail";
		String nextStep = "scanner_storeloc_code";
		String returnStep = "select_smd_dt_detail";
		vo.addStep(lastStep, currentStep, nextStep, returnStep);
		vo.addTableComponent(smdRecTableComponent);
		// Reveals the next, refresh and select-bill buttons, which are declared hidden or shown on
		// the start screen.
		vo.addShowButtonComponent("nextButton","refreshButton","selectBillButton");
		PdaUtils.convertToStepVueJsonObj(byStepResult, vo, currentStep, modelMap);
		
	}
	
	/**
	 * Builds the bill selection form. The organisation selector defaults to authorityHelper's
	 * default org, and the audit code selector has focus.
	 */
	private void getPdaHtmlVoByStartStep(DataRow modelMap, DataRow byStepResult) {
		FormComponent formComponent = new FormComponentHandler()
				.build()
				.setLabel("")
				.setName("selectBillForm")
				.addComponent(new SelectorBoxComponentHandler()
						.build()
						.setLabel(messageHelper.get("column.org_code"))
						.setName("org_code")
						.setDefaultValue(authorityHelper.getDefOrgCode("select"))
						.setSelectorCode("ims_org"))
				.addComponent(new SelectorBoxComponentHandler()
						.build()
						.setLabel(messageHelper.get("column.audit_code"))
						.setName("audit_code")
						.setSelectorCode("eam_au_smd_hd_quantity")
						.setFocus("y"));

		
		PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "select_smd_dt_detail";
		String lastStep = currentStep;
		String nextStep = "scanning_page";
		// The return step points at scanner_storeloc_code, which matches the hidden lastButton
		// declared below.
		String returnStep = "scanner_storeloc_code";
		vo.addStep(lastStep, currentStep, nextStep, returnStep);
		vo.setFormComponent(formComponent);
		// Declares every button the flow uses by name, most of them hidden. Later screens refer to
		// these same names in addShowButtonComponent, so renaming a button here must be matched
		// there.
		vo.addButtonComponent(new ButtonComponentHandler()
				.build()
				.setLabel(messageHelper.get("common.ui.pda.laststep"))
				.setName("lastButton")
				.setHide("y")
				.setTrigger("click")
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep("scanner_storeloc_code"))
		.addButtonComponent(new ButtonComponentHandler()
				.build()
				.setLabel(messageHelper.get("common.ui.pda.nextstep"))
				.setName("nextButton")
				.setHide("n"))
		.addButtonComponent(new ButtonComponentHandler()
				.build()
				.setLabel(messageHelper.get("common.ui.pda.selectbill"))
				.setName("selectBillButton")
				.setHide("y")
				.setTrigger("click")
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep("select_smd_dt_detail"))
		.addButtonComponent(new ButtonComponentHandler()
				.build()
				.setLabel(messageHelper.get("common.ui.pda.refresh"))				
				.setName("refreshButton")
				.setHide("y"))
		.addButtonComponent(new ButtonComponentHandler()
				.build()
				.setLabel(messageHelper.get("eam.msg.0035"))
				.setName("warehousingButton")
				.setTrigger("click")
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep("scanner_storeloc_code")
				.setHide("y"))
		.addButtonComponent(new ButtonComponentHandler()
				.build()
				.setLabel(messageHelper.get("common.ui.pda.skip"))
				.setName("skipButton")
				.setHide("y"))
		.addButtonComponent(new ButtonComponent("button")
				.setLabel(messageHelper.get("common.ui.pda.return"))
				.setName("returnButton")
				.setHide("y"));
		PdaUtils.convertToStepVueJsonObj(byStepResult, vo, currentStep, modelMap);
	}

}
