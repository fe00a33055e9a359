/*
 * Serves inspection-list records from qc_cl through a master data model whose base query keeps
 * only rows with lau_type 7 whose work order's phase has phase_type 5, and passes that same
 * constant 7 to the service calls below. Four sub-models hang under the header: project lines
 * (with their own nested attachments), lot/label lines, processing records, and header
 * attachments. Submit, unsubmit and confirm hand each row to QcClService. Confirm also checks
 * scrap types, copies the first qualifying sampling scheme onto the header, and then either opens
 * an MRB record or pushes the result. The POST endpoints check required parameters and org
 * authority first, then call the injected services.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClCommonService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcMrbService;
import com.renvevex.ims.common.util.QcServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * FQC 检验单
 */
@DataModel(value = "qc/qcClMasFqc", supportAtt = true)
public class QcClMasFqcModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation {

    /**
     * Main service for the model: header checks before update, per-row submit/unsubmit/confirm,
     * rule updates, import checks, and the lookups behind the POST endpoints.
     */
    @Autowired
    private QcClService qcClService;
    /**
     * Used only by confirmRow, and only when the header has is_mrb "y" and cl_rs 2.
     */
    @Autowired
    private QcMrbService qcMrbService;
    /**
     * Used by confirmRow to push the inspection result whenever the MRB branch is not taken.
     */
    @Autowired
    private QcClCommonService qcClCommonService;
    /**
     * Called once per selected row in getPrintData, which passes the row's lpn as lb_code to fetch
     * print rows and a template code.
     */
    @Autowired
    private MesMoLbService mesMoLbService;
    /**
     * Checks the label template in getPrintData after every selected row has been processed.
     */
    @Autowired
    private BsLabelPrintService bsLabelPrintService;
    /**
     * Supplies the custom interface hooks that run at the end of confirmRow and getPrintData.
     */
    @Autowired
    private QcServiceIntercept qcServiceIntercept;

    /**
     * Wires the model tree: header SQL, defaults, verification rules, then sub-models. Each
     * sub-model query binds :org_code and :cl_code (and dt_atts also :seq) from its parent row.
     */
    public QcClMasFqcModel() {

        setModelCode("qc_cl");
        // The WHERE test on bs_phase.phase_type discards rows whose left joins to bs_mo or
        // bs_phase found nothing, so a header with no matching work order phase never appears. The
        // qc_cl_mas join exists only to supply qctp_code for the qc_qctp_type join. bs_wp and
        // ims_user are joined several times under different aliases to resolve each code column
        // separately.
        setBaseSelectSql("select qc_cl.*,\n" +
            "bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.munit,bs_mtrl.is_use_sku, bs_cust.cust_name, qc_mrb.mrb_rs, qc_tspl_type.tspl_type_name, qc_mtrl.spl_type_code, qc_spl_type.spl_type_name,\n" +
            "ims_org.org_name,bs_mtrl_sku_hd.sku_name,sd_wp.wp_code sd_wp_name,qc_wp.wp_code qc_wp_name,qc_qctp_type.qctp_code,qc_qctp_type.qctp_name,qc_qctp_type.qctp_spcl,qc_qctp_type.scrap_num,\n" +
            "au_user.user_name audit_user_name,\n" +
            "sd_user.user_name sd_user_name,\n" +
            "cl_user.user_name cl_user_name,\n" +
            "unsd_user.user_name unsd_user_name,\n" +
            "vi_created_name.created_name,\n" +
            "vi_updated_name.updated_name\n" +
            "from\n" +
            "qc_cl left join vi_created_name on qc_cl.created_by=vi_created_name.user_code\n" +
            "left join vi_updated_name on qc_cl.updated_by=vi_updated_name.user_code\n" +
            "left join ims_org on qc_cl.org_code = ims_org.org_code \n" +
            "left join qc_cl_mas on qc_cl.org_code = qc_cl_mas.org_code and qc_cl.cl_code = qc_cl_mas.cl_code \n" +
            "left join qc_qctp_type on qc_cl_mas.org_code = qc_qctp_type.org_code and qc_cl_mas.qctp_code = qc_qctp_type.qctp_code \n" +
            "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_cl.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_cl.sku_code \n" +
            "left join ims_user au_user on qc_cl.audit_user = au_user.user_code\n" +
            "left join ims_user cl_user on qc_cl.cl_user = cl_user.user_code\n" +
            "left join ims_user sd_user on qc_cl.sd_user = sd_user.user_code\n" +
            "left join ims_user unsd_user on qc_cl.unsd_user = unsd_user.user_code\n" +
            "left join bs_mtrl on qc_cl.org_code = bs_mtrl.org_code and qc_cl.mtrl_code = bs_mtrl.mtrl_code\n" +
            "left join bs_cust on qc_cl.cust_code = bs_cust.cust_code\n" +
            "left join qc_mtrl on qc_cl.org_code = qc_mtrl.org_code and qc_cl.mtrl_code = qc_mtrl.mtrl_code\n" +
            "left join bs_wp sd_wp on sd_wp.org_code = qc_cl.org_code and sd_wp.wp_code = qc_cl.sd_wp_code\n" +
            "left join bs_wp qc_wp on qc_wp.org_code = qc_cl.org_code and qc_wp.wp_code = qc_cl.qc_wp_code\n" +
            "left join qc_spl_type on qc_mtrl.spl_type_code = qc_spl_type.spl_type_code and qc_cl.org_code = qc_spl_type.org_code\n" +
            "left join bs_inspect_loc on bs_inspect_loc.inspect_loc_code = qc_cl.inspect_loc_code and qc_cl.org_code = bs_inspect_loc.org_code\n" +
            "left join qc_mrb on qc_cl.cl_code = qc_mrb.cl_code and qc_cl.org_code = qc_mrb.org_code\n" +
            "left join qc_tspl_type on qc_cl.tspl_type_code = qc_tspl_type.tspl_type_code and qc_cl.org_code = qc_tspl_type.org_code\n" +
            "left join bs_mo on qc_cl.org_code = bs_mo.org_code and bs_mo.mo_code = qc_cl.mo_code\n" +
            "left join bs_phase on qc_cl.org_code = bs_phase.org_code and bs_mo.phase_code = bs_phase.phase_code\n" +
            "where bs_phase.phase_type = 5 and qc_cl.lau_type = 7");
        // qc_cl_lpn_mas is listed as a parallel table. beforeUpdateRow below also tidies that
        // table when a qc_cl_lpn line is deleted.
        setParallelTables(new String[]{"qc_cl_lpn_mas"});

        // New headers start with zero pack count, status and result, "n" for every yes/no flag,
        // tspl_ctrl 2 and cl_lb_type 1.
        setDefaultValueProvider(values -> {
            values.setInt("pack_cnt", 0);
            values.setInt("cl_stat", 0);
            values.setInt("cl_rs", 0);
            values.setInt("tspl_stat", 0);
            values.setInt("tspl_ctrl", 2);
            values.setString("is_urgent", "n");
            values.setString("is_sts_qc", "n");
            values.setString("is_audit", "n");
            values.setString("is_mrb", "n");
            values.setInt("cl_lb_type", 1);
        });

        setUpdateWhereColumns(new String[]{"sd_mqty", "mtrl_code", "tspl_ctrl", "mg_type", "is_sts_qc",
            "cl_stat", "is_audit", "sup_code", "cl_rs", "qc_lev105e", "qc_lev1916", "tspl_type_code"});

        // The same flag value built by CoreUtils.bitOr over 9L is used for every relation rule
        // here and in the project sub-model. Each rule ties a code column to the table that must
        // hold it.
        addVerificationRule(new UpdateNumberVerificationRule("sd_mqty", 512L));
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));
        addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "qc_mtrl", CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));
        addVerificationRule(new UpdateRelationVerificationRule("sup_code", "bs_sup", CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));
        addVerificationRule(new UpdateRelationVerificationRule("tspl_type_code", "qc_tspl_type", CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));

        // cl_code is generated automatically on insert; the sub-model queries and the lpn/proc
        // joins all key on it together with org_code.
        setAutoCodeColumns(new String[]{"cl_code"});
        // Project lines: one row per inspection project of the header, with names resolved for the
        // project, sampling scheme, tool and sub-material.
        SubDataModel qcsClPrjModel = new SubDataModel("qc_cl_prj");
        qcsClPrjModel.setBaseSelectSql("select qc_cl_prj.*,\n" +
            "bs_spl_prj.spl_prj_name,\n" +
            "qc_spl_sch.spl_sch_name,\n" +
            "qc_spl_sch.spl_sch_type,\n" +
            "vi_bs_spl_tool.spl_tool_name,\n" +
            "bs_mtrl.mtrl_name sub_mtrl_name,\n" +
            "ims_org.org_name,\n" +
            "vi_created_name.created_name,\n" +
            "vi_updated_name.updated_name\n" +
            "from qc_cl_prj\n" +
            "left join bs_spl_prj on bs_spl_prj.org_code = qc_cl_prj.org_code and bs_spl_prj.spl_prj_code = qc_cl_prj.spl_prj_code\n" +
            "left join qc_spl_sch on qc_spl_sch.org_code = qc_cl_prj.org_code and  qc_spl_sch.spl_sch_code = qc_cl_prj.spl_sch_code\n" +
            "left join vi_bs_spl_tool on vi_bs_spl_tool.org_code = qc_cl_prj.org_code and vi_bs_spl_tool.spl_tool_code = qc_cl_prj.spl_tool_code\n" +
            "left join bs_mtrl on qc_cl_prj.org_code = bs_mtrl.org_code and qc_cl_prj.sub_mtrl_code = bs_mtrl.mtrl_code\n" +
            "left join ims_org on qc_cl_prj.org_code = ims_org.org_code\n" +
            "left join vi_created_name on qc_cl_prj.created_by=vi_created_name.user_code\n" +
            "left join vi_updated_name on qc_cl_prj.updated_by=vi_updated_name.user_code\n" +
            "where qc_cl_prj.org_code = :org_code and qc_cl_prj.cl_code=:cl_code");
        // A new project line samples once by default. AC, RE, level and AQL start empty, and
        // val_src_type starts at 1.
        qcsClPrjModel.setDefaultValueProvider(values -> {
            values.setInt("spl_count", 1);
            values.setNull("spl_ac");
            values.setNull("spl_re");
            values.setNull("spl_lev");
            values.setNull("aql");
            values.setInt("val_src_type", 1);
        });
        qcsClPrjModel.setUpdateWhereColumns(new String[]{"spl_sch_type", "spl_prj_code", "aql",
            "spl_sqty", "spl_ac", "spl_re", "spl_sch_code", "val_src_type", "spl_lev", "spl_item_rs",
            "sub_mtrl_code"});
        qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));
        qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("spl_prj_code", "bs_spl_prj", CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));
        qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("spl_sch_code", "qc_spl_sch", CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));
        qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("spl_tool_code", "vi_bs_spl_tool", CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));
        qcsClPrjModel.addVerificationRule(new UpdateNumberVerificationRule("spl_count", 512L));
        // seq numbers the project lines per header starting at 1; the nested dt_atts query selects
        // by this seq.
        qcsClPrjModel.setAutoIncColumnCode("seq");
        qcsClPrjModel.setAutoIncBaseNum(1);

        // Attachments for a single project line, found through qc_cl_prj.global_id =
        // ims_atts.att_ref_id. The inner join returns nothing until the project row exists.
        SubDataModel dtAttsModel = new SubDataModel("dt_atts");
        dtAttsModel.setTableName("ims_atts");
        dtAttsModel.setBaseSelectSql("select ims_atts.*,vi_created_name.created_name,vi_updated_name.updated_name\n" +
            "from ims_atts\n" +
            "left join vi_created_name on ims_atts.created_by=vi_created_name.user_code\n" +
            "left join vi_updated_name on ims_atts.updated_by=vi_updated_name.user_code\n" +
            " join qc_cl_prj on qc_cl_prj.global_id=ims_atts.att_ref_id where qc_cl_prj.org_code=:org_code and qc_cl_prj.cl_code=:cl_code and qc_cl_prj.seq = :seq ");
        // Nesting dt_atts under the project model, rather than the header, is what gives its query
        // a :seq value from a project row.
        qcsClPrjModel.add(dtAttsModel);
        this.add(qcsClPrjModel);
        // Lot/label lines. scrap_type comes from the qc_cl_lpn_mas row with the same org, cl_code
        // and seq. sku_name needs the header's mtrl_code, so qc_cl is joined back in.
        SubDataModel qcsClLpnModel = new SubDataModel("qc_cl_lpn");
        qcsClLpnModel.setBaseSelectSql("select qc_cl_lpn.*,qc_cl_lpn_mas.scrap_type,\n" +
            "ims_org.org_name,\n" +
            "vi_created_name.created_name,\n" +
            "vi_updated_name.updated_name,\n" +
            "bs_mtrl_sku_hd.sku_name \n" +
            "from qc_cl_lpn\n" +
            "left join qc_cl_lpn_mas on qc_cl_lpn_mas.org_code = qc_cl_lpn.org_code and qc_cl_lpn_mas.cl_code = qc_cl_lpn.cl_code and qc_cl_lpn_mas.seq = qc_cl_lpn.seq \n" +
            "left join qc_cl on qc_cl_lpn.org_code = qc_cl.org_code and qc_cl.cl_code = qc_cl_lpn.cl_code \n" +
            "left join ims_org on qc_cl_lpn.org_code = ims_org.org_code\n" +
            "left join vi_created_name on qc_cl_lpn.created_by=vi_created_name.user_code\n" +
            "left join vi_updated_name on qc_cl_lpn.updated_by=vi_updated_name.user_code\n" +
            "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_cl_lpn.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_cl_lpn.sku_code \n" +
            "where qc_cl_lpn.org_code = :org_code and qc_cl_lpn.cl_code=:cl_code");
        // A new lot line starts with lpn_rs 0.
        qcsClLpnModel.setDefaultValueProvider(values ->
            values.setInt("lpn_rs", 0)
        );
        qcsClLpnModel.setUpdateWhereColumns(new String[]{"sku_code", "lotno", "lpn", "lpn_qty","init_lqty", "lpn_rs"});
        // This seq is the key shared with qc_cl_lpn_mas and referenced by qc_cl_proc.lpn_seq, so
        // renumbering lots would detach both.
        qcsClLpnModel.setAutoIncColumnCode("seq");
        qcsClLpnModel.setAutoIncBaseNum(1);
        this.add(qcsClLpnModel);


        //接收记录
        SubDataModel qcClProcModel = new SubDataModel("qc_cl_proc");
        // All four inner joins must match: a processing record is listed only if its project (by
        // spl_prj_code), header, lot (lpn_seq to seq) and bs_spl_prj row exist. Sub-material and
        // NG item names are optional left joins.
        qcClProcModel.setBaseSelectSql("select qc_cl_proc.*,qc_cl_prj.seq,qc_cl_prj.spl_sch_code,qc_cl.mtrl_code,qc_cl_lpn.lpn,qc_cl_lpn.lotno,qc_cl_lpn.sku_code,bs_spl_prj.spl_prj_name,bs_mtrl.mtrl_name sub_mtrl_name,bs_ng_item.ng_item_name from qc_cl_proc \n" +
            "inner join qc_cl_prj on qc_cl_prj.org_code= qc_cl_proc.org_code and qc_cl_prj.cl_code = qc_cl_proc.cl_code and qc_cl_prj.spl_prj_code = qc_cl_proc.spl_prj_code \n" +
            "inner join qc_cl on qc_cl.org_code= qc_cl_proc.org_code and qc_cl.cl_code = qc_cl_proc.cl_code \n" +
            "inner join qc_cl_lpn  on qc_cl_lpn.org_code= qc_cl_proc.org_code and qc_cl_lpn.cl_code = qc_cl_proc.cl_code and qc_cl_lpn.seq = qc_cl_proc.lpn_seq \n" +
            "inner join bs_spl_prj on bs_spl_prj.org_code= qc_cl_prj.org_code and bs_spl_prj.spl_prj_code = qc_cl_prj.spl_prj_code left join bs_mtrl on bs_mtrl.org_code= qc_cl_proc.org_code and bs_mtrl.mtrl_code = qc_cl_proc.sub_mtrl_code left join bs_ng_item on bs_ng_item.org_code= qc_cl_proc.org_code and bs_ng_item.ng_item_code = qc_cl_proc.ng_item_code where qc_cl_proc.org_code = :org_code and qc_cl_proc.cl_code = :cl_code ");
        this.add(qcClProcModel);

        // Header-level attachments, matching supportAtt = true on the @DataModel annotation.
        this.add(new ImsAttsDataModel());
    }

    /**
     * Runs before every header query. When the caller gives no order, urgent rows come first ("y"
     * sorts above "n" in descending order), then the oldest.
     */
    @Override
    public void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            selectParams.setOrderBy("is_urgent desc,created_date asc");
        }
        // lpn is not a qc_cl column, so an lpn filter becomes a raw SQL exists test on qc_cl_lpn
        // correlated through alias xx. Only one condition is taken when several are given.
        // Example: lpn = "L01" puts "L01" into fixedParams as :lpn and matches headers that have
        // any lot line with that lpn.
        Collection<ConditionDto> aList = selectParams.getConditionDto("lpn");
        if (CollectionUtils.isNotEmpty(aList)) {
            ConditionDto conditionDto = CoreUtils.getAnyOne(aList);
            conditionDto.getCondition().setCustom("n");
            conditionDto.getCondition().setOperator("sql");
            // The entered value must be copied out before the next line overwrites it with the SQL
            // text; it then reaches the query as a bound :lpn parameter.
            fixedParams.setObject("lpn", conditionDto.getCondition().getValue());
            conditionDto.getCondition().setValue("exists (select 1  from qc_cl_lpn where xx.org_code = qc_cl_lpn.org_code and xx.cl_code = qc_cl_lpn.cl_code and qc_cl_lpn.lpn = :lpn )");
        }
    }

    /**
     * Runs for every row being saved in any model of the tree; getModelCode tells header rows from
     * sub-model rows.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        super.beforeUpdateRow(event);
        // Only the update type "delete" counts; inserts and edits of lot lines leave qc_cl_lpn_mas
        // alone.
        boolean isDelete = "delete".equals(event.getUpdateType());
        if (Objects.equals("qc_cl", event.getModel().getModelCode())) {
            // Header rows of every update type are checked by the service with the same constant 7
            // and the update type.
            qcClService.checkQcCl(event.getCurrentRow(), 7, event.getUpdateType());
        }
        //删除明细子表lpn时，同时删除对应的qc_cl_lpn_mas记录
        if (Objects.equals("qc_cl_lpn", event.getModel().getModelCode()) && isDelete) {
            existsAndDelete("qc_cl_lpn_mas", event.getCurrentRow());
        }
    }

    /**
     * Confirm action; the per-row work for this model is in confirmRow below.
     */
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
     * Submit passes only the row and the constant 7, while unSubmitRow passes params and row
     * without the constant.
     */
    protected void submitRow(final DataRow params, final DataRow dataRow) {
        qcClService.submitRow(dataRow, 7);
    }

    protected void unSubmitRow(final DataRow params, final DataRow dataRow) {
        qcClService.unSubmitRow(params, dataRow);
    }

    /**
     * Order matters. The service confirm runs first, then the scrap check, whose exception aborts
     * the rest. Next the sampling scheme is copied and the rule update runs. Finally exactly one
     * of MRB creation or result push happens, and the custom hook runs last.
     */
    @Override
    protected void confirmRow(final DataRow params, final DataRow dataRow) {
        qcClService.confirmRow(dataRow);
        //报废数量大于0时必须选择报废类型
        String sql = "select qc_cl_lpn.*,qc_cl_lpn_mas.scrap_type from qc_cl_lpn left join qc_cl_lpn_mas on qc_cl_lpn_mas.org_code = qc_cl_lpn.org_code and qc_cl_lpn_mas.cl_code = qc_cl_lpn.cl_code and qc_cl_lpn_mas.seq = qc_cl_lpn.seq where qc_cl_lpn.org_code=:org_code and qc_cl_lpn.cl_code=:cl_code";
        // Reads the lot lines from the database by the row's org_code and cl_code, after
        // qcClService.confirmRow has run, so it sees the stored scrap quantities and types.
        DataTable lpns = masterDaoHelper.select(sql, dataRow );
        lpns.forEach(d -> {
            // Example: lot "L01" with scrap_qty 3 and no scrap_type fails with message
            // qc.msg.0630, formatted with "L01" and "3". Lots with a zero scrap quantity pass
            // without a type.
            if (NumberUtils.greater(d.getNumeric("scrap_qty"), BigDecimal.ZERO) && d.notExistsOrIsEmpty("scrap_type")) {
                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0630", d.getString("lpn") ,NumberUtils.toStr(d.getNumeric("scrap_qty"))));
            }
        });
        // prjs is read from the row passed in, not from the database. If it is missing or empty,
        // splSchCode stays null and the rule update below is skipped.
        DataTable prjs = dataRow.getObject("prjs", DataTable.class);
        String splSchCode = null;
        if (null != prjs && !prjs.isEmpty()) {
            for (DataRow r : prjs.getRows()) {
                int splSchType = DataRowUtils.getIntOrOld(r,"spl_sch_type");
                // Only the first project line whose scheme type is 1, 2, 3, 5 or 6 is used.
                // Example: types 4 then 2 skip the first line and copy the second line's scheme.
                if (Arrays.asList(new Integer[]{1, 2, 3, 5, 6}).contains(splSchType)) {
                    splSchCode = DataRowUtils.getStringOrOld(r,"spl_sch_code");
                    // Writing the type and code onto the header row comes before updateQcRule,
                    // which receives this same row.
                    dataRow.setInt("spl_sch_type", splSchType);
                    dataRow.setString("spl_sch_code", splSchCode);
                    break;
                }
            }
        }

        // An empty scheme code, as well as null, skips the rule update.
        if (StringUtils.isNotEmpty(splSchCode)) {//抽样方案不为空时更新检验规则
            qcClService.updateQcRule(dataRow, 7);
        }


        // MRB is opened only when is_mrb is "y" and cl_rs is 2. Every other combination pushes the
        // result with false instead, so the two calls never both run.
        if (Objects.equals("y", dataRow.getString("is_mrb")) && dataRow.getInt("cl_rs") == 2) {
            qcMrbService.addMrb(dataRow);
        } else {
            qcClCommonService.pushQcResult(dataRow, 7, false);
        }
        // QC审核调用自定义接口调用
        checkHelper.checkCustomInterfaceCall(() -> qcServiceIntercept.qcSaveForClAuditApi(dataRow));
    }

    /**
     * 根据 check_type 返回检验数据
     * 1:检验项目及复合物料
     * 2:物料参数
     * 3:AC/RE
     * 4:1916 结果
     */
    @ResponseBody
    @RequestMapping(value = "/selectQcClData", method = RequestMethod.POST)
    public DataRow selectQcClData(@RequestBody Params params) {
        // check_type must be present under the 3L check option. Example: check_type 5 passes this
        // check and the authority check, then fails in the final else with the invalid operator
        // type message.
        checkHelper.checkParams(params, "check_type", 3L);
        int checkType = params.getInt("check_type");
        // Select authority for org_code is checked before any service call. Each branch passes the
        // constant 7.
        authorityHelper.checkUrl("select", params.getString("org_code"));
        if (checkType == 1) {//1:检验计划
            return qcClService.getPrjDataAndComplexMtrl(params, 7);
        } else if (checkType == 2) {
            return qcClService.getMtrlParams(params, 7);
        } else if (checkType == 3) {
            return qcClService.getAcre(params, 7);
        } else if (checkType == 4) {
            return qcClService.get1916Result(params, 7);
        }else {
            throw new BusinessException(messageHelper.getAsFormat("common.invalid.operator.type",  params.getInt("check_type") ));
        }

    }

    /**
     *  查询执行的接收记录
     */
    @ResponseBody
    @RequestMapping(value = "/queryProc", method = RequestMethod.POST)
    public DataTable queryProc(@RequestBody Params params) {
        // Processing records require org, material and inspection code; unlike the sub-model
        // query, this goes through qcClService.queryProc.
        checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code", "cl_code"}, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));
        return qcClService.queryProc(params);
    }


    /**
     * 拆分批号
     */
    @ResponseBody
    @RequestMapping(value = "/splitLpn", method = RequestMethod.POST)
    public DataRow splitLpn(@RequestBody Params params) {
        // Splitting changes data, so this needs modify authority, not select.
        checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code", "cl_code"}, 3L);
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        return qcClService.splitLpn(params, 7);
    }
    /**
     * 实时执行报废拆分
     */
    @ResponseBody
    @RequestMapping(value = "/splitScrapLpn", method = RequestMethod.POST)
    public DataRow splitScrapLpn(@RequestBody Params params) {
        // Same guards as splitLpn; only the service method differs.
        checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code", "cl_code"}, 3L);
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        return qcClService.splitScrapLpn(params, 7);
    }

    /**
     * 修改检验数据
     */
    @ResponseBody
    @RequestMapping(value = "/editQcData", method = RequestMethod.POST)
    public DataRow editProc(@RequestBody Params params) {
        // Checks only modify authority for org_code before passing params to editQcData; no
        // required parameters are listed here.
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        return qcClService.editQcData(params);
    }

    /**
     * Returns the standard attachments of the material's qc_mtrl record. Through the inner join,
     * the table is empty when no qc_mtrl row exists for the org and material.
     */
    @ResponseBody
    @RequestMapping(value = "/getMtrlStdAtts", method = RequestMethod.POST)
    public DataTable getMtrlStdAtts(@RequestBody Params params){
        checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code"}, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));
        //物料标准附件
        String sql = "select ims_atts.*  from ims_atts\n" +
            " join qc_mtrl on qc_mtrl.global_id=ims_atts.att_ref_id where qc_mtrl.org_code=:org_code and qc_mtrl.mtrl_code=:mtrl_code ";

        DataTable mtrlAtts = masterDaoHelper.select(sql, params);
        return mtrlAtts;
    }

    /**
     * Extra checks apply only to the "import" step; any other step goes straight to the inherited
     * import.
     */
    @Override
    protected DataRow internalImportData(DataRow params) {
        if ("import".equals(params.getString("step"))) {
            DataRow result = super.internalImportData(params);
            //导入后校验基础数据，无错误时再校验抽样数量
            qcClService.importProcBaseCheck(params, result);
            // Sampling-count checks run only after the base-data checks report zero errors.
            // Example: total_error_count 2 returns the result at once without the count check.
            if (result.getInt("total_error_count") > 0) {
                return result;
            }
            qcClService.importProcSplCountCheck(params, result);
            return result;
        }
        return super.internalImportData(params);
    }

    /**
     * 获取打印的数据和打印模板
     */

    @ResponseBody
    @PostMapping("/getPrintData")
    public DataRow getPrintData(@RequestBody final Params params) {
        // select_data holds the rows chosen for printing; each row's lpn is used as the label
        // code.
        checkHelper.checkParams(params, new String[]{"org_code", "print_method", "select_data"}, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));
        DataTable selectData = params.getObject("select_data", DataTable.class);
        // 获取标签的数据
        DataTable printDataTable = new DataTable();
        // Rows are handled one at a time and their print rows are appended in order to one table.
        // If select_data is empty, the table stays empty and label_temp_code is left as the caller
        // sent it.
        selectData.forEach(x -> {
            // 获取对应信息的打印数据的信息
            DataRow printParams = DataRowImpl.create();
            printParams.setString("org_code", params.getString("org_code"));
            printParams.setString("lb_code", x.getString("lpn"));
            DataRow mesReslt = mesMoLbService.mesGetMoLbPrintTemp(printParams);
            // This is overwritten on every iteration, so the template check below sees the code
            // from the last selected row.
            params.setObject("label_temp_code", mesReslt.getObject("a_print_temp_code"));
            DataTable molbTable = mesReslt.getObject("ds_mo_lb_print", DataTable.class);
            printDataTable.addRows(molbTable.getRows());
        });
        // 获取标签的模板
        DataRow result = bsLabelPrintService.checkLabelTempData(params);
        // All collected rows are returned as one table named mes_mo_lb under print_datas in the
        // result from the template check.
        printDataTable.setTableName("mes_mo_lb");
        result.setObject("print_datas", printDataTable);
        // cur_uri is added after the template check, so only the custom print hook below receives
        // it.
        params.setObject("cur_uri", requestHelper.getRequest().getRequestURI());
        // QC打印调用自定义接口调用
        checkHelper.checkCustomInterfaceCall(() -> qcServiceIntercept.qcGetWebPrintDataApi(params, result));
        return result;
    }
}
