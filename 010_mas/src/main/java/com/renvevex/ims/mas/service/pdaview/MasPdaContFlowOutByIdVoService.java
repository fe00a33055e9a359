/*
 * Drives a three-step handheld scanning flow for shipping contract items out against a contract
 * flow: pick a bill, pick an item row, then scan contract codes one after another. saveById reads
 * the incoming step from params, runs that step's service checks, then builds a PdaHtmlVo for the
 * next screen (form, table, info panels, buttons, dialog) and writes it into result. Each screen
 * builder sets the step model before the buttons, because setButtonComponent reads the model's
 * current step. After a save, the end screen either loops back to scanning with a refreshed item
 * table or sends the user back to bill selection.
 */
package com.renvevex.ims.mas.service.pdaview;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.contmanage.MasContFlowOutByIdService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SpanComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaConstants;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaStepModel;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 合同流程出库扫码功能 1、选择单据 2、选择商品 3、扫码出库
 */
public class MasPdaContFlowOutByIdVoService extends BaseService {
	/**
	 * One key shared by the table component's name, the params entry the client sends back with
	 * the selected rows, and the entry read from the getContFlowMdDt result.
	 */
	private static final String MAS_CONT_FLOW_MD_TABLE = "mas_cont_flow_md_table";
	@Autowired
	private MasContFlowOutByIdService masContFlowOutByIdService;
	@Autowired
	private ColumnMapHelper columnMapHelper;

	/**
	 * 合同出库保存
	 * 
	 * @param params
	 * @return
	 */
	public DataRow saveById(DataRow params, DataRow result) {
		// The step the client just submitted picks the checks and the next screen; a step that
		// matches no case leaves result untouched and returns it.
		String currentStep = PdaUtils.getCurrentStep(params);
		try {
			switch (currentStep) {
				case "start":
					getPdaHtmlVoByStartStep(params, result);
					break;
				case "select_bill":
					// The chosen flow code is validated before its item table is offered.
					this.masContFlowOutByIdService.checkSelectContFlowCode(params);
					getPdaHtmlVoByStepShowContMdTable(params, result);
					break;
				case "select_cont_flow_md_table":
					// The selected row is checked before the flow code is checked again, and
					// getSelectTableRow only looks at the first selected row.
					masContFlowOutByIdService.checkSelectMdRow(getSelectTableRow(params));
					this.masContFlowOutByIdService.checkSelectContFlowCode(params);
					getPdaHtmlVoByScanContCode(params, result);
					break;
				// Every scan re-checks the flow and the scanned code before saveData, so a failing
				// check throws before anything is saved.
				case "scan_cont_code":
					this.masContFlowOutByIdService.checkSelectContFlowCode(params);
					this.masContFlowOutByIdService.checkScanContCode(params);
					this.masContFlowOutByIdService.saveData(params);
					// The end screen reads flags such as current_complete_flag, flow_audit_stat
					// and out_by_id_cmp from params after saveData has run.
					getPdaHtmlVoByEndStep(params, result);
					break;
			}
		} catch (ClientConfirmException e) {
			// A confirm exception from any check replaces the screen with a confirm response built
			// from the same params and result.
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}
		return result;
	}

	/**
	 * Also used by setUpdateCacheComponent to re-query the item rows after a save.
	 */
	public DataRow getContFlowMdDt(DataRow params) {
		return this.masContFlowOutByIdService.getContFlowMdDt(params);
	}

	/**
	 * 开始步骤，选择单据
	 * 
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
		String currentStep = "select_bill";
		PdaHtmlVo vo = new PdaHtmlVo();
		// 创建pda_form表单，select标签
		FormComponent formComponent = new FormComponentHandler().build() //
				.setName(PdaConstants.PDA_FORM).addComponent(//
						new SelectorBoxComponentHandler().build()
								.setLabel(this.messageHelper.getColumn("org_code"))//
								.setName("org_code")
								.setDefaultValue(authorityHelper.getDefOrgCode("select"))//
								.setSelectorCode("ims_org")//
				).addComponent(new SelectorBoxComponentHandler().build() //
						.setLabel(this.messageHelper.getColumn("cont_flow_code"))//
						.setName("cont_flow_code")//
						.setSelectorCode("mas_cont_flow")//
				).addComponent(new SpanComponentHandler().build()//
						.setLabel(this.messageHelper.getColumn("store_code"))//
						.setName("store_code")//
						.setReadonly("y")//
				).addComponent(new SpanComponentHandler().build() //
						.setLabel(this.messageHelper.getColumn("store_name"))//
						.setName("store_name")//
						.setReadonly("y")//
						.setRequire("n")//
				);

		vo.setFormComponent(formComponent);
		// 设置步骤;
		setPdaStepModel(params, vo, "select_bill");// 当前最后步骤
		// 设置按钮选项: 下一步
		setButtonComponent(vo);
		PdaUtils.convertToStepVueJsonObj(result, vo, "select_bill", params);
	}

	/**
	 * 显示出库商品信息步骤
	 *
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByStepShowContMdTable(DataRow params, DataRow result) {
		String currentStep = "select_cont_flow_md_table";
		TableComponent flowContDt = new TableComponentHandler().build() //
				.setName(MAS_CONT_FLOW_MD_TABLE) //
				.setNullTableNotToNext("y") //
				.setLabel(this.messageHelper.get("mas.msg.0509")) //
				.addColModel("cont_md_code", "n", null, null) //
				.addColModel("cont_md_name", "n", null, null) //
				.addColModel("cont_md_type", "n", null, null) //
				.addColModel("flow_out_qty", "n", null, null) //
				.addColModel("cmp_qty", "n", null, null) //
				.addColModel("uncmp_qty", "n", null, null) //
				.addPrimaryKeys("cont_md_code") //
				.setUrl("mas/masContManage/pdaContFlowOut/getContFlowMdDt");
		PdaHtmlVo vo = new PdaHtmlVo();
		vo.addTableComponent(flowContDt);
		// 设置步骤;
		setPdaStepModel(params, vo, "select_cont_flow_md_table");// 当前最后步骤
		// 设置按钮选项: 下一步、选择单据、刷新
		setButtonComponent(vo);

		PdaUtils.convertToStepVueJsonObj(result, vo, "select_cont_flow_md_table", params);
	}

	/**
	 * 扫描合同Code
	 * 
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByScanContCode(DataRow params, DataRow result) {
		String currentStep = "scan_cont_code";
		PdaHtmlVo vo = new PdaHtmlVo();
		// 扫描合同;
		FormComponent formComponent = new FormComponentHandler().build() //
				.setName(PdaConstants.PDA_FORM) //
				.setScanForm("y")//
				.addComponent(new TextBoxComponentHandler().build() //
						.setName("cont_code") //
						.setFocus("y") //
						.setTriggerOverride("enter") //
						.setAfterToolBtnFnOverride("submitNextStep") //
						.setLabel(this.messageHelper.getAsFormat(//
								"common.ui.pda.pleasescan", this.messageHelper.getColumn("cont_code"))));
		vo.setFormComponent(formComponent);
		// The first selected item row fills the scan info panel shown above the scan box.
		DataRow selectRow = getSelectTableRow(params);

		addScanInfoComponent(params, selectRow, vo);

		// 设置步骤;
		setPdaStepModel(params, vo, "scan_cont_code");
		// 设置按钮选项:跳过、返回
		setButtonComponent(vo);
		PdaUtils.convertToStepVueJsonObj(result, vo, "scan_cont_code", params);
	}

	/**
	 * 提示出库成功弹窗
	 * 
	 * @param params
	 * @param result
	 */
	private void getPdaHtmlVoByEndStep(DataRow params, DataRow result) {
		String currentStep = "scan_cont_code";
		PdaHtmlVo vo = new PdaHtmlVo();
		// 设置步骤;
		setPdaStepModel(params, vo, "scan_cont_code");
		// 添加历史记录
		addHistoryInfoComponent(params, vo);
		// 设置对话框提示
		setDialogComponent(params, vo);

		setUpdateCacheComponent(params, vo);
		PdaUtils.convertToStepVueJsonObj(result, vo, "scan_cont_code", params);
	}

	/**
	 * 获取选择的商品行
	 * 
	 * @return
	 */
	private DataRow getSelectTableRow(DataRow params) {
		DataTable dataTable = params.getObject(MAS_CONT_FLOW_MD_TABLE, DataTable.class);
		// 只取选择的第一条
		return dataTable.get(0);
	}

	/**
	 * 创建对话框组件，用于提示后跳转的步骤
	 *
	 * @param params 参数
	 * @param vo     结果
	 */
	private void setDialogComponent(DataRow params, PdaHtmlVo vo) {
		// Picks the message and target step in order of precedence: the plain success text,
		// overridden by the item-complete text, overridden by either the audit-state or the
		// flow-complete text.
		String flowCode = params.getString("cont_flow_code");
		// 正常扫码出库后得提示
		String skipStep = "scan_cont_code";
		String successMsg = this.messageHelper.get("common.ui.pda.operatesuccess");

		// 当前商品出库完成时的提示
		if (BsUtils.checkColumnEquals(params, "current_complete_flag", "y")) {
			successMsg = this.messageHelper.getAsFormat("mas.msg.1153", params.getString("cont_md_code"));
		}
		// 流程审核状态为3时，返回选择单据
		if (3 == params.getInt("flow_audit_stat")) {
			skipStep = "select_bill";
			successMsg = this.messageHelper.getAsFormat("mas.msg.1144", flowCode);
		}
		// 如果流程出库完成
		else if ("y".equals(params.getString("out_by_id_cmp"))) {
			skipStep = "select_bill";
			successMsg = this.messageHelper.getAsFormat("mas.msg.1143", flowCode,
					this.columnMapHelper.getColumnValueName("cont_mg_type", 1));
		}
		// Going back to bill selection clears the flow code field; staying on the scan screen
		// clears only the scanned contract code so the next scan starts empty.
		String clearCode = "select_bill".equals(skipStep) ? "cont_flow_code" : "cont_code";
		DialogComponent dialogComponent = new ScanTipComponentHandler().build() //
				.setTag("scanTip") //
				.setMessage(successMsg) //
				.setAfterToolBtnFn("skipToStep") //
				.setSkipToStep(skipStep) //
				.addClearComponent(clearCode);
		vo.setDialogComponent(dialogComponent);
	}

	/**
	 * 更新缓存中的商品表格及扫描信息
	 *
	 * @param params 参数
	 * @param vo     结果
	 */
	private void setUpdateCacheComponent(DataRow params, PdaHtmlVo vo) {
		// Returning to bill selection needs no refreshed table.
		if ("select_bill".equals(vo.getDialogComponent().getSkipToStep()))
			return;
		// 重新查询商品明细
		DataRow contFlowMdDtResult = getContFlowMdDt(params);
		DataTable showTable = contFlowMdDtResult.getObject(MAS_CONT_FLOW_MD_TABLE, DataTable.class);
		// If the re-query returns no rows, neither the cache nor the scan info panel is updated.
		if (showTable.isNotEmpty()) {
			DataRow selectRow = getSelectTableRow(params);
			String[] tableKey = new String[] { "cont_md_code" };
			PdaUtils.setUpdateCacheComponent(params, MAS_CONT_FLOW_MD_TABLE, true, selectRow, tableKey, showTable, vo);
			vo.getCacheComponent().setUpdateTable("y");
			// The scan panel is rebuilt from the cache's select row rather than the submitted one,
			// so the shown quantities come from the fresh query.
			addScanInfoComponent(params, vo.getCacheComponent().getSelectRow(), vo);
		}
	}

	/**
	 * 设置当前步骤信息
	 * 
	 * @param params
	 * @param vo
	 * @param currentStep
	 */
	private void setPdaStepModel(DataRow params, PdaHtmlVo vo, String currentStep) {
		// The step just submitted becomes the last step, while currentStep is the screen being
		// built.
		String lastStep = PdaUtils.getCurrentStep(params);
		PdaStepModel pdaStepModel = new PdaStepModel();
		pdaStepModel.setLastStep(lastStep);
		pdaStepModel.setCurrentStep(currentStep);
		pdaStepModel.setReturnStep("select_bill");

		// For example, lastStep select_bill gives next select_cont_flow_md_table with return
		// select_bill; lastStep select_cont_flow_md_table or scan_cont_code gives next
		// scan_cont_code with return select_cont_flow_md_table; start matches no case and keeps
		// next equal to currentStep.
		String nextStep = currentStep;
		switch (lastStep) {
			case "select_bill":
				nextStep = "select_cont_flow_md_table";
				break;
			case "select_cont_flow_md_table":
				// 后续连续扫描所以可以上一步对应上面的跳过步骤即移动到扫描合同界面
			case "scan_cont_code":
				nextStep = "scan_cont_code";
				pdaStepModel.setReturnStep("select_cont_flow_md_table");
				break;
		}
		pdaStepModel.setNextStep(nextStep);
		vo.setStepModel(pdaStepModel);
	}

	private void setButtonComponent(PdaHtmlVo vo) {
		// Only the step model's current step decides which buttons are created or revealed.
		String currentStep = vo.getStepModel().getCurrentStep();
		switch (currentStep) {
			case "select_bill":
				vo.addButtonComponent(new ButtonComponentHandler().build()//
						.setLabel(this.messageHelper.get("common.ui.pda.nextstep"))//
						.setName("nextButton")//
						.setHide("n")) //
						.addButtonComponent(new ButtonComponentHandler().build() //
								.setLabel(this.messageHelper.get("common.ui.pda.selectbill")) //
								.setName("select_bill") //
								.setHide("y")//
								.setTrigger("click")//
								.setAfterToolBtnFn("skipToStep")//
								.setSkipToStep("select_bill")) //
						.addButtonComponent(new ButtonComponentHandler().build() //
								.setLabel(this.messageHelper.get("common.ui.pda.return")) //
								.setName("returnButton") //
								.setHide("y")) //
						.addButtonComponent(new ButtonComponentHandler().build()
								.setLabel(this.messageHelper.get("common.ui.pda.skip"))
								.setName("skipButton")
								.setHide("y")) //
						.addButtonComponent(new ButtonComponentHandler().build() //
								.setLabel(this.messageHelper.get("common.ui.pda.refresh")) //
								.setName("refreshButton") //
								.setHide("y"));
				break;
			case "select_cont_flow_md_table":
				vo.addShowButtonComponent("nextButton", "refreshButton", "select_bill");
				break;
			case "scan_cont_code":
				// While scanning, the skip and return buttons are revealed and the next button is
				// not.
				vo.addShowButtonComponent("skipButton", "returnButton");
				break;
			default:
				vo.addShowButtonComponent("returnButton");
				break;
		}
	}

	/**
	 * 添加当前扫描信息
	 *
	 * @param vo
	 */
	private void addScanInfoComponent(DataRow params, DataRow selectRow, PdaHtmlVo vo) {
		InfoComponent infoComponent = new InfosComponentHandler().build() //
				.setName("scanInfo");
		addInfo(infoComponent, params, "org_code");
		addInfo(infoComponent, params, "cont_flow_code");
		addInfo(infoComponent, selectRow, "cont_md_code");
		addInfo(infoComponent, selectRow, "flow_out_qty");
		// Completed and uncompleted quantities share one info entry keyed un_and_cmp_qty: both
		// labels are formatted into the title and both values, say 3 and 7, into the value with
		// the same pattern.
		BigDecimal cmpQty = selectRow.getNumeric("cmp_qty");
		BigDecimal unCmpQty = selectRow.getNumeric("uncmp_qty");
		infoComponent.addInfo(this.messageHelper.getAsFormat("common.ui.pda.oneandother", this.messageHelper.getColumn("cmp_qty"), this.messageHelper.getColumn("uncmp_qty")), //
				this.messageHelper.getAsFormat("common.ui.pda.oneandother", cmpQty, unCmpQty), "un_and_cmp_qty");
		addInfo(infoComponent, params, "store_code");
		addInfo(infoComponent, params, "store_name");
		// Supplier and customer lines are added only when the code is present and non-empty, each
		// with its matching name.
		if (params.existsAndNotEmpty("sup_code")) {
			addInfo(infoComponent, params, "sup_code");
			addInfo(infoComponent, params, "sup_name");
		}
		if (params.existsAndNotEmpty("cust_code")) {
			addInfo(infoComponent, params, "cust_code");
			addInfo(infoComponent, params, "cust_name");
		}
		// Item name and type come from the selected row, while org, flow and store come from
		// params.
		addInfo(infoComponent, selectRow, "cont_md_name");
		addInfo(infoComponent, selectRow, "cont_md_type");
		vo.addInfoComponent(infoComponent);
	}

	/**
	 * 添加出库历史记录信息
	 *
	 * @param vo
	 */
	private void addHistoryInfoComponent(DataRow params, PdaHtmlVo vo) {
		InfoComponent historyInfoComponent = new InfosComponentHandler().build() //
				.setLabel(this.messageHelper.get("common.ui.pda.lastoperateinfo")) //
				.setName("historyInfo");
		// The history panel takes everything from params, including the item and the contract code
		// just scanned, so it shows the last saved operation.
		addInfo(historyInfoComponent, params, "org_code");
		addInfo(historyInfoComponent, params, "cont_flow_code");
		addInfo(historyInfoComponent, params, "cont_md_code");
		addInfo(historyInfoComponent, params, "cont_code");
		addInfo(historyInfoComponent, params, "store_code");
		addInfo(historyInfoComponent, params, "store_name");
		if (params.existsAndNotEmpty("sup_code")) {
			addInfo(historyInfoComponent, params, "sup_code");
			addInfo(historyInfoComponent, params, "sup_name");
		}
		if (params.existsAndNotEmpty("cust_code")) {
			addInfo(historyInfoComponent, params, "cust_code");
			addInfo(historyInfoComponent, params, "cust_name");
		}
		addInfo(historyInfoComponent, params, "cont_md_name");
		addInfo(historyInfoComponent, params, "cont_md_type");

		vo.addInfoComponent(historyInfoComponent);
	}

	/**
	 * 往展示信息中添加
	 * 
	 * @param infoComponent
	 * @param params
	 * @param columnCode
	 */
	private void addInfo(InfoComponent infoComponent, DataRow params, String columnCode) {
		// For a column known to columnMapHelper, the raw value is replaced by its display name;
		// for example "1" is parsed and looked up with the int overload, while a non-numeric value
		// uses the string overload.
		String value = params.getString(columnCode);
		if (this.columnMapHelper.exists(columnCode)) {
			if (CoreUtils.isInteger(value)) {
				value = this.columnMapHelper.getColumnValueName(columnCode, Integer.parseInt(value));
			} else {
				value = this.columnMapHelper.getColumnValueName(columnCode, value);
			}
		}
		// cont_md_type 使用单独的标签
		if (StringUtils.equals("cont_md_type", columnCode)) {
			// cont_md_type gets its own message label instead of the column label, but keeps its
			// column code as the entry key.
			infoComponent.addInfo(this.messageHelper.get("mas.msg.2104"), value, "cont_md_type");
		} else {
			infoComponent.addInfo(this.messageHelper.getColumn(columnCode), value, columnCode);
		}
	}
}
