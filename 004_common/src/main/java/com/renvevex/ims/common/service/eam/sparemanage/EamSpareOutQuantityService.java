/*
 * Issues spare parts by quantity out of area stock and books the issue against an audit document.
 * checkBeforeSave validates either the location code or the spare code, confirms matching stock
 * exists, checks the requested quantity and runs a custom check hook. insertAndUpdateDBQuantity
 * then, in one master transaction, writes or updates the audit header and the detail line, appends
 * a sub-line and recomputes the header status. It also lowers the stock row and records a
 * transaction. The stock query result is passed between methods inside the caller's DataRow under
 * SPARE_NID_STOCK_TABLE, which checkInputQuantity refreshes before the save reads it.
 */
package com.renvevex.ims.common.service.eam.sparemanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.util.EamServiceIntercept;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 备件数量出库（无仓位）
 */
public class EamSpareOutQuantityService extends BaseService {
	/**
	 * 记录查询的当前区域库存表名
	 */
	public static final String SPARE_NID_STOCK_TABLE = "spare_nid_stock_table";

	@Autowired
	private BsService bsService;

	@Autowired
	private BsOrgPrmService bsOrgPrmService;

	@Autowired
	private EamSpareRuBillIdService eamSpareRuBillIdService;
	
	/**
	 * Custom hooks are invoked with 3 as the last argument on both the check path and the save
	 * path.
	 */
	@Autowired
	private EamServiceIntercept eamServiceIntercept;
	
	/**
	 * 无仓位码检测
	 * 
	 * @param dataRow
	 */
	public void checkSmdCode(DataRow dataRow) {
		String orgCode = checkHelper.checkParamsAndGetValue(dataRow, "org_code", 3L, String.class);
		String smdCode = checkHelper.checkParamsAndGetValue(dataRow, "smd_code", 3L, String.class);
		DataRow mdParam = DataRowImpl.create();

		mdParam.setString("model_code", "bs_spare_md");
		mdParam.setString("smd_code", smdCode);
		mdParam.setString("org_code", orgCode);
		mdParam.setLong("check_type", 11L);

		DataRow checkData = checkHelper.checkData(mdParam);
		// Any smd_mg_type other than 1 fails the assertion, so only spares of that management type
		// pass this check.
		boolean typeBool = 1 == (checkData.getInt("smd_mg_type"));
		BusinessAssertion.isTrue(typeBool, this.checkHelper.getColumnStatNotOptMsg(checkData, "smd_code", "smd_mg_type"));
		
		//smd_mg_type： 1：无仓位

		//检查通过 获取当前备件区域库存表数据
		getSpareNidStockList(dataRow);
	}

	/**
	 * 获取当前备件区域库存表数据
	 * 
	 * @param params
	 */
	public DataRow getSpareNidStockList(DataRow params) {
		DataRow result = DataRowImpl.create();
		String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
		String storeCode = checkHelper.checkParamsAndGetValue(params, "store_code", 3L, String.class);

		DataRow row = DataRowImpl.create();
		row.setString("org_code", orgCode);

		row.setString("store_code", storeCode);

		// The same query serves both paths: when this flag is true the stock is filtered by
		// smd_code, otherwise by storeloc_code.
		boolean flag = params.existsAndIsEmpty("storeloc_code");
		String sqlSub = "";
		if (flag) {
			row.setString("smd_code", params.getString("smd_code"));
			sqlSub = "and bs_spare_nid_stock.smd_code = :smd_code";
		} else {
			row.setString("storeloc_code", params.getString("storeloc_code"));
			sqlSub = "and bs_spare_nid_stock.storeloc_code = :storeloc_code";
		}

		StringBuilder sql = new StringBuilder(128);
		sql.append(
				"select\n  bs_spare_nid_stock.nid_stock_id,\n  bs_spare_nid_stock.org_code,\n  bs_spare_nid_stock.smd_code,\n  bs_spare_md.smd_name ,\n  bs_spare_nid_stock.store_code ,\n  bs_spare_nid_stock.storeloc_code ,\n  bs_spare_nid_stock.spare_qty ,\n  bs_store.store_name\n");
		sql.append("from \n  bs_spare_nid_stock \n");
		sql.append(
				"left join bs_spare_md on bs_spare_nid_stock.smd_code  = bs_spare_md.smd_code  and bs_spare_md.org_code = bs_spare_nid_stock.org_code \n");
		sql.append(
				"left join bs_store on bs_store.store_code  = bs_spare_nid_stock.store_code  and bs_store.org_code = bs_spare_nid_stock.org_code \n");
		sql.append("where bs_spare_nid_stock.org_code = :org_code \n");
		sql.append(" and bs_spare_nid_stock.store_code = :store_code \n");
		sql.append(sqlSub + " \n");
		// Only rows with positive quantity and spare_stat 0 count as available stock.
		sql.append(" and bs_spare_nid_stock.spare_qty > 0 \n");
		sql.append(" and bs_spare_nid_stock.spare_stat = 0");

		DataTable dataTable = this.masterDaoHelper.select(sql.toString(), row);

		// An empty result throws eam.msg.0168, so every caller that takes get(0) from this table
		// is guaranteed a row.
		BusinessAssertion.isFalse(dataTable.isEmpty(), messageHelper.getAsFormat("eam.msg.0168", new Object[0]));

		// The result goes into a new row here; the caller's params are left unchanged, and
		// loadSpareNidStockTable copies it into them.
		result.setObject(SPARE_NID_STOCK_TABLE, dataTable);

		return result;
	}

	/**
	 * 校验仓库区域，仓位或无仓位码
	 */
	public void checkBeforeSave(DataRow params) {

		boolean flag = params.existsAndIsEmpty("storeloc_code");

		// Each branch runs its own code validation and then the stock lookup, which throws when
		// nothing matches.
		if (!flag) {
			eamSpareRuBillIdService.checkStorelocCode(params);
			getSpareNidStockList(params);
		} else {
			// 无仓位码检测
			checkSmdCode(params);
			getSpareNidStockList(params);

		}

		// 检查输入信息
		checkInputQuantity(params);
		// The hook gets a copy of params, and whatever it writes to outParams is merged back into
		// params, so its output reaches the later save.
		checkHelper.checkCustomInterfaceCall(()->{
	   		 DataRow inParams=DataRowImpl.create().addAll(params);
	   		DataRow outParams=DataRowImpl.create();
			eamServiceIntercept.eamCheckForSpareOutApi(inParams, outParams, 3);
			params.addAll(outParams);
	   	 });
	}

	/**
	 * 1.写入及更新抽检单 2.更新仓位区域库存表 3.写入备件管理交易流水表
	 */
	@MasterTransactional
	public void insertAndUpdateDBQuantity(DataRow dataRow) {

		String orgCode = checkHelper.checkParamsAndGetValue(dataRow, "org_code", 3L, String.class);
		checkHelper.checkParamsAndGetValue(dataRow, "smd_code", 3L, String.class);
		// The audit code is read from the aaudit_code key; the same key is bound by name in the
		// header status query further down.
		String auditCode = dataRow.getString("aaudit_code");
		String userCode = this.requestHelper.getUser().getUserCode();
		Date now = masterDaoHelper.getServerDateTime();

		// Re-running the quantity check also reloads the stock table into dataRow, so the row read
		// next reflects current stock.
		checkInputQuantity(dataRow);
		DataTable spareNidStockTable = dataRow.getObject(SPARE_NID_STOCK_TABLE, DataTable.class);

		// Only the first matching stock row is issued from, even when several rows match.
		DataRow spareNidStockRow = spareNidStockTable.get(0);

		DataRow param = DataRowImpl.create();
		param.setObject("audit_code", auditCode);
		param.setObject("org_code", orgCode);
		// audit_stat is not used by the select below; it only becomes the initial status when a
		// header is inserted.
		param.setObject("audit_type", 2);
		param.setObject("audit_stat", 2);

		String hdSql = "select audit_stat from eam_au_smd_hd where audit_code = :audit_code and org_code = :org_code and audit_type = :audit_type";

		DataRow smdHdRow = this.masterDaoHelper.selectOne(hdSql, param);

		// A missing header is created and then selected again, so smdHdRow holds an audit_stat for
		// the status update later.
		if (smdHdRow == null) {
			param.setObject("post_by", userCode);
			param.setObject("post_date", now);
			param.setObject("audit_by", userCode);
			param.setObject("audit_date", now);
			param.setObject("audit_src_type", 2);
			this.masterDaoHelper.insertTable("eam_au_smd_hd", param);
			smdHdRow = this.masterDaoHelper.selectOne(hdSql, param);
		}

		DataRow smdDtSmdParam = DataRowImpl.create();
		smdDtSmdParam.setString("audit_code", auditCode);
		smdDtSmdParam.setString("org_code", orgCode);

		// Next line number is max(seq)+1, or 1 when the audit has no lines yet; for example,
		// existing seqs 1 and 2 give 3.
		String sqlSmdDt = "select \n" + "case \n" + "when max(seq)+1 is null then 1 else max(seq)+1 \n" + "end seq \n"
				+ "from \n" + "eam_au_smd_dt" + " \n" + "where \n" + "org_code = :org_code \n"
				+ "and audit_code = :audit_code";

		DataRow seqRow = this.masterDaoHelper.selectOne(sqlSmdDt, smdDtSmdParam);
		DataRow smdDtParam = DataRowImpl.create();
		smdDtParam.setObject("audit_code", auditCode);
		smdDtParam.setObject("org_code", orgCode);
		smdDtParam.setObject("smd_code", spareNidStockRow.getString("smd_code"));
		smdDtParam.setObject("store_code", spareNidStockRow.getString("store_code"));

		String dtSql = "select seq,qty,cmp_qty,smd_code,store_code,eam_rcv_stat,eam_rtn_stat from " + "eam_au_smd_dt"
				+ " where audit_code = :audit_code and org_code = :org_code and smd_code = :smd_code and store_code = :store_code";
		// There is at most one detail line per spare and store within an audit: an existing line
		// accumulates quantity, otherwise a new line is inserted with the next seq.
		DataRow smdDtRow = this.masterDaoHelper.selectOne(dtSql, smdDtParam);
		long auditSeq = 0;
		BigDecimal inQty = dataRow.getNumeric("qty");
		if (smdDtRow == null) {

			auditSeq = seqRow.getLong("seq");
			smdDtParam.setObject("seq", seqRow.getObject("seq"));
			smdDtParam.setObject("qty", inQty);
			smdDtParam.setObject("cmp_qty", inQty);
			// 是否允许eam系统接收
			DataRow mdParam = DataRowImpl.create();
			mdParam.setObject("smd_code", dataRow.getString("smd_code"));
			mdParam.setObject("org_code", orgCode);
			mdParam.setString("model_code", "bs_spare_md");
			mdParam.setLong("check_type", 3L);
			DataRow mdRow = checkHelper.checkData(mdParam);
			// Both the receive and return enable flags take the same is_spare_rcvtn value.
			smdDtParam.setObject("enable_eam_rcv", mdRow.getObject("is_spare_rcvtn"));
			smdDtParam.setObject("enable_eam_rtn", mdRow.getObject("is_spare_rcvtn"));
			// QC is enabled when the spare's smd_type, as a string, appears in the org parameter
			// list bsp055; for example, type 4 matches the entry "4".
			boolean contains = bsOrgPrmService.getList(orgCode, "bsp055", false).contains(String.valueOf(mdRow.getInt("smd_type")));
			if (contains) {
				smdDtParam.setObject("enable_eam_qc", "y");

			} else {
				smdDtParam.setObject("enable_eam_qc", "n");
			}
			smdDtParam.setObject("good_qty", BigDecimal.ZERO);
			smdDtParam.setObject("bad_qty", BigDecimal.ZERO);
			smdDtParam.setObject("au_fm_qty", BigDecimal.ZERO);
			smdDtParam.setObject("smqc_qty", BigDecimal.ZERO);
			smdDtParam.setObject("smqc_stat", 1);

			smdDtParam.setObject("eam_rcv_stat", 0);
			smdDtParam.setObject("eam_rtn_stat", 0);
			
			this.masterDaoHelper.insertTable("eam_au_smd_dt", smdDtParam);
		} else {
			auditSeq = smdDtRow.getLong("seq");
			DataRow updateSmdDtParam = DataRowImpl.create();
			// qty and cmp_qty grow by the same amount; for example, 5 and 5 plus 3 become 8 and 8,
			// so their difference is unchanged.
			updateSmdDtParam.setObject("qty", NumberUtils.add(smdDtRow.getNumeric("qty"), inQty));
			updateSmdDtParam.setObject("cmp_qty", NumberUtils.add(smdDtRow.getNumeric("cmp_qty"), inQty));
			
			//更新eam_rcv_stat eam_rtn_stat
			if (2==smdDtRow.getInt("eam_rcv_stat")) {
				updateSmdDtParam.setObject("eam_rcv_stat", 1);
				updateSmdDtParam.setObject("old_eam_rcv_stat", smdDtRow.getObject("eam_rcv_stat"));
			}
			if (2==smdDtRow.getInt("eam_rtn_stat")) {
				updateSmdDtParam.setObject("eam_rtn_stat", 1);
				updateSmdDtParam.setObject("old_eam_rtn_stat", smdDtRow.getObject("eam_rtn_stat"));
			}
			
			// The old_ entries carry the line's key and current values alongside the new ones for
			// the update.
			updateSmdDtParam.setObject("old_seq", smdDtRow.getObject("seq"));
			updateSmdDtParam.setObject("old_qty", smdDtRow.getObject("qty"));
			updateSmdDtParam.setObject("old_cmp_qty", smdDtRow.getObject("cmp_qty"));
			updateSmdDtParam.setObject("old_audit_code", auditCode);
			updateSmdDtParam.setObject("old_org_code", orgCode);
			updateSmdDtParam.setObject("old_smd_code", smdDtRow.getObject("smd_code"));
			updateSmdDtParam.setObject("old_store_code", smdDtRow.getObject("store_code"));

			this.masterDaoHelper.updateTable("eam_au_smd_dt", updateSmdDtParam);
		}

		DataRow spareDtParam = DataRowImpl.create();

		spareDtParam.setString("audit_code", auditCode);
		spareDtParam.setString("org_code", orgCode);
		spareDtParam.setLong("seq", auditSeq);
		// Sub-line numbering restarts within each line and uses the same max+1 rule, starting at
		// 1.
		String sqlSpareDt = "select \n" + "case  \n" + "when max(sub_seq)+1 is null then 1 else max(sub_seq)+1 \n"
				+ "end sub_seq \n" + "from \n" + "eam_au_spare_dt" + " \n" + "where \n" + "org_code = :org_code \n"
				+ "and audit_code = :audit_code and seq = :seq";

		DataRow subSeqRow = this.masterDaoHelper.selectOne(sqlSpareDt, spareDtParam);

		DataRow spareDtInsert = DataRowImpl.create();
		spareDtInsert.setObject("org_code", orgCode);

		spareDtInsert.setObject("audit_code", auditCode);
		spareDtInsert.setObject("seq", auditSeq);
		spareDtInsert.setObject("sub_seq", subSeqRow.getObject("sub_seq"));
		spareDtInsert.setObject("smd_code", spareNidStockRow.getObject("smd_code"));
		spareDtInsert.setObject("qlty_stat", 2);
		spareDtInsert.setObject("store_code", spareNidStockRow.getObject("store_code"));
		// Store and location are taken from the stock row, not from the request.
		spareDtInsert.setObject("storeloc_code", spareNidStockRow.getObject("storeloc_code"));
		spareDtInsert.setObject("qty", inQty);
		spareDtInsert.setObject("is_eam_rcv", "n");
		spareDtInsert.setObject("is_eam_rtn", "n");
		spareDtInsert.setObject("au_qc_stat", 0);
		spareDtInsert.setObject("is_store_cfm", "n");

		this.masterDaoHelper.insertTable("eam_au_spare_dt", spareDtInsert);
		
		//更新抽检单头表
		StringBuilder sqlSmdDts = new StringBuilder(128);
		sqlSmdDts.append(
				"select 1 from eam_au_smd_dt where org_code = :org_code and audit_code = :aaudit_code");
		sqlSmdDts.append(
				" and (enable_eam_rcv = 'y' or enable_eam_rtn= 'y' or qty > cmp_qty)");
		
		// The header becomes 2 while any line of this audit still enables receive or return or has
		// qty greater than cmp_qty; otherwise it becomes 3.
		Boolean hasData = masterDaoHelper.hasData(sqlSmdDts.toString(),dataRow);
		
		DataRow hdDataRow=DataRowImpl.create();
		hdDataRow.setObject("old_org_code", orgCode);
		hdDataRow.setObject("old_audit_code", auditCode);
		// The status selected earlier is passed as old_audit_stat with the header key.
		hdDataRow.setObject("old_audit_stat", smdHdRow.getObject("audit_stat"));
		hdDataRow.setObject("audit_stat", hasData?2:3);
		this.masterDaoHelper.updateTable("eam_au_smd_hd", hdDataRow);	
		// The log entry is tied to the audit code stored under aaudit_code in dataRow.
		insertLog(dataRow, hdDataRow, "aaudit_code");
		

		// 更新仓位区域库存表
		DataRow updateSpareNidStock = DataRowImpl.create();
		// New stock equals stock minus the requested qty; for example, 10 minus 4 leaves 6.
		// checkInputQuantity has already rejected any qty above stock.
		updateSpareNidStock.setObject("spare_qty",
				NumberUtils.subtract(spareNidStockRow.getNumeric("spare_qty"), dataRow.getNumeric("qty")));

		updateSpareNidStock.setObject("old_org_code", spareNidStockRow.getObject("org_code"));

		updateSpareNidStock.setObject("old_smd_code", spareNidStockRow.getObject("smd_code"));
		// The old quantity and stock id go in with the old_ keys, alongside the new quantity.
		updateSpareNidStock.setObject("old_spare_qty", spareNidStockRow.getNumeric("spare_qty"));
		updateSpareNidStock.setObject("old_nid_stock_id", spareNidStockRow.getObject("nid_stock_id"));
		this.masterDaoHelper.updateTable("bs_spare_nid_stock", updateSpareNidStock);
		insertLog(spareNidStockRow, updateSpareNidStock, "smd_code");

		// 取流水号
		DataRow bsParams = new DataRowImpl();
		bsParams.setString("org_code",orgCode);
		bsParams.setString("dn_rule_code","BS_TRX_CODE");
		// The transaction code comes from the BS_TRX_CODE numbering rule for this org.
		String trxCode = bsService.createCode(bsParams);

		DataRow transDataRow = DataRowImpl.create();
		transDataRow.setObject("org_code", orgCode);
		transDataRow.setObject("trx_code", trxCode);
		transDataRow.setObject("seq", 1);
		transDataRow.setObject("trx_type", "EAM0005");
		transDataRow.setObject("trx_date", now);
		transDataRow.setObject("smd_code", spareNidStockRow.getObject("smd_code"));
		transDataRow.setObject("io_type", 2);
		transDataRow.setObject("store_code", spareNidStockRow.getObject("store_code"));
		transDataRow.setObject("qty", inQty);
		// The transaction points back to the audit code and the detail line seq it was booked
		// under.
		transDataRow.setObject("src_trx_code", auditCode);
		transDataRow.setObject("src_trx_seq", auditSeq);

		this.masterDaoHelper.insertTable("eam_smd_trans", transDataRow);
		
		// The save hook works like the check hook: it gets a copy of dataRow, and its output is
		// merged back into dataRow.
		checkHelper.checkCustomInterfaceCall(()->{
	   		 DataRow inParams=DataRowImpl.create().addAll(dataRow);
	   		DataRow outParams=DataRowImpl.create();
			eamServiceIntercept.eamSaveForSpareOutApi(inParams, outParams, 3);
			dataRow.addAll(outParams);
	   	 });

	}

	/**
	 * 检测出库数量
	 * 
	 * @param dataRow
	 */
	public void checkInputQuantity(DataRow dataRow) {

		// Validates qty with checkHelper, reloads stock into dataRow, and then requires qty not to
		// exceed the first stock row's quantity.
		checkHelper.checkNumberDataRow(dataRow, "qty", 512L);

		BigDecimal inQty = dataRow.getNumeric("qty");

		DataTable spareNidStoreTable = loadSpareNidStockTable(dataRow);
		DataRow spareNidStoreRow = spareNidStoreTable.get(0);

		BigDecimal spareQty = spareNidStoreRow.getNumeric("spare_qty");
		// The comparison is strict, so issuing the full stock passes: 5 against 5 is allowed, but
		// 7 against 5 fails with both numbers in the message.
		BusinessAssertion.isFalse(NumberUtils.greater(inQty, spareQty),
				this.messageHelper.getAsFormat("eam.msg.0378", new Object[]{inQty, spareQty}));

	}
	/**
	 * Runs the stock query again and stores the table in the caller's params;
	 * insertAndUpdateDBQuantity relies on this side effect to read the stock row.
	 */
	private DataTable loadSpareNidStockTable(DataRow params) {
		DataTable stockTable = getSpareNidStockList(params).getObject(SPARE_NID_STOCK_TABLE, DataTable.class);
		params.setObject(SPARE_NID_STOCK_TABLE, stockTable);
		return stockTable;
	}

	/**
	 * Writes a log entry of type m, with the update parameters as its data and the document code
	 * read from the given column of the source row.
	 */
	private void insertLog(DataRow dataRow,DataRow updateParams,String codeName) {
		DataRow logParams=new DataRowImpl();
		logParams.setString("log_type", "m");
		logParams.setObject("log_data", updateParams);
		logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, new String[]{codeName}));
		masterDaoHelper.insertImsLog(logParams);
	}

}
