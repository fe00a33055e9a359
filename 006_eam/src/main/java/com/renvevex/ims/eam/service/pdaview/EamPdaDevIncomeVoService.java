/*
 * Runs a PDA flow for recording surplus devices against an audit. The user picks an org, an audit
 * and a dmd code, may scan a storage location, and then scans device codes; each device code is
 * checked and then saved through EamAuDmdService.saveDevIncome. devIncome switches on the
 * submitted step, runs that step's checks, and builds the next screen as a PdaHtmlVo passed to
 * PdaUtils.convertToStepVueJsonObj. The steps chain as start, select_bill, scan_storeloc_code and
 * scan_dev_code, and scan_dev_code repeats until the end screen sees is_scan_dt_done. The screens
 * read ds_md_row and the done flags from params, so the service calls must run before the screen
 * methods.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.devmanage.EamAuDmdService;
import com.renvevex.ims.common.service.eam.mtoolmanage.EamMmdWarehousingService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.CacheComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

public class EamPdaDevIncomeVoService extends BaseService{
	
	@Autowired
	private EamAuDmdService eamAuDmdService;
	/**
	 * Only its storage location check is used here, the same call EamPdaAuMmdVoService makes.
	 */
	@Autowired
	private EamMmdWarehousingService eamMmdWarehousingService;
	@Autowired
	private ColumnMapHelper columnMapHelper;

	/**
	 * 设备盘盈处理
	 * 
	 * @param params
	 * @param result
	 * @return
	 */
	public DataRow devIncome(DataRow params, DataRow result) {
		// 获取当前步骤
		String currentStep = PdaUtils.getCurrentStep(params);
		// The step names the screen that was just submitted. An unknown step returns result
		// unchanged, and a null step makes the String switch throw NullPointerException.
		switch (currentStep) {
			case "start":// 下一步获取起始界面
				getSelectBillForm(params, result);
				break;
			case "select_bill":// 选择单据界面
				// Unlike the tool flow, this detail check takes only params. The location screen
				// built next must find ds_md_row in params.
				eamAuDmdService.checkAuditBillDetail(params);
				getScannerStorelocCodeForm(params, result);
				break;
			case "scan_storeloc_code": // 扫描存放位置
				//判断存放位置编码是否合规
				if(params.existsAndNotEmpty("storeloc_code")) {
					eamMmdWarehousingService.checkStorelocCode(params, result);
				}
				getScanDevCodeForm(params, result);
				break;
			case "scan_dev_code": //扫描设备
				//校验扫描的设备
				eamAuDmdService.checkScanDev(params);
				//保存盘盈的设备
				eamAuDmdService.saveDevIncome(params);
				
				getEndForm(params, result);
				break;
			default:
				break;
		}
		return result;
	}
	
	/**
	 * 盘盈设备操作后的界面
	 * @param dataRow
	 * @param result
	 */
	private void getEndForm(DataRow dataRow, DataRow result) {
		PdaHtmlVo vo=new PdaHtmlVo();
		//历史操作信息组件
		InfoComponent historyInfoComponent = new InfosComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
				.setName("historyInfo")
				.addInfo(messageHelper.get("column.org_code"), dataRow.getString("org_code"))
				.addInfo(messageHelper.get("column.audit_code"), dataRow.getString("audit_code"))
				.addInfo(messageHelper.get("column.dmd_code"), dataRow.getString("dmd_code"))
				.addInfo(messageHelper.get("column.store_code"), dataRow.getString("store_code"))
				.addInfo(messageHelper.get("column.storeloc_code"), dataRow.getString("storeloc_code"))
				.addInfo(messageHelper.get("column.dev_code"), dataRow.getString("dev_code"));
		vo.addInfoComponent(historyInfoComponent);
		
		// is_scan_dt_done ends the current dmd detail, and is_scan_done also clears audit_code.
		// Any value other than "y" counts as not done.
		boolean isScanDoneFlag = "y".equals(dataRow.getString("is_scan_done"));
		boolean isScanDtDoneFlag = "y".equals(dataRow.getString("is_scan_dt_done"));
		String currentStep ="";
		if (isScanDtDoneFlag) {
			// 需要弹窗提示该明细设备已经扫毕
			String[] clearArr = new String[] {"dmd_code","store_code"};
			if(isScanDoneFlag) {
				clearArr = new String[] {"audit_code","dmd_code","store_code"};
			}
			// The steps are registered as "start" with next scan_storeloc_code, while the dialog
			// jumps to select_bill once it closes.
			currentStep = "start";
			String nextStep = "scan_storeloc_code";
			vo.addStep(currentStep, currentStep, nextStep, currentStep);
			vo.setDialogComponent(new ScanTipComponentHandler().build()
					.setTag("scanTip")
					.setMessage(messageHelper.getAsFormat("eam.msg.0125", new Object[] {dataRow.getString("dmd_code")}))
					.setAfterToolBtnFn("skipToStep")
					.setSkipToStep("select_bill")
					.addClearComponent(clearArr)
					.setCloseTime(2000)
					);
		} else {
			//显示累计入库信息
			DataRow dsMdRow = dataRow.getObject("ds_md_row", DataRow.class);
			BigDecimal qty = dsMdRow.getNumeric("qty");
			BigDecimal cmpQty = dsMdRow.getNumeric("cmp_qty");
			BigDecimal unCmpQty = qty.subtract(cmpQty);
			vo.addInfoComponent(new InfosComponentHandler().build()
					.setLabel("")
					.setName("scanInfo")
					.appendScanInfo(messageHelper.get("eam.msg.0063"), 
							messageHelper.getAsFormat("common.ui.pda.oneandother", new Object[] {cmpQty, unCmpQty}),"cmpqty_and_uncmpqty")
					);
			
			//提供下一次要显示的界面步骤
			currentStep="scan_dev_code";
			// The flow stays on scan_dev_code for the next device; last goes back to the location
			// scan and return goes to "start".
			String lastStep="scan_storeloc_code";
			String nextStep="scan_dev_code";
			String returnStep = "start";
			vo.addStep(lastStep, currentStep, nextStep, returnStep);
			vo.setDialogComponent(new ScanTipComponentHandler().build()
					.setTag("scanTip")
					.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
					.setAfterToolBtnFn("skipToStep")
					.setSkipToStep("scan_dev_code")
					.addClearComponent(new String[] {"dev_code"})
					.setCloseTime(2000)
					);
			// updateInfos is set to "y" only after a save that left the detail unfinished.
			CacheComponent cacheComponent = new CacheComponent();
			cacheComponent.setUpdateInfos("y");
			vo.setCacheComponent(cacheComponent);
		}
		// currentStep is "start" or "scan_dev_code" depending on the branch.
		PdaUtils.convertToStepVueJsonObj(result, vo,currentStep,dataRow);
	}

	
	/**
	 * 扫描设备
	 * 
	 * @param dataRow
	 * @param result
	 */
	private void getScanDevCodeForm(DataRow dataRow, DataRow result) {
		//设备编码扫描输入框
		FormComponent formComponent = new FormComponentHandler().build()
				.setLabel("")
				.setName("scanDevCodeForm")
				.setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", new Object[] {messageHelper.get("column.dev_code")}))
						.setName("dev_code")
						.setFocus("y")
						.setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep")
				);
		
		//头信息
		InfoComponent scanInfoComponent = new InfosComponentHandler().build()
				.setLabel("")
				.setName("scanInfo")
				.appendScanInfo(messageHelper.get("column.storeloc_code"),dataRow.getString("storeloc_code"),null);
		
		
		//头部按钮
		PdaHtmlVo vo = new PdaHtmlVo();
		//提供下一次要显示的界面步骤
		String currentStep="scan_dev_code";
		String lastStep="scan_storeloc_code";
		String nextStep="scan_dev_code";
		String returnStep = "start";
		// Next equals current, so each Enter in the device box submits scan_dev_code again.
		vo.addStep(lastStep, currentStep, nextStep, returnStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		// select_dmd_code and lastButton are registered, hidden, on the selection screen.
		// select_dmd_code's click jumps back to select_bill.
		vo.addShowButtonComponent(new String[] {"select_dmd_code", "lastButton"});
		PdaUtils.convertToStepVueJsonObj(result, vo,currentStep,dataRow);
	}


	/**
	 * 扫描存放位置的界面设置
	 * @param dataRow
	 * @param result
	 */
	private void getScannerStorelocCodeForm(DataRow dataRow, DataRow result) {
		//存放位置编码扫描输入框
		FormComponent formComponent = new FormComponentHandler().build()
				.setLabel("")
				.setName("scannerStorelocCodeForm")
				.setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
								new Object[] {messageHelper.get("column.storeloc_code")}))
						.setName("storeloc_code")
						.setFocus("y")
						.setRequire("n")
						.setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep")
				);
		
		// For example, qty 8 and cmp_qty 8 give unCmpQty 0. A null qty makes subtract throw, and
		// so does a null cmp_qty or a missing ds_md_row.
		DataRow dsMdRow = dataRow.getObject("ds_md_row", DataRow.class);
		BigDecimal qty = dsMdRow.getNumeric("qty");
		BigDecimal cmpQty = dsMdRow.getNumeric("cmp_qty");
		BigDecimal unCmpQty = qty.subtract(cmpQty);
		//头信息
		InfoComponent scanInfoComponent = new InfosComponentHandler().build()
				.setLabel("")
				.setName("scanInfo")
				.addInfo(messageHelper.get("column.org_code"),dataRow.getString("org_code"))
				.addInfo(messageHelper.get("column.audit_code"),dataRow.getString("audit_code"))
				.addInfo(messageHelper.get("column.dmd_code"),dataRow.getString("dmd_code"))
				.addInfo(messageHelper.get("column.store_code"),dataRow.getString("store_code"))
				.addInfo(messageHelper.get("column.qty"),qty)
				.addInfo(messageHelper.get("eam.msg.0063"), 
						messageHelper.getAsFormat("common.ui.pda.oneandother", new Object[] {cmpQty,unCmpQty}),"cmpqty_and_uncmpqty")
				.addInfo(messageHelper.get("column.dmd_name"),dsMdRow.getString("dmd_name"))
				.addInfo(messageHelper.get("column.dmd_type"),columnMapHelper.getColumnValueName("dmd_type",dsMdRow.getString("dmd_type")));
		
		//头部按钮
		PdaHtmlVo vo = new PdaHtmlVo();
		//提供下一次要显示的界面步骤
		String currentStep="scan_storeloc_code";
		String lastStep="select_bill";
		String nextStep="scan_dev_code";
		String returnStep = "start";
		vo.addStep(lastStep, currentStep, nextStep, returnStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		// Only select_dmd_code is listed, so this screen has no last-step button.
		vo.addShowButtonComponent(new String[] {"select_dmd_code"});
		PdaUtils.convertToStepVueJsonObj(result, vo,currentStep,dataRow);
	}

	/**
	 * 选择查询条件的界面设置
	 * @param result
	 */
	private void getSelectBillForm(DataRow params, DataRow result) {
		//查询表单组件
		FormComponent formComponent = new FormComponentHandler().build()
				.setLabel("")
				.setName("selectBillForm")	
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.get("column.org_code"))
						.setName("org_code")
						.setDefaultValue(authorityHelper.getDefOrgCode("select"))
						.setSelectorCode("ims_org")
				).addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.get("column.audit_code"))
						.setName("audit_code")
						.setSelectorCode("eam_au_dmd_hd_pda")
						
				).addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.get("column.dmd_code"))
						.setName("dmd_code")
						.setSelectorCode("eam_au_dmd_dt_pda")
				).addComponent(new SpanComponentHandler().build()
						.setLabel(messageHelper.get("column.store_code"))
						.setName("store_code")
						.setRequire("n")
				);
		
		// The org selector defaults to authorityHelper's "select" org, and store_code is a span
		// that is not required.
		PdaHtmlVo vo = new PdaHtmlVo();
		//提供下一次要显示的界面步骤
		String currentStep="select_bill";
		// Last and current are both select_bill, so the next submit lands in the select_bill case.
		String lastStep="select_bill";
		String nextStep="scan_storeloc_code";
		String returnStep = "select_org_code";
		vo.addStep(lastStep, currentStep, nextStep, returnStep);
		vo.setFormComponent(formComponent);
		// Of the three buttons, only nextButton starts visible. select_dmd_code carries its own
		// click trigger that skips to select_bill.
		vo.addButtonComponent(new ButtonComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.laststep"))
				.setName("lastButton")
				.setHide("y")
			).addButtonComponent(new ButtonComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.nextstep"))
				.setName("nextButton")
				.setHide("n")
			).addButtonComponent(new ButtonComponentHandler().build()
				.setLabel(messageHelper.get("eam.msg.0066"))
				.setName("select_dmd_code")
				.setHide("y")
				.setTrigger("click")
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep("select_bill")
			);
		PdaUtils.convertToStepVueJsonObj(result, vo,currentStep,params);
	}
}
