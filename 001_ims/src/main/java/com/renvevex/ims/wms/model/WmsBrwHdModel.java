/*
 * Maintains wms_brw_hd documents, together with their wms_brw_mtrl material lines, wms_brw_lpn LPN
 * lines, bs_unapply_log entries and attachments, and moves each document through the
 * brw_audit_stat values 0, 1, 2 and 3. submitRow moves 0 to 1, confirmRow moves 1 to 2, and
 * unSubmitRow steps 1 or 2 back one level. closeDocRow moves 1 or 2 to 3 and zeroes and unlocks
 * every open locked LPN on the document. Each step first reloads the stored header and checks its
 * status through checkBrwAuditStat, then updates it and writes both logs through insertImsLog and
 * insertBsDocLog. checkBeforeCloseData is a separate POST endpoint that reports an LPN line still
 * open before a close.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsQueueCommonService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.CloseDocOperation;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The class is registered under this path with attachment support. The four operation interfaces
 * it implements correspond to the four brw_audit_stat transitions below.
 */
@DataModel(value = "wms/wmsBrwHd", supportAtt = true)
public class WmsBrwHdModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation
        ,ConfirmOperation,CloseDocOperation {

	/**
	 * Used to generate brw_code on insert and to write the per-LPN stock log and the document log.
	 */
	@Autowired
	private BsService bsService;
	/**
	 * Used only after the close loop, to delete pack relations for LPNs whose ext_lpn was cleared.
	 */
	@Autowired
	private BsLpnCommonService bsLpnCommonService;
	/**
	 * Writes one queue row and one material transaction for each LPN zeroed during close.
	 */
	@Autowired
	private WmsQueueCommonService wmsQueueCommonService;

	public WmsBrwHdModel() {
		setModelCode("wms_brw_hd");
		// Besides the name joins, two exists subqueries filter headers. One matches a mtrl_code on
		// any wms_brw_mtrl line; the other matches an lpn on a bs_lpn_stock row reached through
		// wms_brw_lpn. Each is wrapped in the $@...# and $[...] template markers bound to those
		// parameters.
		setBaseSelectSql("" +
				"select wms_brw_hd.* \n" +
				",ims_dept.dept_name,r.stockbrw_reason_name, ims_org.org_name \n" +
				",post_user.user_name post_name,audit_user.user_name audit_name,close_user.user_name close_name\n" +
				",vi_created_name.created_name,vi_updated_name.updated_name \n" +
				"from wms_brw_hd \n" +
				"left join ims_org on wms_brw_hd.org_code = ims_org.org_code \n" +
				"left join ims_dept on ims_dept.org_code=wms_brw_hd.org_code and ims_dept.dept_code=wms_brw_hd.dept_code \n" +
				"left join vi_created_name on wms_brw_hd.created_by=vi_created_name.user_code \n" +
				"left join vi_updated_name on wms_brw_hd.updated_by=vi_updated_name.user_code \n" +
				"left join ims_user post_user on wms_brw_hd.post_by=post_user.user_code \n" +
				"left join ims_user audit_user on wms_brw_hd.audit_by=audit_user.user_code \n" +
				"left join ims_user close_user on wms_brw_hd.close_by=close_user.user_code \n" +
				"left join vi_bs_stockbrw_reason r on wms_brw_hd.org_code =r.org_code " +
				"and wms_brw_hd.brw_reason_code = r.stockbrw_reason_code \n" +
				"where 1 = 1 \n" +
				"$@and exists ( \n" +
				"select 1 from wms_brw_mtrl a where a.org_code = wms_brw_hd.org_code and a.brw_code =wms_brw_hd.brw_code \n" +
				"$[a.mtrl_code=mtrl_code])# \n" +
				"$@and exists ( \n" +
				"select 1 from wms_brw_lpn l where l.org_code = wms_brw_hd.org_code and l.brw_code =wms_brw_hd.brw_code \n" +
				"and exists (select lpn from bs_lpn_stock s where s.org_code=l.org_code and s.lpn_id = l.lpn_id $[s.lpn=lpn]))#");

		// New headers start with all three status columns at 0. submitRow requires brw_audit_stat
		// 0, and beforeUpdateRow rejects edits to an existing header unless it is still 0.
		setDefaultValueProvider(values -> {
			values.setInt("brw_audit_stat",0);
			values.setInt("brw_out_stat",0);
			values.setInt("brw_in_stat",0);
		});
		
		// beforeUpdateRow also overwrites brw_code on insert with a code from the WMS_BRW_CODE
		// rule.
		setAutoCodeColumns("brw_code");
		addVerificationRule(
				new UpdateRelationVerificationRule("org_code" ,"ims_org",
						CoreUtils.bitOr(9L)));
		addVerificationRule(
				new UpdateRelationVerificationRule("dept_code" ,"ims_dept",
						CoreUtils.bitOr(9L)));
		// The reason view names its key stockbrw_reason_code while the header uses
		// brw_reason_code, so this map pairs the two columns for the relation check.
		DataRow columnMap = new DataRowImpl();
		columnMap.setString("stockbrw_reason_code","brw_reason_code");
		addVerificationRule(
				new UpdateRelationVerificationRule("brw_reason_code" ,"vi_bs_stockbrw_reason",
						CoreUtils.bitOr(9L),columnMap));
		// Material lines load per header through the :org_code and :brw_code parameters, with
		// names and units joined from bs_mtrl and the unit view.
		SubDataModel wmsBrwMtrlModel = new SubDataModel("wms_brw_mtrl");
		wmsBrwMtrlModel.setBaseSelectSql("" +
				"select wms_brw_mtrl.* \n" +
				",b.mtrl_name,b.mtrl_desc,b.mtrl_spcl,b.munit,m.munit_name \n" +
				",ims_org.org_name,vi_created_name.created_name,vi_updated_name.updated_name \n" +
				"from wms_brw_mtrl \n" +
				"left join ims_org on wms_brw_mtrl.org_code = ims_org.org_code \n" +
				"left join vi_created_name on wms_brw_mtrl.created_by=vi_created_name.user_code \n" +
				"left join vi_updated_name on wms_brw_mtrl.updated_by=vi_updated_name.user_code \n" +
				"left join bs_mtrl b on wms_brw_mtrl.org_code = b.org_code and wms_brw_mtrl.mtrl_code = b.mtrl_code \n" +
				"left join vi_bs_munit m on b.org_code = m.org_code and b.munit = m.munit \n" +
				"where wms_brw_mtrl.org_code=:org_code and wms_brw_mtrl.brw_code=:brw_code \n");
		// seq numbering starts at 1. Updates locate a line by mtrl_code, so each mtrl_code should
		// appear once per header; afterUpdate checks this after every save.
		wmsBrwMtrlModel.setAutoIncColumnCode("seq");
		wmsBrwMtrlModel.setAutoIncBaseNum(1);
		wmsBrwMtrlModel.setUpdateWhereColumns("mtrl_code");
		// brw_qty must lie between zero and QTY_MAX_VALUE.
		wmsBrwMtrlModel.addVerificationRule(new UpdateNumberVerificationRule("brw_qty",
				65541L,
				BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
		// mtrl_code must exist in bs_mtrl, and the listed name and unit columns come from the
		// matched row.
		wmsBrwMtrlModel.addVerificationRule(
				new UpdateRelationVerificationRule("mtrl_code", "bs_mtrl",
						CoreUtils.bitOr(8201L),
						new String[]{"mtrl_name", "mtrl_desc", "mtrl_spcl","munit","munit_name"}));
		add(wmsBrwMtrlModel);
		
		// beforeUpdateRow marks every update event of this sub-model as applied. Its rows are read
		// here for display and by closeDocRow and checkBeforeCloseData.
		SubDataModel wmsBrwLpnModel = new SubDataModel("wms_brw_lpn");
		wmsBrwLpnModel.setBaseSelectSql("" +
				"select wms_brw_lpn.* \n" +
				",b.lpn,b.lpn_qty,b.mtrl_code,m.mtrl_name,m.mtrl_desc,b.lotno,b.sku_code,ms.sku_name \n" +
				",b.store_code,d.store_name \n" +
				",back_user.user_name wms_brw_back_name \n" +
				",ims_org.org_name,vi_created_name.created_name,vi_updated_name.updated_name \n" +
				"from wms_brw_lpn \n" +
				"left join ims_org on wms_brw_lpn.org_code = ims_org.org_code \n" +
				"left join vi_created_name on wms_brw_lpn.created_by=vi_created_name.user_code \n" +
				"left join vi_updated_name on wms_brw_lpn.updated_by=vi_updated_name.user_code \n" +
				"left join ims_user back_user on wms_brw_lpn.brw_back_by = back_user.user_code \n" +
				"left join bs_lpn_stock b on wms_brw_lpn.lpn_id = b.lpn_id and wms_brw_lpn.org_code = b.org_code \n" +
				"left join bs_mtrl m on b.org_code = m.org_code and b.mtrl_code = m.mtrl_code \n" +
				"left join bs_store d on b.org_code = d.org_code and b.store_code = d.store_code \n" +
				"left join bs_mtrl_sku_hd ms on b.org_code = ms.org_code and b.mtrl_code = ms.mtrl_code and b.sku_code =ms.sku_code \n" +
				"where wms_brw_lpn.org_code=:org_code and wms_brw_lpn.brw_code=:brw_code \n");
		add(wmsBrwLpnModel);

		// Shows unapply entries tied to the header's global_id, newest first by unapplylog_inc.
		// unSubmitRow inserts these rows.
		SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
		unapplyLogModel.setBaseSelectSql("" +
				"select bs_unapply_log.*, \n" +
				"vi_updated_name.updated_name \n" +
				"from bs_unapply_log \n" +
				"left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code \n" +
				"where bs_unapply_log.unapply_global_id =:global_id \n"
		);
		unapplyLogModel.setOrderBy("unapplylog_inc desc");
		add(unapplyLogModel);
		add(new ImsAttsDataModel());
	}

	/**
	 * Delegates to the inherited internalCloseDoc; this class's per-document close steps are in
	 * closeDocRow.
	 */
	@Override
	public DataRow closeDoc(Params params){
		return internalCloseDoc(params);
	}

	@Override
	public DataRow confirm(Params params) {
		return internalConfirm(params);
	}

	@Override
	public DataRow submit(Params params) {
		return internalSubmit(params);
	}

	@Override
	public DataRow unSubmit(Params params) {
		return internalUnSubmit(params);
	}

	/**
	 * The caller needs the closedoc URL authority, and an empty selection fails the assertion.
	 * Headers are grouped by org_code and each org is queried once with its brw_code list for an
	 * LPN line still at brw_lpn_stat 0. Once one org yields a row, _info_message_ is set and the
	 * remaining orgs are skipped. For example, with org A holding [B1, B2] and org B holding [B3],
	 * a hit under A means B is never queried. groupingBy does not fix which org is visited first.
	 */
	@ResponseBody
	@RequestMapping(value = "/checkBeforeCloseData", method = RequestMethod.POST)
	public DataRow checkBeforeCloseData(@RequestBody final Params params) {
		authorityHelper.checkUrl("closedoc");
		DataRow result = DataRowImpl.create();
		DataTable wmsBrwHdData = params.getObject("wms_brw_hd", DataTable.class);
		BusinessAssertion.isFalse(wmsBrwHdData.isEmpty(), messageHelper.get("common.not.data.operator"));
		Map<String, List<String>> orgBrwMap = wmsBrwHdData.stream()
				.collect(Collectors.groupingBy(row -> row.getString("org_code"),
						Collectors.mapping(row -> row.getString("brw_code"), Collectors.toList())));
		String sql = "" +
				"select a.brw_code,b.mtrl_code,b.lotno,b.lpn_qty,b.lpn \n" +
				"from wms_brw_lpn a \n" +
				"inner join bs_lpn_stock b on a.lpn_id=b.lpn_id \n" +
				"where a.org_code=:org_code and a.brw_code in (:brw_code) and a.brw_lpn_stat=0 \n";

		orgBrwMap.forEach((orgCode, brwCodeList) -> {
			if (result.notExistsOrIsEmpty("_info_message_")) {
				if (CollectionUtils.isNotEmpty(brwCodeList)){
					DataRow queryParams = DataRowImpl.create();
					queryParams.setString("org_code", orgCode);
					queryParams.setObject("brw_code", brwCodeList);
					// selectOne yields a single row, so at most one open LPN is named in the
					// message.
					DataRow res = masterDaoHelper.selectOne(sql, queryParams);
					if (res != null) {
						// lpn and lotno are added only when non-empty, so the message leaves out
						// blank columns.
						List<String> codeList = new ArrayList<>(4);
						codeList.add("brw_code");
						codeList.add("mtrl_code");
						if (res.existsAndNotEmpty("lpn")){
							codeList.add("lpn");
						}
						if (res.existsAndNotEmpty("lotno")){
							codeList.add("lotno");
						}
						codeList.add("lpn_qty");
						String codeMsg = checkHelper.getColumnNameAndValue(res, codeList.toArray(new String[0]));
						result.setString("_info_message_", messageHelper.getAsFormat("wms.msg.2378",
								codeMsg));
					}
				}
			}
		});
		return result;
	}

	@Override
	protected void submitRow(DataRow params, DataRow dataRow) {
		// Reloads the stored header and requires status 0. The reloaded row, not the request row,
		// supplies the key and the old values.
		DataRow wmsBrwHdRow = this.checkBrwAuditStat(dataRow, 0);
		String codeMsg = checkHelper.getColumnNameAndValue(wmsBrwHdRow, "brw_code");
		String querySql = "select 1 from wms_brw_mtrl where org_code=:org_code and brw_code=:brw_code ";
		// Submission needs at least one wms_brw_mtrl line.
		boolean detailNotEmpty = masterDaoHelper.hasData(querySql, wmsBrwHdRow);
		BusinessAssertion.isTrue(detailNotEmpty, messageHelper.getAsFormat("wms.msg.0737",
				codeMsg, messageHelper.get("bs.msg.0576")));

		DataRow updateParams = new DataRowImpl();
		// Current stored values are recorded as old_ entries next to the new ones. The same row
		// then goes to updateTable and to both log writers.
		BsUtils.setOldColumnCodeAndValueFromRow(updateParams, wmsBrwHdRow,
				"brw_audit_stat", "post_by", "org_code", "brw_code");
		updateParams.setObject("brw_audit_stat", 1);
		// post_by is set to null when the request has no current user.
		updateParams.setObject("post_by", requestHelper.getUser() != null
				? requestHelper.getUser().getUserCode() : null);
		updateParams.setObject("post_date", masterDaoHelper.getServerDateTime());
		masterDaoHelper.updateTable("wms_brw_hd", updateParams);

		//写日志
		insertImsLog(updateParams);
		//写申请单操作日志
		insertBsDocLog(updateParams, "EVT_BS00034");
	}

	@Override
	protected void confirmRow(DataRow params, DataRow dataRow) {
		// Confirmation is allowed only from status 1 and records audit_by and audit_date the same
		// way submit records the post columns.
		DataRow wmsBrwHdRow = this.checkBrwAuditStat(dataRow, 1);

		DataRow updateParams = new DataRowImpl();
		BsUtils.setOldColumnCodeAndValueFromRow(updateParams, wmsBrwHdRow,
				"brw_audit_stat", "audit_by", "org_code", "brw_code");
		updateParams.setObject("brw_audit_stat", 2);
		updateParams.setObject("audit_by", requestHelper.getUser() != null
				? requestHelper.getUser().getUserCode() : null);
		updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());
		masterDaoHelper.updateTable("wms_brw_hd", updateParams);

		//写日志
		insertImsLog(updateParams);
		//写申请单操作日志
		insertBsDocLog(updateParams, "EVT_BS00035");
	}

	@Override
	protected void unSubmitRow(DataRow params, DataRow dataRow) {
		// Allowed from status 1 or 2, and blocked once any wms_brw_lpn row exists for the header.
		DataRow wmsBrwHdRow = this.checkBrwAuditStat(dataRow, 1, 2);
		String querySql = "select 1 from wms_brw_lpn where org_code=:org_code and brw_code=:brw_code ";
		boolean detailNotEmpty = masterDaoHelper.hasData(querySql, wmsBrwHdRow);
		BusinessAssertion.isFalse(detailNotEmpty, messageHelper.getAsFormat("wms.msg.2420",
				dataRow.getString("brw_code")));
		DataRow updateParams = new DataRowImpl();
		BsUtils.setOldColumnCodeAndValueFromRow(updateParams, wmsBrwHdRow,
				"brw_audit_stat", "org_code", "brw_code");
		// Steps back exactly one level. At 1 the header returns to 0 and the post columns are
		// cleared; at 2 it returns to 1 and the audit columns are cleared.
		if (1 == wmsBrwHdRow.getInt("brw_audit_stat")) {
			// post_by was not in the old-value copy above, so it is recorded here by hand before
			// being nulled.
			updateParams.setObject("old_post_by", wmsBrwHdRow.getObject("post_by"));
			updateParams.setObject("brw_audit_stat", 0);
			updateParams.setNull("post_by");
			updateParams.setNull("post_date");
		}
		if (2 == wmsBrwHdRow.getInt("brw_audit_stat")) {
			updateParams.setObject("old_audit_by", wmsBrwHdRow.getObject("audit_by"));
			updateParams.setObject("brw_audit_stat", 1);
			updateParams.setNull("audit_by");
			updateParams.setNull("audit_date");
		}
		masterDaoHelper.updateTable("wms_brw_hd", updateParams);
		String reason = params.getString("reason");
		DataRow insertUnapplyLog = DataRowImpl.create();
		// The log id comes from the unapplylog_inc sequence. global_id is read from the incoming
		// row and links the entry to the unapply sub-model's :global_id filter. The reason comes
		// from params and may be null.
		insertUnapplyLog.setObject("unapplylog_inc",
				masterDaoHelper.getSequenceValue("unapplylog_inc"));
		insertUnapplyLog.setObject("unapply_global_id", dataRow.getObject("global_id"));
		insertUnapplyLog.setObject("unapply_info", reason);
		masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
		insertImsLog(updateParams);
		//写申请单操作日志
		insertBsDocLog(updateParams, "EVT_BS00031");
	}

	@Override
	protected void closeDocRow(DataRow params, DataRow dataRow) {
		// Closing is allowed from status 1 or 2. Only LPN lines still at brw_lpn_stat 0 whose
		// stock row has lpn_lock_type 9 are processed.
		DataRow wmsBrwHdRow = this.checkBrwAuditStat(dataRow, 1, 2);
		String brwCode = wmsBrwHdRow.getString("brw_code");
		String sql = "" +
				" select a.org_code,b.lpn_id,b.lpn_lock_type,b.ref_lock_code,b.lpn_qty,b.mtrl_code,b.lotno,b.lpn \n" +
				",b.store_code,b.is_useup,b.ext_lpn,b.storeloc_code,b.erp_lotno,b.sku_code,m.mg_type \n" +
				"from wms_brw_lpn a \n" +
				"inner join bs_lpn_stock b on a.lpn_id=b.lpn_id \n" +
				"left join bs_mtrl m on m.org_code =b.org_code and m.mtrl_code =b.mtrl_code \n" +
				"where a.org_code=:org_code \n" +
				"and a.brw_code=:brw_code \n" +
				"and a.brw_lpn_stat=0 \n" +
				"and b.lpn_lock_type=9 ";
		DataTable bsLpnStockTable = masterDaoHelper.select(sql, wmsBrwHdRow);
		//ext_lpn 不为空的记录在循环中收集，循环后解绑
		List<DataRow> clearExtLpnList = new ArrayList<>(16);
		// These values are shared by every LPN of this document. tranParams receives the three
		// queue values plus io_type 2.
		DataRow queueParams = CaseSensitiveDataRowImpl.create();
		queueParams.setString("ref_trx_code", brwCode);
		queueParams.setString("trx_type", "WMS0029");
		queueParams.setInt("opt_src_type", 133);
		DataRow tranParams = CaseSensitiveDataRowImpl.create();
		tranParams.setInt("io_type", 2);
		BsUtils.copyNotBlankValue(queueParams, tranParams, "ref_trx_code", "trx_type", "opt_src_type");
		// For each LPN the stock row is unlocked, its quantity is zeroed, it is marked used up,
		// and ref_lock_code and ext_lpn are cleared. An old_ value is recorded only for a column
		// that actually changes.
		bsLpnStockTable.forEach(lpnRow -> {
			DataRow updateRow = DataRowImpl.create();
			BsUtils.setOldColumnCodeAndValueFromRow(updateRow, lpnRow, "lpn_id", "lpn_lock_type");
			updateRow.setInt("lpn_lock_type", 0);
			// For example, lpn_qty 5 gives old_lpn_qty 5 and lpn_qty 0. A row already at 0 leaves
			// lpn_qty out of the update.
			if (NumberUtils.notEqual(lpnRow.getNumeric("lpn_qty"),BigDecimal.ZERO)){
				updateRow.setNumeric("old_lpn_qty", lpnRow.getNumeric("lpn_qty"));
				updateRow.setNumeric("lpn_qty", BigDecimal.ZERO);
			}
			if (!StringUtils.equals("y",lpnRow.getString("is_useup"))){
				updateRow.setString("old_is_useup", lpnRow.getString("is_useup"));
				updateRow.setString("is_useup", "y");
			}
			if (lpnRow.existsAndNotEmpty("ref_lock_code")){
				updateRow.setString("old_ref_lock_code", lpnRow.getString("ref_lock_code"));
				updateRow.setNull("ref_lock_code");
			}
			if (lpnRow.existsAndNotEmpty("ext_lpn")){
				updateRow.setString("old_ext_lpn", lpnRow.getString("ext_lpn"));
				updateRow.setNull("ext_lpn");
				clearExtLpnList.add(lpnRow);
			}

			masterDaoHelper.updateTable("bs_lpn_stock", updateRow);

			//插入bs_queue
			DataRow insertQueueRow = BsUtils.deepCopyColumnValueRow(lpnRow,
					"org_code","lpn_id","lpn","mtrl_code","store_code","erp_lotno","sku_code");
			// quantity is the pre-close lpn_qty, so the queue row carries the amount removed.
			insertQueueRow.setNumeric("quantity", lpnRow.getNumeric("lpn_qty"));
			wmsQueueCommonService.insertBsQueueDto(queueParams, insertQueueRow);
			//插入bs_mtrl_tran
			tranParams.addAll(insertQueueRow);
			tranParams.setString("trx_code", insertQueueRow.getString("first_trx_code"));
			tranParams.setNumeric("trx_qty", lpnRow.getNumeric("lpn_qty"));
			tranParams.remove("tran_inc", "trx_seq", "first_trx_code");
			wmsQueueCommonService.insertBsMtrlTranDto(tranParams);

			//写日志
			DataRow logParams = new DataRowImpl();
			// The log's doc_code depends on mg_type. Type 1 uses the lpn, type 3 with a lotno uses
			// the lotno, and anything else keeps mtrl_code. For example, mg_type 3 with an empty
			// lotno stays on mtrl_code.
			String docCode = lpnRow.getString("mtrl_code");
			if (1 == lpnRow.getInt("mg_type")){
				docCode = lpnRow.getString("lpn");
			}
			if (3 == lpnRow.getInt("mg_type")
					&& lpnRow.existsAndNotEmpty("lotno")){
				docCode = lpnRow.getString("lotno");
			}
			logParams.setString("log_type", "m");
			logParams.setObject("log_data", updateRow);
			logParams.setString("doc_code", docCode);
			masterDaoHelper.insertImsLog(logParams);

			//记录物流服务日志对象
			BsLogDto bsLogDto = new BsLogDto();
			// Records each LPN moving from lpn_qty_bf (the old quantity) to 0, with the stock
			// update row attached under bs_lpn_stock.
			bsLogDto.getBody().setString("org_code", wmsBrwHdRow.getString("org_code"));
			bsLogDto.getBody().setString("ref_trx_code", wmsBrwHdRow.getString("brw_code"));
			bsLogDto.getBody().setString("evt_code", "EVT_MES00006");
			bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
			bsLogDto.getBody().setString("lpn_id", lpnRow.getString("lpn_id"));
			bsLogDto.getBody().setString("lpn", lpnRow.getString("lpn"));
			bsLogDto.getBody().setString("mtrl_code", lpnRow.getString("mtrl_code"));
			bsLogDto.getBody().setNumeric("lpn_qty", BigDecimal.ZERO);
			bsLogDto.getBody().setNumeric("lpn_qty_bf", lpnRow.getNumeric("lpn_qty"));
			bsLogDto.add("bs_lpn_stock").addAll(updateRow);
			bsService.insertBsLog(bsLogDto);

		});

		// 遍历需要解绑的包装
		clearExtLpnList.forEach(extLpnRow->{
			// Runs only after every stock row has been updated and logged.
			bsLpnCommonService.deletePackRelationForMp(extLpnRow);
		});
		// The header goes to status 3 only after all its LPNs have been handled.
		DataRow updateHdParams = new DataRowImpl();
		BsUtils.setOldColumnCodeAndValueFromRow(updateHdParams, wmsBrwHdRow,
				"org_code", "brw_code", "brw_audit_stat", "close_by");
		updateHdParams.setObject("brw_audit_stat", 3);
		updateHdParams.setObject("close_by", requestHelper.getUser() != null
				? requestHelper.getUser().getUserCode() : null);
		updateHdParams.setObject("close_date", masterDaoHelper.getServerDateTime());
		masterDaoHelper.updateTable("wms_brw_hd", updateHdParams);

		insertImsLog(updateHdParams);

		//写申请单操作日志
		insertBsDocLog(updateHdParams, "EVT_BS00030");
	}

	/**
	 * A header insert receives a brw_code generated per org_code. A header update first requires
	 * the stored status to be 0. Every wms_brw_lpn event is marked applied.
	 */
	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {
		DataRow currentRow  = event.getCurrentRow();
		boolean isInsert = "insert".equals(event.getUpdateType());
		if (event.getModel() == this) {
			if (isInsert) {
				DataRow codeParams = DataRowImpl.create();
				codeParams.setString("dn_rule_code", "WMS_BRW_CODE");
				codeParams.setString("org_code", currentRow.getString("org_code"));
				currentRow.setString("brw_code",bsService.createCode(codeParams));
			} else {
				this.checkBrwAuditStat(currentRow, 0);
			}
		}
		if (event.getModel() == getModel("wms_brw_lpn")){
			event.setApplied(true);
		}
	}

	/**
	 * Runs for each inserted or updated header and throws a BusinessException naming the first
	 * mtrl_code that occurs on more than one line. For example, two lines with mtrl_code A give
	 * mtrl_count 2 and fail the save. getStringOrOld lets the key come from an old_ value.
	 */
	protected void afterUpdate(DataTable dataTable, DataRow result) {
		dataTable.forEach(hdRow -> {
			if (isInsertOrUpdate(hdRow)) {
				String sql = " select mtrl_code,count(*) mtrl_count from wms_brw_mtrl \n" +
						"where brw_code =:brw_code and org_code =:org_code \n" +
						"group by mtrl_code having count(*) > 1 \n ";
				DataRow queryParams = DataRowImpl.create();
				queryParams.setString("org_code",DataRowUtils.getStringOrOld(hdRow,"org_code"));
				queryParams.setString("brw_code",DataRowUtils.getStringOrOld(hdRow,"brw_code"));
				DataRow res = masterDaoHelper.selectOne(sql, queryParams);
				if (res != null){
					throw new BusinessException(checkHelper.getColumnExistsMsg(res, "mtrl_code"));
				}
			}
		});
	}

	/**
	 * Applies only to the import step. For a virtual import of wms_brw_mtrl, each result row
	 * without _error_message_ gets brw_uncmp_qty equal to brw_qty. rebuildResult runs for every
	 * import step, virtual or not.
	 */
	protected void afterImport(DataRow importParams, DataRow result) {
		if ("import".equals(importParams.getString("step"))){
			String importModeCode = importParams.getString("model_code");
			boolean isVirtualImport = "y".equals(importParams.getString("virtual_import"));
			if (isVirtualImport){
				if ("wms_brw_mtrl".equals(importModeCode)) {
					// 无错误的导入行以借用数量初始化未完成数量
					DataTable importExcelData = result.getObject("result_data", DataTable.class);
					importExcelData.forEach(row -> {
						if (row.notExistsOrIsEmpty("_error_message_")){
							row.setNumeric("brw_uncmp_qty", row.getNumeric("brw_qty"));
						}
					});
				}
			}
			importHelper.rebuildResult(importParams, result);
		}
	}

    /**
     * Takes the key from the row or its old_ values, loads the stored header through checkData,
     * checks brw_audit_stat against the allowed values, and returns the stored row.
     */
    private DataRow checkBrwAuditStat(DataRow dataRow, int... statValues) {
		DataRow checkMnParams = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRowOrOld(checkMnParams, dataRow, "org_code","brw_code");
		DataRow wmsBrwHdRow = checkHelper.checkData("wms_brw_hd", checkMnParams, 1L);
		checkHelper.checkStat(wmsBrwHdRow, "brw_code", "brw_audit_stat", statValues);
		return wmsBrwHdRow;
	}

	/**
	 * Writes a type m log whose doc_code is brw_code, taken from the new or the old_ value.
	 */
	private void insertImsLog(DataRow updateParams){
		DataRow logParams = new DataRowImpl();
		logParams.setString("log_type", "m");
		logParams.setObject("log_data", updateParams);
		logParams.setString("doc_code", DataRowUtils.getStringOrOld(updateParams, "brw_code"));
		masterDaoHelper.insertImsLog(logParams);
	}

	/**
	 * doc_src_type is always 2. The event code varies by operation: EVT_BS00034 for submit,
	 * EVT_BS00035 for confirm, EVT_BS00031 for unsubmit and EVT_BS00030 for close.
	 */
	private void insertBsDocLog(DataRow updateParams, String evtCode) {
		//记录物流服务日志对象
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("org_code", DataRowUtils.getStringOrOld(updateParams, "org_code"));
		bsLogDto.getBody().setString("evt_code", evtCode);
		bsLogDto.getBody().setString("doc_code", DataRowUtils.getStringOrOld(updateParams, "brw_code"));
		bsLogDto.getBody().setInt("doc_src_type", 2);
		bsLogDto.add("wms_brw_hd").addAll(updateParams);
		bsService.insertBsDocLog(bsLogDto);
	}
	/**
	 * Reads _update_type_, so rows with any other update type, or none, are skipped by
	 * afterUpdate.
	 */
	private boolean isInsertOrUpdate(DataRow dataRow) {
		String updateType = dataRow.getString("_update_type_");
		return "insert".equals(updateType) || "update".equals(updateType);
	}
}
