/*
 * Builds the screens for a handheld, step-by-step workflow that issues spare parts against an
 * outbound bill. A dispatcher picks a builder by the current step name. The start screen is a form
 * to choose organization and bill, followed by a table of the bill's detail rows loaded from a
 * URL, then a scan form for the chosen row with a stock recommendation. The last step validates
 * and records the scanned spare and shows a result dialog. Each builder fills a fresh PdaHtmlVo
 * with components and step names, then PdaUtils.convertToStepVueJsonObj writes it into the result
 * row; values such as org_code, audit_code and smd_dt_table reach later steps through params.
 */
package com.renvevex.ims.eam.service.pdaview;

import com.renvevex.ims.common.service.eam.sparemanage.EamSpareOutBillService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.component.ButtonComponent;
import com.renvevex.ims.fa.core.pda.component.CacheComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.TableComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.AppendInfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ButtonComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TableComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Screen builder for the spare-part outbound bill flow on the handheld; it is stateless apart from
 * the two injected helpers, so each request is built from its params alone.
 */
public class EamPdaSpareOutBillIdVoService extends BaseService {

	@Autowired
	private ColumnMapHelper columnMapHelper;
	@Autowired
	private EamSpareOutBillService eamSpareOutBillService;

	/**
	 * Routes on the step name from PdaUtils.getCurrentStep and returns the same result row it was
	 * given; a step name matching no case leaves result untouched.
	 */
	public DataRow getPdaHtmlVoByStepSpareOutBillId(DataRow params, DataRow result) {
		String curentStep = PdaUtils.getCurrentStep(params);
		switch (curentStep) {
		case "start":
			this.getPdaHtmlVoByStartStep(params, result);
			break;
		case "select_org_code":
			this.getPdaHtmlVoByStepDetailed(params, result);
			break;
		case "select_smd_dt_detail":
			this.getPdaHtmlVoByStepForm(params, result);
			break;
		case "scanning_spare":
			// 验证备件数据是否合法
			eamSpareOutBillService.checkSpareCode(params);
			// Validation runs before the insert, so if checkSpareCode rejects the code by
			// throwing, no issue is recorded and no result screen is built.
			eamSpareOutBillService.insertSpareIssue(params);
			this.getPdaHtmlVoByStepEnd(params, result);
			break;
		}
		return result;
	}

	/**
	 * Result screen after a scan: it always shows the values just submitted as a last-operation
	 * block, then either ends the bill or stays on scanning.
	 */
	private void getPdaHtmlVoByStepEnd(DataRow params, DataRow result) {
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		// 添加上次操作组件
		InfoComponent historyInfoComponent = new InfosComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo")).setName("historyInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"))
				.addInfo(messageHelper.get("column.audit_code"), params.getString("audit_code"))
				.addInfo(messageHelper.get("column.spare_code"), params.getString("spare_code"))
				.addInfo(messageHelper.get("column.store_code"), params.getString("store_code"))
				.addInfo(messageHelper.get("column.storeloc_code"), params.getString("storeloc_code"))
				.addInfo(messageHelper.get("column.smd_code"), params.getString("smd_code"))
				.addInfo(messageHelper.get("column.smd_name"), params.getString("smd_name"));
		pdaHtmlVo.addInfoComponent(historyInfoComponent);

		String nextAndForwardStep = "";
		// 入库完成
		if ("y".equals(params.getString("is_warehousing_done"))) {
			List<String> clearsList = new ArrayList<String>();
			clearsList.add("audit_code");// 清理该字段
			nextAndForwardStep = "select_org_code";
			pdaHtmlVo.addStep(nextAndForwardStep, nextAndForwardStep, nextAndForwardStep, nextAndForwardStep);
			pdaHtmlVo.setDialogComponent(
					new ScanTipComponentHandler().build().setTag("scanTip")
							.setMessage(messageHelper.getAsFormat("eam.msg.0149", params.getString("audit_code")))
							.setAfterToolBtnFn("skipToStep").setSkipToStep("select_org_code").setClears(clearsList)
							.setCloseTime(2000));
		} else {
			nextAndForwardStep = "scanning_spare";
			// All four step slots are scanning_spare, so the next enter press scans again on the
			// same screen.
			pdaHtmlVo.addStep(nextAndForwardStep, nextAndForwardStep, nextAndForwardStep, nextAndForwardStep);
			pdaHtmlVo.setDialogComponent(new ScanTipComponentHandler().build().setTag("scanTip")
					.setMessage(messageHelper.get("common.ui.pda.operatesuccess")).setAfterToolBtnFn("skipToStep")
					.setSkipToStep("scanning_spare").setCloseTime(2000));
			// 更新缓存组件
			setUpdateCacheComponent(params, pdaHtmlVo);
		}
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, nextAndForwardStep, params);
	}

	/**
	 * Refreshes the scan screen after one issue: it takes the first posted detail row as the
	 * selected one and reloads the bill's detail list from the service. If the reloaded list is
	 * empty it returns early, so the screen keeps only the history block and dialog.
	 */
	private void setUpdateCacheComponent(DataRow params, PdaHtmlVo pdaHtmlVo) {
		DataTable dataTable = params.getObject("smd_dt_table", DataTable.class);
		// Assumes smd_dt_table is present and has at least one row; it was set when the user chose
		// a detail in the table step.
		DataRow dtRow = dataTable.get(0);
		DataRow smdDtOutList = eamSpareOutBillService.getSmdDtOutList(params);
		DataTable smdDtTable = smdDtOutList.getObject("smd_dt_table", DataTable.class);
		if (smdDtTable.isEmpty()) {
			return;
		}
		// Rows are matched between the posted row and the reloaded table on the seq column alone.
		String[] compareColumns = new String[] { "seq" };
		PdaUtils.setUpdateCacheComponent(params, "smd_dt_table", true, dtRow, compareColumns, smdDtTable, pdaHtmlVo);
		// Reads the selected row back from the cache component that
		// PdaUtils.setUpdateCacheComponent placed on pdaHtmlVo, so it must run after that call.
		DataRow dtTable = pdaHtmlVo.getCacheComponent().getSelectRow();
		BigDecimal qty = dtTable.getNumeric("qty");
		BigDecimal cmp_qty = dtTable.getNumeric("cmp_qty");
		BigDecimal uncmp_qty = dtTable.getNumeric("uncmp_qty");
		// 更新信息组件
		InfoComponent updateInfoComponent = new AppendInfosComponentHandler().build().setLabel("").setName("scanInfo")
				.addInfo(messageHelper.get("column.smd_code"), dtTable.getString("smd_code"), "smdCode")
				.addInfo(messageHelper.get("column.store_code"), dtTable.getString("store_code"), "storeCode")
				.addInfo(messageHelper.get("column.qty"), qty, "qty").addInfo(messageHelper.get("eam.msg.0063"),
						messageHelper.getAsFormat("wms.msg.0032", cmp_qty, uncmp_qty), "cmpQtyAndUnCmpQty")
				.addInfo(messageHelper.get("column.smd_name"), dtTable.getString("smd_name"), "smdName")
				.addInfo(messageHelper.get("column.smd_type"),
						columnMapHelper.getColumnValueName("smd_type", dtTable.getString("smd_type")), "smdType");
		pdaHtmlVo.addInfoComponent(updateInfoComponent);

		// 推荐信息
		InfoComponent scanRecInfoComponent = new AppendInfosComponentHandler().build();
		scanRecInfoComponent.setBaseData(messageHelper.get("common.ui.pda.recommendinfo"), "recInfo");
		// With no recommendation the recommendCode entry is still added with a null value, so that
		// key is sent empty rather than left out.
		if (dtTable.getString("recommend_info_bool").equals("n")) {
			scanRecInfoComponent.addInfo(null, messageHelper.get("wms.msg.0462"), "recommendInfo");
			scanRecInfoComponent.addInfo(null, (String)null, "recommendCode");
		} else {
			scanRecInfoComponent.addInfo(messageHelper.get("eam.msg.0154"), dtTable.getString("recommend_info"),
					"recommendInfo");
			scanRecInfoComponent.addInfo(messageHelper.get("column.spare_code"), dtTable.getString("recommend_code"),
					"recommendCode");
		}

		pdaHtmlVo.addInfoComponent(scanRecInfoComponent);

		// 标记更新信息和表格
		CacheComponent cacheComponent = new CacheComponent();
		cacheComponent.setUpdateInfos("y");
		cacheComponent.setUpdateTable("y");
		// Replaces the cache component with one carrying only the two update flags, which tell the
		// client to refresh both the info blocks and the table.
		pdaHtmlVo.setCacheComponent(cacheComponent);
	}

	// 扫描表单
	private void getPdaHtmlVoByStepForm(DataRow params, DataRow result) {
		// A single scan text box with focus; pressing enter submits straight to the next step, so
		// no button press is needed per scan.
		FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("warehousingForm")
				.setScanForm("y")
				.addComponent(new TextBoxComponentHandler().build()
						.setLabel(
								messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("column.spare_code")))
						.setName("spare_code").setFocus("y").setTriggerOverride("enter")
						.setAfterToolBtnFnOverride("submitNextStep"));

		DataTable smdDtTable = params.getObject("smd_dt_table", DataTable.class);
		// Stops with message eam.msg.0078 when no detail row was selected, before the first row is
		// read below.
		BusinessAssertion.isFalse(smdDtTable.isEmpty(), messageHelper.getAsFormat("eam.msg.0078"));
		DataRow dtTable = smdDtTable.get(0);
		// 推荐出库信息
		eamSpareOutBillService.getRecommendInfo(dtTable);
		// 物料信息
		BigDecimal qty = dtTable.getNumeric("qty");
		BigDecimal cmp_qty = dtTable.getNumeric("cmp_qty");
		BigDecimal uncmp_qty = dtTable.getNumeric("uncmp_qty");
		InfoComponent scanInfoComponent = new InfosComponentHandler().build().setLabel("").setName("scanInfo")
				.addInfo(messageHelper.get("column.org_code"), params.getString("org_code"), "org_code")
				.addInfo(messageHelper.get("column.audit_code"), params.getString("audit_code"), "auditCode")
				.addInfo(messageHelper.get("column.smd_code"), dtTable.getString("smd_code"), "smdCode")
				.addInfo(messageHelper.get("column.store_code"), dtTable.getString("store_code"), "storeCode")
				.addInfo(messageHelper.get("column.qty"), qty, "qty").addInfo(messageHelper.get("eam.msg.0063"),
						messageHelper.getAsFormat("wms.msg.0032", cmp_qty, uncmp_qty), "cmpQtyAndUnCmpQty")
				.addInfo(messageHelper.get("column.smd_name"), dtTable.getString("smd_name"), "smdName")
				.addInfo(messageHelper.get("column.smd_type"),
						columnMapHelper.getColumnValueName("smd_type", dtTable.getString("smd_type")), "smdType");

		InfoComponent scanRecInfoComponent = new InfosComponentHandler().build();
		scanRecInfoComponent.setBaseData(messageHelper.get("common.ui.pda.recommendinfo"), "recInfo");
		// Unlike the refresh path, the no-recommendation case here adds no recommendCode entry at
		// all.
		if (dtTable.getString("recommend_info_bool").equals("n")) {
			scanRecInfoComponent.addInfo(null, messageHelper.get("wms.msg.0462"), "recommendInfo");
		} else {
			scanRecInfoComponent.addInfo(messageHelper.get("eam.msg.0154"), dtTable.getString("recommend_info"),
					"recommendInfo");
			scanRecInfoComponent.addInfo(messageHelper.get("column.spare_code"), dtTable.getString("recommend_code"),
					"recommendCode");
		}
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		String nextAndForwardStep = "scanning_spare";
		String returnStep = "select_smd_dt_detail";
		// Forward steps go to scanning_spare while the return step goes back to
		// select_smd_dt_detail, letting the user pick another detail row.
		pdaHtmlVo.addStep(nextAndForwardStep, nextAndForwardStep, nextAndForwardStep, returnStep);
		pdaHtmlVo.setFormComponent(formComponent);
		pdaHtmlVo.addInfoComponent(scanInfoComponent);
		pdaHtmlVo.addInfoComponent(scanRecInfoComponent);
		// Shows only the return and skip buttons, which the start step registered hidden.
		pdaHtmlVo.addShowButtonComponent("returnButton", "skipButton");
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, nextAndForwardStep, params);
	}

	// 选择备件出库明细
	private void getPdaHtmlVoByStepDetailed(DataRow params, DataRow result) {
		// 可选组件
		TableComponent smdRecTableComponent = new TableComponentHandler().build();
		// The table is bound to the key smd_dt_table, the same key the scan and refresh steps
		// later read from params.
		smdRecTableComponent.setBaseData("table", null, "smd_dt_table");
		smdRecTableComponent.addColModel("org_code", "y", null, null);
		smdRecTableComponent.addColModel("smd_code", "n", null, null);
		smdRecTableComponent.addColModel("store_code", "n", null, null);
		smdRecTableComponent.addColModel("qty", "n", null, null);
		smdRecTableComponent.addColModel("cmp_qty", "n", null, null);
		smdRecTableComponent.addColModel("uncmp_qty", "n", null, null);
		smdRecTableComponent.addColModel("smd_name", "n", null, null);
		smdRecTableComponent.addColModel("smd_type", "y", null, null);
		smdRecTableComponent.addColModel("store_name", "n", null, null);
		// With no rows the client is kept from moving on and shows eam.msg.0373 formatted with the
		// chosen bill's audit_code.
		smdRecTableComponent.setNullTableNotToNext("y");
		smdRecTableComponent.setNullDataMessage(messageHelper.getAsFormat("eam.msg.0373", params.getString("audit_code")));
		// Rows are fetched by the client from this endpoint rather than embedded in the response.
		smdRecTableComponent.setUrl("/eam/eamSpareManager/getSmdDtOutList");
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		String nextAndForwardStep = "select_smd_dt_detail";
		String currentStep = "select_org_code";
		String returnStep = "select_org_code";
		// The current and return steps stay select_org_code, so returning from the table goes back
		// to choosing a bill.
		pdaHtmlVo.addStep(currentStep, nextAndForwardStep, nextAndForwardStep, returnStep);
		pdaHtmlVo.addTableComponent(smdRecTableComponent);
		// Shows by name the next, refresh and select-bill buttons, which the start step registered
		// hidden.
		pdaHtmlVo.addShowButtonComponent("nextButton", "refreshButton", "selectBillButton");
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, nextAndForwardStep, params);
	}

	// 开始(选择出库单号)
	private void getPdaHtmlVoByStartStep(DataRow params, DataRow result) {
		// Start form with two selectors: organization, defaulted from
		// authorityHelper.getDefOrgCode("select"), and the outbound bill from the
		// eam_au_smd_hd_out_bill_id selector.
		FormComponent formComponent = new FormComponentHandler().build().setLabel("").setName("selectBillForm")
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.org_code"))
						.setName("org_code")
						.setDefaultValue(authorityHelper.getDefOrgCode("select"))
						.setSelectorCode("ims_org"))
				.addComponent(new SelectorBoxComponentHandler().build().setLabel(messageHelper.get("column.audit_code"))
						.setName("audit_code").setSelectorCode("eam_au_smd_hd_out_bill_id"));
		PdaHtmlVo pdaHtmlVo = new PdaHtmlVo();
		String currentStep = "select_org_code";
		String nextAndForwardStep = "select_smd_dt_detail";
		String returnStep = "select_org_code";
		// Here the current and next slots are both select_org_code and only the forward slot is
		// select_smd_dt_detail, unlike the later steps.
		pdaHtmlVo.addStep(currentStep, currentStep, nextAndForwardStep, returnStep);
		pdaHtmlVo.setFormComponent(formComponent);
		// All five buttons are registered once here with only nextButton visible; later steps show
		// them by name through addShowButtonComponent.
		pdaHtmlVo.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.nextstep"))
				.setName("nextButton").setHide("n"))
				.addButtonComponent(new ButtonComponentHandler().build()
						.setLabel(messageHelper.get("common.ui.pda.selectbill")).setName("selectBillButton").setHide("y"))
				.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.refresh"))
						.setName("refreshButton").setHide("y"))
				.addButtonComponent(new ButtonComponent("button").setLabel(messageHelper.get("common.ui.pda.return"))
						.setName("returnButton").setHide("y"))
				.addButtonComponent(new ButtonComponentHandler().build().setLabel(messageHelper.get("common.ui.pda.skip"))
						.setName("skipButton").setHide("y"));
		// Converts with currentStep rather than the forward step, unlike the other builders.
		PdaUtils.convertToStepVueJsonObj(result, pdaHtmlVo, currentStep, params);
	}

}
