/*
 * Configures the bill model for scrap-stock transfer bills: rows of wms_mn with pmn_type 3, plus
 * child models for material lines, option details, LPN lines and an unapply log. The constructor
 * sets the master query, defaults and validation rules, then registers the sub-models. Submit,
 * unsubmit, confirm and close each go through the inherited internal* methods. The *Row hooks
 * stamp PMN_TYPE into params and hand the row to WmsMnBillCommonService. Row edits pass through
 * beforeUpdateRow, which picks a check by the event's model. After a master insert or update,
 * afterUpdateRow re-checks the material and option lines against the saved header.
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
 * Registers the model under "wms/wmsMnBad" with attachment support. This pairs with the
 * ImsAttsDataModel that the constructor adds as a child.
 */
@DataModel(value = "wms/wmsMnBad", supportAtt = true)
public class WmsMnBadModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation,
        CloseDocOperation {

    /**
     * 废品库存移库单类型
     */
    private static final int PMN_TYPE = 3;

    /**
     * Used only in checkBeforeUpdateRowForBsMnMtrl to read two strategy values. It is
     * field-injected, so it is not available inside the constructor, which does not touch it.
     */
    @Autowired
    private WmsStrategyService wmsStrategyService;

    /**
     * Receives every workflow row hook, the import bonded check and the post-save line checks. The
     * bill-type rules live there, not in this class.
     */
    @Autowired
    private WmsMnBillCommonService wmsMnBillCommonService;

    /**
     * Master settings come first. Then the children are added in this order: attachments,
     * bs_mn_mtrl, bs_mn_opts, bs_mn_lpn, bs_unapply_log. beforeUpdateRow looks three of them up
     * again by the same strings.
     */
    public WmsMnBadModel() {

        super();

        // The model code differs from the table name. The model reads and writes wms_mn, but the
        // where clause below limits it to rows of type PMN_TYPE.
        setModelCode("wms_mn_bad");
        setTableName("wms_mn");

        StringBuilder querySqlBuilder = new StringBuilder();
        querySqlBuilder.append("select wms_mn.* \n");
        querySqlBuilder.append(",ims_dept.dept_name \n");
        querySqlBuilder.append(",ims_org.org_name \n");
        querySqlBuilder.append(",post_user.user_name post_name \n");
        querySqlBuilder.append(",audit_user.user_name audit_name \n");
        querySqlBuilder.append(",close_user.user_name close_name \n");
        querySqlBuilder.append(",vi_created_name.created_name \n");
        querySqlBuilder.append(",vi_updated_name.updated_name \n");
        querySqlBuilder.append("from wms_mn \n");
        querySqlBuilder.append("left join ims_dept on ims_dept.org_code=wms_mn.org_code and ims_dept.dept_code=wms_mn.dept_code \n");
        querySqlBuilder.append("left join ims_org on wms_mn.org_code = ims_org.org_code \n");
        querySqlBuilder.append("left join vi_created_name on wms_mn.created_by=vi_created_name.user_code \n");
        querySqlBuilder.append("left join vi_updated_name on wms_mn.updated_by=vi_updated_name.user_code \n");
        querySqlBuilder.append("left join ims_user post_user on wms_mn.post_by=post_user.user_code \n");
        querySqlBuilder.append("left join ims_user audit_user on wms_mn.audit_by=audit_user.user_code \n");
        querySqlBuilder.append("left join ims_user close_user on wms_mn.close_by=close_user.user_code \n");
        // PMN_TYPE is a constant int, so it is concatenated straight into the SQL. Each exists
        // block links a bs_mn_mtrl or bs_mn_lpn row to the bill through org_code and mn_code =
        // pmn_code, with the bracketed part comparing a.mtrl_code or b.lpn.
        querySqlBuilder.append("where pmn_type = " + PMN_TYPE + " \n");
        querySqlBuilder.append("$@and exists ( \n");
        querySqlBuilder.append("select 1 from bs_mn_mtrl a where a.org_code = wms_mn.org_code and a.mn_code =wms_mn.pmn_code \n");
        querySqlBuilder.append("$[a.mtrl_code=mtrl_code])# \n");
        querySqlBuilder.append("$@and exists ( \n");
        querySqlBuilder.append("select 1 from bs_mn_lpn b where b.org_code = wms_mn.org_code and b.mn_code =wms_mn.pmn_code \n");
        querySqlBuilder.append("$[b.lpn=lpn])# \n");
        setBaseSelectSql(querySqlBuilder.toString());

        // Defaults for a new master row. pmn_type is set to PMN_TYPE so that an inserted bill
        // matches the query filter above and shows up again after saving.
        setDefaultValueProvider(defaultValue -> {
            defaultValue.setInt("pmn_type", PMN_TYPE);
            /*投料状态*/
            defaultValue.setInt("pmn_mp_stat", 0);
            /*投料方式*/
            defaultValue.setInt("ptm_oppt", 0);
            /*默认废品*/
            defaultValue.setInt("fl_rule", 3);
            // New bills start as not bonded. checkBeforeUpdateRowForBsMnMtrl reads this parent
            // value, so material lines use check type 4097L until the header is changed to "y".
            defaultValue.setString("is_bonded", "n");
            /*默认审核状态未处理*/
            defaultValue.setInt("pmn_audit_stat", 0);
            /*默认送货方式自提*/
            defaultValue.setInt("rcv_type", 0);
            defaultValue.setInt("rcv_stat", 0);
            defaultValue.setInt("mo_omtrl_type", 0);
            defaultValue.setInt("pmn_io_type", 1);
            defaultValue.setString("is_out_qc", "n");
            defaultValue.setInt("pmn_src_type", 1);
        });

        /*机构检查*/
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));

        /*部门检查*/
        addVerificationRule(new UpdateRelationVerificationRule("dept_code", "ims_dept", CoreUtils.bitOr(9L)));
        /*移库单自动生成编号*/
        setAutoCodeColumns(new String[]{"pmn_code"});

        /*需要更新的字段*/
        setUpdateWhereColumns(new String[]{"ptm_oppt", "is_bonded"});

        /*添加附件的关联*/
        add(new ImsAttsDataModel());
        // The material-line child is keyed to the bill through :org_code and :pmn_code. Its seq is
        // what option rows join on.
        SubDataModel bsMnMtrlModel = new SubDataModel("bs_mn_mtrl");
        StringBuilder bsMnMtrlModelQuerySqlBuilder = new StringBuilder();
        // temp_mtrl_stock sums lpn_qty per material for this organisation. It counts only stock
        // rows with lpn_qty > 0, loc_stat 1, qlty_stat 3 and is_scrap 'n', and only for materials
        // already on this bill. For example, two matching stock rows of 5 and 7 for one material
        // give stock_qty 12.
        bsMnMtrlModelQuerySqlBuilder.append("with temp_mtrl_stock as ( \n");
        bsMnMtrlModelQuerySqlBuilder.append("select org_code,mtrl_code,sum(lpn_qty) stock_qty from bs_lpn_stock \n");
        bsMnMtrlModelQuerySqlBuilder.append("where org_code =:org_code \n");
        bsMnMtrlModelQuerySqlBuilder.append("and lpn_qty >0 and loc_stat =1 \n");
        bsMnMtrlModelQuerySqlBuilder.append("and qlty_stat = 3 and is_scrap='n'\n");
        bsMnMtrlModelQuerySqlBuilder.append("and exists ( \n");
        bsMnMtrlModelQuerySqlBuilder.append("select 1 from bs_mn_mtrl \n");
        bsMnMtrlModelQuerySqlBuilder.append("where bs_mn_mtrl.org_code=:org_code and bs_mn_mtrl.mn_code = :pmn_code \n");
        bsMnMtrlModelQuerySqlBuilder.append("and bs_mn_mtrl.mtrl_code=bs_lpn_stock.mtrl_code ) \n");
        bsMnMtrlModelQuerySqlBuilder.append("group by org_code,mtrl_code ) \n");
        bsMnMtrlModelQuerySqlBuilder.append("select a.* \n");
        bsMnMtrlModelQuerySqlBuilder.append(",b.mtrl_name,b.mtrl_desc,b.mtrl_spcl,b.munit,b.mtrl_lev,b.mg_type,b.is_use_sku \n");
        // The CTE is left joined, so a material with no matching stock still appears. The case
        // expression turns its null sum into 0 rather than an empty value.
        bsMnMtrlModelQuerySqlBuilder.append(",case when t.stock_qty is null then 0 else t.stock_qty end stock_qty \n");
        bsMnMtrlModelQuerySqlBuilder.append(",ims_org.org_name ,vi_created_name.created_name \n");
        bsMnMtrlModelQuerySqlBuilder.append(",vi_updated_name.updated_name \n");
        bsMnMtrlModelQuerySqlBuilder.append(" from bs_mn_mtrl a ");

        bsMnMtrlModelQuerySqlBuilder.append(" left join bs_mtrl b on a.org_code = b.org_code and a.mtrl_code = b.mtrl_code \n");
        bsMnMtrlModelQuerySqlBuilder.append(" left join temp_mtrl_stock t on a.org_code=t.org_code and a.mtrl_code=t.mtrl_code \n");
        bsMnMtrlModelQuerySqlBuilder.append(" left join ims_org on a.org_code = ims_org.org_code \n");
        bsMnMtrlModelQuerySqlBuilder.append(" left join vi_created_name on a.created_by=vi_created_name.user_code \n");
        bsMnMtrlModelQuerySqlBuilder.append(" left join vi_updated_name on a.updated_by=vi_updated_name.user_code \n");
        bsMnMtrlModelQuerySqlBuilder.append(" where a.org_code=:org_code and a.mn_code=:pmn_code \n");
        bsMnMtrlModel.setBaseSelectSql(bsMnMtrlModelQuerySqlBuilder.toString());
        // seq numbers material lines from 1 within the bill. The bs_mn_opts join and the
        // duplicate-material check (seq <> :seq) both depend on it.
        bsMnMtrlModel.setAutoIncColumnCode("seq");
        bsMnMtrlModel.setAutoIncBaseNum(1);
        bsMnMtrlModel.setUpdateWhereColumns(new String[]{"mtrl_code"});
        // Defaults for a new material line. main_code is not set here;
        // checkBeforeUpdateRowForBsMnMtrl fills it from mtrl_code when it is empty.
        bsMnMtrlModel.setDefaultValueProvider(values -> {
            values.setString("not_merge", "n");
            values.setInt("mn_src_type", 1);
            values.setString("is_main", "y");
        });
        // Bounds tn_qty by BigDecimal.ZERO and DbConstants.QTY_MAX_VALUE. The accepted value is
        // then copied into nn_qty, nn_qty_s and tn_qty_s in checkBeforeUpdateRowForBsMnMtrl.
        bsMnMtrlModel.addVerificationRule(new UpdateNumberVerificationRule("tn_qty",
                65537L, BigDecimal.ZERO,
                DbConstants.QTY_MAX_VALUE));
        // Checks mtrl_code against vi_wms_mtrl with the listed columns. The same view is checked
        // again in checkBeforeUpdateRowForBsMnMtrl, with a bonded-dependent check type, when the
        // strategy pair matches.
        bsMnMtrlModel.addVerificationRule(new UpdateRelationVerificationRule("mtrl_code",
                "vi_wms_mtrl",
                CoreUtils.bitOr(9L),
                new String[]{"is_use_sku", "mtrl_name", "mtrl_desc", "mtrl_spcl", "munit", "is_bonded"}
        ));
        add(bsMnMtrlModel);
        // Option details join bs_mn_mtrl with an inner join on org_code, mn_code and seq. An
        // option row is therefore listed only while its parent material line exists.
        SubDataModel bsMnOptsModel = new SubDataModel("bs_mn_opts");
        StringBuilder querySqlBuilderBsMnOpts = new StringBuilder();
        querySqlBuilderBsMnOpts.append("select bs_mn_opts.* ,\n");
        querySqlBuilderBsMnOpts.append("bs_mtrl.mtrl_desc,bs_mtrl.mtrl_name,bs_mtrl.is_led,bs_mtrl.mg_type,bs_mtrl.is_use_sku, \n");
        querySqlBuilderBsMnOpts.append("bs_mtrl_sku_hd.sku_name, \n");
        querySqlBuilderBsMnOpts.append("vi_created_name.created_name,\n");
        querySqlBuilderBsMnOpts.append("vi_updated_name.updated_name\n");
        querySqlBuilderBsMnOpts.append("from bs_mn_opts \n");
        querySqlBuilderBsMnOpts.append("left join ims_org on bs_mn_opts.org_code = ims_org.org_code \n");
        querySqlBuilderBsMnOpts.append("inner join bs_mn_mtrl on bs_mn_mtrl.org_code = bs_mn_opts.org_code \n");
        querySqlBuilderBsMnOpts.append("and bs_mn_opts.mn_code = bs_mn_mtrl.mn_code and bs_mn_opts.seq = bs_mn_mtrl.seq \n");
        querySqlBuilderBsMnOpts.append("left join bs_mtrl on bs_mtrl.mtrl_code = bs_mn_opts.mtrl_code and bs_mtrl.org_code = bs_mn_opts.org_code \n");
        querySqlBuilderBsMnOpts.append("left join bs_mtrl_sku_hd on bs_mn_opts.org_code = bs_mtrl_sku_hd.org_code \n");
        querySqlBuilderBsMnOpts.append("and bs_mn_opts.mtrl_code=bs_mtrl_sku_hd.mtrl_code and bs_mn_opts.sku_code=bs_mtrl_sku_hd.sku_code \n");
        querySqlBuilderBsMnOpts.append("left join vi_created_name on bs_mn_opts.created_by=vi_created_name.user_code \n");
        querySqlBuilderBsMnOpts.append("left join vi_updated_name on bs_mn_opts.updated_by=vi_updated_name.user_code \n");
        querySqlBuilderBsMnOpts.append("where bs_mn_opts.org_code=:org_code and bs_mn_opts.mn_code=:pmn_code \n");
        bsMnOptsModel.setBaseSelectSql(querySqlBuilderBsMnOpts.toString());
        // sub_seq numbers option rows from 1, alongside the seq they share with their material
        // line.
        bsMnOptsModel.setAutoIncColumnCode("sub_seq");
        bsMnOptsModel.setAutoIncBaseNum(1);
        /*检查sku_code和mtrl_code是否有对应关系*/
        bsMnOptsModel.addVerificationRule(new UpdateRelationVerificationRule("sku_code", "bs_mtrl_sku_hd",
                CoreUtils.bitOr(32777L)));
        // Bounds sku_mn_qty by zero and DbConstants.QTY_MAX_VALUE, the same range the rule above
        // applies to tn_qty.
        bsMnOptsModel.addVerificationRule(new UpdateNumberVerificationRule("sku_mn_qty",
                65537L, BigDecimal.ZERO,
                DbConstants.QTY_MAX_VALUE));
        // mtrl_code, mg_type and is_use_sku are the row values that
        // checkBeforeUpdateRowForBsMnOpts reads with the getXxxOrOld helpers.
        bsMnOptsModel.setUpdateWhereColumns(new String[]{"mtrl_code", "mg_type", "is_use_sku"});
        add(bsMnOptsModel);
        // The LPN child is read-only from the editor's side, because beforeUpdateRow marks its
        // edits as applied. Its query adds QC fields joined through mn_inc, plus material,
        // outbound store, SKU and user names.
        SubDataModel bsMnLpnModel = new SubDataModel("bs_mn_lpn");
        StringBuilder bsMnLpnModelQuerySqlBuilder = new StringBuilder();
        bsMnLpnModelQuerySqlBuilder.append("select bs_mn_lpn.* \n");
        bsMnLpnModelQuerySqlBuilder.append(",bs_mn_lpn_qc.out_qc_stat,bs_mn_lpn_qc.out_qc_by,out_qc_user.user_name \n");
        bsMnLpnModelQuerySqlBuilder.append(",bs_mn_lpn_qc.out_qc_code,bs_mn_lpn_qc.is_online_chk,bs_mn_lpn_qc.online_chk_qty \n");
        bsMnLpnModelQuerySqlBuilder.append(",bs_mn_lpn_qc.online_chk_qlty,bs_mn_lpn_qc.online_bad_reason,bs_mn_lpn_qc.online_chk_by \n");
        bsMnLpnModelQuerySqlBuilder.append(",bs_mn_lpn_qc.online_chk_date,bs_mn_lpn_qc.in_qc_code,bs_mn_lpn_qc.in_qc_stat \n");
        bsMnLpnModelQuerySqlBuilder.append(",bs_mn_lpn_qc.in_qc_by,bs_mn_lpn_qc.in_qc_date,bs_mn_lpn_qc.out_qc_date \n");
        bsMnLpnModelQuerySqlBuilder.append(",bs_mtrl.mtrl_name ,bs_mtrl.mtrl_desc ,bs_store.store_name out_store_name \n");
        // lpn_qty is derived rather than stored: lpn_init_qty minus bk_qty, cast to numeric(20,6).
        // For example, an initial 10 with 3 booked back shows 7.
        bsMnLpnModelQuerySqlBuilder.append(",cast (bs_mn_lpn.lpn_init_qty-bs_mn_lpn.bk_qty as numeric(20,6)) lpn_qty \n");
        bsMnLpnModelQuerySqlBuilder.append(",bs_mtrl_sku_hd.sku_name \n");
        bsMnLpnModelQuerySqlBuilder.append(",mn_out_user.user_name mn_out_name \n");
        bsMnLpnModelQuerySqlBuilder.append(",rcv_user.user_name rcv_name \n");
        bsMnLpnModelQuerySqlBuilder.append(",vi_created_name.created_name \n");
        bsMnLpnModelQuerySqlBuilder.append(",vi_updated_name.updated_name \n");
        bsMnLpnModelQuerySqlBuilder.append("from bs_mn_lpn \n");
        bsMnLpnModelQuerySqlBuilder.append("left join bs_mn_lpn_qc on bs_mn_lpn_qc.mn_inc = bs_mn_lpn.mn_inc \n");
        bsMnLpnModelQuerySqlBuilder.append("left join bs_mtrl on bs_mtrl.org_code =bs_mn_lpn.org_code and bs_mtrl.mtrl_code =bs_mn_lpn.mtrl_code \n");
        bsMnLpnModelQuerySqlBuilder.append("left join bs_store on bs_store.org_code = bs_mn_lpn.org_code and bs_store.store_code = bs_mn_lpn.out_store_code \n");
        bsMnLpnModelQuerySqlBuilder.append("left join vi_created_name on bs_mn_lpn.created_by = vi_created_name.user_code \n");
        bsMnLpnModelQuerySqlBuilder.append("left join vi_updated_name on bs_mn_lpn.updated_by = vi_updated_name.user_code \n");
        bsMnLpnModelQuerySqlBuilder.append("left join ims_user mn_out_user on mn_out_user.user_code = bs_mn_lpn.mn_out_by \n");
        bsMnLpnModelQuerySqlBuilder.append("left join ims_user out_qc_user on out_qc_user.user_code = bs_mn_lpn_qc.out_qc_by \n");
        bsMnLpnModelQuerySqlBuilder.append("left join ims_user rcv_user on rcv_user.user_code = bs_mn_lpn.rcv_by \n");
        bsMnLpnModelQuerySqlBuilder.append("left join bs_mtrl_sku_hd on bs_mn_lpn.org_code = bs_mtrl_sku_hd.org_code and bs_mn_lpn.mtrl_code = bs_mtrl_sku_hd.mtrl_code and bs_mn_lpn.sku_code =bs_mtrl_sku_hd.sku_code \n");
        bsMnLpnModelQuerySqlBuilder.append("where bs_mn_lpn.org_code =:org_code and bs_mn_lpn.mn_code =:pmn_code \n");
        bsMnLpnModel.setBaseSelectSql(bsMnLpnModelQuerySqlBuilder.toString());
        add(bsMnLpnModel);
        // The unapply log is keyed by :global_id rather than by pmn_code. With unapplylog_inc
        // desc, the newest entry comes first.
        SubDataModel bsUnapplyLogModel = new SubDataModel("bs_unapply_log");
        bsUnapplyLogModel.setBaseSelectSql("select bs_unapply_log.*, \nvi_updated_name.updated_name \n" +
                "from bs_unapply_log \n" +
                "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code \n" +
                "where bs_unapply_log.unapply_global_id =:global_id \n");
        bsUnapplyLogModel.setOrderBy("unapplylog_inc desc");
        add(bsUnapplyLogModel);
    }

    /**
     * All four public operations delegate straight to the inherited internal* method of the same
     * name. This class adds its own behaviour only through the *Row hooks below.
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

    protected void submitRow(DataRow params, DataRow dataRow) {
        params.setInt("pmn_type", PMN_TYPE);
        wmsMnBillCommonService.submitRow(params, dataRow);
    }

    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        // Same stamping as submitRow, so the shared confirm logic sees bill type 3.
        params.setInt("pmn_type", PMN_TYPE);
        wmsMnBillCommonService.confirmRow(params, dataRow);
    }

    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        // Same stamping before the shared unsubmit logic.
        params.setInt("pmn_type", PMN_TYPE);
        wmsMnBillCommonService.unSubmitRow(params, dataRow);
    }

    @Override
    protected void closeDocRow(DataRow params, DataRow dataRow) {
        // Same stamping before the shared close logic.
        params.setInt("pmn_type", PMN_TYPE);
        wmsMnBillCommonService.closeDocRow(params, dataRow);
    }

    /**
     * Acts only when step is "import" and virtual_import is "y". The literal-first equals calls
     * return false on a null value instead of throwing. rebuildResult runs for every sub-model
     * imported in that mode, not only bs_mn_mtrl.
     */
    protected void afterImport(DataRow importParams, DataRow result) {
        if ("import".equals(importParams.getString("step")) && "y".equals(importParams.getString("virtual_import"))) {
            String importModeCode = importParams.getString("model_code");
            if ("bs_mn_mtrl".equals(importModeCode)) {
                /*不参与质量检查*/
                importParams.setInt("qlty_stat", 3);
                // qlty_stat is placed in importParams just before the call, so the bonded check
                // receives it.
                wmsMnBillCommonService.checkAfterImportBsMnMtrlBonded(importParams, result);
            }
            /*导入结果重新生成返回行*/
            importHelper.rebuildResult(importParams, result);
        }
    }

    /**
     * Runs before each row write, with the event telling which model the row belongs to. Master
     * rows and sub-model rows take different paths, and each sub-model can then get its own extra
     * check.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        /*先检查主表行的相关字段*/
        if (event.getModel() == this) {
            // Master rows get the shared header check, with PMN_TYPE passed explicitly.
            wmsMnBillCommonService.checkBeforeUpdateRowForWmsMn(event, PMN_TYPE);
        } else {
            // Every child row, including attachments and LPN rows, first goes through
            // setSubModelKeyCode. The specific checks below run after it.
            wmsMnBillCommonService.setSubModelKeyCode(event);
        }
        // The comparisons are by identity against the registered sub-model. Each event matches at
        // most one of these three blocks, so at most one of them acts.
        if (event.getModel() == getModel("bs_mn_mtrl")) {
            checkBeforeUpdateRowForBsMnMtrl(event);
        }
        if (event.getModel() == getModel("bs_mn_opts")) {
            checkBeforeUpdateRowForBsMnOpts(event);
        }
        if (event.getModel() == getModel("bs_mn_lpn")) {
            /*目前禁止所有的更新操作，增删改的编辑都是内部使用的*/
            event.setApplied(true);
        }
    }

    /**
     * Deletes, and any change to a child row, skip this block. Only a master insert or update
     * triggers the line checks.
     */
    @Override
    protected void afterUpdateRow(UpdateRowEventObject event) {
        DataRow currentRow = event.getCurrentRow();
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        /*更新主档时,检查更新下拉框的修正后前端返回的数据*/
        if (event.getModel() == this && (isInsert || isUpdate)) {
            DataRow checkParams = DataRowImpl.create();
            // The header column pmn_code is placed under mn_code, the name the child tables use.
            // The row-or-old helpers keep values the user did not change. For example, switching
            // is_bonded from n to y re-checks existing lines using y together with the stored
            // org_code and ptm_oppt.
            checkParams.setString("mn_code", DataRowUtils.getStringOrOld(currentRow, "pmn_code"));
            BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams, currentRow, new String[]{"org_code", "is_bonded", "ptm_oppt"});
            wmsMnBillCommonService.checkBsMnMtrlForAfterSave(checkParams);
            wmsMnBillCommonService.checkBsMnMtrlOptsForAfterSave(checkParams);
        }
    }


    /**
     * 检查物料表的编辑数据
     */
    private void checkBeforeUpdateRowForBsMnMtrl(UpdateRowEventObject event) {
        // parentRow is the bill header, whose is_bonded decides the check type below.
        DataRow currentRow = event.getCurrentRow();
        DataRow parentRow = event.getParentRow();

        /*如果是插入或者更新，则根据物料和保税标识检查*/
        boolean isDelete = "delete".equals(event.getUpdateType());
        // Deletes return before every check, so removing a line never fails these rules.
        if (isDelete) {
            return;
        }
        DataRow checkMtrlParams = DataRowImpl.create();
        // Values fall back to old ones, so a partial update still carries org_code, mn_code, seq
        // and mtrl_code for the strategy lookups and the duplicate query.
        BsUtils.setColumnCodeAndValueFromRowOrOld(checkMtrlParams, currentRow, new String[]{"org_code", "mn_code",
                "seq", "mtrl_code"});
        /*检查物料的数据，根据策略检测保税标识*/
        int bsp035 = wmsStrategyService.getBsPrmBondedControlTypeStrategy(checkMtrlParams);
        int bsp132 = wmsStrategyService.getBsPrmBondedMtrlOutModelStrategy(checkMtrlParams);
        // The bonded check runs only when the first strategy returns 2 and the second returns 1.
        // checkType starts at 4097L and becomes 2049L only for a header whose is_bonded is "y";
        // for example, a header with "n" keeps 4097L.
        if (1 == bsp132 && 2 == bsp035) {
            /*如果主档是保税品，子档不能增加非保税品物料*/
            String mainIsBonded = DataRowUtils.getStringOrOld(parentRow, "is_bonded");
            long checkType = 4097L;
            if ("y".equals(mainIsBonded)) {
                checkType = 2049L;
            }
            checkHelper.checkData("vi_wms_mtrl", checkMtrlParams, checkType);
        }

        /*同一个单据中，不能存在相同的物料*/
        if (currentRow.existsAndNotEmpty("mtrl_code")) {
            // The query excludes the row's own seq, so re-saving a line does not match itself. If
            // seq 2 is given material M while seq 1 already holds M, the query finds seq 1 and the
            // save fails. The check runs only when mtrl_code is present and non-empty in the
            // current row.
            String querySql = " select 1 from bs_mn_mtrl where org_code =:org_code and mn_code =:mn_code and mtrl_code" +
                    " =:mtrl_code and seq <>:seq \n";
            if (masterDaoHelper.hasData(querySql, checkMtrlParams)) {
                String msg = checkHelper.getColumnExistsMsg(checkMtrlParams, new String[]{"mtrl_code"});
                throw new BusinessException(msg);
            }
        }
        /*tn_qty需要同步字段给nn_qty*/
        if (currentRow.exists("tn_qty")) {
            // The copy is done only when tn_qty is part of the incoming row. The three mirrored
            // columns follow tn_qty only when it is edited.
            BigDecimal tnQty = currentRow.getNumeric("tn_qty");
            currentRow.setNumeric("nn_qty", tnQty);
            currentRow.setNumeric("nn_qty_s", tnQty);
            currentRow.setNumeric("tn_qty_s", tnQty);
        }
        // main_code is filled only when the column is present and empty, taking mtrl_code from the
        // row or its old value. A non-empty main_code is left unchanged.
        if (currentRow.existsAndIsEmpty("main_code")) {
            currentRow.setString("main_code", DataRowUtils.getStringOrOld(currentRow, "mtrl_code"));
        }
    }

    /**
     * 仓库移库单的数据明细编辑的信息的检查
     */
    private void checkBeforeUpdateRowForBsMnOpts(UpdateRowEventObject event) {

        /*删除不检查*/
        if ("delete".equals(event.getUpdateType())) {
            return;
        }
        // Deletes have returned already, so from here on the row is an insert or update that needs
        // the header's ptm_oppt.
        DataRow currentRow = event.getCurrentRow();
        DataRow parentRow = event.getParentRow();
        String mnCode = DataRowUtils.getStringOrOld(parentRow, "pmn_code");
        String mtrlCode = DataRowUtils.getStringOrOld(currentRow, "mtrl_code");

        // Worked rules for ptm_oppt: 0 rejects any option row, 1 allows a lotno but not a
        // sku_code, and 3 allows a sku_code but not a lotno. Any other non-zero value, for example
        // 2, allows both, subject to the material checks.
        int ptmOppt = DataRowUtils.getIntOrOld(parentRow, "ptm_oppt");
        if (0 == ptmOppt) {
            /*请先选择投料方式*/
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0456", new Object[]{mnCode}));
        }
        /*输入lotno，投料方式必须会批次*/
        if (currentRow.existsAndNotEmpty("lotno")) {
            if (3 == ptmOppt) {
                /*输入单据: {0},投料方式不允许录入批次:{1}*/
                throw new BusinessException(messageHelper.getAsFormat("wms.msg" +
                        ".0459", new Object[]{mnCode}));
            }
            // Even when ptm_oppt allows a lotno, a material whose mg_type is 2 still rejects it.
            int mgType = DataRowUtils.getIntOrOld(currentRow, "mg_type");
            if (2 == mgType) {
                /*物料{0},不是批次管理，不允许输入批号:{1}*/
                String errorMsg = messageHelper.getAsFormat("common.column.stat.not.opt", new Object[]{messageHelper
                        .getColumn("mtrl_code"), mtrlCode,
                        messageHelper.getColumn("mg_type"), columnMapHelper.getColumnValueName("mg_type", mgType)});
                throw new BusinessException(errorMsg);
            }
        }
        /*输入sku_code，投料方式必须会目录*/
        if (currentRow.existsAndNotEmpty("sku_code")) {
            if (1 == ptmOppt) {
                /*输入单据: {0},投料方式不允许录入目录*/
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0459", new Object[]{mnCode}));
            }
            // Even when ptm_oppt allows a sku_code, it is rejected if is_use_sku, taken from the
            // row or its old value, is "n".
            if ("n".equals(DataRowUtils.getStringOrOld(currentRow, "is_use_sku"))) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg" +
                        ".0803", new Object[]{mtrlCode}));
            }
        }
    }

}
