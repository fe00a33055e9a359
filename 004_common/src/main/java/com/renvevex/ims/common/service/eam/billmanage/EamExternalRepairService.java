/*
 * Runs two workflows against a maintenance bill (eam_mn_hd with its model lines in eam_mn_md_dt
 * and per-item lines in eam_mn_id_dt): a scan-and-save flow that lists open model lines,
 * recommends a storage location, validates a scanned item and records its take-out, and a
 * repair-complete flow that closes out one taken-out item and, once nothing is open, the bill
 * header. Nearly every method branches on eam_model_src, where 1, 2 and 3 select the bs_dev,
 * bs_mtool or bs_spare master table with its model table and column names. The two flows share
 * state through the caller's DataRow: the first row of detailtable is treated as the selected
 * model line, and checkLpn leaves eam_model_code and eam_ref_row in params, which the private
 * helpers of saveExternalRepairData read back, so checkLpn must run on the same params before a
 * save. Both write flows generate a BS_TRX_CODE transaction code before writing the bs_queue and
 * trans rows, and both log each master-table status change through insertLog.
 */
package com.renvevex.ims.common.service.eam.billmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.util.EamServiceIntercept;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 外修（抬出/维修完成）服务
 *
 */
public class EamExternalRepairService extends BaseService {
	
	/**
	 * Used to generate transaction codes, load spare master data and check the current user's
	 * store permission.
	 */
	@Autowired
	private BsService bsService;
	
	/**
	 * Supplies the per-organisation parameter lists that decide whether a bs_queue row is written
	 * for an item's model type.
	 */
	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	
	/**
	 * Customisation hook called with mode 4, both after the scan checks and after the save writes.
	 */
	@Autowired
	private EamServiceIntercept eamServiceIntercept;
	
	/**
	 * Runs in one master transaction, so the id-detail update, status change, queue and trans
	 * inserts, header close and attachment inserts commit or roll back together. dataRow is
	 * expected to be one row from queryRepairCompleteDetailData with devid_rs set to the result
	 * and with now, store_code and the source's status and type columns present; now is read by
	 * several helpers but never set here.
	 */
	@MasterTransactional
	public void confirmRepairComplete(DataRow dataRow) {

		// 更新eam_mn_id_dt
		updateEamMnIdDt4RepairComplete(dataRow);

		// 更新设备主表
		updateEamRef4RepairComplete(dataRow);

		// The code is created only after the two updates but before the queue and trans inserts,
		// because both of those read trx_code from dataRow; it is written into the caller's row,
		// so it stays visible after return. The header update then runs last among the table
		// writes, so its open-line query already sees this item's new devid_rs.
		DataRow codeParams = DataRowImpl.create();
		codeParams.setString("org_code", dataRow.getString("org_code"));
		codeParams.setString("dn_rule_code", "BS_TRX_CODE");
		String aTrxCode = bsService.createCode(codeParams);
		dataRow.setString("trx_code", aTrxCode);
		// 插入bsqueue
		insertBsQueue4RepairComplete(dataRow);

		// 插入eam_dmd_trans/eam_mmd_trans/eam_smd_trans
		insertEamTrans4RepairComplete(dataRow);

		// 更新eam_mn_hd
		updateEamMnHd4RepairComplete(dataRow);
		
		//插入附件信息
		insertImsAtts(dataRow);
	}

	
	/**
	 * 插入附件信息
	 * 
	 * @param dataRow
	 * 
	 */
	private void insertImsAtts(DataRow dataRow) {

		// With no attachment table, or an empty one, nothing is inserted.
		if (dataRow.notExistsOrIsEmpty("ims_atts")) {
			return;
		}

		// Each attachment row becomes one ims_atts row, tied to the repaired item through
		// att_ref_id, which is the global_id of the eam_mn_id_dt row returned by
		// queryRepairCompleteDetailData.
		DataTable imsAtts = dataRow.getObject("ims_atts", DataTable.class);

		imsAtts.forEach(item -> {

			DataRow attsParams = DataRowImpl.create();
			attsParams.setObject("att_code", item.getObject("att_code"));
			attsParams.setObject("att_ref_id", dataRow.getObject("global_id"));
			attsParams.setObject("att_name", item.getObject("att_name"));
			attsParams.setObject("att_st_type", item.getObject("att_st_type"));
			attsParams.setObject("compress_flg", item.getObject("compress_flg"));
			attsParams.setObject("att_size", item.getObject("att_size"));
			attsParams.setObject("mime_type", item.getObject("mime_type"));
			// model_code is copied only when present and non-empty; otherwise the column is left
			// out of the insert.
			if (item.existsAndNotEmpty("model_code")) {
				attsParams.setObject("model_code", item.getObject("model_code"));
			}
			attsParams.setObject("att_spec", item.getObject("att_spec"));

			masterDaoHelper.insertTable("ims_atts", attsParams);

		}); // forEach
	}

	/**
	 * 查询维修保养详情
	 * 
	 * @param params
	 * 
	 */
	public DataRow queryRepairComplete(DataRow params) {
		// Both aorg_code and aref_code must be supplied; the query below binds them straight from
		// params.
		String aorgCode = checkHelper.checkParamsAndGetValue(params, "aorg_code", 3L, String.class);

		String arefCode = checkHelper.checkParamsAndGetValue(params, "aref_code", 3L, String.class);

		// Looks for an open bill (eam_mn_type 1, eam_mn_stat 2) that has an item line for this
		// code still at devid_rs 0, meaning taken out and not yet completed.
		String sql = "select a.eam_mn_code,a.eam_model_src from eam_mn_hd a \n"
				+ "inner join eam_mn_id_dt b on a.org_code = b.org_code and a.eam_mn_code =b.eam_mn_code \n"
				+ "where a.org_code=:aorg_code and a.eam_mn_type =1 and a.eam_mn_stat =2 and b.ref_code =:aref_code and b.devid_rs=0";
		DataTable table = this.masterDaoHelper.select(sql, params);
		// When no open line matches, every path raises an error: the code is checked against
		// bs_dev, bs_mtool and bs_spare in that order and the first table that holds it supplies a
		// specific message; if none holds it, the generic message with code and organisation is
		// thrown.
		if (table.isEmpty()) {
			String checkSql = "select 1 from bs_dev where org_code=:aorg_code and dev_code =:aref_code";
			Boolean flag = this.masterDaoHelper.hasData(checkSql, params);
			BusinessAssertion.isFalse(flag, messageHelper.getAsFormat("eam.msg.0225", new Object[] { arefCode }));
			checkSql = "select 1 from bs_mtool where org_code=:aorg_code and mtool_code =:aref_code";
			flag = this.masterDaoHelper.hasData(checkSql, params);
			BusinessAssertion.isFalse(flag, messageHelper.getAsFormat("eam.msg.0226", new Object[] { arefCode }));
			checkSql = "select 1 from bs_spare where org_code=:aorg_code and spare_code =:aref_code";
			flag = this.masterDaoHelper.hasData(checkSql, params);
			BusinessAssertion.isFalse(flag, messageHelper.getAsFormat("eam.msg.0227", new Object[] { arefCode }));
			throw new BusinessException(
					messageHelper.getAsFormat("eam.msg.0228", new Object[] { arefCode, aorgCode }));
		}
		// An item open on more than one line is rejected, and the message names the first two
		// distinct bill codes found.
		if (table.size() > 1) {
			List<String> codeList = table.stream().map(item -> item.getString("eam_mn_code")).distinct()
					.collect(Collectors.toList()); // 相同的eam_mn_code
			throw new BusinessException(
					messageHelper.getAsFormat("eam.msg.0230", new Object[] { codeList.get(0), codeList.get(1) }));
		}
		// Exactly one row remains; its eam_model_src chooses which master and model tables the
		// detail query joins.
		DataRow row = table.get(0);

		int eamModelSrc = row.getInt("eam_model_src");
		String eamMnCode = row.getString("eam_mn_code");

		DataTable dataTable = queryRepairCompleteDetailData(eamModelSrc, aorgCode, eamMnCode);
		// The caller gets the detail rows under datatable plus eam_model_src, which it passes back
		// later as the source selector.
		DataRow rs = DataRowImpl.create().setObject("datatable", dataTable).setInt("eam_model_src", eamModelSrc);

		return rs;
	} // queryRepairComplete

	/**
	 * 查询eam_mn_hd明细
	 * 
	 * @param eamModelSrc
	 * @param orgCode
	 * @param eamMnCode
	 * @return
	 */
	public DataTable queryRepairCompleteDetailData(int eamModelSrc, String orgCode, String eamMnCode) {
		// The column list and join text are filled per source so that a single query shape serves
		// devices (1), tools (2) and spares (3).
		StringBuilder columnStrBuil = new StringBuilder();
		StringBuilder tableStrBuil = new StringBuilder();
		if (eamModelSrc == 1) {
			columnStrBuil.append("c.dmd_code,c.dmd_name, c.dmd_type, d.dev_name,d.dev_stat, d.store_code");
			tableStrBuil.append("inner join bs_dev_md c on b.org_code =c.org_code and b.eam_model_code = c.dmd_code \n"
					+ "inner join bs_dev d on d.org_code =c.org_code and b.ref_code = d.dev_code\n");
		} else if (eamModelSrc == 2) {
			columnStrBuil.append("c.mmd_code,c.mmd_name, c.mmd_type, d.mtool_name,d.mtool_stat, d.store_code");
			tableStrBuil.append(
					"inner join bs_mtool_md c on b.org_code =c.org_code and b.eam_model_code = c.mmd_code \n"
							+ "inner join bs_mtool d on d.org_code =c.org_code and b.ref_code = d.mtool_code\n");
		} else if (eamModelSrc == 3) {
			columnStrBuil.append("c.smd_code,c.smd_name, c.smd_type, d.spare_name,d.spare_stat, d.store_code");
			tableStrBuil.append("inner join bs_spare_md c on b.org_code =c.org_code and b.eam_model_code = c.smd_code \n"
					+ "inner join bs_spare d on d.org_code =c.org_code and b.ref_code = d.spare_code\n");
		}
		// ref_code is selected under three aliases, dev_code, mtool_code and spare_code, so
		// callers can read the item code by the column name of whichever source they handle. Only
		// item lines with devid_rs 0 come back, ordered by model code and then item code.
		String querySql = "select b.global_id, b.org_code,b.eam_mn_code,b.seq,b.sub_seq,b.ref_code,"
				+ "b.ref_code dev_code,b.ref_code mtool_code,b.ref_code spare_code,b.devid_rs ,b.eam_model_code ,b.cmprp_date ,"
				+ "a.eam_model_src, " + columnStrBuil.toString()
				+ " from eam_mn_hd a \n inner join eam_mn_id_dt b on a.org_code =b.org_code and a.eam_mn_code =b.eam_mn_code \n"
				+ tableStrBuil.toString()
				+ " where a.org_code=:aorg_code and a.eam_mn_code=:eam_mn_code and a.eam_mn_type =1  and "
				+ "a.eam_mn_stat =2  and b.devid_rs=0 order by b.eam_model_code,b.ref_code";
		// A fresh parameter row is built because this method takes plain arguments; its key names
		// must match the :aorg_code and :eam_mn_code placeholders.
		DataRow queryParams = DataRowImpl.create();
		queryParams.setString("aorg_code", orgCode);
		queryParams.setString("eam_mn_code", eamMnCode);
		DataTable dataTable = this.masterDaoHelper.select(querySql, queryParams);
		return dataTable;
	}

	/**
	 * 查询外修明细列表（未完成数量大于0）
	 * 
	 * @param params
	 * @return
	 */
	public DataRow getPdaExternalRepairDetailList(DataRow params) {

		DataRow result = DataRowImpl.create();

		String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
		String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);
		// eam_model_src is read as an Integer and selects the model table joined below.
		int eamModelSrc = checkHelper.checkParamsAndGetValue(params, "eam_model_src", 3L, Integer.class);

		StringBuilder columnStrBuil = new StringBuilder();
		StringBuilder tableStrBuil = new StringBuilder();
		// Each branch aliases the model name to eam_model_name so callers read one column whatever
		// the source; the spare join also requires smd_mg_type 2, so spare models of any other
		// management type drop out of the list.
		if (eamModelSrc == 1) {
			columnStrBuil.append("b.dmd_name eam_model_name, b.dmd_type");
			tableStrBuil.append("inner join bs_dev_md b on a.org_code=b.org_code and a.eam_model_code=b.dmd_code\n");
		} else if (eamModelSrc == 2) {
			columnStrBuil.append("b.mmd_name eam_model_name, b.mmd_type");
			tableStrBuil.append("inner join bs_mtool_md b on a.org_code=b.org_code and a.eam_model_code=b.mmd_code\n");
		} else if (eamModelSrc == 3) {
			columnStrBuil.append("b.smd_name eam_model_name, b.smd_type");
			tableStrBuil.append(
					"inner join bs_spare_md b on a.org_code=b.org_code and a.eam_model_code=b.smd_code and b.smd_mg_type=2\n");
		}
		// Only model lines that still have an uncompleted quantity above zero are listed.
		String sql = "select a.org_code,a.eam_mn_code,a.seq,a.eam_model_code, a.audit_qty, a.audit_cmp_qty, a.audit_uncmp_qty, "
				+ columnStrBuil.toString()
				+ " from eam_mn_md_dt a " + tableStrBuil.toString()
				+ " where a.org_code=:org_code and a.eam_mn_code=:eam_mn_code and a.audit_uncmp_qty>0 "
				+ "order by a.eam_model_code";

		// The caller's params are bound directly, so they must hold org_code and eam_mn_code under
		// exactly those names.
		DataTable dataTable = this.masterDaoHelper.select(sql, params);
		result.setObject("detailtable", dataTable);
		return result;
	}

	/**
	 * 获取推荐库位信息
	 * 
	 * @param params
	 */
	public void getRecommendInfo(DataRow params) {

		// detailtable must hold at least one row; its first row is taken as the selected line.
		DataTable detailTable = params.getObject("detailtable", DataTable.class);
		BusinessAssertion.isFalse(detailTable.isEmpty(), messageHelper.getAsFormat("eam.msg.0078"));
		DataRow row = detailTable.get(0);

		// sel_row is set only for the call below and removed afterwards; the recommendation is
		// written into that row object itself, so it appears in detailtable.
		params.setObject("sel_row", row);
		this.getRecommendInfoBySelRow(params);
		params.remove("sel_row");

	}

	/**
	 * 获取推荐库位信息
	 * 
	 * @param params
	 */
	public void getRecommendInfoBySelRow(DataRow params) {

		// params must carry sel_row, eam_model_src and org_code; the query is bound against params
		// as a whole.
		DataRow row = params.getObject("sel_row", DataRow.class);
		String sql = "";
		int eamModelSrc = params.getInt("eam_model_src");
		// The store list is narrowed in steps: tmp_all_store holds all stores of the organisation,
		// tmp_store_fp holds those the user has a valid ref_obj_type 1 permission row for, and
		// tmp_valid_store uses the permitted stores if there are any, otherwise all stores. For
		// devices the candidates are dev_stat 2 or 8, sorted with the higher status first.
		if (eamModelSrc == 1) {
			sql = "with tmp_all_store as (select org_code,store_code from bs_store where org_code =:org_code),\n"
					+ "tmp_store_fp as (select b.* from bs_store_power a inner join tmp_all_store b on a.org_code=b.org_code and a.store_code=b.store_code where a.ref_obj_type =1 and a.ref_obj_code=:ref_obj_code and a.is_valid='y'),\n"
					+ "tmp_valid_store as (select * from tmp_store_fp union all select * from tmp_all_store where not exists(select 1 from tmp_store_fp))\n"
					+ "select a.store_code,a.storeloc_code,a.dev_code as bs_code from bs_dev a inner join bs_dev_md b on a.org_code=b.org_code and a.dmd_code=b.dmd_code \n"
					+ "inner join tmp_valid_store c on a.org_code=c.org_code and a.store_code=c.store_code where b.org_code=:org_code and b.dmd_code=:eam_model_code \n"
					+ "and a.dev_stat in(2,8) order by a.dev_stat desc";
		} else if (eamModelSrc == 2) {
			// Tools additionally need loc_stat 1 and accept mtool_stat 0 or 6, higher status
			// first.
			sql = "with tmp_all_store as (select org_code,store_code from bs_store where org_code =:org_code),\n"
					+ "tmp_store_fp as (select b.* from bs_store_power a inner join tmp_all_store b on a.org_code=b.org_code and a.store_code=b.store_code \n"
					+ "where a.ref_obj_type =1 and a.ref_obj_code=:ref_obj_code and a.is_valid='y'),\n"
					+ "tmp_valid_store as (select * from tmp_store_fp union all select * from tmp_all_store where not exists(select 1 from tmp_store_fp)) \n"
					+ "select a.store_code,a.storeloc_code,a.mtool_code as bs_code from bs_mtool a inner join bs_mtool_md b on a.org_code=b.org_code and a.mmd_code=b.mmd_code \n"
					+ "inner join tmp_valid_store c on a.org_code=c.org_code and a.store_code=c.store_code where b.org_code=:org_code and b.mmd_code=:eam_model_code \n"
					+ "and a.loc_stat=1 and a.mtool_stat in(0,6) order by a.mtool_stat desc";
		} else if (eamModelSrc == 3) {
			// Spares follow the tool rules, using loc_stat 1 and spare_stat 0 or 6.
			sql = "with tmp_all_store as (select org_code,store_code from bs_store where org_code =:org_code),\n"
					+ "tmp_store_fp as (select b.* from bs_store_power a inner join tmp_all_store b on a.org_code=b.org_code and a.store_code=b.store_code \n"
					+ "where a.ref_obj_type =1 and a.ref_obj_code=:ref_obj_code and a.is_valid='y'),\n"
					+ "tmp_valid_store as (select * from tmp_store_fp union all select * from tmp_all_store where not exists(select 1 from tmp_store_fp)) \n"
					+ "select a.store_code,a.storeloc_code ,a.spare_code as bs_code from bs_spare a inner join bs_spare_md b on a.org_code=b.org_code and a.smd_code=b.smd_code \n"
					+ "inner join tmp_valid_store c on a.org_code=c.org_code and a.store_code=c.store_code where b.org_code=:org_code and b.smd_code=:eam_model_code \n"
					+ "and a.loc_stat=1 and a.spare_stat in(0,6) order by a.spare_stat desc";
		}
		// Both values are written into the caller's params: the current user's code feeds the
		// store-permission filter, and eam_model_code comes from the selected line.
		params.setString("ref_obj_code", requestHelper.getUser().getUserCode());
		params.setString("eam_model_code", row.getString("eam_model_code"));
		DataRow dataRow = masterDaoHelper.selectOne(sql, params);
		// No candidate found: the row is flagged n and given a message instead of a location.
		if (dataRow == null) {
			row.setString("recommend_info_bool", "n");
			row.setString("recommend_info", messageHelper.get("wms.msg.0462"));
		} else {
			// 有推荐库位
			row.setString("recommend_info_bool", "y");
			// recommend_info joins store and location with " / ", so store_code S01 and
			// storeloc_code L02 give "S01 / L02"; recommend_code is the matching item's code.
			row.setString("recommend_info", dataRow.getString("store_code") + " / " + dataRow.getString("storeloc_code"));
			row.setString("recommend_code", dataRow.getString("bs_code"));
		}

	} // getRecommendInfoBySelRow

	/**
	 * 扫描校验
	 * 
	 * @param params
	 */
	public void checkLpn(Params params) {

		// All three values are required; eam_model_src decides which item column is read from
		// params below.
		String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
		String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);
		int eamModelSrc = checkHelper.checkParamsAndGetValue(params, "eam_model_src", 3L, Integer.class);

		// 检查eam_mn_stat
		DataRow paramsRow = DataRowImpl.create();
		paramsRow.setString("org_code", orgCode);
		paramsRow.setString("eam_mn_code", eamMnCode);
		paramsRow.setString("model_code", "eam_mn_hd");
		// The bill header is checked through checkHelper.checkData with check_type 512 combined
		// with 1, that is 513.
		paramsRow.setLong("check_type", 512L | 1);
		checkHelper.checkData(paramsRow);

		// 获取对应设备 设备型号（用于后续查询）
		String columnCode = "";
		String tableMdCode = "";
		String dataCode = "";
		DataRow eamRefRow = null;
		// Each branch records the item column and model column names for later messages and
		// lookups, loads the scanned item's master row and checks its status.
		if (eamModelSrc == 1) {
			columnCode = "dev_code";
			tableMdCode = "dmd_code";

			dataCode = checkHelper.checkParamsAndGetValue(params, "dev_code", 3L, String.class);

			DataRow devParams = DataRowImpl.create();
			devParams.setString("org_code", orgCode);
			devParams.setString("dev_code", dataCode);
			devParams.setString("model_code", "bs_dev");
			// The device row is loaded with check_type 9 and must have dev_stat 2 or 8, the same
			// states the recommendation query offers.
			devParams.setLong("check_type", 9L);
			eamRefRow = checkHelper.checkData(devParams);
			checkHelper.checkStat(eamRefRow, "dev_code", "dev_stat", new int[] { 2, 8 });
			
			// A store_code is required because the store permission check and the later trans and
			// queue rows use it.
			BusinessAssertion.isFalse(eamRefRow.notExistsOrIsEmpty("store_code"),
					messageHelper.getAsFormat("eam.msg.0222", new Object[] { dataCode, orgCode }));

			// eam_model_code in params is overwritten with the scanned item's model, which
			// getEamCodeShowInfo compares with the selected line.
			params.setString("eam_model_code", eamRefRow.getString("dmd_code"));
		} else if (eamModelSrc == 2) {
			columnCode = "mtool_code";
			tableMdCode = "mmd_code";
			dataCode = checkHelper.checkParamsAndGetValue(params, "mtool_code", 3L, String.class);
			DataRow mtoolParams = DataRowImpl.create();
			mtoolParams.setString("org_code", orgCode);
			mtoolParams.setString("mtool_code", dataCode);
			mtoolParams.setString("model_code", "bs_mtool");
			mtoolParams.setLong("check_type", 9L);
			eamRefRow = checkHelper.checkData(mtoolParams);
			// Tools must have mtool_stat 0 or 6 and loc_stat 1, matching the recommendation
			// filter.
			checkHelper.checkStat(eamRefRow, "mtool_code", "mtool_stat", new int[] { 0, 6 });
			checkHelper.checkStat(eamRefRow, "mtool_code", "loc_stat", 1);
			
			BusinessAssertion.isFalse(eamRefRow.notExistsOrIsEmpty("store_code"),
					messageHelper.getAsFormat("eam.msg.0178", new Object[] { dataCode }));
			params.setString("eam_model_code", eamRefRow.getString("mmd_code"));
		} else if (eamModelSrc == 3) {
			columnCode = "spare_code";
			tableMdCode = "smd_code";
			dataCode = checkHelper.checkParamsAndGetValue(params, "spare_code", 3L, String.class);

			DataRow getSpareParams = DataRowImpl.create();
			getSpareParams.setString("org_code", orgCode);
			getSpareParams.setString("spare_code", dataCode);
			// Spares are loaded through bsService rather than checkData, and the master row is
			// read from the dsspare entry of the result.
			DataRow getSpareRs = bsService.bsGetSpareDataRow(getSpareParams);
			
			eamRefRow = getSpareRs.getObject("dsspare", DataRow.class);
			BusinessAssertion.isNotNull(eamRefRow,
					checkHelper.getColumnUndefinedMsg(params, new String[] { "org_code", "spare_code" }));
			// dataCode and params.spare_code are replaced by the code stored on the master row, so
			// the duplicate check, line lookups and later save use that stored value rather than
			// the scanned text.
			dataCode = eamRefRow.getString("spare_code");
			params.setString("spare_code", dataCode);
			// The spare must be marked valid with y.
			BusinessAssertion.isTrue("y".equals(eamRefRow.getString("is_valid")),
					checkHelper.getColumnNotEnableMsg(params, new String[] { "org_code", "spare_code" }));
			// Management type 2 is required, matching the smd_mg_type 2 filter in the detail list
			// query.
			checkHelper.checkStat(eamRefRow, "spare_code", "smd_mg_type", 2);// 设备型号管理类别需要为设备
			checkHelper.checkStat(eamRefRow, "spare_code", "spare_stat", new int[] { 0, 6 });
			checkHelper.checkStat(eamRefRow, "spare_code", "loc_stat", 1);
			BusinessAssertion.isFalse(eamRefRow.notExistsOrIsEmpty("store_code"),
					messageHelper.getAsFormat("eam.msg.0164", new Object[] { dataCode, orgCode }));
			params.setString("eam_model_code", eamRefRow.getString("smd_code"));
		}

		// 扫描的code在mtool，dev，spare中重复
		String repeatSql = "select 1 type from bs_mtool where mtool_code = :data_code and org_code=:org_code \n"
				+ "union all \n"
				+ "select 2 type from bs_dev where dev_code = :data_code and org_code=:org_code \n"
				+ "union all \nselect 3 type from bs_spare where spare_code = :data_code and org_code=:org_code \n";
		// The union returns one row for each master table that holds the code; exactly one row
		// means the code is unambiguous.
		DataRow p = DataRowImpl.create();
		p.setString("data_code", dataCode);
		p.setString("org_code", orgCode);
		DataTable repeatTable = masterDaoHelper.select(repeatSql, p);
		// When the code exists in more than one master table, the message lists those tables, for
		// example rows of type 1 and 2 give the 0336 text and the 0337 text joined by "、".
		if (repeatTable.size() > 1) {
			String repeatStr = "";
			for (int i=0; i<repeatTable.size(); i++) {
				int type = repeatTable.get(i).getInt("type");
				if (type == 1) {
					repeatStr = repeatStr + messageHelper.get("eam.msg.0336");
				} else if (type == 2) {
					repeatStr = repeatStr + messageHelper.get("eam.msg.0337");
				} else if (type == 3) {
					repeatStr = repeatStr + messageHelper.get("eam.msg.0338");
				}
				// The separator is added between entries only, never after the last one.
				if (i != repeatTable.size()-1) {
					repeatStr = repeatStr + "、";
				}
			}
			throw new BusinessException(messageHelper.getAsFormat("eam.msg.0335", new Object[] { dataCode, repeatStr }));
		}


		// 仓库权限
		DataRow storePowerParam = DataRowImpl.create();
		// The user's permission on the item's current store is checked through bsService.
		storePowerParam.setString("org_code", orgCode);
		storePowerParam.setString("store_code", eamRefRow.getString("store_code"));
		storePowerParam.setString("user_code", requestHelper.getUser().getUserCode());
		bsService.bsCheckUserStorePower(storePowerParam);

		// 查询eam_mn_md_dt
		String curMdCode = eamRefRow.getString(tableMdCode);
		// The bill's model line is looked up by the scanned item's model code read from its master
		// row.
		DataRow mnDtParam = DataRowImpl.create();
		mnDtParam.setObject("org_code", orgCode);
		mnDtParam.setObject("eam_mn_code", eamMnCode);
		mnDtParam.setObject("eam_model_code", curMdCode);
		String sqlMnDt = "select audit_uncmp_qty,org_code,eam_mn_code,eam_model_code from eam_mn_md_dt where eam_model_code = :eam_model_code and org_code = :org_code and eam_mn_code = :eam_mn_code";
		// A null row means the item's model is not on this bill at all.
		DataRow mnDtDb = this.masterDaoHelper.selectOne(sqlMnDt, mnDtParam);
		// mnDtDb为空，说明在单据中找不到该设备/载具/耗材，即参照不存在
		BusinessAssertion.isNotNull(mnDtDb,
				messageHelper.getAsFormat("eam.msg.0219", new Object[] { messageHelper.get("column." + columnCode),
						dataCode, curMdCode, eamMnCode }));

		// The model line must still have at least one uncompleted unit.
		boolean flag = NumberUtils.greater(mnDtDb.getNumeric("audit_uncmp_qty"), 0);
		BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("eam.msg.0246",
				new Object[] { messageHelper.get("column." + columnCode), dataCode, curMdCode }));

		
		// The same item may appear on this bill only once; any existing item line, whatever its
		// devid_rs, rejects the scan.
		String mnIdDtSql = "select 1 from eam_mn_id_dt "
				+ "where org_code=:org_code and eam_mn_code=:eam_mn_code "
				+ "and ref_code=:ref_code ";
		DataRow mnIdDtParam = DataRowImpl.create();
		mnIdDtParam.setString("org_code", orgCode);
		mnIdDtParam.setString("eam_mn_code", eamMnCode);
		mnIdDtParam.setString("ref_code", dataCode);
		boolean mnIdDtHasData = this.masterDaoHelper.hasData(mnIdDtSql, mnIdDtParam);
		// The item column is added to the parameter row only so the exists message can name it
		// with its value.
		mnIdDtParam.setString(columnCode, dataCode);
		BusinessAssertion.isFalse(mnIdDtHasData,
				checkHelper.getColumnExistsMsg(mnIdDtParam, new String[] { "eam_mn_code", columnCode }));
		
		// The master row is kept in params for the save helpers, which read store_code, status and
		// model type from it.
		params.setObject("eam_ref_row", eamRefRow);
		// 扫描校验自定义接口方法
		checkHelper.checkCustomInterfaceCall(()-> {
			// The hook receives a copy of params, and whatever it puts in outParams is merged back
			// into params.
			DataRow inParams = DataRowImpl.create().addAll(params);
			DataRow outParams = DataRowImpl.create();
			eamServiceIntercept.eamCheckForApplyApi(inParams, outParams, 4);
			params.addAll(outParams);
		});


		// 校验完成后切换到扫描型号对应的明细行
		this.getEamCodeShowInfo(params);
		
	}

	/**
	 * 校验完成后，将选中明细行切换为扫描型号对应的明细行
	 * 
	 * @param params
	 */
	public void getEamCodeShowInfo(DataRow params) {

		
		// The first row of detailtable is the line currently shown as selected.
		DataTable mnMdDtTable = params.getObject("detailtable", DataTable.class);
		DataRow selMnDtRow = mnMdDtTable.get(0);  
		// Nothing changes when the scanned model already matches the selected line.
		if (selMnDtRow.getString("eam_model_code").equals(params.getString("eam_model_code"))){
			return;
		}
		

		// The open-line list is reloaded with the same params; if no line has an uncompleted
		// quantity left, the scan cannot be applied.
		DataTable dataTable = getPdaExternalRepairDetailList(params).getObject("detailtable", DataTable.class);
		if (dataTable.isEmpty()) {
			throw new BusinessException(messageHelper.get("common.not.data.operator"));
		}

		// rownum records the matching line's position in the reloaded list, so a match on the
		// third row gets "2"; the selected row is then replaced by that line. Without a match
		// detailtable stays unchanged.
		int rownum = 0;
		for (DataRowImpl row : dataTable.getRows()) {
			if (row.getString("eam_model_code").equals(params.getString("eam_model_code"))) {
				// 用扫描型号对应的明细替换当前选中行
				mnMdDtTable.remove(0);
				row.setString("rownum",String.valueOf(rownum));
				mnMdDtTable.add(row);
				break;
			}
			rownum++;
		}
	}

	/**
	 * 保存外修抬出数据
	 * 
	 * @param params
	 */
	@MasterTransactional
	public void saveExternalRepairData(Params params) {

		// Expects the params prepared by checkLpn, including detailtable with the matching line
		// first and eam_ref_row.
		String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
		String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);
		int eamModelSrc = checkHelper.checkParamsAndGetValue(params, "eam_model_src", 3L, Integer.class);

		String tableEamCode = "";
		String tableEamStat = "";
		String tableEamModelType = "";
		String tableEamModelCode = "";
		// The source maps to the item, status, model-type and model-code columns, which the
		// helpers use to address the right master and trans tables.
		if (eamModelSrc == 1) {
			tableEamCode = "dev_code";
			tableEamStat = "dev_stat";
			tableEamModelType = "dmd_type";
			tableEamModelCode = "dmd_code";
		} else if (eamModelSrc == 2) {
			tableEamCode = "mtool_code";
			tableEamStat = "mtool_stat";
			tableEamModelType = "mmd_type";
			tableEamModelCode = "mmd_code";
		} else if (eamModelSrc == 3) {
			tableEamCode = "spare_code";
			tableEamStat = "spare_stat";
			tableEamModelType = "smd_type";
			tableEamModelCode = "smd_code";
		}
		// The scanned item code is read under the source's own column, for example dev_code for
		// devices.
		String eamCode = checkHelper.checkParamsAndGetValue(params, tableEamCode, 3L, String.class);

		DataRow extParam = DataRowImpl.create();
		// One server timestamp is shared by every row written in this save, so the item line,
		// queue and trans rows carry the same time.
		Date now = masterDaoHelper.getServerDateTime();
		extParam.setDate("now", now);
		extParam.setString("table_eam_code", tableEamCode);
		extParam.setString("eam_code", eamCode);
		extParam.setString("table_eam_model_type", tableEamModelType);
		extParam.setString("table_eam_model_code", tableEamModelCode);
		extParam.setString("table_eam_stat", tableEamStat);

		// 插入eam_mn_id_dt
		insertEamMnIdDt(params, extParam);

		// 更新eam_mn_md_dt
		updateEamMnMdDt(params, extParam);

		// 更新设备主表
		updateEamRef(params, extParam);
		
		// As in the repair-complete flow, the transaction code is generated after the line and
		// status updates and before the queue and trans inserts that read it from extParam.
		DataRow codeParams = DataRowImpl.create();
		codeParams.setString("org_code", orgCode);
		codeParams.setString("dn_rule_code", "BS_TRX_CODE");
		String aTrxCode = bsService.createCode(codeParams);
		extParam.setString("trx_code", aTrxCode);
		// 插入bsqueue
		insertBsQueue(params, extParam);

		// 插入eam_dmd_trans/eam_mmd_trans/eam_smd_trans
		insertEamTrans(params, extParam);
		
		// 保存自定义接口方法
		checkHelper.checkCustomInterfaceCall(()-> {
			// The hook receives a copy of params after all writes, and its outputs are merged back
			// into params.
			DataRow inParams = DataRowImpl.create().addAll(params);
			DataRow outParams = DataRowImpl.create();
			eamServiceIntercept.eamSaveForApplyApi(inParams, outParams, 4);
			params.addAll(outParams);
		});

		// 刷新网格
		DataTable dataTable = getPdaExternalRepairDetailList(params).getObject("detailtable", DataTable.class);
		// all_done is set to y only when, after this save, no model line has an uncompleted
		// quantity left; otherwise the key is left untouched.
		if (dataTable.isEmpty()) {
				params.setString("all_done", "y");
		} 

	}

	/**
	 * 插入eam_dmd_trans/eam_mmd_trans/eam_smd_trans
	 * 
	 * @param params
	 */
	private void insertEamTrans(DataRow params, DataRow extParam) {
		// Reads the selected line from detailtable and the item's master row that checkLpn stored
		// in params.
		String orgCode = params.getString("org_code");
		Integer eamModelSrc = params.getInt("eam_model_src");
		String eamMnCode = params.getString("eam_mn_code");
		DataRow eamMnMdDtRow = params.getObject("detailtable", DataTable.class).get(0);
		DataRow eamRefRow = params.getObject("eam_ref_row", DataRow.class);

		String eamModelCode = eamMnMdDtRow.getString("eam_model_code");
		String trxCode = extParam.getString("trx_code");
		Date now = extParam.getDate("now");

		String eamCode = extParam.getString("eam_code");
		String tableEamModelCode = extParam.getString("table_eam_model_code");
		String tableEamCode = extParam.getString("table_eam_code");

		// Spares use eam_smd_trans with EAM0019, tools eam_mmd_trans with EAM0018, and any other
		// value falls to eam_dmd_trans with EAM0020.
		boolean smdBool = 3 == eamModelSrc.intValue();
		boolean mmdBool = 2 == eamModelSrc.intValue();
		String tableTrans = smdBool ? "eam_smd_trans" : mmdBool ? "eam_mmd_trans" : "eam_dmd_trans";
		String trxType = smdBool ? "EAM0019" : mmdBool ? "EAM0018" : "EAM0020";

		DataRow transDataRow = DataRowImpl.create();
		transDataRow.setObject("org_code", orgCode);
		transDataRow.setObject("trx_code", trxCode);
		transDataRow.setObject("seq", 1);
		transDataRow.setObject("trx_type", trxType);
		transDataRow.setObject("trx_date", now);
		transDataRow.setObject(tableEamModelCode, eamModelCode);
		transDataRow.setObject(tableEamCode, eamCode);
		// Take-out writes io_type 2, while the repair-complete flow writes io_type 1.
		transDataRow.setObject("io_type", 2);
		transDataRow.setObject("store_code", eamRefRow.getString("store_code"));
		// Each scan records one unit, and src_trx_seq links the row to the bill's model line.
		transDataRow.setObject("qty", BigDecimal.ONE);
		transDataRow.setObject("src_trx_code", eamMnCode);
		transDataRow.setObject("src_trx_seq", eamMnMdDtRow.getLong("seq"));

		this.masterDaoHelper.insertTable(tableTrans, transDataRow);

	}

	/**
	 * 插入bsqueue
	 * 
	 * @param params
	 */
	private void insertBsQueue(DataRow params, DataRow extParam) {
		// Uses the same inputs as insertEamTrans; the model type is read from the item's master
		// row under the column named in extParam.
		String orgCode = params.getString("org_code");
		Integer eamModelSrc = params.getInt("eam_model_src");
		String eamMnCode = params.getString("eam_mn_code");
		DataRow eamMnMdDtRow = params.getObject("detailtable", DataTable.class).get(0);
		DataRow eamRefRow = params.getObject("eam_ref_row", DataRow.class);

		String eamModelCode = eamMnMdDtRow.getString("eam_model_code"); // 本单据eam_model_code
		String trxCode = extParam.getString("trx_code"); // 流水号
		Date now = extParam.getDate("now"); // 操作时间
		String userCode = requestHelper.getUser().getUserCode(); // 操作人
		String eamCode = extParam.getString("eam_code");
		String tableEamModelType = extParam.getString("table_eam_model_type");

		// 当前设备检查/设备保养所在设备档案数据中设置的Model Type
		Integer eamModelType = eamRefRow.getInt(tableEamModelType);

		boolean smdBool = 3 == eamModelSrc.intValue();
		boolean mmdBool = 2 == eamModelSrc.intValue();
		// The parameter code and opt_src_type are chosen by source: bsp106 and 98 for spares,
		// bsp053 and 97 for tools, bsp044 and 99 otherwise.
		String bspCode = smdBool ? "bsp106" : mmdBool ? "bsp053" : "bsp044";
		// opt_src_type
		int optSrcType = smdBool ? 98 : mmdBool ? 97 : 99;
		// 获取当前记录对应eamModelType是否控制记入资产映射队列
		boolean containsDmdType = bsOrgPrmService.getList(orgCode, bspCode, false)
				.contains(String.valueOf(eamModelType));
		// A queue row is written only when the model type, compared as a string, is in the
		// organisation's list for that parameter code; dmd_type 3 needs "3" in the list.
		if (containsDmdType) {
			String trxType = smdBool ? "EAM0019" : mmdBool ? "EAM0018" : "EAM0020"; // trx_type

			DataRow insertRow = DataRowImpl.create();
			// queue_inc is drawn from its sequence so every queue row gets its own number.
			insertRow.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
			insertRow.setObject("org_code", orgCode);
			insertRow.setObject("trx_code", trxCode);
			insertRow.setObject("trx_seq", 1);
			insertRow.setObject("trx_date", now);
			insertRow.setObject("trx_by", userCode);
			insertRow.setObject("trx_type", trxType);
			insertRow.setObject("lpn", eamCode);
			insertRow.setObject("mtrl_code", eamModelCode);
			insertRow.setObject("store_code", eamRefRow.getString("store_code"));
			insertRow.setObject("quantity", BigDecimal.ONE);
			insertRow.setObject("ref_trx_code", eamMnCode);
			insertRow.setObject("opt_src_type", optSrcType);
			insertRow.setObject("o_inf_type", 1);
			// ref_trx_seq is fixed at 0 for these rows.
			insertRow.setObject("ref_trx_seq", 0);
			insertRow.setObject("merge_qty", BigDecimal.ZERO);
			insertRow.setObject("trx_post", "n");
			insertRow.setObject("post_num", BigDecimal.ZERO);
			insertRow.setObject("is_del", "n");

			masterDaoHelper.insertTable("bs_queue", insertRow);
		}
	}

	/**
	 * 更新eam_mn_md_dt
	 * 
	 * @param params
	 */
	private void updateEamMnMdDt(DataRow params, DataRow extParam) {
		// The counts come from the selected line as loaded by the list query, not re-read from the
		// table here.
		DataRow eamMnMdDtRow = params.getObject("detailtable", DataTable.class).get(0);
		eamMnMdDtRow.getString("eam_model_code");

		BigDecimal auditCmpQty = eamMnMdDtRow.getNumeric("audit_cmp_qty");
		BigDecimal auditUncmpQty = eamMnMdDtRow.getNumeric("audit_uncmp_qty");

		// 更新eam_mn_md_dt
		DataRow dataRow = DataRowImpl.create();
		// One unit moves from uncompleted to completed: audit_cmp_qty 2 and audit_uncmp_qty 3
		// become 3 and 2.
		dataRow.setObject("audit_cmp_qty", auditCmpQty.add(BigDecimal.ONE));
		dataRow.setObject("audit_uncmp_qty", auditUncmpQty.subtract(BigDecimal.ONE));
		// The old_ entries pass the counts read earlier and the line's key columns to updateTable
		// alongside the new values.
		dataRow.setObject("old_audit_cmp_qty", auditCmpQty);
		dataRow.setObject("old_audit_uncmp_qty", auditUncmpQty);
		dataRow.setObject("old_org_code", eamMnMdDtRow.getObject("org_code"));
		dataRow.setObject("old_eam_mn_code", eamMnMdDtRow.getObject("eam_mn_code"));
		dataRow.setObject("old_seq", eamMnMdDtRow.getObject("seq"));

		masterDaoHelper.updateTable("eam_mn_md_dt", dataRow);

	}

	/**
	 * 更新设备主表
	 * 
	 * @param params
	 */
	private void updateEamRef(DataRow params, DataRow extParam) {
		// The item's code and current status come from the master row that checkLpn stored as
		// eam_ref_row.
		String orgCode = params.getString("org_code");
		Integer eamModelSrc = params.getInt("eam_model_src");
		DataRow eamRefRow = params.getObject("eam_ref_row", DataRow.class);

		String tableEamCode = extParam.getString("table_eam_code");
		String tableEamStat = extParam.getString("table_eam_stat");

		// 更新设备主表
		boolean smdBool = 3 == eamModelSrc.intValue();
		boolean mmdBool = 2 == eamModelSrc.intValue();
		String eamTable = smdBool ? "bs_spare" : mmdBool ? "bs_mtool" : "bs_dev";

		// After take-out, spares and tools get status 2 and devices get status 4.
		Integer eamRefStat = smdBool ? 2 : mmdBool ? 2 : 4;

		DataRow updateRow = DataRowImpl.create();
		updateRow.setObject("old_org_code", orgCode);
		// old_ entries carry the organisation, the item code and the status read at scan time,
		// next to the new status.
		updateRow.setObject("old_" + tableEamCode, eamRefRow.getObject(tableEamCode));
		updateRow.setObject("old_" + tableEamStat, eamRefRow.getObject(tableEamStat));
		updateRow.setObject(tableEamStat, eamRefStat);
		this.masterDaoHelper.updateTable(eamTable, updateRow);

		// The log's doc_code is read from params under the item column, for example dev_code.
		insertLog(params, updateRow, new String[] { tableEamCode });

	}

	/**
	 * 插入eam_mn_id_dt
	 * 
	 * @param params
	 */
	private void insertEamMnIdDt(DataRow params, DataRow extParam) {
		// The new item line belongs to the selected model line, sharing its seq and model code.
		String orgCode = params.getString("org_code");
		String eamMnCode = params.getString("eam_mn_code");
		DataRow eamMnMdDtRow = params.getObject("detailtable", DataTable.class).get(0);
		String eamModelCode = eamMnMdDtRow.getString("eam_model_code"); // 本单据eam_model_code

		String eamCode = extParam.getString("eam_code");
		Date now = extParam.getDate("now");

		// sub_seq is numbered within that model line's seq.
		Object autoSubSeq = autoSubSeq(orgCode, eamMnCode, eamMnMdDtRow.getObject("seq"));

		// 插入eam_mn_id_dt
		DataRow idDtParam = DataRowImpl.create();
		idDtParam.setObject("org_code", orgCode);
		idDtParam.setObject("eam_mn_code", eamMnCode);
		idDtParam.setObject("seq", eamMnMdDtRow.getObject("seq"));
		idDtParam.setObject("sub_seq", autoSubSeq);
		idDtParam.setObject("ref_code", eamCode); // 设备/载具/耗材编码
		idDtParam.setObject("eam_model_code", eamModelCode);
		idDtParam.setObject("qty", BigDecimal.ONE);
		// The line is marked scanned at the shared timestamp with devid_rs 0, the open state that
		// queryRepairComplete searches for.
		idDtParam.setObject("is_scan", "y");
		idDtParam.setObject("scan_date", now);
		idDtParam.setObject("devid_rs", 0);

		masterDaoHelper.insertTable("eam_mn_id_dt", idDtParam);
	}

	/**
	 * 自动生成sub_seq
	 * 
	 * @param orgCode   机构代码
	 * @param eamMnCode 单号
	 * @param seq
	 * @return
	 */
	private Object autoSubSeq(String orgCode, String eamMnCode, Object seq) {

		// 根据orgCode，eamMnCode，seq到eam_mn_id_dt获取SubSeq
		// 找到sub_seq的最大值
		DataRow dtParam = DataRowImpl.create();
		// Keyed by organisation, bill and model-line seq.
		dtParam.setObject("eam_mn_code", eamMnCode);
		dtParam.setObject("org_code", orgCode);
		dtParam.setObject("seq", seq);
		// The next sub_seq is the current maximum plus one, or 1 when the line has no items yet:
		// existing 1 and 2 give 3.
		String sqlDt = "select \n"
				+ "case  \n"
				+ "when max(sub_seq)+1 is null then 1 else max(sub_seq)+1 \n"
				+ "end sub_seq \n"
				+ "from eam_mn_id_dt \n"
				+ "where org_code = :org_code \n"
				+ "and eam_mn_code = :eam_mn_code and seq = :seq";
		DataRow subSeqRow = this.masterDaoHelper.selectOne(sqlDt, dtParam);
		return subSeqRow.getObject("sub_seq");
	}

	/**
	 * 更新eam_mn_hd
	 * 
	 * @param dataRow
	 */
	private void updateEamMnHd4RepairComplete(DataRow dataRow) {

		// dataRow must supply now; the close user is the current request user.
		Date now = dataRow.getDate("now");
		String userCode = this.requestHelper.getUser().getUserCode();

		// 不存在未完成的明细时，将eam_mn_hd.eam_mn_stat改为3
		String sql = "select 1 \n"
				+ "from eam_mn_hd a \n"
				+ "  inner join eam_mn_md_dt b on a.org_code=b.org_code and a.eam_mn_code =b.eam_mn_code\n"
				+ "  left join eam_mn_id_dt c on a.org_code=c.org_code and a.eam_mn_code =c.eam_mn_code and b.seq=c.seq\n"
				+ "  where a.org_code=:org_code \n" // 0-1机构id
				+ "  and a.eam_mn_code=:eam_mn_code \n" // 0-2单据id
				+ "  and a.eam_mn_type =1\n"
				+ "  and a.eam_mn_stat =2\n"
				+ "  and (c.devid_rs=0 or b.audit_uncmp_qty>0)\n";

		// dataRow is bound as the parameters, so it must carry org_code and eam_mn_code.
		Boolean flag = this.masterDaoHelper.hasData(sql, dataRow);

		// With no open line left, the header moves to status 3 with close and completion user and
		// date, and is_cmprp becomes y.
		if (!flag) {
			// 更新eam_mn_hd
			DataRow updateRow = DataRowImpl.create();
			updateRow.setObject("eam_mn_stat", 3);
			updateRow.setObject("close_user", userCode);
			updateRow.setObject("close_date", now);

			// The old_ entries give the expected prior state: status 2, no close or completion
			// data, is_cmprp n.
			updateRow.setObject("old_eam_mn_stat", 2);
			updateRow.setObject("old_close_user", null);
			updateRow.setObject("old_close_date", null);
			updateRow.setObject("is_cmprp", "y");
			updateRow.setObject("cmprp_date", now);
			updateRow.setObject("cmprp_user", userCode);
			updateRow.setObject("old_is_cmprp", "n");
			updateRow.setObject("old_cmprp_date", null);
			updateRow.setObject("old_cmprp_user", null);
			updateRow.setObject("old_org_code", dataRow.getObject("org_code"));
			updateRow.setObject("old_eam_mn_code", dataRow.getObject("eam_mn_code"));

			this.masterDaoHelper.updateTable("eam_mn_hd", updateRow);

			// The header change is logged with the bill code as doc_code.
			insertLog(dataRow, updateRow, new String[] { "eam_mn_code" });

		}

	}

	/**
	 * 插入eam_dmd_trans/eam_smd_trans/eam_mmd_trans
	 * 
	 * @param dataRow
	 */
	private void insertEamTrans4RepairComplete(DataRow dataRow) {
		// Completion rows use io_type 1, the counterpart of io_type 2 written at take-out, with
		// quantity 1 and the bill code as source.
		String tableTrans = "";
		DataRow transDataRow = DataRowImpl.create();
		transDataRow.setObject("org_code", dataRow.getString("org_code"));
		transDataRow.setObject("trx_code", dataRow.getString("trx_code"));
		transDataRow.setObject("seq", 1);
		transDataRow.setObject("trx_date", dataRow.getObject("now"));
		transDataRow.setObject("io_type", 1);
		transDataRow.setObject("store_code", dataRow.getString("store_code"));
		transDataRow.setObject("qty", BigDecimal.ONE);
		transDataRow.setObject("src_trx_code", dataRow.getString("eam_mn_code")); // 单据编码
		// 根据eam_model_src分别赋值
		int eamModelSrc = dataRow.getInt("eam_model_src");
		// eam_model_code is used when non-blank; otherwise the model code is taken from the
		// source's own model column (dmd_code, mmd_code or smd_code), which the detail query
		// returns.
		String eamModelCode = dataRow.getString("eam_model_code");
		// Completion uses EAM0023, EAM0021 and EAM0022 for devices, tools and spares, distinct
		// from the take-out types.
		if (eamModelSrc == 1) {
			transDataRow.setObject("trx_type", "EAM0023");
			if (StringUtils.isBlank(eamModelCode)) {// 去除null 空 和空白
				eamModelCode = dataRow.getString("dmd_code");
			}
			transDataRow.setObject("dmd_code", eamModelCode);
			transDataRow.setObject("dev_code", dataRow.getObject("ref_code"));
			tableTrans = "eam_dmd_trans";
		} else if (eamModelSrc == 2) {
			transDataRow.setObject("trx_type", "EAM0021");
			if (StringUtils.isBlank(eamModelCode)) {// 去除null 空 和空白
				eamModelCode = dataRow.getString("mmd_code");
			}
			transDataRow.setObject("mmd_code", eamModelCode);
			transDataRow.setObject("mtool_code", dataRow.getObject("ref_code"));
			tableTrans = "eam_mmd_trans";
		} else if (eamModelSrc == 3) {
			transDataRow.setObject("trx_type", "EAM0022");
			if (StringUtils.isBlank(eamModelCode)) {// 去除null 空 和空白
				eamModelCode = dataRow.getString("smd_code");
			}
			transDataRow.setObject("smd_code", eamModelCode);
			transDataRow.setObject("spare_code", dataRow.getObject("ref_code"));
			tableTrans = "eam_smd_trans";
		}
		masterDaoHelper.insertTable(tableTrans, transDataRow);
	}

	/**
	 * 插入bsqueue表
	 * 
	 * @param dataRow
	 */
	private void insertBsQueue4RepairComplete(DataRow dataRow) {
		// Same queue rule as insertBsQueue, but the model type is read from dataRow's dmd_type,
		// mmd_type or smd_type column as returned by the detail query.
		String bspCode = "";
		String eamModelType = "";
		String trxType = "";
		// opt_src_type
		int optSrcType = 0;
		// 根据eam_model_src分别赋值
		String orgCode = dataRow.getString("org_code"); // 机构代码
		int eamModelSrc = dataRow.getInt("eam_model_src");
		if (eamModelSrc == 1) {
			bspCode = "bsp044";
			eamModelType = dataRow.getString("dmd_type");
			trxType = "EAM0023";
			optSrcType = 99;
		} else if (eamModelSrc == 2) {
			bspCode = "bsp053";
			eamModelType = dataRow.getString("mmd_type");
			trxType = "EAM0021";
			optSrcType = 97;
		} else if (eamModelSrc == 3) {
			bspCode = "bsp106";
			eamModelType = dataRow.getString("smd_type");
			trxType = "EAM0022";
			optSrcType = 98;
		}
		// 获取当前记录对应eamModelType是否控制记入资产映射队列

		boolean containsDmdType = bsOrgPrmService.getList(orgCode, bspCode, false)
				.contains(String.valueOf(eamModelType));
		// A queue row is written only when the model type string is in the organisation's list for
		// the chosen parameter code.
		if (containsDmdType) {
			DataRow insertRow = DataRowImpl.create();
			insertRow.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
			insertRow.setObject("org_code", orgCode);
			insertRow.setObject("trx_code", dataRow.getObject("trx_code"));
			insertRow.setObject("trx_seq", 1);
			insertRow.setObject("trx_date", dataRow.getObject("now"));
			insertRow.setObject("trx_by", requestHelper.getUser().getUserCode());
			insertRow.setObject("trx_type", trxType);
			insertRow.setObject("lpn", dataRow.getObject("ref_code"));
			insertRow.setObject("mtrl_code", dataRow.getObject("eam_model_code"));
			insertRow.setObject("store_code", dataRow.getObject("store_code"));
			insertRow.setObject("quantity", BigDecimal.ONE);
			insertRow.setObject("ref_trx_code", dataRow.getObject("eam_mn_code"));
			insertRow.setObject("opt_src_type", optSrcType);
			insertRow.setObject("o_inf_type", 1);
			insertRow.setObject("ref_trx_seq", BigDecimal.ZERO);// 无明细ID
			insertRow.setObject("merge_qty", BigDecimal.ZERO);
			insertRow.setObject("trx_post", "n");
			insertRow.setObject("post_num", BigDecimal.ZERO);
			insertRow.setObject("is_del", "n");
			// 插入数据
			masterDaoHelper.insertTable("bs_queue", insertRow);
		}
	}

	/**
	 * 更新eam_mn_id_dt
	 * 
	 * @param dataRow
	 */
	private void updateEamMnIdDt4RepairComplete(DataRow dataRow) {
		// The item line is addressed by organisation, bill, seq and sub_seq, with old_devid_rs
		// fixed at 0, the value every row from queryRepairCompleteDetailData carries.
		DataRow idDtParam = DataRowImpl.create();
		idDtParam.setObject("old_org_code", dataRow.getObject("org_code"));
		idDtParam.setObject("old_eam_mn_code", dataRow.getObject("eam_mn_code"));
		idDtParam.setObject("old_seq", dataRow.getObject("seq"));
		idDtParam.setObject("old_sub_seq", dataRow.getObject("sub_seq"));
		idDtParam.setObject("old_devid_rs", 0);
		// devid_rs takes the caller's result value, and cmprp_date records the completion time.
		idDtParam.setObject("devid_rs", dataRow.getObject("devid_rs"));
		idDtParam.setObject("cmprp_date", dataRow.getObject("now"));

		masterDaoHelper.updateTable("eam_mn_id_dt", idDtParam);
	}

	/**
	 * 更新设备主表
	 * 
	 * @param dataRow
	 */
	private void updateEamRef4RepairComplete(DataRow dataRow) {
		// Returns the item's master record to a stored status, chosen by the result in devid_rs.
		DataRow updateRow = DataRowImpl.create();
		String tableName = "";
		// 更改对应设备的状态,更新目标表
		int eamModelSrc = dataRow.getInt("eam_model_src");
		if (eamModelSrc == 1) {
			// Devices with devid_rs 1 go to status 2, any other value to 8; both are states
			// checkLpn accepts for a later scan.
			int newStat = (dataRow.getInt("devid_rs") == 1 ? 2 : 8);
			updateRow.setObject("old_org_code", dataRow.getObject("org_code"));
			updateRow.setObject("old_dev_code", dataRow.getObject("ref_code"));
			// The old status is the one the detail query read from bs_dev.
			updateRow.setObject("old_dev_stat", dataRow.getObject("dev_stat"));
			updateRow.setObject("dev_stat", newStat); // devid_rs为1时状态改为2，否则改为8
			tableName = "bs_dev";
		} else if (eamModelSrc == 2) {
			// Tools with devid_rs 1 go to status 0, any other value to 6, again states checkLpn
			// accepts.
			int newStat = (dataRow.getInt("devid_rs") == 1 ? 0 : 6);
			updateRow.setObject("old_org_code", dataRow.getObject("org_code"));
			updateRow.setObject("old_mtool_code", dataRow.getObject("ref_code"));
			updateRow.setObject("old_mtool_stat", dataRow.getObject("mtool_stat"));
			updateRow.setObject("mtool_stat", newStat); // devid_rs为1时状态改为0，否则改为6
			tableName = "bs_mtool";
		} else if (eamModelSrc == 3) {
			// Spares follow the tool mapping, 0 for devid_rs 1 and 6 otherwise.
			int newStat = (dataRow.getInt("devid_rs") == 1 ? 0 : 6);
			updateRow.setObject("old_org_code", dataRow.getObject("org_code"));
			updateRow.setObject("old_spare_code", dataRow.getObject("ref_code"));
			updateRow.setObject("old_spare_stat", dataRow.getObject("spare_stat"));
			updateRow.setObject("spare_stat", newStat); // devid_rs为1时状态改为0，否则改为6
			tableName = "bs_spare";
		}

		masterDaoHelper.updateTable(tableName, updateRow);

		// The change is logged with the item code from ref_code as doc_code.
		insertLog(dataRow, updateRow, new String[] { "ref_code" });
	}

	/**
	 * 插入变更日志
	 * 
	 * @param dataRow
	 * @param updateParams 更新参数
	 * @param codeNames
	 */
	private void insertLog(DataRow dataRow, DataRow updateParams, String[] codeNames) {

		// Each log entry stores the whole update row, old_ and new values, as log_data with type
		// m.
		DataRow logParams = new DataRowImpl();
		logParams.setString("log_type", "m");
		logParams.setObject("log_data", updateParams);
		// doc_code is read from dataRow under the given column names, such as eam_mn_code or
		// ref_code.
		logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, codeNames));

		masterDaoHelper.insertImsLog(logParams);
	}


	
}
