/*
 * Defines the document model for scrap bills, which are wms_mn header rows with pmn_type 5,
 * together with child grids for material lines, option rows, LPN rows, attachments and an unapply
 * log. The constructor sets up the queries, default values and verification rules for the header
 * and each child. The workflow operations hand off to inherited internal methods. The per-row
 * hooks stamp pmn_type 5 and pass the work to the shared bill service. On save, beforeUpdateRow
 * checks the header's inbound store and bonded status and sends child rows to per-table checks.
 * afterUpdateRow then re-validates the saved material and option lines of the header.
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
 * Registers the model under the key wms/wmsMnScrap with attachment support turned on.
 */
@DataModel(value = "wms/wmsMnScrap", supportAtt = true)
public class WmsMnScrapModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation, CloseDocOperation {
	/**
	 * This must match the literal pmn_type = 5 in the base select SQL. If only one of them
	 * changes, the model saves bills of one type but lists bills of another.
	 */
	private static final int PMN_TYPE = 5;

	@Autowired
	private WmsStrategyService wmsStrategyService;
	@Autowired
	private WmsMnBillCommonService wmsMnBillCommonService;

	public WmsMnScrapModel() {
		setModelCode("wms_mn_scrap");
		setTableName("wms_mn");
		// The fixed pmn_type filter keeps other bill types off this screen. Each of the two exists
		// blocks limits the headers to those with a bs_mn_mtrl or bs_mn_lpn row, under the same
		// org and pmn_code, that matches the given mtrl_code or lpn.
		setBaseSelectSql("select wms_mn.* \n,inc_store.store_name inc_store_name \n,ims_dept.dept_name \n,ims_org.org_name \n,post_user.user_name post_name \n,audit_user.user_name audit_name \n,close_user.user_name close_name \n,vi_created_name.created_name \n,vi_updated_name.updated_name \nfrom wms_mn \nleft join bs_store inc_store on inc_store.org_code=wms_mn.org_code and inc_store.store_code=wms_mn.inc_store_code \nleft join ims_dept on ims_dept.org_code=wms_mn.org_code and ims_dept.dept_code=wms_mn.dept_code \nleft join ims_org on wms_mn.org_code = ims_org.org_code \nleft join vi_created_name on wms_mn.created_by=vi_created_name.user_code \nleft join vi_updated_name on wms_mn.updated_by=vi_updated_name.user_code \nleft join ims_user post_user on wms_mn.post_by=post_user.user_code \nleft join ims_user audit_user on wms_mn.audit_by=audit_user.user_code \nleft join ims_user close_user on wms_mn.close_by=close_user.user_code \nwhere pmn_type = 5 \n$@and exists ( \nselect 1 from bs_mn_mtrl a where a.org_code = wms_mn.org_code and a.mn_code =wms_mn.pmn_code \n$[a.mtrl_code=mtrl_code])# \n$@and exists ( \nselect 1 from bs_mn_lpn b where b.org_code = wms_mn.org_code and b.mn_code =wms_mn.pmn_code \n$[b.lpn=lpn])# \n");
		// These defaults apply to new header rows. pmn_io_type starts at 1, and beforeUpdateRow
		// rejects any non-blank inc_store_code while pmn_io_type is 1. A default header must
		// therefore leave inc_store_code empty until the type is changed.
		setDefaultValueProvider(values -> {
			values.setInt("pmn_type", PMN_TYPE);
			values.setInt("pmn_mp_stat", 0);
			values.setInt("ptm_oppt", 0);
			values.setInt("fl_rule", 3);
			values.setString("is_bonded", "n");
			values.setInt("pmn_audit_stat", 0);
			values.setInt("rcv_type", 0);
			values.setInt("rcv_stat", 0);
			values.setInt("mo_omtrl_type", 0);
			values.setInt("pmn_io_type", 1);
			values.setString("is_out_qc", "n");
			values.setInt("pmn_src_type", 1);
		});

		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
		addVerificationRule(new UpdateRelationVerificationRule("dept_code", "ims_dept", CoreUtils.bitOr(9L)));
		// bs_store names its key store_code, but the header column is inc_store_code. This map
		// pairs the two names for the relation check on the next line.
		DataRow incStoreCodeColumnMap = new DataRowImpl();
		incStoreCodeColumnMap.setString("store_code", "inc_store_code");
		addVerificationRule(new UpdateRelationVerificationRule("inc_store_code", "bs_store", CoreUtils.bitOr(82441L), incStoreCodeColumnMap));

		setAutoCodeColumns(new String[] { "pmn_code" });
		setUpdateWhereColumns(new String[] { "ptm_oppt", "pmn_io_type", "inc_store_code", "is_bonded" }); //后面新增记录保存前检查用到
		add(new ImsAttsDataModel());
		SubDataModel bsMnMtrlModel = new SubDataModel("bs_mn_mtrl");
		// The CTE adds up lpn_qty over stock rows with a positive quantity, loc_stat 1, qlty_stat
		// 3 and is_scrap 'n', limited to materials already on this bill. For example, stock rows
		// of 4 and 6 give a bad_stock_qty of 10. A material with no such stock gets 0 from the
		// case expression instead of null.
		bsMnMtrlModel.setBaseSelectSql("with temp_mtrl_stock as ( \nselect org_code,mtrl_code,sum(lpn_qty) bad_stock_qty from bs_lpn_stock \nwhere org_code =:org_code \nand lpn_qty >0 and loc_stat =1 \nand qlty_stat = 3 and is_scrap='n'\nand exists ( \nselect 1 from bs_mn_mtrl \nwhere bs_mn_mtrl.org_code=:org_code and bs_mn_mtrl.mn_code = :pmn_code \nand bs_mn_mtrl.mtrl_code=bs_lpn_stock.mtrl_code ) \ngroup by org_code,mtrl_code ) \nselect a.* \n,b.mtrl_name,b.mtrl_desc,b.mtrl_spcl,b.munit,b.mtrl_lev,b.mg_type,b.is_use_sku \n,case when t.bad_stock_qty is null then 0 else t.bad_stock_qty end bad_stock_qty \n,ims_org.org_name ,vi_created_name.created_name \n,vi_updated_name.updated_name \n from bs_mn_mtrl a  left join bs_mtrl b on a.org_code = b.org_code and a.mtrl_code = b.mtrl_code \n left join temp_mtrl_stock t on a.org_code=t.org_code and a.mtrl_code=t.mtrl_code \n left join ims_org on a.org_code = ims_org.org_code \n left join vi_created_name on a.created_by=vi_created_name.user_code \n left join vi_updated_name on a.updated_by=vi_updated_name.user_code \n where a.org_code=:org_code and a.mn_code=:pmn_code \n");
		// Material lines are numbered through seq, starting at 1. The option query joins on this
		// seq to attach each option row to its material line.
		bsMnMtrlModel.setAutoIncColumnCode("seq");
		bsMnMtrlModel.setAutoIncBaseNum(1);
		bsMnMtrlModel.setUpdateWhereColumns(new String[] { "mtrl_code" });
		bsMnMtrlModel.setDefaultValueProvider(values -> {
			values.setString("not_merge", "n");
			values.setInt("mn_src_type", 1);
			values.setString("is_main", "y");
		});
		// tn_qty must lie between zero and DbConstants.QTY_MAX_VALUE.
		// checkBeforeUpdateRowForBsMnMtrl then copies it into the other quantity columns.
		bsMnMtrlModel.addVerificationRule(new UpdateNumberVerificationRule("tn_qty", 65537L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
		bsMnMtrlModel.addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "vi_wms_mtrl", CoreUtils.bitOr(9L), new String[] { "mtrl_name", "mtrl_desc", "mtrl_spcl", "munit", "is_bonded", "is_use_sku" }));
		add(bsMnMtrlModel);
		SubDataModel bsMnOptsModel = new SubDataModel("bs_mn_opts");
		// The inner join on bs_mn_mtrl by mn_code and seq means the query returns only option rows
		// whose material line still exists.
		bsMnOptsModel.setBaseSelectSql("select bs_mn_opts.* ,\nbs_mtrl.mtrl_desc,bs_mtrl.mtrl_name,bs_mtrl.is_led,bs_mtrl.mg_type,bs_mtrl.is_use_sku, \nbs_mtrl_sku_hd.sku_name, \nvi_created_name.created_name,\nvi_updated_name.updated_name\nfrom bs_mn_opts \nleft join ims_org on bs_mn_opts.org_code = ims_org.org_code \ninner join bs_mn_mtrl on bs_mn_mtrl.org_code = bs_mn_opts.org_code \nand bs_mn_opts.mn_code = bs_mn_mtrl.mn_code and bs_mn_opts.seq = bs_mn_mtrl.seq \nleft join bs_mtrl on bs_mtrl.mtrl_code = bs_mn_opts.mtrl_code and bs_mtrl.org_code = bs_mn_opts.org_code \nleft join bs_mtrl_sku_hd on bs_mn_opts.org_code = bs_mtrl_sku_hd.org_code \nand bs_mn_opts.mtrl_code=bs_mtrl_sku_hd.mtrl_code and bs_mn_opts.sku_code=bs_mtrl_sku_hd.sku_code \nleft join vi_created_name on bs_mn_opts.created_by=vi_created_name.user_code \nleft join vi_updated_name on bs_mn_opts.updated_by=vi_updated_name.user_code \nwhere bs_mn_opts.org_code=:org_code and bs_mn_opts.mn_code=:pmn_code \n");
		bsMnOptsModel.setAutoIncColumnCode("sub_seq");
		bsMnOptsModel.setAutoIncBaseNum(1);
		bsMnOptsModel.addVerificationRule(new UpdateRelationVerificationRule("sku_code", "bs_mtrl_sku_hd", CoreUtils.bitOr(32777L)));
		// sku_mn_qty gets the same zero to QTY_MAX_VALUE range as tn_qty on the material lines.
		bsMnOptsModel.addVerificationRule(new UpdateNumberVerificationRule("sku_mn_qty", 65537L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
		bsMnOptsModel.setUpdateWhereColumns(new String[] { "mtrl_code", "mg_type", "is_use_sku" });
		add(bsMnOptsModel);

		SubDataModel bsMnLpnModel = new SubDataModel("bs_mn_lpn");
		// lpn_qty is not stored here. It is computed as lpn_init_qty minus bk_qty and cast to
		// numeric(20,6); an initial 100 with 30 taken back shows as 70.
		bsMnLpnModel.setBaseSelectSql("select bs_mn_lpn.* \n,bs_mn_lpn_qc.out_qc_stat,bs_mn_lpn_qc.out_qc_by,out_qc_user.user_name \n,bs_mn_lpn_qc.out_qc_code,bs_mn_lpn_qc.is_online_chk,bs_mn_lpn_qc.online_chk_qty \n,bs_mn_lpn_qc.online_chk_qlty,bs_mn_lpn_qc.online_bad_reason,bs_mn_lpn_qc.online_chk_by \n,bs_mn_lpn_qc.online_chk_date,bs_mn_lpn_qc.in_qc_code,bs_mn_lpn_qc.in_qc_stat \n,bs_mn_lpn_qc.in_qc_by,bs_mn_lpn_qc.in_qc_date,bs_mn_lpn_qc.out_qc_date \n,bs_mtrl.mtrl_name ,bs_mtrl.mtrl_desc ,bs_store.store_name out_store_name \n,cast (bs_mn_lpn.lpn_init_qty-bs_mn_lpn.bk_qty as numeric(20,6)) lpn_qty \n,bs_mtrl_sku_hd.sku_name \n,mn_out_user.user_name mn_out_name \n,rcv_user.user_name rcv_name \n,vi_created_name.created_name \n,vi_updated_name.updated_name \nfrom bs_mn_lpn \nleft join bs_mn_lpn_qc on bs_mn_lpn_qc.mn_inc = bs_mn_lpn.mn_inc \nleft join bs_mtrl on bs_mtrl.org_code =bs_mn_lpn.org_code and bs_mtrl.mtrl_code =bs_mn_lpn.mtrl_code \nleft join bs_store on bs_store.org_code = bs_mn_lpn.org_code and bs_store.store_code = bs_mn_lpn.out_store_code \nleft join vi_created_name on bs_mn_lpn.created_by = vi_created_name.user_code \nleft join vi_updated_name on bs_mn_lpn.updated_by = vi_updated_name.user_code \nleft join ims_user mn_out_user on mn_out_user.user_code = bs_mn_lpn.mn_out_by \nleft join ims_user out_qc_user on out_qc_user.user_code = bs_mn_lpn_qc.out_qc_by \nleft join ims_user rcv_user on rcv_user.user_code = bs_mn_lpn.rcv_by \nleft join bs_mtrl_sku_hd on bs_mn_lpn.org_code = bs_mtrl_sku_hd.org_code and bs_mn_lpn.mtrl_code = bs_mtrl_sku_hd.mtrl_code and bs_mn_lpn.sku_code =bs_mtrl_sku_hd.sku_code \nwhere bs_mn_lpn.org_code =:org_code and bs_mn_lpn.mn_code =:pmn_code \n");
		add(bsMnLpnModel);
		SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
		// Log rows are linked through the header's global_id rather than pmn_code. The order by
		// unapplylog_inc desc puts the highest increment first.
		unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*, \nvi_updated_name.updated_name \nfrom bs_unapply_log \nleft join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code \nwhere bs_unapply_log.unapply_global_id =:global_id \n");
		unapplyLogModel.setOrderBy("unapplylog_inc desc");
		add(unapplyLogModel);

	}


	/**
	 * Each of these four public operations goes straight to the matching inherited internal method
	 * and returns its result row.
	 */
	public DataRow closeDoc(Params params) {
		return internalCloseDoc(params);
	}


	public DataRow confirm(Params params) {
		return internalConfirm(params);
	}


	public DataRow submit(Params params) {
		return this.internalSubmit(params);
	}


	public DataRow unSubmit(Params params) {
		return this.internalUnSubmit(params);
	}


	/**
	 * Every row hook in this model forces pmn_type to 5 on params before calling the shared
	 * service. This way the service handles the row as a scrap bill, whatever type the caller
	 * passed.
	 */
	protected void submitRow(final DataRow params, final DataRow dataRow) {
		params.setInt("pmn_type", PMN_TYPE);
		wmsMnBillCommonService.submitRow(params, dataRow);
	}


	@Override
	protected void confirmRow(final DataRow params, final DataRow dataRow) {
		params.setInt("pmn_type", PMN_TYPE);
		wmsMnBillCommonService.confirmRow(params, dataRow);
	}


	@Override
	protected void unSubmitRow(final DataRow params, final DataRow dataRow) {
		params.setInt("pmn_type", PMN_TYPE);
		wmsMnBillCommonService.unSubmitRow(params, dataRow);
	}


	@Override
	protected void closeDocRow(DataRow params, DataRow dataRow) {
		params.setInt("pmn_type", PMN_TYPE);
		wmsMnBillCommonService.closeDocRow(params, dataRow);
	}

	
    /**
     * Acts only when step is import and virtual_import is y. For the bs_mn_mtrl grid, qlty_stat is
     * set to 3 before the bonded check, which matches the quality state counted in the detail
     * query's bad_stock_qty. Each row's stock_qty is then copied into bad_stock_qty, so imported
     * rows carry the column the grid shows. This branch assumes result_data holds a DataTable.
     */
    protected void afterImport(DataRow importParams, DataRow result) {
        if ("import".equals(importParams.getString("step")) && "y".equals(importParams.getString("virtual_import"))) {
            String importModeCode = importParams.getString("model_code");
            if ("bs_mn_mtrl".equals(importModeCode)) {
            	importParams.setInt("qlty_stat", 3);
            	wmsMnBillCommonService.checkAfterImportBsMnMtrlBonded(importParams, result);

                DataTable importData = result.getObject("result_data", DataTable.class);
                importData.forEach(a -> {
                    if (a.exists("stock_qty")) {
                        a.setNumeric("bad_stock_qty", a.getNumeric("stock_qty"));
                    }
                });
            }
            // Runs for every virtual import step, including models other than bs_mn_mtrl, and
            // after the stock copy above.
            importHelper.rebuildResult(importParams, result);
        }
    }


	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {
		// Header rows get the store and bonded checks. Every child row instead has its key codes
		// filled in by the service, and then goes through the per-table checks below.
		if (event.getModel() == this) {
			wmsMnBillCommonService.checkBeforeUpdateRowForWmsMn(event, PMN_TYPE);
			DataRow currentRow = event.getCurrentRow();

			String updateType = event.getUpdateType();
			// Deletes skip the store checks. For inserts and updates, each value falls back to the
			// old row value when the column is not in the change set.
			if ("insert".equals(updateType) || "update".equals(updateType)) {
				String incStoreCode = DataRowUtils.getStringOrOld(currentRow, "inc_store_code");//入库仓库
				if (StringUtils.isNotBlank(incStoreCode)) {
					int pmnIoType = DataRowUtils.getIntOrOld(currentRow, "pmn_io_type");//出入库类型
					// For example, pmn_io_type 1 with inc_store_code S01 throws an error that
					// names both columns and the display name of the type.
					if (1 == pmnIoType) {
						throw new BusinessException(messageHelper.getAsFormat("common.condition.value.must.empty",
								messageHelper.getColumn("pmn_io_type"), columnMapHelper.getColumnValueName("pmn_io_type", pmnIoType), messageHelper.getColumn("inc_store_code")));
					}
					//检查仓库保税状态
					DataRow checkParams = DataRowImpl.create();
					checkParams.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
					int bsp035 = wmsStrategyService.getBsPrmBondedControlTypeStrategy(checkParams);
					int bsp132 = wmsStrategyService.getBsPrmBondedMtrlOutModelStrategy(checkParams);
					// The store's bonded status is checked only when both strategies return 1. A
					// header is_bonded of y adds the bonded flag, 1048576. Any other value,
					// including a missing one, adds the non-bonded flag, 524288.
					if (1 == bsp132 && 1 == bsp035) {
						//仓库保税状态=保税(1048576),or非保(524288)
						String mainBonded = DataRowUtils.getStringOrOld(currentRow, "is_bonded");
						long checkBondedType = ("y".equals(mainBonded)) ? 1048576L : 524288L;
						checkParams.setString("store_code", incStoreCode);
						checkHelper.checkData("bs_store", checkParams, 9L | checkBondedType);
					}
				}
			}
		} else {
			wmsMnBillCommonService.setSubModelKeyCode(event);
		}
		// These tests are separate if statements, not else branches, so each child table gets its
		// own check after its key codes are set.
		if (event.getModel() == getModel("bs_mn_mtrl")) {
			checkBeforeUpdateRowForBsMnMtrl(event);
		}
		if (event.getModel() == getModel("bs_mn_opts")) {
			checkBeforeUpdateRowForBsMnOpts(event);
		}
		if (event.getModel() == getModel("bs_mn_lpn")) {
			//报废类型在此处理
			event.setApplied(true);
		}
	}


	@Override
	protected void afterUpdateRow(UpdateRowEventObject event) {
		DataRow currentRow = event.getCurrentRow();
		boolean isInsert = "insert".equals(event.getUpdateType());
		boolean isUpdate = "update".equals(event.getUpdateType());
		// After a header insert or update, the saved material lines and option rows are
		// re-checked. pmn_code is passed as mn_code because the child tables key on mn_code.
		if (event.getModel() == this && (isInsert || isUpdate)) {
			DataRow checkParams = DataRowImpl.create();
			checkParams.setString("mn_code", DataRowUtils.getStringOrOld(currentRow, "pmn_code"));
			BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams, currentRow, new String[] { "org_code", "is_bonded", "ptm_oppt" });
			wmsMnBillCommonService.checkBsMnMtrlForAfterSave(checkParams);
			wmsMnBillCommonService.checkBsMnMtrlOptsForAfterSave(checkParams);
		}
	}


	/**
	 * Deletes return at once. For other row types, the check builds its parameters from the
	 * current row's org_code, mn_code, seq and mtrl_code, falling back to old values.
	 */
	private void checkBeforeUpdateRowForBsMnMtrl(UpdateRowEventObject event) {
		DataRow currentRow = event.getCurrentRow();
		DataRow parentRow = event.getParentRow();
		if ("delete".equals(event.getUpdateType())) {
			return;
		}
		final DataRow checkMtrlParams = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRowOrOld(checkMtrlParams, currentRow, new String[] { "org_code", "mn_code", "seq", "mtrl_code" });

		//获取参数 bs_p035=物料、单据, bs_p132=单据明细物料
		int bsp035 = wmsStrategyService.getBsPrmBondedControlTypeStrategy(checkMtrlParams);
		int bsp132 = wmsStrategyService.getBsPrmBondedMtrlOutModelStrategy(checkMtrlParams);
		// This material-level bonded check needs strategy bs_p035 to be 2, while the header's
		// store check needs 1. For any one strategy setting, at most one of the two checks runs.
		if (1 == bsp132 && 2 == bsp035) {
			//bs_p035=物料、单据,bs_p132=单据明细物料， 检查物料保税状态
			String mainIsBonded = DataRowUtils.getStringOrOld(parentRow, "is_bonded");
			// 4097 is the default check flag. It is replaced only when the header's is_bonded, new
			// or old, is y.
			long checkType = 4097L;
			if ("y".equals(mainIsBonded)) {
				//非正常=保税 
				checkType = 2049L;
			}
			checkHelper.checkData("vi_wms_mtrl", checkMtrlParams, checkType);
		}

		// 物料代码不能重复
		if (currentRow.existsAndNotEmpty("mtrl_code")) {
			// The seq <> :seq condition stops a line from matching itself. For example, if seq 2
			// already holds M001, saving seq 5 with M001 fails, but re-saving seq 2 does not.
			String querySql = " select 1 from bs_mn_mtrl where org_code =:org_code and mn_code =:mn_code and mtrl_code =:mtrl_code and seq <>:seq \n";
			if (masterDaoHelper.hasData(querySql, checkMtrlParams)) {
				String msg = checkHelper.getColumnExistsMsg(checkMtrlParams, new String[] { "mtrl_code" });
				throw new BusinessException(msg);
			}
		}
		//税前数量/税后数量
		if (currentRow.exists("tn_qty")) {
			BigDecimal tnQty = currentRow.getNumeric("tn_qty");
			currentRow.setNumeric("nn_qty", tnQty);
			currentRow.setNumeric("nn_qty_s", tnQty);
			currentRow.setNumeric("tn_qty_s", tnQty);
		}
		//主要物料为空时取物料代码
		if (currentRow.existsAndIsEmpty("main_code")) {
			currentRow.setString("main_code", DataRowUtils.getStringOrOld(currentRow, "mtrl_code"));
		}
	}


	/**
	 * The header's ptm_oppt controls which option fields may be filled. A value of 0 rejects every
	 * option row that is not a delete. A value of 3 rejects lotno, and 1 rejects sku_code. For
	 * example, a row with ptm_oppt 1, a lotno and mg_type 1 passes the lot checks, but fails with
	 * wms.msg.0459 if it also carries a sku_code.
	 */
	private void checkBeforeUpdateRowForBsMnOpts(UpdateRowEventObject event) {
		if ("delete".equals(event.getUpdateType()))
			return;
		DataRow currentRow = event.getCurrentRow();
		DataRow parentRow = event.getParentRow();
		String mnCode = DataRowUtils.getStringOrOld(parentRow, "pmn_code");
		String mtrlCode = DataRowUtils.getStringOrOld(currentRow, "mtrl_code");
		int ptmOppt = DataRowUtils.getIntOrOld(parentRow, "ptm_oppt");
		if (0 == ptmOppt) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0456", mnCode));
		} else if (currentRow.existsAndNotEmpty("lotno")) {
			if (3 == ptmOppt) {//单据ptm_oppt=3 不允许填写
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0459", mnCode));
			} else {
				// Even when the header allows lot numbers, a material whose mg_type is 2 may not
				// carry one. mg_type falls back to the old row value.
				int mgType = DataRowUtils.getIntOrOld(currentRow, "mg_type");
				if (2 == mgType) {
					String errorMsg = messageHelper.getAsFormat("common.column.stat.not.opt",
							messageHelper.getColumn("mtrl_code"), mtrlCode, messageHelper.getColumn("mg_type"), columnMapHelper.getColumnValueName("mg_type", mgType));
					throw new BusinessException(errorMsg);
				}
			}
		}
		if (currentRow.existsAndNotEmpty("sku_code")) {
			if (1 == ptmOppt) {//单据ptm_oppt=1 不允许填写
				throw new BusinessException(messageHelper.getAsFormat("wms.msg.0459", mnCode));
			}
			// A sku_code is also rejected for a material whose is_use_sku is n. A null or any
			// other value passes this test.
			String isUseSku = DataRowUtils.getStringOrOld(currentRow, "is_use_sku");
			if ("n".equals(isUseSku)) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0803", mtrlCode));
			}
		}
	}
}
