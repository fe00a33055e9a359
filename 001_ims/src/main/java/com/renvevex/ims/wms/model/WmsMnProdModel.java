/*
 * Maps one kind of wms_mn document, the rows with pmn_type 1, to a master-detail web model. Its
 * children are store, material, option, LPN, attachment and unapply-log rows. The submit,
 * unsubmit, confirm and close actions pass through per-row hooks that stamp pmn_type into the
 * params and delegate to WmsMnBillCommonService. Before a write, beforeUpdateRow generates the
 * header code and copies it into child mn_code columns. After a header insert or update,
 * afterUpdateRow reloads the stored store, material and option rows and validates them. Those
 * checks share one checkParams row as a scratch map: store checks set is_bonded, material checks
 * set per-line quantities and group totals, and option checks read those quantities, so the call
 * order matters. afterImport runs the same material and store checks on virtual-import rows,
 * recording messages per row instead of throwing.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnBillCommonService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoCommonService;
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
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Registered under wms/wmsMnProd with attachment support. The four operation interfaces are served
 * by the inherited internal* methods, whose per-row hooks are overridden below.
 */
@DataModel(value = "wms/wmsMnProd", supportAtt = true)
public class WmsMnProdModel extends MasterDataModel
        implements SubmitOperation, UnSubmitOperation, ConfirmOperation, CloseDocOperation {
    /**
     * Set on every inserted header and on the params of each lifecycle hook. It equals the
     * pmn_type=1 filter in the base select, so headers created here are the ones this model lists.
     */
    private static final int PMN_TYPE = 1;
    @Autowired
    private BsService bsService;
    @Autowired
    private WmsStrategyService wmsStrategyService;
    @Autowired
    private BsLpnStockService bsLpnStockService;
    @Autowired
    private WmsMoCommonService wmsMoCommonService;
    @Autowired
    private WmsMnBillCommonService wmsMnBillCommonService;

    /**
     * Prefixes for the per-main_code nn_qty and tn_qty totals kept in checkParams. The collection
     * and check methods below write the same prefixes as literals, so editing these constants
     * alone does not change those keys.
     */
    private final String NN_QTY_KEY_PRE = "nn_qty_";
    private final String TN_QTY_KEY_PRE = "tn_qty_";

    /**
     * Configures everything in the constructor. Child models are registered with add, and their
     * select SQL binds :org_code and :pmn_code from the header row.
     */
    public WmsMnProdModel() {
        setModelCode("wms_mn_prod");
        setTableName("wms_mn");

        // Joins lookup names onto each header. Two users tables are aliased for the post, audit
        // and close users, and the store name is exposed as vm_store_name to match the
        // vm_store_code column. The two exists blocks inside the framework's $@ ... # markers
        // narrow headers by a mtrl_code or lpn found in their bs_mn_mtrl or bs_mn_lpn lines,
        // joined on mn_code = pmn_code.
        this.setBaseSelectSql("select wms_mn.* \n"
                + ",bs_phase.phase_name \n"
                + ",vi_bs_prod.prod_name,vi_bs_prod.prod_desc \n"
                + ",bs_cust.cust_name,bs_cust.fifo_rule,bs_cust.fifo_a,bs_cust.fifo_b,bs_cust.fifo_c \n"
                + ",bs_store.store_name vm_store_name \n"
                + ",ims_dept.dept_name \n"
                + ",post_user.user_name post_name \n"
                + ",audit_user.user_name audit_name \n"
                + ",close_user.user_name close_name  \n"
                + ",ims_org.org_name \n"
                + ",vi_created_name.created_name \n"
                + ",vi_updated_name.updated_name \n"
                + "from wms_mn\n"
                + "left join bs_phase on bs_phase.org_code=wms_mn.org_code and bs_phase.phase_code =wms_mn.phase_code\n"
                + "left join vi_bs_prod on vi_bs_prod.org_code=wms_mn.org_code and vi_bs_prod.prod_code=wms_mn.prod_code\n"
                + "left join bs_cust on bs_cust.cust_code =wms_mn.cust_code\n"
                + "left join bs_store on bs_store.org_code=wms_mn.org_code and bs_store.store_code=wms_mn.vm_store_code\n"
                + "left join ims_dept on ims_dept.org_code=wms_mn.org_code and ims_dept.dept_code=wms_mn.dept_code\n"
                + "left join ims_org on wms_mn.org_code = ims_org.org_code\n"
                + "left join vi_created_name on wms_mn.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on wms_mn.updated_by=vi_updated_name.user_code\n"
                + "left join ims_user post_user on wms_mn.post_by=post_user.user_code\n"
                + "left join ims_user audit_user on wms_mn.audit_by=audit_user.user_code\n"
                + "left join ims_user close_user on wms_mn.close_by=close_user.user_code\n"
                + "where pmn_type=1 \n"
                + "$@and exists ( \n"
                + "select 1 from bs_mn_mtrl a where a.org_code = wms_mn.org_code and a.mn_code =wms_mn.pmn_code \n"
                + "$[a.mtrl_code=mtrl_code])# \n"
                + "$@and exists ( \n"
                + "select 1 from bs_mn_lpn b where b.org_code = wms_mn.org_code and b.mn_code =wms_mn.pmn_code \n"
                + "$[b.lpn=lpn])# \n"
        );

        // Starting values for a new header: all status columns 0, is_bonded and is_out_qc "n", and
        // pmn_tb_qty zero. A row that gets these defaults already carries fl_rule 1, so the
        // strategy lookup in beforeUpdateRow only runs when fl_rule arrives missing or empty.
        setDefaultValueProvider((values) -> {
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
            values.setNumeric("pmn_tb_qty", BigDecimal.ZERO);
        });

        // Each code column on the header is checked against its master table using the rule's flag
        // value.
        addVerificationRule(
                new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("phase_code", "bs_phase",
                CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("prod_code", "vi_bs_prod",
                CoreUtils.bitOr(9L)));
        addVerificationRule(
                new UpdateRelationVerificationRule("cust_code", "bs_cust", CoreUtils.bitOr(9L)));

        // Maps the bs_store columns store_code and store_name onto the header's vm_store_code and
        // vm_store_name names, because the header stores the store under a different column name
        // than the master table.
        DataRow rsMap = new DataRowImpl();
        rsMap.setString("store_code", "vm_store_code");
        rsMap.setString("store_name", "vm_store_name");
        addVerificationRule(new UpdateRelationVerificationRule("vm_store_code", "bs_store",
                CoreUtils.bitOr(2057L), rsMap));

        addVerificationRule(new UpdateRelationVerificationRule("dept_code", "ims_dept",
                CoreUtils.bitOr(9L)));

        // Numeric rules for the two header quantities, both with the same flag value.
        addVerificationRule(new UpdateNumberVerificationRule("pmn_plan_qty", 4097L));
        addVerificationRule(new UpdateNumberVerificationRule("pmn_tb_qty", 4097L));

        // pmn_code is registered as an auto-code column, but beforeUpdateRow also overwrites it on
        // insert from bsService.createCode with rule WMS_PMN_CODE.
        this.setAutoCodeColumns(new String[]{"pmn_code"});
        // pmn_audit_stat and ptm_oppt are passed as this model's update-where columns, next to the
        // key.
        this.setUpdateWhereColumns(new String[]{"pmn_audit_stat", "ptm_oppt"});

        add(new ImsAttsDataModel());

        // Store lines are stored with mn_code, which the select renames to pmn_code so the rows
        // line up with the header's key name.
        SubDataModel bsMnStoreModel = new SubDataModel("bs_mn_store");
        bsMnStoreModel.setBaseSelectSql("select bs_mn_store.global_id,bs_mn_store.mn_code pmn_code, bs_mn_store.org_code,bs_mn_store.store_code\n"
                + ",bs_mn_store.created_by,vi_created_name.created_name,bs_mn_store.created_date\n"
                + ",bs_mn_store.updated_by,vi_updated_name.updated_name,bs_mn_store.updated_date\n"
                + ",bs_store.store_name \n"
                + ",bs_mn_store.remark \n"
                + "from bs_mn_store \n"
                + "left join ims_org on bs_mn_store.org_code = ims_org.org_code\n"
                + "left join vi_created_name on bs_mn_store.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on bs_mn_store.updated_by=vi_updated_name.user_code\n"
                + "left join bs_store on bs_store.org_code = bs_mn_store.org_code and bs_store.store_code = bs_mn_store.store_code \n"
                + "where bs_mn_store.org_code=:org_code and bs_mn_store.mn_code=:pmn_code\n");
        bsMnStoreModel.addVerificationRule(new UpdateRelationVerificationRule("store_code", "bs_store",
                CoreUtils.bitOr(66057L), new String[]{"store_name"}));
        add(bsMnStoreModel);

        SubDataModel bsMnMtrlModel = new SubDataModel("bs_mn_mtrl");
        // The temp_mtrl_stock CTE sums lpn_qty from bs_lpn_stock rows with positive quantity,
        // loc_stat 1, qlty_stat 2 and is_scrap 'n'. It only covers materials that appear in this
        // document's lines. A material with no such stock gets stock_qty 0 through the case
        // expression rather than null.
        bsMnMtrlModel.setBaseSelectSql(
                "with temp_mtrl_stock as (\n" +
                        "select org_code,mtrl_code,sum(lpn_qty) stock_qty from bs_lpn_stock \n" +
                        "where org_code =:org_code \n" +
                        "and lpn_qty >0 and loc_stat =1\n" +
                        "and qlty_stat =2 and is_scrap='n'\n" +
                        "and exists (\n" +
                        "  select 1 from bs_mn_mtrl where bs_mn_mtrl.org_code=:org_code and bs_mn_mtrl.mn_code = :pmn_code \n" +
                        "  and bs_mn_mtrl.mtrl_code=bs_lpn_stock.mtrl_code \n" +
                        ")\n" +
                        "group by org_code,mtrl_code\n" +
                        ")\n" +
                        "select bs_mn_mtrl.*,\n" +
                        "bs_mtrl.mtrl_name, \n" +
                        "bs_mtrl.mtrl_desc, \n" +
                        "bs_mtrl.mtrl_spcl,bs_mtrl.mtrl_lev,bs_mtrl.mg_type, \n" +
                        "bs_mtrl.is_use_sku, \n" +
                        "bs_mtrl.munit, \n" +
                        "case when temp_mtrl_stock.stock_qty is null then 0 else temp_mtrl_stock.stock_qty end stock_qty,\n" +
                        "vi_created_name.created_name,\n" +
                        "vi_updated_name.updated_name\n" +
                        "from bs_mn_mtrl \n" +
                        "left join ims_org on bs_mn_mtrl.org_code = ims_org.org_code\n" +
                        "left join bs_mtrl on bs_mtrl.org_code = bs_mn_mtrl.org_code and bs_mn_mtrl.mtrl_code = bs_mtrl.mtrl_code \n" +
                        "left join vi_created_name on bs_mn_mtrl.created_by=vi_created_name.user_code\n" +
                        "left join vi_updated_name on bs_mn_mtrl.updated_by=vi_updated_name.user_code\n" +
                        "left join temp_mtrl_stock on bs_mn_mtrl.org_code=temp_mtrl_stock.org_code and bs_mn_mtrl.mtrl_code=temp_mtrl_stock.mtrl_code \n" +
                        "where bs_mn_mtrl.org_code=:org_code and bs_mn_mtrl.mn_code = :pmn_code");
        // seq numbers material lines starting at 1. Option rows join back to a material line on
        // this seq.
        bsMnMtrlModel.setAutoIncColumnCode("seq");
        bsMnMtrlModel.setAutoIncBaseNum(1);
        // New material lines get not_merge "n", mn_src_type 1, an empty is_main and fl_day 1.
        bsMnMtrlModel.setDefaultValueProvider((values) -> {
            values.setString("not_merge", "n");
            values.setInt("mn_src_type", 1);
            values.setString("is_main", null);
            values.setNumeric("fl_day", BigDecimal.ONE);
        });
        // Checks mtrl_code against bs_mtrl and lists the name, level, description, spec and unit
        // columns that the rule deals with.
        bsMnMtrlModel.addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "bs_mtrl",
                CoreUtils.bitOr(9L),
                new String[]{"mtrl_name", "mtrl_lev", "mtrl_desc", "mtrl_spcl", "munit"}
        ));
        bsMnMtrlModel.addVerificationRule(new UpdateNumberVerificationRule("dosage", 513L));
        add(bsMnMtrlModel);
        // tn_qty is bounded between zero and DbConstants.QTY_MAX_VALUE.
        bsMnMtrlModel.addVerificationRule(
                new UpdateNumberVerificationRule("tn_qty",
                        2049L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));

        // fl_day is bounded between zero and DbConstants.INT_MAX_VALUE, with its own flag value.
        bsMnMtrlModel.addVerificationRule(
                new UpdateNumberVerificationRule("fl_day",
                        34817L, BigDecimal.ZERO,
                        DbConstants.INT_MAX_VALUE));

        SubDataModel bsMnOptsModel = new SubDataModel("bs_mn_opts");
        // The inner join to bs_mn_mtrl on mn_code and seq means an option row is only listed when
        // its parent material line exists. That join also supplies is_main and main_code for
        // display.
        bsMnOptsModel.setBaseSelectSql("select bs_mn_opts.* ,\n"
                + "bs_mn_mtrl.is_main, \n"
                + "bs_mn_mtrl.main_code, \n"
                + "bs_mtrl.mtrl_desc, \n"
                + "bs_mtrl.mtrl_name, \n"
                + "bs_mtrl.is_led, \n"
                + "bs_mtrl.mg_type, \n"
                + "bs_mtrl.is_use_sku, \n"
                + "bs_mtrl_sku_hd.sku_name, \n"
                + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from bs_mn_opts \n"
                + "left join ims_org on bs_mn_opts.org_code = ims_org.org_code\n"
                + "inner join bs_mn_mtrl on bs_mn_mtrl.org_code = bs_mn_opts.org_code and bs_mn_opts.mn_code = bs_mn_mtrl.mn_code and bs_mn_opts.seq = bs_mn_mtrl.seq \n"
                + "left join bs_mtrl on bs_mtrl.mtrl_code = bs_mn_opts.mtrl_code and bs_mtrl.org_code = bs_mn_opts.org_code \n"
                + "left join bs_mtrl_sku_hd on bs_mn_opts.org_code = bs_mtrl_sku_hd.org_code \n"
                + "and bs_mn_opts.mtrl_code=bs_mtrl_sku_hd.mtrl_code and bs_mn_opts.sku_code=bs_mtrl_sku_hd.sku_code \n"
                + "left join vi_created_name on bs_mn_opts.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on bs_mn_opts.updated_by=vi_updated_name.user_code\n"
                + "where bs_mn_opts.org_code=:org_code and bs_mn_opts.mn_code=:pmn_code\n");
        // sub_seq numbers option rows starting at 1.
        bsMnOptsModel.setAutoIncColumnCode("sub_seq");
        bsMnOptsModel.setAutoIncBaseNum(1);
        add(bsMnOptsModel);

        SubDataModel bsMnLpnModel = new SubDataModel("bs_mn_lpn");
        // The computed lpn_qty is lpn_init_qty minus bk_qty, cast to numeric(20,6). For example,
        // init 10 and bk 3 give 7.000000. bs_mn_lpn_qc is joined by mn_inc to supply the out-QC
        // user's name.
        bsMnLpnModel.setBaseSelectSql("select bs_mn_lpn.*, \n"
                + "cast (bs_mn_lpn.lpn_init_qty-bs_mn_lpn.bk_qty as numeric(20,6)) lpn_qty, \n"
                + "bs_mtrl.mtrl_name ,bs_mtrl.mtrl_desc ,bs_store.store_name out_store_name,bs_mtrl_sku_hd.sku_name,\n"
                + "mn_out_user.user_name mn_out_name, \n"
                + "rcv_user.user_name rcv_name, \n"
                + "out_qc_user.user_name, \n"
                + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from bs_mn_lpn\n"
                + "left join bs_mn_lpn_qc on bs_mn_lpn_qc.mn_inc = bs_mn_lpn.mn_inc \n"
                + "left join bs_mtrl on bs_mtrl.mtrl_code =bs_mn_lpn.mtrl_code and bs_mtrl.org_code =bs_mn_lpn.org_code \n"
                + "left join bs_mtrl_sku_hd on bs_mn_lpn.org_code = bs_mtrl_sku_hd.org_code and bs_mn_lpn.sku_code=bs_mtrl_sku_hd.sku_code \n"
                + "  and bs_mn_lpn.mtrl_code=bs_mtrl_sku_hd.mtrl_code \n"
                + "left join bs_store on bs_store.store_code =bs_mn_lpn.out_store_code and bs_store.org_code =bs_mn_lpn.org_code \n"
                + "left join vi_created_name on bs_mn_lpn.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on bs_mn_lpn.updated_by=vi_updated_name.user_code\n"
                + "left join ims_user mn_out_user on  mn_out_user.user_code = bs_mn_lpn.mn_out_by \n"
                + "left join ims_user out_qc_user on out_qc_user.user_code = bs_mn_lpn_qc.out_qc_by \n"
                + "left join ims_user rcv_user on rcv_user.user_code = bs_mn_lpn.rcv_by \n"
                + "where bs_mn_lpn.org_code=:org_code and bs_mn_lpn.mn_code=:pmn_code");
        add(bsMnLpnModel);

        // Unapply history is keyed by the header's global_id, not by pmn_code, and is listed
        // newest first by unapplylog_inc.
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n"
                + "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n"
                + "where bs_unapply_log.unapply_global_id = :global_id");
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        add(unapplyLogModel);
    }

    /**
     * Forwards the request body unchanged to the shared bill service and returns its row.
     */
    @ResponseBody
    @PostMapping("/reportRealAmount")
    public DataRow reportRealAmount(@RequestBody Params params) {
        return wmsMnBillCommonService.internalReportRealAmount(params);
    }

    /**
     * Each operation entry point hands off to the inherited internal* method of the same name. The
     * per-row overrides below are where this document type adds its parameters.
     */
    public DataRow confirm(Params params) {
        return internalConfirm(params);
    }

    public DataRow submit(Params params) {
        return internalSubmit(params);
    }

    public DataRow unSubmit(Params params) {
        return internalUnSubmit(params);
    }

    public DataRow closeDoc(Params params) {
        return internalCloseDoc(params);
    }

    /**
     * Besides pmn_type, submit sets is_check_bs_mn_store to "y" for the shared service. The other
     * three hooks pass only pmn_type.
     */
    protected void submitRow(DataRow params, DataRow row) {
        params.setString("is_check_bs_mn_store", "y");
        params.setInt("pmn_type", PMN_TYPE);
        wmsMnBillCommonService.submitRow(params, row);
    }

    /**
     * Confirm, unsubmit and close all mutate the shared params row before delegating, so pmn_type
     * 1 is present for every row handled in the same call.
     */
    @Override
    protected void confirmRow(DataRow params, DataRow row) {
        params.setInt("pmn_type", PMN_TYPE);
        wmsMnBillCommonService.confirmRow(params, row);
    }

    @Override
    protected void unSubmitRow(DataRow params, DataRow row) {
        params.setInt("pmn_type", PMN_TYPE);
        wmsMnBillCommonService.unSubmitRow(params, row);
    }

    @Override
    protected void closeDocRow(DataRow params, DataRow currentRow) {
        params.setInt("pmn_type", PMN_TYPE);
        wmsMnBillCommonService.closeDocRow(params, currentRow);
    }

    /**
     * Fills derived columns before the framework writes a row. Models are matched by identity, so
     * one call affects at most the header or one child model. super runs last so the values set
     * here are in place when the framework processes the row.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        if (event.getModel() == this) {
            // On header insert, pmn_type is forced to 1 and pmn_code is always replaced by a new
            // code from the WMS_PMN_CODE rule for the row's org_code.
            if ("insert".equals(event.getUpdateType())) {
                event.getCurrentRow().setInt("pmn_type", PMN_TYPE);
                DataRow params = new DataRowImpl();
                params.setString("org_code", event.getCurrentRow().getString("org_code"));
                params.setString("dn_rule_code", "WMS_PMN_CODE");
                event.getCurrentRow().setString("pmn_code", bsService.createCode(params));
                // The same params row, holding org_code and dn_rule_code, is reused for the
                // fl_rule strategy lookup. That lookup only happens when fl_rule is missing or
                // empty.
                if (event.getCurrentRow().notExistsOrIsEmpty("fl_rule")) {
                    int flRule = wmsStrategyService.getBsPrmFlRuleStrategy(params,
                            event.getCurrentRow().getString("org_code"));
                    event.getCurrentRow().setInt("fl_rule", flRule);
                }
            }
            // Updates and deletes read pmn_code and pmn_audit_stat as current-or-old values and
            // pass expected status 0 to checkStat. A header whose stored audit status is not 0 is
            // therefore held back from editing or deleting here.
            if ("update".equals(event.getUpdateType()) || "delete".equals(event.getUpdateType())) {
                DataRow checkStatRow = new DataRowImpl();
                checkStatRow.setObject("pmn_code",
                        DataRowUtils.getObjectOrOld(event.getCurrentRow(), "pmn_code"));
                checkStatRow.setObject("pmn_audit_stat",
                        DataRowUtils.getObjectOrOld(event.getCurrentRow(), "pmn_audit_stat"));
                checkHelper.checkStat(checkStatRow, "pmn_code", "pmn_audit_stat", 0);
            }
        }
        // Store and material children take their document code from the parent header's pmn_code.
        // Inserts fill mn_code, while updates and deletes fill old_mn_code instead.
        if (event.getModel() == this.getModel("bs_mn_store")) {
            DataRow dataRow = event.getParentRow();
            if ("insert".equals(event.getUpdateType())) {
                event.getCurrentRow().setString("mn_code", DataRowUtils.getStringOrOld(dataRow, "pmn_code"));
            }
            if ("update".equals(event.getUpdateType())) {
                event.getCurrentRow().setString("old_mn_code", DataRowUtils.getStringOrOld(dataRow, "pmn_code"));
            }
            if ("delete".equals(event.getUpdateType())) {
                event.getCurrentRow().setString("old_mn_code", DataRowUtils.getStringOrOld(dataRow, "pmn_code"));
            }
        }
        // Material inserts also force mn_src_type to 1, whatever the client sent.
        if (event.getModel() == this.getModel("bs_mn_mtrl")) {
            DataRow dataRow = event.getParentRow();
            if ("insert".equals(event.getUpdateType())) {
                event.getCurrentRow().setString("mn_code", DataRowUtils.getStringOrOld(dataRow, "pmn_code"));
                event.getCurrentRow().setInt("mn_src_type", 1);
            }
            if ("update".equals(event.getUpdateType())) {
                event.getCurrentRow().setString("old_mn_code", DataRowUtils.getStringOrOld(dataRow, "pmn_code"));
            }
            if ("delete".equals(event.getUpdateType())) {
                event.getCurrentRow().setString("old_mn_code", DataRowUtils.getStringOrOld(dataRow, "pmn_code"));
            }
        }
        // Option rows get mn_code on every update type, including delete, and never old_mn_code.
        if (event.getModel() == this.getModel("bs_mn_opts")) {
            DataRow dataRow = event.getParentRow();
            event.getCurrentRow().setString("mn_code", DataRowUtils.getStringOrOld(dataRow, "pmn_code"));
        }
        super.beforeUpdateRow(event);
    }

    /**
     * Runs the cross-row checks after the framework's own handling. It acts only on header inserts
     * and updates, so a change to child rows alone does not trigger it.
     */
    @Override
    protected void afterUpdateRow(UpdateRowEventObject event) {
        super.afterUpdateRow(event);

        if (event.getModel() == this
                && ("insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType()))) {
            final DataRow hdRow = event.getCurrentRow();
            final String pmnCode = DataRowUtils.getStringOrOld(hdRow, "pmn_code");
            final DataRow checkParams = DataRowImpl.create();
            checkParams.setString("org_code", DataRowUtils.getStringOrOld(hdRow, "org_code"));
            checkParams.setString("mn_code", pmnCode);
            // checkParams starts with org_code, mn_code (the pmn_code) and ptm_oppt. The checks
            // then add their own keys to it as they run.
            checkParams.setInt("ptm_oppt", DataRowUtils.getIntOrOld(hdRow, "ptm_oppt"));

            String sql = "select org_code,store_code from bs_mn_store where org_code=:org_code and mn_code=:mn_code";
            // Only store_code and org_code are selected, so the bonded check later goes through
            // checkData rather than comparing an is_bonded value on the row.
            DataTable storeDataTable = masterDaoHelper.select(sql, checkParams);
            if (storeDataTable.isNotEmpty()) {
                checkMnAndStoreBondedAttr(checkParams, storeDataTable);
            }

            sql = "select org_code ,mn_code ,seq ,mn_src_type ,mtrl_code ,dosage ,nn_qty ,tn_qty ,nn_qty_s ,tn_qty_s ,is_main ,main_code ,fl_day ,third_rwn ,not_merge ,audit_uncmp_qty ,audit_cmp_qty from bs_mn_mtrl where org_code=:org_code and mn_code=:mn_code";
            DataTable mtrlDataTable = masterDaoHelper.select(sql, checkParams);

            // With no material lines, options are still checked. In that case no line quantity is
            // keyed in checkParams, so any option row fails with wms.msg.0457 when ptm_oppt is
            // non-zero, or with wms.msg.0456 when ptm_oppt is 0.
            if (mtrlDataTable.isEmpty()) {
                checkBsMnOptsData(checkParams);
                return;
            }

            // The material check must run before the option check. It stores each line's tn_qty
            // under getBsMnMtrlKey, and the option sums are compared against those values.
            checkBsMnMtrlData(checkParams, mtrlDataTable);

            checkBsMnOptsData(checkParams);
        }
    }

    /**
     * Checks one material line against bs_mtrl for bonded consistency. It acts only when is_bonded
     * was placed in checkParams earlier, either by the store check or by the import path.
     */
    private void checkMnAndMtrlBondedAttrOne(final DataRow checkParams, final DataRow row) {
        if (checkParams.existsAndNotEmpty("is_bonded")) {
            final String isBonded = checkParams.getString("is_bonded");
            // 保税控制方式
            final int bsp035 = wmsStrategyService.getBsPrmBondedControlTypeStrategy(checkParams, null);
            // 保税物料出库模式
            final int bsp132 = wmsStrategyService.getBsPrmBondedMtrlOutModelStrategy(checkParams, null);
            // The check applies only when the control-type strategy returns 2 and the out-model
            // strategy returns 1. Which flag set checkData uses depends on whether the header's
            // is_bonded is "y" or anything else.
            if (2 == bsp035 && 1 == bsp132) {
                // An is_bonded_<mtrl_code> marker means each material code is checked at most once
                // per checkParams. For example, two lines of the same material trigger only one
                // checkData call.
                if (checkParams.notExistsOrIsEmpty("is_bonded_" + row.getString("mtrl_code"))) {
                    if ("y".equals(isBonded)) {
                        checkHelper.checkData("bs_mtrl", row, 4194305L);
                    } else {
                        checkHelper.checkData("bs_mtrl", row, 8388609L);
                    }

                }
                checkParams.setString("is_bonded_" + row.getString("mtrl_code"), "y");
            }
        }
    }

    /**
     * Loads the header through checkData using pmn_code and asks the strategy service for the
     * bonded out model. Store rows are checked only when that model is 1.
     */
    private void checkMnAndStoreBondedAttr(final DataRow checkParams, final DataTable storeDataTable) {
        // Copies mn_code to pmn_code because the wms_mn lookup in checkData is given checkParams
        // as its key row.
        checkParams.setString("pmn_code", checkParams.getString("mn_code"));
        final DataRow wmsMnRow = checkHelper.checkData("wms_mn", checkParams, 1L);
        final int wmsp0002 = wmsStrategyService.getAllBondedMtrlOutModelStrategy(wmsMnRow,
                null, null);
        if (1 == wmsp0002) {
            final String isBonded = wmsMnRow.getString("is_bonded");
            // Putting is_bonded into checkParams here is what later turns on the per-material
            // bonded check in checkMnAndMtrlBondedAttrOne.
            checkParams.setString("is_bonded", wmsMnRow.getString("is_bonded"));
            // A store row that carries is_bonded must match the header exactly, otherwise it is
            // rejected. A row without it is checked against bs_store with a flag set chosen by the
            // header's value.
            storeDataTable.forEach((row2) -> {
                if (row2.existsAndNotEmpty("is_bonded")) {
                    if (!isBonded.equals(row2.getString("is_bonded"))) {
                        throw new BusinessException(checkHelper.getColumnStatNotOptMsg(row2, "store_code", "is_bonded"));
                    }
                } else {
                    if ("y".equals(isBonded)) {
                        checkHelper.checkData("bs_store", row2, 1048577L);
                    } else {
                        checkHelper.checkData("bs_store", row2, 524289L);
                    }
                }
            });
        }
    }

    /**
     * Validates option rows against their material lines. An empty option table passes at once,
     * whatever ptm_oppt is.
     */
    private void checkBsMnOptsData(final DataRow checkParams) {
        String sql = "select org_code ,mn_code ,seq ,sub_seq ,mtrl_code ,lotno ,sku_code ,sku_grp_code ,sup_code ,sku_mn_qty ,audit_uncmp_qty ,audit_cmp_qty from bs_mn_opts where org_code=:org_code and mn_code=:mn_code";
        DataTable optsDataTable = masterDaoHelper.select(sql, checkParams);
        if (optsDataTable.isEmpty()) {
            return;
        }
        final int ptmOppt = checkParams.getInt("ptm_oppt");
        // Options exist but ptm_oppt is 0, so the whole document is rejected with wms.msg.0456.
        if (0 == ptmOppt) {
            throw new BusinessException(
                    messageHelper.getAsFormat("wms.msg.0456", checkParams.getString("mn_code")));
        }

        // First pass. It sums sku_mn_qty per line key (mn_code-seq-mtrl_code) into optsResultRow,
        // and counts each seq-sku_code-lotno combination in checkParams for the duplicate test.
        final DataRow optsResultRow = DataRowImpl.create();
        optsDataTable.forEach((row) -> {
            String key = getBsMnMtrlKey(row);
            if (optsResultRow.notExistsOrIsNull(key)) {
                optsResultRow.setNumeric(key, BigDecimal.ZERO);
            }
            optsResultRow.setNumeric(key, optsResultRow.getNumeric(key).add(row.getNumeric("sku_mn_qty")));

            String skuLotnoKey = row.getString("seq") + "-" + row.getString("sku_code") + "-"
                    + row.getString("lotno");
            if (checkParams.existsAndNotNull(skuLotnoKey)) {
                checkParams.setInt(skuLotnoKey, checkParams.getInt(skuLotnoKey) + 1);
            } else {
                checkParams.setInt(skuLotnoKey, 1);
            }
        });
        // Second pass. All sums are complete by now, so each option row can be compared with its
        // line's total.
        optsDataTable.forEach((row) -> {
            String key = getBsMnMtrlKey(row);

            // The line key is only present in checkParams when checkBsMnMtrlDataCollectOneRow
            // stored that line's tn_qty. An option without a checked material line fails here.
            if (checkParams.notExistsOrIsNull(key)) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0457",
                        row.getLong("seq"), row.getString("mtrl_code")));
            }
            // The option quantities must add up to the line's tn_qty, compared numerically. For
            // example, a line with tn_qty 10 passes with options 4 and 6 but fails with 4 and 5,
            // because 9 differs from 10.
            if (checkParams.getNumeric(key).compareTo(optsResultRow.getNumeric(key)) != 0) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0452",
                        row.getString("mtrl_code"), optsResultRow.getNumeric(key), checkParams.getNumeric(key)));
            }

            final String skuLotnoKey = row.getString("seq") + "-" + row.getString("sku_code") + "-"
                    + row.getString("lotno");
            // A count above 1 means the same seq, sku_code and lotno combination appears on more
            // than one option row.
            if (checkParams.existsAndNotNull(skuLotnoKey) && checkParams.getInt(skuLotnoKey) > 1) {
                final String uniqueName = checkHelper.getColumnNameAndValue(row,
                        new String[]{"mtrl_code", "lotno", "sku_code"});
                throw new BusinessException(
                        messageHelper.getAsFormat("common.record.multi.column.exists", uniqueName));
            }
            // 检查与“产品多属性选项”的匹配情况
            if (1 == ptmOppt && row.existsAndNotEmpty("sku_code")) {
                throw new BusinessException(
                        messageHelper.getAsFormat("wms.msg.0458", row.getString("mn_code")));
            }
            // When ptm_oppt is 1 a sku_code is refused, and when it is 3 a lotno is refused.
            // Whatever the mode, each option must carry at least one of the two.
            if (3 == ptmOppt && row.existsAndNotEmpty("lotno")) {
                throw new BusinessException(
                        messageHelper.getAsFormat("wms.msg.0459", row.getString("mn_code")));
            }
            if (row.notExistsOrIsEmpty("sku_code") && row.notExistsOrIsEmpty("lotno")) {
                throw new BusinessException(
                        messageHelper.get("wms.msg.0453"));
            }
        });
    }

    /**
     * Builds the per-line key shared by the material and option checks. For example, mn_code "A",
     * seq 3 and mtrl_code "X" give "A-3-X".
     */
    private String getBsMnMtrlKey(final DataRow row) {
        return row.getString("mn_code") + "-" + row.getLong("seq") + "-" + row.getString("mtrl_code");
    }

    /**
     * Checks every material line and then keeps each line's stored group totals in step with the
     * computed ones.
     */
    private void checkBsMnMtrlData(final DataRow checkParams, final DataTable dataTable) {
        // Totals per main_code must exist before any row check, because each row check reads the
        // group's tn_qty total and the main line's dosage.
        getCheckBsMnMtrlDataCollect(checkParams, dataTable);
        dataTable.forEach((row) -> {
            checkBsMnMtrlDataCollectOneRow(checkParams, row);

            // Every line in a main_code group should carry the group's totals. For example, lines
            // with nn_qty 2 and 3 and tn_qty 5 and 5 give nn_qty_s 5 and tn_qty_s 10 on both
            // lines.
            String nnQtysKey = "nn_qty_" + row.getString("main_code");
            String tnQtysKey = "tn_qty_" + row.getString("main_code");
            if (row.getNumeric("nn_qty_s").compareTo(checkParams.getNumeric(nnQtysKey)) != 0
                    || row.getNumeric("tn_qty_s").compareTo(checkParams.getNumeric(tnQtysKey)) != 0) {
                // Only lines whose stored sums differ are written. The update identifies the row
                // by org_code, mn_code and seq, and sends the previous sum values as old_ columns.
                // Other columns changed in memory by the check, such as a filled-in dosage, are
                // not part of this update.
                DataRow updRow = DataRowImpl.create();
                BsUtils.setOldColumnCodeAndValueFromRow(updRow, row, new String[]{"org_code", "mn_code", "seq"});
                updRow.setNumeric("nn_qty_s", checkParams.getNumeric(nnQtysKey));
                updRow.setNumeric("tn_qty_s", checkParams.getNumeric(tnQtysKey));
                updRow.setObject("old_nn_qty_s", row.getObject("nn_qty_s"));
                updRow.setObject("old_tn_qty_s", row.getObject("tn_qty_s"));
                masterDaoHelper.updateTable("bs_mn_mtrl", updRow);
            }
        });
    }

    /**
     * Applies the per-line rules, using the totals from getCheckBsMnMtrlDataCollect and the lines
     * already checked.
     */
    private void checkBsMnMtrlDataCollectOneRow(final DataRow checkParams, final DataRow row) {
        DataTable tempDatatable = null;
        // temp_datatable is created on first use and kept in checkParams. It holds copies of the
        // lines checked so far in this pass, so later lines can be compared with earlier ones.
        if (checkParams.notExistsOrIsEmpty("temp_datatable")) {
            tempDatatable = new DataTable();
            checkParams.setObject("temp_datatable", tempDatatable);
        } else {
            tempDatatable = checkParams.getObject("temp_datatable", DataTable.class);
        }
        final String mtrlCode = row.getString("mtrl_code");
        final String mainCode = row.getString("main_code");
        String mtrlMainCodeKey = mtrlCode + mainCode;
        // A duplicate is reported on the second and later lines with the same mtrl_code and
        // main_code, because the first such line is not yet in the temp table when it is checked.
        if (checkParams.existsAndNotNull(mtrlMainCodeKey)) {
            Optional<DataRowImpl> opt = tempDatatable.stream()
                    .filter((e) -> e.getString("mtrl_code").equals(row.getString("mtrl_code"))
                            && e.getString("main_code").equals(row.getString("main_code")))
                    .findAny();
            if (opt.isPresent()) {
                final String uniqueName = checkHelper.getColumnNameAndValue(row,
                        new String[]{"mtrl_code", "main_code"});
                throw new BusinessException(
                        messageHelper.getAsFormat("common.record.multi.column.exists", uniqueName));
            }

        }
        // Basic quantity and main-line rules run before the group rules below.
        importVerification02(row);
        importVerification03(row);

        // 验证主辅料相关
        if ("n".equals(row.getString("is_main")) && mainCode.equals(mtrlCode)) {
            throw new BusinessException(
                    messageHelper.getAsFormat("bs.msg.0562", row.getString("mtrl_code")));
        }
        // A main line (is_main "y") needs a dosage above zero, so zero is rejected here as well as
        // negatives.
        if ("y".equals(row.getString("is_main"))
                && BigDecimal.ZERO.compareTo(row.getNumeric("dosage")) >= 0) {
            throw new BusinessException(
                    messageHelper.getAsFormat("bs.msg.0533", row.getString("mtrl_code")));
        }
        // A non-main line inherits its group's main dosage when its own dosage is zero. Otherwise
        // it must equal the main dosage. For example, with main dosage 2, a dosage of 0 becomes 2,
        // while a dosage of 3 is rejected.
        if (checkParams.existsAndNotNull("dosage_" + row.getString("main_code"))
                && "n".equals(row.getString("is_main"))) {
            if (row.getNumeric("dosage").compareTo(BigDecimal.ZERO) == 0) {
                row.setNumeric("dosage", checkParams.getNumeric("dosage_" + row.getString("main_code")));
            } else if (checkParams.getNumeric("dosage_" + row.getString("main_code"))
                    .compareTo(row.getNumeric("dosage")) != 0) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0446", row.getString("mtrl_code"),
                        row.getNumeric("dosage"), row.getString("main_code"),
                        checkParams.getNumeric("dosage_" + row.getString("main_code"))));
            }
        }
        // A non-main line whose main_code has no main line in the collected rows is rejected.
        if (checkParams.notExistsOrIsNull("dosage_" + row.getString("main_code"))
                && "n".equals(row.getString("is_main"))) {
            throw new BusinessException(
                    messageHelper.getAsFormat("bs.msg.0448", row.getString("mtrl_code"), row.getString("main_code")));
        }
        // Rejects a non-main line when an earlier checked line has the reverse pairing, that is,
        // its mtrl_code is this line's main_code and its main_code is this line's mtrl_code.
        if ("n".equals(row.getString("is_main"))) {
            Optional<DataRowImpl> opt = tempDatatable.stream()
                    .filter((e) -> e.getString("mtrl_code").equals(row.getString("main_code"))
                            && e.getString("main_code").equals(row.getString("mtrl_code")))
                    .findAny();
            if (opt.isPresent()) {
                throw new BusinessException(
                        messageHelper.getAsFormat("bs.msg.0449", mtrlCode, mainCode));
            }
        }
        // A main_code group whose tn_qty total is zero is rejected.
        String tnQtysKey = "tn_qty_" + row.getString("main_code");
        if (checkParams.getNumeric(tnQtysKey).compareTo(BigDecimal.ZERO) == 0) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0455",
                    mainCode));
        }
        // Stores this line's tn_qty under its line key. This is the value that checkBsMnOptsData
        // compares the option sums against.
        checkParams.setNumeric(getBsMnMtrlKey(row), row.getNumeric("tn_qty"));

        checkMnAndMtrlBondedAttrOne(checkParams, row);

        // A copy of the row goes into the temp table, so later changes to the row object do not
        // change what later lines are compared with.
        final DataRowImpl tempRow = new DataRowImpl();
        tempRow.addAll(row);
        tempDatatable.add(tempRow);
    }

    /**
     * Collects group data in a single pass. Rows already marked with _error_message_ are skipped
     * and add nothing to any total.
     */
    private void getCheckBsMnMtrlDataCollect(final DataRow checkParams, final DataTable dataTable) {
        dataTable.forEach((item) -> {
            final DataRowImpl row = item;
            if (row.notExistsOrIsEmpty("_error_message_")) {
                // Stamps mn_code on each row so that getBsMnMtrlKey produces the same key as the
                // one used for option rows.
                row.setString("mn_code", checkParams.getString("mn_code"));
                final String mtrlCode = row.getString("mtrl_code");
                final String mainCode = row.getString("main_code");
                String nnQtysKey = "nn_qty_" + mainCode;
                String tnQtysKey = "tn_qty_" + mainCode;
                // Adds the row's nn_qty and tn_qty to its main_code group's running totals. For
                // example, two rows under main A with tn_qty 4 and 6 leave tn_qty_A at 10.
                if (checkParams.existsAndNotNull(nnQtysKey)) {
                    checkParams.setNumeric(nnQtysKey, row.getNumeric("nn_qty").add(checkParams.getNumeric(nnQtysKey)));
                } else {
                    checkParams.setNumeric(nnQtysKey, row.getNumeric("nn_qty"));
                }
                if (checkParams.existsAndNotNull(tnQtysKey)) {
                    checkParams.setNumeric(tnQtysKey, row.getNumeric("tn_qty").add(checkParams.getNumeric(tnQtysKey)));
                } else {
                    checkParams.setNumeric(tnQtysKey, row.getNumeric("tn_qty"));
                }
                // Counts occurrences of each mtrl_code + main_code pair. Once this has run, the
                // existence test in the row check finds the key for every collected row.
                String mtrlMainCodeKey = mtrlCode + mainCode;
                if (checkParams.notExistsOrIsNull(mtrlMainCodeKey)) {
                    checkParams.setInt(mtrlMainCodeKey, 0);
                }
                checkParams.setInt(mtrlMainCodeKey, checkParams.getInt(mtrlMainCodeKey) + 1);

                // The main line's dosage is recorded for its group. If a group has more than one
                // main line, the last one read wins.
                if ("y".equals(row.getString("is_main"))) {
                    checkParams.setNumeric("dosage_" + row.getString("main_code"), row.getNumeric("dosage"));
                } else {
                    // A non-main pair is counted under rel_ keys in both orders, mtrl+main and
                    // main+mtrl.
                    String firstCodeKey = "rel_" + row.getString("mtrl_code") + row.getString("main_code");
                    String twoCodeKey = "rel_" + row.getString("main_code") + row.getString("mtrl_code");
                    checkParams.setInt(firstCodeKey, 1 + (checkParams.existsAndNotNull(firstCodeKey)
                            ? checkParams.getInt(firstCodeKey)
                            : 0));
                    checkParams.setInt(twoCodeKey, 1 + (checkParams.existsAndNotNull(twoCodeKey)
                            ? checkParams.getInt(twoCodeKey)
                            : 0));
                }
            }
        });
    }

    /**
     * These checks apply only when dosage, nn_qty and tn_qty are all present and non-empty. A row
     * missing any of them skips all four checks.
     */
    private void importVerification02(DataRow row) {
        if (row.existsAndNotEmpty("dosage")
                && row.existsAndNotEmpty("nn_qty")
                && row.existsAndNotEmpty("tn_qty")) {
            int dosageComper = row.getNumeric("dosage").compareTo(BigDecimal.ZERO);
            int nnQtyComper = row.getNumeric("nn_qty").compareTo(BigDecimal.ZERO);
            int tnQtyComper = row.getNumeric("tn_qty").compareTo(BigDecimal.ZERO);
            // BigDecimal.compareTo returns -1, 0 or 1, so -1 here means the value is negative.
            // Zero values pass.
            if (dosageComper == -1) {
                throw new BusinessException(
                        messageHelper.getAsFormat("bs.msg.0530", row.getString("mtrl_code")));
            }
            if (nnQtyComper == -1) {
                throw new BusinessException(
                        messageHelper.getAsFormat("bs.msg.0531", row.getString("mtrl_code")));
            }
            if (tnQtyComper == -1) {
                throw new BusinessException(
                        messageHelper.getAsFormat("bs.msg.0532", row.getString("mtrl_code")));
            }
            // nn_qty may not exceed tn_qty. For example, nn_qty 5 with tn_qty 3 is rejected, while
            // equal values pass.
            int nnQtyComperTnQty = row.getNumeric("nn_qty").compareTo(row.getNumeric("tn_qty"));
            if (nnQtyComperTnQty == 1) {
                throw new BusinessException(
                        messageHelper.getAsFormat("bs.msg.0428", row.getString("mtrl_code")));
            }
        }
    }

    /**
     * Applies only to main lines. A main line must name itself as its main_code, and its dosage
     * must not be negative.
     */
    private void importVerification03(DataRow row) {
        if ("y".equals(row.getString("is_main"))) {
            if (!row.getString("mtrl_code").equals(row.getString("main_code"))) {
                throw new BusinessException(
                        messageHelper.getAsFormat("bs.msg.0429", row.getString("mtrl_code"), row.getString("main_code"))
                );
            }
            int dosageCompareZero = row.getNumeric("dosage").compareTo(BigDecimal.ZERO);
            if (dosageCompareZero == -1) {
                throw new BusinessException(
                        messageHelper.getAsFormat("bs.msg.0430", row.getString("mtrl_code"))
                );
            }
        }
    }

    /**
     * Post-processes virtual imports. It acts only when step is "import" and virtual_import is
     * "y", and handles the bs_mn_mtrl and bs_mn_store targets separately.
     */
    protected void afterImport(final DataRow importParams, final DataRow result) {
        if ("import".equals(importParams.getString("step"))) {
            if ("bs_mn_mtrl".equals(importParams.getString("model_code"))
                    && "y".equals(importParams.getString("virtual_import"))) {
                DataTable dataTable = null;
                // Rows parsed from the file arrive as result_data. fl_day is initialised on each
                // of them before any check runs.
                DataTable excelDataTable = result.getObject("result_data", DataTable.class);
                excelDataTable.forEach((row3) -> {
                    wmsMnBillCommonService.initImportMtrlFlDay(importParams, row3);
                });
                // When the client also sends its current grid rows under bs_mn_mtrl, they are
                // merged with the file rows. Duplicates, dosage and group totals are then judged
                // across both sets.
                if (importParams.exists("bs_mn_mtrl")) {
                    final DataTable gridDataTable = importParams.getObject("bs_mn_mtrl", DataTable.class);
                    if (gridDataTable.isNotEmpty()) {
                        dataTable = gridDataTable.mergeDataTable(excelDataTable);
                    }
                }
                DataRow checkParams = DataRowImpl.create();
                checkParams.setString("org_code", importParams.getString("org_code"));
                checkParams.setString("mn_code", importParams.getString("pmn_code"));
                // An is_bonded sent with the import takes precedence. Otherwise
                // checkImportBsMnMtrlData derives it from the stored header.
                if (importParams.existsAndNotEmpty("is_bonded")) {
                    checkParams.setString("is_bonded", importParams.getString("is_bonded"));
                }

                // Without a merge, the file rows are checked directly and receive their messages
                // in place.
                if (dataTable == null) {
                    checkImportBsMnMtrlData(checkParams, excelDataTable);
                } else {
                    checkImportBsMnMtrlData(checkParams, dataTable);
                    // After a merged check, messages are taken from checkParams by main_code +
                    // mtrl_code, so file rows with the same pair as a failing merged row show its
                    // message.
                    excelDataTable.forEach((row3) -> {
                        final String key = "_error_message_" + row3.getString("main_code") + row3.getString("mtrl_code");
                        if (checkParams.existsAndNotEmpty(key)) {
                            row3.setString("_error_message_", checkParams.getString(key));
                        }
                    });
                }
                // The result is rebuilt after the row messages are set, so the response reflects
                // them.
                importHelper.rebuildResult(importParams, result);
            }
            // Store import repeats the bonded store rule, but the strategy is read from
            // importParams rather than from the stored header.
            if ("bs_mn_store".equals(importParams.getString("model_code"))
                    && "y".equals(importParams.getString("virtual_import"))) {
                DataTable storeDataTable = result.getObject("result_data", DataTable.class);
                DataRow checkParams = DataRowImpl.create();
                checkParams.setString("org_code", importParams.getString("org_code"));
                checkParams.setString("mn_code", importParams.getString("pmn_code"));
                if (storeDataTable.isNotEmpty()) {
                    final String isBonded = DataRowUtils.getStringOrOld(importParams, "is_bonded");
                    final int wmsp0002 = wmsStrategyService.getAllBondedMtrlOutModelStrategy(importParams,
                            null, null);
                    if (1 == wmsp0002) {
                        checkParams.setString("is_bonded", isBonded);
                        storeDataTable.forEach((row3) -> {
                            // Rows that already have an error are left alone. A new failure is
                            // stored as the row's message instead of aborting the import.
                            if (row3.notExistsOrIsEmpty("_error_message_")) {
                                try {
                                    // Imported rows may carry is_bonded, so here the direct
                                    // comparison with the header value can apply, which it cannot
                                    // for the rows afterUpdateRow selects.
                                    if (row3.existsAndNotEmpty("is_bonded")) {
                                        if (!isBonded.equals(row3.getString("is_bonded"))) {
                                            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(row3,
                                                    "store_code", "is_bonded"));
                                        }
                                    } else {
                                        if ("y".equals(isBonded)) {
                                            checkHelper.checkData("bs_store", row3, 1048577L);
                                        } else {
                                            checkHelper.checkData("bs_store", row3, 524289L);
                                        }

                                    }
                                } catch (Exception ex) {
                                    row3.setString("_error_message_", ex.getMessage());
                                }
                            }
                        });
                    }
                }
                importHelper.rebuildResult(importParams, result);
            }
        }
    }

    /**
     * The import version of checkBsMnMtrlData. Failures are turned into row messages instead of
     * propagating, and no sums are written back.
     */
    private void checkImportBsMnMtrlData(final DataRow checkParams, final DataTable dataTable) {
        // If is_bonded was not supplied, the stored header is loaded. is_bonded is set only when
        // the out-model strategy returns 1, which is the condition for the per-material bonded
        // check to apply.
        if (checkParams.notExistsOrIsEmpty("is_bonded")) {
            checkParams.setString("pmn_code", checkParams.getString("mn_code"));
            final DataRow wmsMnRow = checkHelper.checkData("wms_mn", checkParams, 1L);
            final int wmsp0002 = wmsStrategyService.getAllBondedMtrlOutModelStrategy(wmsMnRow,
                    null, null);
            if (1 == wmsp0002) {
                checkParams.setString("is_bonded", wmsMnRow.getString("is_bonded"));
            }
        }

        // Totals are collected from every row without an earlier error, before any row check. A
        // row that later fails its own check still counts toward its group's totals.
        getCheckBsMnMtrlDataCollect(checkParams, dataTable);
        dataTable.forEach((row2) -> {
            if (row2.notExistsOrIsEmpty("_error_message_")) {
                try {
                    checkBsMnMtrlDataCollectOneRow(checkParams, row2);
                } catch (Exception ex) {
                    row2.setString("_error_message_", ex.getMessage());
                    // The message is also stored under main_code + mtrl_code so afterImport can
                    // copy it onto the file rows.
                    final String key = "_error_message_" + row2.getString("main_code") + row2.getString("mtrl_code");
                    checkParams.setString(key, ex.getMessage());
                }

            }
        });
    }

    /**
     * Fixes qlty_stat at 2 before calling the stock service and returns the same params object.
     * The response therefore holds qlty_stat 2 and whatever the service put into params.
     */
    @ResponseBody
    @RequestMapping(value = "/getStockQty", method = RequestMethod.POST)
    public Params getStockQty(@RequestBody Params params) {
        params.setInt("qlty_stat", 2);
        bsLpnStockService.getStockQty(params);
        return params;
    }
    
}
