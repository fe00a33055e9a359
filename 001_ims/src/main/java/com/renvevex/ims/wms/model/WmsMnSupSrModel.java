/*
 * Defines the data model for a warehouse notice bill: one header row in wms_mn, fixed to a single
 * pmn_type, plus detail lines (bs_mn_mtrl), variant lines (bs_mn_opts), lpn lines (bs_mn_lpn), an
 * unapply log and attachments. The constructor sets up the header query, default values and
 * validation rules, then attaches each sub-model. The submit, confirm, unsubmit and close-document
 * operations hand off to inherited internal methods. Their row-level hooks stamp pmn_type and
 * forward to WmsMnBillCommonService. beforeUpdateRow routes each save event to the header or
 * detail checks by comparing the event's model, and afterUpdateRow runs post-save checks for
 * header inserts and updates.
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

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 客供料退货通知单
 *
 */

@DataModel(value="wms/wmsMnSupSr",supportAtt=true)
public class WmsMnSupSrModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation, CloseDocOperation {

    /**
     * Type discriminator shared by the header where clause, the header defaults and every row
     * hook, so these rows stay separate from other wms_mn rows of other types.
     */
    private static final int PMN_TYPE = 4;

    /**
     * Read only by the detail-line check, to decide whether bonded control applies.
     */
    @Autowired
    private WmsStrategyService wmsStrategyService;
    /**
     * Shared bill logic used by the workflow hooks, the import hook and both update-row events.
     */
    @Autowired
    private WmsMnBillCommonService wmsMnBillCommonService;

    public WmsMnSupSrModel() {
        setModelCode("wms_mn_sup_sr");
        // The model code and the table differ. Queries and saves run against the shared wms_mn
        // table, and the base select keeps only rows whose pmn_type equals PMN_TYPE.
        setTableName("wms_mn");
        // 关键信息
        setBaseSelectSql(
            "select wms_mn.* \n" +
            ",bs_sup.sup_name \n" +
            ",ims_dept.dept_name \n" +
            ",ims_org.org_name \n" +
            ",post_user.user_name post_name \n" +
            ",audit_user.user_name audit_name \n" +
            ",close_user.user_name close_name \n" +
            ",vi_created_name.created_name \n" +
            ",vi_updated_name.updated_name \n" +
            "from wms_mn \n" +
            "left join bs_sup on bs_sup.sup_code = wms_mn.sup_code \n"+
            "left join ims_dept on ims_dept.org_code=wms_mn.org_code and ims_dept.dept_code=wms_mn.dept_code \n" +
            "left join ims_org on wms_mn.org_code = ims_org.org_code \n" +
            "left join vi_created_name on wms_mn.created_by=vi_created_name.user_code \n" +
            "left join vi_updated_name on wms_mn.updated_by=vi_updated_name.user_code \n" +
            "left join ims_user post_user on wms_mn.post_by=post_user.user_code \n" +
            "left join ims_user audit_user on wms_mn.audit_by=audit_user.user_code \n" +
            "left join ims_user close_user on wms_mn.close_by=close_user.user_code \n" +
            "where pmn_type = " + PMN_TYPE + " \n"+
            "$@and exists ( \n" +
            "select 1 from bs_mn_mtrl a where a.org_code = wms_mn.org_code and a.mn_code =wms_mn.pmn_code \n" +
            "$[a.mtrl_code=mtrl_code])# \n" +
            "$@and exists ( \n" +
            "select 1 from bs_mn_lpn b where b.org_code = wms_mn.org_code and b.mn_code =wms_mn.pmn_code \n" +
            "$[b.lpn=lpn])# \n"
        );
        // 默认值
        setDefaultValueProvider(values -> {
            // pmn_type is defaulted to PMN_TYPE so a newly created header matches the base
            // select's filter and is visible again after save.
            values.setInt("pmn_type", PMN_TYPE);
            values.setInt("pmn_mp_stat", 0);
            values.setInt("ptm_oppt", 0);
            values.setInt("fl_rule", 3);
            // The bonded check on detail lines reads this header value. Any value other than "y",
            // including this default "n", selects the non-bonded rule.
            values.setString("is_bonded", "n");
            values.setInt("pmn_audit_stat", 0);
            values.setInt("rcv_type", 0);
            values.setInt("rcv_stat", 0);
            values.setInt("mo_omtrl_type", 0);
            values.setInt("pmn_io_type", 1);
            values.setString("is_out_qc", "n");
            values.setInt("pmn_src_type", 1);
        });
        // 校验
        addVerificationRule(new UpdateRelationVerificationRule("org_code","ims_org", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("dept_code","ims_dept", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("sup_code","bs_sup", CoreUtils.bitOr(9L)));
        // pmn_code is generated automatically. The detail, variant and lpn queries bind it as
        // :pmn_code, so their rows are tied to this header by it.
        setAutoCodeColumns(new String[] {"pmn_code"});
        setUpdateWhereColumns(new String[] {"ptm_oppt","is_bonded"});
        // Adds the attachment sub-model, matching supportAtt=true on the annotation.
        add(new ImsAttsDataModel());

        // 明细
        SubDataModel bsMnMtrlModel = new SubDataModel("bs_mn_mtrl");
        // select
        bsMnMtrlModel.setBaseSelectSql(
            "with temp_mtrl_stock as ( \n" +
            "select org_code,mtrl_code,sum(lpn_qty) stock_qty from bs_lpn_stock \n" +
            "where org_code =:org_code \n" +
            "and lpn_qty >0 and loc_stat =1 \n" +
            "and qlty_stat <> 1 and is_scrap='n'\n" +
            "and exists ( \n" +
            "select 1 from bs_mn_mtrl \n" +
            "where bs_mn_mtrl.org_code=:org_code and bs_mn_mtrl.mn_code = :pmn_code \n" +
            "and bs_mn_mtrl.mtrl_code=bs_lpn_stock.mtrl_code ) \n" +
            "group by org_code,mtrl_code ) \n" +
            "select a.* \n"+
            ",b.mtrl_name,b.mtrl_desc,b.mtrl_spcl,b.munit,b.mtrl_lev,b.mg_type,b.is_use_sku \n" +
            ",case when t.stock_qty is null then 0 else t.stock_qty end stock_qty \n" +
            ",ims_org.org_name ,vi_created_name.created_name \n" +
            ",vi_updated_name.updated_name \n" +
            " from bs_mn_mtrl a  left join bs_mtrl b on a.org_code = b.org_code and a.mtrl_code = b.mtrl_code \n" +
            " left join temp_mtrl_stock t on a.org_code=t.org_code and a.mtrl_code=t.mtrl_code \n" +
            " left join ims_org on a.org_code = ims_org.org_code \n" +
            " left join vi_created_name on a.created_by=vi_created_name.user_code \n" +
            " left join vi_updated_name on a.updated_by=vi_updated_name.user_code \n" +
            " where a.org_code=:org_code and a.mn_code=:pmn_code \n"
        );
        // Lines are numbered by seq starting at 1. The duplicate-material check excludes the
        // line's own seq, and variant rows join back to lines on seq. In the select above,
        // stock_qty sums positive lpn_qty per material from bs_lpn_stock, keeping only rows with
        // loc_stat 1, qlty_stat not 1 and is_scrap 'n', and shows 0 when no such stock exists.
        bsMnMtrlModel.setAutoIncColumnCode("seq");
        bsMnMtrlModel.setAutoIncBaseNum(1);
        bsMnMtrlModel.setUpdateWhereColumns(new String[] {"mtrl_code"});
        // 默认值
        bsMnMtrlModel.setDefaultValueProvider(values -> {
            // main_code is not defaulted here. The detail check copies mtrl_code into it when the
            // column is present but empty.
            values.setString("not_merge","n");
            values.setInt("mn_src_type",1);
            values.setString("is_main","y");
        });
        // 校验
        bsMnMtrlModel.addVerificationRule(new UpdateNumberVerificationRule("tn_qty", 65537L,
            BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
        // 物料是否国保控制、物料是否启用变体应用
        bsMnMtrlModel.addVerificationRule(new UpdateRelationVerificationRule("mtrl_code","vi_wms_mtrl",
                CoreUtils.bitOr(9L), new String[] {"mtrl_name", "mtrl_desc", "mtrl_spcl", "munit","is_bonded", "is_use_sku"}));

        // The mtrl_code rule also lists columns to take from vi_wms_mtrl (names, unit, is_bonded,
        // is_use_sku). The variant check later reads is_use_sku and mg_type from the row.
        add(bsMnMtrlModel);

        // 子明细（变体）
        SubDataModel bsMnOptsModel = new SubDataModel("bs_mn_opts");
        // select
        bsMnOptsModel.setBaseSelectSql(
            "select bs_mn_opts.* ,\n"+
            "bs_mtrl.mtrl_desc,bs_mtrl.mtrl_name,bs_mtrl.is_led,bs_mtrl.mg_type,bs_mtrl.is_use_sku, \n"+
            "bs_mtrl_sku_hd.sku_name, \n"+
            "vi_created_name.created_name,\n"+
            "vi_updated_name.updated_name\n"+
            "from bs_mn_opts \n" +
            "left join ims_org on bs_mn_opts.org_code = ims_org.org_code \n" +
            "inner join bs_mn_mtrl on bs_mn_mtrl.org_code = bs_mn_opts.org_code \n" +
            "and bs_mn_opts.mn_code = bs_mn_mtrl.mn_code and bs_mn_opts.seq = bs_mn_mtrl.seq \n" +
            "left join bs_mtrl on bs_mtrl.mtrl_code = bs_mn_opts.mtrl_code and bs_mtrl.org_code = bs_mn_opts.org_code \n"+
            "left join bs_mtrl_sku_hd on bs_mn_opts.org_code = bs_mtrl_sku_hd.org_code \n"+
            "and bs_mn_opts.mtrl_code=bs_mtrl_sku_hd.mtrl_code and bs_mn_opts.sku_code=bs_mtrl_sku_hd.sku_code \n"+
            "left join vi_created_name on bs_mn_opts.created_by=vi_created_name.user_code \n" +
            "left join vi_updated_name on bs_mn_opts.updated_by=vi_updated_name.user_code \n" +
            "where bs_mn_opts.org_code=:org_code and bs_mn_opts.mn_code=:pmn_code \n"
        );
        // Variant rows are numbered by sub_seq starting at 1. Their select inner-joins bs_mn_mtrl
        // on org_code, mn_code and seq, so a variant loads only while its detail line exists.
        bsMnOptsModel.setAutoIncColumnCode("sub_seq");
        bsMnOptsModel.setAutoIncBaseNum(1);
        // sku_code is checked against bs_mtrl_sku_hd with its own flag value, unlike the 9L used
        // elsewhere.
        bsMnOptsModel.addVerificationRule(new UpdateRelationVerificationRule("sku_code","bs_mtrl_sku_hd",
            CoreUtils.bitOr(32777L)));
        // Same range as tn_qty on detail lines: from zero up to DbConstants.QTY_MAX_VALUE.
        bsMnOptsModel.addVerificationRule(new UpdateNumberVerificationRule("sku_mn_qty", 65537L,
            BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
        bsMnOptsModel.setUpdateWhereColumns(new String[] {"mtrl_code","mg_type","is_use_sku"});
        add(bsMnOptsModel);

        // lpn子明细
        SubDataModel bsMnLpnModel = new SubDataModel("bs_mn_lpn");
        // select
        bsMnLpnModel.setBaseSelectSql(
            "select bs_mn_lpn.* \n" +
            ",bs_mn_lpn_qc.out_qc_stat,bs_mn_lpn_qc.out_qc_by,out_qc_user.user_name \n" +
            ",bs_mn_lpn_qc.out_qc_code,bs_mn_lpn_qc.is_online_chk,bs_mn_lpn_qc.online_chk_qty \n" +
            ",bs_mn_lpn_qc.online_chk_qlty,bs_mn_lpn_qc.online_bad_reason,bs_mn_lpn_qc.online_chk_by \n" +
            ",bs_mn_lpn_qc.online_chk_date,bs_mn_lpn_qc.in_qc_code,bs_mn_lpn_qc.in_qc_stat \n" +
            ",bs_mn_lpn_qc.in_qc_by,bs_mn_lpn_qc.in_qc_date,bs_mn_lpn_qc.out_qc_date \n" +
            ",bs_mtrl.mtrl_name ,bs_mtrl.mtrl_desc ,bs_store.store_name out_store_name \n" +
            ",cast (bs_mn_lpn.lpn_init_qty-bs_mn_lpn.bk_qty as numeric(20,6)) lpn_qty \n" +
            ",bs_mtrl_sku_hd.sku_name \n" +
            ",mn_out_user.user_name mn_out_name \n" +
            ",rcv_user.user_name rcv_name \n" +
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
            "left join ims_user rcv_user on rcv_user.user_code = bs_mn_lpn.rcv_by \n" +
            "left join bs_mtrl_sku_hd on bs_mn_lpn.org_code = bs_mtrl_sku_hd.org_code and bs_mn_lpn.mtrl_code = bs_mtrl_sku_hd.mtrl_code and bs_mn_lpn.sku_code =bs_mtrl_sku_hd.sku_code \n"+
            "where bs_mn_lpn.org_code =:org_code and bs_mn_lpn.mn_code =:pmn_code \n"
        );
        // The lpn sub-model has no defaults or rules here. Its lpn_qty is derived in the query as
        // lpn_init_qty minus bk_qty, cast to numeric(20,6): for example 10 - 3 gives 7.000000.
        add(bsMnLpnModel);

        // 撤回日志
        SubDataModel unapplyLogModel =  new SubDataModel("bs_unapply_log");
        // select
        unapplyLogModel.setBaseSelectSql(
            "select bs_unapply_log.*, \n" +
            "vi_updated_name.updated_name \n" +
            "from bs_unapply_log \n" +
            "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code \n" +
            "where bs_unapply_log.unapply_global_id =:global_id \n"
        );
        // The log is keyed by :global_id rather than :pmn_code, and the newest entry (highest
        // unapplylog_inc) is listed first.
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        add(unapplyLogModel);
    }

    /**
     * Each public operation only calls the matching inherited internal method. This model adds no
     * extra logic at this level.
     */
    @Override
    public DataRow closeDoc(Params params) {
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
     * pmn_type is written into the caller's params before forwarding, so the common service always
     * receives this model's type. The params object is changed as a side effect. The other three
     * hooks below follow the same pattern.
     */
    @Override
    protected void submitRow(DataRow params, DataRow dataRow) {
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
     * Runs only when both step is "import" and virtual_import is "y". For example, step "check" or
     * virtual_import "n" returns at once with the result unchanged.
     */
    protected void afterImport(DataRow importParams, DataRow result) {
        if(!"import".equals(importParams.getString("step")) || !"y".equals(importParams.getString("virtual_import"))) {
            return;
        }
        String importModeCode = importParams.getString("model_code");
        // 导入通知单明细
        if("bs_mn_mtrl".equals(importModeCode)){
            // The bonded check runs only for detail-line imports. Other imported model codes go
            // straight to rebuilding the result.
            wmsMnBillCommonService.checkAfterImportBsMnMtrlBonded(importParams, result);
        }
        // Reached for every model code once the step and virtual_import checks pass.
        importHelper.rebuildResult(importParams, result);
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // Header events get the header checks with PMN_TYPE. Every other model's events, including
        // attachments and the unapply log, get their key codes set from the header. The three
        // model-specific checks below then run in addition.
        if (event.getModel() == this) {
            // 通知单
            // 信息校验
            wmsMnBillCommonService.checkBeforeUpdateRowForWmsMn(event, PMN_TYPE);
        } else {
            // 子表
            wmsMnBillCommonService.setSubModelKeyCode(event);
        }
        if (event.getModel() == getModel("bs_mn_mtrl")) {
            // 通知单明细
            checkBeforeUpdateRowForBsMnMtrl(event);
        }
        if(event.getModel() == getModel("bs_mn_opts")) {
            // 通知单变体
            checkBeforeUpdateRowForBsMnOpts(event);
        }
        // lpn row events are flagged applied through setApplied(true). No field checks run for
        // them here.
        if (event.getModel() == getModel("bs_mn_lpn")) {
            // 批次
            event.setApplied(true);
        }
    }

    @Override
    protected void afterUpdateRow(UpdateRowEventObject event) {
        DataRow currentRow = event.getCurrentRow();
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        // Deletes and sub-model events skip the post-save checks. Only header inserts and updates
        // reach them.
        if(event.getModel() == this && (isInsert || isUpdate)){
            //检查
            DataRow checkParams = DataRowImpl.create();
            // The checks expect the bill code under mn_code, so the header's pmn_code is copied
            // under that name.
            checkParams.setString("mn_code", DataRowUtils.getStringOrOld(currentRow,"pmn_code"));
            BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams, currentRow,
                new String[] {"org_code", "is_bonded","ptm_oppt"});
            // Both checks run after the header is saved, using the header's org_code, is_bonded
            // and ptm_oppt, so the existing detail and variant lines are checked against the
            // header as saved.
            wmsMnBillCommonService.checkBsMnMtrlForAfterSave(checkParams);
            wmsMnBillCommonService.checkBsMnMtrlOptsForAfterSave(checkParams);
        }
    }

    /**
     * 明细物料
     */
    private void checkBeforeUpdateRowForBsMnMtrl(UpdateRowEventObject event) {
        DataRow currentRow = event.getCurrentRow();
        DataRow parentRow = event.getParentRow();
        // Deleted lines skip all checks, including the duplicate check and the quantity copy.
        if("delete".equals(event.getUpdateType())) {
            return;
        }
        // 仓库物料校验铺助参数
        DataRow checkMtrlParams = DataRowImpl.create();
        // org_code, mn_code, seq and mtrl_code are gathered into one params row. That row feeds
        // both the strategy lookups and the duplicate query's named parameters.
        BsUtils.setColumnCodeAndValueFromRowOrOld(checkMtrlParams, currentRow,
                new String[] {"org_code", "mn_code", "seq", "mtrl_code"});

        //检查物料:相关策略是适用，国保管控则物料必须国保，非国保管控则物料必须非国保
        int bsp035 = wmsStrategyService.getBsPrmBondedControlTypeStrategy(checkMtrlParams);
        // The bonded check applies only when bsp132 is 1 and bsp035 is 2. For example, bsp132 1
        // with bsp035 1 skips it entirely.
        int bsp132 = wmsStrategyService.getBsPrmBondedMtrlOutModelStrategy(checkMtrlParams);
        if (1 == bsp132 && 2 == bsp035) {
            String mainIsBonded = DataRowUtils.getStringOrOld(parentRow, "is_bonded");
            long checkType;
            // The header's is_bonded decides the rule for every line of the bill. "y" selects flag
            // 2049; anything else selects 4097.
            if ("y".equals(mainIsBonded)) {
                // 必须国保
                checkType = 2049L;
            } else {
                // 不能是国保
                checkType = 4097L;
            }
            checkHelper.checkData("vi_wms_mtrl", checkMtrlParams, checkType);
        }

        // The check runs only when mtrl_code is in the saved row and not empty, so an update that
        // leaves mtrl_code untouched is not re-checked. Excluding the row's own seq lets a line
        // keep its material. For example, if seq 1 holds material A, saving seq 2 with A throws,
        // while re-saving seq 1 with A passes.
        if(currentRow.existsAndNotEmpty("mtrl_code")) {
            // 不允许重复
            String querySql = " select 1 from bs_mn_mtrl where org_code =:org_code and mn_code =:mn_code and mtrl_code =:mtrl_code and seq <>:seq \n";
            if(masterDaoHelper.hasData(querySql, checkMtrlParams)){
                String msg = checkHelper.getColumnExistsMsg(checkMtrlParams,new String[] {"mtrl_code"});
                throw new BusinessException(msg);
            }
        }

        // 同步数量
        if(currentRow.exists("tn_qty")){
            BigDecimal tnQty = currentRow.getNumeric("tn_qty");
            currentRow.setNumeric("nn_qty", tnQty);
            currentRow.setNumeric("nn_qty_s", tnQty);
            currentRow.setNumeric("tn_qty_s", tnQty);
        }
        // Only a present but empty main_code is filled. A non-empty value, or an absent column, is
        // left alone.
        if(currentRow.existsAndIsEmpty("main_code")) {
            currentRow.setString("main_code", DataRowUtils.getStringOrOld(currentRow, "mtrl_code"));
        }
    }

    /**
     * 变体
     */
    private void checkBeforeUpdateRowForBsMnOpts(UpdateRowEventObject event) {
        // Deleted variants skip every check, so they can be removed whatever the header's ptm_oppt
        // is.
        if("delete".equals(event.getUpdateType())){
            return;
        }
        DataRow currentRow = event.getCurrentRow();
        DataRow parentRow = event.getParentRow();
        // mnCode and mtrlCode are used only to fill in the error messages.
        String mnCode = DataRowUtils.getStringOrOld(parentRow, "pmn_code");
        String mtrlCode = DataRowUtils.getStringOrOld(currentRow, "mtrl_code");
        int ptmOppt = DataRowUtils.getIntOrOld(parentRow,"ptm_oppt");
        // The header's ptm_oppt must be set before any variant is saved. The header default of 0
        // therefore rejects every variant insert or update until it is changed.
        if(0 == ptmOppt) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0456",new Object[]{mnCode}));
        }
        if(currentRow.existsAndNotEmpty("lotno")){
           //指定启用批号，不收货
           if(3 == ptmOppt) {
               throw new BusinessException(messageHelper.getAsFormat("wms.msg.0459",new Object[]{mnCode}));
           }
           // A lotno is refused when ptm_oppt is 3, or when the line's mg_type is 2, regardless of
           // the other value.
           int mgType = DataRowUtils.getIntOrOld(currentRow,"mg_type");
           // 不启用批次管理
           if (2 == mgType) {
               String errorMsg = messageHelper.getAsFormat("common.column.stat.not.opt",new Object[]{messageHelper.getColumn("mtrl_code"),mtrlCode,
                       messageHelper.getColumn("mg_type"), columnMapHelper.getColumnValueName("mg_type", mgType)});
               throw new BusinessException(errorMsg);
           }
       }

       // A sku_code is refused when ptm_oppt is 1, reusing message wms.msg.0459, or when
       // is_use_sku is "n". For example, ptm_oppt 2 with lotno set, mg_type 1, sku_code set and
       // is_use_sku "y" passes every check.
       if(currentRow.existsAndNotEmpty("sku_code")){
           if(1 == ptmOppt) {
               throw new BusinessException(messageHelper.getAsFormat("wms.msg.0459",new Object[]{mnCode}));
           }
           if("n".equals(DataRowUtils.getStringOrOld(currentRow, "is_use_sku"))){
               throw new BusinessException(messageHelper.getAsFormat("bs.msg.0803",new Object[]{mtrlCode}));
           }
       }
    }

}
