/*
 * Serves the bs_lpn_reg records that have no material, zero quantities, lpn_type 1 and is_rma 'n',
 * through the inherited master-data machinery plus two print endpoints. getPrintData validates a
 * label template, reloads the chosen rows in batches and hands them to intercept hooks;
 * updatePrintData then stamps those rows as printed. On save, inserts from this model are marked
 * applied in beforeUpdateRow, and afterUpdate instead writes lpn_qty copies of the first inserted
 * row, each with a freshly generated LPN code and a log entry. Deletes are refused once a matching
 * LPN has been printed or used.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsServiceIntercept;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * lpn登记简化运行机制
 */
@DataModel("bs/bsLpnRegSimple")
public class BsLpnRegSimpleModel extends MasterDataModel {

	/**
	 * Supplies the org-level parameter that picks the label rule when codes are generated.
	 */
	@Autowired
	private BsOrgPrmService bsOrgPrmService;

	/**
	 * Generates the LPN label codes in afterUpdate.
	 */
	@Autowired
	private BsService bsService;

	/**
	 * Validates the label template and creates the row that getPrintData fills and returns.
	 */
	@Autowired
	private BsLabelPrintService bsLabelPrintService;

	/**
	 * Turns date columns into strings when prt_tool_type is 3.
	 */
	@Autowired
	private FormatHelper formatHelper;

	/**
	 * Holds the hooks getPrintData calls once the print rows are built.
	 */
	@Autowired
	private BsServiceIntercept bsServiceIntercept;

	public BsLpnRegSimpleModel() {
		setModelCode("bs_lpn_reg");

		// The trailing where clause limits every query of this model, including the print lookup,
		// to blank LPN records; the joins only add display names.
		setBaseSelectSql(new StringBuilder().append("select bs_lpn_reg.*,\n")
				.append("bs_mtrl.mtrl_name,\n")
				.append("bs_mtrl.mtrl_desc,\n")
				.append("bs_mtrl.is_led,\n")
				.append("bs_mtrl.is_msd,\n")
				.append("bs_mtrl.munit,\n")
				.append("bs_mtrl.is_use_sku,\n")
				.append("bs_mtrl_msd.msd_lv_code,\n")
				.append("bs_sup.sup_name,\n")
				.append("bs_cust.cust_name,\n")
				.append("bs_mf.mf_name,\n")
				.append("ims_org.org_name,\n")
				.append("bs_country.country_name,\n")
				.append("bs_mtrl_sku_hd.sku_name,\n")
				.append("u1.user_name print_name,\n")
				.append("u2.user_name used_name,\n")
				.append("vi_created_name.created_name,\n")
				.append("vi_updated_name.updated_name\n")
				.append("from bs_lpn_reg\n")
				.append("left join bs_mtrl_sku_hd on bs_lpn_reg.org_code = bs_mtrl_sku_hd.org_code\n")
				.append("and bs_lpn_reg.mtrl_code = bs_mtrl_sku_hd.mtrl_code\n")
				.append("and bs_lpn_reg.sku_code = bs_mtrl_sku_hd.sku_code\n")
				.append("left join bs_country on bs_lpn_reg.country_code = bs_country.country_code\n")
				.append("left join bs_mf on bs_lpn_reg.mf_code = bs_mf.mf_code\n")
				.append("left join bs_sup on bs_lpn_reg.sup_code = bs_sup.sup_code\n")
				.append("left join bs_cust on bs_lpn_reg.cust_code = bs_cust.cust_code\n")
				.append("left join bs_mtrl on bs_lpn_reg.mtrl_code = bs_mtrl.mtrl_code\n")
				.append("and bs_lpn_reg.org_code = bs_mtrl.org_code\n")
				.append("left join bs_mtrl_msd on bs_lpn_reg.mtrl_code = bs_mtrl_msd.mtrl_code\n")
				.append("and bs_lpn_reg.org_code = bs_mtrl_msd.org_code\n")
				.append("left join ims_user u1 on bs_lpn_reg.print_by =u1.user_code \n")
				.append("left join ims_user u2 on bs_lpn_reg.used_by  =u2.user_code \n")
				.append("left join ims_org on bs_lpn_reg.org_code = ims_org.org_code\n")
				.append("left join vi_created_name on bs_lpn_reg.created_by=vi_created_name.user_code\n")
				.append("left join vi_updated_name on bs_lpn_reg.updated_by=vi_updated_name.user_code\n")
				.append("where bs_lpn_reg.is_rma='n' and bs_lpn_reg.lpn_type=1 and "
						+ "bs_lpn_reg.mtrl_code is null and bs_lpn_reg.mtrl_qtys = 0 and bs_lpn_reg.lpn_qty = 0 \n")
				.toString());

		// These defaults agree with the base filter: is_rma 'n' keeps new rows visible to it.
		setDefaultValueProvider((values) -> {
			values.setInt("lpn_crs_type", 1);
			values.setInt("lpn_loc_stat", 1);
			values.setInt("lpn_use_type", 0);
			values.setInt("lpn_nest_type", 0);
			values.setInt("reg_src_type", 1);
			values.setInt("lpn_unit_type", 0);
			values.setString("is_print", "n");
			values.setString("is_lpn_used", "n");
			values.setString("is_rma", "n");
		});
	}

	@ResponseBody
	@PostMapping("/getPrintData")
	public DataRow getPrintData(@RequestBody final Params params) {
		// All three keys are required before any lookup runs.
		checkHelper.checkParams(params, new String[] { "label_temp_code", "print_method", "select_data" }, 3L);

		// The template check yields the response row, including prt_tool_type used below.
		DataRow result = bsLabelPrintService.checkLabelTempData(params);

		// Appends the id filter to the base query, so rows outside the base filter are not
		// returned even if selected.
		final String sql = getBaseSelectSql() + " and bs_lpn_reg.global_id in (:global_list) order by bs_lpn_reg.global_id";
		DataTable selectDataTable = params.getObject("select_data", DataTable.class);

		DataRow inParams = DataRowImpl.create();
		DataTable printDataTable = new DataTable();
		// The id list is reused across batches and cleared after each query.
		List<String> globalList = new ArrayList<>(16);
		// query the selected rows in batches of at most 500 ids
		for (int index = 0, segIndex = 0; index < selectDataTable.size(); index++) {
			globalList.add(selectDataTable.get(index).getString("global_id"));
			segIndex++;
			// Flushes at 500 ids or at the last row: 1200 selected rows give queries of 500, 500
			// and 200; an empty selection runs no query and returns an empty table.
			if (segIndex >= 500 || index >= selectDataTable.size() - 1) {
				inParams.setObject("global_list", globalList);
				DataTable tmpTable = masterDaoHelper.select(sql, inParams);
				printDataTable.mergeDataTable(tmpTable);
				// Column attributes are taken from each batch so the merged table keeps them.
				printDataTable.assignedColumnAttribute(tmpTable);
				globalList.clear();
				segIndex = 0;
			}
		}

		checkHelper.translationColumnMap(printDataTable);

		if (result.getInt("prt_tool_type") == 3) {
			List<String> dateAttrKeyList = Arrays.asList("mf_date", "used_date", "created_date", "updated_date");
			for (DataRow dataRow : printDataTable.getRows()) {
				for (String key : dateAttrKeyList) {
					if (dataRow.existsAndNotEmpty(key)) {
						dataRow.setString(key, formatHelper.formatDateTime(dataRow.getDate(key)));
					}
				}
			}
		}

		printDataTable.setTableName("bs_lpn_reg");
		result.setObject("print_datas", printDataTable);

		// The LPN-specific hook runs first and sees print_datas already set.
		checkHelper.checkCustomInterfaceCall(() -> {
			bsServiceIntercept.getPrintDataOfLpnRegSimple(params, result);
		});

		// The request URI is placed in params only for the second hook, which runs after the first
		// may have changed result.
		params.setObject("cur_uri", requestHelper.getRequest().getRequestURI());
		checkHelper.checkCustomInterfaceCall(() -> {
			bsServiceIntercept.bsGetWebPrintDataApi(params, result);
		});

		return result;
	}

	/**
	 * 更新打印数据
	 */
	@ResponseBody
	@PostMapping("/updatePrintData")
	@MasterTransactional
	public DataRow updatePrintData(@RequestBody final Params params) {
		// Rows must be supplied; each needs global_id and a numeric print_cn.
		DataTable selectData = checkHelper.checkParamsAndGetValue(params, "select_data", 5L, DataTable.class);
		List<DataRow> updateList = new ArrayList<>();
		for (DataRow dataRow : selectData.getRows()) {
			DataRow updateRow = DataRowImpl.create();
			// The current values of these columns are passed along with updateRow before the new
			// values are set.
			BsUtils.setOldColumnCodeAndValueFromRow(updateRow, dataRow, new String[] { "global_id", "is_print", "print_by", "print_cn", "lpn" });
			updateRow.setObject("is_print", "y");
			updateRow.setObject("print_by", requestHelper.getUser().getUserCode());
			updateRow.setObject("print_date", masterDaoHelper.getServerDateTime());
			// Increments the submitted count, so a row sent with print_cn 2 is stored as 3.
			updateRow.setObject("print_cn", dataRow.getLong("print_cn") + 1);
			updateList.add(updateRow);
		}
		// All rows are written in one call inside the master transaction.
		masterDaoHelper.updateTable("bs_lpn_reg", updateList);
		DataRow result = DataRowImpl.create();
		result.setObject("update_list", updateList);
		return result;
	}

	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {
		// Only inserts raised by this model itself are marked applied; the records for them are
		// written in afterUpdate.
		boolean isSelfInsert = (event.getModel() == this && "insert".equals(event.getUpdateType()));
		if (isSelfInsert) {
			event.setApplied(true);
		}
		DataRow row = event.getCurrentRow();
		// Delete rows carry their prior values under old_ names, so the lookup uses old_lpn and
		// old_org_code.
		if ("delete".equals(event.getUpdateType())) {
			DataRow paramRow = DataRowImpl.create();
			paramRow.setObject("lpn", row.getString("old_lpn"));
			paramRow.setObject("org_code", row.getString("old_org_code"));
			paramRow.setObject("is_print", "y");
			paramRow.setObject("is_lpn_used", "y");
			String sql = "select 1 from bs_lpn_reg where lpn=:lpn and org_code=:org_code and (is_print=:is_print or is_lpn_used=:is_lpn_used)";
			Boolean rs = masterDaoHelper.hasData(sql, paramRow);
			// Fails the delete if any record with that LPN in that org is printed or used.
			BusinessAssertion.isFalse(rs, messageHelper.getAsFormat("common.delete.printed.error", row.getString("old_lpn")));
		}
	}

	/**
	 * Expands the first inserted row into lpn_qty new records after the batch is saved and returns
	 * them under rows.
	 */
	protected void afterUpdate(DataTable dataTable, DataRow result) {
		// A batch made up only of deletions skips generation.
		DataRow lpnRegParams = dataTable.get(0);

		if (dataTable.getRows().stream().allMatch(row -> "delete".equals(row.getString("_update_type_")))) {
			return;
		}

		// The first row's lpn_qty is used only as a capacity hint. A delete or update row may not
		// carry it.
		int capacity = DataRowUtils.getIntOrDef(lpnRegParams, "lpn_qty", 0);
		// Lists start empty whatever the capacity.
		List<DataRow> needAddRows = new ArrayList<>(capacity);
		List<DataRow> logAddRows = new ArrayList<>(capacity);
		DataRow firstAddRow = null;
		long addCount = 0;
		for (DataRow dataRow : dataTable.getRows()) {
			// Only the first insert row counts; its lpn_qty becomes the number of copies and is
			// nulled so no copy carries it.
			if ("insert".equals(dataRow.getString("_update_type_")) && firstAddRow == null) {
				addCount = dataRow.getInt("lpn_qty");
				dataRow.setNull("lpn_qty");
				firstAddRow = dataRow;
			}
		}

		// The count must lie between 1 and 999, so lpn_qty 0 or 1000 aborts before any code is
		// generated; batches without inserts skip this.
		if (firstAddRow != null && (addCount > 999 || addCount < 1)) {
			throw new SystemException(
					messageHelper.getAsFormat("common.column.value.range.error", messageHelper.get("bs.msg.0744"), 1, 999));
		}

		List<String> codes = null;
		if (firstAddRow != null) {

			// The org parameter names the label rule passed to code generation.
			String prmValue = bsOrgPrmService.getString(firstAddRow.getString("org_code"), "bsp013", true);
			DataRow params = new DataRowImpl();
			params.setString("label_rule_code", prmValue);
			params.setLong("count", addCount);
			params.setString("mtrl_code", firstAddRow.getString("mtrl_code"));
			params.setString("sup_code", firstAddRow.getString("sup_code"));
			params.setString("cust_code", firstAddRow.getString("cust_code"));
			params.setString("country_code", firstAddRow.getString("country_code"));
			params.setString("org_code", firstAddRow.getString("org_code"));

			// Codes are consumed by position, one per copy.
			codes = bsService.createLabelCode(params);

			int index = 0;
			// For lpn_qty 3, three copies are built, taking codes 0, 1 and 2.
			for (int i = 0; i < addCount; i++) {
				DataRowImpl dataRow = new DataRowImpl();
				// Each copy starts with all of the first insert row's values.
				dataRow.addAll(firstAddRow);

				// Always true, since every copy comes from an insert row.
				if ("insert".equals(dataRow.getString("_update_type_"))) {
					dataRow.setString("lpn", codes.get(index++));
					dataRow.setInt("lpn_type", 1);
					if (dataRow.isNotNull("lpn_nest_type") && dataRow.isNotNull("lpn_type") && dataRow.getInt("lpn_type") == 2) {
						dataRow.setInt("lpn_nest_type", 1);
					}
					needAddRows.add(dataRow);

					// Each new record gets an 'a' log entry keyed by its LPN, with the full row as
					// data.
					DataRow logRow = new DataRowImpl();
					logRow.setString("log_type", "a");
					logRow.setString("doc_code", dataRow.getString("lpn"));
					logRow.setObject("log_data", dataRow);
					logAddRows.add(logRow);
				}
			}
			// Records go in first, then their log entries.
			masterDaoHelper.insertTable("bs_lpn_reg", needAddRows);
			masterDaoHelper.insertImsLog(logAddRows);
		}
		// With no insert row the list stays empty.
		result.setObject("rows", needAddRows);
	}
}
