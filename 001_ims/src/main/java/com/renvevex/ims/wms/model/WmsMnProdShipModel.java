/*
 * Manages warehouse documents of type 11 in wms_mn, with child grids for stores, material lines,
 * SKU/lot options, LPN records, an unapply log and attachments, each loaded by its own SQL. The
 * public submit, unSubmit, confirm and closeDoc entry points hand off to inherited internal
 * methods. The protected row hooks write pmn_type into the parameters and then call
 * WmsMnBillCommonService. Before each row save, beforeUpdateRow picks a check by which model owns
 * the row. After a header insert or update, afterUpdateRow reloads the saved material lines,
 * validates them together and rewrites derived quantity and is_out_qc fields. Virtual Excel
 * imports of material lines are checked row by row, and failures are written to _error_message_
 * instead of being thrown.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnBillCommonService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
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
import com.renvevex.ims.fa.core.util.GrantHelper;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 生产领料单 model
 */
@DataModel(value = "wms/wmsMnProdShip", supportAtt = true)
public class WmsMnProdShipModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation, CloseDocOperation {

	/**
	 * 当前单据类型，11：生产领料单
	 */
	private static final int PMN_TYPE = 11;

	@Autowired
	private BsService bsService;

	/**
	 * Supplies the two bonded-control strategy values; only the pair bsp132 = 1 and bsp035 = 2
	 * turns on the rule that every line's is_bonded must match the header's.
	 */
	@Autowired
	private WmsStrategyService wmsStrategyService;

	/**
	 * enableQc() is consulted wherever a line turns enable_oqc on; when it returns false the line
	 * is rejected, by exception on save and by _error_message_ on import.
	 */
	@Autowired
	private GrantHelper grantHelper;

	/**
	 * Shared material-document service that does most of the submit, confirm, unsubmit, close,
	 * inspection and after-save checks; this model writes pmn_type into the parameter row before
	 * its row-level calls to it.
	 */
	@Autowired
	private WmsMnBillCommonService wmsMnBillCommonService;

	/**
	 * Configures the header table, its defaults and relation rules, and registers the child
	 * models; the child queries bind :org_code and :pmn_code (the unapply log binds :global_id),
	 * with pmn_code matched against each child's mn_code.
	 */
	public WmsMnProdShipModel() {

		this.setModelCode("wms_mn_prod_ship");
		this.setTableName("wms_mn");
		// Header list query with lookup joins for display names; the fixed pmn_type filter limits
		// it to this document type, and the $@ ... # segments wrap exists-subqueries over
		// bs_mn_mtrl and bs_mn_lpn that refer to mtrl_code and lpn.
		this.setBaseSelectSql("select wms_mn.* \n" +
				",ims_dept.dept_name,bs_pro_info.pro_name,bs_pro_info.pro_name_alias \n" +
				",post_user.user_name post_name \n" +
				",audit_user.user_name audit_name \n" +
				",close_user.user_name close_name \n" +
				",ims_org.org_name \n" +
				",vi_created_name.created_name \n" +
				",vi_updated_name.updated_name \n" +
				",bs_cust.cust_name,bs_cust.fifo_rule,bs_cust.fifo_a,bs_cust.fifo_b,bs_cust.fifo_c \n" +
				"from wms_mn \n" +
				"left join ims_dept on ims_dept.org_code=wms_mn.org_code and ims_dept.dept_code=wms_mn.dept_code \n" +
				"left join bs_pro_info on bs_pro_info.org_code=wms_mn.org_code and bs_pro_info.pro_code =wms_mn.pro_code \n" +
				"left join bs_cust on bs_cust.cust_code =wms_mn.cust_code \n" +
				"left join ims_org on wms_mn.org_code = ims_org.org_code \n" +
				"left join vi_created_name on wms_mn.created_by=vi_created_name.user_code \n" +
				"left join vi_updated_name on wms_mn.updated_by=vi_updated_name.user_code \n" +
				"left join ims_user post_user on wms_mn.post_by=post_user.user_code \n" +
				"left join ims_user audit_user on wms_mn.audit_by=audit_user.user_code \n" +
				"left join ims_user close_user on wms_mn.close_by=close_user.user_code \n" +
				"where pmn_type= " + PMN_TYPE + " \n" +
				"$@and exists ( \n" +
				"select 1 from bs_mn_mtrl a where a.org_code = wms_mn.org_code and a.mn_code =wms_mn.pmn_code \n" +
				"$[a.mtrl_code=mtrl_code])# \n" +
				"$@and exists ( \n" +
				"select 1 from bs_mn_lpn b where b.org_code = wms_mn.org_code and b.mn_code =wms_mn.pmn_code \n" +
				"$[b.lpn=lpn])# \n");


		// New headers get pmn_type 11 so they fall inside the list query's filter, zeroed status
		// and type fields, pmn_io_type and pmn_src_type 1, and is_bonded and is_out_qc set to n.
		this.setDefaultValueProvider(values -> {
			values.setInt("pmn_type", PMN_TYPE);
			values.setInt("pmn_mp_stat", 0);
			values.setInt("ptm_oppt", 0);
			values.setInt("fl_rule", 1);
			values.setString("is_bonded", "n");
			values.setInt("pmn_audit_stat", 0);
			values.setInt("rcv_type", 0);
			values.setInt("rcv_stat", 0);
			values.setInt("mo_omtrl_type", 0);
			values.setInt("pmn_io_type", 1);
			values.setString("is_out_qc", "n");
			values.setInt("pmn_src_type", 1);
		});

		this.setAutoCodeColumns("pmn_code");
		this.setUpdateWhereColumns("ptm_oppt","is_out_qc","is_bonded");

		this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
		this.addVerificationRule(new UpdateRelationVerificationRule("dept_code", "ims_dept", CoreUtils.bitOr(9L)));
		this.addVerificationRule(new UpdateRelationVerificationRule("cust_code", "bs_cust", CoreUtils.bitOr(9L)));
		// Besides the relation check on bs_pro_info, pro_code is passed an extra
		// _stat_values_in_pro_stat list holding the single value 1.
		this.addVerificationRule(new UpdateRelationVerificationRule("pro_code", "bs_pro_info",
				CoreUtils.bitOr(41L),
				DataRowImpl.create().setObject("_stat_values_in_pro_stat", Collections.singletonList(1))));

		// Attachment child model, paired with supportAtt = true on the class annotation.
		add(new ImsAttsDataModel());

		SubDataModel bsMnStoreModel = new SubDataModel("bs_mn_store");
		// Store lines for the document; like every line table here, the document key is mn_code
		// and it is bound to the header's pmn_code.
		bsMnStoreModel.setBaseSelectSql("select bs_mn_store.*\n" +
				",vi_created_name.created_name,vi_updated_name.updated_name\n" +
				",bs_store.store_name \n" +
				"from bs_mn_store \n" +
				"left join ims_org on bs_mn_store.org_code = ims_org.org_code\n" +
				"left join vi_created_name on bs_mn_store.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on bs_mn_store.updated_by=vi_updated_name.user_code\n" +
				"left join bs_store on bs_store.org_code = bs_mn_store.org_code and bs_store.store_code = bs_mn_store.store_code \n" +
				"where bs_mn_store.org_code=:org_code and bs_mn_store.mn_code=:pmn_code \n");
		// store_code must exist in bs_store; store_name and is_bonded are the columns named with
		// this relation rule.
		bsMnStoreModel.addVerificationRule(new UpdateRelationVerificationRule("store_code", "bs_store",
				CoreUtils.bitOr(66057L), new String[]{"store_name", "is_bonded"}));
		this.add(bsMnStoreModel);

		SubDataModel bsMnMtrlModel = new SubDataModel("bs_mn_mtrl");
		// The CTE adds up positive lpn_qty per material, but only for stock with loc_stat 1,
		// qlty_stat 2 and is_scrap n, and only for materials on this document. The outer query
		// shows 0 when no such stock exists: two LPNs of 5 and 3 give stock_qty 8, none gives 0.
		// so_code, enable_oqc and rma_code come from the wms_mn_mtrl row with the same org,
		// document and seq.
		bsMnMtrlModel.setBaseSelectSql("with temp_mtrl_stock as ( \n" +
				"select org_code,mtrl_code,sum(lpn_qty) stock_qty from bs_lpn_stock \n" +
				"where org_code =:org_code \n" +
				"and lpn_qty >0 and loc_stat =1 \n" +
				"and qlty_stat =2 and is_scrap='n'\n" +
				"and exists ( \n" +
				"select 1 from bs_mn_mtrl \n" +
				"where bs_mn_mtrl.org_code=:org_code and bs_mn_mtrl.mn_code =:pmn_code \n" +
				"and bs_mn_mtrl.mtrl_code=bs_lpn_stock.mtrl_code ) \n" +
				"group by org_code,mtrl_code ) \n" +
				"select a.* \n" +
				",w.so_code,w.enable_oqc,w.rma_code \n" +
				",b.mtrl_name,b.mtrl_desc,b.mtrl_spcl,b.munit,b.mtrl_lev,b.mg_type,b.is_use_sku \n" +
				",case when t.stock_qty is null then 0 else t.stock_qty end stock_qty \n" +
				",ims_org.org_name ,vi_created_name.created_name \n" +
				",vi_updated_name.updated_name \n" +
				" from bs_mn_mtrl a " +
				" left join bs_mtrl b on a.org_code = b.org_code and a.mtrl_code = b.mtrl_code \n" +
				" left join wms_mn_mtrl w on a.org_code = w.org_code and a.mn_code = w.mn_code and a.seq=w.seq \n" +
				" left join temp_mtrl_stock t on a.org_code=t.org_code and a.mtrl_code=t.mtrl_code \n" +
				" left join ims_org on a.org_code = ims_org.org_code \n" +
				" left join vi_created_name on a.created_by=vi_created_name.user_code \n" +
				" left join vi_updated_name on a.updated_by=vi_updated_name.user_code \n" +
				" where a.org_code=:org_code and a.mn_code=:pmn_code \n");

		// seq numbers material lines from 1 and is the link from each line to its wms_mn_mtrl row
		// and to its bs_mn_opts rows.
		bsMnMtrlModel.setAutoIncColumnCode("seq");
		bsMnMtrlModel.setAutoIncBaseNum(1);

		// New lines start with is_main y, fl_day 1 and enable_oqc n; saveAfterUpdateBsMnMtrlData
		// later resets is_main to y on any saved line holding n.
		bsMnMtrlModel.setDefaultValueProvider(values -> {
			values.setString("not_merge", "n");
			values.setInt("mn_src_type", 1);
			values.setString("is_main", "y");
			values.setNumeric("fl_day", BigDecimal.ONE);
			values.setString("enable_oqc", "n");
		});
		bsMnMtrlModel.setUpdateWhereColumns("mtrl_code", "rma_code", "enable_oqc");

		// tn_qty is checked against the range zero to DbConstants.QTY_MAX_VALUE; fl_day on the
		// next rule against zero to DbConstants.INT_MAX_VALUE.
		bsMnMtrlModel.addVerificationRule(new UpdateNumberVerificationRule("tn_qty", 65537L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
		bsMnMtrlModel.addVerificationRule(new UpdateNumberVerificationRule("fl_day", 34817L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
		// Material codes are checked against vi_wms_mtrl, the same view the bonded check in
		// checkBeforeUpdateRowForBsMnMtrl queries with its own check type.
		bsMnMtrlModel.addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "vi_wms_mtrl",
				CoreUtils.bitOr(9L),
				new String[]{"mtrl_name", "mtrl_desc", "mtrl_spcl", "mtrl_lev", "munit", "is_bonded", "is_use_sku"}));
		// A filled rma_code must exist in bs_lpn_attr_rma_code.
		bsMnMtrlModel.addVerificationRule(new UpdateRelationVerificationRule("rma_code", "bs_lpn_attr_rma_code", CoreUtils.bitOr(1L)));
		this.add(bsMnMtrlModel);

		/**
		 * SKU子明细
		 */
		SubDataModel bsMnOptsModel = new SubDataModel("bs_mn_opts");
		// Option rows per material line; the inner join on seq to bs_mn_mtrl drops any option row
		// whose material line is no longer present.
		bsMnOptsModel.setBaseSelectSql("select bs_mn_opts.* ,\n" +
				"bs_mtrl.mtrl_desc,bs_mtrl.mtrl_name,bs_mtrl.is_led,bs_mtrl.mg_type,bs_mtrl.is_use_sku, \n" +
				"bs_mtrl_sku_hd.sku_name, \n" +
				"vi_created_name.created_name,\n" +
				"vi_updated_name.updated_name\n" +
				"from bs_mn_opts \n" +
				"left join ims_org on bs_mn_opts.org_code = ims_org.org_code \n" +
				"inner join bs_mn_mtrl on bs_mn_mtrl.org_code = bs_mn_opts.org_code \n" +
				"and bs_mn_opts.mn_code = bs_mn_mtrl.mn_code and bs_mn_opts.seq = bs_mn_mtrl.seq \n" +
				"left join bs_mtrl on bs_mtrl.mtrl_code = bs_mn_opts.mtrl_code and bs_mtrl.org_code = bs_mn_opts.org_code \n" +
				"left join bs_mtrl_sku_hd on bs_mn_opts.org_code = bs_mtrl_sku_hd.org_code \n" +
				"and bs_mn_opts.mtrl_code=bs_mtrl_sku_hd.mtrl_code and bs_mn_opts.sku_code=bs_mtrl_sku_hd.sku_code \n" +
				"left join vi_created_name on bs_mn_opts.created_by=vi_created_name.user_code \n" +
				"left join vi_updated_name on bs_mn_opts.updated_by=vi_updated_name.user_code \n" +
				"where bs_mn_opts.org_code=:org_code and bs_mn_opts.mn_code=:pmn_code \n");

		// sub_seq numbers option rows from 1.
		bsMnOptsModel.setAutoIncColumnCode("sub_seq");
		bsMnOptsModel.setAutoIncBaseNum(1);

		// sku_code must exist in bs_mtrl_sku_hd, and sku_mn_qty is checked against zero to
		// QTY_MAX_VALUE.
		bsMnOptsModel.addVerificationRule(new UpdateRelationVerificationRule("sku_code", "bs_mtrl_sku_hd", CoreUtils.bitOr(32777L)));
		bsMnOptsModel.addVerificationRule(new UpdateNumberVerificationRule("sku_mn_qty", 65537L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
		bsMnOptsModel.setUpdateWhereColumns("mtrl_code", "mg_type", "is_use_sku");

		this.add(bsMnOptsModel);

		SubDataModel bsMnLpnModel = new SubDataModel("bs_mn_lpn");
		// lpn_qty is not stored but computed as lpn_init_qty minus bk_qty, cast to numeric(20,6):
		// 100 initial and 30 back gives 70. Out-QC status, user and date come from bs_mn_lpn_qc
		// through mn_inc.
		bsMnLpnModel.setBaseSelectSql("select bs_mn_lpn.* \n" +
				",bs_mn_lpn_qc.out_qc_stat,bs_mn_lpn_qc.out_qc_by,out_qc_user.user_name,bs_mn_lpn_qc.out_qc_date \n" +
				",bs_mtrl.mtrl_name ,bs_mtrl.mtrl_desc ,bs_store.store_name out_store_name \n" +
				",cast (bs_mn_lpn.lpn_init_qty-bs_mn_lpn.bk_qty as numeric(20,6)) lpn_qty \n" +
				",bs_mtrl_sku_hd.sku_name \n" +
				",mn_out_user.user_name mn_out_name \n" +
				",vi_created_name.created_name \n" +
				",vi_updated_name.updated_name \n" +
				"from bs_mn_lpn \n" +
				"left join bs_mn_lpn_qc on bs_mn_lpn_qc.mn_inc = bs_mn_lpn.mn_inc \n" +
				"left join bs_mtrl on bs_mtrl.org_code =bs_mn_lpn.org_code and bs_mtrl.mtrl_code =bs_mn_lpn.mtrl_code \n" +
				"left join bs_store on bs_store.org_code = bs_mn_lpn.org_code and bs_store.store_code = bs_mn_lpn.out_store_code \n" +
				"left join vi_created_name on bs_mn_lpn.created_by = vi_created_name.user_code \n" +
				"left join vi_updated_name on bs_mn_lpn.updated_by = vi_updated_name.user_code \n" +
				"left join ims_user mn_out_user on mn_out_user.user_code = bs_mn_lpn.mn_out_by \n" +
				"left join ims_user out_qc_user on out_qc_user.user_code = bs_mn_lpn_qc.out_qc_by \n" +
				"left join bs_mtrl_sku_hd on bs_mn_lpn.org_code = bs_mtrl_sku_hd.org_code and bs_mn_lpn.mtrl_code = bs_mtrl_sku_hd.mtrl_code and bs_mn_lpn.sku_code =bs_mtrl_sku_hd.sku_code \n" +
				"where bs_mn_lpn.org_code =:org_code and bs_mn_lpn.mn_code =:pmn_code \n");
		// beforeUpdateRow marks every change arriving for this model as already applied.
		this.add(bsMnLpnModel);

		SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
		unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*, \n" +
				"vi_updated_name.updated_name \n" +
				"from bs_unapply_log \n" +
				"left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code \n" +
				"where bs_unapply_log.unapply_global_id =:global_id \n");
		// Log rows are listed newest first by unapplylog_inc.
		unapplyLogModel.setOrderBy("unapplylog_inc desc");
		this.add(unapplyLogModel);
	}

	/**
	 * 检验
	 */
	@ResponseBody
	@PostMapping("/inspect")
	public DataRow inspect(@RequestBody Params params) {
		// Inspection is allowed only to users holding the submit permission for the document's
		// org_code.
		authorityHelper.checkUrl("submit", params.getString("org_code"));
		return this.wmsMnBillCommonService.internalInspect(params);
	}

	@ResponseBody
	@PostMapping("/queryInspectData")
	public DataRow queryInspectData(@RequestBody Params params) {
		// Reading inspection data needs the same submit permission as performing it.
		authorityHelper.checkUrl("submit", params.getString("org_code"));
		DataTable inspectData = this.wmsMnBillCommonService.getInspectData(params);
		DataRow result = DataRowImpl.create();
		// The table is wrapped under inspect_data because the endpoint returns a single DataRow.
		result.setObject("inspect_data", inspectData);
		return result;
	}

	/**
	 * The four operation entry points only forward to the inherited internal methods; the work
	 * specific to this document is in the protected row hooks below.
	 */
	public DataRow closeDoc(Params params) {
		return this.internalCloseDoc(params);
	}

	public DataRow confirm(Params params) {
		return this.internalConfirm(params);
	}

	public DataRow submit(Params params) {
		return this.internalSubmit(params);
	}

	public DataRow unSubmit(Params params) {
		return this.internalUnSubmit(params);
	}

	/**
	 * The flags are written into the params row passed in, not into a copy, so the common service
	 * gets them together with the caller's own values.
	 */
	protected void submitRow(DataRow params, DataRow dataRow) {
		//过账始终检查bs_mn_store
		params.setString("is_check_bs_mn_store", "y");
		//设置单据类型
		params.setInt("pmn_type", PMN_TYPE);
		this.wmsMnBillCommonService.submitRow(params, dataRow);
	}

	@Override
	protected void confirmRow(DataRow params, DataRow dataRow) {
		//设置单据类型
		params.setInt("pmn_type", PMN_TYPE);
		wmsMnBillCommonService.confirmRow(params, dataRow);
	}

	@Override
	protected void unSubmitRow(DataRow params, DataRow dataRow) {
		//设置单据类型
		params.setInt("pmn_type", PMN_TYPE);
		this.wmsMnBillCommonService.unSubmitRow(params, dataRow);
	}

	/**
	 * Each closing check throws on failure before wms_mn is touched. The audit status must be 1 or
	 * 2, no line may be left unreceived, and no LPN flagged for out-QC may lack a QC record with a
	 * non-zero out_qc_stat.
	 */
	@Override
	protected void closeDocRow(DataRow params, DataRow dataRow) {
		//设置单据类型
		params.setInt("pmn_type", PMN_TYPE);
		//是否可结单的校验
		this.wmsMnBillCommonService.checkPmnAuditStat(dataRow, PMN_TYPE, new int[]{1, 2});

		//是否存在未收货的明细
		this.wmsMnBillCommonService.checkMnExistNotRcvMtrl(dataRow);

		//校验是否存在出检明细，没有qc提交或没有qc数量
		String queryQcLpn = "select a.lpn, a.mtrl_code,a.mn_inc from bs_mn_lpn a \n" +
				" where a.org_code =:org_code and a.mn_code =:pmn_code and a.is_out_qc ='y' \n" +
				" and not exists (select 1 from bs_mn_lpn_qc b where a.mn_inc=b.mn_inc and b.out_qc_stat <> 0) \n";

		// One offending LPN is fetched, or null when there is none, so a failed close reports one
		// LPN at a time.
		DataRow needQcLpnRow = this.masterDaoHelper.selectOne(queryQcLpn, dataRow);
		if (needQcLpnRow != null) {
			String columnMsg = this.checkHelper.getColumnNameAndValue(needQcLpnRow, "lpn", "mtrl_code");
			// The query matched an LPN that has either no QC row or only rows with status 0; a
			// null result from checkData on bs_mn_lpn_qc chooses wms.msg.2230, anything else
			// chooses wms.msg.2231.
			DataRow bsMnLpnQcRow = this.checkHelper.checkData("bs_mn_lpn_qc", needQcLpnRow, 0L);
			if (bsMnLpnQcRow == null) {
				throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.2230", columnMsg));
			} else {
				throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.2231", columnMsg));
			}
		}
		// The same update row drives the wms_mn update and both log entries; the virtual stock
		// data for the document is cleared only after they are written.
		DataRow updateParams = this.wmsMnBillCommonService.getCloseDocParams(dataRow);
		masterDaoHelper.updateTable("wms_mn", updateParams);
		//记录日志
		wmsMnBillCommonService.insertImsLog(updateParams, this.messageHelper.get("common.ui.button.closedoc"));
		//记录单据日志
		this.wmsMnBillCommonService.insertBsDocLog(updateParams, "EVT_BS00030");
		this.wmsMnBillCommonService.clearPmnVmStockData(dataRow);
	}

	/**
	 * Only the import step of a virtual import is processed; other steps and real imports return
	 * untouched. model_code selects the grid being imported, and rebuildResult runs after the grid
	 * checks, which mark rows instead of throwing.
	 */
	protected void afterImport(DataRow importParams, DataRow result) {
		if (!"import".equals(importParams.getString("step")) || !"y".equals(importParams.getString("virtual_import"))) {
			return;
		}

		String importModeCode = importParams.getString("model_code");
		if ("bs_mn_store".equals(importModeCode)) {
			this.wmsMnBillCommonService.checkAfterImportBsMnStoreBonded(importParams, result);
		}

		if ("bs_mn_mtrl".equals(importModeCode)) {
			this.checkVirtualImportBsMnMtrlData(importParams, result);
		}

		this.importHelper.rebuildResult(importParams, result);
	}

	/**
	 * Header rows get the header check, while every child row, including attachments and the
	 * unapply log, first gets its key columns set; then the check for its own grid runs.
	 */
	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {

		if (event.getModel() == this) {
			wmsMnBillCommonService.checkBeforeUpdateRowForWmsMn(event, PMN_TYPE);
		} else {
			wmsMnBillCommonService.setSubModelKeyCode(event);
		}
		if (event.getModel() == getModel("bs_mn_store")) {
			wmsMnBillCommonService.checkBeforeUpdateRowForBsMnStore(event);
		}

		if (event.getModel() == getModel("bs_mn_mtrl")) {
			this.checkBeforeUpdateRowForBsMnMtrl(event);
		}

		if (event.getModel() == getModel("bs_mn_opts")) {
			this.checkBeforeUpdateRowForBsMnOpts(event);
		}

		//是属性子表，禁止修改，应用状态修改为应用
		if (event.getModel() == getModel("bs_mn_lpn")) {
			event.setApplied(true);
		}

	}

	/**
	 * Only header inserts and updates run the checks across lines; deletes and events from child
	 * models return at once.
	 */
	@Override
	protected void afterUpdateRow(UpdateRowEventObject event) {
		if (event.getModel() != this) {
			return;
		}

		boolean isInsert = "insert".equals(event.getUpdateType());
		boolean isUpdate = "update".equals(event.getUpdateType());

		if (isInsert || isUpdate) {
			DataRow currentRow = event.getCurrentRow();
			DataRow checkParams = DataRowImpl.create();
			checkParams.setInt("pmn_type", PMN_TYPE);
			// Values are read from the current row, falling back to old values, so an update that
			// changed only some columns still supplies mn_code, org_code, is_bonded and ptm_oppt.
			checkParams.setString("mn_code", DataRowUtils.getStringOrOld(currentRow, "pmn_code"));
			BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams, currentRow, "org_code", "is_bonded", "ptm_oppt");
			// checkAfterUpdateBsMnMtrlData writes bs_mn_mtrl and bs_mn_mtrl_row into checkParams
			// before checkBsMnMtrlOptsForAfterSave receives the same row; is_out_qc is synced
			// last.
			this.wmsMnBillCommonService.checkBsMnStoreForAfterSave(checkParams);
			this.checkAfterUpdateBsMnMtrlData(checkParams);
			this.wmsMnBillCommonService.checkBsMnMtrlOptsForAfterSave(checkParams);
			this.saveAfterUpdateIsOutQc(currentRow);
		}
	}

	/**
	 * 虚拟导入后，需要处理bs_mn_mtrl的数据
	 * @param importParams 导入参数
	 * @param result 导入结果集
	 */
	private void checkVirtualImportBsMnMtrlData(DataRow importParams, DataRow result) {
		// Strategies are read for the import's org_code; bonded matching applies only when bsp132
		// is 1 and bsp035 is 2.
		DataRow queryParams = BsUtils.deepCopyColumnValueRow(importParams, "org_code");
		int bsp132 = this.wmsStrategyService.getBsPrmBondedMtrlOutModelStrategy(queryParams);
		int bsp035 = this.wmsStrategyService.getBsPrmBondedControlTypeStrategy(queryParams);
		boolean checkBonded = (1 == bsp132 && 2 == bsp035);
		String mainIsBonded = DataRowUtils.getStringOrOld(importParams, "is_bonded");
		// Excel rows are checked against the grid lines passed as bs_mn_mtrl in the import params;
		// with no grid the list is empty and only conflicts among the Excel rows themselves are
		// found.
		DataTable importExcelData = result.getObject("result_data", DataTable.class);
		DataTable gridDataTable = new DataTable();

		if (importParams.existsAndNotEmpty("bs_mn_mtrl")) {
			gridDataTable = importParams.getObject("bs_mn_mtrl", DataTable.class);
		}
		List<DataRowImpl> gridDataList = gridDataTable.getRows();

		// A header with is_bonded y reports mismatched rows with wms.msg.0738; any other header
		// value reports them with wms.msg.0739.
		String reverseBonded = "y".equals(mainIsBonded) ? "n" : "y";
		String msgKey = "y".equals(reverseBonded) ? "wms.msg.0739" : "wms.msg.0738";

		// Per material, these remember the rma state and enable_oqc value of earlier Excel rows,
		// so later rows of the same material must agree with them.
		Map<String, String> mtrlRmaMap = new HashMap<>(16);
		Map<String, String> mtrlOqcMap = new HashMap<>(16);

		// Rows are handled in sheet order; the first failed check writes _error_message_ and skips
		// the row's remaining work, and rows that already carry an error are left alone.
		importExcelData.forEach(importRow -> {
			if (importRow.existsAndNotEmpty("_error_message_")) {
				return;
			}
			String mtrlCode = importRow.getString("mtrl_code");

			if (checkBonded && !StringUtils.equals(mainIsBonded, importRow.getString("is_bonded"))) {
				importRow.setString("_error_message_", this.messageHelper.getAsFormat(msgKey, mtrlCode));
				return;
			}

			if (importRow.existsAndNotEmpty("enable_oqc")) {
				String enableOqc = importRow.getString("enable_oqc");
				if ("y".equals(enableOqc) && !this.grantHelper.enableQc()) {
					importRow.setString("_error_message_", this.checkHelper.getSystemNotAuthOptMsg("qc"));
					return;
				}
			}

			// Within one material, rma_code must be filled on every line or blank on every line,
			// counting both grid lines and earlier Excel rows. Example: a grid line for M1 with a
			// blank rma, then an Excel row for M1 with R1, gives wms.msg.0732.
			if (importRow.existsAndNotEmpty("rma_code")) {
				//检查导入的excel 是否存在rma_code和excel中：相同物料在gridDataList中，相同物料t.rma_code为空
				boolean existRmaEmptyData = gridDataList.stream().anyMatch(a -> mtrlCode.equals(a.getString("mtrl_code")) && a.notExistsOrIsEmpty("rma_code"));
				if (existRmaEmptyData) {
					importRow.setString("_error_message_", this.messageHelper.getAsFormat("wms.msg.0732", mtrlCode));
					return;
				}

				//检查导入的excel 是否存在rma_code和excel
				if (mtrlRmaMap.containsKey(mtrlCode) && StringUtils.isBlank(mtrlRmaMap.get(mtrlCode))) {
					importRow.setString("_error_message_", this.messageHelper.getAsFormat("wms.msg.0732", mtrlCode));
					return;
				}
				mtrlRmaMap.put(mtrlCode, importRow.getString("rma_code"));
			}

			if (importRow.notExistsOrIsEmpty("rma_code")) {
				//检查导入的excel 是否存在非rma_code和excel中：相同物料在gridDataList中，相同物料t.rma_code不为空
				boolean existRmaNotEmptyData = gridDataList.stream().anyMatch(a -> mtrlCode.equals(a.getString("mtrl_code")) && a.existsAndNotEmpty("rma_code"));
				if (existRmaNotEmptyData) {
					importRow.setString("_error_message_", this.messageHelper.getAsFormat("wms.msg.0732", mtrlCode));
					return;
				}

				if (mtrlRmaMap.containsKey(mtrlCode) && StringUtils.isNotBlank(mtrlRmaMap.get(mtrlCode))) {
					importRow.setString("_error_message_", this.messageHelper.getAsFormat("wms.msg.0732", mtrlCode));
					return;
				}
				// Blank is recorded as an empty string, so a later row of the same material that
				// has an rma_code sees isBlank and is rejected.
				mtrlRmaMap.put(mtrlCode, "");
			}

			// enable_oqc must match across all lines of a material; values other than y or n skip
			// both branches and are not recorded.
			String oqc = importRow.getString("enable_oqc");

			if ("n".equals(oqc)) {
				//y->n
				boolean existEnableOqcData = gridDataList.stream().anyMatch(a -> mtrlCode.equals(a.getString("mtrl_code")) && "y".equals(a.getString("enable_oqc")));
				if (existEnableOqcData) {
					importRow.setString("_error_message_", this.messageHelper.getAsFormat("wms.msg.0733", mtrlCode));
					return;
				}

				if (mtrlOqcMap.containsKey(mtrlCode) && "y".equals(mtrlOqcMap.get(mtrlCode))) {
					importRow.setString("_error_message_", this.messageHelper.getAsFormat("wms.msg.0733", mtrlCode));
					return;
				}
				mtrlOqcMap.put(mtrlCode, oqc);
			}

			if ("y".equals(oqc)) {
				//n->y
				boolean existUnEnableOqcData = gridDataList.stream().anyMatch(a -> mtrlCode.equals(a.getString("mtrl_code")) && "n".equals(a.getString("enable_oqc")));
				if (existUnEnableOqcData) {
					importRow.setString("_error_message_", this.messageHelper.getAsFormat("wms.msg.0733", mtrlCode));
					return;
				}

				if (mtrlOqcMap.containsKey(mtrlCode) && "n".equals(mtrlOqcMap.get(mtrlCode))) {
					importRow.setString("_error_message_", this.messageHelper.getAsFormat("wms.msg.0733", mtrlCode));
					return;
				}
				mtrlOqcMap.put(mtrlCode, oqc);
			}

			this.wmsMnBillCommonService.initImportMtrlFlDay(importParams, importRow);
			// qlty_stat 2 is present only while getStockQty runs and is removed before the row is
			// returned.
			importRow.setObject("qlty_stat", 2);
			importRow.setNumeric("stock_qty", this.wmsMnBillCommonService.getStockQty(importRow));
			// tn_qty is copied into tn_qty_s, audit_uncmp_qty, nn_qty and nn_qty_s;
			// saveAfterUpdateBsMnMtrlData later writes per-material totals into tn_qty_s and
			// nn_qty_s.
			BigDecimal tnQty = importRow.getNumeric("tn_qty");
			importRow.setNumeric("tn_qty_s", tnQty);
			importRow.setNumeric("audit_uncmp_qty", tnQty);
			importRow.setNumeric("nn_qty", tnQty);
			importRow.setNumeric("nn_qty_s", tnQty);
			importRow.setString("main_code", mtrlCode);
			importRow.remove("qlty_stat");
		});
	}

	/**
	 * 更新明细wms_mn_mtrl的数据
	 * @param event 事件对象
	 */
	private void checkBeforeUpdateRowForBsMnMtrl(UpdateRowEventObject event) {
		// Keeps wms_mn_mtrl in step with each bs_mn_mtrl line: a delete removes the matching row,
		// and anything else is validated and then inserted or updated from the same row.
		DataRow currentRow = event.getCurrentRow();
		DataRow parentRow = event.getParentRow();
		if ("delete".equals(event.getUpdateType())) {
			//删除明细表wms_mn_mtrl
			this.existsAndDelete("wms_mn_mtrl", currentRow);
			return;
		}

		if (currentRow.existsAndNotEmpty("enable_oqc") && StringUtils.equals("y", currentRow.getString("enable_oqc"))) {
			String errorMsg = this.checkHelper.getSystemNotAuthOptMsg("qc");
			BusinessAssertion.isTrue(grantHelper.enableQc(), errorMsg);
		}

		DataRow checkMtrlParams = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRowOrOld(checkMtrlParams, currentRow, "org_code", "mtrl_code");

		// The bonded check uses the line's org_code and mtrl_code and runs under the same strategy
		// pair as the import check.
		int bsp035 = this.wmsStrategyService.getBsPrmBondedControlTypeStrategy(checkMtrlParams);
		int bsp132 = this.wmsStrategyService.getBsPrmBondedMtrlOutModelStrategy(checkMtrlParams);

		boolean checkMtrlBondedFlag = (1 == bsp132 && 2 == bsp035);
		if (checkMtrlBondedFlag) {
			//检查保税
			String mainIsBonded = DataRowUtils.getStringOrOld(parentRow, "is_bonded");
			// The type passed to checkData on vi_wms_mtrl is 2049 when the parent header is bonded
			// and 4097 otherwise.
			long checkType = 4097;
			if ("y".equals(mainIsBonded)) {
				checkType = 2049;
			}
			checkHelper.checkData("vi_wms_mtrl", checkMtrlParams, checkType);
		}

		this.insertOrUpdate("wms_mn_mtrl", currentRow);
	}

	/**
	 * Rows are checked against the parent's ptm_oppt: 0 rejects every row, 3 rejects lotno, 1
	 * rejects sku_code. lotno is also refused for mg_type 2 and sku_code for is_use_sku n.
	 * Example: ptm_oppt 1 with a lotno and mg_type 1 passes, but adding a sku_code throws
	 * wms.msg.0459.
	 */
	private void checkBeforeUpdateRowForBsMnOpts(UpdateRowEventObject event) {
		//删除时不做校验
		if ("delete".equals(event.getUpdateType())) {
			return;
		}

		DataRow currentRow = event.getCurrentRow();
		DataRow parentRow = event.getParentRow();

		String mnCode = DataRowUtils.getStringOrOld(parentRow, "pmn_code");
		String mtrlCode = DataRowUtils.getStringOrOld(currentRow, "mtrl_code");
		int ptmOppt = DataRowUtils.getIntOrOld(parentRow, "ptm_oppt");

		if (0 == ptmOppt) {
			throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0456", mnCode));
		}

		// 保存lotno
		if (currentRow.existsAndNotEmpty("lotno")) {
			//当前所在单据，是否使用批次
			if (3 == ptmOppt) {
				throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0459", mnCode));
			}

			int mgType = DataRowUtils.getIntOrOld(currentRow, "mg_type");
			if (2 == mgType) {

				String errorMsg = this.messageHelper.getAsFormat("common.column.stat.not.opt",
						this.messageHelper.getColumn("mtrl_code"), mtrlCode,
						this.messageHelper.getColumn("mg_type"),
						this.columnMapHelper.getColumnValueName("mg_type", mgType));
				throw new BusinessException(errorMsg);
			}
		}

		//保存sku_code
		if (currentRow.existsAndNotEmpty("sku_code")) {
			if (1 == ptmOppt) {
				throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0459", mnCode));
			}
			if ("n".equals(DataRowUtils.getStringOrOld(currentRow, "is_use_sku"))) {
				throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0803", mtrlCode));
			}
		}
	}

	/**
	 * 保存后，检查明细bs_mn_mtrl的保税、rma、出检及数量是否一致
	 * @param checkParams 检查参数
	 */
	private void checkAfterUpdateBsMnMtrlData(DataRow checkParams) {
		// Loads every line of the saved document; when the wms_mn_mtrl or wms_bs_mtrl row is
		// missing, enable_oqc or is_bonded reads as n, so such lines count as non-QC and
		// non-bonded.
		String querySql = "select a.*, \n" +
				" case when c.org_code is null then N'n' else c.enable_oqc end enable_oqc, \n" +
				" case when b.org_code is null then N'n' else b.is_bonded end is_bonded, \n" +
				" c.rma_code \n" +
				" from bs_mn_mtrl a \n" +
				" left join wms_bs_mtrl b on a.org_code = b.org_code  and a.mtrl_code = b.mtrl_code \n" +
				" left join wms_mn_mtrl c on a.org_code = c.org_code and a.mn_code = c.mn_code and a.seq = c.seq \n" +
				" where a.org_code =:org_code \n" +
				" and a.mn_code =:mn_code \n";

		DataTable bsMnMtrlData = this.masterDaoHelper.select(querySql, checkParams);

		// With no lines, later callers find an empty bs_mn_mtrl_row and no bs_mn_mtrl entry, and
		// no quantity rewrite happens.
		if (bsMnMtrlData.isEmpty()) {
			//不存在bs_mn_mtrl，返回空结果
			checkParams.setObject("bs_mn_mtrl_row", DataRowImpl.create());
			return;
		}

		int bsp035 = this.wmsStrategyService.getBsPrmBondedControlTypeStrategy(checkParams);
		int bsp132 = this.wmsStrategyService.getBsPrmBondedMtrlOutModelStrategy(checkParams);
		boolean checkMtrlBondedFlag = (1 == bsp132 && 2 == bsp035);

		String isBonded = DataRowUtils.getStringOrOld(checkParams, "is_bonded");
		String reverseBonded = "y".equals(isBonded) ? "n" : "y";
		String msgKey = "y".equals(reverseBonded) ? "wms.msg.0739" : "wms.msg.0738";

		// mn_code, seq and mtrl_code key each result entry; mtrl_code and rma_code find duplicate
		// lines.
		String[] mnMtrlKeyArr = new String[]{"mn_code", "seq", "mtrl_code"};
		String[] mtrlRamKeyArr = new String[]{"mtrl_code", "rma_code"};

		Set<String> mtrlKeySet = new HashSet<>();
		Map<String, String> mtrlRmaMap = new HashMap<>(16);
		Map<String, String> mtrlOqcMap = new HashMap<>(16);

		DataRow bsMnMtrlResultRow = CaseSensitiveDataRowImpl.create();

		// Lines are checked in query order against the state left by earlier lines, and any
		// violation throws and stops the save.
		bsMnMtrlData.forEach(mtrlRow -> {
			String mtrlCode = mtrlRow.getString("mtrl_code");

			String mtrlBonded = mtrlRow.getString("is_bonded");
			if (checkMtrlBondedFlag && !StringUtils.equals(isBonded, mtrlBonded)) {
				throw new BusinessException(this.messageHelper.getAsFormat(msgKey, mtrlCode));
			}

			String key = BsUtils.getKey(mtrlRow, mtrlRamKeyArr);
			String rmaCode = mtrlRow.getString("rma_code");
			String oqc = mtrlRow.getString("enable_oqc");

			// Two lines with the same material and rma_code are duplicates: M1/R1 on seq 1 and
			// again on seq 2 fails on the second.
			if (mtrlKeySet.contains(key)) {
				throw new BusinessException(this.checkHelper.getColumnExistsMsg(mtrlRow, mtrlRamKeyArr));
			}

			// Same rule as the import check: a material's lines may not mix blank and filled
			// rma_code.
			if (mtrlRmaMap.containsKey(mtrlCode)) {
				String rmaVal = mtrlRmaMap.get(mtrlCode);
				if (StringUtils.isBlank(rmaCode) && StringUtils.isNotBlank(rmaVal)) {
					throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0732", mtrlCode));
				}
				if (StringUtils.isNotBlank(rmaCode) && StringUtils.isBlank(rmaVal)) {
					throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0732", mtrlCode));
				}
			}

			if (mtrlOqcMap.containsKey(mtrlCode)) {
				String oqcVal = mtrlOqcMap.get(mtrlCode);
				if (!StringUtils.equals(oqc, oqcVal)) {
					throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0733", mtrlCode));
				}
			}

			BigDecimal tnQty = mtrlRow.getNumeric("tn_qty");
			BigDecimal unCmpQty = mtrlRow.getNumeric("audit_uncmp_qty");
			BigDecimal cmpQty = mtrlRow.getNumeric("audit_cmp_qty");

			// audit_uncmp_qty must equal tn_qty minus audit_cmp_qty: with tn_qty 10 and
			// audit_cmp_qty 4 it must be 6, otherwise wms.msg.0798 reports the stored value.
			if (NumberUtils.notEqual(unCmpQty, NumberUtils.subtract(tnQty, cmpQty))) {
				throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0798", mtrlCode, unCmpQty));
			}

			mtrlKeySet.add(key);
			mtrlRmaMap.put(mtrlCode, rmaCode);
			mtrlOqcMap.put(mtrlCode, oqc);
			bsMnMtrlResultRow.setNumeric(BsUtils.getKey(mtrlRow, mnMtrlKeyArr), tnQty);
		});

		checkParams.setObject("bs_mn_mtrl", bsMnMtrlData);
		checkParams.setObject("bs_mn_mtrl_row", bsMnMtrlResultRow);

		// Reached only when every line passed.
		saveAfterUpdateBsMnMtrlData(bsMnMtrlData);

	}

	private void saveAfterUpdateBsMnMtrlData(DataTable bsMnMtrlData) {
		// Adds up tn_qty per material: M1 lines of 4 and 6 give 10, which is written as tn_qty_s
		// and nn_qty_s on both lines.
		Map<String, BigDecimal> collect = bsMnMtrlData.stream().collect(Collectors.groupingBy(a -> a.getString("mtrl_code"),
				Collectors.mapping(a -> a.getNumeric("tn_qty"), Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));

		List<DataRowImpl> updateList = new ArrayList<>();

		bsMnMtrlData.forEach(mtrlRow -> {
			// Each update row holds the key and the current tn_qty_s and nn_qty_s as old values.
			// Other columns are included only when they differ from their targets: nn_qty equal to
			// tn_qty, main_code equal to mtrl_code, dosage 0 and is_main y.
			DataRowImpl updateRow = new DataRowImpl();
			BsUtils.setOldColumnCodeAndValueFromRow(updateRow, mtrlRow, "org_code", "mn_code", "seq", "nn_qty_s", "tn_qty_s");
			String mtrlCode = mtrlRow.getString("mtrl_code");
			BigDecimal tnQty = mtrlRow.getNumeric("tn_qty");
			if (NumberUtils.notEqual(mtrlRow.getNumeric("nn_qty"), tnQty)) {
				BsUtils.setOldColumnCodeAndValueFromRow(updateRow, mtrlRow, "nn_qty");
				updateRow.setNumeric("nn_qty", tnQty);
			}
			if (!StringUtils.equals(mtrlCode, mtrlRow.getString("main_code"))) {
				BsUtils.setOldColumnCodeAndValueFromRow(updateRow, mtrlRow, "main_code");
				updateRow.setString("main_code", mtrlCode);
			}
			if (!NumberUtils.equal(mtrlRow.getNumeric("dosage"), BigDecimal.ZERO)) {
				BsUtils.setOldColumnCodeAndValueFromRow(updateRow, mtrlRow, "dosage");
				updateRow.setNumeric("dosage", BigDecimal.ZERO);
			}
			if ("n".equals(mtrlRow.getString("is_main"))) {
				BsUtils.setOldColumnCodeAndValueFromRow(updateRow, mtrlRow, "is_main");
				updateRow.setString("is_main", "y");
			}
			BigDecimal tnQtys = collect.get(mtrlCode);
			updateRow.setNumeric("tn_qty_s", tnQtys);
			updateRow.setNumeric("nn_qty_s", tnQtys);
			updateList.add(updateRow);
		});

		if (!updateList.isEmpty()) {
			this.masterDaoHelper.updateTable("bs_mn_mtrl", updateList);
		}
	}

	//is_out_qc=wms_mn_mtrl.enable_oqc
	private void saveAfterUpdateIsOutQc(DataRow dataRow) {
		// The left join keeps only wms_mn_mtrl rows with enable_oqc y, so the grouped result reads
		// y when any line has QC on and n otherwise.
		DataRow queryParams = DataRowImpl.create();
		BsUtils.setOldColumnCodeAndValueFromRowOrOld(queryParams, dataRow, "org_code", "pmn_code");

		String querySql = "  select a.is_out_qc,case when b.enable_oqc is null then N'n' else b.enable_oqc end enable_oqc  from wms_mn a \n" +
				"left join wms_mn_mtrl b on a.org_code = b.org_code and a.pmn_code = b.mn_code \n" +
				"and b.enable_oqc ='y' \n" +
				"where a.org_code =:old_org_code and a.pmn_code =:old_pmn_code \n" +
				"group by  a.is_out_qc,b.enable_oqc \n";

		DataRow result = this.masterDaoHelper.selectOne(querySql, queryParams);
		// No header row means there is nothing to sync.
		if (result == null) {
			return;
		}

		if (StringUtils.equals(result.getString("is_out_qc"), result.getString("enable_oqc"))) {
			return;
		}

		// queryParams already holds old_org_code and old_pmn_code; the old is_out_qc is added next
		// to the new value before wms_mn is updated.
		BsUtils.setOldColumnCodeAndValueFromRow(queryParams, result, "is_out_qc");
		queryParams.setString("is_out_qc", result.getString("enable_oqc"));

		this.masterDaoHelper.updateTable("wms_mn", queryParams);
	}

}
