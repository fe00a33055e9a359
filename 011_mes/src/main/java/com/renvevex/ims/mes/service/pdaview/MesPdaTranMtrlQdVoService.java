/*
 * Drives a step-by-step handheld (PDA) screen flow for quality-checking material batches by LPN,
 * plus a one-shot batch check. tranMtrlQd reads the submitted step from params, runs the matching
 * MesTranMtrlQdService validation or save, then builds the next screen from form, table, info,
 * dialog and button components in a PdaHtmlVo and writes it into result through
 * PdaUtils.convertToStepVueJsonObj. The usual order is start, select_mo,
 * show_to_be_tran_data_table, scan_lpn (plus choose_bs_mn_lpn_row when several batch rows match),
 * input_qty, zero or more SN scans, then save. Later screens read the to-be-checked table and
 * mn_inc that earlier steps left in params, and the save and SN-complete paths re-enter tranMtrlQd
 * with current_step set to save.
 */
package com.renvevex.ims.mes.service.pdaview;

import com.renvevex.ims.common.service.mes.prodmanage.MesTranMtrlQdCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesTranMtrlQdService;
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
import com.renvevex.ims.fa.core.pda.component.SelectorBoxComponent;
import com.renvevex.ims.fa.core.pda.component.SkipComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.DialogComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.NumberComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SkipAfterDeleteComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * Spring service behind the PDA quality-check pages; messageHelper and authorityHelper are
 * inherited from BaseService, since this class does not declare them.
 */
public class MesPdaTranMtrlQdVoService extends BaseService {

	/**
	 * Name given both to the visible selected-row info block on the LPN screen and to a hidden
	 * info block of the same name on the quantity screen.
	 */
	private static final String SELECTED_INFO_COMPONENT = "selected_info_component";
	/**
	 * Key under which the to-be-checked rows travel in params and in getToBeCheckData's result; it
	 * is also the table component's name, so rows the user submits from that table come back under
	 * this key.
	 */
	private static final String TABLE_NAME_SHOW_TO_BE_TRAN_DATA_TABLE = "table_name_show_to_be_tran_data_table";
	/**
	 * Key of the batch-row choice table; when validateLpn returns it, more than one batch row
	 * matches the LPN and the user must pick one, which is posted back under the same key.
	 */
	private static final String TABLE_NAME_CHOOSE_BS_MN_LPN_TABLE = "table_name_choose_bs_mn_lpn_table";

	/**
	 * Button names; allButton registers all six on the start screen, and each later screen only
	 * lists the subset to show through addShowButtonComponent.
	 */
	private static final String BUTTON_LAST = "lastButton";
	private static final String BUTTON_NEXT = "nextButton";
	private static final String BUTTON_BACK = "returnButton";
	private static final String BUTTON_SELECT_MO = "button_select_mo";
	private static final String BUTTON_REFRESH = "refreshButton";
	private static final String BUTTON_BATCH_CHECK = "button_batch_check";

	@Autowired
	private MesTranMtrlQdService mesTranMtrlQdService;

	@Autowired
	private MesTranMtrlQdCommonService mesTranMtrlQdCommonService;

	/**
	 * PDA工单质检
	 * 
	 * @param params 参数集合
	 * @param result 结果集合
	 * @return
	 */
	public DataRow tranMtrlQd(Params params, DataRow result) {
		// The step is read before any branch runs; the recursive calls for save read current_step
		// again from the same params.
		final String currentStep = PdaUtils.getCurrentStep(params);
		PdaUtils.getNextStep(params);
		try {
			// Step names with no case fall into default, which is the SN branch; the SN screens
			// use scan_sn and scan_sn followed by the scanned count (scan_sn0, scan_sn1, ...), and
			// none of these have a case.
			switch (currentStep) {
			case "start":
				getPdaHtmlVoByStartStep(params, result);
				break;
			case "select_mo":
				// Loads the pending rows for the criteria entered on the start form and shows them
				// as a selectable table.
				DataTable toBeCheckData = this.mesTranMtrlQdService.getToBeCheckData(params);	
				this.createDataTableHtmlAfterSelectMo(toBeCheckData, params, result);
				break;
			case "show_to_be_tran_data_table":
				// Reached when the user submits rows from the table; the first submitted row
				// becomes the context for the LPN scan screen.
				this.createInputLpnHtmlAfterDataTable(params, result);
				break;
			case "scan_lpn":
				// 如果创建了[需要选择物料批次组件],则将已选择的物料批次行信息[table_name_choose_bs_mn_lpn_table]取出
				// 并转换成choosed_mn_inc参数
				if (params.existsAndNotEmpty(TABLE_NAME_CHOOSE_BS_MN_LPN_TABLE)) {
					// The chosen batch row is reduced to its mn_inc and handed to validateLpn as
					// choosed_mn_inc, so the service can resolve an LPN that matches several batch
					// rows.
					DataTable table = params.getObject(TABLE_NAME_CHOOSE_BS_MN_LPN_TABLE, DataTable.class);

					// 物料批次行信息只会有1条
					DataRow selectedRow = table.get(0);
					params.setLong("choosed_mn_inc", selectedRow.getLong("mn_inc"));
				}

				// validateLpn's returned row carries the choice table only when the LPN is
				// ambiguous; otherwise the flow goes straight to quantity entry.
				DataRow returnParam = this.mesTranMtrlQdService.validateLpn(params);
				if (returnParam.existsAndNotEmpty(TABLE_NAME_CHOOSE_BS_MN_LPN_TABLE)) {
					// 需要选择物料批次时，进入选择页面
					this.createSelectTableAfterInputLpn(returnParam, params, result);
				} else {
					this.createInputQtyHtmlAfterInputLpn(params, result);					
				}
				break;
			case "choose_bs_mn_lpn_row":
				// 如果创建了[需要选择物料批次组件],则将已选择的物料批次行信息[table_name_choose_bs_mn_lpn_table]取出
				// 并转换成choosed_mn_inc参数
				if (params.existsAndNotEmpty(TABLE_NAME_CHOOSE_BS_MN_LPN_TABLE)) {
					// Same conversion as in scan_lpn; here the user has just picked one row, so
					// choosed_mn_inc is always set when the table arrives.
					DataTable table = params.getObject(TABLE_NAME_CHOOSE_BS_MN_LPN_TABLE, DataTable.class);
							
					// 物料批次行信息只会有1条
					DataRow selectedRow = table.get(0);
					params.setLong("choosed_mn_inc", selectedRow.getLong("mn_inc"));
				}
				
				// Validation is repeated with the chosen row; its return value is not read because
				// a second choice table is not expected after a pick.
				this.mesTranMtrlQdService.validateLpn(params);
				this.createInputQtyHtmlAfterInputLpn(params, result);
				break;
			case "input_qty":
				// validateQty runs first, so an exception from it stops the step before the SN
				// check or the save.
				this.mesTranMtrlQdService.validateQty(params);
				boolean needToValidateSn = this.mesTranMtrlQdService.isLpnHasSn(params);
				if (needToValidateSn) {
					// LPN物流码存在SN序列号，进入SN序列号录入
					this.createInputSnHtmlAfterInputQty(params, result);
				} else {
					// 否则，直接保存
					params.setString("current_step", "save");
					// Re-enters this method with the step forced to save, so an LPN without serial
					// numbers is saved in the same request as the quantity.
					this.tranMtrlQd(params, result);
				}
				break;
			case "save":
				// Save runs before the success screen is built, so that screen's batch-row lookup
				// and pending-row query see the saved state.
				this.mesTranMtrlQdService.save(params);
				this.createSaveInfoHtmlAfterSave(params, result);
				break;
			case "table_clear":
				// Shows the completion dialog that sends the user back to select_mo.
				this.createCompleteHtmlAfterTableClear(params, result);
				
				break;
			default:
				/**---------扫描SN序列号---------*/
				this.mesTranMtrlQdService.validateSn(params);
				if (params.existsAndNotEmpty("sn_table") && params.existsAndNotEmpty("qty")) {
					DataTable snTable = params.getObject("sn_table", DataTable.class);
					// The scanned count is wrapped as BigDecimal to compare with qty; for example,
					// with qty 3 the third accepted SN makes both 3 and triggers the save, while
					// after two scans the SN screen is shown again.
					BigDecimal size = new BigDecimal(String.valueOf(snTable.size()));
					BigDecimal qty = params.getNumeric("qty");
					if (NumberUtils.equal(size, qty)) {
						// 扫描SN完成
						// 保存
						params.setString("current_step", "save");
						this.tranMtrlQd(params, result);
						// Leaves the switch after the recursive save so the SN screen is not also
						// rendered over the save result.
						break;
					}
				}
				
				// Reached when sn_table or qty is missing or empty, or the count has not yet
				// reached qty.
				this.createAppendSnInfoHtmlAfterInputSn(params, result);
				/**---------扫描SN序列号---------*/
				break;
			}
		} catch (ClientConfirmException e) {
			// 二次弹窗确认
			return PdaUtils.convertToConfirmVoDefault(e, params, result);
		}
		return result;
	}

	/**
	 * 扫描LPN码号查找工单
	 * @param params 参数集合
	 * @return
	 */
	public DataRow scanLpnToFindMo(DataRow params) {
		// Plain delegation; the lookup from a scanned LPN to its order is done entirely in
		// MesTranMtrlQdService.
		return this.mesTranMtrlQdService.scanLpnToFindMo(params);
	}

	/**
	 * 判断工序的计算资源类别是否是“计划组织PL”。
	 * 
	 * @param params 参数集合
	 * @return
	 */
	public String validatePhaseCalResTypeIsPl(DataRow params) {
		// Plain delegation to the service, which returns the result as a String.
		return this.mesTranMtrlQdService.validatePhaseCalResTypeIsPl(params);
	}

	/**
	 * 批量质检
	 * 
	 * @param params 参数集合
	 * @return
	 */
	public DataRow tranMtrlQdBatch(DataRow params) {
		// Builds the batch rows, runs the common batch check over them and turns its total,
		// success and failure counts into one message; success and failure stay 0 when no rows are
		// built.
		DataRow r = DataRowImpl.create();
		StringBuilder msg = new StringBuilder();
		long success = 0;
		long failure = 0;

		DataTable dataTable = this.mesTranMtrlQdService.buildBatchDataTable(params);
		if(dataTable.isNotEmpty()) {
			// Each row gets mo_code set to its mn_code_t value before the rows are handed to the
			// common batch service.
			dataTable.forEach(x -> x.setObject("mo_code", x.getObject("mn_code_t")));
			
			DataRow resultRow = mesTranMtrlQdCommonService.tranMtrlQdBatch(dataTable);
			
			// 调用批量质检服务返回结果
			long total = resultRow.getLong("total");
			success = resultRow.getLong("success");
			failure = resultRow.getLong("failure");
			// Failure messages come back as an ArrayList under failure_msg_list; an absent or
			// empty list takes the plain summary branch.
			ArrayList<String> failureMsgList = (ArrayList<String>) resultRow.getObject("failure_msg_list", ArrayList.class);
			
			// With failures, the error summary is followed by at most the first three messages,
			// one per line: for five messages, i reaches 3 on the fourth and the loop breaks, so
			// three are appended.
			if (!CollectionUtils.isEmpty(failureMsgList)) {
				msg.append(messageHelper.getAsFormat("common.ui.batch.operator.error.msg", total, success, failure));
				msg.append(System.lineSeparator());
				
				// 错误信息取前3条返回给前端
				int i = 0;
				for (String failureMsg : failureMsgList) {
					if (i>2) {
						break;
					}
					
					msg.append(failureMsg);
					msg.append(System.lineSeparator());
					i++;
				}
			} else {
				// No failure messages, so only the plain summary with the three counts is shown.
				msg.append(messageHelper.getAsFormat("common.ui.batch.operator.msg", total, success, failure));
			}
		} else {
			// No rows were built, so a fixed message is returned and both counts stay 0.
			msg.append(messageHelper.get("smt.msg.1366"));
		}
		
		// The StringBuilder itself is stored as result_message, not a String.
		r.setObject("result_message", msg);
		r.setObject("total_success_count", success);
		r.setObject("total_error_count", failure);
		return r;
	}

	/**---------开始PDA页面生成---------*/
	// 【显示】开始-PDA页面生成
	private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
		
		// Start screen: organisation (default from authorityHelper.getDefOrgCode), phase and order
		// are required, while plan group, work point and device are optional selectors.
		SelectorBoxComponent selectorOrgCode = new SelectorBoxComponentHandler().build()
				.setLabel(this.columnNameWith("org_code"))
				.setName("org_code")
				.setDefaultValue(this.authorityHelper.getDefOrgCode("select"))
				.setSelectorCode("ims_org")
				.setRequire("y")
				.setValueType("s");
		
		SelectorBoxComponent selectorPhaseCode = new SelectorBoxComponentHandler().build()
				.setLabel(this.columnNameWith("phase_code"))
				.setName("phase_code")
				.setSelectorCode("bs_phase")
				.setRequire("y")
				.setValueType("s");
		
		SelectorBoxComponent selectorPlCode = new SelectorBoxComponentHandler().build()
				.setLabel(this.columnNameWith("pl_code"))
				.setName("pl_code")
				.setSelectorCode("bs_pl")
				.setRequire("n")
				.setValueType("s");
		
		SelectorBoxComponent selectorMoCode = new SelectorBoxComponentHandler().build()
				.setLabel(this.columnNameWith("mo_code"))
				.setName("mo_code")
				.setSelectorCode("bs_mo")
				.setRequire("y")
				.setValueType("s");
		
		SelectorBoxComponent selectorWpCode = new SelectorBoxComponentHandler().build()
				.setLabel(this.columnNameWith("wp_code"))
				.setName("wp_code")
				.setSelectorCode("bs_wp")
				.setRequire("n")
				.setValueType("s");
		
		SelectorBoxComponent selectorDevCode = new SelectorBoxComponentHandler().build()
				.setLabel(this.columnNameWith("dev_code"))
				.setName("dev_code")
				.setSelectorCode("bs_dev")
				.setRequire("n")
				.setValueType("s");
		
		FormComponent form = new FormComponentHandler().build();
		form.setLabel("").setName("selectMoForm");
		form.addComponent(selectorOrgCode)
			.addComponent(selectorPhaseCode)
			.addComponent(selectorPlCode)
			.addComponent(selectorMoCode)
			.addComponent(selectorWpCode)
			.addComponent(selectorDevCode)
			.addComponent(new TextBoxComponentHandler().build().setLabel(this.messageHelper.get("mes.msg.0415")).setName("lpn_qrcode_find_mo").setRequire("n").setTrigger("enter").setFocus("y"));		
		
		// The form is posted under select_mo, so submitting it lands in the select_mo case of
		// tranMtrlQd.
		String currentStep = "select_mo";
		String nextStep = "show_to_be_tran_data_table";
		
		PdaHtmlVo vo = new PdaHtmlVo();
		// The step arguments follow the order last, current, next, return, as the named variables
		// in the other screens show; here all but next are select_mo.
		vo.addStep(currentStep, currentStep, nextStep, currentStep);
		vo.setFormComponent(form);
		
		// This is the only screen that calls allButton; later screens name which of these buttons
		// to show.
		this.allButton(vo);
		
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * 查询待质检物料
	 * 
	 * @param params
	 * @return
	 */
	public DataRow getToBeCheckData(DataRow params) {
		// Also used by the save screen to test whether any pending rows remain for the same
		// params.
		DataTable toBeCheckDataTable = this.mesTranMtrlQdService.getToBeCheckData(params);
		DataRow r = DataRowImpl.create();
		r.setObject(TABLE_NAME_SHOW_TO_BE_TRAN_DATA_TABLE, toBeCheckDataTable);
		return r;
	}

	// 【显示】工单确认-PDA页面生成（创建表格显示待质检物料DataTable）
	private void createDataTableHtmlAfterSelectMo(DataTable toBeCheckDataTable, DataRow params, DataRow result) {
		String orgCode = params.getString("org_code");
		String phaseCode = params.getString("phase_code");
		// The phase type decides which location columns are shown: for phase_type 2 the work-unit
		// column is hidden and supplier and purchase-position are shown; any other value does the
		// reverse.
		DataRow phaseInfo = this.mesTranMtrlQdService.getPhaseInfo(orgCode, phaseCode);
		
		// 工序类型
		int phaseType = phaseInfo.getInt("phase_type");
		String hideWuCode = "n";
		String hideSubCode = "n";
		String hidePosCode = "n";
		if (phaseType==2) {
			// 工序类型为2，隐藏工作单元，显示分供方和采购仓位
			hideWuCode = "y";
		} else {
			// 其他工序类型，显示工作单元，隐藏分供方和采购仓位
			hideSubCode = "y";
			hidePosCode = "y";
		}
		
		TableComponent table = new TableComponentHandler().build();
		table.setBaseData("table", this.messageHelper.get("smt.msg.0247"), TABLE_NAME_SHOW_TO_BE_TRAN_DATA_TABLE);
		// mn_inc is passed "y", the same flag position the phase-type hide values use, so it is
		// hidden yet still carried on each row.
		table.addColModel("mn_inc", "y",null,null);			// 物料批次ID	
		table.addColModel("mn_code", "n", null, null, this.messageHelper.getColumn("mo_code"));	// 质检单号	
		table.addColModel("lpn", "n",null,null);			// lpn码	
		table.addColModel("remain_qty", "n",null,null);		// 剩余数量	
		table.addColModel("mtrl_code", "n",null,null);		// 物料代码	
		table.addColModel("wp_code", "n",null,null);		// 工作点代码			
		table.addColModel("wu_code", hideWuCode,null,null);	// 工作单元代码	
		table.addColModel("pl_code", "n",null,null);		// 计划组织代码			
		table.addColModel("dev_code", "n",null,null);		// 设备代码			
		table.addColModel("sub_code", hideSubCode,null,null);	// 分供方代码
		table.addColModel("pos_code", hidePosCode,null,null);	// 采购仓位代码
		table.addColModel("lpn_init_qty", "n",null,null);	// 初始数量	
		table.addColModel("mtrl_name", "n",null,null);		// 物料名称	
		table.addColModel("mtrl_desc", "n",null,null);		// 物料描述
		table.addColModel("is_check_qty", "n",null,null);	// 是否需要确认质检数量
		table.addColModel("check_cause", "n",null,null);	// 要求质检原因	
		
		// 服务地址
		table.setUrl("mes/mesProductionManage/tranMtrlQd/getToBeCheckData");
		table.setIsCache("y");
		
		// 绑定数据
		List<DataRowImpl> rows = toBeCheckDataTable.getRows();
		// The rows are copied into a List<DataRow> because getRows yields List<DataRowImpl>, and
		// Java generics do not let that list be passed where List<DataRow> is expected.
		List<DataRow> collect = new ArrayList<>(rows);
		table.setRows(collect);
		
		PdaHtmlVo vo = new PdaHtmlVo();
		vo.addTableComponent(table);
		
		String lastStep = "select_mo";
		String currentStep = "show_to_be_tran_data_table";
		String nextStep = "scan_lpn";
		String retunStep = "select_mo";
		// Submitting this table posts under show_to_be_tran_data_table, which opens the LPN scan
		// screen.
		vo.addStep(lastStep, currentStep, nextStep, retunStep);
		vo.addShowButtonComponent(BUTTON_SELECT_MO, BUTTON_REFRESH,
				BUTTON_BATCH_CHECK, BUTTON_NEXT);

		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	/**---------开始PDA页面生成---------*/
	
	/**---------确认要质检的批次物料---------*/
	// 【显示】确认要质检的批次物料-LPN录入PDA页面生成
	private void createInputLpnHtmlAfterDataTable(DataRow params, DataRow result) {
		// Scan form whose LPN box submits on enter and after the tool button through
		// submitNextStep.
		FormComponent formComponent = new FormComponentHandler().build();
		formComponent.setLabel("").setName("lpnForm").setScanForm("y")
		.addComponent(new TextBoxComponentHandler().build()
				.setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan", this.messageHelper.get("common.ui.pda.lpnqrcode")))
				.setName("lpn_qrcode")
				.setFocus("y")
				.setTriggerOverride("enter")
				.setAfterToolBtnFnOverride("submitNextStep"));
		
		// Hidden info block named scanInfo, the same name as the LPN detail block on the quantity
		// screen.
		InfoComponent lpnInfoComponent = new AppendInfosComponentHandler().build();
		lpnInfoComponent.setName("scanInfo");
		lpnInfoComponent.setHide("y");
		
		// Shows the details of the first row the user picked from the pending table.
		InfoComponent infoComponent = this.createSelectedInfoComponent(params);

		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		pdaHtmlVo.setFormComponent(formComponent);
		pdaHtmlVo.addInfoComponent(infoComponent);
		pdaHtmlVo.addInfoComponent(lpnInfoComponent);
		
		String lastStep = "show_to_be_tran_data_table";
		String currentStep = "scan_lpn";
		String nextStep = "input_qty";
		String retunStep = "show_to_be_tran_data_table";
		
		// Both current and next are scan_lpn, so the scanned LPN is posted to the scan_lpn case.
		pdaHtmlVo.addStep(lastStep, currentStep, currentStep, retunStep);
		pdaHtmlVo.addShowButtonComponent(BUTTON_BACK);

		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}
	
	/**---------确认要质检的批次物料---------*/

	/**---------LPN找到多个质检单---------*/
	// 【显示】LPN找到多个质检单-选择PDA页面生成
	private void createSelectTableAfterInputLpn(DataRow returnParam, DataRow params, DataRow result) {
		// The candidate batch rows come from validateLpn's return row and are read through a raw
		// List.
		List<DataRow> bsMnLpnRow = returnParam.getObject(TABLE_NAME_CHOOSE_BS_MN_LPN_TABLE, List.class);
		
		TableComponent chooseBsMnlpnTable = new TableComponentHandler().build();
		chooseBsMnlpnTable.setBaseData("table", this.messageHelper.get("smt.msg.0247"), TABLE_NAME_CHOOSE_BS_MN_LPN_TABLE);
		chooseBsMnlpnTable.addColModel("mtrl_code", "n", null, null);// 物料代码
		chooseBsMnlpnTable.addColModel("remain_qty", "n", null, null);// 剩余数量
		chooseBsMnlpnTable.addColModel("wp_code_t", "n", null, null);// 工作点
		chooseBsMnlpnTable.addColModel("dev_code_t", "n", null, null);// 设备代码
		chooseBsMnlpnTable.addColModel("pos_code_t", "n", null, null);// 采购仓位代码
		// The rows are shown with material, remaining quantity, work point, device and
		// purchase-position columns only; mn_inc is not a column here.
		chooseBsMnlpnTable.setRows(bsMnLpnRow);
		
		PdaHtmlVo vo = new PdaHtmlVo();
		vo.addTableComponent(chooseBsMnlpnTable);
		String lastStep = "show_to_be_tran_data_table";
		// The current step is choose_bs_mn_lpn_row, so the picked row is posted to that case;
		// return goes back to select_mo.
		String currentStep = "choose_bs_mn_lpn_row";
		String nextStep = "scan_lpn";
		String retunStep = "select_mo";
		vo.addStep(lastStep, currentStep, nextStep, retunStep);
		vo.addShowButtonComponent(BUTTON_SELECT_MO, BUTTON_NEXT);
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}
	/**---------LPN找到多个质检单---------*/

	/**---------录入数量---------*/
	// 【显示】录入数量-录入数量PDA页面生成
	private void createInputQtyHtmlAfterInputLpn(DataRow params, DataRow result) {
		// Relies on the pending table from the show-table step still being in params, and reads
		// only its first row.
		DataTable tableNameShowToBeTranDataTable = params
				.getObject(TABLE_NAME_SHOW_TO_BE_TRAN_DATA_TABLE, DataTable.class);
		// 带出数据集只会有1行
		DataRow toBeTranRow = tableNameShowToBeTranDataTable.get(0);
		String isCheckQty = toBeTranRow.getString("is_check_qty");
		BigDecimal remainQty = toBeTranRow.getNumeric("remain_qty");

		DataRow bsMtrlRow = null;
		// 判断是否有返回的物料信息
		if (params.existsAndNotEmpty("bs_mtrl_row")) {
			bsMtrlRow = params.getObject("bs_mtrl_row", DataRow.class);
		}

		// 质检数量
		InputComponent qtyComponent = new NumberComponentHandler().build().setLabel(this.messageHelper.get("smt.msg.0239"))
				.setName("qty").setFocus("y").setRequire("y").setTriggerOverride("enter")
				.setAfterToolBtnFnOverride("submitNextStep");
		// remain_qty is prefilled only when is_check_qty is exactly "n"; any other value,
		// including null, leaves the field empty. For example, remain_qty 50 with "n" shows 50.
		if (StringUtils.equals(isCheckQty, "n")) {
			// 如果是不需要确认质检数量
			qtyComponent.setDefaultValue(remainQty);
		}

		FormComponent qtyFormComponent = new FormComponentHandler().build().setLabel("").setScanForm("y")
				.setName("inputQtyForm").addComponent(qtyComponent);

		InfoComponent selectedRowComponent = new AppendInfosComponentHandler().build();
		// Hidden block with the same name as the visible selected-row block on the LPN screen.
		selectedRowComponent.setName(SELECTED_INFO_COMPONENT).setHide("y");

		// The LPN details are re-read from the service by org_code and mn_inc, not taken from the
		// pending table.
		InfoComponent infoComponent = this.createLpnInfoComponent(params);

		String lastStep = "scan_lpn";
		String currentStep = "input_qty";
		// Current and next are both input_qty, so the entered quantity is posted to the input_qty
		// case.
		String nextStep = "input_qty";
		String returnStep = "show_to_be_tran_data_table";

		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		pdaHtmlVo.setFormComponent(qtyFormComponent);
		pdaHtmlVo.addInfoComponent(selectedRowComponent);
		pdaHtmlVo.addInfoComponent(infoComponent);
		pdaHtmlVo.addShowButtonComponent(BUTTON_BACK, BUTTON_LAST);

		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}
	/**---------录入数量---------*/
	
	/**---------扫描SN序列号---------*/
	// 【显示】扫描SN序列号-SN录入PDA页面生成
	private void createInputSnHtmlAfterInputQty(DataRow params, DataRow result) {
		// First SN screen; the scan box submits on enter like the LPN and quantity boxes.
		FormComponent snFormComponent = new FormComponentHandler().build().setLabel("").setName("snForm")
				.setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan", this.columnNameWith("sn")))
						.setName("sn_qrcode")
						.setFocus("y")
						.setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep"));
		
		// Shows the entered qty, labelled as inventory quantity, so the user knows how many SNs to
		// scan.
		InfoComponent infoComponent = new AppendInfosComponentHandler().build();
		infoComponent.setName("scanInfo")
				.addInfo(this.columnNameWith("inventory_qty"), params.getNumeric("qty"));
		
		String lastStep = "input_qty";
		// scan_sn has no case in tranMtrlQd, so the first SN submission goes to default.
		String currentStep = "scan_sn";
		String nextStep = "scan_sn";
		String returnStep = "show_to_be_tran_data_table";

		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		// The return step passed is lastStep, so back leads to input_qty.
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, lastStep);
		pdaHtmlVo.setFormComponent(snFormComponent);
		pdaHtmlVo.addInfoComponent(infoComponent);
		pdaHtmlVo.addShowButtonComponent(BUTTON_BACK, BUTTON_LAST);

		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}
	
	// 【显示】扫描SN序列号-扫描后显示PDA页面生成
	private void createAppendSnInfoHtmlAfterInputSn(DataRow params, DataRow result) {
		FormComponent formComponent = new FormComponentHandler().build();
		formComponent.setLabel("").setName("snForm")
				.setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build().setLabel(this.messageHelper.getAsFormat("common.ui.pda.pleasescan", this.columnNameWith("sn"))).setName("sn_qrcode").setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep"));
		
		// No SN has been accepted yet when sn_table is absent or empty, so the list shows nothing.
		DataTable snTable = params.existsAndNotEmpty("sn_table") ? params.getObject("sn_table", DataTable.class) : new DataTable(); 
		
		InfoComponent snInfoComponent = new AppendInfosComponentHandler().build()
				.setLabel(this.messageHelper.get("wms.msg.0609"))
				.setName("scanInfo_SN");
		int index = 0;
		for (DataRow sn : snTable.getRows()) {
			// Each SN gets its position as a string key, giving keys 0, 1, 2 and so on.
			snInfoComponent.addInfo(this.columnNameWith("sn"), sn.getString("sn"), index+"");
			++index;
		}
		
		// The step just submitted becomes both last and return step.
		String lastStep = PdaUtils.getCurrentStep(params);
		// The count goes into the step name; for example, two scanned SNs give scan_sn2, and each
		// such name reaches the default case.
		String currentStep = "scan_sn" + snTable.size();
		String nextStep = "scan_sn" + snTable.size();
		String returnStep = "select_mo";

		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		pdaHtmlVo.setFormComponent(formComponent);
		pdaHtmlVo.addInfoComponent(snInfoComponent);
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, lastStep);
		pdaHtmlVo.addShowButtonComponent(BUTTON_LAST, BUTTON_SELECT_MO);

		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}
	/**---------扫描SN序列号---------*/

	/**---------显示保存成功---------*/
	// 【显示】显示保存成功-保存成功提示信息PDA页面生成
	private void createSaveInfoHtmlAfterSave(DataRow params, DataRow result) {
		// The saved batch row is re-read by org_code and mn_inc to fill the last-operation
		// summary.
		String orgCode = params.getString("org_code");
		long mnInc = params.getLong("mn_inc");
		DataRow bsMnlpnInfoRow = this.mesTranMtrlQdService.getBsMnlpnInfoRow(orgCode, mnInc);
		
		// 上次操作信息
		InfoComponent infoComponent = new InfosComponentHandler().build()
				.setLabel(this.messageHelper.get("common.ui.pda.lastoperateinfo"))
				.setName("historyInfo");
		infoComponent.addInfo(this.columnNameWith("org_code"), params.getString("org_code"));
		if (null != bsMnlpnInfoRow) {
			String isUseSku = bsMnlpnInfoRow.getString("is_use_sku");
			
			infoComponent.addInfo(this.columnNameWith("mo_code_t"), bsMnlpnInfoRow.getString("mn_code_t"));
			// A dash is treated like no value, so plan group, work point, device and purchase
			// position are shown only when set to something else.
			if (bsMnlpnInfoRow.existsAndNotEmpty("pl_code_t") && !bsMnlpnInfoRow.getString("pl_code_t").equals("-")) {
				infoComponent.addInfo(this.columnNameWith("pl_code_t"), bsMnlpnInfoRow.getString("pl_code_t"));
			}
			if (bsMnlpnInfoRow.existsAndNotEmpty("wp_code_t") && !bsMnlpnInfoRow.getString("wp_code_t").equals("-")) {
				infoComponent.addInfo(this.columnNameWith("wp_code_t"), bsMnlpnInfoRow.getString("wp_code_t"));
			}
			if (bsMnlpnInfoRow.existsAndNotEmpty("dev_code_t") && !bsMnlpnInfoRow.getString("dev_code_t").equals("-")) {
				infoComponent.addInfo(this.columnNameWith("dev_code_t"), bsMnlpnInfoRow.getString("dev_code_t"));
			}
			if (bsMnlpnInfoRow.existsAndNotEmpty("pos_code_t") && !bsMnlpnInfoRow.getString("pos_code_t").equals("-")) {
				infoComponent.addInfo(this.columnNameWith("pos_code_t"), bsMnlpnInfoRow.getString("pos_code_t"));
			}
			infoComponent.addInfo(this.columnNameWith("lpn"), params.getString("lpn"));
			// The quantity shown is the one the user entered, not the batch's stored quantity.
			infoComponent.addInfo(this.messageHelper.get("smt.msg.1311"), params.getString("qty"));// 实际质检数量
			if (bsMnlpnInfoRow.existsAndNotEmpty("check_cause")) {
				infoComponent.addInfo(this.columnNameWith("check_cause"), bsMnlpnInfoRow.getString("check_cause"));
			}
			infoComponent.addInfo(this.columnNameWith("mtrl_code"), bsMnlpnInfoRow.getString("mtrl_code"));
			infoComponent.addInfo(this.columnNameWith("mtrl_name"), bsMnlpnInfoRow.getString("mtrl_name"));
			infoComponent.addInfo(this.columnNameWith("mtrl_desc"), bsMnlpnInfoRow.getString("mtrl_desc"));
			// 物料使用SKU时，返回SKU编码
			if (StringUtils.equals(isUseSku, "y")) {
				infoComponent.addInfo(this.columnNameWith("sku_code"), bsMnlpnInfoRow.getString("sku_code"));
			}
		}
		
		// 质检成功提示弹窗
		DialogComponent successDialog = new DialogComponentHandler().build()
				.setTag("scanTip")
				.setMessage(this.messageHelper.get("common.ui.pda.operatesuccess"))
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep("scan_lpn")
				.setCloseTime(2000);
		
		// 完成之后需要删除对应数据
		SkipComponent skipAfterDeleteComponent = new SkipAfterDeleteComponentHandler().build()
				.setTableStepName("show_to_be_tran_data_table")
				.addPrimaryKeys(new String[] {
						"mn_code",
						"lpn",
				});
		
		DataRow currentSkipRow = DataRowImpl.create();
		// Only mn_code and lpn are copied from the batch row, matching the primary keys set above.
		currentSkipRow.addAll(bsMnlpnInfoRow, new String[] {
				"mn_code",
				"lpn",
		});
		skipAfterDeleteComponent.addSelectRow(currentSkipRow);

		String lastStep = "select_mo";
		String currentStep = "scan_lpn";
		String nextStep = "scan_lpn";

		// 获取【显示】待质检物料，如果为空，完成之后跳到工单选择
		DataRow toBeCheckData = this.getToBeCheckData(params);
		if (toBeCheckData.getObject(TABLE_NAME_SHOW_TO_BE_TRAN_DATA_TABLE, DataTable.class).isEmpty()) {
			currentStep = "select_mo";
		}
		
		String returnStep = "select_mo";

		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, returnStep);
		pdaHtmlVo.addInfoComponent(infoComponent);
		pdaHtmlVo.setDialogComponent(successDialog);
		pdaHtmlVo.setSkipComponent(skipAfterDeleteComponent);

		// Only the select-order button is listed for this screen.
		pdaHtmlVo.addShowButtonComponent(BUTTON_SELECT_MO);

		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}
	/**---------显示保存成功---------*/
	
	/**---------显示本次质检完成---------*/
	// 【显示】显示本次质检完成-质检完成提示信息PDA页面生成
	private void createCompleteHtmlAfterTableClear(DataRow params, DataRow result) {
		// The order code fills the completion message.
		String moCode = params.getString("mo_code");
		
		// 质检完成提示弹窗
		DialogComponent successDialog = new DialogComponentHandler().build();
		successDialog.setTag("scanTip")
				.setMessage(this.messageHelper.getAsFormat("smt.msg.1347", moCode))
				.setClears(Arrays.asList("mo_code","wp_code","dev_code"))
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep("select_mo")
				.setCloseTime(2000);

		String lastStep = "select_mo";
		String currentStep = "show_to_be_tran_data_table";
		String nextStep = "scan_lpn";
		String retunStep = "select_mo";

		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		pdaHtmlVo.setDialogComponent(successDialog);
		pdaHtmlVo.addStep(lastStep, currentStep, nextStep, retunStep);

		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}
	/**---------显示本次质检完成---------*/
	
	private void allButton(PdaHtmlVo vo) {
		// Previous, back, select-order, refresh and batch-check start hidden and next starts
		// visible; only back and select-order carry a target step, reached on click through
		// skipToStep.
		ButtonComponent buttonPrevious = new ButtonComponentHandler().build();
		buttonPrevious.setLabel(this.messageHelper.get("common.ui.pda.laststep"))
				.setName(BUTTON_LAST)
				.setHide("y");
		
		ButtonComponent buttonNext = new ButtonComponentHandler().build();
		buttonNext.setLabel(this.messageHelper.get("common.ui.pda.nextstep"))
				.setName(BUTTON_NEXT)
				.setHide("n");
		
		ButtonComponent buttonBack = new ButtonComponentHandler().build();
		buttonBack.setLabel(this.messageHelper.get("common.ui.pda.return"))
				.setName(BUTTON_BACK)
				.setSkipToStep("show_to_be_tran_data_table")
				.setAfterToolBtnFn("skipToStep")
				.setTrigger("click")
				.setHide("y");
		
		// 重新选择工单
		ButtonComponent buttonSelectMo = new ButtonComponentHandler().build();
		buttonSelectMo.setLabel(this.messageHelper.get("common.ui.pda.selectmo"))
				.setName(BUTTON_SELECT_MO)
				.setSkipToStep("select_mo")
				.setAfterToolBtnFn("skipToStep")
				.setTrigger("click")
				.setHide("y");
		
		ButtonComponent buttonRefresh = new ButtonComponentHandler().build();
		buttonRefresh.setLabel(this.messageHelper.get("common.ui.pda.refresh"))
				.setName(BUTTON_REFRESH)
				.setHide("y");
		
		// 批量质检
		ButtonComponent buttonBatchCheck = new ButtonComponentHandler().build();
		buttonBatchCheck.setLabel(this.messageHelper.get("smt.msg.0246"))
				.setName(BUTTON_BATCH_CHECK)
				.setHide("y");

		vo.addButtonComponent(buttonPrevious)
				.addButtonComponent(buttonNext)
				.addButtonComponent(buttonBack)
				.addButtonComponent(buttonSelectMo)
				.addButtonComponent(buttonRefresh)
				.addButtonComponent(buttonBatchCheck);
	}
	
	/**
	 * Builds the selected-row block and names the fields that should refresh in place.
	 */
	private InfoComponent createSelectedInfoComponent(DataRow params) {
		InfoComponent selectInfoComponent = new AppendInfosComponentHandler().build();
		selectInfoComponent.setLabel("").setName(SELECTED_INFO_COMPONENT);
		selectInfoComponent
				.addAutoUpdateInfoNames(new String[] {
						"org_code",
						"mo_code",
						"pl_code_t",
						"wp_code_t",
						"dev_code_t",
						"pos_code_t",
						"lpn",
						"remain_qty",
						"check_cause",
						"mtrl_code",
						"mtrl_name",
						"mtrl_desc",
				});
		
		String orgCode = params.getString("org_code");
		// Reads the pending table submitted from the show-table step and uses only its first row.
		DataTable table = params.getObject(TABLE_NAME_SHOW_TO_BE_TRAN_DATA_TABLE, DataTable.class);
		// 取表格中选中的第一行提供给信息组件显示
		DataRow selectedRow = table.get(0);
		// org_code is written onto that row in place, since the table rows have no org_code of
		// their own.
		selectedRow.setObject("org_code", orgCode);
		
		this.createInfoComponent(selectInfoComponent, selectedRow);
		return selectInfoComponent;
	}
	
	/**
	 * When the service finds no batch row for org_code and mn_inc, an empty scanInfo block is
	 * returned.
	 */
	private InfoComponent createLpnInfoComponent(DataRow params) {
		InfoComponent lpnInfoComponent = new AppendInfosComponentHandler().build();
		lpnInfoComponent.setLabel("").setName("scanInfo");
		
		String orgCode = params.getString("org_code");
		long mnInc = params.getLong("mn_inc");
		DataRow lpnInfoRow = this.mesTranMtrlQdService.getBsMnlpnInfoRow(orgCode, mnInc);
		if (null != lpnInfoRow) {
			this.createInfoComponent(lpnInfoComponent, lpnInfoRow);	
		}
		
		return lpnInfoComponent;
	}
	
	/**
	 * Writes labelled values keyed by field name; work point is always added, while plan group,
	 * device, purchase position and check cause are added only when present and non-empty.
	 */
	private void createInfoComponent(InfoComponent infoComponent, DataRow infoRow) {
		infoComponent.addInfo(this.columnNameWith("org_code"), infoRow.getString("org_code"), "org_code");
		infoComponent.addInfo(this.columnNameWith("mo_code"), infoRow.getString("mn_code_t"), "mo_code_t");
		if (infoRow.existsAndNotEmpty("pl_code_t")) {
			infoComponent.addInfo(this.columnNameWith("pl_code_t"), infoRow.getString("pl_code_t"), "pl_code_t");
		}
		infoComponent.addInfo(this.columnNameWith("wp_code_t"), infoRow.getString("wp_code_t"), "wp_code_t");
		if (infoRow.existsAndNotEmpty("dev_code_t")) {
			infoComponent.addInfo(this.columnNameWith("dev_code_t"), infoRow.getString("dev_code_t"), "dev_code_t");
		}
		if (infoRow.existsAndNotEmpty("pos_code_t")) {
			infoComponent.addInfo(this.columnNameWith("pos_code_t"), infoRow.getString("pos_code_t"), "pos_code_t");
		}
		infoComponent.addInfo(this.columnNameWith("lpn"), infoRow.getString("lpn"), "lpn");
		infoComponent.addInfo(this.columnNameWith("remain_qty"), infoRow.getNumeric("remain_qty"), "remain_qty");
		if (infoRow.existsAndNotEmpty("check_cause")) {
			infoComponent.addInfo(this.columnNameWith("check_cause"), infoRow.getString("check_cause"), "check_cause");
		}
		infoComponent.addInfo(this.columnNameWith("mtrl_code"), infoRow.getString("mtrl_code"), "mtrl_code");
		infoComponent.addInfo(this.columnNameWith("mtrl_name"), infoRow.getString("mtrl_name"), "mtrl_name");
		infoComponent.addInfo(this.columnNameWith("mtrl_desc"), infoRow.getString("mtrl_desc"), "mtrl_desc");
	}

	/**
	 * Turns a column code into its display label through messageHelper.getColumn.
	 */
	private String columnNameWith(String column) {
		return this.messageHelper.getColumn(column);
	}
}
