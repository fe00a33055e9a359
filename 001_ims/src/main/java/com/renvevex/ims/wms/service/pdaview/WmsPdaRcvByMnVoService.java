/*
 * Runs a step-driven PDA receiving screen: saveByMn reads the current step from the request and
 * either builds the document selection form ("start"), validates the chosen document and shows its
 * material detail table ("select_bill"), or saves the receipt and shows a result dialog ("rcv").
 * Each view builder fills a PdaHtmlVo with step metadata, components and step-specific buttons,
 * then PdaUtils converts it into the result row. The params row carries state between calls: the
 * end view reads "result_row" from it and removes that key and "mo_row" once used. Two more public
 * methods pass the detail-table query and LPN scan lookups straight to WmsRcvByMnService.
 */
package com.renvevex.ims.wms.service.pdaview;

import com.renvevex.ims.common.service.wms.rcvmanage.WmsRcvByMnService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/***************************************************************
 * PDA收货-按制卡单
 */
public class WmsPdaRcvByMnVoService extends BaseService {

	@Autowired
	private WmsRcvByMnService wmsRcvByMnService;
	@Autowired
	private ColumnMapHelper columnMapHelper;

    /**
     * Fills and returns the same result row it was given; a step name matching none of the cases
     * leaves result unchanged, and a null step makes the string switch throw NullPointerException.
     */
    public DataRow saveByMn(final DataRow params, final DataRow result) {
    	String currentStep = PdaUtils.getCurrentStep(params);
    	switch(currentStep) {
    		case "start":
    			this.getPdaHtmlVoByStartStep(params, result);
    			break;
    		case "select_bill":
    			// 检查单据
    			wmsRcvByMnService.checkStepSelectBill(params);
    			this.getPdaHtmlVoByStepRcv(params, result);
    			break;
    		case "rcv":
    			// 按制卡单收货
    			wmsRcvByMnService.saveByMn(params);
    			this.getPdaHtmlVoByStepEnd(params, result);
    			// 最后一笔数据支持变量已经使用完毕,移除
    			params.remove("mo_row");
    			break;
    	}
        return result;
    }
    
    /**
     * Builds the "rcv" step view: a read-only detail table whose rows are fetched from the given
     * URL, with an empty-data message from wms.msg.0050.
     */
    private void getPdaHtmlVoByStepRcv(DataRow params, DataRow result) {
    	// 制单子表
    	TableComponent rcvMtrlDtTable = new TableComponentHandler().build()
				.setName("wms_rcv_mtrl_dt_table")
				.addColModel("wave_ref_type", 	"n", "wave_ref_type", null)
				.addColModel("doc_code", 		"n", null, null)
				.addColModel("pl_code", 		"n", null, null)
				.addColModel("mtrl_code", 		"n", null, null)
				.addColModel("wms_ly_qtys", 	"n", null, null, messageHelper.get("column.un_ly_qtys"))
				.addColModel("wms_ly_lpncn", 	"n", null, null, messageHelper.get("column.un_ly_nums"))
				.addColModel("mn_out_date", 	"n", null, null)
				.addColModel("mn_out_by", 		"n", null, null)
				.addColModel("mn_out_name", 	"n", null, null)
				.addColModel("pl_name", 		"n", null, null)
				.addColModel("mtrl_name", 		"n", null, null)
				.addColModel("mtrl_desc", 		"n", null, null)
				.setNullTableNotToNext("y")
				.setNullDataMessage(messageHelper.get("wms.msg.0050"))
				.setUrl("wms/wmsRcvManage/pdaRcv/getWmsRcvMtrlDt");
    	
    	PdaHtmlVo vo = new PdaHtmlVo();
		String currentStep = "rcv";
		// The step must be added before setButtonComponent, which reads the current step from this
		// step model to choose the buttons.
		vo.addStep("select_bill", currentStep, currentStep, "select_bill");
		vo.addTableComponent(rcvMtrlDtTable);
		// 新增总页面按钮对象
		this.setButtonComponent(vo, params);
		// 转换成vuejs页面
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
    
    /**
     * Turns the save outcome in "result_row" into a message dialog and decides which step the
     * screen returns to.
     */
    private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
    	final DataRow resultRow = params.getObject("result_row", DataRow.class);
    	
    	List<String> errorList = resultRow.getObject("error_list", List.class);
    	
    	final StringBuilder sBuilder = new StringBuilder();
    	// Joins the error texts with newlines and no trailing separator, e.g. ["A", "B"] becomes
    	// "A\nB".
    	if (errorList.size() > 0) {
    		errorList.forEach((errorMsg) -> {
    			if (sBuilder.length() > 0) 
    				sBuilder.append("\n");
    			sBuilder.append(errorMsg);
    			
    		});
    	}
    	
    	// The total shown is ok plus ng, e.g. ok_num 3 and ng_num 1 give a total of 4 with counts
    	// 3 and 1.
    	final BigDecimal okCount = resultRow.getNumeric("ok_num");
    	final BigDecimal errorCount = resultRow.getNumeric("ng_num");
    	
    	String message = "";
    	// With no failures only the counts are shown; otherwise a different message key is used
    	// and the joined error details follow on a new line.
    	if (NumberUtils.equal(errorCount, BigDecimal.ZERO)) {
			// 没有出错，仅提示本次作业任务数量
			message = messageHelper.getAsFormat("common.ui.batch.operator.msg",
					NumberUtils.add(okCount, errorCount).intValue(), okCount.intValue(), errorCount.intValue());
    	} else {
    		// 提示：本次总作业任务数，正确的数量，错误的数量，以及错误详细信息
    		message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
    				NumberUtils.add(okCount, errorCount).intValue(), okCount.intValue(), errorCount.intValue()) + "\n" + sBuilder.toString();
    	}
    	
    	// Cleared so a later round cannot reuse this outcome.
    	params.remove("result_row");
    	
    	PdaHtmlVo vo = new PdaHtmlVo();
    	// 本次收货成功没有错误信息，则返回到select_bill步骤
		// 出错了则返回rcv步骤, 由用户手动返回,查看错误信息
    	String currentStep = "rcv";
    	// On success the dialog jumps back to select_bill and clears doc_code for the next
    	// document; on any failure it stays on rcv with an OK button so the user can read the
    	// errors first.
    	if (NumberUtils.equal(errorCount, BigDecimal.ZERO)) {
    		currentStep = "select_bill";
    		vo.addStep("select_bill", currentStep, currentStep, "select_bill");
    		vo.setDialogComponent(new DialogComponentHandler().build()
    				.setMessage(message)
    				.setAfterToolBtnFn("skipToStep")
    				.setSkipToStep("select_bill")
    				.addClearComponent("doc_code"));
    	} else {
    		vo.addStep("select_bill", currentStep, currentStep, "select_bill");
    		vo.setDialogComponent(new DialogComponentHandler().build()
    				.setMessage(message)
    				.setAfterToolBtnFn("skipToStep")
    				.setSkipToStep("rcv")
    				.addButtonComponent(new ButtonComponentHandler().build()
    						.setLabel(messageHelper.get("common.ui.button.ok"))
    						.setTrigger("click")));
    	}
    	// 转换成vuejs页面
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
    
	/**
	 * Builds the first screen: organization selector defaulted from the user's default org,
	 * document selector, a display-only type span, and a focused LPN scan box that fires on Enter
	 * and is cleared afterwards.
	 */
	private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
    	FormComponent formComponent = new FormComponentHandler().build()
				// 组织
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.get("column.org_code"))
						.setName("org_code")
						.setDefaultValue(authorityHelper.getDefOrgCode("select"))
						.setSelectorCode("ims_org")
						.setRequire("y"))
				// 通知单号(制卡单号)
				.addComponent(new SelectorBoxComponentHandler().build()
						.setLabel(messageHelper.get("column.doc_code"))
						.setName("doc_code")
						.setSelectorCode("wms_rcv_mn_pda"))
				// 通知类型
				.addComponent(new SpanComponentHandler().build()
						.setLabel(messageHelper.getColumn("wave_ref_type"))
						.setName("wave_ref_type")
						.setRequire("n"))
				// LPN码扫描
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(messageHelper.get("wms.msg.1318"))
						.setName("scan_lpn_find_mn_code")
						.setRequire("n")
						.setTrigger("enter")
						.setFocus("y"))
				
				.addClearComponent("scan_lpn_find_mn_code");
    	
    	PdaHtmlVo vo = new PdaHtmlVo();
    	String currentStep = "select_bill";
    	// The form opens on select_bill with rcv as the next step, matching the step that saveByMn
    	// receives after this form is submitted.
    	String nextStep = "rcv";
    	// 渲染描述信息：当前步骤、步骤明细(包括步骤名称,下一步骤、是否为当前步骤)
    	vo.addStep(currentStep, currentStep, nextStep, currentStep);
    	// 渲染过滤条件参数对象
    	vo.setFormComponent(formComponent);
    	
    	// 新增总页面按钮对象
    	this.setButtonComponent(vo, params);
    	// 转换成vuejs页面
    	PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
    }
	
	/**
	 * 生成vuejs页面时，设置页面渲染按钮
	 */
	private void setButtonComponent(PdaHtmlVo vo, DataRow params) {
		// Only select_bill and rcv get buttons; any other current step adds none.
		String currentStep = vo.getStepModel().getCurrentStep();
		switch (currentStep) {
			// Registers four buttons, of which only "next" starts visible; the select_bill,
			// refresh and receive buttons are hidden here.
			case "select_bill":
				// 选择通知单号
				vo.addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(messageHelper.get("common.ui.pda.selectbill"))
								.setName("select_bill")
								.setHide("y")
								.setTrigger("click")
								.setAfterToolBtnFn("skipToStep")
								.setSkipToStep("select_bill"))
						// 下一步
						.addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(messageHelper.get("common.ui.pda.nextstep"))
								.setName("nextButton")
								.setHide("n"))
						// 刷新
						.addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(messageHelper.get("common.ui.pda.refresh"))
								.setName("refreshButton")
								.setHide("y"))
						// 收货按钮,放在最后面
						.addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(messageHelper.get("column.is_rcv"))
								.setName("btn_rcv")
								.setHide("y"));
				break;
			case "rcv":
				// On the rcv step the buttons named select_bill, refreshButton and btn_rcv are
				// made visible by name.
				vo.addShowButtonComponent("select_bill", "refreshButton","btn_rcv");
				break;
			default:
				break;
		}		
	}
	
	/**
	 * 查询收货物料明细
	 */
	public DataRow getWmsRcvMtrlDt(DataRow params) {
		// Delegates unchanged; the detail table in the rcv step relies on this data.
		return this.wmsRcvByMnService.getWmsRcvMtrlDt(params);
	}

	public DataRow scanLpnOrMtrlFindMnCode(DataRow params) {
		// 把扫描的LPN或物料码转换为规范的scan_code, 传递给service使用
		params.setString("scan_code", params.getString("scan_lpn_find_mn_code"));
		return this.wmsRcvByMnService.scanLpnOrMtrlFindMnCode(params);
	}
	
}
