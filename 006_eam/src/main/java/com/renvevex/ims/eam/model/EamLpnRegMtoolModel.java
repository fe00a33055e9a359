/*
 * Maintains the eam_lpn_reg registration rows whose eam_model_src is 2, which are joined to their
 * organization, model, supplier, manufacturer, country and user names. Imported rows are inserted
 * one per row. A manual insert instead carries a quantity: beforeUpdateRow sets it aside, and
 * afterUpdate asks bsService for that many label codes and inserts one row plus one log row per
 * code. Deleting a row that is printed or used is refused. Two endpoints serve label printing:
 * getPrintData loads the selected rows in batches for a label template, and updatePrintData stamps
 * them as printed and raises their print count.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.util.EamServiceIntercept;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * LPN登记维护Model
 */
@DataModel("eam/eamLpnRegMtool")
public class EamLpnRegMtoolModel extends MasterDataModel {

	@Autowired
	private BsOrgPrmService bsOrgPrmService;

	/**
	 * Produces the label codes that become the lpn values of rows added by afterUpdate.
	 */
	@Autowired
	private BsService bsService;

	@Autowired
	private BsLabelPrintService bsLabelPrintService;

	@Autowired
	private FormatHelper formatHelper;

	/**
	 * Hooks called at the end of getPrintData so they can read or change the print result.
	 */
	@Autowired
	private EamServiceIntercept eamServiceIntercept;

	public EamLpnRegMtoolModel() {
		this.setModelCode("eam_lpn_reg_mtool");
		this.setTableName("eam_lpn_reg");
		this.setBaseSelectSql(
		// @formatter:off
				"select eam_lpn_reg.*,\n" + 
				"ims_org.org_name,eam_lpn_reg.lpn mtool_code,\n" + 
				"bs_mtool_md.mmd_code,bs_mtool_md.mmd_name,\n" + 
				"bs_mtool_md.mmd_type,\n" + 
				"bs_sup.sup_name,\n" + 
				"bs_mf.mf_name,\n" + 
				"ims_user.user_name print_name,\n" + 
				"used.user_name used_name,\n" + 
				"bs_country.country_name,\n" + 
				"vi_created_name.created_name,\n" + 
				"vi_updated_name.updated_name\n" + 
				"from eam_lpn_reg\n" + 
				"left join ims_org on eam_lpn_reg.org_code = ims_org.org_code\n" + 
				"left join bs_mtool_md on eam_lpn_reg.eam_model_code=bs_mtool_md.mmd_code and eam_lpn_reg.org_code=bs_mtool_md.org_code\n" + 
				"left join bs_sup on eam_lpn_reg.sup_code = bs_sup.sup_code\n" + 
				"left join bs_mf on eam_lpn_reg.mf_code = bs_mf.mf_code\n" + 
				"left join bs_country on eam_lpn_reg.country_code = bs_country.country_code\n" + 
				"left join ims_user on eam_lpn_reg.print_by=ims_user.user_code\n" + 
				"left join ims_user used on eam_lpn_reg.used_by=used.user_code\n" + 
				"left join vi_created_name on eam_lpn_reg.created_by=vi_created_name.user_code\n" + 
				"left join vi_updated_name on eam_lpn_reg.updated_by=vi_updated_name.user_code\n" + 
				"where eam_lpn_reg.eam_model_src =2\n"
		// @formatter:on
		);
		// 数据表默认值提供器
		this.setDefaultValueProvider((defaultValues) -> {
			defaultValues.setString("is_print", "n");
			defaultValues.setString("is_lpn_used", "n");
		});

		// Each relation rule checks a foreign code column against its base table; the mask value
		// is passed through unchanged.
		this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(new Object[] { 9L })));
		DataRowImpl rowMap = new DataRowImpl();
		// The model table keys on mmd_code, so this map pairs that column with this table's
		// eam_model_code for the lookup.
		rowMap.put("mmd_code", "eam_model_code");
		this.addVerificationRule(new UpdateRelationVerificationRule("eam_model_code", "bs_mtool_md", CoreUtils.bitOr(new Object[] { 9L }), rowMap));
		this.addVerificationRule(new UpdateRelationVerificationRule("sup_code", "bs_sup", CoreUtils.bitOr(new Object[] { 9L })));
		this.addVerificationRule(new UpdateRelationVerificationRule("mf_code", "bs_mf", CoreUtils.bitOr(new Object[] { 9L })));
		this.addVerificationRule(new UpdateRelationVerificationRule("country_code", "bs_country", CoreUtils.bitOr(new Object[] { 9L })));

		DataRowImpl map = new DataRowImpl();
		// A row cannot be deleted while a bs_mtool row refers to it, matching its lpn against
		// mtool_code.
		map.put("lpn", "mtool_code");
		this.addVerificationRule(new DeleteReferenceVerificationRule("bs_mtool", map));
	}

	@Override
	protected void beforeUpdateRow(UpdateRowEventObject eventObject) {
		DataRow row = eventObject.getCurrentRow();
		boolean isInsert = "insert".equals(eventObject.getUpdateType());
		boolean isDelete = "delete".equals(eventObject.getUpdateType());

		// Only rows of this model are handled; events raised for other models in the same update
		// pass through untouched.
		if (eventObject.getModel() != this) {
			return;
		}

		if (isInsert) {
			// 导入数据直接映射字段插入，其他新增数据由afterUpdate按数量生成LPN后插入
			if(row.exists("_import_type_")){
				// Imported rows arrive with the display aliases mtool_code and mmd_code, so they
				// are copied into the stored columns and fixed at quantity 1.
				row.setString("lpn", row.getString("mtool_code"));
				row.setString("eam_model_code", row.getString("mmd_code"));
				row.setInt("eam_model_src", 2);
				row.setNumeric("lpn_qty", BigDecimal.ONE);
			} else {
				// The row is flagged applied here, and afterUpdate inserts the generated rows in
				// its place.
				eventObject.setApplied(true);
			}
			if (row.existsAndNotNull("mf_date")) {
				// A given manufacture date is validated against the server's current date and
				// time.
				checkHelper.checkDateDataRow(row, "mf_date", 131075L, masterDaoHelper.getServerDateTime());
			}
		}

		if (isDelete) {
			DataRow paramRow = DataRowImpl.create();
			// The old_ values are read because the check must match the row as stored, keyed by
			// lpn and organization.
			paramRow.setObject("lpn", row.getString("old_lpn"));
			paramRow.setObject("org_code", row.getString("old_org_code"));
			paramRow.setObject("is_print", "y");
			paramRow.setObject("is_lpn_used", "y");
			String sql = "select 1 from eam_lpn_reg where lpn=:lpn and org_code=:org_code and (is_print=:is_print or is_lpn_used=:is_lpn_used)";
			Boolean rs = masterDaoHelper.hasData(sql, paramRow);
			// If any stored row with that lpn and organization is printed or used, the delete
			// fails with the lpn in the message.
			BusinessAssertion.isFalse(rs, messageHelper.getAsFormat("common.delete.printed.error", row.getString("old_lpn")));

		}

	}

	protected void afterUpdate(DataTable dataTable, DataRow result) {
		DataRow lpnRegParams = dataTable.get(0);
		// Only insert batches are expanded; updates and deletes return at once, leaving result
		// unchanged.
		if (!"insert".equals(lpnRegParams.getString("_update_type_"))) {
			return;
		}

		// Both list capacities read lpn_qty before the loop below nulls it on the first row.
		List<DataRow> needAddRows = new ArrayList<DataRow>(dataTable.getRows().get(0).getInt("lpn_qty"));
		List<DataRow> logAddRows = new ArrayList<DataRow>(dataTable.getRows().get(0).getInt("lpn_qty"));
		DataRow firstAddRow = null;
		// 第一条数据必须为insert的数据，即不包含更新的数据
		long addCount = 0;
		for (DataRow dataRow : dataTable.getRows()) {
			// Only the first row is taken as the template, since firstAddRow is non-null after the
			// first pass. Its lpn_qty is removed so the copied rows do not inherit the requested
			// count.
			if (firstAddRow == null) {
				addCount = dataRow.getLong("lpn_qty");
				dataRow.setNull("lpn_qty");
				firstAddRow = dataRow;
			}
		}
		// The requested count must lie in 1 to 999. For example, 0 or 1000 throws a range error,
		// while 3 goes on to generate three codes.
		if (addCount>999||addCount<1) {
			throw new SystemException(messageHelper.getAsFormat("common.column.value.range.error", messageHelper.get("bs.msg.0744"), 1,999));
		}
		List<String> codes = null;
		if (firstAddRow != null) {

			// The label rule comes from an organization parameter of the template row's org_code
			// and is passed with the count, model code and manufacturer serial to the code
			// generator.
			String lpnRule = bsOrgPrmService.getString(firstAddRow.getString("org_code"), "bsp027", true);
			DataRow params = new DataRowImpl();
			params.setString("label_rule_code", lpnRule);
			params.setLong("count", addCount);
			params.setString("mmd_code", firstAddRow.getString("eam_model_code"));
			params.setString("mf_dev_sn", firstAddRow.getString("mk_sn"));
			// All template columns are added on top of the named parameters, so the generator also
			// sees the full row.
			params.addAll(firstAddRow);
			codes = bsService.createLabelCode(params);
			int index = 0;
			for (int i = 0; i < addCount; i++) {
				DataRowImpl dataRow = new DataRowImpl();
				dataRow.addAll(firstAddRow);
				// One code is used per generated row, so codes must hold at least addCount
				// entries. With addCount 3, codes 0, 1 and 2 give three rows.
				dataRow.setString("lpn", codes.get(index++));
				// The manufacturer serial is cleared on each copy, as one serial is not repeated
				// across generated rows.
				dataRow.setObject("mk_sn", null);
				dataRow.setInt("eam_model_src", 2);
				dataRow.setNumeric("lpn_qty", BigDecimal.ONE);
				needAddRows.add(dataRow);
				DataRow logRow = new DataRowImpl();
				// Each inserted row gets a log entry of type a keyed by its new lpn, with the full
				// row as log data.
				logRow.setString("log_type", "a");
				logRow.setString("doc_code", dataRow.getString("lpn"));
				logRow.setObject("log_data", dataRow);
				logAddRows.add(logRow);
			}

			masterDaoHelper.insertTable("eam_lpn_reg", needAddRows);
			masterDaoHelper.insertImsLog(logAddRows);
		}
		// The generated rows go back to the caller under rows, or an empty list if no template row
		// was found.
		result.setObject("rows", needAddRows);
	}

	/**
	 * 获取LPN打印数据
	 */
	@ResponseBody
	@PostMapping("/getPrintData")
	public DataRow getPrintData(@RequestBody final Params params) {
		// Template code, print method and selected rows are required. checkLabelTempData builds
		// the result that the print data is added to.
		checkHelper.checkParams(params, new String[] { "label_temp_code", "print_method", "select_data" }, 3L);
		DataRow result = bsLabelPrintService.checkLabelTempData(params);

		String sql = "select eam_lpn_reg.*,eam_lpn_reg.lpn as mtool_code,eam_lpn_reg.eam_model_code as mmd_code,\n" + 
				"ims_org.org_name,\n" + 
				"bs_mtool_md.mmd_name,\n" + 
				"bs_mtool_md.mmd_type,\n" + 
				"bs_sup.sup_name,\n" + 
				"bs_mf.mf_name,\n" + 
				"ims_user.user_name print_name,\n" + 
				"bs_country.country_name,\n" + 
				"vi_created_name.created_name,\n" + 
				"vi_updated_name.updated_name\n" + 
				"from eam_lpn_reg\n" + 
				"left join ims_org on eam_lpn_reg.org_code = ims_org.org_code\n" + 
				"left join bs_mtool_md on eam_lpn_reg.eam_model_code=bs_mtool_md.mmd_code and eam_lpn_reg.org_code=bs_mtool_md.org_code\n" + 
				"left join bs_sup on eam_lpn_reg.sup_code = bs_sup.sup_code\n" + 
				"left join bs_mf on eam_lpn_reg.mf_code = bs_mf.mf_code\n" + 
				"left join bs_country on eam_lpn_reg.country_code = bs_country.country_code\n" + 
				"left join ims_user on eam_lpn_reg.print_by=ims_user.user_code\n" + 
				"left join vi_created_name on eam_lpn_reg.created_by=vi_created_name.user_code\n" + 
				"left join vi_updated_name on eam_lpn_reg.updated_by=vi_updated_name.user_code\n" + 
				"where eam_lpn_reg.eam_model_src =2 and eam_lpn_reg.global_id in (:global_list)\n" + 
				" order by eam_lpn_reg.global_id ";

		DataTable selectDataTable = params.getObject("select_data", DataTable.class);
		DataRow inParams = DataRowImpl.create();
		DataTable printDataTable = new DataTable();
		List<String> globalList = new ArrayList<String>(16);
		int segIndex = 0;
		// global_ids are queried in batches of at most 500. For 1200 selected rows the query runs
		// for 500, 500 and then the last 200, which index >= size-1 flushes. An empty selection
		// runs no query.
		for (int index = 0; index < selectDataTable.size(); index++) {
			globalList.add(selectDataTable.get(index).getString("global_id"));
			segIndex++;
			if (segIndex >= 500 || index >= selectDataTable.size() - 1) {
				inParams.setObject("global_list", globalList);
				DataTable tmpTable = masterDaoHelper.select(sql, inParams);
				printDataTable.mergeDataTable(tmpTable);
				printDataTable.assignedColumnAttribute(tmpTable);
				// The same list object is reused, so it is cleared only after the batch's select
				// has run.
				globalList.clear();
				segIndex = 0;
			}
		}
		checkHelper.translationColumnMap(printDataTable);
		// Only for print tool type 3 are the four date columns turned into formatted date-time
		// strings; other tools get the raw values.
		if (result.getInt("prt_tool_type") == 3) { // 打印工具类型为3时格式化日期字段
			List<String> dateAttrKeyList = Arrays.asList("mf_date", "used_date", "created_date", "updated_date");
			for (DataRow dataRow : printDataTable.getRows()) {
				for (String key : dateAttrKeyList) {
					if (dataRow.existsAndNotEmpty(key)) {
						dataRow.setString(key, formatHelper.formatDateTime(dataRow.getDate(key)));
					}
				}
			}
		}
		printDataTable.setTableName("eam_lpn_reg");
		result.setObject("print_datas", printDataTable);
		checkHelper.checkCustomInterfaceCall(() -> {
			eamServiceIntercept.getPrintDataOfLpnRegMtool(params, result);
		});
		// cur_uri is set between the two hooks, so it is in params when the second hook runs.
		params.setObject("cur_uri", requestHelper.getRequest().getRequestURI());
		checkHelper.checkCustomInterfaceCall(() -> {
			eamServiceIntercept.eamGetWebPrintDataApi(params, result);
		});
		return result;
	}

	/**
	 * 更新LPN打印次数 是否打印标记为y 并记录打印人 打印时间
	 */
	@ResponseBody
	@PostMapping("/updatePrintData")
	@MasterTransactional
	public DataRow updatePrintData(@RequestBody final Params params) {
		DataTable selectData = checkHelper.checkParamsAndGetValue(params, "select_data", 5L, DataTable.class);
		List<DataRow> updateList = new ArrayList<DataRow>();
		for (DataRow dataRow : selectData.getRows()) {
			DataRow updateRow = DataRowImpl.create();
			// global_id and the other listed columns are carried over from the selected row
			// through BsUtils.setOldColumnCodeAndValueFromRow, so updateTable can locate the row
			// it changes.
			BsUtils.setOldColumnCodeAndValueFromRow(updateRow, dataRow, new String[] { "global_id", "is_print", "print_by", "print_cn", "lpn", "org_code" });
			updateRow.setObject("is_print", "y");
			updateRow.setObject("print_by", requestHelper.getUser().getUserCode());
			updateRow.setObject("print_date", masterDaoHelper.getServerDateTime());
			// The count grows from the value the client sent, not from a fresh read. A row
			// submitted with print_cn 2 is stored as 3.
			updateRow.setObject("print_cn", dataRow.getLong("print_cn") + 1);
			updateList.add(updateRow);
		}

		// All rows are written in one call inside the master transaction, and the changed rows are
		// returned under update_list.
		masterDaoHelper.updateTable("eam_lpn_reg", updateList);
		DataRow result = DataRowImpl.create();
		result.setObject("update_list", updateList);
		return result;
	}
}
