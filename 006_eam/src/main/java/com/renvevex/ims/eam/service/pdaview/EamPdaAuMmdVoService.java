/*
 * Runs a step-by-step PDA screen flow. The user picks an org, an audit and an mmd code, may scan a
 * storage location, and then scans tool codes one at a time; each tool code is saved through
 * EamMmdWarehousingService. pdaMmdWarehousing reads the submitted step from params, calls the
 * service checks for that step, and then builds the next screen. Each screen method fills a
 * PdaHtmlVo with a form, info blocks, buttons and the last/current/next/return step names, and
 * PdaUtils.convertToStepVueJsonObj writes that into result. The nextStep a screen declares is the
 * case the following request lands in, so the step strings in the screens and in the switch must
 * match.
 */
package com.renvevex.ims.eam.service.pdaview;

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

/**
 * 量检具库盘PDA服务
 */
public class EamPdaAuMmdVoService extends BaseService{
	
	/**
	 * Step keys shared by the switch cases and the addStep calls. If one is renamed without the
	 * other, the next submission from that screen hits the default case and gets result back
	 * unchanged.
	 */
	private final String SELECT_MMD_CODE = "select_mmd_code";
	private final String SCANNER_MTOOL_CODE = "scanner_mtool_code";

	/**
	 * Used only to turn the stored mmd_type code into its display name on the location screen.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;
	@Autowired
	private EamMmdWarehousingService eamMmdWarehousingService;

	/**
	 * 量检具库盘
	 * 
	 * @param params
	 * @param result
	 * @return
	 */
	public DataRow pdaMmdWarehousing(DataRow params, DataRow result) {
		// 获取当前步骤
		String currentStep = PdaUtils.getCurrentStep(params);
		// The step names the screen that was just submitted, so each case checks that screen's
		// input and then draws the next screen. A step that matches no case returns result as it
		// came in, and a null step makes the String switch throw NullPointerException.
		switch (currentStep) {
			case "start":// 下一步获取起始界面
				// The selection screen declares SELECT_MMD_CODE as its current step, so its submit
				// comes back into the next case.
				getSelectBillForm(params, result);
				break;
			case SELECT_MMD_CODE:// 扫描存放位置
				// The detail check runs before the location screen is built, because that screen
				// reads dsMdFirstRow from params and needs it to be there.
				eamMmdWarehousingService.checkAuditBillDetail(params, result);
				getScannerStorelocCodeForm(params, result);
				break;
			case "scanner_storeloc_code": // 扫描量检具编码
				//判断存放位置编码是否合规
				if(params.existsAndNotEmpty("storeloc_code")) {
					eamMmdWarehousingService.checkStorelocCode(params, result);
				}
				getScannerMtoolCodeForm(params, result);
				break;
			case SCANNER_MTOOL_CODE: //保存量检具入库单
				//检查量检具编码是否重复
				eamMmdWarehousingService.checkMtoolCodeIsRepeat(params, result);
				//量检具入库
				eamMmdWarehousingService.mtoolWarehousing(params, result);
				
				getEndForm(params, result);
				break;
			default:
				break;
		}
		return result;
	}
	
	/**
	 * 入库成功后界面返回设置
	 * @param params
	 * @param result
	 */
	private void getEndForm(DataRow params, DataRow result) {
		PdaHtmlVo vo=new PdaHtmlVo();
		//历史操作信息组件
		InfoComponent historyInfoComponent = new InfosComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
				.setName("historyInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
				.addInfo(messageHelper.get("column.audit_code"), params.getString("audit_code"))
				.addInfo(messageHelper.get("column.mmd_code"), params.getString("mmd_code"))
				.addInfo(messageHelper.get("column.store_code"), params.getString("store_code"))
				.addInfo(messageHelper.get("column.storeloc_code"), params.getString("storeloc_code"))
				.addInfo(messageHelper.get("column.mtool_code"), params.getString("mtool_code"));
		vo.addInfoComponent(historyInfoComponent);

		
		//判断是否已入库完毕，未完毕则停留在扫描量检具界面
		boolean flag = "y".equals(params.getString("isWarehousingDone"));
		String currentStep ="";
		if(flag) {
			//判断有没有未操作的数据
			String[] clearNames=null;
			// If unprocessed data remains, audit_code is kept so that another mmd code of the same
			// audit can be picked; otherwise audit_code is cleared as well, leaving an empty
			// selection.
			if(eamMmdWarehousingService.hasUnWarehousingData(params)) {
				clearNames = new String[] {"mmd_code","store_code"};
			}else {
				clearNames = new String[] {"audit_code","mmd_code","store_code"};
			}
			//直接跳转到选择量具界面
			currentStep=SELECT_MMD_CODE;
			String nextStep="scanner_storeloc_code";
			// The last, current and return steps are all SELECT_MMD_CODE, so the client sits on
			// the selection screen and its next submit goes to scanner_storeloc_code.
			vo.addStep(currentStep, currentStep, nextStep, currentStep);
			// The tip shows the finished mmd code through eam.msg.0073, closes after 2000 by the
			// PDA's timer, jumps to the selection step and clears the listed fields.
			vo.setDialogComponent(new ScanTipComponentHandler().build()
					.setTag("scanTip")
					.setMessage(messageHelper.getAsFormat("eam.msg.0073", new Object[] {params.getString("mmd_code")}))
					.setAfterToolBtnFn("skipToStep")
					.setSkipToStep(currentStep)
					.addClearComponent(clearNames)
					.setCloseTime(2000)
					);
		}else {
			//显示累计入库信息
			DataRow dsMdFirstRow = params.getObject("dsMdFirstRow", DataRow.class);
			BigDecimal cmpQty = dsMdFirstRow.getNumeric("cmp_qty");
			BigDecimal unCmpQty = dsMdFirstRow.getNumeric("un_cmp_qty");
			vo.addInfoComponent(new InfosComponentHandler().build()
					.setLabel("")
					.setName("scanInfo")
					.appendScanInfo(messageHelper.get("eam.msg.0063"), 
							messageHelper.getAsFormat("wms.msg.0032", new Object[] {cmpQty,unCmpQty}),"cmpQtyAndUnCmpQty")
					);
			
			//提供下一次要显示的界面步骤
			currentStep=SCANNER_MTOOL_CODE;
			String returnStep = "start";
			vo.addStep(currentStep, currentStep, currentStep, returnStep);
			// Only mtool_code is cleared, so the location and the selection stay in place for the
			// next scan.
			vo.setDialogComponent(new ScanTipComponentHandler().build()
					.setTag("scanTip")
					.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))
					.setAfterToolBtnFn("skipToStep")
					.setSkipToStep(currentStep)
					.addClearComponent(new String[] {"mtool_code"})
					.setCloseTime(2000)
					);
			// updateInfos is set to "y" only in this branch, that is, after a save that did not
			// finish the mmd code.
			CacheComponent cacheComponent = new CacheComponent();
			cacheComponent.setUpdateInfos("y");
			vo.setCacheComponent(cacheComponent);
		}
		// currentStep is SELECT_MMD_CODE or SCANNER_MTOOL_CODE depending on the branch; neither
		// branch leaves it empty.
		PdaUtils.convertToStepVueJsonObj(result, vo,currentStep,params);
	}

	/**
	 * 扫描量检具编码的界面设置
	 * @param dataRow
	 * @param result
	 */
	private void getScannerMtoolCodeForm(DataRow dataRow, DataRow result) {
		//量检具编码扫描输入框
		FormComponent formComponent = new FormComponentHandler().build()
				.setLabel("")
				.setName("scannerMtoolCodeForm")
				.setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan",
								new Object[] {messageHelper.get("column.mtool_code")}))
						.setName("mtool_code")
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
		String currentStep=SCANNER_MTOOL_CODE;
		String lastStep="scanner_storeloc_code";
		String nextStep=SCANNER_MTOOL_CODE;
		String returnStep = SELECT_MMD_CODE;
		// Next equals current, so each Enter in the tool code box submits SCANNER_MTOOL_CODE
		// again. Last goes back to location scanning, and return goes to the selection screen.
		vo.addStep(lastStep, currentStep, nextStep, returnStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		// returnButton and lastButton are registered, hidden, on the selection screen; this screen
		// lists them by name to be shown.
		vo.addShowButtonComponent(new String[] {"returnButton", "lastButton"});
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
		
		// For example, qty 10 and cmp_qty 4 give unCmpQty 6, which is shown through wms.msg.0032
		// as {4, 6}. A null qty makes subtract throw, and so does a null cmp_qty.
		DataRow dsMdFirstRow = dataRow.getObject("dsMdFirstRow", DataRow.class);
		BigDecimal qty = dsMdFirstRow.getNumeric("qty");
		BigDecimal cmpQty = dsMdFirstRow.getNumeric("cmp_qty");
		BigDecimal unCmpQty = qty.subtract(cmpQty);
		//头信息
		InfoComponent scanInfoComponent = new InfosComponentHandler().build()
				.setLabel("")
				.setName("scanInfo")
				.addInfo(messageHelper.get("column.org_code"),dataRow.getString("org_code"))
				.addInfo(messageHelper.get("column.audit_code"),dataRow.getString("audit_code"))
				.addInfo(messageHelper.get("column.mmd_code"),dataRow.getString("mmd_code"))
				.addInfo(messageHelper.get("column.store_code"),dataRow.getString("store_code"))
				.addInfo(messageHelper.get("column.qty"),qty)
				.addInfo(messageHelper.get("eam.msg.0063"), 
						messageHelper.getAsFormat("wms.msg.0032", new Object[] {cmpQty,unCmpQty}),"cmpQtyAndUnCmpQty")
				.addInfo(messageHelper.get("column.mmd_name"),dsMdFirstRow.getString("mmd_name"))
				.addInfo(messageHelper.get("column.mmd_type"),columnMapHelper.getColumnValueName("mmd_type",dsMdFirstRow.getString("mmd_type")));
		
		//头部按钮
		PdaHtmlVo vo = new PdaHtmlVo();
		//提供下一次要显示的界面步骤
		String currentStep="scanner_storeloc_code";
		String lastStep=SELECT_MMD_CODE;
		String nextStep=SCANNER_MTOOL_CODE;
		String returnStep = SELECT_MMD_CODE;
		vo.addStep(lastStep, currentStep, nextStep, returnStep);
		vo.setFormComponent(formComponent);
		vo.addInfoComponent(scanInfoComponent);
		// Only returnButton is listed, so this screen has no last-step button.
		vo.addShowButtonComponent(new String[] {"returnButton"});
		PdaUtils.convertToStepVueJsonObj(result, vo,currentStep,dataRow);
	}

	/**
	 * 选择查询条件的界面设置
	 * @param result
	 */
	private void getSelectBillForm(DataRow dataRow, DataRow result) {
		//查询表单组件
		FormComponent formComponent = new FormComponentHandler().build()
				.setName("selectBillForm")	
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.get("column.org_code"))
						.setName("org_code")
						.setDefaultValue(authorityHelper.getDefOrgCode("select"))
						.setSelectorCode("ims_org")
				).addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.get("column.audit_code"))
						.setName("audit_code")
						.setSelectorCode("eam_au_mmd_hd_pda")
						
				).addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.get("column.mmd_code"))
						.setName("mmd_code")
						.setSelectorCode("mmd_code_by_eam_au_mmd_dt_pda")
				).addComponent(new SpanComponentHandler().build()
						.setLabel(messageHelper.get("column.store_code"))
						.setName("store_code")
						.setRequire("n")
				);
		
		// The org selector defaults to authorityHelper's "select" org. store_code is a span marked
		// not required, so the form can be submitted without it.
		PdaHtmlVo vo = new PdaHtmlVo();
		//提供下一次要显示的界面步骤
		String currentStep=SELECT_MMD_CODE;
		// Last and current both name this screen, and the next submit lands in the SELECT_MMD_CODE
		// case, which checks the chosen detail.
		String lastStep=SELECT_MMD_CODE;
		String nextStep="scanner_storeloc_code";
		String returnStep = SELECT_MMD_CODE;
		vo.addStep(lastStep, currentStep, nextStep, returnStep);
		vo.setFormComponent(formComponent);
		// All three buttons are registered here with their hide flags, and only nextButton starts
		// visible. Later screens name lastButton and returnButton in addShowButtonComponent.
		vo.addButtonComponent(new ButtonComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.laststep"))
				.setName("lastButton")
				.setHide("y")
			).addButtonComponent(new ButtonComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.nextstep"))
				.setName("nextButton")
				.setHide("n")
			).addButtonComponent(new ButtonComponentHandler().build()
				.setLabel(messageHelper.get("eam.msg.0056"))
				.setName("returnButton")
				.setHide("y")
			);
		PdaUtils.convertToStepVueJsonObj(result, vo,currentStep,dataRow);
	}
}
