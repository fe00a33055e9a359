/*
 * Runs a handheld (PDA) in-process quality check as a series of screens. Each call to ipqcCheck
 * reads the current and requested next step from params, lets QcClIpQcService validate or save,
 * and writes the next screen's PdaHtmlVo into result. The path runs from the order form
 * (select_wp) to the work-item table (select_wp_table), where a check list cl_code is created if
 * the first selected row lacks one. From there it moves through one cl_check_N screen per
 * inspection project, optionally with LB code scanning in between. The params row is the shared
 * state between steps: helpers write cl_code, check_list, is_che_value, is_mo, is_show_wu and
 * next_check_prj_code, and later steps read them back. Once check_list holds as many items as the
 * check list has projects and ipqc_cl_prj is "y", the check is saved and an end screen is shown.
 */
package com.renvevex.ims.qc.service.pdaview;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClIpQcService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.pda.component.CheckBoxComponent;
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
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Arrays;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds only injected services and a constant; everything tied to one inspection session travels
 * in the params row on each call.
 */
public class QcPdaClIpqcVoService extends BaseService {

	@Autowired
	private QcClIpQcService qcClIpQcService;
	
	@Autowired
	private BsPhasePrmService bsPhasePrmService;
	
	@Autowired
	private ColumnMapHelper columnMapHelper;
	
	/**
	 * Next-step value requested by scan_lb_ok_btn; when the scan_lb step sees it, the flow leaves
	 * LB scanning and goes back to the project screens.
	 */
	private final String CL_CHECK = "cl_check";

	/**
	 * Single entry point for every PDA step. It returns result filled with the next screen, or, on
	 * a ClientConfirmException, a confirm screen built from the exception instead.
	 */
	public DataRow ipqcCheck(final DataRow params, final DataRow result) {
		final String currentStep = PdaUtils.getCurrentStep(params);
		try {
			// 整批合格/不合格
			if ("batch_pass".equals(PdaUtils.getNextStep(params)) || "batch_ng".equals(PdaUtils.getNextStep(params))) {
				if ("batch_pass".equals(PdaUtils.getNextStep(params))) {
					// batch_rs is 1 for whole-batch pass and 2 for whole-batch fail; batchPrjRs
					// reads it to set every project result at once, after which the usual
					// completion check runs.
					params.setInt("batch_rs", 1);
				} else {
					params.setInt("batch_rs", 2);
				}
				// 整批设置检验项目结果
				qcClIpQcService.batchPrjRs(params);
				// 获取检验项目填值VO
				getPdaHtmlVoByStepCheckClNext(params, result);
			} else {
				switch (currentStep) {
				case "start":
					// 初始化界面选择生产订单
					getPdaHtmlVoByStartStep(params, result);
					break;
				// The order form was submitted: validate the chosen order, then show its work
				// items.
				case "select_wp":// 获取生产订单
					qcClIpQcService.checkStepSelectMoCode(params);
					getPdaHtmlVoByStepSelectWpTable(params, result);
					break;
				// A work item was chosen. Only the first row of wp_ipqc_table is used, and
				// resultRow is fetched first because its mtrl_prj_list is copied onto that row
				// when a new check list is created.
				case "select_wp_table": {
					DataRow resultRow = qcClIpQcService.getQcClIpQcTable(params);
					
						// 获取可以检查表格数据
						DataTable wpTable = params.getObject("wp_ipqc_table", DataTable.class);
						// 如果第一次操作 需要做一次IQC检查单号
						DataRow ipqcRow = wpTable.get(0);
						// A row with no cl_code has never been checked, so a check list is created
						// now and its cl_code written into params; otherwise the existing cl_code
						// is reused so every later query hits the same list.
						if (ipqcRow.notExistsOrIsEmpty("cl_code")) {
							// 获取生产订单非停用生成新IQC
							qcClIpQcService.checkStepSelectMoCode(params);
							// 新增iqc检查单
							addIqpcByWpOrMo(params, resultRow);
							// 根据类别取订单数量
							qcClIpQcService.getCurClCodeShowInfo(params);
						} else {
							params.setString("cl_code", ipqcRow.getString("cl_code"));
						}
					
					// Runs only after cl_code is in params, since the first project screen queries
					// projects by org_code and cl_code.
					qcClIpQcService.checkStepSelectWp(params);
					// 前往检查项目
					getPdaHtmlVoByStepCheckCl(params, result);
					break;
				}
				case "scan_lb":
					// scan_lb_ok_btn was pressed: stop scanning and continue with the current or
					// next project, or save if all are done.
					if (CL_CHECK.equals(PdaUtils.getNextStep(params))) {
						// 获取检验项目填值VO
						getPdaHtmlVoByStepCheckClNext(params, result);
						break;
					}
					// 判断lb_code是否为空
					if (params.existsAndNotEmpty("lb_code")) { 
						qcClIpQcService.checkStepScanLb(params);
					}
					// 显示扫描LB界面
					getPdaHtmlVoByStepScanLpnLbFormFirst(params, result);
					break;
				default:
					// Covers the cl_check_N project screens. scan_lb_btn requests next step
					// scan_lb, which opens the LB scan form without checking the current answer.
					if ("scan_lb".equals(PdaUtils.getNextStep(params))) {
						// 显示扫描LB界面
						getPdaHtmlVoByStepScanLpnLbFormFirst(params, result);
						break;
					}
					// 获取下一检验项目
					if (params.notExists("is_che_value") || "n".equals(params.getString("is_che_value"))) {
						qcClIpQcService.checkStepFor(params);
					} else {
						qcClIpQcService.checkVauleStepFor(params);
					}
					// 前往检验项目填值VO
					getPdaHtmlVoByStepCheckClNext(params, result);
					break;
				}
			}
		} catch (ClientConfirmException e) {
			final DataRow catchResultRow = PdaUtils.convertToConfirmVoDefault(e, params, result);

			// Only the confirm named ipqc_cl_prj gets the afterBatchPrjRs hook, with the full
			// params attached as temp data for the follow-up call.
			if (Objects.equals(e.getName(), "ipqc_cl_prj")) {
				PdaHtmlVo vo = PdaUtils.getPdaHtmlVo(catchResultRow);
				vo.getDialogComponent().setAfterDialogFn("afterBatchPrjRs").setTempData(params);
			}
			return catchResultRow;
		}
		return result;
	}

	/**
	 * 到扫描LB页
	 */
	private void getPdaHtmlVoByStepScanLpnLbFormFirst(final DataRow params, final DataRow result) {
		final PdaHtmlVo vo = new PdaHtmlVo();
		// 扫描框
		final InputComponent inputComponent = new TextBoxComponentHandler().build().setFocus("y")
				.setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep");
		inputComponent.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.getColumn("lb_code")))
				.setName("lb_code");
		inputComponent.setRequire("y");
		final String currStep = "scan_lb";
		DataTable checkList = params.getObject("check_list",DataTable.class);
		int checkListSize = checkList.size();
		int index = checkListSize + 1;
		vo.addStep("cl_check_"+index, currStep, currStep, "select_wp_table");
		final FormComponent formComponent = new FormComponentHandler()
				.build().setName("scanForm").setScanForm("y")
				.addComponent(inputComponent);
		vo.setFormComponent(formComponent);
		// Called after addStep because setButtonComponent switches on the step model's current
		// step, here scan_lb, which shows scan_lb_ok_btn.
		setButtonComponent(vo, params);

		lbCodeInfo(vo, params);

		PdaUtils.convertToStepVueJsonObj(result, vo, currStep, params);
	}

	/**
	 * 前端显示已扫描的lb编码
	 * @param vo
	 * @param params
	 */
	public void lbCodeInfo(final PdaHtmlVo vo, final DataRow params) {
		DataTable lbTable = new DataTable();
		// Keeps the empty default when the key is absent or empty, so isNotEmpty below is false
		// and no block is added.
		if(params.existsAndNotEmpty("lb_codes_list")){
			 lbTable = params.getObject("lb_codes_list", DataTable.class);
		}
		if(lbTable.isNotEmpty()){
		final InfoComponent ckInfoComponent = new InfosComponentHandler().build();
		ckInfoComponent.setLabel(messageHelper.get("qc.msg.0465"))
				.setName("lb_info");
		
			for(int i = 0; i < lbTable.size(); i++){
				DataRowImpl lbRow = lbTable.getRows().get(i);
				ckInfoComponent.addInfo(messageHelper.get("column.lb_code") + (i + 1), lbRow.getString("lpn"));
				
			}
			vo.addInfoComponent(ckInfoComponent); 
	}
}
	
	/**
	 * Reads the same service table the flow uses and returns its mo_prod_wp_table under the key
	 * wp_ipqc_table, the name of the selection table component.
	 */
	public DataRow getClIpqcDt(final Params params) {

		// 校验是否存在IQC
		final DataRow resultRow = qcClIpQcService.getQcClIpQcTable(params);
		final DataTable dataTable = resultRow.getObject("mo_prod_wp_table", DataTable.class);
		final DataRow result = DataRowImpl.create();
		result.setObject("wp_ipqc_table", dataTable);
		return result;
	}

	/**
	 * Creates a check list for the first selected row when it has no cl_code, and writes the
	 * cl_code onto both the row and params. It returns the created row, or an empty new row when
	 * the cl_code already existed.
	 */
	public DataRow addIqpcByWpOrMo(final DataRow params, DataRow resultRow) {

		final Integer sp0002 = bsPhasePrmService.getInt(
		         params.getString("org_code"),
		         params.getString("phase_code"),
		         "qcsp0002", true);
		
		DataRow addClRow = DataRowImpl.create();
		
		final DataTable selectCheckDtTable = params.getObject("wp_ipqc_table", DataTable.class);
		final DataRow ipqcRow = selectCheckDtTable.get(0);
		// Copies org_code and mo_code from params into the row, so the creation call gets them
		// even if the table row lacks them.
		BsUtils.setColumnCodeAndValueFromRow(ipqcRow, params, "org_code", "mo_code");
		//存储批检项目
		ipqcRow.setObject("mtrl_prj_list",resultRow.getObject("mtrl_prj_list"));
		// 判断cl_code 是否存在，不存在才会新增
		if (ipqcRow.notExistsOrIsEmpty("cl_code")) {
			// 变量生产订单或工艺路线检查类型
			if (sp0002 == 1) {// 订单检查
				ipqcRow.setObject("op_type", 1);
			} else {// 工艺路线检查
				ipqcRow.setObject("op_type", 2);
			}
			addClRow = qcClIpQcService.addIqpcByWpOrMo(ipqcRow);
			ipqcRow.setString("cl_code", addClRow.getString("cl_code"));
			params.setString("cl_code", addClRow.getString("cl_code"));
		} else {
			params.setString("cl_code", ipqcRow.getString("cl_code"));
		}
		return addClRow;
	}

	/**
	 * Prepares and shows the screen for the next unanswered project. Answered items live in
	 * check_list; on the first screen it is absent and is replaced with an empty table, so later
	 * size() calls have a table to work on.
	 */
	private void getPdaHtmlVoByStepCheckCl(final DataRow params, final DataRow result) {
		final DataRow qcPrjParams = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(qcPrjParams, params, "org_code", "cl_code");
		qcClIpQcService.getQcClPrjTable(qcPrjParams);
		DataTable checkLists = new DataTable();
		if (params.exists("check_list")) {
			checkLists = params.getObject("check_list", DataTable.class);
			
			// cl_rs is 2 if any answered item has spl_item_rs 2, else 1; e.g. results [1, 2, 1]
			// give 2 and [1, 1] give 1.
			boolean isNg = checkLists.stream().anyMatch(d -> d.getInt("spl_item_rs") == 2);
			final int clRs = isNg ? 2 : 1;
			//整单结果值
			params.setObject("cl_rs", clRs);
		}
		params.setObject("check_list", checkLists);
		// 获取当前检验项目获取下一检验项目，提示用户是扫描填入还是实际填入：
		final DataRow nextPrjRow = qcClIpQcService.getNextPrjRow(params);
		params.setString("next_check_prj_code", nextPrjRow.getString("spl_prj_code"));
		// The project's val_src_type picks the screen: 1 gets a pass/fail pick list, any other
		// value gets a numeric entry form.
		if (nextPrjRow.getInt("val_src_type") == 1) {
			this.getScanNameResultForm(params, result, nextPrjRow.getString("spl_prj_name"));
		} else {
			this.getCheckValueForm(params, result, nextPrjRow.getString("spl_prj_name"));
		}
	}

	
	/**
	 * Decides between another project screen and completion. It counts the check list's projects
	 * from the service against answered items, e.g. 5 projects and 3 answered shows the next
	 * project. When all are answered but ipqc_cl_prj is not "y", it leaves result untouched.
	 */
	private void getPdaHtmlVoByStepCheckClNext(final DataRow params, final DataRow result) {
		// 校验是否全部项目都已检验
		final DataRow qcPrjParams = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(qcPrjParams, params, "org_code", "cl_code");
		final DataTable dsMtrlChkItem = qcClIpQcService.getQcClPrjTable(qcPrjParams);
		
		// check_list must already be in params here; every path reaching this point runs after
		// getPdaHtmlVoByStepCheckCl has stored it at least once, or after a client resubmission
		// that carries it.
		DataTable checkLists = params.getObject("check_list", DataTable.class);
		if (checkLists.size() < dsMtrlChkItem.size()) { // 比检查项目数量要小.继续下一项吧
			getPdaHtmlVoByStepCheckCl(params, result);
		} else {// 检验创建完毕调用交易
			if (params.existsAndNotEmpty("ipqc_cl_prj") && "y".equals(params.getString("ipqc_cl_prj"))) {
				qcClIpQcService.checkBeforeSave(params);
				qcClIpQcService.save(params);
				getPdaHtmlVoByStepCheckEnd(params, result);
			}
		}
	}

	// 默认选择时
	private void getPdaHtmlVoByStartStep(final DataRow params, final DataRow result) {
		// Order form: org_code defaults to the user's default org, pl_code is the only optional
		// field, and the rest are required before select_wp can validate.
		final FormComponent formComponent = new FormComponentHandler()
				.build()
				.setLabel("")
				.setName("pdaform")
				.addComponent(
						new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code"))
								.setName("org_code").setDefaultValue(authorityHelper.getDefOrgCode("select"))
								.setSelectorCode("ims_org").setRequire("y"))
				
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.phase_code"))
						.setName("phase_code").setSelectorCode("bs_phase").setRequire("y"))
				
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.pl_code"))
						.setName("pl_code").setSelectorCode("bs_pl").setRequire("n"))
				
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.mo_code"))
						.setName("mo_code").setSelectorCode("bs_mo").setRequire("y"));

		final PdaHtmlVo vo = new PdaHtmlVo();
		final String currentStep = "select_wp";
		final String nextStep = "select_wp_table";
		// select_wp is current, last and return step, and select_wp_table is next, so this form is
		// the root of the flow.
		vo.addStep(currentStep, currentStep, nextStep, currentStep);
		vo.setFormComponent(formComponent);
		setButtonComponent(vo, params);

		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

	}

	/**
	 * Builds the work-item table. Whether checking is at order level (qcsp0002 == 1) and whether
	 * the order's cal_res_type is 2 are both stored in params as "y"/"n", because
	 * commonInfoComponent later reads is_mo and is_show_wu to choose which header lines to show.
	 */
	private void getPdaHtmlVoByStepSelectWpTable(final DataRow params, final DataRow result) {
		final Integer sp0002 = bsPhasePrmService.getInt(
		         params.getString("org_code"),
		         params.getString("phase_code"),
		         "qcsp0002", true);
		
		final boolean isMo = sp0002 == 1;
		// 判断是否为生产工单级别IQC 或者工艺路线级别
		final DataRow comParams = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(comParams, params, "org_code", "mo_code");
		// Loads the bs_mo row for org_code and mo_code; its cal_res_type decides isShowWu.
		final DataRow bsMoRow = checkHelper.checkData("bs_mo", comParams, 1l);
		// 获取订单类型
		final boolean isShowWu = 2 == bsMoRow.getInt("cal_res_type");

		params.setObject("is_mo", isMo ? "y" : "n");
		params.setObject("is_show_wu", isShowWu ? "y" : "n");

		final TableComponent checkDtTable = new TableComponentHandler().build()
				.setName("wp_ipqc_table").setLabel(messageHelper.get("qc.msg.0224")).addColModel("global_id", "y", null, null) // 执行ID
				.addColModel("ipqc_type", "n", null, null) // IQC类别
				.addColModel("mtrl_code", "n", null, null, messageHelper.getColumn("prod_code")) // 产品编码
				.addColModel("wp_code", isMo ? "y" : "n", null, null) // 生产工单编码
				.addColModel("wp_name", isMo ? "y" : "n", null, null) // 生产工单名称
				.addColModel("tb_date", "n", null, null) // 投产日期
				.addColModel("ol_hpart", "n", null, null) // 合格数量
				.addColModel("ol_qpart", "n", null, null) // 待检数量
				.addColModel("ol_count", "n", null, null) // 总数量
				.addColModel("cl_code", "n", null, null) // 最后检验单
				.addColModel("ipqc_dpart", "n", null, null) // 不合格数量
				.addColModel("ipqc_tqty", "n", null, null) // 已检数量
				.addColModel("mo_code", "n", null, null) // 生产订单
				.addColModel("pl_code", "n", null, null) // 工艺路线
				.addColModel("pl_name", "n", null, null) // 工艺路线名称
				.addColModel("wu_code", (isMo && !isShowWu) ? "y" : "n", null, null)
				// 工序
				.addColModel("wu_name", (isMo && !isShowWu) ? "y" : "n", null, null) // 工序名称
				.addColModel("p_qty", "n", null, null) // 计划数量
				.addColModel("t_time", "y", null, null) // 开始生产时间
				.addColModel("t_time_str", "n", null, null, messageHelper.getColumn("t_time")) // 开始生产时间
				.addColModel("t_qty", "n", null, null).setUrl("qc/qcIpqc/getClIpqcDt");

		final PdaHtmlVo vo = new PdaHtmlVo();
		final String currentStep = "select_wp_table";
		final String nextStep = "cl_check";
		final String lastStep = PdaUtils.getLastStep(params);
		// The last step comes from the request, so going back returns to whichever step led here.
		vo.addStep(lastStep, currentStep, nextStep, currentStep);
		vo.addTableComponent(checkDtTable);
		setButtonComponent(vo, params);

		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

	}

	/**
	 * 设置按钮组件
	 */
	private void setButtonComponent(final PdaHtmlVo vo, final DataRow params) {
		final String currentStep = vo.getStepModel().getCurrentStep();
		switch (currentStep) {
		case "select_wp": // 当前步为select_wp时，添加全部按钮
			// 通用按钮
			vo.addButtonComponent(new ButtonComponentHandler().build()
					.setLabel(messageHelper.get("qc.msg.0454"))
					.setName("select_wp")
					.setHide("y")
					.setTrigger("click")
					.setAfterToolBtnFn("skipToStep").setSkipToStep("select_wp"))
				.addButtonComponent(new ButtonComponentHandler().build()
					.setLabel(messageHelper.get("common.ui.pda.laststep"))
					.setName("lastButton")
					.setHide("y"))
				.addButtonComponent(new ButtonComponentHandler().build()
					.setLabel(messageHelper.get("common.ui.pda.return"))
					.setName("returnButton")
					.setHide("y"))
				.addButtonComponent(new ButtonComponentHandler().build()
					.setLabel(messageHelper.get("common.ui.pda.nextstep"))
					.setName("nextButton")
					.setHide("n"))
				.addButtonComponent(new ButtonComponentHandler().build()
					.setLabel(messageHelper.get("qc.msg.0455"))
					.setName("check_btn")
					.setHide("y")
					.setTrigger("click")
					.setAfterToolBtnFn("submitNextStep"))
				.addButtonComponent(new ButtonComponentHandler().build()
					.setLabel(messageHelper.get("common.ui.button.ok"))
					.setName("cacheConfirmButton")
					.setHide("y"))
				.addButtonComponent(new ButtonComponentHandler().build()
					.setLabel(messageHelper.get("common.ui.pda.refresh"))
					.setName("refreshButton")
					.setHide("y"))
				.addButtonComponent(new ButtonComponentHandler().build()
					.setLabel(messageHelper.get("qc.msg.0059"))
					.setName("batch_pass")
					.setHide("y")
					.setTrigger("click")
					.setAfterToolBtnFn("submitNextStep").setSkipToStep("batch_pass"))
				.addButtonComponent(new ButtonComponentHandler().build()
					.setLabel(messageHelper.get("qc.msg.0060"))
					.setName("batch_ng")
					.setHide("y")
					.setTrigger("click")
					.setAfterToolBtnFn("submitNextStep").setSkipToStep("batch_ng"))
				.addButtonComponent(new ButtonComponentHandler().build()
					.setLabel(messageHelper.get("qc.msg.0461"))
					.setName("scan_lb_btn")
					.setHide("y")
					.setTrigger("click")
					.setAfterToolBtnFn("submitNextStep").setSkipToStep("scan_lb"))
				.addButtonComponent(new ButtonComponentHandler().build()
					.setLabel(messageHelper.get("qc.msg.0462"))
					.setName("scan_lb_ok_btn")
					.setHide("y")
					.setTrigger("click")
					.setAfterToolBtnFn("submitNextStep").setSkipToStep(CL_CHECK));
			break;
		case "select_wp_table":
			vo.addShowButtonComponent("refreshButton", "select_wp", "check_btn");
			break;
		case "scan_lb":
			vo.addShowButtonComponent("scan_lb_ok_btn");
			break;
		default:
			break;
		}
	}

	/**
	 * 生成扫描.
	 */
	private void getScanNameResultForm(final DataRow params, final DataRow result, final String msgValue) {
		// 设置扫描检查结果填写
		params.setString("is_che_value", "n");
		final CheckBoxComponent checkBoxComponent = new ComboxComponentHandler().build()
				.setValueType("n").setLabel(messageHelper.getAsFormat("mes.msg.0424", msgValue)).setName("spl_item_rs");
		checkBoxComponent.addParams(1,
				messageHelper.get("spl_item_rs.1"));
		checkBoxComponent.addParams(2,
				messageHelper.get("spl_item_rs.2"));

		final FormComponent formComponent = new FormComponentHandler().build()
				.setName("checkInForm").setScanForm("n")
				.addComponent(checkBoxComponent.setRequire("y"));
		formComponent.addComponent(new FileComponentHandler().build().setLabel(messageHelper.get("common.ui.atts"))
				.setName("ims_atts").setRequire("n"));

		final PdaHtmlVo vo = new PdaHtmlVo();
		vo.setFormComponent(formComponent);

		commonInfoComponent(params, result, vo,"select");
	}

	/**
	 * Numeric entry screen. is_che_value "y" routes the next answer to checkVauleStepFor, and
	 * Enter submits straight to the next step.
	 */
	private void getCheckValueForm(final DataRow params, final DataRow result, final String msgValue) {
		params.setString("is_che_value", "y");
		final FormComponent formComponent = new FormComponentHandler().build();
		formComponent.setName("checkSelectForm");
		formComponent.setScanForm("n");
		InputComponent scanInput = new NumberComponentHandler().build()
				.setBaseDataOverride("number", messageHelper.getAsFormat("mes.msg.0426", msgValue), "qc_value").setRequire("y")
				.setFocus("y").setTriggerOverride("enter").setAfterToolBtnFnOverride("submitNextStep");
		scanInput.setKeyBoard("y");
		formComponent.addComponent(scanInput);
		formComponent.addComponent(new FileComponentHandler().build().setLabel(messageHelper.get("common.ui.atts"))
				.setName("ims_atts").setRequire("n"));
		final PdaHtmlVo vo = new PdaHtmlVo();
		vo.setFormComponent(formComponent);

		// Type "in" makes commonInfoComponent leave out the next/confirm buttons, because Enter
		// already submits this form.
		commonInfoComponent(params, result, vo,"in");
	}

	/**
	 * Completes a project screen. It adds header info, the project to answer, earlier answers and
	 * LB codes, then sets step ids and buttons, converts the screen into result and attaches a
	 * cache refresh for the first selected table row. check_list must be in params.
	 */
	private void commonInfoComponent(DataRow params, DataRow result, PdaHtmlVo vo, String type) {
		final InfoComponent infoComponent = new InfosComponentHandler().build();
		final DataTable clPrjTable = qcClIpQcService.getQcClPrjTable(params);
		final DataTable checkList = params.getObject("check_list", DataTable.class);
		int checkListSize = checkList.size();
		int index = checkListSize + 1;
		// The order and work-item header is shown only on the first project screen, when nothing
		// has been answered yet.
		if (checkListSize == 0) {
			infoComponent.setLabel("").setName("scanInfo")
					// 先放第一行信息
					.addInfo(messageHelper.getColumn("org_code"), params.getString("org_code"), "org_code")
					.addInfo(messageHelper.getColumn("mtrl_code"), params.getString("mtrl_code"), "mtrl_code")
					.addInfo(messageHelper.getColumn("mtrl_name"), params.getString("mtrl_name"), "mtrl_name")
					.addInfo(messageHelper.getColumn("cl_code"), params.getString("cl_code"), "cl_code")
					.addInfo(messageHelper.getColumn("mo_code"), params.getString("mo_code"));
			// 非订单级别时显示工单信息
			if (params.existsAndNotEmpty("is_mo") && "n".equals(params.getString("is_mo"))) {
				final DataTable selectCheckDtTable = params.getObject("wp_ipqc_table", DataTable.class);
				final DataRow ipqcRow = selectCheckDtTable.get(0);
				infoComponent.addInfo(messageHelper.getColumn("wp_code"), ipqcRow.getString("wp_code"));
				infoComponent.addInfo(messageHelper.getColumn("wp_name"), ipqcRow.getString("wp_name"));

				if (params.existsAndNotEmpty("is_show_wu") && "y".equals(params.getString("is_show_wu"))) {
					infoComponent.addInfo(messageHelper.getColumn("wu_code"), ipqcRow.getString("wu_code"));
					infoComponent.addInfo(messageHelper.getColumn("wu_name"), ipqcRow.getString("wu_name"));
				}
			}
		}

		final DataRow djPrjRow = qcClIpQcService.getNextPrjRow(params);
		infoComponent.appendScanInfo(messageHelper.getColumn("spl_prj_code"), djPrjRow.getString("spl_prj_code"),"spl_prj_code");
		infoComponent.appendScanInfo(messageHelper.getColumn("spl_prj_name"), djPrjRow.getString("spl_prj_name"),"spl_prj_name");
		infoComponent.addInfo(messageHelper.get("column.val_src_type"),columnMapHelper.getColumnValueName("val_src_type", djPrjRow.getString("val_src_type")),"val_src_type");
		// 有检验标准时追加显示
		if (djPrjRow.existsAndNotEmpty("spl_std")) {
			infoComponent.appendScanInfo(messageHelper.get("column.spl_std"), djPrjRow.getString("spl_std"),"spl_std");
		}
		vo.addInfoComponent(infoComponent);

		// 已检验项目
		if (checkList.isNotEmpty()) {
			final InfoComponent ckInfoComponent = new AppendInfosComponentHandler().build();
			// 检验项目
			ckInfoComponent.setLabel(messageHelper.get("qc.msg.0233")).setName("defineInfo");

			for (int i = 0; i < checkList.size(); i++) {
				DataRow x = checkList.get(i);
				
				ckInfoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.getColumn("spl_prj_code"), 
						x.getString("spl_prj_code"), "spl_prj_code_"+i));
						
				ckInfoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.getColumn("spl_prj_name"), 
						x.getString("spl_prj_name"), "spl_prj_name_"+i));
				
				ckInfoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("column.val_src_type"), 
						columnMapHelper.getColumnValueName("val_src_type", x.getString("val_src_type")), "val_src_type_"+i));
				
				// Every answered item lists its code, name and value source. The standard appears
				// only if present, the typed qc_value only when val_src_type is 2, and a separator
				// line only when more than one item was answered.
				if (x.existsAndNotEmpty("val_src_type") && x.existsAndNotEmpty("spl_std")) {
					ckInfoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("column.spl_std"), 
							x.getString("spl_std"), "spl_std_"+i));
				}
				int srcType = Integer.parseInt(x.getString("val_src_type"));
				if (2 == srcType) {
					// 录入值
					ckInfoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.getColumn("qc_value"), 
							x.getString("qc_value"), "qc_value_"+i));
				}
				// 检验结果
				ckInfoComponent.addInfo(new InfoComponent.InfoEntity(messageHelper.get("column.spl_item_rs"), 
						columnMapHelper.getColumnValueName("spl_item_rs",x.getString("spl_item_rs")), "spl_item_rs_"+i));
				if (checkList.size() > 1) {
					ckInfoComponent.addInfo(new InfoComponent.InfoEntity("", "------------", "empty_"+i));
				}
			}
			vo.addInfoComponent(ckInfoComponent);
		}

		// Step ids follow the answered count: with 0 answered the current step is cl_check_1 and
		// back goes to select_wp_table; with 2 answered the current step is cl_check_3 and back
		// goes to cl_check_2.
		String lastStep = 1==index?"select_wp_table":"cl_check_"+(index-1);
		String currentStep = "cl_check_"+index;
		String returnStep = "select_wp_table";
		vo.addStep(lastStep,currentStep,currentStep,returnStep);
		// 前端显示扫码的lb信息
		lbCodeInfo(vo, params);
		if ("in".equals(type)) {
			if(checkListSize == 0){
				vo.addShowButtonComponent("returnButton","batch_pass","batch_ng","scan_lb_btn");
			}else{
				vo.addShowButtonComponent("lastButton","returnButton","batch_pass","batch_ng","scan_lb_btn");
			}

		} else {
			// 最后一项时显示确认按钮，否则显示下一步按钮
			boolean isLast = clPrjTable.size() - checkListSize == 1;
			String btn = isLast?"cacheConfirmButton":"nextButton";
			if(checkListSize == 0){
				vo.addShowButtonComponent(btn,"returnButton","batch_pass","batch_ng","scan_lb_btn");
			}else{
				vo.addShowButtonComponent("lastButton", btn, "returnButton","batch_pass","batch_ng","scan_lb_btn");
			}
			
		}
		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);

		// 刷新缓存
		// 获取IQC检验单的从表数据
		final DataRow resultRow = qcClIpQcService.getQcClIpQcTable(params);
		DataTable ipqcTable = resultRow.getObject("mo_prod_wp_table", DataTable.class);
		// 没有未检验的数据时
		if (ipqcTable.isEmpty()) {
			// 校验检验单状态
			final DataRow clParams = DataRowImpl.create();
			clParams.setObject("_stat_values_in_cl_stat",
					Arrays.asList(new Integer[] { 1, 2 }));
			BsUtils.setColumnCodeAndValueFromRow(clParams, params, "cl_code", "org_code");
			checkHelper.checkData("qc_cl", clParams, 33L);

		}

		final DataTable selectTable = params.getObject("wp_ipqc_table", DataTable.class);
		final DataRow selectRow = selectTable.get(0);
		// 刷新缓存
		PdaUtils.setUpdateCacheComponent(params, "wp_ipqc_table" ,false,selectRow,
				new String[] { "global_id", "ol_count", "cl_code" }, ipqcTable, vo);

	}

	/**
	 * End screen after saving: success dialog, saved check list summary, and a return step of
	 * select_wp_table.
	 */
	private void getPdaHtmlVoByStepCheckEnd(final DataRow params, final DataRow result) {
		final PdaHtmlVo vo = new PdaHtmlVo();
		// 获得当前步
		final String currentStep = PdaUtils.getCurrentStep(params);
		String returnStep = "select_wp_table";
		// 设置成功弹框组件
		setSuccessDialogComponent(params, returnStep, vo);

		// 历史信息
		setHistoryInfoComponent(params, vo);

		vo.addStep(PdaUtils.getCurrentStep(params), currentStep, returnStep, returnStep);

		PdaUtils.convertToStepVueJsonObj(result, vo, currentStep, params);
	}

	/**
	 * The currentStep parameter receives the return step. A simple success tip is shown, but if
	 * the order has no rows left to check, a dialog replaces it that skips to select_wp and clears
	 * mo_code, pl_code and phase_code so a new order can be chosen.
	 */
	private void setSuccessDialogComponent(DataRow params, String currentStep, PdaHtmlVo vo) {
		vo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep")
				.setSkipToStep(currentStep));

		final DataRow resultRow = qcClIpQcService.getQcClIpQcTable(params);
		final DataTable dJcheckTable = resultRow.getObject("mo_prod_wp_table", DataTable.class);
		if (dJcheckTable.isEmpty()) {
			// 生产订单已全部检验，提示并返回选择订单
			String nextCurrent = "select_wp";
			vo.setDialogComponent(new DialogComponentHandler().build()
					.setMessage(messageHelper.getAsFormat("qc.msg.0230", params.getString("mo_code")))
					.setAfterToolBtnFn("skipToStep").setSkipToStep(nextCurrent)
					.addClearComponent("mo_code", "pl_code", "phase_code"));
		}
	}

	/**
	 * Reads the saved qc_cl row for cl_code and org_code and shows its status and overall result
	 * as display names, with org and material taken from params.
	 */
	private void setHistoryInfoComponent(DataRow params, PdaHtmlVo vo) {
		// 历史更新记录
		final DataRow qcClParams = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(qcClParams, params, "cl_code");
		qcClParams.setObject("org_code", params.getObject("org_code"));
		final DataRow qcClRow = checkHelper.checkData("qc_cl", qcClParams, 1L);
		final InfoComponent historyInfoComponent = new InfosComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))
				.setName("historyInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
				.addInfo(messageHelper.get("column.mtrl_code"), params.getString("mtrl_code"), "mtrl_code")
				.addInfo(messageHelper.get("column.mtrl_name"), params.getString("mtrl_name"), "mtrl_name")
				.addInfo(messageHelper.get("column.cl_code"), qcClRow.getString("cl_code"), "cl_code")
				.addInfo(messageHelper.get("column.cl_stat"), columnMapHelper.getColumnValueName("cl_stat", qcClRow.getInt("cl_stat")), "cl_stat")
				.addInfo(messageHelper.get("column.cl_rs"), columnMapHelper.getColumnValueName("cl_rs", qcClRow.getInt("cl_rs")), "cl_rs")
				.addInfo(messageHelper.get("column.mo_code"), qcClRow.getString("mo_code"));
		vo.addInfoComponent(historyInfoComponent); 
		
	}

}
