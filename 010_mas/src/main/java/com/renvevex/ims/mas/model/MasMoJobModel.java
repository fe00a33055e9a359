/*
 * Defines the data model for mas_mo_job header rows, with nested detail rows (mas_mo_job_dt), lot
 * rows under each detail (mas_mo_job_lb) and an unapply history (bs_unapply_log). The constructor
 * fixes the select SQL, defaults and relation rules. The framework hooks beforeSelect,
 * beforeUpdate and beforeUpdateRow then rewrite filters, check job quantities per process group
 * and generate codes. confirmRow and unSubmitRow move job_audit_stat between 1 and 2, and each
 * writes an ims log, a business document log and, on unsubmit, an unapply record. The POST
 * endpoints serve the client with code generation, quantity checks, order lookups and per-detail
 * release, all through the injected services and the inherited helpers.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.mas.mojobmanage.MasMoJobCommonService;
import com.renvevex.ims.common.service.mas.mojobmanage.MasMoJobService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Registered as a master model that also implements the confirm and unsubmit operations;
 * confirmRow and unSubmitRow are the per-row hooks those operations reach through the base class.
 */
@DataModel("mas/masMoJob")
public class MasMoJobModel extends MasterDataModel implements UnSubmitOperation, ConfirmOperation {


    /**
     * Generates document codes through createCode (header and detail codes) and stores business
     * document logs for confirm and unsubmit.
     */
    @Autowired
    private BsService bsService;
    /**
     * Holds the job quantity and lot checks called from the endpoints, plus the per-detail release
     * logic used by both release endpoints.
     */
    @Autowired
    private MasMoJobService masMoJobService;
    /**
     * Only its jobQtyCheck is used here, from beforeUpdate, to check the net quantity growth of
     * each process group when a whole document is saved.
     */
    @Autowired
    private MasMoJobCommonService masMoJobCommonService;
    /**
     * Reads the per-phase parameter masp0009 for an org and phase_code in checkMoTeamDataPhase.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * Wires the whole model tree once: header SQL and rules, then the detail model with its own
     * lot model, then the unapply log model. Child SQL uses named parameters such as :org_code and
     * :mo_job_code, which are filled from the parent row's columns.
     */
    public MasMoJobModel() {
        setModelCode("mas_mo_job");
        StringBuilder builder = new StringBuilder();
        // The header select pulls order data from bs_mo and bs_mo_mas, product text from
        // vi_bs_prod and user names for auditor, creator and updater. All joins are left joins, so
        // a header still appears when a related row is missing.
        builder.append("select mas_mo_job.*,ims_user.user_name audit_name,bs_mo.prod_code,\n");
        builder.append("ims_org.org_name,vi_bs_prod.prod_name,vi_bs_prod.prod_desc,bs_mo.p_qty,\n");
        builder.append("bs_mo_mas.pro_code,bs_pro_info.pro_name,bs_mo_mas.mo_level,bs_phase_mas.phase_resource,\n");
        builder.append("vi_created_name.created_name,vi_updated_name.updated_name,bs_mo_mas.use_job_lb,");
        builder.append("bs_mo.phase_code,bs_mo.delivery_date\n");
        builder.append("from mas_mo_job\n");
        builder.append("left join ims_org on mas_mo_job.org_code = ims_org.org_code\n");
        builder.append("left join vi_created_name on mas_mo_job.created_by=vi_created_name.user_code\n");
        builder.append("left join vi_updated_name on mas_mo_job.updated_by=vi_updated_name.user_code\n");
        builder.append("left join bs_mo on bs_mo.org_code = mas_mo_job.org_code and bs_mo.mo_code=mas_mo_job.mo_code \n");
        builder.append("left join vi_bs_prod on vi_bs_prod.org_code = bs_mo.org_code and vi_bs_prod.prod_code = bs_mo.prod_code\n");
        builder.append("left join ims_user on mas_mo_job.audit_by=ims_user.user_code\n");
        builder.append("left join bs_mo_mas on bs_mo.mo_code = bs_mo_mas.mo_code and bs_mo_mas.org_code = bs_mo.org_code \n");
        builder.append("left join bs_pro_info on bs_mo_mas.pro_code = bs_pro_info.pro_code and bs_pro_info.org_code = mas_mo_job.org_code \n");
        builder.append("left join bs_phase_mas on bs_phase_mas.org_code = bs_mo.org_code and bs_phase_mas.phase_code = bs_mo.phase_code \n");
        setBaseSelectSql(builder.toString());
        // New headers start with type, status and audit status at 1. confirmRow only accepts
        // job_audit_stat 1, and beforeUpdateRow only lets a header be updated or deleted while it
        // still has that audit status.
        setDefaultValueProvider(values -> {
            values.setInt("mo_job_type", 1);
            values.setInt("mo_job_stat", 1);
            values.setInt("job_audit_stat", 1);
        });
        // mo_job_code is also filled explicitly by beforeUpdateRow for inserts, from the
        // MAS_MO_JOB_CODE numbering rule.
        setAutoCodeColumns("mo_job_code");
        this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));
        // The _stat_values_in_mo_stat entry limits the mo_code relation check to bs_mo rows whose
        // mo_stat is 3, 2, 5 or 1.
        DataRow params = DataRowImpl.create();
        params.setObject("_stat_values_in_mo_stat", Arrays.asList(3, 2, 5, 1));
        this.addVerificationRule(new UpdateRelationVerificationRule("mo_code", "bs_mo",
                CoreUtils.bitOr(6177L), params));
        this.setUpdateWhereColumns("org_code", "mo_code");
        //工单工序
        SubDataModel masMoJobDtModel = new SubDataModel("mas_mo_job_dt");
        // Detail rows are read through their header so that mo_code, and from it product data,
        // comes back with each detail row. The selected mo_code also feeds the :mo_code parameter
        // of the lot SQL below.
        StringBuilder masMoJobDtSql = new StringBuilder();
        masMoJobDtSql.append("select mas_mo_job_dt.*,mas_mo_job.mo_code,bs_mo.prod_code,vi_bs_prod.prod_name,vi_bs_prod.prod_desc,\n");
        masMoJobDtSql.append("bs_wp.wp_name,bs_wc.wc_name,ims_dept.dept_name,bs_team.team_name,bs_wu.wu_name,bs_dev.dev_name,\n");
        masMoJobDtSql.append("bs_emp.em_name em_name_mes,bs_sup.sup_name out_sup_name,ims_org.org_name,\n");
        masMoJobDtSql.append("vi_created_name.created_name,bs_wp_mas.wp_kind,bs_wp_mas.wp_dt_type,clo.user_name close_name,\n");
        masMoJobDtSql.append("vi_updated_name.updated_name,ims_user.user_name job_cfm_name,bs_mo_tpwp.is_tf_lb\n");
        masMoJobDtSql.append("from mas_mo_job_dt\n");
        masMoJobDtSql.append("left join ims_org on mas_mo_job_dt.org_code = ims_org.org_code\n");
        masMoJobDtSql.append("left join vi_created_name on mas_mo_job_dt.created_by=vi_created_name.user_code\n");
        masMoJobDtSql.append("left join vi_updated_name on mas_mo_job_dt.updated_by=vi_updated_name.user_code\n");
        masMoJobDtSql.append("left join mas_mo_job on mas_mo_job_dt.org_code = mas_mo_job.org_code and mas_mo_job.mo_job_code = mas_mo_job_dt.mo_job_code\n");
        masMoJobDtSql.append("left join bs_mo on mas_mo_job.mo_code = bs_mo.mo_code and mas_mo_job.org_code = bs_mo.org_code \n");
        masMoJobDtSql.append("left join vi_bs_prod on bs_mo.prod_code = vi_bs_prod.prod_code  and vi_bs_prod.org_code = bs_mo.org_code \n");
        masMoJobDtSql.append("left join bs_wp on bs_wp.org_code = mas_mo_job_dt.org_code and bs_wp.wp_code = mas_mo_job_dt.wp_code \n");
        masMoJobDtSql.append("left join bs_wp_mas on bs_wp.org_code = bs_wp_mas.org_code and bs_wp.wp_code = bs_wp_mas.wp_code \n");
        masMoJobDtSql.append("left join bs_wc on mas_mo_job_dt.org_code = bs_wc.org_code and mas_mo_job_dt.wc_code = bs_wc.wc_code \n");
        masMoJobDtSql.append("left join ims_dept on mas_mo_job_dt.org_code = ims_dept.org_code and mas_mo_job_dt.dept_code = ims_dept.dept_code \n");
        masMoJobDtSql.append("left join bs_team on mas_mo_job_dt.org_code = bs_team.org_code and mas_mo_job_dt.team_code = bs_team.team_code \n");
        masMoJobDtSql.append("left join bs_wu on mas_mo_job_dt.wu_code = bs_wu.wu_code and mas_mo_job_dt.org_code = bs_wu.org_code \n");
        masMoJobDtSql.append("left join bs_dev on mas_mo_job_dt.dev_code = bs_dev.dev_code and mas_mo_job_dt.org_code = bs_dev.org_code \n");
        masMoJobDtSql.append("left join bs_emp on mas_mo_job_dt.em_code = bs_emp.em_code and mas_mo_job_dt.org_code = bs_emp.org_code \n");
        masMoJobDtSql.append("left join bs_sup on mas_mo_job_dt.out_sup_code = bs_sup.sup_code \n");
        masMoJobDtSql.append("left join ims_user on mas_mo_job_dt.job_cfm_by=ims_user.user_code\n");
        masMoJobDtSql.append("left join bs_mo_tpwp on mas_mo_job.mo_code = bs_mo_tpwp.mo_code and mas_mo_job_dt.org_code = bs_mo_tpwp.org_code \n");
        masMoJobDtSql.append(" and bs_mo_tpwp.mo_tpwp_id =  mas_mo_job_dt.mo_tpwp_id \n");
        masMoJobDtSql.append("left join ims_user clo on mas_mo_job_dt.close_by=clo.user_code\n");
        // Only detail rows with a positive job_qty are returned. Zero-quantity rows stay in the
        // table but are not shown under the header.
        masMoJobDtSql.append("where mas_mo_job_dt.org_code=:org_code and mas_mo_job_dt.mo_job_code=:mo_job_code and mas_mo_job_dt.job_qty > 0 \n");
        masMoJobDtModel.setBaseSelectSql(masMoJobDtSql.toString());
        // New detail rows default to status 1, work type 1, out type 1 and is_job_cfm "n".
        masMoJobDtModel.setDefaultValueProvider(values -> {
            values.setInt("job_dt_stat", 1);
            values.setInt("wp_work_type", 1);
            values.setString("is_job_cfm", "n");
            values.setInt("wp_out_type", 1);
        });
        //工序
        masMoJobDtModel.addVerificationRule(new UpdateRelationVerificationRule("wp_code", "bs_wp",
                CoreUtils.bitOr(9L)));
        //工作中心
        masMoJobDtModel.addVerificationRule(new UpdateRelationVerificationRule("wc_code", "bs_wc",
                CoreUtils.bitOr(9L)));
        //部门
        masMoJobDtModel.addVerificationRule(new UpdateRelationVerificationRule("dept_code", "ims_dept",
                CoreUtils.bitOr(9L)));
        //班组
        masMoJobDtModel.addVerificationRule(new UpdateRelationVerificationRule("team_code", "bs_team",
                CoreUtils.bitOr(9L)));
        //设备
        masMoJobDtModel.addVerificationRule(new UpdateRelationVerificationRule("dev_code", "bs_dev",
                CoreUtils.bitOr(9L)));
        //员工
        masMoJobDtModel.addVerificationRule(new UpdateRelationVerificationRule("em_code", "bs_emp",
                CoreUtils.bitOr(521L)));
        // The bs_sup key column is sup_code while the detail column is out_sup_code, so this row
        // pairs the two names for the supplier relation rule below.
        DataRow supMap = new DataRowImpl();
        supMap.setString("sup_code", "out_sup_code");
        //委外商
        masMoJobDtModel.addVerificationRule(new UpdateRelationVerificationRule("out_sup_code",
                "bs_sup", CoreUtils.bitOr(9L), supMap));
        //数量
        masMoJobDtModel.addVerificationRule(new UpdateNumberVerificationRule("job_qty",
                512L));
        //批次
        SubDataModel masMoJobLbModel = new SubDataModel("mas_mo_job_lb");
        // lb_grp comes from mes_mo_lb, aliased a. Because the WHERE clause tests a.mo_code, lot
        // rows with no matching mes_mo_lb row, or one for a different order, are dropped even
        // though the join is a left join.
        StringBuilder masMoJobLbSql = new StringBuilder();
        masMoJobLbSql.append("select mas_mo_job_lb.*,\n");
        masMoJobLbSql.append("ims_org.org_name,\n");
        masMoJobLbSql.append("vi_created_name.created_name,\n");
        masMoJobLbSql.append("vi_updated_name.updated_name,a.lb_grp \n");
        masMoJobLbSql.append("from mas_mo_job_lb\n");
        masMoJobLbSql.append("left join mes_mo_lb a on mas_mo_job_lb.org_code = a.org_code and mas_mo_job_lb.lb_code = a.lb_code \n");
        masMoJobLbSql.append("left join ims_org on mas_mo_job_lb.org_code = ims_org.org_code\n");
        masMoJobLbSql.append("left join vi_created_name on mas_mo_job_lb.created_by=vi_created_name.user_code\n");
        masMoJobLbSql.append("left join vi_updated_name on mas_mo_job_lb.updated_by=vi_updated_name.user_code\n");
        masMoJobLbSql.append("where mas_mo_job_lb.org_code=:org_code and mas_mo_job_lb.mo_job_dt_code=:mo_job_dt_code\n");
        // Lots with a zero or negative lb_job_qty are hidden, in the same way the detail SQL hides
        // zero-quantity detail rows.
        masMoJobLbSql.append("and mas_mo_job_lb.lb_job_qty >0 and a.mo_code =:mo_code \n");
        masMoJobLbModel.setBaseSelectSql(masMoJobLbSql.toString());
        // Lots hang under the detail model, so :mo_job_dt_code and :mo_code are taken from each
        // detail row, not from the header.
        masMoJobDtModel.add(masMoJobLbModel);
        add(masMoJobDtModel);
        //反审核日志
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        StringBuilder unapplyLogSql = new StringBuilder();
        unapplyLogSql.append("select bs_unapply_log.*, \n");
        unapplyLogSql.append("vi_updated_name.updated_name \n");
        unapplyLogSql.append("from bs_unapply_log \n");
        unapplyLogSql.append("left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code \n");
        unapplyLogSql.append("where bs_unapply_log.unapply_global_id =:global_id \n");
        unapplyLogModel.setBaseSelectSql(unapplyLogSql.toString());
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        add(unapplyLogModel);
    }

    /**
     * lb_code, mo_job_dt_code and wp_code are not header columns, so a filter on any of them is
     * turned into an EXISTS subquery against the detail and lot tables. The filter value moves
     * into fixedParams under the same name, and xx stands for the header in the outer query. For
     * example, a filter lb_code = L7 becomes exists(... a.lb_code = :lb_code ...) with lb_code =
     * L7, returning every header that has any detail carrying lot L7.
     */
    @Override
    public void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        //把批次转成自定义条件
        Collection<ConditionDto> aList = selectParams.getConditionDto("lb_code");
        // getAnyOne takes a single condition, so when several conditions on lb_code arrive only
        // one of them is rewritten.
        if (CollectionUtils.isNotEmpty(aList)) {
            ConditionDto conditionDto = CoreUtils.getAnyOne(aList);
            conditionDto.getCondition().setCustom("n");
            conditionDto.getCondition().setOperator("sql");
            fixedParams.setObject("lb_code", conditionDto.getCondition().getValue());
            conditionDto.getCondition().setValue("exists (select 1 from mas_mo_job_lb a left join mas_mo_job_dt b on a.mo_job_dt_code = b.mo_job_dt_code \n" +
                    "and a.org_code =b.org_code \n" +
                    "where b.mo_job_code =xx.mo_job_code and a.lb_code =:lb_code and b.org_code =xx.org_code)");
        }
        // Same rewrite for a detail code: keeps headers owning a detail row with that
        // mo_job_dt_code.
        Collection<ConditionDto> jobDt = selectParams.getConditionDto("mo_job_dt_code");
        if (CollectionUtils.isNotEmpty(jobDt)) {
            ConditionDto conditionDto = CoreUtils.getAnyOne(jobDt);
            conditionDto.getCondition().setCustom("n");
            conditionDto.getCondition().setOperator("sql");
            fixedParams.setObject("mo_job_dt_code", conditionDto.getCondition().getValue());
            conditionDto.getCondition().setValue("exists (select 1 from mas_mo_job_dt b\n" +
                    "where b.mo_job_code =xx.mo_job_code and b.mo_job_dt_code =:mo_job_dt_code and b.org_code =xx.org_code)");
        }
        // Same rewrite for a process code: keeps headers with at least one detail row on that
        // wp_code.
        Collection<ConditionDto> wpDt = selectParams.getConditionDto("wp_code");
        if (CollectionUtils.isNotEmpty(wpDt)) {
            ConditionDto conditionDto = CoreUtils.getAnyOne(wpDt);
            conditionDto.getCondition().setCustom("n");
            conditionDto.getCondition().setOperator("sql");
            fixedParams.setObject("wp_code", conditionDto.getCondition().getValue());
            conditionDto.getCondition().setValue("exists (select 1 from bs_wp a left join mas_mo_job_dt b on a.wp_code = b.wp_code \n" +
                    "and a.org_code =b.org_code \n" +
                    "where b.mo_job_code =xx.mo_job_code and a.wp_code =:wp_code and b.org_code =xx.org_code)");
        }
    }

    /**
     * 单据修改前的检查
     */
    @Override
    protected void beforeUpdate(DataTable dataTable) {
        // For each saved header it works out the signed change in job_qty that the submitted
        // detail rows cause. These changes are summed per (wp_code, wp_out_type, mo_job_type), and
        // only groups with a net increase are passed to jobQtyCheck, so a save that only lowers
        // quantities is not checked.
        super.beforeUpdate(dataTable);
        for (DataRow row : dataTable.getRows()) {
            // Headers saved without any detail changes have nothing to check.
            if (row.notExistsOrIsEmpty("mas_mo_job_dt")) {
                continue;
            }
            // A deleted header is skipped because its quantities are being removed, not added.
            if (row.getString("_update_type_").equals("delete")) {
                continue;
            }
            String orgCode = DataRowUtils.getStringOrOld(row, "org_code");
            String moJobCode = DataRowUtils.getStringOrOld(row, "mo_job_code");
            String moCode = "";
            String moTpwpId = "";
            String wpCode = "";
            int moJobType = 1;
            int wpOutType = 1;
            BigDecimal newJobQty = BigDecimal.ZERO;
            DataRow moCheck = new DataRowImpl();
            moCheck.setString("org_code", orgCode);
            // An inserted header carries its own type and order. An updated one may leave them
            // out, so the stored job row read by checkData supplies any missing value.
            if (row.getString("_update_type_").equals("insert")) {
                moJobType = row.getInt("mo_job_type");
                moCheck.setString("mo_code", row.getString("mo_code"));
            } else {
                DataRow checkRow = new DataRowImpl();
                checkRow.setString("org_code", orgCode);
                checkRow.setString("mo_job_code", moJobCode);
                DataRow job = checkHelper.checkData("mas_mo_job", checkRow, 1L);
                if (row.existsAndNotEmpty("mo_job_type")) {
                    moJobType = row.getInt("mo_job_type");
                } else {
                    moJobType = job.getInt("mo_job_type");
                }
                if (row.existsAndNotEmpty("mo_code")) {
                    moCheck.setString("mo_code", row.getString("mo_code"));
                } else {
                    moCheck.setString("mo_code", job.getString("mo_code"));
                }
            }
            // The bs_mo_mas lookup checks the order, and its mo_code is the one written into every
            // group row.
            DataRow moInfo = checkHelper.checkData("bs_mo_mas", moCheck, 1L);
            moCode = moInfo.getString("mo_code");
            // Accumulator with one row per process group of this header only. It is rebuilt for
            // each header, and since moJobType is fixed per header, groups here differ only by
            // wp_code and wp_out_type.
            DataTable table = new DataTable();
            DataTable dtTable = row.getObject("mas_mo_job_dt", DataTable.class);
            for (DataRow dtRow : dtTable.getRows()) {
                BigDecimal addQty = BigDecimal.ZERO;
                // An insert adds its whole job_qty; for example, a new row of 30 gives +30.
                if (dtRow.getString("_update_type_").equals("insert")) {
                    addQty = dtRow.getNumeric("job_qty");
                    wpCode = dtRow.getString("wp_code");
                    moTpwpId = dtRow.getString("mo_tpwp_id");
                    wpOutType = dtRow.getInt("wp_out_type");
                } else if (dtRow.getString("_update_type_").equals("delete")) {
                    DataRow checkRow = new DataRowImpl();
                    checkRow.setString("org_code", orgCode);
                    checkRow.setString("mo_job_dt_code", DataRowUtils.getStringOrOld(dtRow, "mo_job_dt_code"));
                    DataRow jobDt = checkHelper.checkData("mas_mo_job_dt", checkRow, 1L);
                    addQty = NumberUtils.subtract(BigDecimal.ZERO, jobDt.getNumeric("job_qty"));
                    wpCode = jobDt.getString("wp_code");
                    moTpwpId = jobDt.getString("mo_tpwp_id");
                    wpOutType = jobDt.getInt("wp_out_type");
                } else {
                    DataRow checkRow = new DataRowImpl();
                    checkRow.setString("org_code", orgCode);
                    checkRow.setString("mo_job_dt_code", DataRowUtils.getStringOrOld(dtRow, "mo_job_dt_code"));
                    DataRow jobDt = checkHelper.checkData("mas_mo_job_dt", checkRow, 1L);
                    if (dtRow.existsAndNotEmpty("wp_code")) {
                        wpCode = dtRow.getString("wp_code");
                        moTpwpId = dtRow.getString("mo_tpwp_id");
                        if (dtRow.existsAndNotEmpty("job_qty")) {
                            addQty = dtRow.getNumeric("job_qty");
                        } else {
                            addQty = jobDt.getNumeric("job_qty");
                        }
                    } else {
                        wpCode = jobDt.getString("wp_code");
                        moTpwpId = jobDt.getString("mo_tpwp_id");
                        if (dtRow.existsAndNotEmpty("job_qty")) {
                            addQty = NumberUtils.subtract(dtRow.getNumeric("job_qty"), jobDt.getNumeric("job_qty"));
                        }
                    }
                    if (dtRow.existsAndNotEmpty("wp_out_type")) {
                        wpOutType = dtRow.getInt("wp_out_type");
                    } else {
                        wpOutType = jobDt.getInt("wp_out_type");
                    }
                }
                // Rows with no net change are left out of the groups entirely.
                if (NumberUtils.notEqual(addQty, BigDecimal.ZERO)) {
                    boolean isExists = false;
                    DataRow rowCur = null;
                    // Adds into the matching group. Because the loop does not stop at a match, a
                    // duplicate group row would also be increased, though the insert branch below
                    // never creates one.
                    for (DataRow wpRow : table.getRows()) {
                        if (wpRow.getString("wp_code").equals(wpCode)
                                && wpRow.getInt("wp_out_type") == wpOutType
                                && wpRow.getInt("mo_job_type") == moJobType
                        ) {
                            rowCur = wpRow;
                            BigDecimal v = NumberUtils.add(addQty, rowCur.getNumeric("new_job_qty"));
                            rowCur.setNumeric("new_job_qty", v);
                            isExists = true;
                        }
                    }
                    // The first detail row of a group fixes its mo_tpwp_id; later rows only change
                    // new_job_qty.
                    if (!isExists) {
                        rowCur = new DataRowImpl();
                        rowCur.setString("org_code", orgCode);
                        rowCur.setString("mo_code", moCode);
                        rowCur.setString("wp_code", wpCode);
                        rowCur.setString("mo_tpwp_id", moTpwpId);
                        rowCur.setInt("wp_out_type", wpOutType);
                        rowCur.setInt("mo_job_type", moJobType);
                        rowCur.setNumeric("new_job_qty", addQty);
                        table.add((DataRowImpl) rowCur);
                    }
                }
            }
            // Only positive net totals are checked. For example, +30 on a new row and -40 from a
            // deleted row on the same process gives -10, so no check runs for that group.
            for (DataRow wpRow : table.getRows()) {
                if (NumberUtils.greater(wpRow.getNumeric("new_job_qty"), BigDecimal.ZERO)) {
                    wpRow.setString("is_add", "y");
                    masMoJobCommonService.jobQtyCheck(wpRow);
                }
            }
        }
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // Called for every row of every model in the tree, so event.getModel() decides whether the
        // header or the detail rules apply.
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        if (event.getModel() == this) {
            // Each new header gets its code from the MAS_MO_JOB_CODE numbering rule for its org
            // before it is written.
            if (isInsert) {
                DataRow params = new DataRowImpl();
                params.setString("org_code", event.getCurrentRow().getString("org_code"));
                params.setString("dn_rule_code", "MAS_MO_JOB_CODE");
                event.getCurrentRow().setString("mo_job_code", bsService.createCode(params));
            }
            // Updates and deletes re-read the stored header through checkHelper, with
            // job_audit_stat limited to 1. A confirmed job therefore has to be unsubmitted before
            // it can be edited or removed.
            if (isUpdate || isDelete) {
                DataRow dataRow = event.getCurrentRow();
                String orgCode = DataRowUtils.getStringOrOld(dataRow, "org_code");
                String moJobCode = DataRowUtils.getStringOrOld(dataRow, "mo_job_code");
                DataRow wpParams = new DataRowImpl();
                wpParams.setString("model_code", "mas_mo_job");
                wpParams.setObject("_stat_values_in_job_audit_stat", Collections.singletonList(1));
                wpParams.setLong("check_type", 33L);
                wpParams.setString("mo_job_code", moJobCode);
                wpParams.setString("org_code", orgCode);
                checkHelper.checkData(wpParams);
            }
        }
        if (event.getModel() == this.getModel("mas_mo_job_dt")) {
            DataRow currentRow = event.getCurrentRow();
            DataRow parentRow = event.getParentRow();
            // A wu_code of "-" is turned into null so that it is not checked against bs_wu below.
            if (currentRow.existsAndNotEmpty("wu_code") && "-".equals(currentRow.getString("wu_code"))) {
                currentRow.setNull("wu_code");
            }
            // A real wu_code must exist in bs_wu for the row's org.
            if (currentRow.existsAndNotEmpty("wu_code")) {
                DataRow t = new DataRowImpl();
                t.setObject("wu_code", currentRow.getObject("wu_code"));
                String orgCode = DataRowUtils.getStringOrOld(currentRow, "org_code");
                t.setObject("org_code", orgCode);
                checkHelper.checkData("bs_wu", t, 1L);
            }
            // The header code is read from the parent row, falling back to its old value. New
            // detail rows copy it because the client does not have to send it on each detail row.
            String moJobCode = DataRowUtils.getStringOrOld(event.getParentRow(), "mo_job_code");
            if (isInsert) {
                //moJobCode赋值
                currentRow.setString("mo_job_code", moJobCode);

                DataRow moP = DataRowImpl.create();
                if ("update".equals(parentRow.getString("_update_type_"))) {
                    moP.setObject("org_code", parentRow.getString("old_org_code"));
                    moP.setObject("mo_code", parentRow.getString("old_mo_code"));
                } else {
                    moP.setObject("org_code", parentRow.getString("org_code"));
                    moP.setObject("mo_code", parentRow.getString("mo_code"));
                }
            }
        }
    }

    /**
     * Public entry point; the work per row happens in confirmRow through the inherited
     * internalConfirm.
     */
    public DataRow confirm(Params params) {
        return internalConfirm(params);
    }

    /**
     * Public entry point; the work per row happens in unSubmitRow through the inherited
     * internalUnSubmit.
     */
    public DataRow unSubmit(Params params) {
        return internalUnSubmit(params);
    }

    /**
     * Confirms one job. It must still have job_audit_stat 1 and at least one detail row of any
     * quantity. It then sets status 2 with the current user and server time, and writes the ims
     * log and the EVT_BS00035 document log from the same update row.
     */
    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        DataRow job = checkHelper.checkData("mas_mo_job", dataRow, 1L);
        checkHelper.checkStat(job, "mo_job_code", "job_audit_stat", 1);
        String wpOutSql = "select 1 \n" +
                "from mas_mo_job_dt \n" +
                "where org_code =:org_code \n" +
                "and mo_job_code=:mo_job_code and org_code=:org_code ";
        // This query has no job_qty filter, so even a detail row the sub-model hides because its
        // quantity is zero satisfies the check.
        if (!masterDaoHelper.hasData(wpOutSql, dataRow)) {
            throw new SystemException(messageHelper.getAsFormat("mas.msg.0233", dataRow.getString("mo_job_code")));
        }
        //更新状态
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("job_audit_stat", 2);
        updateParams.setObject("audit_by", requestHelper.getUser().getUserCode());
        updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());
        // updateParams holds only old_ entries for org_code and mo_job_code, so insertBsDocLog
        // reads the document keys through getStringOrOld.
        updateParams.setObject("old_job_audit_stat", dataRow.getObject("job_audit_stat"));
        updateParams.setObject("old_audit_by", dataRow.getObject("audit_by"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_mo_job_code", dataRow.getObject("mo_job_code"));
        masterDaoHelper.updateTable("mas_mo_job", updateParams);
        //写入业务单据日志
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.confirm"));
        //审核
        insertBsDocLog(updateParams, "EVT_BS00035");
    }

    /**
     * Writes an ims log of type "m" that holds the full update row as log_data. remark is the
     * localized button caption of the action taken.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String remark) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, "mo_job_code"));
        logParams.setString("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * Reverses a confirm. It needs job_audit_stat 2 and mo_job_stat still 1, clears the auditor
     * and audit date, logs EVT_BS00031, and stores the reason in bs_unapply_log, where the unapply
     * log sub-model shows it.
     */
    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        DataRow job = checkHelper.checkData("mas_mo_job", dataRow, 1L);
        checkHelper.checkStat(job, "mo_job_code", "job_audit_stat", 2);
        checkHelper.checkStat(job, "mo_job_code", "mo_job_stat", 1);
        // The reason is built from the current user and the submitted reason before anything is
        // written.
        String reason = this.checkHelper.getUnSubmitReasonMessage(this.requestHelper.getUser().getUserCode(),
                params.getString("reason"));
        //更新状态
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("job_audit_stat", 1);
        updateParams.setObject("audit_by", null);
        updateParams.setObject("audit_date", null);
        updateParams.setObject("old_job_audit_stat", dataRow.getObject("job_audit_stat"));
        updateParams.setObject("old_audit_by", dataRow.getObject("audit_by"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_mo_job_code", dataRow.getObject("mo_job_code"));
        masterDaoHelper.updateTable("mas_mo_job", updateParams);
        //写入业务单据日志
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.unsubmit"));
        //反审核
        insertBsDocLog(updateParams, "EVT_BS00031");
        // The new log row gets its key from the unapplylog_inc sequence. It is linked to the job
        // through global_id, the same column the sub-model filters on.
        DataRow insertUnapplyLog = DataRowImpl.create();
        insertUnapplyLog.setObject("unapplylog_inc", masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id", dataRow.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info", reason);
        masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
    }

    /**
     * 行修改前的检查
     */
    @ResponseBody
    @PostMapping("/moJobHasReturn")
    public DataRow moJobHasReturn(@RequestBody Params params) {
        // check_type is required. Type 1 returns a new detail code and type 2 returns the lot
        // list; any other value returns an empty row.
        checkHelper.checkParams(params, new String[]{"check_type"}, 3L);
        //校验权限
        this.authorityHelper.checkUrl("modify", params.getString("org_code"));
        if (1 == params.getInt("check_type")) {
            return this.getJobDtCode(params);
        } else if (2 == params.getInt("check_type")) {
            return this.getLbCodeList(params);
        }

        return new DataRowImpl();
    }

    @ResponseBody
    @PostMapping("/moJobNoReturn")
    public DataRow moJobNoReturn(@RequestBody Params params) {
        checkHelper.checkParams(params, new String[]{"check_type"}, 3L);
        //校验权限
        this.authorityHelper.checkUrl("modify", params.getString("org_code"));
        if (5 == params.getInt("check_type")) {
            DataRow rowCur;
            rowCur = new DataRowImpl();
            rowCur.setString("org_code", params.getString("org_code"));
            rowCur.setString("mo_code", params.getString("mo_code"));
            rowCur.setString("wp_code", params.getString("wp_code"));
            if (params.existsAndNotEmpty("mo_tpwp_id")) {
                rowCur.setString("mo_tpwp_id", params.getString("mo_tpwp_id"));
            }
            rowCur.setInt("wp_out_type", params.getInt("wp_out_type"));
            rowCur.setInt("mo_job_type", params.getInt("mo_job_type"));
            // edit_type add counts the whole new quantity. Otherwise the stored detail row, if
            // there is one, decides between the full quantity and a difference.
            if (params.getString("edit_type").equals("add")) {
                rowCur.setNumeric("new_job_qty", params.getNumeric("new_job_qty"));
            } else {
                DataRow checkRow = new DataRowImpl();
                checkRow.setString("org_code", params.getString("org_code"));
                checkRow.setString("mo_job_dt_code", DataRowUtils.getStringOrOld(params, "mo_job_dt_code"));
                // With flag 0L the lookup may return null, which the next branch treats like a new
                // row.
                DataRow jobDt = checkHelper.checkData("mas_mo_job_dt", checkRow, 0L);
                if (null == jobDt) {
                    rowCur.setNumeric("new_job_qty", params.getNumeric("new_job_qty"));
                } else {
                    // Same process: only the difference counts, so stored 40 and new 55 gives 15,
                    // while new 30 gives -15 and skips the check. A changed process counts the
                    // full new quantity.
                    if (jobDt.getString("wp_code").equals(params.getString("wp_code"))) {
                        BigDecimal num1 = NumberUtils.subtract(params.getNumeric("new_job_qty"),
                                jobDt.getNumeric("job_qty"));
                        rowCur.setNumeric("new_job_qty", num1);
                    } else {
                        rowCur.setNumeric("new_job_qty", params.getNumeric("new_job_qty"));
                    }
                }
            }
            // As in beforeUpdate, only an increase is checked, and it is flagged is_add "y".
            if (NumberUtils.greater(rowCur.getNumeric("new_job_qty"), BigDecimal.ZERO)) {
                rowCur.setString("is_add", "y");
                masMoJobService.jobQtyCheck(rowCur);
            }
        } else if (6 == params.getInt("check_type")) {
            masMoJobService.checkLbJobQty(params);
        }
        return new DataRowImpl();
    }

    /**
     * Adds a new detail code from the MAS_MO_JOB_DT_CODE rule to the request parameters and
     * returns a copy of all of them, so the caller gets back its own input plus mo_job_dt_code.
     */
    public DataRow getJobDtCode(Params params) {
        //得到单号
        params.setString("dn_rule_code", "MAS_MO_JOB_DT_CODE");
        params.setString("mo_job_dt_code", bsService.createCode(params));
        DataRow result = new DataRowImpl();
        result.addAll(params);
        return result;
    }

    /**
     * Returns the request parameters together with the lot table from the service under the key
     * data.
     */
    public DataRow getLbCodeList(Params params) {
        DataTable dataTable = masMoJobService.getLbCodeList(params);
        params.setObject("data", dataTable);
        DataRow result = new DataRowImpl();
        result.addAll(params);
        return result;
    }

    /**
     * Works by mutating params and returning them. Each type writes its results into the request
     * row, and an unknown type returns the input unchanged.
     */
    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/queryDatas", method = RequestMethod.POST)
    public DataRow queryDatas(@RequestBody final Params params) {
        int type = params.getInt("type");
        switch (type) {
            case 1:
                this.checkMoTeamData(params);
                break;
            case 2:
                this.masMoJobService.checkBatchMoJobData(params);
                break;
            case 3:
                this.masMoJobService.getMasMoJobDts(params);
                break;
            default:
                break;
        }
        return params;
    }

    /**
     * The order matters: Init stores mo_hd and mo_mas_hd under row, and the Phase and Team steps
     * read them from there.
     */
    private void checkMoTeamData(DataRow params) {
        this.checkMoTeamDataInit(params);
        this.checkMoTeamDataPhase(params);
        this.checkMoTeamDataTeam(params);
    }

    /**
     * Sets is_team to "y" and copies team_code into temp_team_code when the order's bs_mo_mas row
     * has a team; otherwise is_team is "n".
     */
    private void checkMoTeamDataTeam(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moMasHd = row.getObject("mo_mas_hd", DataRow.class);
        String isTeam = "n";
        if (moMasHd.existsAndNotEmpty("team_code")) {
            params.setObject("temp_team_code", moMasHd.getObject("team_code"));
            isTeam = "y";
        }
        params.setObject("is_team", isTeam);

    }

    /**
     * is_em becomes "y" only when the phase's masp0009 list contains 5. For example "1,5" gives
     * the keys {1, 5} and "y", "2,3" gives "n", and a blank value gives "n" at once.
     */
    private void checkMoTeamDataPhase(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        //取得工艺路线是否检查选工序类型
        String masp0009 = this.bsPhasePrmService.getString(params.getString("org_code"), moHd.getString("phase_code"),
                "masp0009", false);
        if (StringUtils.isBlank(masp0009)) {
            params.setObject("is_em", "n");
            return;
        }
        // Each comma-separated entry goes through Integer.parseInt, so entries must be plain
        // integers with no spaces or empty parts, or a NumberFormatException is thrown.
        String[] masp0009List = masp0009.split(",");


        Map<Integer, String> map0009 = new HashMap<>(16);
        for (String s : masp0009List) {
            map0009.put(Integer.parseInt(s), "y");
        }
        String isEm = "n";
        if (map0009.containsKey(5)) {
            isEm = "y";
        }
        params.setObject("is_em", isEm);
    }

    /**
     * Requires org_code and mo_code, makes sure params has a row object, and stores the order's
     * bs_mo row as mo_hd and its bs_mo_mas row as mo_mas_hd.
     */
    private void checkMoTeamDataInit(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3L);
        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 1L);
        DataRow mo = checkHelper.checkData(in);
        row.setObject("mo_hd", mo);

        // The same input row is cleared and reused for the second lookup, so no bs_mo keys carry
        // over.
        in.clear();
        in.setObject("model_code", "bs_mo_mas");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 1L);
        DataRow moMas = checkHelper.checkData(in);
        row.setObject("mo_mas_hd", moMas);

    }

    /**
     * Releases a batch of detail rows. Every row's org is checked for confirm rights before any
     * release starts. Each row is then checked and released on its own, so one failure does not
     * stop the others.
     */
    @ResponseBody
    @RequestMapping(value = "/moJobRelease", method = RequestMethod.POST)
    public DataRow moJobRelease(@RequestBody final DataTable moJobQueue) {
        DataRow result = DataRowImpl.create();

        if (moJobQueue.isEmpty()) {
            throw new SystemException(messageHelper.get("common.no.data.operator"));
        }

        //校验权限
        for (DataRowImpl moJobParams : moJobQueue.getRows()) {
            authorityHelper.checkUrl("confirm", moJobParams.getString("org_code"));
        }
        StringBuilder sBuilder = new StringBuilder();
        long errorCount = 0;
        for (DataRowImpl moJobParams : moJobQueue.getRows()) {
            try {
                masMoJobService.moJobReleaseCheck(moJobParams);
                masMoJobService.moJobRelease(moJobParams);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                errorCount++;
                if (errorCount <= 3) {
                    if (sBuilder.length() > 0) {
                        sBuilder.append("\n");
                    }
                    sBuilder.append(ex.getMessage());
                }
            }
        }

        String message = "";
        // For example, 5 rows with 2 failures give total 5, success 3, error 2, and the error
        // template followed by both messages.
        if (errorCount == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg",
                    moJobQueue.size(), moJobQueue.size() - errorCount, errorCount);
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
                    moJobQueue.size(), moJobQueue.size() - errorCount, errorCount) + "\n" + sBuilder;
        }

        result.setString("result_message", message);
        result.setLong("total_count", moJobQueue.size());
        result.setLong("total_success_count", moJobQueue.size() - errorCount);
        result.setLong("total_error_count", errorCount);

        return result;
    }

    @ResponseBody
    @RequestMapping(value = "/moJobReleaseAll", method = RequestMethod.POST)
    public DataRow moJobReleaseAll(@RequestBody final Params params) {
        this.checkHelper.checkParams(params, new String[]{"org_code", "mo_job_code"}, 3L);
        //校验权限
        this.authorityHelper.checkUrl("confirm", params.getString("org_code"));

        DataRow wpParams = new DataRowImpl();
        wpParams.setString("model_code", "mas_mo_job");
        wpParams.setObject("_stat_values_in_job_audit_stat", Collections.singletonList(2));
        wpParams.setObject("_stat_values_in_mo_job_stat", Arrays.asList(1, 2));
        // 0x21L is 33, the same check_type that beforeUpdateRow passes for its stored-header
        // check.
        wpParams.setLong("check_type", 0x21L);
        wpParams.setString("mo_job_code", params.getString("mo_job_code"));
        wpParams.setString("org_code", params.getString("org_code"));
        this.checkHelper.checkData(wpParams);

        String wpOutSql = "select org_code,mo_job_code,mo_job_dt_code \n" +
                "from mas_mo_job_dt \n" +
                "where org_code =:org_code \n" +
                "and mo_job_code=:mo_job_code and job_dt_stat = 1 ";

        DataTable moJobQueue = masterDaoHelper.select(wpOutSql, params);
        DataRow result = DataRowImpl.create();
        // A job with no detail row at status 1 has nothing to release and is rejected with
        // mas.msg.0139.
        if (moJobQueue.isEmpty()) {
            throw new SystemException(messageHelper.getAsFormat("mas.msg.0139", params.getString("mo_job_code")));
        }

        StringBuilder sBuilder = new StringBuilder();
        long errorCount = 0;
        for (DataRowImpl moJobParams : moJobQueue.getRows()) {
            try {
                masMoJobService.moJobReleaseCheck(moJobParams);
                masMoJobService.moJobRelease(moJobParams);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                errorCount++;
                if (errorCount <= 3) {
                    if (sBuilder.length() > 0) {
                        sBuilder.append("\n");
                    }
                    sBuilder.append(ex.getMessage());
                }
            }
        }
        String message;
        if (errorCount == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg",
                    moJobQueue.size(), moJobQueue.size() - errorCount, errorCount);
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
                    moJobQueue.size(), moJobQueue.size() - errorCount, errorCount) + "\n" + sBuilder;
        }
        result.setString("result_message", message);
        result.setLong("total_count", moJobQueue.size());
        result.setLong("total_success_count", moJobQueue.size() - errorCount);
        result.setLong("total_error_count", errorCount);
        return result;
    }

    /**
     * Builds a business document log with doc_src_type 2 and the given event code (EVT_BS00035 on
     * confirm, EVT_BS00031 on unsubmit). The full update row is attached under a mas_mo_job
     * section.
     */
    private void insertBsDocLog(DataRow updateParams, String evtCode) {
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", DataRowUtils.getStringOrOld(updateParams, "org_code"));
        bsLogDto.getBody().setString("evt_code", evtCode);
        bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setString("doc_code", DataRowUtils.getStringOrOld(updateParams, "mo_job_code"));
        bsLogDto.getBody().setInt("doc_src_type", 2);
        bsLogDto.add("mas_mo_job").addAll(updateParams);
        bsService.insertBsDocLog(bsLogDto);
    }

}
