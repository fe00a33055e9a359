/*
 * Handles the spare-model acceptance audit. It lists audit detail lines awaiting quality
 * inspection and records an inspection for one line through the QC service. It also lists lines
 * with quantity ready for store entry and posts a store entry for one line. A store entry writes
 * stock or individual spare rows, transaction rows and optional queue rows, then rolls quantities
 * up to the PO detail, the PO header and the audit header. Within doSingleEnterStore, comParam is
 * shared scratch state: it sets qty, trx_code, sup_code, req_date and trx_seq, and the private
 * helpers read them back. The auSmdDtDb row passed to doSingleEnterStore must carry in_qtys, which
 * only getRuList's query produces.
 */
package com.renvevex.ims.common.service.eam.sparemanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.qc.qcclmanage.QcEamHdService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class EamAuSmdService extends BaseService {
	/**
	 * Used to generate the transaction code and to write document event logs.
	 */
	@Autowired
	private BsService bsService;
	/**
	 * Reads org-level parameter lists: bsp054 selects the model types that need inspection, and
	 * bsp059 selects the types that get a bs_queue row on store entry.
	 */
	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	/**
	 * Runs the actual quality inspection for doSingleInspect and returns the cl_code stamped on
	 * each inspected spare row.
	 */
	@Autowired
	private QcEamHdService qcsEamHdService;

	/**
	 * Returns {data: rows} of QC-enabled detail lines whose smqc_stat is 1, limited to model types
	 * named in org parameter bsp054. It fails if the audit has none of those types.
	 */
	public DataRow getSmqcList(DataRow params) {
		String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
		String auditCode = checkHelper.checkParamsAndGetValue(params, "audit_code", 3L, String.class);
		DataRow hdParams = new DataRowImpl();
		hdParams.setString("model_code", "eam_au_smd_hd");
		hdParams.setString("org_code", orgCode);
		hdParams.setString("audit_code", auditCode);
		hdParams.setLong("check_type", 1L);
		// Loads the audit header for this org and audit code; the stat check below compares its
		// audit_stat with 2.
		DataRow mdRow = checkHelper.checkData(hdParams);

		checkHelper.checkStat(mdRow, "audit_code", "audit_stat", 2);

		String typeSql = "select b.smd_type from eam_au_smd_dt a inner join bs_spare_md b on a.smd_code = b.smd_code and a.org_code = b.org_code where a.org_code = :org_code and a.audit_code = :audit_code";
		// Binds org_code and audit_code straight from the caller's params; one row per detail
		// line, so types repeat and are de-duplicated below.
		DataTable typeTable = this.masterDaoHelper.select(typeSql, params);

		List<Integer> typeList = typeTable.stream().map(item -> item.getInt("smd_type"))
				.distinct().collect(Collectors.toList());

		List<String> prmList = this.bsOrgPrmService.getList(orgCode, "bsp054", false);
		// The parameter values are parsed as integers, so a non-numeric value throws
		// NumberFormatException here.
		List<Integer> intPrmList = prmList.stream().map(Integer::valueOf).collect(Collectors.toList());

		// Intersection kept in audit order, e.g. audit types [1,2,3] with bsp054 ["2","5"] gives
		// [2].
		List<Integer> needQcTypeList = typeList.stream().filter(intPrmList::contains).collect(Collectors.toList());

		BusinessAssertion.isFalse(needQcTypeList.isEmpty(),
				this.messageHelper.getAsFormat("eam.msg.0275", new Object[] { this.messageHelper.get("org_prm_name_key.bsp054") }));
		// Written into the caller's params because the query binds it as an IN list; the caller's
		// map gains this key.
		params.setObject("need_qc_type_list", needQcTypeList);

		// The inner join to the per-seq sum of spare rows with au_qc_stat 0 drops lines that have
		// no uninspected spare rows. smqc_qtys is that sum.
		String sql = "select a.global_id,a.org_code,a.audit_code,a.seq,a.po_code,a.po_seq,a.smd_code,a.store_code,a.qty,cmp_qty,\na.good_qty,a.bad_qty,a.au_fm_qty,a.enable_eam_qc,a.smqc_qty,a.smqc_stat,a.enable_eam_rcv,a.eam_rcv_stat,\na.enable_eam_rtn,a.eam_rtn_stat,a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date, \nsmd.smd_name, smd.smd_type, bs.store_name, b.smqc_qtys \nfrom eam_au_smd_dt a \ninner join ( select seq, sum(qty) smqc_qtys from eam_au_spare_dt where org_code =:org_code and audit_code =:audit_code and au_qc_stat = 0 group by seq) b on a.seq = b.seq \ninner join bs_spare_md smd on \na.org_code = smd.org_code \nand a.smd_code = smd.smd_code \ninner join bs_store bs on \na.org_code = bs.org_code \nand a.store_code = bs.store_code \nwhere \na.org_code =:org_code \nand audit_code =:audit_code \nand enable_eam_qc = 'y' \nand smqc_stat=1 \nand smd.smd_type in (:need_qc_type_list)";

		DataTable dataTable = this.masterDaoHelper.select(sql, params);
		DataRow result = new DataRowImpl();
		result.setObject("data", dataTable);
		return result;
	}

	/**
	 * Inspects one detail line inside one master transaction. Every spare row named in dsLpnList
	 * for the line's seq is sent to the QC service, then marked inspected, and the line's smqc_qty
	 * and smqc_stat are advanced.
	 */
	@MasterTransactional
	public DataRow doSingleInspect(DataRow auSmdDtDb, List<DataRowImpl> dsLpnList,
			DataRow comParam) {
		DataRow result = new DataRowImpl();
		Date now = comParam.getDate("now");
		String smdCode = auSmdDtDb.getString("smd_code");
		// Counting must be complete first: qty 10 with cmp_qty 8 is rejected with eam.msg.0049.
		if (NumberUtils.notEqual(auSmdDtDb.getNumeric("cmp_qty"), auSmdDtDb.getNumeric("qty"))) {
			throw new BusinessException(this.messageHelper.getAsFormat("eam.msg.0049", new Object[] { smdCode }));
		}

		// Only rows whose seq matches this detail line take part; the rest of dsLpnList belongs to
		// other lines.
		List<DataRowImpl> dsSubLpnList = dsLpnList.stream()
				.filter(e -> e.getLong("seq") == auSmdDtDb.getLong("seq")).collect(Collectors.toList());
		if (dsSubLpnList.size() == 0) {
			throw new BusinessException(this.messageHelper.getAsFormat("eam.msg.0050", new Object[] { smdCode }));
		}

		BigDecimal qty = auSmdDtDb.getNumeric("qty");
		BigDecimal smqcQty = auSmdDtDb.getNumeric("smqc_qty");
		// The rows must cover exactly the uninspected remainder: qty 10 and smqc_qty 4 leave 6, so
		// row quantities must sum to 6 or eam.msg.0051 reports both figures.
		BigDecimal restQty = NumberUtils.subtract(qty, smqcQty);
		BigDecimal sumSubLpnQty = dsSubLpnList.stream()
				.map(e -> e.getNumeric("qty"))
				.reduce(BigDecimal.ZERO, BigDecimal::add);
		if (NumberUtils.notEqual(sumSubLpnQty, restQty)) {
			throw new BusinessException(this.messageHelper.getAsFormat("eam.msg.0051", new Object[] { smdCode, restQty, sumSubLpnQty }));
		}

		// The QC service takes its inputs under "a"-prefixed keys; audit type 1 and model type 3
		// are fixed for this caller.
		DataRow params = DataRowImpl.create();
		params.setString("aorg_code", auSmdDtDb.getString("org_code"));
		params.setString("aaudit_code", auSmdDtDb.getString("audit_code"));
		params.setInt("aaudit_type", Integer.valueOf(1));
		params.setInt("aeam_model_type", Integer.valueOf(3));
		params.setString("aeam_model_code", auSmdDtDb.getString("smd_code"));
		params.setString("aeam_model_name", auSmdDtDb.getString("smd_name"));
		// One row per spare row, carrying only the five fields the QC service receives.
		DataTable eamCodeDataSetList = new DataTable();
		Iterator localIterator = dsSubLpnList.iterator();
		while (localIterator.hasNext()) {
			DataRowImpl dsSubLpn = (DataRowImpl) localIterator.next();
			DataRowImpl eamCodeData = new DataRowImpl();
			eamCodeData.setObject("eam_model_code", dsSubLpn.getObject("eam_model_code"));
			eamCodeData.setObject("ref_code", dsSubLpn.getObject("ref_code"));
			eamCodeData.setObject("sub_seq", dsSubLpn.getObject("sub_seq"));
			eamCodeData.setObject("store_code", dsSubLpn.getObject("store_code"));
			eamCodeData.setObject("qty", dsSubLpn.getObject("qty"));
			eamCodeDataSetList.add(eamCodeData);
		}
		params.setObject("eam_code_data_set", eamCodeDataSetList);
		// The returned acl_code is the same for every spare row stamped below.
		DataRow dataRow = this.qcsEamHdService.qmsEamQcForRo(params);

		localIterator = dsSubLpnList.iterator();
		while (localIterator.hasNext()) {
			DataRowImpl dsSubLpn = (DataRowImpl) localIterator.next();
			// The old_ keys identify the spare row by org, audit, seq and sub_seq and state the
			// uninspected state it is expected to be in; the unprefixed keys hold the new values.
			DataRow upAuSpareDt = DataRowImpl.create();
			upAuSpareDt.setObject("old_org_code", auSmdDtDb.getObject("org_code"));
			upAuSpareDt.setObject("old_audit_code", auSmdDtDb.getObject("audit_code"));
			upAuSpareDt.setObject("old_seq", auSmdDtDb.getObject("seq"));
			upAuSpareDt.setObject("old_sub_seq", dsSubLpn.getObject("sub_seq"));

			upAuSpareDt.setObject("old_au_qc_stat", Integer.valueOf(0));
			upAuSpareDt.setString("old_cl_code", null);
			upAuSpareDt.setObject("old_srqc_by", null);
			upAuSpareDt.setObject("old_srqc_date", null);

			upAuSpareDt.setObject("org_code", auSmdDtDb.getObject("org_code"));
			upAuSpareDt.setObject("audit_code", auSmdDtDb.getObject("audit_code"));
			upAuSpareDt.setObject("seq", auSmdDtDb.getObject("seq"));
			upAuSpareDt.setObject("sub_seq", dsSubLpn.getObject("sub_seq"));
			// Sets au_qc_stat to 1, which removes the row from getSmqcList's uninspected sum.
			upAuSpareDt.setObject("au_qc_stat", Integer.valueOf(1));
			upAuSpareDt.setObject("cl_code", dataRow.getObject("acl_code"));
			upAuSpareDt.setObject("srqc_by", this.requestHelper.getUser().getUserCode());
			upAuSpareDt.setObject("srqc_date", now);
			this.masterDaoHelper.updateTable("eam_au_spare_dt", upAuSpareDt);
		}

		DataRow upAuSmdDt = DataRowImpl.create();
		upAuSmdDt.setObject("old_org_code", auSmdDtDb.getObject("org_code"));
		upAuSmdDt.setObject("old_audit_code", auSmdDtDb.getObject("audit_code"));
		upAuSmdDt.setObject("old_seq", auSmdDtDb.getObject("seq"));
		// The expected smqc_qty and smqc_stat are the values read into auSmdDtDb, so the line must
		// not have changed since it was loaded.
		upAuSmdDt.setObject("old_smqc_qty", auSmdDtDb.getObject("smqc_qty"));
		upAuSmdDt.setObject("old_smqc_stat", auSmdDtDb.getObject("smqc_stat"));

		upAuSmdDt.setObject("org_code", auSmdDtDb.getObject("org_code"));
		upAuSmdDt.setObject("audit_code", auSmdDtDb.getObject("audit_code"));
		upAuSmdDt.setObject("seq", auSmdDtDb.getObject("seq"));

		// Adds the inspected total, e.g. 4 + 6 = 10, and sets smqc_stat to 2, so getSmqcList no
		// longer returns the line.
		BigDecimal newSmqcQty = NumberUtils.add(auSmdDtDb.getNumeric("smqc_qty"), sumSubLpnQty);
		upAuSmdDt.setObject("smqc_qty", newSmqcQty);
		upAuSmdDt.setObject("smqc_stat", Integer.valueOf(2));
		this.masterDaoHelper.updateTable("eam_au_smd_dt", upAuSmdDt);
		// An _error_code_ of 0 is the success marker; failures throw BusinessException instead.
		result.setInt("_error_code_", Integer.valueOf(0));
		return result;
	}

	/**
	 * Lists detail lines with quantity still to enter the store, counting only spare rows whose
	 * is_store_cfm is still n.
	 */
	public DataRow getRuList(DataRow params) {
		checkHelper.checkParams(params, "org_code", 3L);
		checkHelper.checkParams(params, "audit_code", 3L);

		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("org_code", params.getString("org_code"));
		dataRow.setString("audit_code", params.getString("audit_code"));
		dataRow.setString("enable_eam_qc", "y");

		// For QC lines, in_qtys counts spare rows whose qlty_stat is not 1, while other lines
		// count all rows. For example, unconfirmed rows of 3 (qlty 1) and 5 (qlty 2) give 5 for a
		// QC line and 8 for a non-QC line. Lines whose in_qtys is 0 are dropped.
		String sql = "select a.global_id,a.org_code,a.audit_code,a.seq,a.po_code,a.po_seq,a.smd_code,a.store_code,a.qty,cmp_qty,\na.good_qty,a.bad_qty,a.au_fm_qty,a.enable_eam_qc,a.smqc_qty,a.smqc_stat,a.enable_eam_rcv,a.eam_rcv_stat,\na.enable_eam_rtn,a.eam_rtn_stat,a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date,\nsmd.smd_name,smd.smd_type,bs.store_name, \ncase when enable_eam_qc = 'y' then qc_qtys else qtys end in_qtys \nfrom \neam_au_smd_dt a \ninner join ( \nselect seq, sum(qty) qtys, sum(case when qlty_stat = 1 then 0 else qty end) qc_qtys \nfrom eam_au_spare_dt \nwhere org_code = :org_code and audit_code = :audit_code and is_store_cfm = 'n' \ngroup by seq ) b on a.seq = b.seq \ninner join bs_spare_md smd on a.org_code = smd.org_code and a.smd_code = smd.smd_code \ninner join bs_store bs on a.org_code = bs.org_code and a.store_code = bs.store_code \nwhere a.org_code = :org_code and a.audit_code = :audit_code and case when enable_eam_qc = :enable_eam_qc then qc_qtys else qtys end >0";

		DataTable dataTable = this.masterDaoHelper.select(sql, dataRow);
		DataRow result = new DataRowImpl();
		result.setObject("data", dataTable);
		return result;
	}

	/**
	 * Returns every spare row of one detail line; the left joins keep a row even when its store or
	 * model is not found, leaving the names null.
	 */
	public DataRow queryAuSpareDtByAuSmdDt(DataRow inParams) {
		DataRow result = new DataRowImpl();
		this.checkHelper.checkParams(inParams, "org_code", 3L);
		this.checkHelper.checkParams(inParams, "audit_code", 3L);
		this.checkHelper.checkParams(inParams, "seq", 3L);

		String sql = "select a.global_id,a.org_code,a.audit_code,a.seq,a.sub_seq,a.smd_code,a.spare_code,a.store_code,\na.storeloc_code,a.qty,a.is_eam_rcv,a.eam_rcv_by,a.eam_rcv_date,a.is_eam_rtn,a.eam_rtn_by,a.eam_rtn_date,\na.eam_rtn_qty,a.qlty_stat,a.au_qc_stat,a.cl_code,a.srqc_by,a.srqc_date,a.is_store_cfm,a.remark,\na.created_by,a.created_date,a.updated_by,a.updated_date,\nbs_store.store_name,bs_spare_md.smd_name\nfrom\n  eam_au_spare_dt a\n  left join bs_store on  a.store_code = bs_store.store_code and a.org_code = bs_store.org_code\n  left join bs_spare_md on  a.smd_code = bs_spare_md.smd_code and a.org_code = bs_spare_md.org_code\nwhere\n  a.org_code = :org_code\n  and a.audit_code = :audit_code\n  and a.seq = :seq";
		DataTable dataTable = this.masterDaoHelper.select(sql, inParams);
		result.setObject("data", dataTable);
		return result;
	}

	/**
	 * Posts store entry for one detail line in one master transaction. The steps are: check
	 * quantities, per spare row write stock, confirm the row, add a transaction and an optional
	 * queue row, then roll up the PO, the line and the audit header.
	 */
	@MasterTransactional
	public DataRow doSingleEnterStore(DataRow auSmdDtDb, List<DataRowImpl> dsLpnList,
			DataRow comParam) {
		DataRow result = new DataRowImpl();
		String smdCode = auSmdDtDb.getString("smd_code");
		BigDecimal inQtys = auSmdDtDb.getNumeric("in_qtys");

		List<DataRowImpl> dsSubLpnList = dsLpnList.stream()
				.filter(e -> e.getLong("seq") == auSmdDtDb.getLong("seq")).collect(Collectors.toList());
		if (dsSubLpnList.size() == 0) {
			// The error code is set on a result that is never returned, because the exception
			// follows.
			result.setInt("_error_code_", Integer.valueOf(3000));
			throw new BusinessException(this.messageHelper.getAsFormat("eam.msg.0052", new Object[] { smdCode }));
		}
		// Mirrors getRuList: on QC lines, rows with qlty_stat 1 are excluded from entry and from
		// the total.
		if ("y".equals(auSmdDtDb.getString("enable_eam_qc"))) {
			dsSubLpnList = dsSubLpnList.stream().filter(e -> e.getInt("qlty_stat") != 1).collect(Collectors.toList());
		}
		BigDecimal aQty = dsSubLpnList.stream()
				.map(e -> e.getNumeric("qty"))
				.reduce(BigDecimal.ZERO, BigDecimal::add);
		// The entered total must equal the in_qtys computed by getRuList, e.g. in_qtys 5 with rows
		// summing to 8 fails with eam.msg.0053.
		if (NumberUtils.notEqual(inQtys, aQty)) {
			throw new BusinessException(this.messageHelper.getAsFormat("eam.msg.0053", new Object[] { smdCode, inQtys, aQty }));
		}
		comParam.setObject("qty", aQty);

		DataRow params = new DataRowImpl();
		params.setString("org_code", auSmdDtDb.getString("org_code"));
		params.setString("dn_rule_code", "BS_TRX_CODE");
		// One transaction code per call; all spare rows share it and are numbered by trx_seq 1, 2,
		// 3 and so on.
		String aTrxCode = this.bsService.createCode(params);
		comParam.setString("trx_code", aTrxCode);

		DataRow dataRow1 = DataRowImpl.create();
		dataRow1.setString("org_code", auSmdDtDb.getString("org_code"));
		dataRow1.setString("po_code", auSmdDtDb.getString("po_code"));
		String sql1 = "select sup_code from eam_po_hd where org_code = :org_code and po_code = :po_code";
		DataRow dsLpn1 = this.masterDaoHelper.selectOne(sql1, dataRow1);
		// An empty string when the PO header is missing; insertBsSpare then takes the supplier
		// from the spare row instead.
		String aSupCode = "";
		if (dsLpn1 != null) {
			aSupCode = dsLpn1.getString("sup_code");
		}
		comParam.setObject("sup_code", aSupCode);

		String sql2 = "select\n org_code, po_code, seq, eam_factin_qty, ru_stat, req_date, eam_model_code, po_qty,\n currency_code, price, prices, purpose, remark\nfrom\n eam_po_dt\nwhere\n org_code = :org_code\n and po_code = :po_code\n and seq = :po_seq";
		// Binds org_code, po_code and po_seq straight from the detail row.
		DataRow dataPoDt = this.masterDaoHelper.selectOne(sql2, auSmdDtDb);
		Date aPurDate = null;
		if (dataPoDt != null) {
			aPurDate = dataPoDt.getDate("req_date");
		}
		comParam.setDate("req_date", aPurDate);
		// The model check uses the first remaining spare row's model code and org.
		DataRowImpl dataRow = dsSubLpnList.get(0);
		DataRow dataRow3 = DataRowImpl.create();
		dataRow3.setString("smd_code", dataRow.getString("smd_code"));
		dataRow3.setString("org_code", dataRow.getString("org_code"));
		dataRow3.setString("model_code", "bs_spare_md");
		dataRow3.setLong("check_type", 9L);
		// The model master row supplies smd_mg_type, which picks the stock method, and smd_type,
		// which is tested against bsp059.
		DataRow dataRow4 = checkHelper.checkData(dataRow3);

		long trxSeq = 0L;
		Iterator localIterator = dsSubLpnList.iterator();
		while (localIterator.hasNext()) {
			DataRowImpl dsLpn = (DataRowImpl) localIterator.next();
			// smd_mg_type 1 adds to quantity stock and 2 creates one bs_spare row per spare row.
			// Any other value writes no stock, but the row is still confirmed and transacted.
			if (dataRow4.getInt("smd_mg_type") == 1) {
				insertBsSpareNidStock(dsLpn);
			} else if (dataRow4.getInt("smd_mg_type") == 2) {
				insertBsSpare(auSmdDtDb, dsLpn, aPurDate, comParam);
			}

			// Marking the spare row confirmed removes it from later getRuList totals.
			updateEamAuSpareDt(dsLpn);

			trxSeq += 1L;
			comParam.setObject("trx_seq", Long.valueOf(trxSeq));

			insertEamSmdTrans(dsLpn, comParam);

			// The bsp059 membership test gives the same answer on every iteration, since it
			// depends only on the line's org and model type.
			boolean contains = this.bsOrgPrmService.contain(auSmdDtDb.getString("org_code"), "bsp059", new Object[] {
					dataRow4.getInt("smd_type")
			});
			if (contains) {
				insertBsQueue(auSmdDtDb, comParam, dsLpn);
			}
		}
		if (dataPoDt != null) {
			updateEamPoDt(auSmdDtDb, dataPoDt, aQty);
		}
		// au_fm_qty must be raised before updateEamAuSmdHd, because that method checks qty against
		// au_fm_qty on every line. In the other order, the last line's entry would not close the
		// header.
		updateEamAuSmdDt(auSmdDtDb, aQty);

		updateEamAuSmdHd(auSmdDtDb);

		insertDocLog(auSmdDtDb, comParam);

		result.setInt("_error_code_", Integer.valueOf(0));
		return result;
	}

	/**
	 * Fetches one detail line by org, audit and seq, with model name and type; the row has no
	 * in_qtys.
	 */
	public DataRow getEamAuSmdDtByPrimary(DataRow dataRow) {
		String sql = queryEamAuSmdDtSql();
		// Relies on the base query ending in "where 1=1 " with a trailing space, so the appended
		// "and" clauses join cleanly.
		sql = sql + "and w.org_code=:org_code and w.audit_code=:audit_code and w.seq=:seq ";

		DataRow result = this.masterDaoHelper.selectOne(sql, dataRow);
		return result;
	}

	/**
	 * Logs event EVT_EAM000007 against the audit code, dated with comParam's now, recording
	 * audit_stat 2 to 3 on eam_au_smd_hd.
	 */
	private void insertDocLog(DataRow row, DataRow params) {
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("org_code", row.getString("org_code"));
		bsLogDto.getBody().setString("evt_code", "EVT_EAM000007");
		bsLogDto.getBody().setString("doc_code", row.getString("audit_code"));
		bsLogDto.getBody().setInt("doc_src_type", Integer.valueOf(2));
		bsLogDto.getBody().setDate("evt_date", params.getDate("now"));
		DataRow otherRow = bsLogDto.add("eam_au_smd_hd");
		otherRow.setObject("old_audit_stat", Integer.valueOf(2));
		otherRow.setObject("audit_stat", Integer.valueOf(3));
		this.bsService.insertBsDocLog(bsLogDto);
	}

	/**
	 * Closes the audit header once every line has been fully entered. Lines of qty 10 / au_fm_qty
	 * 10 and 5 / 5 match no row, so audit_stat moves from 2 to 3.
	 */
	private void updateEamAuSmdHd(DataRow aInDs) {
		DataRow dataRow = DataRowImpl.create();
		dataRow.setObject("org_code", aInDs.getObject("org_code"));
		dataRow.setObject("audit_code", aInDs.getObject("audit_code"));
		// A line whose qty or au_fm_qty is null makes != unknown in SQL, so that line does not
		// hold the header open.
		String sql = "select 1 from eam_au_smd_dt where org_code = :org_code and audit_code = :audit_code and qty != au_fm_qty";
		Boolean aBoolean = this.masterDaoHelper.hasData(sql, dataRow);
		if (!aBoolean) {
			DataRow updateRow = DataRowImpl.create();
			updateRow.setObject("old_org_code", aInDs.getObject("org_code"));
			updateRow.setObject("old_audit_code", aInDs.getObject("audit_code"));
			updateRow.setObject("old_audit_stat", Integer.valueOf(2));
			updateRow.setObject("audit_stat", Integer.valueOf(3));
			this.masterDaoHelper.updateTable("eam_au_smd_hd", updateRow);
		}
	}

	/**
	 * Writes one unposted (trx_post n, post_num 0) bs_queue row per spare row, keyed by a new
	 * queue_inc sequence value. It carries the shared trx_code and trx_seq, and refers back to the
	 * PO line and the audit line.
	 */
	private void insertBsQueue(DataRow aInDs, DataRow comParam, DataRow dsSub) {
		DataRow dataRow = DataRowImpl.create();
		dataRow.setObject("queue_inc", this.masterDaoHelper.getSequenceValue("queue_inc"));
		dataRow.setObject("org_code", dsSub.getObject("org_code"));
		dataRow.setObject("trx_code", comParam.getObject("trx_code"));
		dataRow.setObject("trx_seq", comParam.getObject("trx_seq"));
		dataRow.setObject("trx_date", comParam.getObject("now"));
		dataRow.setObject("trx_by", this.requestHelper.getUser().getUserCode());
		dataRow.setObject("trx_type", "EAM0003");
		dataRow.setObject("o_inf_type", Integer.valueOf(1));
		dataRow.setObject("mtrl_code", dsSub.getObject("smd_code"));
		dataRow.setObject("lpn", dsSub.getObject("spare_code"));
		dataRow.setObject("quantity", dsSub.getObject("qty"));
		dataRow.setObject("sup_code", comParam.getObject("sup_code"));
		dataRow.setObject("po_code", aInDs.getObject("po_code"));
		dataRow.setObject("po_seq", aInDs.getObject("po_seq"));
		dataRow.setObject("store_code", aInDs.getObject("store_code"));
		dataRow.setObject("ref_trx_code", aInDs.getObject("audit_code"));
		dataRow.setObject("ref_trx_seq", aInDs.getObject("seq"));
		dataRow.setObject("opt_src_type", Integer.valueOf(72));
		dataRow.setObject("trx_post", "n");
		dataRow.setObject("post_num", Integer.valueOf(0));
		dataRow.setObject("is_del", "n");
		this.masterDaoHelper.insertTable("bs_queue", dataRow);
	}

	/**
	 * Adds the entered quantity to the PO detail line and recomputes received status, then moves
	 * the PO header if its status changes.
	 */
	private void updateEamPoDt(DataRow auSmdDtDb, DataRow dataPoDt, BigDecimal aQty) {
		DataRow dataRow = DataRowImpl.create();
		BigDecimal eamFactinQty = NumberUtils.add(aQty, dataPoDt.getNumeric("eam_factin_qty"));
		dataRow.setObject("eam_factin_qty", eamFactinQty);
		// ru_stat stays 1 while po_qty exceeds the received total, else 2. For example, po_qty 10,
		// eam_factin_qty 4 and aQty 6 give 10, which is not greater, so 2.
		dataRow.setObject("ru_stat",
				Integer.valueOf(NumberUtils.greater(dataPoDt.getNumeric("po_qty"), eamFactinQty) ? 1 : 2));
		dataRow.setObject("old_ru_stat", dataPoDt.getObject("ru_stat"));
		dataRow.setObject("old_eam_factin_qty", dataPoDt.getObject("eam_factin_qty"));
		dataRow.setObject("old_org_code", dataPoDt.getObject("org_code"));
		dataRow.setObject("old_po_code", dataPoDt.getObject("po_code"));
		dataRow.setObject("old_seq", dataPoDt.getObject("seq"));
		this.masterDaoHelper.updateTable("eam_po_dt", dataRow);

		// Runs after the detail update in the same transaction, so the line just updated is
		// counted with its new status. Any line still in 0 or 1 keeps the header at 1.
		String sql = " select 1 from eam_po_dt where org_code=:org_code and po_code=:po_code and ru_stat in (0,1) ";
		boolean hasData = this.masterDaoHelper.hasData(sql, auSmdDtDb);
		int aruStat = 1;
		if (!hasData) {
			aruStat = 2;
		}
		sql = "select ru_stat,po_stat from eam_po_hd where org_code=:org_code and po_code=:po_code";
		DataRow eamPoHdDb = this.masterDaoHelper.selectOne(sql, auSmdDtDb);
		// The header is written and logged only when its ru_stat differs, so repeated entries on
		// an open PO do not log.
		if ((eamPoHdDb != null) && (eamPoHdDb.getInt("ru_stat") != aruStat)) {
			DataRow updateHdRow = DataRowImpl.create();
			updateHdRow.setObject("old_org_code", auSmdDtDb.getObject("org_code"));
			updateHdRow.setObject("old_po_code", auSmdDtDb.getObject("po_code"));
			updateHdRow.setObject("old_ru_stat", eamPoHdDb.getObject("ru_stat"));
			updateHdRow.setObject("old_po_stat", eamPoHdDb.getObject("po_stat"));
			updateHdRow.setObject("ru_stat", Integer.valueOf(aruStat));
			updateHdRow.setObject("po_stat",
					aruStat == 2 ? Integer.valueOf(3) : eamPoHdDb.getObject("po_stat"));
			this.masterDaoHelper.updateTable("eam_po_hd", updateHdRow);

			BsLogDto bsLogDto = new BsLogDto();
			bsLogDto.getBody().setString("org_code", auSmdDtDb.getString("org_code"));
			bsLogDto.getBody().setString("evt_code", "EVT_EAM000007");
			bsLogDto.getBody().setString("doc_code", auSmdDtDb.getString("po_code"));
			bsLogDto.getBody().setInt("doc_src_type", Integer.valueOf(2));
			DataRow otherRow = bsLogDto.add("eam_po_hd");
			otherRow.setObject("old_ru_stat", updateHdRow.getObject("old_ru_stat"));
			otherRow.setObject("ru_stat", updateHdRow.getObject("ru_stat"));
			otherRow.setObject("old_po_stat", updateHdRow.getObject("old_po_stat"));
			otherRow.setObject("po_stat", updateHdRow.getObject("po_stat"));
			this.bsService.insertBsDocLog(bsLogDto);
		}
	}

	/**
	 * Re-reads au_fm_qty from the table rather than trusting auSmdDtDb, then stores it plus aQty,
	 * with the read value as the expected old value.
	 */
	private void updateEamAuSmdDt(DataRow aInDs, BigDecimal aQty) {
		DataRow dataRow = DataRowImpl.create();
		dataRow.setObject("old_org_code", aInDs.getObject("org_code"));
		dataRow.setObject("old_audit_code", aInDs.getObject("audit_code"));
		dataRow.setObject("old_seq", aInDs.getObject("seq"));
		String sql = "select au_fm_qty from eam_au_smd_dt where org_code = :old_org_code and audit_code = :old_audit_code and seq = :old_seq";
		DataRow smdDt = this.masterDaoHelper.selectOne(sql, dataRow);
		dataRow.setObject("old_au_fm_qty", smdDt.getObject("au_fm_qty"));
		dataRow.setObject("au_fm_qty", NumberUtils.add(aQty, smdDt.getNumeric("au_fm_qty")));
		this.masterDaoHelper.updateTable("eam_au_smd_dt", dataRow);
	}

	/**
	 * Writes one incoming (io_type 1) EAM0003 transaction row per spare row, numbered by
	 * comParam's trx_seq. It points back to the audit code and seq.
	 */
	private void insertEamSmdTrans(DataRow dsLpn, DataRow comParam) {
		DataRow insertRow = DataRowImpl.create();
		insertRow.setObject("trx_type", "EAM0003");
		insertRow.setObject("trx_date", comParam.getObject("now"));
		insertRow.setObject("smd_code", dsLpn.getObject("smd_code"));
		insertRow.setObject("spare_code", dsLpn.getObject("spare_code"));
		insertRow.setObject("io_type", Integer.valueOf(1));
		insertRow.setObject("store_code", dsLpn.getObject("store_code"));
		insertRow.setObject("qty", dsLpn.getObject("qty"));
		insertRow.setObject("seq", comParam.getObject("trx_seq"));
		insertRow.setObject("org_code", dsLpn.getObject("org_code"));
		insertRow.setObject("trx_code", comParam.getString("trx_code"));
		insertRow.setObject("src_trx_code", dsLpn.getObject("audit_code"));
		insertRow.setObject("src_trx_seq", dsLpn.getObject("seq"));
		this.masterDaoHelper.insertTable("eam_smd_trans", insertRow);
	}

	private void updateEamAuSpareDt(DataRow dsLpn) {
		DataRow dataRow = DataRowImpl.create();
		dataRow.setObject("old_org_code", dsLpn.getObject("org_code"));
		dataRow.setObject("old_audit_code", dsLpn.getObject("audit_code"));
		dataRow.setObject("old_seq", dsLpn.getObject("seq"));
		dataRow.setObject("old_sub_seq", dsLpn.getObject("sub_seq"));
		// The expected old value n means a row already confirmed by another entry does not match
		// this update.
		dataRow.setObject("old_is_store_cfm", "n");

		dataRow.setString("is_store_cfm", "y");
		this.masterDaoHelper.updateTable("eam_au_spare_dt", dataRow);
	}

	/**
	 * Adds a spare row's quantity to the quantity-stock record for its org, model, store, location
	 * and stock status, or creates that record.
	 */
	private void insertBsSpareNidStock(DataRow dsLpn) {
		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("model_code", "bs_spare_nid_stock");
		dataRow.setString("org_code", dsLpn.getString("org_code"));
		dataRow.setString("smd_code", dsLpn.getString("smd_code"));
		dataRow.setString("store_code", dsLpn.getString("store_code"));
		dataRow.setString("storeloc_code", dsLpn.getString("storeloc_code"));

		int qltyStat = dsLpn.getInt("qlty_stat");
		// qlty_stat 3 gives spare_stat 6; 2 and every other value give 0.
		int spareStat = qltyStat == 2 ? 0 : qltyStat == 3 ? 6 : 0;
		dataRow.setInt("spare_stat", spareStat);
		StringBuilder sql2 = new StringBuilder(
				"select spare_qty,nid_stock_id from bs_spare_nid_stock where org_code = :org_code and smd_code = :smd_code \n");

		sql2.append("and store_code = :store_code and spare_stat = :spare_stat \n");
		// An empty location must be matched with "is null", because "= null" matches nothing in
		// SQL.
		if (dataRow.existsAndNotEmpty("storeloc_code")) {
			sql2.append("and storeloc_code =:storeloc_code \n");
		} else {
			sql2.append("and storeloc_code is null \n");
		}
		// If several records match, the one updated most recently receives the quantity.
		sql2.append("order by updated_date desc");
		DataRow row6 = this.masterDaoHelper.selectOne(sql2.toString(), dataRow);
		if (row6 != null) {
			DataRow updateRow = DataRowImpl.create();
			updateRow.setObject("old_spare_qty", row6.getObject("spare_qty"));
			updateRow.setObject("old_nid_stock_id", row6.getObject("nid_stock_id"));
			// For example, existing spare_qty 12 plus an incoming 3 is stored as 15, with the old
			// quantity and id as the expected values.
			updateRow.setObject("spare_qty", NumberUtils.add(dsLpn.getNumeric("qty"), row6.getNumeric("spare_qty")));
			this.masterDaoHelper.updateTable("bs_spare_nid_stock", updateRow);
		} else {
			DataRow insertRow = DataRowImpl.create();
			// A new record gets a fresh id from uuidHelper and starts with the incoming quantity.
			insertRow.setObject("nid_stock_id", this.uuidHelper.next());
			insertRow.setObject("org_code", dsLpn.getObject("org_code"));
			insertRow.setObject("smd_code", dsLpn.getObject("smd_code"));
			insertRow.setObject("store_code", dsLpn.getObject("store_code"));
			insertRow.setObject("storeloc_code", dsLpn.getObject("storeloc_code"));
			insertRow.setObject("spare_qty", dsLpn.getObject("qty"));
			insertRow.setObject("spare_stat", spareStat);
			this.masterDaoHelper.insertTable("bs_spare_nid_stock", insertRow);
		}
	}

	/**
	 * Creates one individually tracked spare record per spare row; eam.msg.0405 rejects a
	 * spare_code that already exists in the org.
	 */
	private void insertBsSpare(DataRow aInDs, DataRow dsLpn, Date aPurDate, DataRow comParam) {
		DataRow dataRow3 = DataRowImpl.create();
		dataRow3.setString("spare_code", dsLpn.getString("spare_code"));
		dataRow3.setString("org_code", dsLpn.getString("org_code"));
		dataRow3.setString("model_code", "bs_spare");
		dataRow3.setLong("check_type", 0L);
		DataRow dataRow4 = this.checkHelper.checkData(dataRow3);
		if (dataRow4 != null) {
			throw new BusinessException(this.messageHelper.getAsFormat("eam.msg.0405", new Object[] { dsLpn.getString("org_code"), dsLpn.getString("spare_code") }));
		}
		DataRow dataRow = DataRowImpl.create();
		dataRow.setObject("org_code", dsLpn.getObject("org_code"));
		dataRow.setObject("spare_code", dsLpn.getObject("spare_code"));
		dataRow.setObject("smd_code", dsLpn.getObject("smd_code"));
		// The name joins model and spare codes, e.g. M1 and S9 give "M1-S9".
		dataRow.setObject("spare_name", dsLpn.getObject("smd_code") + "-" + dsLpn.getString("spare_code"));
		// The PO header's supplier wins; the spare row's own sup_code is used only when comParam's
		// value is missing or empty.
		if (comParam.existsAndNotEmpty("sup_code")) {
			dataRow.setObject("sup_code", comParam.getObject("sup_code"));
		} else {
			dataRow.setObject("sup_code", dsLpn.getObject("sup_code"));
		}
		dataRow.setObject("mf_code", dsLpn.getObject("mf_code"));
		dataRow.setObject("mf_date", dsLpn.getObject("mf_date"));
		// Only qlty_stat 2 (status 0) and 3 (status 6) set spare_stat; other values leave it unset
		// in the inserted row.
		if (dsLpn.getInt("qlty_stat") == 2) {
			dataRow.setObject("spare_stat", Integer.valueOf(0));
		} else if (dsLpn.getInt("qlty_stat") == 3) {
			dataRow.setObject("spare_stat", Integer.valueOf(6));
		}
		dataRow.setObject("store_code", dsLpn.getObject("store_code"));
		dataRow.setObject("storeloc_code", dsLpn.getObject("storeloc_code"));
		dataRow.setObject("pur_date", aPurDate);
		dataRow.setObject("po_code", aInDs.getObject("po_code"));
		dataRow.setObject("in_date", comParam.getObject("now"));
		// A spare row that carries an inspection cl_code gets mdt_pas_stat 4, otherwise 0.
		dataRow.setObject("mdt_pas_stat",
				Integer.valueOf(dsLpn.getObject("cl_code") != null ? 4 : 0));
		dataRow.setObject("spare_src_type", Integer.valueOf(1));
		dataRow.setObject("is_valid", "y");
		dataRow.setObject("loc_stat", Integer.valueOf(1));
		dataRow.setObject("is_sick", "n");
		this.masterDaoHelper.insertTable("bs_spare", dataRow);
	}

	/**
	 * Base detail-line query ending in "where 1=1 " so callers can append "and ..." conditions;
	 * the left join keeps lines whose model is not found.
	 */
	private String queryEamAuSmdDtSql() {
		String sql = "select w.global_id,w.org_code,w.audit_code,w.seq,w.po_code,w.po_seq,w.smd_code,w.store_code,w.qty,w.cmp_qty,w.good_qty,w.bad_qty,w.au_fm_qty,w.enable_eam_qc,w.smqc_qty,w.smqc_stat,w.enable_eam_rcv,w.eam_rcv_stat,w.enable_eam_rtn,w.eam_rtn_stat,w.remark,w.created_by,w.created_date,w.updated_by,w.updated_date \n ,md.smd_name,md.smd_type \n from eam_au_smd_dt w \n left join bs_spare_md md on w.org_code=md.org_code and w.smd_code=md.smd_code \n where 1=1 ";
		return sql;
	}
}
