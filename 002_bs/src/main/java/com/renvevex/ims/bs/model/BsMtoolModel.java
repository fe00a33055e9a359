/*
 * Master-data model for bs_mtool rows. The constructor sets up four things: a select that joins
 * lookup tables for display names, defaults for new rows, relation checks and numeric range
 * checks. beforeUpdateRow runs before inserts and updates of this model. It rejects a duplicate
 * mf_dev_sn within an org, a location without a store, a location outside its store, and an
 * mf_date or pur_date later than in_date. It also blocks deletes while eam_uk_hd or mes_mo_eam
 * rows still point at the tool. beforeImportRow applies the store and date checks to imported
 * rows. getPrintData fetches the selected rows in batches, optionally formats their dates, and
 * passes the result to a custom hook before returning it.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.util.BsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * supportAtt is enabled, which goes with the ImsAttsDataModel child added at the end of the
 * constructor.
 */
@DataModel(value = "bs/bsMtool", supportAtt = true)
public class BsMtoolModel extends MasterDataModel {

	/**
	 * Used only by getPrintData, to check the label template params and build the row that is
	 * returned.
	 */
	@Autowired
	private BsLabelPrintService bsLabelPrintService;

	/**
	 * Turns date columns into strings in getPrintData when prt_tool_type is 3.
	 */
	@Autowired
	private FormatHelper formatHelper;

	/**
	 * Called at the end of getPrintData through checkHelper.checkCustomInterfaceCall, with the
	 * params and the finished result row.
	 */
	@Autowired
	private BsServiceIntercept bsServiceIntercept;


	public BsMtoolModel() {
		// beforeImportRow compares the model code against this same string to pick out rows of
		// this model.
		setModelCode("bs_mtool");

		// Every lookup is a left join, so a tool with a missing or unmatched reference is still
		// listed, with null names. Store, workplace, pl and md joins also match on org_code, but
		// bs_sup and bs_mf join on code alone. getPrintData appends its own where clause to this
		// text.
		setBaseSelectSql(
				"select bs_mtool.*,\n" +
				"bs_store.store_name,\n" +
				"bs_wp.wp_name, \n" +
				"bs_pl.pl_name,\n" +
				"bs_sup.sup_name,\n" +
				"bs_mf.mf_name,\n" +
				"bs_mtool_md.mmd_name,\n" +
				"bs_mtool_md.mmd_type,\n" +
				"bs_mtool_md.need_adjust,\n" +
				"ims_org.org_name,\n" +
				"vi_created_name.created_name,\n" +
				"vi_updated_name.updated_name\n" +
				"from bs_mtool\n" +
				"left join ims_org on bs_mtool.org_code = ims_org.org_code\n" +
				"left join bs_mtool_md on bs_mtool.mmd_code = bs_mtool_md.mmd_code and bs_mtool.org_code = bs_mtool_md.org_code\n" +
				"left join vi_created_name on bs_mtool.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on bs_mtool.updated_by=vi_updated_name.user_code\n" +
				"left join bs_store on bs_store.store_code = bs_mtool.store_code and bs_store.org_code = bs_mtool.org_code\n" +
				"left join bs_wp on bs_wp.wp_code = bs_mtool.wp_code and bs_wp.org_code = bs_mtool.org_code\n" +
				"left join bs_pl on bs_pl.pl_code = bs_mtool.pl_code and bs_pl.org_code = bs_mtool.org_code\n" +
				"left join bs_sup on bs_sup.sup_code = bs_mtool.sup_code \n" +
				"left join bs_mf on bs_mf.mf_code = bs_mtool.mf_code \n");

		setUpdateWhereColumns(new String[]{"store_code"});

		// Applied to new rows: valid 'y', sick 'n', loc_stat 1, and the mtool_stat, mtool_src_type
		// and mdt_pas_stat fields 0.
		setDefaultValueProvider(values -> {
			values.setString("is_valid", "y");
			values.setString("is_sick", "n");
			values.setInt("loc_stat", 1);
			values.setInt("mtool_stat", 0);
			values.setInt("mtool_src_type", 0);
			values.setInt("mdt_pas_stat", 0);
		});

		// The flags built by CoreUtils.bitOr(9L) are used as given. mmd_code, sup_code and mf_code
		// reuse them, while store_code and storeloc_code pass other values.
		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));

		// uk_used_times and tot_used_times must each lie between 0 and DbConstants.INT_MAX_VALUE.
		addVerificationRule(new UpdateNumberVerificationRule("uk_used_times", 2048L, new BigDecimal(0), DbConstants.INT_MAX_VALUE));
		addVerificationRule(new UpdateNumberVerificationRule("tot_used_times", 2048L, new BigDecimal(0), DbConstants.INT_MAX_VALUE));


		addVerificationRule(new UpdateRelationVerificationRule("mmd_code", "bs_mtool_md", CoreUtils.bitOr(9L)));
		
		addVerificationRule(new UpdateRelationVerificationRule("store_code", "bs_store", CoreUtils.bitOr(66569L)));
		
		addVerificationRule(new UpdateRelationVerificationRule("storeloc_code", "bs_storeloc", CoreUtils.bitOr(1033L)));
		//供应商
		addVerificationRule(new UpdateRelationVerificationRule("sup_code", "bs_sup", CoreUtils.bitOr(9L)));
		//生产厂家
		addVerificationRule(new UpdateRelationVerificationRule("mf_code", "bs_mf", CoreUtils.bitOr(9L)));

		add(new ImsAttsDataModel());
	}

	@Override
	protected void beforeUpdateRow(final UpdateRowEventObject event) {
		// Events can also come from the attached child model, so each check below runs only for
		// events from this model.
		boolean isNowBsMTool = event.getModel() == this;
		boolean isInsertOrUpdate = "insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType());
		boolean isDelete = "delete".equals(event.getUpdateType());
		if (isNowBsMTool && isInsertOrUpdate) {
			DataRow dataRow = event.getCurrentRow();
			// The serial-number uniqueness check runs only when mf_dev_sn is present and not
			// blank.
			boolean newOk = dataRow.existsAndNotEmpty("mf_dev_sn");
			// Fires only when store_code is present in the row and empty. If store_code is absent
			// from a partial update, no error is raised here.
			boolean locOncEmpty = dataRow.existsAndNotEmpty("storeloc_code") && dataRow.existsAndIsEmpty("store_code");
			// When both a store and a location are given, the location is verified against that
			// store at the end of this block.
			boolean locTwoNotEmpty = dataRow.existsAndNotEmpty("store_code") && dataRow.existsAndNotEmpty("storeloc_code");
			if (newOk) {
				boolean codeOk = dataRow.exists("org_code") || dataRow.exists("old_org_code");
				if (codeOk && dataRow.exists("mf_dev_sn")) {
					DataRow dataRowParam = DataRowImpl.create();
					String sql = "select bs_mtool.* \n" +
							"from bs_mtool \n" +
							"where bs_mtool.org_code = :org_code \n" +
							"and bs_mtool.mf_dev_sn = :mf_dev_sn";
					// An insert searches the new org_code. An update searches old_org_code and
					// excludes the row's own old_mtool_code. For example, updating tool M1 with
					// serial S fails only if another tool in that org also has S.
					if ("insert".equals(event.getUpdateType())) {
						dataRowParam.setString("org_code", dataRow.getString("org_code"));
						dataRowParam.setString("mf_dev_sn", dataRow.getString("mf_dev_sn"));
						dataRowParam.setString("mtool_code", dataRow.getString("mtool_code"));
					}
					if ("update".equals(event.getUpdateType())) {
						dataRowParam.setString("org_code", dataRow.getString("old_org_code"));
						dataRowParam.setString("mf_dev_sn", dataRow.getString("mf_dev_sn"));
						dataRowParam.setString("mtool_code", dataRow.getString("old_mtool_code"));
						sql += " \nand bs_mtool.mtool_code <> :mtool_code";
					}

					// Any other row in the org with the same mf_dev_sn rejects the write.
					if (masterDaoHelper.hasData(sql, dataRowParam)) {
						// The error message is built from the param row, naming mf_dev_sn as the
						// clashing column.
						throw new BusinessException(checkHelper.getColumnExistsMsg(dataRowParam, new String[]{"mf_dev_sn"}));
					}
				}
			}

			// A location was entered but the store was cleared, so the error names store_code as
			// the missing value.
			if (locOncEmpty == true) {
				throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", new Object[]{messageHelper.get("column.store_code")}));
			}
			
			if (locTwoNotEmpty) {
				DataRow dataRowParams = DataRowImpl.create();
				// checkHelper.checkData looks up the bs_storeloc row matching this org, store and
				// location; check type 9 is passed as given.
				dataRowParams.setLong("check_type", 9L);
				dataRowParams.setString("model_code", "bs_storeloc");
				dataRowParams.setString("org_code", dataRow.getString("org_code"));
				dataRowParams.setString("store_code", dataRow.getString("store_code"));
				dataRowParams.setString("storeloc_code", dataRow.getString("storeloc_code"));
				checkHelper.checkData(dataRowParams);
			}
		}

		if (isNowBsMTool && isInsertOrUpdate) {
			DataRow dataRow = event.getCurrentRow();
			// Each comparison needs both of its dates set; a missing date skips the comparisons
			// that involve it.
			boolean pdOk = dataRow.existsAndNotEmpty("mf_date");
			boolean realyPdOk = dataRow.existsAndNotEmpty("pur_date");
			boolean inOk = dataRow.existsAndNotEmpty("in_date");
			if (pdOk == true && realyPdOk == true && inOk == true) {
				Date pd_date = dataRow.getDate("mf_date");
				Date realy_pd_date = dataRow.getDate("pur_date");
				Date in_date = dataRow.getDate("in_date");

				// When mf_date and pur_date are both after in_date, the combined message
				// bs.msg.0552 names all three columns. If only mf_date is later, bs.msg.0395 names
				// in_date and mf_date.
				if (pd_date.getTime() > in_date.getTime() && realy_pd_date.getTime() > in_date.getTime())
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0552", messageHelper.get("column.in_date"), messageHelper.get("column.mf_date"), messageHelper.get("column.pur_date")));
				else if (pd_date.getTime() > in_date.getTime()) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0395", messageHelper.get("column.in_date"), messageHelper.get("column.mf_date")));
				} else if (realy_pd_date.getTime() > in_date.getTime()) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0395", messageHelper.get("column.in_date"), messageHelper.get("column.pur_date")));
				}
			}

			// These pairwise checks cover rows where just two of the three dates are set. When all
			// three are set, the block above has already made the same comparisons.
			if (pdOk == true && inOk == true) {
				Date pd_date = dataRow.getDate("mf_date");
				Date in_date = dataRow.getDate("in_date");
				if (pd_date.getTime() > in_date.getTime()) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0395", messageHelper.get("column.in_date"), messageHelper.get("column.mf_date")));
				}
			}

			if (realyPdOk == true && inOk == true) {
				Date realy_pd_date = dataRow.getDate("pur_date");
				Date in_date = dataRow.getDate("in_date");
				if (realy_pd_date.getTime() > in_date.getTime()) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0395", messageHelper.get("column.in_date"), messageHelper.get("column.pur_date")));
				}
			}
		}

		// Deleting a tool is refused while other records still reference its code.
		if (isNowBsMTool && isDelete) {
			DataRow dataRow = event.getCurrentRow();

			String orgCode = DataRowUtils.getStringOrOld(dataRow, "org_code");
			String mtoolCode = DataRowUtils.getStringOrOld(dataRow, "mtool_code");

			// Only eam_uk_hd rows whose eam_model_src is 2 and whose ref_code equals the tool code
			// count as references.
			String judeSql = "select eam_uk_hd.org_code \n" +
					"from eam_uk_hd \n" +
					"where eam_uk_hd.org_code = :org_code \n" +
					"and eam_uk_hd.eam_model_src = 2 \n" +
					"and eam_uk_hd.ref_code = :mtool_code";

			DataRow dataRowParam = DataRowImpl.create();
			dataRowParam.setString("org_code",orgCode);
			dataRowParam.setString("mtool_code",mtoolCode);
			if (masterDaoHelper.hasData(judeSql,dataRowParam)){
				throw new BusinessException(checkHelper.getDeleteReferenceMsg(dataRow,"mtool_code","eam_uk_hd"));
			}

			// This query reuses the same org and tool parameters against mes_mo_eam rows whose
			// eam_src is 2.
			String judeMesMoEamSql = "select mes_mo_eam.org_code \n" +
					" from mes_mo_eam \n" +
					" where mes_mo_eam.org_code = :org_code \n" +
					" and mes_mo_eam.eam_src = 2 \n" +
					" and mes_mo_eam.eam_code = :mtool_code";

			if (masterDaoHelper.hasData(judeMesMoEamSql,dataRowParam)){
				throw new BusinessException(checkHelper.getDeleteReferenceMsg(dataRow,"mtool_code","mes_mo_eam"));
			}
			
		} 
	}

	@Override
	protected void beforeImportRow(AbstractModel model, ModelDto modelDto, DataRow dataRow) {
		// Import rows of other models pass through unchanged.
		if ("bs_mtool".equals(model.getModelCode())) {
			Date now = masterDaoHelper.getServerDateTime();
			// A missing or blank store_code stops the import row with the same message the update
			// path uses.
			if (dataRow.notExistsOrIsEmpty("store_code")) {
				throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", new Object[]{messageHelper.get("column.store_code")}));
			}
			if (dataRow.notExists("store_code")) {
				throw new BusinessException(messageHelper.getAsFormat("common.ui.import.key.column.spec", new Object[]{messageHelper.get("column.store_code")}));
			}
			// mf_date and pur_date are checked by checkHelper.checkDateDataRow against the start
			// of the server's current day; the flag 131072L is used as given.
			if (dataRow.existsAndNotEmpty("mf_date")) {
				checkHelper.checkDateDataRow(dataRow, "mf_date", 131072L, CoreUtils.beginOfDate(now));
			}
			if (dataRow.existsAndNotEmpty("pur_date")) {
				checkHelper.checkDateDataRow(dataRow, "pur_date", 131072L, CoreUtils.beginOfDate(now));
			}
		}
	}

	@ResponseBody
	@PostMapping("/getPrintData")
	public DataRow getPrintData(@RequestBody final Params params) {
		// label_temp_code, print_method and select_data are required, with 3L passed as the check
		// mode.
		checkHelper.checkParams(params, new String[]{"label_temp_code", "print_method", "select_data"}, 3L);

		// This row becomes the response; print_datas is added to it, and the hook can also work on
		// it.
		DataRow resultRow = bsLabelPrintService.checkLabelTempData(params);

		// Each batch of ids is bound as a list into the IN clause.
		String sql = getBaseSelectSql() + "\n where bs_mtool.global_id in (:global_list)";
		DataTable selectDataTable = params.getObject("select_data", DataTable.class);
		DataRow inDataRow = DataRowImpl.create();
		DataTable printDatas = new DataTable();
		List<String> globalList = new ArrayList(16);
		int i = 0;

		// query the selected rows in batches of 500 ids
		for(int j = 0; j < selectDataTable.size(); ++j) {
			// i is reset together with each clear, so this index always equals the list size and
			// the id is appended.
			globalList.add(i++, selectDataTable.get(j).getString("global_id"));
			// A query runs when 500 ids have collected or the last selected row is reached. For
			// example, 1200 rows give queries of 500, 500 and 200. An empty select_data runs no
			// query and leaves print_datas empty.
			if (i >= 500 || j >= selectDataTable.size() - 1) {
				inDataRow.setObject("global_list", globalList);
				DataTable dataTable = masterDaoHelper.select(sql, inDataRow);
				printDatas.mergeDataTable(dataTable);
				// Column attributes are copied from each batch result so the merged table carries
				// them.
				printDatas.assignedColumnAttribute(dataTable);
				globalList.clear();
				i = 0;
			}
		}

		checkHelper.translationColumnMap(printDatas);

		// Only prt_tool_type 3 gets these four date columns as formatted strings; other types keep
		// Date values.
		if (resultRow.getInt("prt_tool_type") == 3) {
			List<String> dateAttrKeyList = Arrays.asList(new String[]{"mf_date", "used_date", "created_date", "updated_date"});

			for(DataRow dataRow : printDatas.getRows()) {
				for(String key : dateAttrKeyList) {
					if (dataRow.existsAndNotEmpty(key)) {
						dataRow.setString(key, formatHelper.formatDateTime(dataRow.getDate(key)));
					}
				}
			}
		}

		printDatas.setTableName("bs_mtool");
		resultRow.setObject("print_datas", printDatas);

		// The request URI goes into params before the hook runs, so the intercept receives it
		// together with the result row.
		params.setObject("cur_uri", requestHelper.getRequest().getRequestURI());
		checkHelper.checkCustomInterfaceCall(() -> {
			bsServiceIntercept.bsGetWebPrintDataApi(params, resultRow);
		});
		return resultRow;
	}
}
