/*
 * Serves the scrap-by-quantity flow of a maintenance job order. It lists the job's spare-part
 * detail lines that still have an unfinished audited quantity, finds stock rows in a chosen store
 * that can cover them, suggests a location and a default quantity, checks the entered quantity,
 * and then posts the scrap. Request state travels in one DataRow: the detail table sits under
 * EAM_MN_MD_DT_TABLE and the stock table under ds_nid_stock, and most steps read only row 0 of
 * each. saveScrapByQty first reloads both rows from the database and runs all of its writes in one
 * master transaction: it splits or marks the stock row, adds a sub line, moves quantity from
 * uncompleted to completed, may close the header, and writes transaction records.
 */
package com.renvevex.ims.common.service.eam.billmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.util.EamServiceIntercept;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 *
 * 业务分类：--维修作业--作业单管理--故障判断单 子业务分类：--维修作业--作业单管理--报废类作业单 子功能：--维修作业--作业单管理--接口调用
 * 子功能：--电脑端--维修作业--作业单管理--故障判断单
 **/
public class EamScrapBillByQtyService extends BaseService {

	/**
	 * Key under which the detail table is stored in both request params and query results, so
	 * every method here finds the same table.
	 */
	public static final String EAM_MN_MD_DT_TABLE = "eam_mn_md_dt_table";

	/**
	 * Used for the user-to-store permission check and for creating the transaction code during
	 * save.
	 */
	@Autowired
	private BsService bsService;
	/**
	 * Supplies the organisation parameter list that decides whether a queue record is written.
	 */
	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	/**
	 * Receives copies of params at the custom interface hooks in the quantity check and in save.
	 */
	@Autowired
	private EamServiceIntercept eamServiceIntercept;

	/**
	 * Returns the next sub_seq for one detail line (org, job, seq) as max+1, or 1 when no
	 * eam_mn_id_dt row exists yet. Example: sub_seq values 1 and 2 give 3; no rows gives a null
	 * max, so the case yields 1. The value is read before the insert, so two saves on the same
	 * line at once could read the same max.
	 */
	private Object autoSubSeq(String orgCode, String eamMnCode, Object seq) {
		DataRow dtParam = DataRowImpl.create();
		dtParam.setObject("eam_mn_code", eamMnCode);
		dtParam.setObject("org_code", orgCode);
		dtParam.setObject("seq", seq);
		String sqlDt = "select case  when max(sub_seq)+1 is null then 1 else max(sub_seq)+1 end sub_seq from eam_mn_id_dt where org_code = :org_code and eam_mn_code = :eam_mn_code and seq = :seq";
		DataRow row = masterDaoHelper.selectOne(sqlDt, dtParam);
		return row.getObject("sub_seq");
	}

	/**
	 * 故障判断单下行查询
	 *
	 * @param dataRow
	 */
	public DataRow queryMnMdDtScrapByQty(DataRow dataRow) {
		// Both org_code and eam_mn_code must be present. The whole params row is then bound to the
		// query, and extra keys in it are ignored.
		checkHelper.checkDataRow(dataRow, new String[] { "org_code", "eam_mn_code" }, 3L);
		// Only lines with audit_uncmp_qty above zero and a spare with smd_mg_type 1 are listed, so
		// finished lines drop out. Save relies on this: an empty result afterwards means the job
		// has nothing left to scrap.
		String sql = " select a.org_code,a.eam_mn_code,a.seq,a.eam_model_code,a.src_store_code, a.audit_qty,a.audit_cmp_qty,a.audit_uncmp_qty, b.smd_name eam_model_name,b.smd_type  \n"
				+ "from eam_mn_md_dt a\n"
				+ "    inner join bs_spare_md b on a.org_code=b.org_code and a.eam_model_code=b.smd_code\n"
				+ "  where a.org_code=:org_code\n" + "    and a.eam_mn_code =:eam_mn_code\n"
				+ "    and a.audit_uncmp_qty>0\n" + "    and b.smd_mg_type=1\n" + "order by a.eam_model_code\n ";
		DataTable dateTable = masterDaoHelper.select(sql, dataRow);
		DataRow result = DataRowImpl.create();
		result.setObject(EAM_MN_MD_DT_TABLE, dateTable);
		return result;
	}

	/**
	 * Throws when the detail table is empty. Otherwise it takes its first row as the line to
	 * recommend for.
	 */
	public void getRecommendInfoScrapByQty(DataRow params) {
		DataTable mnMdDtTable = params.getObject(EAM_MN_MD_DT_TABLE, DataTable.class);
		BusinessAssertion.isFalse(mnMdDtTable.isEmpty(), messageHelper.get("common.not.data.operator"));
		DataRow row = mnMdDtTable.get(0);
		// The row is handed over under sel_row only for this call and removed afterwards, so no
		// stale selection stays in params.
		params.setObject("sel_row", row);
		this.getRecommendInfoBySelRow(params);
		params.remove("sel_row");
	}

	/**
	 * Writes recommend_info_bool, and recommend_info when a match is found, into the selected row
	 * itself, so the result lands in the caller's detail table.
	 */
	public void getRecommendInfoBySelRow(DataRow params) {
		DataRow row = params.getObject("sel_row", DataRow.class);
		// selectOne keeps the top row: spare_stat 6 sorts before 0, then the highest
		// storeloc_code. Example: rows (0,A1) and (6,B2) recommend B2.
		String sql = "select a.store_code,a.storeloc_code \n" + "  from bs_spare_nid_stock a \n"
				+ "  where a.org_code=:org_code\n" + "    and a.smd_code=:smd_code\n"
				+ "    and a.store_code=:store_code\n" + "    and a.spare_stat in(0,6)  \n" + "    and a.spare_qty>0\n"
				+ "  order by a.spare_stat desc,storeloc_code desc\n";
		DataRow sqlParam = DataRowImpl.create();
		sqlParam.setString("org_code", params.getString("org_code"));
		sqlParam.setString("smd_code", row.getString("eam_model_code"));
		sqlParam.setString("store_code", params.getString("store_code"));
		DataRow dataRow = masterDaoHelper.selectOne(sql, sqlParam);
		// No usable stock for this spare in this store sets the flag to n and leaves
		// recommend_info unset.
		if (dataRow == null) {
			row.setString("recommend_info_bool", "n");
		} else {
			row.setString("recommend_info_bool", "y");
			// The recommendation is shown as "store / location".
			row.setString("recommend_info",
					dataRow.getString("store_code") + " / " + dataRow.getString("storeloc_code"));
		}
	}

	/**
	 * 需要有勾选故障判断单下行传来
	 *
	 * @param params
	 */
	public DataRow querySpareNidStockScrapByQty(DataRow params) {
		// 01 查询stock表
		checkHelper.checkDataRow(params, new String[] { "org_code", "eam_mn_code", "store_code" }, 3L);
		// Lists usable stock (spare_stat 0 or 6, quantity above zero) in the store, but only for
		// spares that still have an uncompleted detail line on this job. The exists clause
		// enforces that link.
		String sql =



				"select a.*,md.smd_name,s.store_name \n" + "  from bs_spare_nid_stock a \n"
				+ " left join bs_spare_md md on a.smd_code=md.smd_code and a.org_code=md.org_code "
				+ " left join bs_store s on s.org_code=a.org_code and s.store_code=a.store_code"
				+ " where a.org_code=:org_code   \n" + "and a.store_code=:store_code \n"
				+ "and a.spare_stat in(0,6)   \n" + "and a.spare_qty>0\n"
				+ "  and exists(select 1 from eam_mn_md_dt x where a.org_code=x.org_code \n"
				+ "  and a.smd_code=x.eam_model_code and x.audit_uncmp_qty>0 and x.eam_mn_code=:eam_mn_code ) ";
		// A given storeloc_code narrows by location and ignores smd_code. Without it, smd_code
		// must be bound, and a missing smd_code fails in the query.
		if (params.existsAndNotEmpty("storeloc_code")) {
			sql += "  and a.storeloc_code=:storeloc_code ";
		} else {
			sql += " and a.smd_code=:smd_code ";
		}
		DataTable dsNidStock = masterDaoHelper.select(sql, params);
		DataRow result = DataRowImpl.create();
		result.setObject("ds_nid_stock", dsNidStock);
		return result;
	}

	/**
	 * 故障判断单上行获取智能校验
	 *
	 * @param params
	 */
	public void checkSmdCodeScrapByQty(DataRow params) {
		// All four keys are required up front. The stock query further down reads store_code from
		// params as well.
		String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
		String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);
		String smdCode = checkHelper.checkParamsAndGetValue(params, "smd_code", 3L, String.class);
		String storeCode = checkHelper.checkParamsAndGetValue(params, "store_code", 3L, String.class);

		// 备件档案校验
		DataRow mdParam = DataRowImpl.create();
		// Checks the spare-part master record through checkHelper's generic checkData, with the
		// table named by model_code.
		mdParam.setString("model_code", "bs_spare_md");
		mdParam.setString("smd_code", smdCode);
		mdParam.setString("org_code", orgCode);
		mdParam.setLong("check_type", 2059L);
		checkHelper.checkData(mdParam);

		// 主单校验
		DataRow mnHdParam = DataRowImpl.create();
		// Checks the job order header the same way.
		mnHdParam.setString("model_code", "eam_mn_hd");
		mnHdParam.setString("eam_mn_code", eamMnCode);
		mnHdParam.setString("org_code", orgCode);
		mnHdParam.setLong("check_type", 513L);
		checkHelper.checkData(mnHdParam);

		// 明细表校验
		DataRow mnMdDtParam = DataRowImpl.create();
		mnMdDtParam.setString("eam_mn_code", eamMnCode);
		mnMdDtParam.setString("org_code", orgCode);
		mnMdDtParam.setString("eam_model_code", smdCode);
		// The detail line for this spare must exist on the job (eam.msg.0155) and still have a
		// positive uncompleted quantity (eam.msg.0220).
		String sql ="select audit_uncmp_qty,org_code,eam_mn_code,eam_model_code from eam_mn_md_dt where eam_mn_code = :eam_mn_code and " +
				"org_code = :org_code and eam_model_code = :eam_model_code ";
		DataRow mnMdDtDb = masterDaoHelper.selectOne(sql, mnMdDtParam);
		BusinessAssertion.isNotNull(mnMdDtDb,
				messageHelper.getAsFormat("eam.msg.0155", smdCode, eamMnCode));
		Boolean unCmpQtyBool = NumberUtils.greater(mnMdDtDb.getNumeric("audit_uncmp_qty"), 0);
		BusinessAssertion.isTrue(unCmpQtyBool,messageHelper.getAsFormat("eam.msg.0220",messageHelper.get("column.eam_mn_code"),eamMnCode,smdCode));
		// 检查该作业单据有关联的备件可以报废
		DataRow dsNidStockRet = querySpareNidStockScrapByQty(params);
		DataTable dsNidStock = dsNidStockRet.getObject("ds_nid_stock", DataTable.class);
		BusinessAssertion.isFalse(dsNidStock.isEmpty(), messageHelper.getAsFormat("eam.msg.0168"));

	}

	/**
	 * Proposes a default qty from row 0 of the stock table and row 0 of the detail table. The
	 * detail table is not checked for empty here.
	 */
	public void getSelSpareNidStock(DataRow params) {
		DataTable table = params.getObject("ds_nid_stock", DataTable.class);
		BusinessAssertion.isFalse(table.isEmpty(), messageHelper.get("common.not.data.operator"));
		DataRow row = table.get(0);
		BigDecimal spareQty = row.getNumeric("spare_qty");
		DataTable mnMdDtTable = params.getObject(EAM_MN_MD_DT_TABLE, DataTable.class);
		DataRow dtRow = mnMdDtTable.get(0);

		BigDecimal auditUnCmpQty = dtRow.getNumeric("audit_uncmp_qty");

		// Takes the smaller of the uncompleted quantity and the stock quantity, and prefers the
		// uncompleted one on a tie. Example: uncompleted 5, stock 3 gives 3; 4 and 4 gives 4.
		BigDecimal inQty = auditUnCmpQty.compareTo(spareQty) <= 0 ? auditUnCmpQty : spareQty;
		params.setObject("qty", inQty);
	}

	/**
	 * 点击数据网格刷新作业单明细网格
	 * @param params
	 */
	public void resetSelMnDtTableScrapByQty(DataRow params) {
		// The first stock row decides which spare's detail line becomes the only row of the detail
		// table.
		DataTable spareNidStockTable = params.getObject("ds_nid_stock", DataTable.class);
		BusinessAssertion.isFalse(spareNidStockTable.isEmpty(), messageHelper.get("common.not.data.operator"));
		DataRow spareNidStockRow = spareNidStockTable.get(0);
		String smdCode = spareNidStockRow.getString("smd_code");

		// Reloads the open detail lines from the database instead of trusting the client table, so
		// finished lines cannot be picked.
		DataRow mnMdDtParams = queryMnMdDtScrapByQty(params);
		DataTable mnMdDtTable = mnMdDtParams.getObject(EAM_MN_MD_DT_TABLE, DataTable.class);
		DataRowImpl dtRow = mnMdDtTable.stream()
				.filter(row -> StringUtils.equals(row.getString("eam_model_code"), smdCode)).findFirst().orElse(null);

		// Fails when the chosen stock row's spare has no open line on this job.
		BusinessAssertion.isNotNull(dtRow, messageHelper.get("common.not.data.operator"));
		DataTable newMnMdDtTable = new DataTable();
		newMnMdDtTable.add(dtRow);
		params.setObject(EAM_MN_MD_DT_TABLE, newMnMdDtTable);
		// Refreshes the recommendation for the single remaining line.
		this.getRecommendInfoScrapByQty(params);
	}

	public void checkInputQtyScrapByQty(DataRow params) {

		// qty must be a number between zero and DbConstants.INT_MAX_VALUE, as enforced by
		// checkNumberDataRow.
		checkHelper.checkNumberDataRow(params, "qty", 65536L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE);
		BigDecimal inQty = params.getNumeric("qty");
		DataTable table = params.getObject("ds_nid_stock", DataTable.class);
		DataRow row = table.get(0);
		BigDecimal spareQty = row.getNumeric("spare_qty");
		// qty may not exceed the stock row's quantity (eam.msg.0241) nor the line's uncompleted
		// quantity (eam.msg.0242). Both checks use client-side rows; save repeats them against
		// fresh database rows.
		BusinessAssertion.isFalse(inQty.compareTo(spareQty) > 0,
				messageHelper.getAsFormat("eam.msg.0241", inQty, spareQty));

		DataTable mnMdDtTable = params.getObject(EAM_MN_MD_DT_TABLE, DataTable.class);
		DataRow dtRow = mnMdDtTable.get(0);
		BigDecimal auditUnCmpQty = dtRow.getNumeric("audit_uncmp_qty");
		BusinessAssertion.isFalse(inQty.compareTo(auditUnCmpQty) > 0,
				messageHelper.getAsFormat("eam.msg.0242", inQty, dtRow.getString("eam_model_code"), auditUnCmpQty));

		// Store permission is checked for the current user against the org and store of the stock
		// row, not of params.
		String orgCode = row.getString("org_code");
		String storeCode = row.getString("store_code");
		DataRow paramsPower = DataRowImpl.create();
		paramsPower.setString("org_code", orgCode);
		paramsPower.setString("store_code", storeCode);
		paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
		bsService.bsCheckUserStorePower(paramsPower);

		// 第三方接口调用
		checkHelper.checkCustomInterfaceCall(() -> {
			DataRow inParams = DataRowImpl.create().addAll(params);
			DataRow outParams = DataRowImpl.create();
			eamServiceIntercept.eamCheckForApplyApi(inParams, outParams, 3);
			params.addAll(outParams);
		});

	}

	/**
	 * All writes below share one master transaction, so a failed assertion or write in any step
	 * rolls back the whole scrap.
	 */
	@MasterTransactional
	public void saveScrapByQty(DataRow params) {
		String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
		// Must run first: it replaces both tables in params with freshly read database rows, which
		// every later step uses as row 0.
		this.loadScrapRowsByQty(params);
		DataRow extParam = DataRowImpl.create();
		// One server time is taken and shared through extParam, so all records of this save carry
		// the same timestamp.
		Date now = masterDaoHelper.getServerDateTime();
		extParam.setDate("now", now);
		// Stock is updated before the detail line.
		this.updateBsSpareNidStockScrapByQty(params, extParam);
		this.insertEamMnIdDtScrapByQty(params, extParam);
		this.updateEamMnMdDtScrapByQty(params, extParam);
		// The header update must follow the detail update, because it closes the job only when no
		// line still has audit_uncmp_qty above zero.
		this.updateEamMnHd(params, extParam);
		DataRow codeParams = DataRowImpl.create();
		codeParams.setString("org_code", orgCode);
		codeParams.setString("dn_rule_code", "BS_TRX_CODE");
		// A new BS_TRX_CODE is created per save and shared by the queue record and the spare
		// transaction record.
		String trxCode = bsService.createCode(codeParams);
		extParam.setString("trx_code", trxCode);
		this.insertBsQueueScrapByQty(params, extParam);
		this.insertEamSmdTransScrapByQty(params, extParam);
		// 第三方接口调用
		checkHelper.checkCustomInterfaceCall(() -> {
			DataRow inParams = DataRowImpl.create().addAll(params);
			DataRow outParams = DataRowImpl.create();
			eamServiceIntercept.eamSaveForApplyApi(inParams, outParams, 3);
			params.addAll(outParams);
		});

		// A requery that finds no open lines tells the caller, through all_done = y, that the job
		// has been fully handled.
		DataTable dataTable = queryMnMdDtScrapByQty(params).getObject(EAM_MN_MD_DT_TABLE, DataTable.class);
		if (dataTable.isEmpty()) {
			params.setString("all_done", "y");
		}
	}

	/**
	 * Checks the request again against current data. It re-reads the chosen stock row by
	 * nid_stock_id and finds the detail line by the client's seq plus the stock row's spare code.
	 * Then it re-checks qty against both fresh quantities and stores the two fresh rows as one-row
	 * tables in params.
	 */
	private void loadScrapRowsByQty(DataRow params) {
		String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
		String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);
		String storeCode = checkHelper.checkParamsAndGetValue(params, "store_code", 3L, String.class);
		checkHelper.checkNumberDataRow(params, "qty", 65536L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE);
		BigDecimal inQty = checkHelper.checkParamsAndGetValue(params, "qty", 3L, BigDecimal.class);
		DataTable stockTable = params.getObject("ds_nid_stock", DataTable.class);
		// A missing or empty table fails with the same message as an empty selection.
		BusinessAssertion.isFalse(stockTable == null || stockTable.isEmpty(), messageHelper.get("common.not.data.operator"));
		DataTable dtTable = params.getObject(EAM_MN_MD_DT_TABLE, DataTable.class);
		BusinessAssertion.isFalse(dtTable == null || dtTable.isEmpty(), messageHelper.get("common.not.data.operator"));

		DataRow stockParam = DataRowImpl.create();
		stockParam.setString("org_code", orgCode);
		stockParam.setString("store_code", storeCode);
		stockParam.setObject("nid_stock_id", stockTable.get(0).getObject("nid_stock_id"));
		// The stock row must still be usable (spare_stat 0 or 6, quantity above zero) in this org
		// and store, or eam.msg.0168 is raised.
		String stockSql = "select a.* from bs_spare_nid_stock a where a.nid_stock_id=:nid_stock_id and a.org_code=:org_code "
				+ "and a.store_code=:store_code and a.spare_stat in(0,6) and a.spare_qty>0";
		DataRow stockRow = masterDaoHelper.selectOne(stockSql, stockParam);
		BusinessAssertion.isNotNull(stockRow, messageHelper.getAsFormat("eam.msg.0168"));
		String smdCode = stockRow.getString("smd_code");

		Long seq = dtTable.get(0).getLong("seq");
		DataTable dbDtTable = queryMnMdDtScrapByQty(params).getObject(EAM_MN_MD_DT_TABLE, DataTable.class);
		// Matching on both seq and spare code keeps a client-chosen line from being paired with a
		// different spare's stock.
		DataRow dtRow = dbDtTable.stream()
				.filter(row -> Objects.equals(row.getLong("seq"), seq)
						&& StringUtils.equals(row.getString("eam_model_code"), smdCode))
				.findFirst().orElse(null);
		BusinessAssertion.isNotNull(dtRow, messageHelper.getAsFormat("eam.msg.0155", smdCode, eamMnCode));

		BigDecimal spareQty = stockRow.getNumeric("spare_qty");
		BusinessAssertion.isFalse(inQty.compareTo(spareQty) > 0,
				messageHelper.getAsFormat("eam.msg.0241", inQty, spareQty));
		BigDecimal auditUnCmpQty = dtRow.getNumeric("audit_uncmp_qty");
		BusinessAssertion.isFalse(inQty.compareTo(auditUnCmpQty) > 0,
				messageHelper.getAsFormat("eam.msg.0242", inQty, smdCode, auditUnCmpQty));

		DataTable newStockTable = new DataTable();
		// The casts rely on selectOne and the query helpers returning DataRowImpl instances.
		newStockTable.add((DataRowImpl) stockRow);
		params.setObject("ds_nid_stock", newStockTable);
		DataTable newDtTable = new DataTable();
		newDtTable.add((DataRowImpl) dtRow);
		params.setObject(EAM_MN_MD_DT_TABLE, newDtTable);
		// An existing non-empty smd_code is overwritten with the stock row's spare code, because
		// the queue and transaction writers prefer params smd_code over the detail line's model
		// code.
		if (params.existsAndNotEmpty("smd_code")) {
			params.setString("smd_code", smdCode);
		}
	}

	/**
	 * Writes one eam_smd_trans row: trx_type EAM0009, io_type 2, seq 1, linked back to the job
	 * code and detail seq.
	 */
	private void insertEamSmdTransScrapByQty(DataRow params, DataRow extParam) {
		String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
		String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);
		BigDecimal inQty = checkHelper.checkParamsAndGetValue(params, "qty", 3L, BigDecimal.class);
		DataTable mnMdDtTable = params.getObject(EAM_MN_MD_DT_TABLE, DataTable.class);
		DataRow eamMnMdDtRow = mnMdDtTable.get(0);
		String trxCode = extParam.getString("trx_code");
		Date now = extParam.getDate("now");

		String smdCode = eamMnMdDtRow.getString("eam_model_code");
		// A non-empty smd_code in params takes precedence over the detail line's eam_model_code.
		if (params.existsAndNotEmpty("smd_code")) {
			smdCode = params.getString("smd_code");
		}
		String trxType = "EAM0009";
		// 备件走势
		DataRow transDataRow = DataRowImpl.create();
		transDataRow.setObject("org_code", orgCode);
		transDataRow.setObject("trx_code", trxCode);
		transDataRow.setObject("seq", 1);
		transDataRow.setObject("trx_type", trxType);
		transDataRow.setObject("trx_date", now);
		transDataRow.setObject("smd_code", smdCode);
		transDataRow.setObject("io_type", 2);
		transDataRow.setObject("store_code", params.getString("store_code"));
		transDataRow.setObject("qty", inQty);
		transDataRow.setObject("src_trx_code", eamMnCode);
		transDataRow.setObject("src_trx_seq", eamMnMdDtRow.getLong("seq"));
		masterDaoHelper.insertTable("eam_smd_trans", transDataRow);
	}

	/**
	 * Writes a bs_queue row only when the organisation's bsp105 parameter list contains the line's
	 * smd_type written as a string. Otherwise nothing is written.
	 */
	private void insertBsQueueScrapByQty(DataRow params, DataRow extParam) {
		String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
		String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);
		BigDecimal inQty = checkHelper.checkParamsAndGetValue(params, "qty", 3L, BigDecimal.class);
		DataTable mnMdDtTable = params.getObject(EAM_MN_MD_DT_TABLE, DataTable.class);
		DataRow eamMnMdDtRow = mnMdDtTable.get(0);
		String trxCode = extParam.getString("trx_code");
		Date now = extParam.getDate("now");
		String userCode = requestHelper.getUser().getUserCode();

		String smdCode = eamMnMdDtRow.getString("eam_model_code");
		if (params.existsAndNotEmpty("smd_code")) {
			smdCode = params.getString("smd_code");
		}

		boolean containsDmdType = bsOrgPrmService.getList(orgCode, "bsp105", false)
				.contains(String.valueOf(eamMnMdDtRow.getInt("smd_type")));
		if( containsDmdType){
				String trxType = "EAM0009";
				DataRow insertRow = DataRowImpl.create();
				// queue_inc is drawn from a database sequence, not computed from existing rows.
				insertRow.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
				insertRow.setObject("org_code", orgCode);
				insertRow.setObject("trx_code", trxCode);
				insertRow.setObject("trx_seq", 1);
				insertRow.setObject("trx_date", now);
				insertRow.setObject("trx_by", userCode);
				insertRow.setObject("trx_type", trxType);
				insertRow.setObject("mtrl_code", smdCode);
				insertRow.setObject("store_code", params.getString("store_code"));
				insertRow.setObject("quantity", inQty);
				insertRow.setObject("ref_trx_code", eamMnCode);
				insertRow.setObject("opt_src_type", 80);
				insertRow.setObject("o_inf_type", 1);
				insertRow.setObject("ref_trx_seq", 0);
				insertRow.setObject("merge_qty", BigDecimal.ZERO);
				insertRow.setObject("trx_post", "n");
				insertRow.setObject("post_num", BigDecimal.ZERO);
				insertRow.setObject("is_del", "n");
				// 传递供应商信息
				String sql = "select org_code,eam_mn_code,sup_code from  eam_mn_hd where org_code=:org_code and eam_mn_code=:eam_mn_code ";
				DataRow eamMnHdRow = masterDaoHelper.selectOne(sql, params);
				if (eamMnHdRow != null && eamMnHdRow.existsAndNotEmpty("sup_code")) {
					insertRow.setObject("sup_code", eamMnHdRow.getString("sup_code"));
				}
				masterDaoHelper.insertTable("bs_queue", insertRow);
			}
	}

	/**
	 * Closes the job header once no detail line has an uncompleted quantity left. It sets
	 * eam_mn_stat to 3 with the closing user and time, then writes a log entry.
	 */
	private void updateEamMnHd(DataRow params, DataRow extParam) {
		/**
		 * 更新主单 1、查询当前明细记录中是否有未完成的 2、如果没有更新主单维修状态为维修完成
		 */
		String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
		String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);
		String userCode = requestHelper.getUser().getUserCode();
		Date now = extParam.getDate("now");
		DataRow param = DataRowImpl.create();
		param.setObject("eam_mn_code", eamMnCode);
		param.setObject("org_code", orgCode);
		String sql = "select 1 from eam_mn_md_dt where org_code = :org_code and eam_mn_code = :eam_mn_code and audit_uncmp_qty > 0";
		Boolean flog = masterDaoHelper.hasData(sql, param);

		if (!flog) {

			DataRow eamMnHdParam = DataRowImpl.create();
			eamMnHdParam.setString("org_code", orgCode);
			eamMnHdParam.setString("eam_mn_code", eamMnCode);
			// checkData also serves here to load the current header, whose status and close user
			// go into the old_ entries.
			DataRow eamMnHdDb = checkHelper.checkData("eam_mn_hd", eamMnHdParam, 3L);

			DataRow dataRow = DataRowImpl.create();
			dataRow.setObject("eam_mn_stat", 3);
			dataRow.setObject("close_user", userCode);
			dataRow.setObject("close_date", now);
			dataRow.setObject("old_eam_mn_stat", eamMnHdDb.getObject("eam_mn_stat"));
			dataRow.setObject("old_close_user", eamMnHdDb.getObject("close_user"));
			dataRow.setObject("old_org_code", orgCode);
			dataRow.setObject("old_eam_mn_code", eamMnCode);
			// The update row carries new values plus the previously read values and keys under
			// old_ names.
			masterDaoHelper.updateTable("eam_mn_hd", dataRow);
			// The log takes its document code from params' eam_mn_code and stores the update row
			// as its data.
			insertLog(params, dataRow, new String[] { "eam_mn_code" });
		}
	}

	/**
	 * Moves qty from uncompleted to completed on the reloaded line. Example: completed 2,
	 * uncompleted 5, qty 3 gives 5 and 2. The load checks keep uncompleted from going below zero.
	 */
	private void updateEamMnMdDtScrapByQty(DataRow params, DataRow extParam) {
		String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
		String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);
		BigDecimal inQty = checkHelper.checkParamsAndGetValue(params, "qty", 3L, BigDecimal.class);
		DataTable mnMdDtTable = params.getObject(EAM_MN_MD_DT_TABLE, DataTable.class);
		DataRow eamMnMdDtRow = mnMdDtTable.get(0);
		BigDecimal auditCmpQty = eamMnMdDtRow.getNumeric("audit_cmp_qty");
		BigDecimal auditUncmpQty = eamMnMdDtRow.getNumeric("audit_uncmp_qty");
		DataRow dataRow = DataRowImpl.create();
		dataRow.setObject("audit_cmp_qty", auditCmpQty.add(inQty));
		dataRow.setObject("audit_uncmp_qty", auditUncmpQty.subtract(inQty));
		// The old quantities come from the row read during load, next to the key columns.
		dataRow.setObject("old_audit_cmp_qty", auditCmpQty);
		dataRow.setObject("old_audit_uncmp_qty", auditUncmpQty);
		dataRow.setObject("old_org_code", orgCode);
		dataRow.setObject("old_eam_mn_code", eamMnCode);
		dataRow.setObject("old_seq", eamMnMdDtRow.getObject("seq"));
		masterDaoHelper.updateTable("eam_mn_md_dt", dataRow);
	}

	/**
	 * Adds an eam_mn_id_dt line under the detail seq with the next sub_seq, the scrapped qty, the
	 * source store and is_scan y.
	 */
	private void insertEamMnIdDtScrapByQty(DataRow params, DataRow extParam) {
		String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
		String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);
		BigDecimal inQty = checkHelper.checkParamsAndGetValue(params, "qty", 3L, BigDecimal.class);
		DataTable mnMdDtTable = params.getObject(EAM_MN_MD_DT_TABLE, DataTable.class);
		DataRow eamMnMdDtRow = mnMdDtTable.get(0);
		Date now = extParam.getDate("now");
		Object autoSubSeq = autoSubSeq(orgCode, eamMnCode, eamMnMdDtRow.getObject("seq"));

		// 维修作业单明细备件帐表
		DataRow idDtParam = DataRowImpl.create();
		idDtParam.setObject("org_code", orgCode);
		idDtParam.setObject("eam_mn_code", eamMnCode);
		idDtParam.setObject("seq", eamMnMdDtRow.getObject("seq"));
		idDtParam.setObject("sub_seq", autoSubSeq);
		idDtParam.setObject("ref_code", "-");
		idDtParam.setObject("eam_model_code", eamMnMdDtRow.getObject("eam_model_code"));
		idDtParam.setObject("qty", inQty);
		idDtParam.setObject("src_store_code", params.getObject("store_code"));
		idDtParam.setObject("is_scan", "y");
		idDtParam.setObject("scan_date", now);
		idDtParam.setObject("devid_rs", 1);
		masterDaoHelper.insertTable("eam_mn_id_dt", idDtParam);
	}

	/**
	 * Scraps from the reloaded stock row. If qty is below its quantity, the row is split;
	 * otherwise, since load rejects qty above it, qty equals it and the whole row is marked.
	 */
	private void updateBsSpareNidStockScrapByQty(DataRow params, DataRow extParam) {
		BigDecimal inQty = checkHelper.checkParamsAndGetValue(params, "qty", 3L, BigDecimal.class);
		DataTable dsNidStockTable = params.getObject("ds_nid_stock", DataTable.class);
		DataRow dsNidStockRow = dsNidStockTable.get(0);
		// 实存数量
		BigDecimal spareQty = dsNidStockRow.getNumeric("spare_qty");
		DataTable mnMdDtTable = params.getObject(EAM_MN_MD_DT_TABLE, DataTable.class);

		// Partial scrap example: stock 10, qty 4 inserts a new row of 4 with spare_stat 3, a new
		// UUID and no location, and reduces the original row to 6.
		if (inQty.compareTo(spareQty) < 0) {
			// 区间报废1、插入一条报废记录；2、更新原stock台账
			DataRow insertRow = DataRowImpl.create();
			insertRow.setObject("nid_stock_id", uuidHelper.next());
			insertRow.setObject("org_code", dsNidStockRow.getObject("org_code"));
			insertRow.setObject("spare_qty", inQty);
			insertRow.setObject("store_code", params.getObject("store_code"));
			insertRow.setObject("storeloc_code", null);
			insertRow.setObject("smd_code", dsNidStockRow.getObject("smd_code"));
			insertRow.setObject("spare_stat", 3);
			masterDaoHelper.insertTable("bs_spare_nid_stock", insertRow);

			DataRow updateRow = DataRowImpl.create();
			updateRow.setObject("spare_qty", spareQty.subtract(inQty));
			updateRow.setObject("old_spare_qty", spareQty);
			updateRow.setObject("old_nid_stock_id", dsNidStockRow.getObject("nid_stock_id"));
			masterDaoHelper.updateTable("bs_spare_nid_stock", updateRow);
		} else {
			// 全部报废1、更新原stock 的实存状态 为报废
			DataRow updateRow = DataRowImpl.create();
			updateRow.setObject("spare_stat", 3);
			updateRow.setObject("storeloc_code", null);
			updateRow.setObject("old_spare_stat", dsNidStockRow.getObject("spare_stat"));
			updateRow.setObject("old_storeloc_code", dsNidStockRow.getObject("storeloc_code"));
			updateRow.setObject("old_nid_stock_id", dsNidStockRow.getObject("nid_stock_id"));
			masterDaoHelper.updateTable("bs_spare_nid_stock", updateRow);
		}

	}

	/**
	 * Writes an ims log of type m holding the update row. The doc_code is built by CoreUtils from
	 * the columns named in codeNames.
	 */
	private void insertLog(DataRow dataRow, DataRow updateParams, String[] codeNames) {
		DataRow logParams = new DataRowImpl();
		logParams.setString("log_type", "m");
		logParams.setObject("log_data", updateParams);
		logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, codeNames));
		masterDaoHelper.insertImsLog(logParams);
	}
}
