/*
 * Defines the data model for warehouse bills stored in wms_mn whose pmn_type is 6, together with
 * their store, material, material-option, LPN, unapply-log and attachment detail models. Submit,
 * unsubmit, confirm and close each stamp pmn_type into the call parameters and hand the row to
 * WmsMnBillCommonService. Before each row is saved, beforeUpdateRow routes the event by model
 * identity: header rows get the bill-level check, and detail rows get key-code setup plus their
 * own checks. After a header insert or update, the store, material and option details are
 * re-checked against the saved header. After a virtual import, the imported store or material rows
 * are checked and the import result is rebuilt.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnBillCommonService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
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

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * supportAtt is enabled alongside the ImsAttsDataModel that the constructor adds as a sub-model.
 */
@DataModel(value = "wms/wmsMnCustom", supportAtt = true)
public class WmsMnCustomModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation, CloseDocOperation {

	/**
	 * Holds the same value as the hard-coded "pmn_type = 6" filter in the base select, so the two
	 * must be changed together. It is written into new-row defaults, into every lifecycle call's
	 * params and into the header pre-save check.
	 */
	private static final int PMN_TYPE = 6;// 6杂出

	/**
	 * The injected services are only used in hook methods and never in the constructor, because
	 * field injection happens after construction.
	 */
	@Autowired
	private WmsStrategyService wmsStrategyService;
	@Autowired
	private WmsMnBillCommonService wmsMnBillCommonService;

	/**
	 * Configures the header model and then registers each sub-model. Detail selects bind :org_code
	 * and :pmn_code, or :global_id for the log, from the current header row.
	 */
	public WmsMnCustomModel() {
		setModelCode("wms_mn_custom");
		setTableName("wms_mn");

		// Header rows are filtered to pmn_type 6. The two exists blocks match headers through
		// pmn_code against bs_mn_mtrl.mtrl_code and bs_mn_lpn.lpn, so a list can be narrowed to
		// bills containing a given material or LPN.
		setBaseSelectSql("select wms_mn.* \n" + ",wms_tran_cls.tran_cls_name,wms_tran_cls.third_cls_code\n" + ",bs_store.store_name vm_store_name \n"
				+ ",vi_bs_prod.prod_name,vi_bs_prod.prod_desc,bs_sup.sup_name \n" + ",bs_cust.cust_name,bs_cust.fifo_rule,bs_cust.fifo_a,bs_cust.fifo_b,bs_cust.fifo_c \n"
				+ ",ims_dept.dept_name \n" + ",post_user.user_name post_name \n" + ",audit_user.user_name audit_name \n" + ",close_user.user_name close_name \n"
				+ ",ims_org.org_name \n" + ",vi_created_name.created_name \n" + ",vi_updated_name.updated_name \n" + "from wms_mn\n"
				+ "left join bs_store on bs_store.org_code=wms_mn.org_code and bs_store.store_code=wms_mn.vm_store_code\n"
				+ "left join ims_dept on ims_dept.org_code=wms_mn.org_code and ims_dept.dept_code=wms_mn.dept_code\n"
				+ "left join wms_tran_cls on wms_tran_cls.org_code=wms_mn.org_code and wms_tran_cls.tran_cls_code=wms_mn.tran_cls_code\n"
				+ "left join vi_bs_prod on vi_bs_prod.org_code=wms_mn.org_code and vi_bs_prod.prod_code=wms_mn.prod_code\n"
				+ "left join bs_cust on bs_cust.cust_code =wms_mn.cust_code\n" + "left join bs_sup on bs_sup.sup_code =wms_mn.sup_code\n"
				+ "left join ims_org on wms_mn.org_code = ims_org.org_code\n"
				+ "left join vi_created_name on wms_mn.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on wms_mn.updated_by=vi_updated_name.user_code\n"
				+ "left join ims_user post_user on wms_mn.post_by=post_user.user_code\n"
				+ "left join ims_user audit_user on wms_mn.audit_by=audit_user.user_code\n"
				+ "left join ims_user close_user on wms_mn.close_by=close_user.user_code\n" + "where pmn_type = 6 \n" + "$@and exists ( \n"
				+ "select 1 from bs_mn_mtrl a where a.org_code = wms_mn.org_code and a.mn_code =wms_mn.pmn_code \n" + "$[a.mtrl_code=mtrl_code])# \n"
				+ "$@and exists ( \n" + "select 1 from bs_mn_lpn b where b.org_code = wms_mn.org_code and b.mn_code =wms_mn.pmn_code \n"
				+ "$[b.lpn=lpn])# \n");
		// Setting pmn_type here keeps newly inserted headers visible under the base select's
		// pmn_type filter.
		setDefaultValueProvider(values -> {
			values.setInt("pmn_type", PMN_TYPE);
			values.setInt("pmn_mp_stat", 0);// 生产状态
			values.setInt("ptm_oppt", 0);// 操作标记
			values.setInt("fl_rule", 1);// 分配规则
			values.setString("is_bonded", "n");
			values.setInt("pmn_audit_stat", 0);// 审核状态
			values.setInt("rcv_type", 0);// 接受类型
			values.setInt("rcv_stat", 0);// 接受状态
			values.setInt("mo_omtrl_type", 0);// 物料类型
			values.setInt("pmn_io_type", 1);// 出入库类型
			values.setString("is_out_qc", "n");// 是否出库质检
			values.setInt("pmn_src_type", 1);// 单据来源
		});

		// Each relation rule checks the header code against its referenced table. Its flags are
		// built with CoreUtils.bitOr.
		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));// 组织
		addVerificationRule(new UpdateRelationVerificationRule("tran_cls_code", "wms_tran_cls", CoreUtils.bitOr(9L)));// 事务
		addVerificationRule(new UpdateRelationVerificationRule("prod_code", "vi_bs_prod", CoreUtils.bitOr(9L)));// 产品
		addVerificationRule(new UpdateRelationVerificationRule("sup_code", "bs_sup", CoreUtils.bitOr(9L)));// 供应商
		addVerificationRule(new UpdateRelationVerificationRule("cust_code", "bs_cust", CoreUtils.bitOr(9L)));// 客户

		// The column map is needed because the header column vm_store_code corresponds to
		// store_code in bs_store.
		DataRow vmStoreCodeColumnMap = new DataRowImpl();
		vmStoreCodeColumnMap.setString("store_code", "vm_store_code");
		addVerificationRule(new UpdateRelationVerificationRule("vm_store_code", "bs_store", CoreUtils.bitOr(2569L),
				vmStoreCodeColumnMap));// 可选仓库

		addVerificationRule(new UpdateRelationVerificationRule("dept_code", "ims_dept", CoreUtils.bitOr(9L)));// 部门

		// The generated pmn_code is the key that every detail select binds as mn_code.
		setAutoCodeColumns("pmn_code");
		// ptm_oppt and is_bonded are the same header fields that the option and material checks
		// below read from the parent row.
		setUpdateWhereColumns("pmn_audit_stat", "ptm_oppt", "is_bonded");

		// 附件
		add(new ImsAttsDataModel());

		// Store lines for the bill, with the store name joined in for display.
		SubDataModel bsMnStoreModel = new SubDataModel("bs_mn_store");
		bsMnStoreModel.setBaseSelectSql("select bs_mn_store.* \n" + ",vi_created_name.created_name,vi_updated_name.updated_name \n" + ",bs_store.store_name \n"
				+ "from bs_mn_store \n" + "left join ims_org on bs_mn_store.org_code = ims_org.org_code \n"
				+ "left join vi_created_name on bs_mn_store.created_by=vi_created_name.user_code \n"
				+ "left join vi_updated_name on bs_mn_store.updated_by=vi_updated_name.user_code \n"
				+ "left join bs_store on bs_store.org_code = bs_mn_store.org_code \n" + "and bs_store.store_code = bs_mn_store.store_code \n"
				+ "where bs_mn_store.org_code=:org_code and bs_mn_store.mn_code=:pmn_code \n");
		// Besides validating store_code, this rule lists store_name and is_bonded as the columns
		// to carry from bs_store.
		bsMnStoreModel.addVerificationRule(new UpdateRelationVerificationRule("store_code", "bs_store",
				CoreUtils.bitOr(66057L), "store_name", "is_bonded"));
		add(bsMnStoreModel);

		// stock_qty is selected as a constant 0. subAfterSelect then replaces it per row with a
		// quantity computed by the common service.
		SubDataModel bsMnMtrlModel = new SubDataModel("bs_mn_mtrl");
		bsMnMtrlModel.setBaseSelectSql(
				"select a.* \n" + ",b.mtrl_name,b.mtrl_desc,b.mtrl_spcl,b.munit,b.mtrl_lev,b.mg_type,b.is_use_sku \n" + ",0 stock_qty \n"
						+ ",ims_org.org_name ,vi_created_name.created_name \n" + ",vi_updated_name.updated_name \n"
						+ " from bs_mn_mtrl a  left join bs_mtrl b on a.org_code = b.org_code and a.mtrl_code = b.mtrl_code \n"
						+ " left join ims_org on a.org_code = ims_org.org_code \n" + " left join vi_created_name on a.created_by=vi_created_name.user_code \n"
						+ " left join vi_updated_name on a.updated_by=vi_updated_name.user_code \n"
						+ " where a.org_code=:org_code and a.mn_code=:pmn_code \n");
		// seq numbers material lines from 1. The mtrl_code uniqueness query uses it to exclude the
		// line being saved, and bs_mn_opts joins back to its material line through it.
		bsMnMtrlModel.setAutoIncColumnCode("seq");// 序号
		bsMnMtrlModel.setAutoIncBaseNum(1);// 起始数
		bsMnMtrlModel.setUpdateWhereColumns("mtrl_code");// 物料代码
		// These defaults apply to newly added material lines. fl_day starts at 1, which is inside
		// its verification range of 0 to INT_MAX_VALUE.
		bsMnMtrlModel.setDefaultValueProvider(values -> {
			values.setString("not_merge", "n");
			values.setInt("mn_src_type", 1);
			values.setString("is_main", "y");// 主要物料
			values.setNumeric("fl_day", BigDecimal.ONE);// 留样天数
		});
		bsMnMtrlModel.addVerificationRule(
				new UpdateNumberVerificationRule("tn_qty", 65537L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));// 数量
		bsMnMtrlModel.addVerificationRule(
				new UpdateNumberVerificationRule("fl_day", 34817L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));// 留样天数
		// Validates mtrl_code against vi_wms_mtrl and lists the columns to carry from it.
		// is_bonded and is_use_sku are among them, and both are read by later checks.
		bsMnMtrlModel.addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "vi_wms_mtrl", CoreUtils.bitOr(8201L),
				"mtrl_name", "mtrl_desc", "mtrl_lev", "mtrl_spcl", "stock_qty", "munit", "is_bonded", "is_use_sku"));// 物料[名称]
		add(bsMnMtrlModel);

		// The inner join to bs_mn_mtrl on org_code, mn_code and seq means an option row is listed
		// only while its parent material line exists.
		SubDataModel bsMnOptsModel = new SubDataModel("bs_mn_opts");
		bsMnOptsModel.setBaseSelectSql("select bs_mn_opts.* , \n"
				+ "bs_mtrl.mtrl_desc,bs_mtrl.mtrl_name,bs_mtrl.is_led,bs_mtrl.mg_type,bs_mtrl.is_use_sku, \n" + "bs_mtrl_sku_hd.sku_name, \n"
				+ "vi_created_name.created_name, \n" + "vi_updated_name.updated_name \n" + "from bs_mn_opts \n" + "left join ims_org on bs_mn_opts.org_code = ims_org.org_code \n"
				+ "inner join bs_mn_mtrl on bs_mn_mtrl.org_code = bs_mn_opts.org_code \n" + "and bs_mn_opts.mn_code = bs_mn_mtrl.mn_code and bs_mn_opts.seq = bs_mn_mtrl.seq \n"
				+ "left join bs_mtrl on bs_mtrl.mtrl_code = bs_mn_opts.mtrl_code and bs_mtrl.org_code = bs_mn_opts.org_code \n"
				+ "left join bs_mtrl_sku_hd on bs_mn_opts.org_code = bs_mtrl_sku_hd.org_code \n"
				+ "and bs_mn_opts.mtrl_code=bs_mtrl_sku_hd.mtrl_code and bs_mn_opts.sku_code=bs_mtrl_sku_hd.sku_code \n"
				+ "left join vi_created_name on bs_mn_opts.created_by=vi_created_name.user_code \n"
				+ "left join vi_updated_name on bs_mn_opts.updated_by=vi_updated_name.user_code \n"
				+ "where bs_mn_opts.org_code=:org_code and bs_mn_opts.mn_code=:pmn_code \n");
		bsMnOptsModel.setAutoIncColumnCode("sub_seq");// 序号
		bsMnOptsModel.setAutoIncBaseNum(1);// 起始数
		bsMnOptsModel.addVerificationRule(new UpdateRelationVerificationRule("sku_code", "bs_mtrl_sku_hd", CoreUtils.bitOr(32777L)));
		bsMnOptsModel.addVerificationRule(
				new UpdateNumberVerificationRule("sku_mn_qty", 65537L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));// 数量
		// mg_type and is_use_sku are listed here and are the same columns
		// checkBeforeUpdateRowForBsMnOpts reads through getIntOrOld and getStringOrOld.
		bsMnOptsModel.setUpdateWhereColumns("mtrl_code", "mg_type", "is_use_sku");
		add(bsMnOptsModel);

		SubDataModel bsMnLpnModel = new SubDataModel("bs_mn_lpn");
		// lpn_qty is derived as lpn_init_qty minus bk_qty and cast to numeric(20,6). For example,
		// 100 initial minus 30 gives 70. QC status and user names come from left joins, so they
		// are null when no QC or user row exists.
		bsMnLpnModel.setBaseSelectSql("select bs_mn_lpn.* \n"
				+ ",bs_mn_lpn_qc.out_qc_stat,bs_mn_lpn_qc.out_qc_by,out_qc_user.user_name \n"
				+ ",bs_mn_lpn_qc.out_qc_code,bs_mn_lpn_qc.is_online_chk,bs_mn_lpn_qc.online_chk_qty \n"
				+ ",bs_mn_lpn_qc.online_chk_qlty,bs_mn_lpn_qc.online_bad_reason,bs_mn_lpn_qc.online_chk_by \n"
				+ ",bs_mn_lpn_qc.online_chk_date,bs_mn_lpn_qc.in_qc_code,bs_mn_lpn_qc.in_qc_stat \n"
				+ ",bs_mn_lpn_qc.in_qc_by,bs_mn_lpn_qc.in_qc_date,bs_mn_lpn_qc.out_qc_date \n"
				+ ",bs_mtrl.mtrl_name ,bs_mtrl.mtrl_desc ,bs_store.store_name out_store_name \n"
				+ ",cast (bs_mn_lpn.lpn_init_qty-bs_mn_lpn.bk_qty as numeric(20,6)) lpn_qty \n"
				+ ",bs_mtrl_sku_hd.sku_name \n"
				+ ",mn_out_user.user_name mn_out_name \n"
				+ ",rcv_user.user_name rcv_name \n"
				+ ",vi_created_name.created_name \n"
				+ ",vi_updated_name.updated_name \n"
				+ "from bs_mn_lpn \n" + "left join bs_mn_lpn_qc on bs_mn_lpn_qc.mn_inc = bs_mn_lpn.mn_inc \n"
				+ "left join bs_mtrl on bs_mtrl.org_code =bs_mn_lpn.org_code and bs_mtrl.mtrl_code =bs_mn_lpn.mtrl_code \n"
				+ "left join bs_store on bs_store.org_code = bs_mn_lpn.org_code and bs_store.store_code = bs_mn_lpn.out_store_code \n"
				+ "left join vi_created_name on bs_mn_lpn.created_by = vi_created_name.user_code \n"
				+ "left join vi_updated_name on bs_mn_lpn.updated_by = vi_updated_name.user_code \n"
				+ "left join ims_user mn_out_user on mn_out_user.user_code = bs_mn_lpn.mn_out_by \n"
				+ "left join ims_user out_qc_user on out_qc_user.user_code = bs_mn_lpn_qc.out_qc_by \n"
				+ "left join ims_user rcv_user on rcv_user.user_code = bs_mn_lpn.rcv_by \n"
				+ "left join bs_mtrl_sku_hd on bs_mn_lpn.org_code = bs_mtrl_sku_hd.org_code and bs_mn_lpn.mtrl_code = bs_mtrl_sku_hd.mtrl_code and bs_mn_lpn.sku_code =bs_mtrl_sku_hd.sku_code \n"
				+ "where bs_mn_lpn.org_code =:org_code and bs_mn_lpn.mn_code =:pmn_code \n");
		add(bsMnLpnModel);

		// Unlike the other details, log rows are keyed by the header's global_id rather than
		// pmn_code, and they are listed newest first by unapplylog_inc.
		SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
		unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*, \n" + "vi_updated_name.updated_name \n" + "from bs_unapply_log \n"
				+ "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code \n"
				+ "where bs_unapply_log.unapply_global_id =:global_id \n");
		unapplyLogModel.setOrderBy("unapplylog_inc desc");
		add(unapplyLogModel);
	}

	/**
	 * Each public operation forwards unchanged to the matching internal method inherited from the
	 * base model.
	 */
	public DataRow closeDoc(Params params) {
		return internalCloseDoc(params);
	}

	public DataRow confirm(Params params) {
		return internalConfirm(params);
	}

	public DataRow submit(Params params) {
		return internalSubmit(params);
	}

	public DataRow unSubmit(Params params) {
		return internalUnSubmit(params);
	}

	/**
	 * Only submit sets is_check_bs_mn_store to "y". Confirm, unsubmit and close pass pmn_type
	 * alone.
	 */
	protected void submitRow(DataRow params, DataRow dataRow) {
		params.setString("is_check_bs_mn_store", "y");
		params.setInt("pmn_type", PMN_TYPE);
		wmsMnBillCommonService.submitRow(params, dataRow);
	}

	@Override
	protected void confirmRow(DataRow params, DataRow dataRow) {
		params.setInt("pmn_type", PMN_TYPE);
		wmsMnBillCommonService.confirmRow(params, dataRow);
	}

	@Override
	protected void unSubmitRow(DataRow params, DataRow dataRow) {
		params.setInt("pmn_type", PMN_TYPE);
		wmsMnBillCommonService.unSubmitRow(params, dataRow);
	}

	@Override
	protected void closeDocRow(DataRow params, DataRow dataRow) {
		params.setInt("pmn_type", PMN_TYPE);
		wmsMnBillCommonService.closeDocRow(params, dataRow);
	}

	/**
	 * Models are compared by identity with the registered instance. Only material lines are
	 * post-processed, with one stock-quantity lookup per fetched row, and other sub-models are
	 * left as selected.
	 */
	protected void subAfterSelect(AbstractModel model, DataRow params, DataTable dataTable) {
		if (model == this.getModel("bs_mn_mtrl")) {
			dataTable.forEach(mtrlRow -> wmsMnBillCommonService.getMnCustomStockQty(params, mtrlRow));
		}
	}

	/**
	 * Runs only in the "import" step of a virtual import. Other steps, or a virtual_import value
	 * other than "y", leave the result untouched.
	 */
	protected void afterImport(DataRow importParams, DataRow result) {
		if ("import".equals(importParams.getString("step")) && "y".equals(importParams.getString("virtual_import"))) {
			String importModeCode = importParams.getString("model_code");
			if ("bs_mn_store".equals(importModeCode)) {
				wmsMnBillCommonService.checkAfterImportBsMnStoreBonded(importParams, result);
			}
			if ("bs_mn_mtrl".equals(importModeCode)) {
				this.checkVirtualImportBsMnMtrlData(importParams, result);
			}

			// rebuildResult is called after both checks, so it receives the result after they have
			// processed the imported rows.
			importHelper.rebuildResult(importParams, result);
		}
	}

	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {
		// Header rows get the bill-level check with PMN_TYPE. Every other model first gets its key
		// codes set by the common service before any model-specific check below.
		if (event.getModel() == this) {
			wmsMnBillCommonService.checkBeforeUpdateRowForWmsMn(event, PMN_TYPE);
		} else {
			wmsMnBillCommonService.setSubModelKeyCode(event);
		}

		if (event.getModel() == this.getModel("bs_mn_store")) {
			wmsMnBillCommonService.checkBeforeUpdateRowForBsMnStore(event);
		}

		if (event.getModel() == this.getModel("bs_mn_mtrl")) {
			this.checkBeforeUpdateRowForBsMnMtrl(event);
		}

		if (event.getModel() == this.getModel("bs_mn_opts")) {
			this.checkBeforeUpdateRowForBsMnOpts(event);
		}

		// LPN rows still pass through setSubModelKeyCode above, and they are then marked as
		// applied on the event.
		if (event.getModel() == this.getModel("bs_mn_lpn")) {
			event.setApplied(true);
		}
	}

	@Override
	protected void afterUpdateRow(UpdateRowEventObject event) {
		DataRow currentRow = event.getCurrentRow();
		// A delete matches neither flag, so deleted headers skip the after-save checks.
		boolean isInsert = "insert".equals(event.getUpdateType());
		boolean isUpdate = "update".equals(event.getUpdateType());

		if (event.getModel() == this && (isInsert || isUpdate)) {
			DataRow checkParams = DataRowImpl.create();
			// getStringOrOld falls back to the row's previous value, so the checks still get
			// pmn_code, org_code, is_bonded and ptm_oppt when an update did not change them.
			checkParams.setString("mn_code", DataRowUtils.getStringOrOld(currentRow, "pmn_code"));
			BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams, currentRow, "org_code", "is_bonded", "ptm_oppt");

			// All three detail checks share the same params, built from the header that was just
			// saved.
			wmsMnBillCommonService.checkBsMnStoreForAfterSave(checkParams);
			wmsMnBillCommonService.checkBsMnMtrlForAfterSave(checkParams);
			wmsMnBillCommonService.checkBsMnMtrlOptsForAfterSave(checkParams);
		}
	}

	private void checkVirtualImportBsMnMtrlData(DataRow importParams, DataRow result) {
		// 物料明细
		DataRow queryParams = BsUtils.deepCopyColumnValueRow(importParams, "org_code");
		// The bonded check is on only when the out-model strategy is 1 and the control type is 2.
		// Any other combination skips it for every row.
		int bsp132 = wmsStrategyService.getBsPrmBondedMtrlOutModelStrategy(queryParams);// 保税物料出厂模式
		int bsp035 = wmsStrategyService.getBsPrmBondedControlTypeStrategy(queryParams);// 保税链控制类型
		boolean checkBonded = 1 == bsp132 && 2 == bsp035;// 保税校验是否开启

		String mainIsBonded = DataRowUtils.getStringOrOld(importParams, "is_bonded");
		DataTable importExcelData = result.getObject("result_data", DataTable.class);
		// The message key is chosen from the header's bonded flag. A header of "y" gives reverse
		// "n" and wms.msg.0738. A header of "n" or null gives reverse "y" and wms.msg.0739.
		String reverseBonded = "y".equals(mainIsBonded) ? "n" : "y";
		String msgKey = "y".equals(reverseBonded) ? "wms.msg.0739" : "wms.msg.0738";

		importExcelData.forEach(importRow -> {
			String mtrlCode = importRow.getString("mtrl_code");
			// Rows already carrying an error keep that first error and are not checked or filled
			// further.
			if (importRow.existsAndNotEmpty("_error_message_")) {
				return;
			}

			// 保税物料导入数据提示
			if (checkBonded && !StringUtils.equals(mainIsBonded, importRow.getString("is_bonded"))) {
				importRow.setString("_error_message_", messageHelper.getAsFormat(msgKey, mtrlCode));
				return;
			}

			wmsMnBillCommonService.initImportMtrlFlDay(importParams, importRow);// 初始化留样天数
			wmsMnBillCommonService.getMnCustomStockQty(importParams, importRow);// 查询库存量

			// The imported tn_qty seeds the four quantity columns with the same value. For
			// example, 50 gives tn_qty_s, audit_uncmp_qty, nn_qty and nn_qty_s of 50 each.
			BigDecimal tnQty = importRow.getNumeric("tn_qty");
			importRow.setNumeric("tn_qty_s", tnQty);// 应转移量数量
			importRow.setNumeric("audit_uncmp_qty", tnQty);// 核准未完成量
			importRow.setNumeric("nn_qty", tnQty);// 转移数量
			importRow.setNumeric("nn_qty_s", tnQty);
			importRow.setString("main_code", mtrlCode);
			importRow.remove("qlty_stat");// 临时列删除
		});
	}

	/**
	 * 单据物料保存前检查
	 * 
	 * @param event
	 */
	private void checkBeforeUpdateRowForBsMnMtrl(UpdateRowEventObject event) {
		// Deleted material lines are not checked, because the method returns before any strategy
		// lookup or query.
		DataRow currentRow = event.getCurrentRow();
		DataRow parentRow = event.getParentRow();
		if ("delete".equals(event.getUpdateType())) {
			return;
		}

		DataRow checkMtrlParams = DataRowImpl.create();
		// Values come from the current row or its old values, so the checks and the uniqueness
		// query still see org_code, mn_code, seq and mtrl_code when they were not edited.
		BsUtils.setColumnCodeAndValueFromRowOrOld(checkMtrlParams, currentRow, "org_code", "mn_code", "seq", "mtrl_code");

		int bsp035 = wmsStrategyService.getBsPrmBondedControlTypeStrategy(checkMtrlParams);// 保税链控制类型
		int bsp132 = wmsStrategyService.getBsPrmBondedMtrlOutModelStrategy(checkMtrlParams);// 保税物料出厂模式
		if (1 == bsp132 && 2 == bsp035) {
			String mainIsBonded = DataRowUtils.getStringOrOld(parentRow, "is_bonded");

			// The check type depends on the parent header. A header is_bonded of "y" selects 2049,
			// and any other value, including null, keeps 4097.
			long checkType = 4097L;
			if ("y".equals(mainIsBonded)) {
				checkType = 2049L;
			}

			checkHelper.checkData("vi_wms_mtrl", checkMtrlParams, checkType);// 物料数据检查
		}

		// 物料编码唯一检查
		if (currentRow.existsAndNotEmpty("mtrl_code")) {
			String querySql = " select 1 from bs_mn_mtrl where org_code =:org_code and mn_code =:mn_code and mtrl_code =:mtrl_code and seq <>:seq \n";
			if (masterDaoHelper.hasData(querySql, checkMtrlParams)) {
				String msg = checkHelper.getColumnExistsMsg(checkMtrlParams, "mtrl_code");
				throw new BusinessException(msg);
			}
		}

		// The quantities are copied only when tn_qty is in the changed row, so edits to other
		// columns leave nn_qty, nn_qty_s and tn_qty_s as they were.
		if (currentRow.exists("tn_qty")) {
			BigDecimal tnQty = currentRow.getNumeric("tn_qty");
			currentRow.setNumeric("nn_qty", tnQty);
			currentRow.setNumeric("nn_qty_s", tnQty);
			currentRow.setNumeric("tn_qty_s", tnQty);
		}

		// 以当前物料为基准
		if (currentRow.existsAndIsEmpty("main_code")) {
			currentRow.setString("main_code", DataRowUtils.getStringOrOld(currentRow, "mtrl_code"));
		}
	}

	/**
	 * 单据物料选项 保存前检查
	 * 
	 * @param event
	 */
	private void checkBeforeUpdateRowForBsMnOpts(UpdateRowEventObject event) {
		// Delete returns before the parent row is read, so removing option rows never triggers the
		// ptm_oppt checks.
		if ("delete".equals(event.getUpdateType())) {
			return;
		}

		DataRow currentRow = event.getCurrentRow();
		DataRow parentRow = event.getParentRow();
		String mnCode = DataRowUtils.getStringOrOld(parentRow, "pmn_code");
		String mtrlCode = DataRowUtils.getStringOrOld(currentRow, "mtrl_code");
		// Tracing the checks below: ptm_oppt 0 rejects every option save; 1 allows lot numbers but
		// not sku codes; 3 allows sku codes but not lot numbers. Any other non-zero value allows
		// both, subject to the mg_type and is_use_sku checks.
		int ptmOppt = DataRowUtils.getIntOrOld(parentRow, "ptm_oppt");

		// 操作标记检查
		if (0 == ptmOppt) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0456", mnCode));
		}

		// 批号
		if (currentRow.existsAndNotEmpty("lotno")) {
			if (3 == ptmOppt) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0459", mnCode));
			}

			// A lot number is refused for materials with mg_type 2. The message shows the material
			// code and the display name of that mg_type.
			int mgType = DataRowUtils.getIntOrOld(currentRow, "mg_type");
			if (2 == mgType) {
				String errorMsg = messageHelper.getAsFormat("common.column.stat.not.opt", messageHelper.getColumn("mtrl_code"), mtrlCode,
						messageHelper.getColumn("mg_type"), columnMapHelper.getColumnValueName("mg_type", mgType));
				throw new BusinessException(errorMsg);
			}
		}

		// 规格
		if (currentRow.existsAndNotEmpty("sku_code")) {
			if (1 == ptmOppt) {
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0459", mnCode));
			}

			// Only an explicit "n" is rejected, so a null is_use_sku lets the sku code through.
			if ("n".equals(DataRowUtils.getStringOrOld(currentRow, "is_use_sku"))) {// 未启用规格控制
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0803", mtrlCode));
			}
		}
	}

}
