/*
 * Maintains the rows of the wms_mn table whose pmn_type is 2 (the code's own comment calls this
 * kind of bill 其他入库), together with child models keyed to the header by org_code and pmn_code. The
 * constructor wires the select SQL, insert defaults, auto-coding and verification rules for the
 * header and for each child: main stores, materials, out options, inbound detail lines and unapply
 * logs. The submit, confirm, unsubmit and close hooks stamp pmn_type and hand off to the shared
 * WmsMnBillCommonService. beforeUpdateRow routes each saved row to checks for the model it belongs
 * to. afterUpdateRow re-runs the common store, material and option checks whenever the header is
 * inserted or updated.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnBillCommonService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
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
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 其他入库单
 */
@DataModel(value = "wms/wmsMnOther", supportAtt = true)
public class WmsMnOtherModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation,
		ConfirmOperation, CloseDocOperation {

	/**
	 * The bill kind passed to every shared-service call in this class. The base SQL filter and the
	 * insert default below use their own literal 2, so all three places must change together.
	 */
	private static final int PMN_TYPE = 2;

	/** 策略服务类 */
	@Autowired
	private WmsStrategyService wmsStrategyService;
	/** 入库单相关公用服务类 */
	@Autowired
	private WmsMnBillCommonService wmsMnBillCommonService;

	/**
	 * Only builds configuration; no database work happens here. Each child's SQL reads :org_code
	 * and :pmn_code (or :global_id) from the header row.
	 */
	public WmsMnOtherModel() {
		setModelCode("wms_mn_other");
		setTableName("wms_mn");

		// Left joins add display names (store, product, department, document type, organisation,
		// post/audit/close users) without dropping header rows that lack them. The $@...# blocks
		// hold optional mtrl_code and lpn filters that match headers through child rows in
		// bs_mn_mtrl and bs_mn_lpn, linked by pmn_code.
		String sql = "select wms_mn.* \n" + //
				",bs_store.store_name vm_store_name \n" + //
				",bs_pro_info.pro_name,bs_pro_info.pro_name_alias  \n" + //
				",ims_dept.dept_name \n" + //
				",wms_erp_doc_type.erp_doc_type_name \n" + //
				",ims_org.org_name \n" + //
				",post_user.user_name post_name \n" + //
				",audit_user.user_name audit_name \n" + //
				",close_user.user_name close_name \n" + //
				",vi_created_name.created_name \n" + //
				",vi_updated_name.updated_name \n" + //
				"from wms_mn \n" + //
				"left join bs_store on bs_store.org_code=wms_mn.org_code and bs_store.store_code=wms_mn.vm_store_code \n"+ //
				"left join ims_dept on ims_dept.org_code=wms_mn.org_code and ims_dept.dept_code=wms_mn.dept_code \n" + //
				"left join bs_pro_info on bs_pro_info.org_code=wms_mn.org_code and bs_pro_info.pro_code =wms_mn.pro_code \n" + //
				"left join wms_erp_doc_type on wms_erp_doc_type.org_code = wms_mn.org_code and wms_erp_doc_type.erp_doc_type_code = wms_mn.erp_doc_type_code \n" + //
				"left join ims_org on wms_mn.org_code = ims_org.org_code \n" + //
				"left join vi_created_name on wms_mn.created_by=vi_created_name.user_code \n" + //
				"left join vi_updated_name on wms_mn.updated_by=vi_updated_name.user_code \n" + //
				"left join ims_user post_user on wms_mn.post_by=post_user.user_code \n" + //
				"left join ims_user audit_user on wms_mn.audit_by=audit_user.user_code \n" + //
				"left join ims_user close_user on wms_mn.close_by=close_user.user_code \n" + //
				"where pmn_type = 2 \n" + //
				"$@and exists ( \n" + //
				"select 1 from bs_mn_mtrl a where a.org_code = wms_mn.org_code and a.mn_code =wms_mn.pmn_code \n" + //
				"$[a.mtrl_code=mtrl_code])# \n" + //
				"$@and exists ( \n" + //
				"select 1 from bs_mn_lpn b where b.org_code = wms_mn.org_code and b.mn_code =wms_mn.pmn_code \n" + //
				"$[b.lpn=lpn])# \n";

		setBaseSelectSql(sql);

		// pmn_type is defaulted to 2 so that a newly inserted header satisfies the base SQL's
		// "where pmn_type = 2" and stays visible to this model.
		setDefaultValueProvider(values -> {
			values.setInt("pmn_type", 2);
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

		setAutoCodeColumns("pmn_code");
		// ptm_oppt and is_bonded are the header values later read by
		// checkBeforeUpdateRowForBsMnOpts, checkBeforeUpdateRowForBsMnMtrl and afterUpdateRow.
		setUpdateWhereColumns("ptm_oppt", "is_bonded");

		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
		addVerificationRule(new UpdateRelationVerificationRule("dept_code", "ims_dept", CoreUtils.bitOr(9L)));
		// The extra row restricts the accepted document types to those whose pmn_io_type is 1, the
		// same value the default provider gives new headers.
		addVerificationRule(new UpdateRelationVerificationRule("erp_doc_type_code", "wms_erp_doc_type",
				CoreUtils.bitOr(41L),
				DataRowImpl.create().setObject("_stat_values_in_pmn_io_type", Collections.singletonList(1))));
		// Only products whose pro_stat is 1 pass this relation check.
		addVerificationRule(new UpdateRelationVerificationRule("pro_code", "bs_pro_info", CoreUtils.bitOr(41L),
				DataRowImpl.create().setObject("_stat_values_in_pro_stat", Collections.singletonList(1))));

		// Maps bs_store's store_code onto the header column vm_store_code, because the header
		// stores its store under a different name.
		DataRow map = new DataRowImpl();
		map.setString("store_code", "vm_store_code");
		addVerificationRule(new UpdateRelationVerificationRule("vm_store_code", "bs_store",
				CoreUtils.bitOr(2569L), map));

		// Attachment child model, matching supportAtt = true on the annotation.
		add(new ImsAttsDataModel());

		// 主仓库维护
		SubDataModel bsMnStore = new SubDataModel("bs_mn_store");
		// Lists the bill's main stores with their store names, filtered by the header's org_code
		// and pmn_code.
		sql = "select bs_mn_store.* \n" + //
				",vi_created_name.created_name,vi_updated_name.updated_name \n" + //
				",bs_store.store_name \n" + //
				"from bs_mn_store \n" + //
				"left join ims_org on bs_mn_store.org_code = ims_org.org_code \n" + //
				"left join vi_created_name on bs_mn_store.created_by=vi_created_name.user_code \n" + //
				"left join vi_updated_name on bs_mn_store.updated_by=vi_updated_name.user_code \n" + //
				"left join bs_store on bs_store.org_code = bs_mn_store.org_code and bs_store.store_code = bs_mn_store.store_code \n" + //
				"where bs_mn_store.org_code=:org_code and bs_mn_store.mn_code=:pmn_code \n";
		bsMnStore.setBaseSelectSql(sql);
		// Besides checking that the store exists, copies store_name and is_bonded onto the row.
		// The common service checks these against the header's is_bonded after save.
		bsMnStore.addVerificationRule(new UpdateRelationVerificationRule("store_code", "bs_store",
				CoreUtils.bitOr(66057L),
				"store_name", "is_bonded"));
		add(bsMnStore);

		// 物料维护
		SubDataModel bsMnMtrl = new SubDataModel("bs_mn_mtrl");
		// The CTE sums lpn_qty per material over stock rows with positive quantity, loc_stat 1,
		// qlty_stat 2 and not scrapped, limited to materials on this bill. The CASE turns a
		// material with no such stock into stock_qty 0 instead of null.
		sql = "with temp_mtrl_stock as ( \n" + //
				"select org_code,mtrl_code,sum(lpn_qty) stock_qty from bs_lpn_stock \n" + //
				"where org_code =:org_code \n" + //
				"and lpn_qty >0 and loc_stat =1 \n" + //
				"and qlty_stat =2 and is_scrap='n'\n" + //
				"and exists ( \n" + //
				"select 1 from bs_mn_mtrl \n" + //
				"where bs_mn_mtrl.org_code=:org_code and bs_mn_mtrl.mn_code = :pmn_code \n" + //
				"and bs_mn_mtrl.mtrl_code=bs_lpn_stock.mtrl_code ) \n" + //
				"group by org_code,mtrl_code ) \n" + //
				"select a.* \n" + //
				",b.mtrl_name,b.mtrl_desc,b.mtrl_spcl,b.munit,b.mtrl_lev,b.mg_type,b.is_use_sku \n" + //
				",case when t.stock_qty is null then 0 else t.stock_qty end stock_qty \n" + //
				",ims_org.org_name ,vi_created_name.created_name \n" + //
				",vi_updated_name.updated_name \n" + //
				" from bs_mn_mtrl a  left join bs_mtrl b on a.org_code = b.org_code and a.mtrl_code = b.mtrl_code \n" + //
				" left join temp_mtrl_stock t on a.org_code=t.org_code and a.mtrl_code=t.mtrl_code \n" + //
				" left join ims_org on a.org_code = ims_org.org_code \n" + //
				" left join vi_created_name on a.created_by=vi_created_name.user_code \n" + //
				" left join vi_updated_name on a.updated_by=vi_updated_name.user_code \n" + //
				" where a.org_code=:org_code and a.mn_code=:pmn_code \n";
		bsMnMtrl.setBaseSelectSql(sql);
		// seq numbers material lines from base 1. The out-options query joins on it and the
		// uniqueness check in checkBeforeUpdateRowForBsMnMtrl excludes the edited line by it.
		bsMnMtrl.setAutoIncColumnCode("seq");
		bsMnMtrl.setAutoIncBaseNum(1);
		bsMnMtrl.setUpdateWhereColumns("mtrl_code");
		// New material lines default to is_main "y" and fl_day 1. The fl_day rule below accepts
		// this value.
		bsMnMtrl.setDefaultValueProvider(values -> {
			values.setString("not_merge", "n");
			values.setInt("mn_src_type", 1);
			values.setString("is_main", "y");
			values.setNumeric("fl_day", BigDecimal.ONE);
		});
		// tn_qty must lie between zero and DbConstants.QTY_MAX_VALUE.
		bsMnMtrl.addVerificationRule(new UpdateNumberVerificationRule("tn_qty", 65537L, BigDecimal.ZERO,
				DbConstants.QTY_MAX_VALUE));
		bsMnMtrl.addVerificationRule(new UpdateNumberVerificationRule("fl_day", 34817L, BigDecimal.ZERO,
				DbConstants.INT_MAX_VALUE));
		// Validates mtrl_code against vi_wms_mtrl and copies the listed descriptive and control
		// columns, including is_bonded and is_use_sku, onto the line.
		bsMnMtrl.addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "vi_wms_mtrl",
				CoreUtils.bitOr(8201L),
				"mtrl_name", "mtrl_desc", "mtrl_spcl", "mtrl_lev", "munit", "is_bonded", "is_use_sku"));
		add(bsMnMtrl);

		// 出库选项维护
		SubDataModel bsMnOpts = new SubDataModel("bs_mn_opts");
		// The inner join to bs_mn_mtrl on mn_code and seq drops any option row whose material line
		// no longer exists. It also pulls mg_type and is_use_sku, which the option checks read.
		sql = "select bs_mn_opts.* ,\n"+
				"bs_mtrl.mtrl_desc,bs_mtrl.mtrl_name,bs_mtrl.is_led,bs_mtrl.mg_type,bs_mtrl.is_use_sku, \n" +
				"bs_mtrl_sku_hd.sku_name, \n" + //
				"vi_created_name.created_name,\n" + //
				"vi_updated_name.updated_name\n" + //
				"from bs_mn_opts \n" + //
				"left join ims_org on bs_mn_opts.org_code = ims_org.org_code \n" + //
				"inner join bs_mn_mtrl on bs_mn_mtrl.org_code = bs_mn_opts.org_code \n" + //
				"and bs_mn_opts.mn_code = bs_mn_mtrl.mn_code and bs_mn_opts.seq = bs_mn_mtrl.seq \n" + //
				"left join bs_mtrl on bs_mtrl.mtrl_code = bs_mn_opts.mtrl_code and bs_mtrl.org_code = bs_mn_opts.org_code \n" + //
				"left join bs_mtrl_sku_hd on bs_mn_opts.org_code = bs_mtrl_sku_hd.org_code \n" + //
				"and bs_mn_opts.mtrl_code=bs_mtrl_sku_hd.mtrl_code and bs_mn_opts.sku_code=bs_mtrl_sku_hd.sku_code \n" + //
				"left join vi_created_name on bs_mn_opts.created_by=vi_created_name.user_code \n" + //
				"left join vi_updated_name on bs_mn_opts.updated_by=vi_updated_name.user_code \n" + //
				"where bs_mn_opts.org_code=:org_code and bs_mn_opts.mn_code=:pmn_code \n";
		bsMnOpts.setBaseSelectSql(sql);
		// Option rows are numbered by sub_seq starting at 1.
		bsMnOpts.setAutoIncColumnCode("sub_seq");
		bsMnOpts.setAutoIncBaseNum(1);
		bsMnOpts.addVerificationRule(new UpdateRelationVerificationRule("sku_code", "bs_mtrl_sku_hd", CoreUtils.bitOr(32777L)));
		bsMnOpts.addVerificationRule(new UpdateNumberVerificationRule("sku_mn_qty", 65537L, BigDecimal.ZERO,
				DbConstants.QTY_MAX_VALUE));
		// mtrl_code, mg_type and is_use_sku are the option-row values read in
		// checkBeforeUpdateRowForBsMnOpts.
		bsMnOpts.setUpdateWhereColumns("mtrl_code","mg_type", "is_use_sku");
		add(bsMnOpts);

		// 入库明细维护
		SubDataModel bsMnLpn = new SubDataModel("bs_mn_lpn");
		// lpn_qty is derived rather than stored: lpn_init_qty minus bk_qty, cast to numeric(20,6).
		// For example, 10 initial and 3 booked back gives 7.000000. The QC columns come from
		// bs_mn_lpn_qc joined by mn_inc.
		sql = "select bs_mn_lpn.* \n" + //
				",bs_mn_lpn_qc.out_qc_stat,bs_mn_lpn_qc.out_qc_by,out_qc_user.user_name \n" + //
				",bs_mn_lpn_qc.out_qc_code,bs_mn_lpn_qc.is_online_chk,bs_mn_lpn_qc.online_chk_qty \n" + //
				",bs_mn_lpn_qc.online_chk_qlty,bs_mn_lpn_qc.online_bad_reason,bs_mn_lpn_qc.online_chk_by \n" + //
				",bs_mn_lpn_qc.online_chk_date,bs_mn_lpn_qc.in_qc_code,bs_mn_lpn_qc.in_qc_stat \n" + //
				",bs_mn_lpn_qc.in_qc_by,bs_mn_lpn_qc.in_qc_date,bs_mn_lpn_qc.out_qc_date \n" + //
				",bs_mtrl.mtrl_name ,bs_mtrl.mtrl_desc ,bs_store.store_name out_store_name \n" + //
				",cast (bs_mn_lpn.lpn_init_qty-bs_mn_lpn.bk_qty as numeric(20,6)) lpn_qty \n" + //
				",bs_mtrl_sku_hd.sku_name \n" + //
				",mn_out_user.user_name mn_out_name \n" + //
				",rcv_user.user_name rcv_name \n" + //
				",vi_created_name.created_name \n" + //
				",vi_updated_name.updated_name \n" + //
				"from bs_mn_lpn \n" + //
				"left join bs_mn_lpn_qc on bs_mn_lpn_qc.mn_inc = bs_mn_lpn.mn_inc \n" + //
				"left join bs_mtrl on bs_mtrl.org_code =bs_mn_lpn.org_code and bs_mtrl.mtrl_code =bs_mn_lpn.mtrl_code \n" + //
				"left join bs_store on bs_store.org_code = bs_mn_lpn.org_code and bs_store.store_code = bs_mn_lpn.out_store_code \n" + //
				"left join vi_created_name on bs_mn_lpn.created_by = vi_created_name.user_code \n" + //
				"left join vi_updated_name on bs_mn_lpn.updated_by = vi_updated_name.user_code \n" + //
				"left join ims_user mn_out_user on mn_out_user.user_code = bs_mn_lpn.mn_out_by \n" + //
				"left join ims_user out_qc_user on out_qc_user.user_code = bs_mn_lpn_qc.out_qc_by \n" + //
				"left join ims_user rcv_user on rcv_user.user_code = bs_mn_lpn.rcv_by \n" + //
				"left join bs_mtrl_sku_hd on bs_mn_lpn.org_code = bs_mtrl_sku_hd.org_code and bs_mn_lpn.mtrl_code = bs_mtrl_sku_hd.mtrl_code and bs_mn_lpn.sku_code =bs_mtrl_sku_hd.sku_code \n" + //
				"where bs_mn_lpn.org_code =:org_code and bs_mn_lpn.mn_code =:pmn_code \n";
		bsMnLpn.setBaseSelectSql(sql);
		add(bsMnLpn);

		// 反审批日志
		SubDataModel bsUnapplyLog = new SubDataModel("bs_unapply_log");
		// Unapply logs are matched by the header's global_id rather than pmn_code, and listed
		// newest first by unapplylog_inc.
		sql = "select bs_unapply_log.*, \n" + //
				"vi_updated_name.updated_name \n" + //
				"from bs_unapply_log \n" + //
				"left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code \n" + //
				"where bs_unapply_log.unapply_global_id =:global_id \n";
		bsUnapplyLog.setBaseSelectSql(sql);
		bsUnapplyLog.setOrderBy("unapplylog_inc desc");
		add(bsUnapplyLog);
	}

	@Override
	public DataRow closeDoc(Params params) {
		// Each of the four operations delegates to the matching inherited internal method. The
		// per-row work is in the *Row overrides below.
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
	 * Submit is the only operation that sets is_check_bs_mn_store to "y" before calling the shared
	 * service.
	 */
	@Override
	protected void submitRow(DataRow params, DataRow result) {
		// 检测主仓库
		params.setString("is_check_bs_mn_store", "y");
		// 单据类型：2=其他入库
		params.setInt("pmn_type", PMN_TYPE);
		wmsMnBillCommonService.submitRow(params, result);
	}

	@Override
	protected void confirmRow(DataRow params, DataRow result) {
		// Sets pmn_type so that the shared service handles the row as this bill kind.
		params.setInt("pmn_type", PMN_TYPE);
		wmsMnBillCommonService.confirmRow(params, result);
	}

	@Override
	protected void unSubmitRow(DataRow params, DataRow result) {
		params.setInt("pmn_type", PMN_TYPE);
		wmsMnBillCommonService.unSubmitRow(params, result);
	}

	@Override
	protected void closeDocRow(DataRow params, DataRow result) {
		params.setInt("pmn_type", PMN_TYPE);
		wmsMnBillCommonService.closeDocRow(params, result);
	}

	@Override
	protected void afterImport(DataRow importParams, DataRow result) {
		// Runs only for the "import" step of a virtual import; any other step or flag leaves the
		// result untouched.
		if ("import".equals(importParams.getString("step"))) {
			if("y".equals(importParams.getString("virtual_import"))){
				String importModeCode = importParams.getString("model_code");
				//入库单主仓库
				if(StringUtils.equals("bs_mn_store", importModeCode)){
					wmsMnBillCommonService.checkAfterImportBsMnStoreBonded(importParams,result);
				}
				//入库单物料
				if(StringUtils.equals("bs_mn_mtrl", importModeCode)){
					importParams.setInt("qlty_stat",2);
					wmsMnBillCommonService.checkAfterImportBsMnMtrlBonded(importParams,result);
				}

				importHelper.rebuildResult(importParams, result);
			}
		}
	}

	/**
	 * Header rows get the bill-level check for PMN_TYPE. Every child row first has its key codes
	 * set by the shared service, then receives the check specific to its model.
	 */
	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {
		if (event.getModel() == this) {
			// 主表
			wmsMnBillCommonService.checkBeforeUpdateRowForWmsMn(event, PMN_TYPE);
		} else {
			wmsMnBillCommonService.setSubModelKeyCode(event);
		}

		if (event.getModel() == getModel("bs_mn_store")) {
			// 主仓库
			wmsMnBillCommonService.checkBeforeUpdateRowForBsMnStore(event);

		}

		if (event.getModel() == getModel("bs_mn_mtrl")) {
			// 物料
			checkBeforeUpdateRowForBsMnMtrl(event);
		}

		if (event.getModel() == getModel("bs_mn_opts")) {
			// 出库选项
			checkBeforeUpdateRowForBsMnOpts(event);
		}
		// Inbound detail rows get no checks here. The event is only marked applied.
		if (event.getModel() == getModel("bs_mn_lpn")) {
			// 入库明细
			event.setApplied(true);
		}
	}

	@Override
	protected void afterUpdateRow(UpdateRowEventObject event) {
		DataRow currentRow = event.getCurrentRow();
		boolean isInsert = "insert".equals(event.getUpdateType());
		boolean isUpdate = "update".equals(event.getUpdateType());
		// Runs only after the header itself is inserted or updated. Deletes and child-row saves do
		// not reach the store, material and option checks.
		if (event.getModel() == this && (isInsert || isUpdate)) {
			DataRow params = DataRowImpl.create();
			// Child tables name the bill code mn_code, so the header's pmn_code is passed under
			// that name.
			params.setString("mn_code", DataRowUtils.getStringOrOld(currentRow, "pmn_code"));

			BsUtils.setColumnCodeAndValueFromRowOrOld(params, currentRow, "org_code", "is_bonded", "ptm_oppt");

			wmsMnBillCommonService.checkBsMnStoreForAfterSave(params);
			wmsMnBillCommonService.checkBsMnMtrlForAfterSave(params);
			wmsMnBillCommonService.checkBsMnMtrlOptsForAfterSave(params);
		}
	}

	/**
	 * Delete events skip every check and adjustment below.
	 */
	private void checkBeforeUpdateRowForBsMnMtrl(UpdateRowEventObject event) {
		DataRow currentRow = event.getCurrentRow();
		DataRow parentRow = event.getParentRow();

		if ("delete".equals(event.getUpdateType())) {
			return;
		}

		DataRow params = DataRowImpl.create();
		// org_code, mn_code, seq and mtrl_code feed both the strategy lookups and the duplicate
		// query below.
		BsUtils.setColumnCodeAndValueFromRowOrOld(params, currentRow, "org_code", "mn_code", "seq", "mtrl_code");
		// 查询策略：检查保税类型
		int bsp035 = wmsStrategyService.getBsPrmBondedControlTypeStrategy(params);
		// 出库模式
		int bsp132 = wmsStrategyService.getBsPrmBondedMtrlOutModelStrategy(params);

		// The vi_wms_mtrl check runs only for the strategy pair bsp132 = 1 and bsp035 = 2. A
		// header with is_bonded "y" switches the check scenario from 4097 to 2049.
		if (1 == bsp132 && 2 == bsp035) {
			String mainIsBonded = DataRowUtils.getStringOrOld(parentRow, "is_bonded");
			long updateType = 4097L;
			// 单主保税时使用另一校验场景
			if ("y".equals(mainIsBonded)) {
				updateType = 2049L;
			}
			checkHelper.checkData("vi_wms_mtrl", params, updateType);
		}
		// This runs only when the save supplies a non-empty mtrl_code. For example, if seq 1
		// already holds material M1 and seq 2 is being changed to M1, the query finds seq 1 and
		// the save is rejected.
		if (currentRow.existsAndNotEmpty("mtrl_code")) {
			// 编辑的物料代码唯一性校验
			String querySql = " select 1 from bs_mn_mtrl where org_code =:org_code and mn_code =:mn_code and mtrl_code =:mtrl_code and seq <>:seq \n";
			boolean hasMtrlCode = masterDaoHelper.hasData(querySql, params);
			if (hasMtrlCode) {
				String msg = checkHelper.getColumnExistsMsg(params, "mtrl_code");
				throw new BusinessException(msg);
			}
		}
		// 自动维护计量单位数量
		if (currentRow.exists("tn_qty")) {
			BigDecimal tnQty = currentRow.getNumeric("tn_qty");
			currentRow.setNumeric("nn_qty", tnQty);
			currentRow.setNumeric("nn_qty_s", tnQty);
			currentRow.setNumeric("tn_qty_s", tnQty);
		}
		// 如果主物料未录入值,自动带入物料代码
		if (currentRow.existsAndIsEmpty("main_code")) {
			currentRow.setString("main_code", DataRowUtils.getStringOrOld(currentRow, "mtrl_code"));
		}
	}

	/**
	 * Option rows depend on the header's ptm_oppt. With 0, every insert or update is rejected.
	 * With 3, lot numbers are refused; with 1, SKU codes are refused. With 2, both may be entered,
	 * subject to the material checks.
	 */
	private void checkBeforeUpdateRowForBsMnOpts(UpdateRowEventObject event) {
		if ("delete".equals(event.getUpdateType())) {
			return;
		}
		DataRow currentRow = event.getCurrentRow();
		DataRow parentRow = event.getParentRow();
		String mnCode = DataRowUtils.getStringOrOld(parentRow, "pmn_code");
		String mtrlCode = DataRowUtils.getStringOrOld(currentRow, "mtrl_code");
		// 出库的单据选项，0=不能操作
		int ptmOppt = DataRowUtils.getIntOrOld(parentRow, "ptm_oppt");
		if (0 == ptmOppt) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0456", mnCode));
		}
		if (currentRow.existsAndNotEmpty("lotno")) {
			if (3 == ptmOppt) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0459", mnCode));
			}
			// 管控属性为2时，不做批号管理
			int mgType = DataRowUtils.getIntOrOld(currentRow, "mg_type");
			// A lot number is also refused for materials whose mg_type is 2. The message names the
			// material and the display name of its mg_type.
			if (2 == mgType)
				throw new BusinessException(messageHelper.getAsFormat("common.column.stat.not.opt", //
						messageHelper.getColumn("mtrl_code"), mtrlCode, messageHelper.getColumn("mg_type"), columnMapHelper.getColumnValueName("mg_type", mgType)));
		}
		if (currentRow.existsAndNotEmpty("sku_code")) {
			if (1 == ptmOppt) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0459", mnCode));
			}
			// A SKU code is refused when the option row's is_use_sku is "n".
			if ("n".equals(DataRowUtils.getStringOrOld(currentRow, "is_use_sku"))) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0803", mtrlCode));
			}
		}

	}

}
