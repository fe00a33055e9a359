/*
 * Runs the post-up (an employee going on post at a manufacturing order's process step) and
 * post-down flow. Check methods validate the organisation, order, schedule, step, work unit, post,
 * the employee's grade and working-time limits. Save methods then write the mes_mo_post_ld record,
 * the bs_emp_post counters and working time, and the step's wp_pstld_stat in bs_mo_prog_wp. Check
 * results are collected in a result DataRow: for post-up it sits under params key "row", for
 * post-down it is passed alongside params. Each save reads what its check left there, so a save
 * must follow its check on the same params and row. A step's post-up status is recomputed by
 * counting open records (pstld_stat 1) against the std_pnum head counts in bs_mo_mn_post.
 */
package com.renvevex.ims.common.service.mes.postmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Relies on the BaseService members checkHelper, messageHelper, masterDaoHelper, requestHelper and
 * uuidHelper. Failures are raised as BusinessException with a message built from a key.
 * ClientConfirmException is used where the client is expected to confirm and resend the call with
 * a flag filled.
 */
public class MesPostService extends BaseService {

    /**
     * Used here only by checkPostUpMoPlAuth, to check the current user's permission on a
     * production line.
     */
    @Autowired
    private BsService bsService;
    /**
     * Supplies the custom check and save hooks that the entry points call through
     * checkHelper.checkCustomInterfaceCall, after the built-in steps of each flow.
     */
    @Autowired
    private MesServiceIntercept mesServiceIntercept;
    /**
     * Turns a wp_pstld_stat code into its display name for the "already posted" messages in
     * checkPostUpProgWp and checkPostUpWuProdWpStat.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Read only in checkPostUpEmLdPostNew, for the per-phase parameter mesp0117.
     */
    @Autowired
    protected BsPhasePrmService bsPhasePrmService;

    /**
     * Same text as the confirmation key that checkForEmPostBatchDown writes literally: the batch
     * check goes on only once the client resends with this key filled.
     */
    public static final String POST_BATCH_DOWN = "post_batch_down";


    /**
     *  <p>扫描用户上岗接口</p>
     * <p>获取按钮对应的检查条件(这块卡对应即可)</p>
     * <p>通过还是组织（扫描工序），还是工单（扫描工单），还是工单零件（扫描工单零件），还是工单工序（扫描工单工序），还是工号（扫描工号上岗），还是岗位编号（扫描岗位编号上岗），还是零件回传（数字上岗）出错</p>
     *
     * @param params key为org_code，mo_code，wp_code，em_code ，row为DataRow
     */
    public void getScanPostUp(DataRow params) {
        // scanPostUpParams requires "row" as well as the codes. That row must already hold
        // wp_pstld_stat, ld_qty and post_list, which checkPostUpEm fills.
        this.scanPostUpParams(params);
        DataRow row = params.getObject("row", DataRow.class);
        // Decides the next scan target from step status and head counts and writes it back into
        // params under "scan" and "scan_msg".
        this.scanPostUpBsMoProgWp(params, row);
    }

    /**
     * <p>翻卡验证接口</p>
     * <p>校验员工、工单、排程、工序、岗位、技能等级及上岗时长</p>
     *
     * @param params key:org_code,mo_code,wp_code,em_code
     */
    public void checkPostUpEm(DataRow params) {
        // 基础参数检查
        this.checkPostUpEmParams(params);
        // 员工检查
        this.checkPostUpEmDataNew(params);
        // 排程检查
        this.checkPostUpEmBsMo(params);
        // MO检查
        this.checkPostUpEmMoNew(params);
        // 如果没岗位查出来
        this.checkPostUpEmPostNew(params);
        // 如果没有工单工序查出来
        this.checkPostUpEmWuWpNew(params);
        // 判断等级大于 or 没有bs_gop_post
        this.checkPostUpEmGopLevelNew(params);
        // mes_mo_post_ld 同一员工在同一工单同一工序不能重复上岗
        this.checkPostUpEmLdPostNew(params);
        // 自定义检查
        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesPostLdCheckForApi(params));

        // 检查是否需要翻卡
        this.checkPostUpEmStdQtyNew(params);
        // Counts the open records for this step, and for the work unit if one is given, before the
        // new record is written. savePostUpEmMesMoPostLd adds one after its insert.
        this.checkPostUpEmLdQtysNew(params);
        // Needs ld_qty, set by checkPostUpEmWuWpNewLdQty through either the post branch or the
        // step branch above, and std_qty from checkPostUpEmStdQtyNew. So it has to stay after
        // both. The call after it replaces the prog_wp table left by the step checks with the
        // single matching row, which savePostUpEmBsMoProgWp reads.
        this.checkPostUpEmQtyStatNew(params);

        // 检查 bs_mo_prog_wp
        this.checkPostUpEmProgWpNew(params);
    }

    // 检查员工岗位关系并记录
    private void checkPostUpEmp(DataRow params, DataRow gopTemp) {
        // gopTemp arrives holding em_code and ps_code from checkPostUpEmGopLevelNew. Adding
        // model_code and check_type turns it into a checkData request for the employee-post
        // record; the em_code and ps_code values are not changed.
        gopTemp.setString("model_code", "bs_emp_post");
        gopTemp.setLong("check_type", 0x01L);
        DataRow dataRowWp = this.checkHelper.checkData(gopTemp);
        DataRow row = params.getObject("row", DataRow.class);
        // Kept so that saveUpPostEmpPost can start the working-time clock on exactly this
        // employee-post record during the save.
        row.setObject("emp_post_hd", dataRowWp);
    }

    /**
     * <p>员工保存接口</p>
     *
     * @param params 参照规则
     */
    @MasterTransactional
    public void savePostUpEm(DataRow params) {
        // 参数检查
        this.checkPostUpEmParamsSave(params);

        // mes_mo_post_ld
        this.savePostUpEmMesMoPostLd(params);

        // bs_emp_post 更新上岗时间
        this.saveUpPostEmpPost(params);

        // bs_mo_prog_wp wp_pstld_stat
        this.savePostUpEmBsMoProgWp(params);

        // 自定义检查
        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesPostLdSaveForApi(params));
    }

    // 员工上岗更新岗位信息
    private void saveUpPostEmpPost(DataRow params) {
        // 参数检查
        if (params.notExistsOrIsEmpty("row")) {
            // Nothing to update when the check phase left no result row.
            return;
        }
        DataRow row = params.getObject("row", DataRow.class);
        if (row.notExistsOrIsEmpty("emp_post_hd")) {
            // No employee-post record was captured by checkPostUpEmp, so there is no clock to
            // start.
            return;
        }
        DataRow empPostHd = row.getObject("emp_post_hd", DataRow.class);
        // The clock starts only when last_pstld_date is empty. An employee already on post on
        // another order keeps the earlier start, and hours are not counted twice. saveForEmDowm
        // adds the elapsed hours to all_work_times and clears the date when the employee's last
        // open record closes.
        if (empPostHd.notExistsOrIsEmpty("last_pstld_date")) {
            DataRow up = new DataRowImpl();
            // The old_ keys repeat the key values read from the record, next to the single new
            // value last_pstld_date.
            up.setObject("old_em_code", empPostHd.getObject("em_code"));
            up.setObject("old_ps_code", empPostHd.getObject("ps_code"));
            // Uses the database server clock rather than the JVM clock, the same source that the
            // post-down hour calculation subtracts from.
            up.setObject("last_pstld_date", this.masterDaoHelper.getServerDateTime());
            this.masterDaoHelper.updateTable("bs_emp_post", up);
        }
    }

    /**
     * <p>员工批量下岗检查接口</p>
     *
     * @param params key：org_code,pt_code,pl_code,mo_code,wp_code,wu_code,em_code
     */
    public void checkForEmPostBatchDown(DataRow params, DataRow row) {
        // org_code is mandatory; the scope is then set by any mix of pt_code, pl_code, mo_code,
        // wp_code, wu_code and em_code.
        this.checkHelper.checkParams(params, new String[]{"org_code"}, 0x03L);
        // Throws only when all three scope keys are present and empty. A key that is absent is not
        // counted as empty by existsAndIsEmpty, so the scope checks below handle that case.
        if (params.existsAndIsEmpty("pt_code") && params.existsAndIsEmpty("pl_code") && params.existsAndIsEmpty("mo_code")) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0078"));
        }
        // The first call without post_batch_down raises a confirmation prompt keyed
        // post_batch_down. The remaining checks run only after the client confirms and resends
        // with that key filled.
        if (params.notExistsOrIsEmpty("post_batch_down")) {
            throw new ClientConfirmException("post_batch_down", this.messageHelper.getAsFormat("mes.msg.1113"));
        }
        // 车间检查
        this.checkEmBatchDownPtGetPtData(params, row);
        // 产线检查
        this.checkEmBatchDownPlGetPlData(params, row);
        // MO检查
        this.checkEmBatchDownMoGetMoData(params, row);
        // 工序检查
        this.checkEmBatchDownWpGetWpData(params, row);
        // 工作单元检查
        this.checkEmBatchDownWuGetWuData(params);
        // 车间下的所有需要下岗的记录
        this.checkBatchDownForPt(params, row);
        // 产线下的所有需要下岗的记录
        this.checkBatchDownForPl(params, row);
        // Mo下的所有需要下岗的记录
        this.checkBatchDownForMo(params, row);
        // 检查其他绑定数据
        this.checkOtherBindData(params, row);
        // 自定义接口
        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesPostLdDownCheckForApi(params));
    }


    /**
     * <p>员工批量下岗保存接口</p>
     *
     * @param params key：org_code,mo_code,em_code
     */
    @MasterTransactional
    public void saveForEmPostBatchDown(DataRow params, DataRow row) {
        // Reuses the single-employee save. row must already carry mes_mo_post_ld_hd, with each
        // record's bound tables attached by checkOtherBindData during checkForEmPostBatchDown.
        this.saveForEmDowm(params, row);
    }

    /**
     * @hidden
     */
    public void checkPostUpMoData(DataRow params) {
        // Requires org_code and mo_code and creates the result row if missing, because every later
        // step reads params "row" without a null check.
        this.checkPostUpMoParams(params);
        // Leaves the order in row "mo_hd", which checkPostUpEmLdPostNew later reads for phase_code
        // and mo_code.
        this.checkPostUpMoGetMoData(params);
        this.checkPostUpMoBsMoMnPost(params);
        // The schedule and permission checks only act when the caller passes pl_code; without it
        // they return at once.
        this.checkPostUpMoBsMoSched(params);
        this.checkPostUpMoPlAuth(params);
    }

    /**
     * @hidden
     */
    public void checkPostUpWpData(DataRow params) {
        // Order matters: checkPostUpWpBsMoTpwp sets tpwp_list_id, which checkPostUpWpBsMoProgWp
        // reads. The post list and prog_wp table must both exist before checkPostUpWpProgWpNum
        // picks the scan target.
        this.checkPostUpWpParams(params);
        this.checkPostUpWp(params);
        this.checkPostUpWpBsMoTpwp(params);
        // May copy ps_code into params when the step has exactly one post. This is what makes
        // checkPostUpEmGopLevelNew and the save use that post.
        this.checkPostUpWpBsMoMnPost(params);
        // May copy wu_code into params when the step has exactly one progress row. Later count
        // queries then filter by that work unit.
        this.checkPostUpWpBsMoProgWp(params);
        this.checkPostUpProgWp(params);
        this.checkPostUpWpProgWpNum(params);
    }

    /**
     * @hidden
     */
    public void checkPostUpWuData(DataRow params) {
        // Requires wu_code as well. checkPostUpWuProgWp then looks up progress rows for that exact
        // work unit under the tpwp_list_id set by the call before it.
        this.checkPostUpWuParams(params);
        this.checkPostUpWu(params);
        this.checkPostUpWuBsMoTpwpTpwpList(params);
        this.checkPostUpWuProgWp(params);
        // Runs after checkPostUpWuProgWp because it reads the prog_wp table that call stored, and
        // narrows it to rows with no tf_code.
        this.checkPostUpWuProdWpStat(params);
        this.checkPostUpWuPostList(params);
        this.checkPostUpWuBsMoPostLd(params);
    }

    /**
     * @hidden
     */
    public void checkScanPostUpData(DataRow params) {
        // Requires ps_code. This path validates a single named post instead of the step's whole
        // post list, and its post_list ends up with exactly one row.
        this.checkScanPostUpParams(params);
        this.checkScanPostUp(params);
        this.checkScanPostUpBsMoMnPost(params);
        this.checkPostUpPostBsMoTpwpTpwpList(params);
        // Throws when the named post is already at its std_pnum head count; otherwise it sets scan
        // to scan_em.
        this.checkScanPostUpLdQty(params);
    }

    /**
     * <p>员工下岗检查接口</p>
     *
     * @param params key:org_code,em_code ... 结果放入row：mes_mo_post_ld_hd，员工信息
     */
    public void checkForEmDown(DataRow params, DataRow row) {
        // The result row receives em_code and em_name, then pl_code and pl_name or bs_mo when
        // those codes are given. It also receives the open records under mes_mo_post_ld_hd with
        // bound data attached, all of which saveForEmDowm reads.
        this.checkHelper.checkParams(params, new String[]{"org_code", "em_code"}, 0x03L);
        // 检查员工
        this.checkEmData(params, row);
        // 检查 plDataRow
        this.checkEmDownPlGetPlData(params, row);
        // 检查 moData
        this.checkEmDownMoGetMoData(params, row);
        // 检查组织下的员工上岗信息
        this.checkPostDownMesMoPostLd(params, row);
        // 检查其他绑定信息
        this.checkOtherBindData(params, row);
        //自定义接口
        this.checkHelper.checkCustomInterfaceCall(() -> this.mesServiceIntercept.mesPostLdDownCheckForApi(params));
    }

    /**
     * <p>员工下岗保存接口</p>
     *
     * @param params key;org_code,mo_code
     */
    @MasterTransactional
    public void saveForEmDowm(DataRow params, DataRow row) {
        // Precondition: the check phase must have stored mes_mo_post_ld_hd in row. An empty table
        // returns before the hook and the step-status update run.
        this.checkHelper.checkParams(row, new String[]{"mes_mo_post_ld_hd"}, 0x03L);
        DataTable mesMoPostLdDataTable = row.getObject("mes_mo_post_ld_hd", DataTable.class);
        if (mesMoPostLdDataTable.isEmpty()) {
            return;
        }
        // 遍历
        mesMoPostLdDataTable.forEach(mesMoPostLdData -> {
            // 更新 mes_mo_post_ld 表
            {
                // Builds the update for one open record: the old_ keys carry its id, current
                // status and employee as read during the check, next to the new status 2 and the
                // leave time.
                DataRow dataRow = new DataRowImpl();
                dataRow.setObject("old_post_ld_id", mesMoPostLdData.getObject("post_ld_id"));
                dataRow.setObject("old_pstld_stat", mesMoPostLdData.getObject("pstld_stat"));
                dataRow.setObject("old_pstld_user", mesMoPostLdData.getObject("pstld_user"));
                // Status 2 takes the record out of every count that filters on pstld_stat 1,
                // including countMesMoPostLdUpQty used for the step-status recalculation below.
                dataRow.setInt("pstld_stat", 0x02);
                dataRow.setDate("ptud_date", this.masterDaoHelper.getServerDateTime());
                // tf_code and post_deal_type are only overwritten when the caller supplies them;
                // otherwise the stored values stay.
                if (params.existsAndNotEmpty("tf_code")) {
                    dataRow.setObject("old_tf_code", mesMoPostLdData.getObject("tf_code"));
                    dataRow.setString("tf_code", params.getString("tf_code"));
                }
                if (params.existsAndNotEmpty("post_deal_type")) {
                    dataRow.setObject("old_post_deal_type", mesMoPostLdData.getObject("post_deal_type"));
                    dataRow.setObject("post_deal_type", params.getObject("post_deal_type"));
                }
                // The record is closed before updateBsMoProgWpForPostDown recounts open records,
                // so the recount no longer includes the employee leaving now.
                this.masterDaoHelper.updateTable("mes_mo_post_ld", dataRow);
                // 记录日志
                DataRow logRow = DataRowImpl.create();
                // A log row typed "m" with the update row as data and the employee code as
                // document code.
                logRow.setObject("log_type", "m");
                logRow.setObject("log_data", dataRow);
                logRow.setObject("doc_code", mesMoPostLdData.getObject("pstld_user"));
                this.masterDaoHelper.insertImsLog(logRow);
            }

            // 更新 bs_emp_post 表
            {
                // Only when checkOtherBindData found an employee-post relation for this post.
                // Without it the counters and working time are left alone.
                if (mesMoPostLdData.existsAndNotEmpty("bs_emp_post")) {
                    // bs_emp_post 员工岗位关系
                    DataRow bsEmpPostDataRow = mesMoPostLdData.getObject("bs_emp_post", DataRow.class);
                    // Selected again here because the row bound during the check lacks
                    // all_work_times and last_pstld_date, both needed for the hour total.
                    String sql = "select em_code, ps_code, gop_code, aup_qty, total_qty, all_work_times, last_pstld_date from bs_emp_post\n" +
                            " where em_code =:em_code and ps_code =:ps_code";
                    bsEmpPostDataRow = this.masterDaoHelper.selectOne(sql, bsEmpPostDataRow);
                    DataRow up = new DataRowImpl();
                    up.setObject("old_em_code", bsEmpPostDataRow.getObject("em_code"));
                    up.setObject("old_ps_code", bsEmpPostDataRow.getObject("ps_code"));

                    up.setObject("old_aup_qty", bsEmpPostDataRow.getObject("aup_qty"));
                    up.setObject("old_total_qty", bsEmpPostDataRow.getObject("total_qty"));
                    // Adds the record's this_op_times to both counters. For example, aup_qty 40
                    // and this_op_times 5 give 45; a new record is inserted with this_op_times 0.
                    up.setNumeric("aup_qty", NumberUtils.add(bsEmpPostDataRow.getNumeric("aup_qty"), BigDecimal.valueOf(mesMoPostLdData.getInt("this_op_times"))));
                    up.setNumeric("total_qty", NumberUtils.add(bsEmpPostDataRow.getNumeric("total_qty"), BigDecimal.valueOf(mesMoPostLdData.getInt("this_op_times"))));
                    // 判断是否还有其他工单的上岗记录
                    DataRow in = new DataRowImpl();
                    in.setString("org_code", mesMoPostLdData.getString("org_code"));
                    in.setString("mo_code", mesMoPostLdData.getString("mo_code"));
                    in.setString("pstld_user", mesMoPostLdData.getString("pstld_user"));
                    in.setInt("pstld_stat", 0x01);
                    // Looks for other open records of the same employee in the organisation on a
                    // different order, because the working-time clock in bs_emp_post is shared
                    // across orders.
                    sql = "select global_id from mes_mo_post_ld where org_code =:org_code and mo_code <>:mo_code and pstld_user =:pstld_user and pstld_stat =:pstld_stat";
                    DataTable dataTable = this.masterDaoHelper.select(sql, in);
                    // Only when no other open record remains is the session closed: the elapsed
                    // hours are added and last_pstld_date is cleared for the next post-up to set
                    // again.
                    if (dataTable.isEmpty()) {
                        // 如果没有其他上岗了，则将上岗开始时间设置为空，并且累计上岗时长
                        up.setObject("old_all_work_times", bsEmpPostDataRow.getObject("all_work_times"));
                        // 计算上岗时长
                        if (bsEmpPostDataRow.existsAndNotEmpty("last_pstld_date")) {
                            // Whole minutes between the stored start and the server time,
                            // converted to hours and truncated to two decimals. For example, 90
                            // minutes gives 1.50 and 135 minutes gives 2.25, added to
                            // all_work_times.
                            long minutes = DateTimeUtils.between(bsEmpPostDataRow.getDate("last_pstld_date"), this.masterDaoHelper.getServerDateTime()).toMinutes();
                            BigDecimal hours = NumberUtils.divide(new BigDecimal(minutes), new BigDecimal(60)).setScale(2, RoundingMode.DOWN);
                            up.setNumeric("all_work_times", NumberUtils.add(bsEmpPostDataRow.getNumeric("all_work_times"), hours));
                        }
                        // Cleared even when no start date was stored, so the next post-up in
                        // saveUpPostEmpPost sees an empty date and starts a fresh session.
                        up.setDate("last_pstld_date", null);
                    }
                    this.masterDaoHelper.updateTable("bs_emp_post", up);
                }
            }
        });

        // Step status is recalculated when is_prog_wp is absent, empty or "y". checkOtherBindData
        // binds bs_mo_mn_post under the same condition, and updateBsMoProgWpForPostDown reads it.
        if (params.notExistsOrIsEmpty("is_prog_wp") || "y".equals(params.getString("is_prog_wp"))) {
            // bs_mo_prog_wp wp_pstld_stat
            this.updateBsMoProgWpForPostDown(row);
        }
        //自定义接口
        this.checkHelper.checkCustomInterfaceCall(() -> this.mesServiceIntercept.mesPostLdDownSaveForApi(params));
    }

    /**
     * <p>MO报工上岗数据接口</p>
     *
     * @param params key:org_code,mo_code,em_code,mes_o_em_code row
     */
    public void getResultPostUpMoData(DataRow params) {
        // 参数检查
        this.checkPostUpMoDataParams(params);
        // plData
        this.getPlData(params);
        // prodData
        this.getMoProdData(params);
        // wpData
        this.getMoWpData(params);
        // wuData
        this.getMoWuData(params);
        // mt
        this.getMoMtoolData(params);
        // ps
        this.getMoPsData(params);
        // em
        this.getMoEmData(params);
        // o em
        this.getMoEmOldData(params);
    }

    /**
     * @hidden
     */
    public void checkMesPostOnLine(DataRow params) {
        this.checkMesPostOnLineParams(params);
        this.checkMesPostOnLineDela(params);
        this.checkPostUpEm(params);
    }

    /**
     * @hidden
     */
    @MasterTransactional
    public void saveMesPostOnLine(DataRow params) {
        this.savePostUpEm(params);
    }

    /**
     * @hidden
     */
    public void checkStepOrgCode(DataRow params) {
        this.checkHelper.checkData("ims_org", params, 0x03L);
    }

    /**
     * <p>下岗时返回工单对应的产品信息</p>
     *
     * @param params key:org_code,mo_code,wp_code
     * @param row 返回需要的row
     */
    public void postDownGetProdData(DataRow params, DataRow row) {
        // Uses the first open record as the source of org_code and mo_code; the row must already
        // hold mes_mo_post_ld_hd from the down check.
        DataTable mesMoPostLdDataTable = row.getObject("mes_mo_post_ld_hd", DataTable.class);
        DataRow dataRow = mesMoPostLdDataTable.get(0);
        // sql
        DataRow in = new DataRowImpl();
        in.setObject("org_code", dataRow.getObject("org_code"));
        in.setObject("mo_code", dataRow.getObject("mo_code"));
        String sql = "select mo.org_code,mo.mo_code,mo.prod_code,prod.prod_name,prod.prod_desc \n" +
                "from bs_mo mo left join vi_bs_prod prod on prod.org_code = mo.org_code \n" +
                "and prod.prod_code = mo.prod_code \n" +
                "where mo.org_code = :org_code and mo.mo_code=:mo_code ";
        DataRow moDataRow = this.masterDaoHelper.selectOne(sql, in);
        // An order that is not found leaves the row unchanged instead of failing the post-down.
        if (null == moDataRow) {
            return;
        }

        row.setString("org_code", moDataRow.getString("org_code"));
        row.setString("mo_code", moDataRow.getString("mo_code"));
        row.setString("prod_code", moDataRow.getString("prod_code"));
        row.setString("prod_name", moDataRow.getString("prod_name"));
        row.setString("prod_desc", moDataRow.getString("prod_desc"));
    }

    /**
     * 通过校验是否有上岗记录得到工序的上岗状态
     */
    private int getWpPstldStatByCheckEnough(DataTable bsMoMnPostDataTable, DataTable bsMoSchedWpDataTable) {
        // 校验是否足够
        DataRow checkEnoughResultMap = this.checkPostLdEnough(bsMoMnPostDataTable, bsMoSchedWpDataTable, null);
        // Both flags default to false when checkPostLdEnough leaves them out, so a missing key
        // counts as "not posted".
        boolean isAllEnough = false;
        if (checkEnoughResultMap.existsAndNotEmpty("is_all_enough")) {
            isAllEnough = (boolean) checkEnoughResultMap.getObject("is_all_enough", Boolean.class);
        }
        boolean isHasMount = false;
        if (checkEnoughResultMap.existsAndNotEmpty("is_has_mount")) {
            isHasMount = (boolean) checkEnoughResultMap.getObject("is_has_mount", Boolean.class);
        }

        // Full takes precedence over partial. For example, every post at std_pnum gives 1, some
        // posts staffed gives 2, and no open record gives 0.
        int wpPstldStat = 0; // 0=未上岗 1=上岗人数已满 2=部分上岗
        if (isAllEnough) {
            wpPstldStat = 1;
        } else if (isHasMount) {
            wpPstldStat = 2;
        }
        return wpPstldStat;
    }

    // 扫描上岗的
    private void checkPostUpPostBsMoTpwpTpwpList(DataRow params) {
        // row
        DataRow row = params.getObject("row", DataRow.class);
        // bs_mo_tpwp_list
        DataRow in = new DataRowImpl();
        // Same lookup as checkPostUpWuBsMoTpwpTpwpList, used on the post-scan path: the lowest
        // tp_seq row supplies tpwp_list_id for the later progress lookups.
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setObject("wp_code", params.getObject("wp_code"));
        String sql = "select mo_tpwp_id,tp_seq \n" +
                " from bs_mo_tpwp \n" +
                "where org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code order by tp_seq asc";
        DataTable dts = this.masterDaoHelper.select(sql, in);
        if (dts.isEmpty()) {
            // An order step without a bs_mo_tpwp row cannot be posted; the message lists the three
            // key columns and their values.
            throw new BusinessException(this.messageHelper.getAsFormat("common.multi.column.undefined", this.checkHelper.getColumnNameAndValue(in, "org_code", "mo_code", "wp_code")));
        }
        row.setString("tpwp_list_id", dts.get(0).getString("mo_tpwp_id"));
        row.setObject("tpwp_list", dts);
    }

    // 重复代码
    // bs_mo_prog_wp
    private void checkPostUpEmProgWpNew(DataRow params) {
        // Loads every open progress row of the order (tf_code null), optionally limited to the
        // work unit. It then picks the row of the step through tpwp_list_id, since the query
        // itself does not filter by step.
        DataRow row = params.getObject("row", DataRow.class);
        // 得到wpData
        DataRow in = new DataRowImpl();
        in.setString("org_code", params.getString("org_code"));
        in.setString("mo_code", params.getString("mo_code"));
        String sql = "select org_code, mo_code, seq, mo_tpwp_id, wu_code, wp_ld_stat,\n" +
                "wp_mtld_stat, wp_pstld_stat, wp_stat, is_cancel, std_cy, wp_tbdate,\n" +
                "wp_tedate, wp_tqty, wp_psqty, wp_fpsqty, wp_ngqty, wp_ngqty_seq,\n" +
                "wp_scqty, wp_rwqty, wp_mjqty, wp_flqty, wp_clqty, tb_date, tb_user,\n" +
                "tf_date, tf_user, tf_code, pspl_fst_rs \n" +
                "from bs_mo_prog_wp \n" +
                "where org_code =:org_code and mo_code =:mo_code and tf_code is null";
        if (params.existsAndNotEmpty("wu_code")) {
            sql = sql + " and wu_code =:wu_code";
            in.setObject("wu_code", params.getObject("wu_code"));
        }
        DataTable dts = this.masterDaoHelper.select(sql, in);
        // The full list is kept under prog_wps; prog_wp becomes the single matching row or null,
        // and savePostUpEmBsMoProgWp skips the status update when it is null.
        row.setObject("prog_wps", dts);
        if (dts.isEmpty()) {
            row.setNull("prog_wp");
            return;
        }
        // 根据tpwp_list_id
        List<DataRowImpl> s = dts.stream().filter(b -> b.notExistsOrIsEmpty("tf_code") && b.getString("mo_tpwp_id").equals(row.getString("tpwp_list_id"))).collect(Collectors.toList());
        if (s.isEmpty()) {
            row.setNull("prog_wp");
            return;
        }
        row.setObject("prog_wp", s.get(0));
    }


    // 重复代码
    // 翻卡验证->重新检查上岗数量等级
    private void checkPostUpEmQtyStatNew(DataRow params) {
        // Predicts the status once the new employee is added. For example, std_qty 3 with ld_qty 2
        // gives 2+1 >= 3, status 1 (full); ld_qty 1 gives 2 < 3, status 2 (partial).
        DataRow row = params.getObject("row", DataRow.class);
        long ldQty = row.getLong("ld_qty");
        long stdQty = row.getLong("std_qty");
        // With std_qty 0, because the step has no bs_mo_mn_post rows, any count satisfies the test
        // and the status becomes 1.
        if (ldQty + 1 >= stdQty) {
            row.setInt("wp_pstld_stat", 1);
        } else {
            row.setInt("wp_pstld_stat", 2);
        }
    }

    //重复代码
    // 翻卡验证->计算当前条件下有几人
    private void checkPostUpEmLdQtysNew(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setObject("wp_code", params.getObject("wp_code"));
        in.setObject("pstld_stat", 0x01);
        // Counts every open record of the step regardless of tf_code, unlike
        // checkPostUpEmWuWpNewLdQty, which leaves out transferred ones.
        String sql = "select count(*) qty from mes_mo_post_ld where org_code =:org_code and mo_code =:mo_code \n" +
                "and wp_code =:wp_code and pstld_stat = :pstld_stat ";
        if (params.existsAndNotEmpty("wu_code")) {
            sql = sql + " and wu_code = :wu_code";
            in.setObject("wu_code", params.getObject("wu_code"));
        }
        DataRow ldQtysData = this.masterDaoHelper.selectOne(sql, in);
        // Read back and incremented by savePostUpEmMesMoPostLd after the insert.
        row.setLong("ld_qtys", ldQtysData.getLong("qty"));
    }

    //重复代码
    // 翻卡验证->bs_mo_mn_post_std_qty
    private void checkPostUpEmStdQtyNew(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);

        // 得到 bs_mo_mn_post
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setObject("wp_code", params.getObject("wp_code"));
        // Total required head count of the step across all its posts.
        String sql = "select org_code,mo_code,seq,wp_code,std_pnum  \n" +
                "from bs_mo_mn_post \n" +
                "where org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code";
        DataTable dts = this.masterDaoHelper.select(sql, in);
        if (dts.isEmpty()) {
            // No post rows means a head count of 0, which checkPostUpEmQtyStatNew then treats as
            // full.
            row.setLong("std_qty", 0L);
            return;
        }
        // An AtomicInteger only because the lambda cannot change a local int; for example, posts
        // with std_pnum 2 and 1 give std_qty 3.
        AtomicInteger qty = new AtomicInteger();
        dts.forEach(b -> qty.addAndGet(b.getInt("std_pnum")));
        row.setLong("std_qty", qty.get());
    }

    //重复代码
    // 翻卡验证-> 判断上岗时间段（多岗）
    private void checkPostUpEmLdPostNew(DataRow params) {
        // Needs mo_hd, which the order checks earlier in checkPostUpEm put into the row, for the
        // phase code and order code.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);

        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("pstld_user", params.getObject("em_code"));
        in.setObject("pstld_stat", 0x01);
        String sql = "select mo_code,pl_code,wp_code,pstld_user \n" +
                "from mes_mo_post_ld where org_code =:org_code \n" +
                " and pstld_stat = :pstld_stat \n" +
                "  and pstld_user=:pstld_user ";
        // All open records of this employee anywhere in the organisation.
        DataTable dts = this.masterDaoHelper.select(sql, in);
        if (dts.isNotEmpty()) {
            // The phase parameter is read only when the employee already has an open record.
            int mesp0117 = this.bsPhasePrmService.getInt(params.getString("org_code"), moHd.getString("phase_code"), "mesp0117", true);
            // MESP0117=1 时，员工已在其他工单上岗未下岗，则不允许再上岗
            if (1 == mesp0117) {
                String moCode = moHd.getString("mo_code");
                // Records on a different order block the post-up when mesp0117 is 1; the message
                // names the first such order.
                List<DataRowImpl> list = dts.stream().filter(b -> !moCode.equals(b.getString("mo_code"))).collect(Collectors.toList());
                if (list.size() > 0) {
                    String msg = this.messageHelper.getAsFormat("mes.msg.1790", params.getObject("em_code"), list.get(0).getString("mo_code"));
                    throw new BusinessException(msg);
                }
            }
            String moCode = moHd.getString("mo_code");
            String wpCode = params.getString("wp_code");
            String tempS1 = moCode + wpCode;

            // Joins order and step codes into one string and compares it with each open record.
            // For example, order M1 and step W10 match a record whose codes join to "M1W10", and
            // the same employee is then refused a second post on that step.
            List<DataRowImpl> list = dts.stream().filter(b -> tempS1.equals(b.getString("mo_code") + b.getString("wp_code"))).collect(Collectors.toList());
            if (list.size() > 0) {
                String msg = this.messageHelper.getAsFormat("mes.msg.0073", params.getObject("em_code"));
                throw new BusinessException(msg);
            }
        }
    }


    //重复代码
    // 翻卡验证-> 判断等级大于
    private void checkPostUpEmGopLevelNew(DataRow params) {
        // post_list comes from the post or step checks that ran before; those throw before an
        // empty list could reach this step. The first post is the default unless the caller named
        // a ps_code that appears in the list.
        DataRow row = params.getObject("row", DataRow.class);
        DataTable postList = row.getObject("post_list", DataTable.class);
        DataRow gopDataWp = postList.get(0);
        if (params.existsAndNotEmpty("ps_code")) {
            List<DataRowImpl> list = postList.stream().filter(b -> params.getString("ps_code").equals(b.getString("ps_code"))).collect(Collectors.toList());
            if (!list.isEmpty()) {
                gopDataWp = list.get(0);
            }
        }
        //sql
        String sqlGop = "select p.aup_qty,p.total_qty,g.gop_code,g.gop_level,g.is_valid,\n" +
                "case when bp.all_work_uptimes is null then 0 else bp.all_work_uptimes end all_work_uptimes,\n" +
                "case when bp.one_work_uptimes is null then 0 else bp.one_work_uptimes end one_work_uptimes,\n" +
                "case when p.all_work_times is null then 0 else p.all_work_times end all_work_times, \n" +
                "p.last_pstld_date \n" +
                "from bs_emp e \n" +
                "left join bs_emp_post p on p.em_code =e.em_code \n" +
                "left join bs_gop g on g.gop_code=p.gop_code and g.org_code=e.org_code \n" +
                "left join bs_post bp on bp.ps_code=p.ps_code and bp.org_code=e.org_code \n" +
                "where 1=1 and e.em_code =:em_code and p.ps_code =:ps_code ";
        DataRow gopTemp = new DataRowImpl();
        gopTemp.setObject("em_code", params.getObject("em_code"));
        gopTemp.setObject("ps_code", gopDataWp.getObject("ps_code"));
        DataRow gopEmData = this.masterDaoHelper.selectOne(sqlGop, gopTemp);
        // No employee-post row for this post means the employee is not assigned to it at all; this
        // is refused before any grade comparison.
        if (null == gopEmData) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0971", params.getObject("em_code"), gopDataWp.getString("ps_code"));
            throw new BusinessException(msg);
        } else {
            // 检查员工岗位关系并记录
            this.checkPostUpEmp(params, gopTemp);
            row.setObject("bs_emp_post_hd", gopEmData);
            // 超最大值检查
            if (NumberUtils.greater(gopEmData.getNumeric("all_work_uptimes"), 0) && NumberUtils.greaterEqual(gopEmData.getNumeric("all_work_times"), gopEmData.getNumeric("all_work_uptimes"))) {
                String msg = this.messageHelper.getAsFormat("mes.msg.1788", gopTemp.getString("em_code"), gopTemp.getString("ps_code"), gopEmData.getString("all_work_times"), gopEmData.getString("all_work_uptimes"));
                throw new BusinessException(msg);
            }
            // 单次上岗时长上限检查
            if (NumberUtils.greater(gopEmData.getNumeric("one_work_uptimes"), 0) && gopEmData.existsAndNotEmpty("last_pstld_date")) {
                Date currTime = this.masterDaoHelper.getServerDateTime();
                long l1 = currTime.getTime() - gopEmData.getDate("last_pstld_date").getTime();
                long l2 = NumberUtils.multiply(gopEmData.getNumeric("one_work_uptimes"), 3600000).longValue();
                BigDecimal v = BigDecimal.ZERO;
                // The reported hours are computed only when the limit is strictly exceeded,
                // rounded half-up to two decimals. At exactly the limit the check still fails but
                // reports 0. For example, an 8-hour limit and 9 hours elapsed gives 32,400,000 >
                // 28,800,000 and reports 9.00.
                if (l1 > l2) {
                    v = NumberUtils.divide(BigDecimal.valueOf(l1), 3600000, 0x02, RoundingMode.HALF_UP);
                }
                if (l1 >= l2) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String lastPstldDate = format.format(gopEmData.getDate("last_pstld_date"));
                    String msg = this.messageHelper.getAsFormat("mes.msg.1789", gopTemp.getString("em_code"), gopTemp.getString("ps_code"), lastPstldDate, v, gopEmData.getString("one_work_uptimes"));
                    throw new BusinessException(msg);
                }
            }
        }
        // A post with no required grade needs no level comparison.
        if (gopDataWp.notExistsOrIsEmpty("gop_code")) {
            return;
        }
        String gopCode = gopDataWp.getString("gop_code");
        // The employee already holds exactly the required grade code, so the level query is
        // skipped.
        if (gopEmData.existsAndNotEmpty("gop_code") && gopCode.equals(gopEmData.getString("gop_code"))) {
            return;
        }
        // 判断等级大于
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_gop");
        in.setString("org_code", params.getString("org_code"));
        in.setString("gop_code", gopCode);
        in.setLong("check_type", 0x01L);
        // Level the post requires, stored in the row as gop_level.
        DataRow dataRowWp = this.checkHelper.checkData(in);
        long gopLevelWp = dataRowWp.getLong("gop_level");
        row.setObject("gop_level", gopLevelWp);
        String emCode = params.getString("em_code");
        // Prefers the caller's ps_code over the default post, matching the choice of gopDataWp
        // above.
        String postCode = "";
        if (params.existsAndNotEmpty("ps_code")) {
            postCode = params.getString("ps_code");
        } else {
            postCode = gopDataWp.getString("ps_code");
        }

        DataRow emp = new DataRowImpl();
        emp.setObject("em_code", emCode);
        emp.setObject("ps_code", postCode);
        emp.setObject("org_code", params.getObject("org_code"));
        String sql = "select g.gop_level,g.is_valid,p.aup_qty,p.total_qty,p.gop_code \n" +
                " from bs_emp e \n" +
                "left join bs_emp_post p on p.em_code =e.em_code \n" +
                "left join bs_gop g on g.gop_code = p.gop_code  and g.org_code =e.org_code \n" +
                "where e.em_code =:em_code and p.ps_code =:ps_code ";
        DataRow dsGop = this.masterDaoHelper.selectOne(sql, emp);
        // Replaces the totals row stored earlier with this grade row. It is null when the query
        // finds nothing, and savePostUpEmMesMoPostLd checks for that before reading it.
        row.setObject("bs_emp_post_hd", dsGop);
        if (null != dsGop) {
            long gopTempLevelEmNew = dsGop.getLong("gop_level");
            // For example, employee level 3 against required 2 passes unless the grade is marked
            // is_valid "n"; level 1 falls through to checkPostUpEmGopOldEm.
            if (gopTempLevelEmNew >= gopLevelWp) {
                if ("n".equals(dsGop.getString("is_valid"))) {
                    String msg = this.messageHelper.getAsFormat("mes.msg.0557", emp.getString("em_code"), dsGop.getObject("gop_code"), params.getString("org_code"));
                    throw new BusinessException(msg);
                }
                return;
            }
        }
        // The employee's own grade is too low or missing, so the decision passes to the
        // original-employee rules.
        this.checkPostUpEmGopOldEm(params, gopLevelWp);

    }

    /**
     * Decides whether someone without the required grade may still post. It uses the original
     * employee's grade when mes_o_em_code is given; otherwise the client is asked to confirm
     * through scan_0 on page calls, and calls without a page are refused.
     */
    private void checkPostUpEmGopOldEm(DataRow params, long gopLevelWp) {
        DataRow row = params.getObject("row", DataRow.class);
        String emCode = params.getString("em_code");
        DataTable postList = row.getObject("post_list", DataTable.class);
        DataRow gopData = postList.get(0);
        String postCode = "";
        if (params.existsAndNotEmpty("ps_code")) {
            postCode = params.getString("ps_code");
        } else {
            postCode = gopData.getString("ps_code");
        }
        DataRow emp = new DataRowImpl();
        emp.setObject("em_code", emCode);
        emp.setObject("ps_code", postCode);
        emp.setObject("org_code", params.getObject("org_code"));
        String sql = "select g.gop_level,g.is_valid,p.aup_qty,p.total_qty,p.gop_code \n" +
                " from bs_emp e \n" +
                "left join bs_emp_post p on p.em_code =e.em_code \n" +
                "left join bs_gop g on g.gop_code = p.gop_code  and g.org_code =e.org_code \n" +
                "where e.em_code =:em_code and p.ps_code =:ps_code ";
        // Without an original employee, behaviour depends on the caller. Calls without "page" fail
        // with mes.msg.0971, while page calls go through the scan_0 confirmation.
        if (params.notExistsOrIsEmpty("mes_o_em_code")) {
            if (params.notExistsOrIsEmpty("page")) {
                String msg = this.messageHelper.getAsFormat("mes.msg.0971", emCode, emp.getString("ps_code"));
                throw new BusinessException(msg);
            } else {
                // scan_0 "y" means the operator already confirmed, so the post-up continues
                // without a grade.
                if (params.exists("scan_0") && "y".equals(params.getString("scan_0"))) {
                    return;
                }
                String msg = this.messageHelper.getAsFormat("mes.msg.0074", params.getString("em_code"), postCode);
                // A missing scan_0 or "n" raises the prompt keyed scan_0. Any other scan_0 value
                // returns without an error.
                if (params.notExists("scan_0") || "n".equals(params.getString("scan_0"))) {
                    throw new ClientConfirmException("scan_0", msg);
                }
                return;
            }
        }
        // Reuses the same query with the original employee in place of the scanning one, keeping
        // the post and organisation.
        emp.setObject("em_code", params.getObject("mes_o_em_code"));
        DataRow dsGop2 = this.masterDaoHelper.selectOne(sql, emp);
        if (null != dsGop2) {
            // The original employee must hold a post row with a grade, a valid grade and a level
            // at least the required one; each failure has its own message.
            if (dsGop2.notExistsOrIsEmpty("gop_level")) {
                String msg = this.messageHelper.getAsFormat("mes.msg.1704", params.getObject("mes_o_em_code"), postCode);
                throw new BusinessException(msg);
            }
            long gopTempLevel = dsGop2.getLong("gop_level");
            if ("n".equals(dsGop2.getString("is_valid"))) {
                String msg = this.messageHelper.getAsFormat("mes.msg.1746", emp.getString("em_code"), dsGop2.getObject("gop_code"), params.getString("org_code"));
                throw new BusinessException(msg);
            }
            if (gopTempLevel < gopLevelWp) {
                String msg = this.messageHelper.getAsFormat("mes.msg.1747", params.getObject("mes_o_em_code"), postCode);
                throw new BusinessException(msg);
            }
            // On success the original employee's grade row becomes bs_emp_post_hd, so the new
            // record's gop_code and counters come from it.
            row.setObject("bs_emp_post_hd", dsGop2);

        } else {
            String msg = this.messageHelper.getAsFormat("mes.msg.1704", params.getObject("mes_o_em_code"), postCode);
            throw new BusinessException(msg);
        }
    }

    //重复代码
    // 翻卡验证-> 检查是否需要翻卡（工序||工单工序）
    private void checkPostUpEmWuWpNew(DataRow params) {
        // When a post was given, checkPostUpEmPostNew already did the post-level checks and
        // counts, so this step-level branch is skipped.
        if (params.existsAndNotEmpty("ps_code")) {
            return;
        }
        // Picks the work-unit or the plain step path; both leave post_list, prog_wp and the scan
        // hint in params.
        if (params.existsAndNotEmpty("wu_code")) {
            this.checkPostUpWuData(params);
        } else {
            this.checkPostUpWpData(params);
        }
        DataRow row = params.getObject("row", DataRow.class);
        this.checkPostUpEmWuWpNewLdQty(params);
        long ldQty = row.getLong("ld_qty");
        DataTable postDts = row.getObject("post_list", DataTable.class);
        // Total capacity of the step across posts. For example, posts with std_pnum 2 and 1 give
        // 3, and 3 open records make the step full.
        BigDecimal sumQty = BigDecimal.ZERO;
        for (int i = 0; i < postDts.size(); i++) {
            DataRow dataRow = postDts.get(i);
            sumQty = NumberUtils.add(sumQty, dataRow.getNumeric("std_pnum"));
        }
        if (NumberUtils.greaterEqual(BigDecimal.valueOf(ldQty), sumQty)) {
            String wpCode = params.getString("wp_code");
            // The "-" work unit stands for none and is left out of the message.
            if (params.existsAndNotEmpty("wu_code") && !"-".equals(params.getString("wu_code"))) {
                wpCode = wpCode + this.messageHelper.get("common.stopsign") + this.messageHelper.getColumn("wu_code") + this.messageHelper.get("common.colon") + params.getString("wu_code");
            }
            String msg = this.messageHelper.getAsFormat("mes.msg.1703", params.getString("mo_code"), wpCode, sumQty, ldQty);
            throw new BusinessException(msg);
        }
    }

    //重复代码
    // 翻卡验证-> 比较工序（工单工序中的数据）
    private void checkPostUpEmWuWpNewLdQty(DataRow params) {
        // Counts open, non-transferred records of the step, narrowed to the work unit when one is
        // set, and overwrites ld_qty in the result row.
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("wp_code", params.getObject("wp_code"));
        String sql = "select count(*) qty  from mes_mo_post_ld where org_code =:org_code \n" +
                "and mo_code =:mo_code and pstld_stat =1 and tf_code is null and wp_code=:wp_code ";
        if (params.existsAndNotEmpty("wu_code")) {
            sql = sql + " and wu_code = :wu_code";
            temp.setObject("wu_code", params.getObject("wu_code"));
        }
        DataRow dataRow = this.masterDaoHelper.selectOne(sql, temp);
        DataRow row3 = params.getObject("row", DataRow.class);
        row3.setObject("ld_qty", dataRow.getLong("qty"));
    }

    //重复代码
    // 翻卡验证->检查岗位
    private void checkPostUpEmPostNew(DataRow params) {
        // Only for the post path. The post checks set ld_qty for the post alone, then the
        // step-wide count overwrites it, so later status logic uses the step total.
        if (params.existsAndNotEmpty("ps_code")) {
            this.checkScanPostUpData(params);
            // 比较上岗的
            this.checkPostUpEmWuWpNewLdQty(params);
        }
    }

    //重复代码
    // 翻卡验证->检查到MO层面（排程部分）
    private void checkPostUpEmMoNew(DataRow params) {
        // Order-level checks, then the schedule is loaded again. The save falls back to its
        // pl_code when the caller gave none.
        this.checkPostUpMoData(params);
        this.disPostUpEmSched(params);
    }

    //重复代码
    // 翻卡验证->检查到MO层面，排程信息
    private void disPostUpEmSched(DataRow params) {
        // Overwrites mo_sched already stored by checkPostUpEmBsMo with the same schedule lookup.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo_sched");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 0x01L);
        DataRow dataRow = this.checkHelper.checkData(in);
        row.setObject("mo_sched", dataRow);
    }

    //重复代码
    // 翻卡验证->员工检查
    private void checkPostUpEmDataNew(DataRow params) {
        // Single delegation kept as its own step in the checkPostUpEm sequence.
        this.checkPostUpEmDataNewEmp(params);
    }

    //重复代码
    // 翻卡验证->员工检查(em_code、mes_o_em_code)
    private void checkPostUpEmDataNewEmp(DataRow params) {
        // Without em_code the employee checks are skipped.
        if (params.notExistsOrIsEmpty("em_code")) {
            return;
        }
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_emp");
        in.setString("org_code", params.getString("org_code"));
        in.setObject("em_code", params.getString("em_code"));
        in.setLong("check_type", 0x1209L);
        DataRow dataRow = this.checkHelper.checkData(in);
        // The lookup can return an employee of another organisation. This comparison refuses such
        // a match with a message naming the column, code and organisation.
        if (!params.getString("org_code").equals(dataRow.getString("org_code"))) {
            String msg = this.messageHelper.getAsFormat("common.undefined.with.org", this.messageHelper.getColumn("em_code"), params.getString("em_code"), params.getString("org_code"));
            throw new BusinessException(msg);
        }
        row.setObject("bs_emp_hd", dataRow);
        // mes_o_em_code is optional; when present it must be a known employee and must differ from
        // em_code.
        if (params.notExistsOrIsEmpty("mes_o_em_code")) {
            return;
        }
        // Reuses the request row after clearing it; the returned row is not kept.
        in.clear();
        in.setString("model_code", "bs_emp");
        in.setString("org_code", params.getString("org_code"));
        in.setString("em_code", params.getString("mes_o_em_code"));
        in.setLong("check_type", 0x1209L);
        this.checkHelper.checkData(in);
        String emCode = params.getString("em_code");
        String oEmCode = params.getString("mes_o_em_code");
        if (emCode.equals(oEmCode)) {
            String msg = this.messageHelper.getAsFormat("bs.msg.0800", this.messageHelper.getColumn("em_code"), emCode, this.messageHelper.getColumn("mes_o_em_code"), oEmCode);
            throw new BusinessException(msg);
        }
    }


    /**
     * 校验工站下所有工序 或 工单工序 是否全部有上岗记录
     */
    private DataRow checkPostLdEnough(DataTable mnPostDataTable, DataTable schedWpDataTable, DataRow extendParamsMap) {
        // The only caller in this class passes null, so justCheckIsAllEnough stays false, every
        // post and schedule pair is counted, and both flags are returned.
        boolean justCheckIsAllEnough = false;
        if (null != extendParamsMap && extendParamsMap.existsAndNotEmpty("just_check_is_all_enough")) {
            justCheckIsAllEnough = (boolean) extendParamsMap.getObject("just_check_is_all_enough", Boolean.class);
        }

        boolean isHasMount = false;

        // Starts true and is cleared by any pair with too few people; isHasMount is set by any
        // pair with at least one.
        boolean isAllEnough = true;
        for (int i = 0; i < mnPostDataTable.size(); i++) {
            DataRow bsMoMnPostData = mnPostDataTable.get(i);

            for (int j = 0; j < schedWpDataTable.size(); j++) {
                DataRow bsMoSchedWpData = schedWpDataTable.get(j);
                DataRow in = new DataRowImpl();
                in.setString("org_code", bsMoMnPostData.getString("org_code"));
                in.setString("mo_code", bsMoMnPostData.getString("mo_code"));
                in.setString("wp_code", bsMoMnPostData.getString("wp_code"));
                in.setString("ps_code", bsMoMnPostData.getString("ps_code"));
                in.setString("wu_code", bsMoSchedWpData.getString("wu_code"));
                // Counts open records for this post within this work unit, since each scheduled
                // work unit needs its own staff.
                long mountQty = this.countMesMoPostLdUpQty(in);
                // An empty pair makes the step not fully staffed. In full-scan mode the loop
                // continues; in just-check mode it reaches the break and stops early.
                if (0 == mountQty) {
                    isAllEnough = false;
                    if (!justCheckIsAllEnough) {
                        continue;
                    }
                } else {
                    // Reaching std_pnum marks the pair as staffed. For example, std_pnum 2 with 2
                    // people counts; 1 person sets both "has mount" and "not all enough".
                    if (mountQty >= bsMoMnPostData.getLong("std_pnum")) {
                        isHasMount = true;
                        continue;
                    } else {
                        isHasMount = true;
                        isAllEnough = false;
                        if (!justCheckIsAllEnough) {
                            continue;
                        }
                    }
                }
                break;
            }

            // In just-check mode a single short pair decides the answer, so the outer loop stops
            // too.
            if (!isAllEnough && justCheckIsAllEnough) {
                break;
            }
        }

        DataRow resultDataRow = DataRowImpl.create();
        resultDataRow.setObject("is_all_enough", isAllEnough);
        // is_has_mount is left out in just-check mode because the early exits make it incomplete.
        if (!justCheckIsAllEnough) {
            resultDataRow.setObject("is_has_mount", isHasMount);
        }

        return resultDataRow;
    }


    // 员工下岗

    /**
     * 检查车间
     */
    private void checkEmBatchDownPtGetPtData(DataRow params, DataRow row) {
        // Workshop is optional; when given it must exist, and its code and name go into the result
        // row.
        if (params.notExistsOrIsEmpty("pt_code")) {
            return;
        }
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_pt");
        in.setString("org_code", params.getString("org_code"));
        in.setString("pt_code", params.getString("pt_code"));
        in.setLong("check_type", 0x09L);
        DataRow dataRow = this.checkHelper.checkData(in);
        row.setString("pt_code", dataRow.getString("pt_code"));
        row.setString("pt_name", dataRow.getString("pt_name"));
    }

    /**
     * 检查 plDataRow
     */
    private void checkEmBatchDownPlGetPlData(DataRow params, DataRow row) {
        // The line lookup includes pt_code, so in the batch check a given line is validated
        // together with the given workshop.
        if (params.notExistsOrIsEmpty("pl_code")) {
            return;
        }
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_pl");
        in.setString("org_code", params.getString("org_code"));
        in.setString("pl_code", params.getString("pl_code"));
        in.setString("pt_code", params.getString("pt_code"));
        in.setLong("check_type", 0x3809L);
        DataRow dataRow = this.checkHelper.checkData(in);
        row.setString("pl_code", dataRow.getString("pl_code"));
        row.setString("pl_name", dataRow.getString("pl_name"));
    }

    /**
     * 检查 plDataRow
     */
    private void checkEmDownPlGetPlData(DataRow params, DataRow row) {
        // Single-employee variant: the line is checked without a workshop.
        if (params.notExistsOrIsEmpty("pl_code")) {
            return;
        }
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_pl");
        in.setString("org_code", params.getString("org_code"));
        in.setString("pl_code", params.getString("pl_code"));
        in.setLong("check_type", 0x1009L);
        DataRow dataRow = this.checkHelper.checkData(in);
        row.setString("pl_code", dataRow.getString("pl_code"));
        row.setString("pl_name", dataRow.getString("pl_name"));
    }

    /**
     * 检查 moData
     */
    private void checkEmBatchDownMoGetMoData(DataRow params, DataRow row) {
        // The order lookup carries pl_code when given, plus the workshop as a one-element list
        // under _stat_values_in_pt_code.
        if (params.notExistsOrIsEmpty("mo_code")) {
            return;
        }
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setString("org_code", params.getString("org_code"));
        in.setString("mo_code", params.getString("mo_code"));
        if (params.existsAndNotEmpty("pl_code")) {
            in.setString("pl_code", params.getString("pl_code"));
        }
        if (params.existsAndNotEmpty("pt_code")) {
            // Passed as a list under this key rather than as a plain pt_code value.
            in.setObject("_stat_values_in_pt_code", Collections.singletonList(params.getString("pt_code")));
        }
        in.setLong("check_type", 0x121829L);
        DataRow dataRow = this.checkHelper.checkData(in);
        row.setObject("bs_mo", dataRow);
    }

    /**
     * 检查 moData
     */
    private void checkEmDownMoGetMoData(DataRow params, DataRow row) {
        if (params.notExistsOrIsEmpty("mo_code")) {
            return;
        }
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setString("org_code", params.getString("org_code"));
        in.setString("mo_code", params.getString("mo_code"));
        if (params.existsAndNotEmpty("pl_code")) {
            in.setString("pl_code", params.getString("pl_code"));
        }
        // Single-employee variant with its own check_type and no workshop filter.
        in.setLong("check_type", 0x1000121809L);
        DataRow dataRow = this.checkHelper.checkData(in);
        row.setObject("bs_mo", dataRow);
    }

    /**
     * 检查 wpData
     */
    private void checkEmBatchDownWpGetWpData(DataRow params, DataRow row) {
        // The step is validated against the order's steps (model bs_mo_tpwp_mes); the returned row
        // is not kept.
        if (params.notExistsOrIsEmpty("wp_code")) {
            return;
        }
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo_tpwp_mes");
        in.setString("org_code", params.getString("org_code"));
        in.setString("mo_code", params.getString("mo_code"));
        in.setString("wp_code", params.getString("wp_code"));
        in.setLong("check_type", 0x01L);
        this.checkHelper.checkData(in);
    }

    /**
     * 检查 wuData
     */
    private void checkEmBatchDownWuGetWuData(DataRow params) {
        // A work unit is validated only together with a step, and "-" stands for none.
        if (params.notExistsOrIsEmpty("wu_code") || params.notExistsOrIsEmpty("wp_code")) {
            return;
        }
        if ("-".equals(params.getString("wu_code"))) {
            return;
        }
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_wu");
        in.setString("org_code", params.getString("org_code"));
        in.setString("wu_code", params.getString("wu_code"));
        in.setString("wp_code", params.getString("wp_code"));
        in.setLong("check_type", 0x09L);
        this.checkHelper.checkData(in);
    }


    /**
     * Mo下的所有需要下岗的记录
     */
    private void checkBatchDownForMo(DataRow params, DataRow row) {
        // Runs only for an order scope, which takes precedence: the workshop and line collectors
        // skip themselves when mo_code is present.
        if (params.notExistsOrIsEmpty("mo_code")) {
            return;
        }
        DataRow in = new DataRowImpl();
        in.setString("org_code", params.getString("org_code"));
        in.setString("mo_code", params.getString("mo_code"));
        in.setInt("pstld_stat", 1);
        // Each optional filter is added only when given, so a bare order scope takes every open
        // record of the order.
        String sql = "select * from mes_mo_post_ld where org_code =:org_code and mo_code =:mo_code and pstld_stat =:pstld_stat ";
        if (params.existsAndNotEmpty("wp_code")) {
            in.setString("wp_code", params.getString("wp_code"));
            sql = sql + " and wp_code =:wp_code";
        }
        if (params.existsAndNotEmpty("wu_code")) {
            in.setString("wu_code", params.getString("wu_code"));
            sql = sql + " and wu_code =:wu_code";
        }
        if (params.existsAndNotEmpty("em_code")) {
            in.setString("pstld_user", params.getString("em_code"));
            sql = sql + " and pstld_user =:pstld_user";
        }
        DataTable mesMoPostLdDataTable = this.masterDaoHelper.select(sql, in);
        // No open record in scope is an error; the message lists the given workshop, line and
        // order codes.
        if (mesMoPostLdDataTable.isEmpty()) {
            String ptMsg = "";
            if (params.existsAndNotEmpty("pt_code")) {
                ptMsg = this.messageHelper.getColumn("pt_code") + this.messageHelper.get("common.colon") + params.getString("pt_code") + "、";
            }
            String plMsg = "";
            if (params.existsAndNotEmpty("pl_code")) {
                plMsg = this.messageHelper.getColumn("pl_code") + this.messageHelper.get("common.colon") + params.getString("pl_code") + "、";
            }
            String moMsg = ptMsg + plMsg + this.messageHelper.getColumn("mo_code") + this.messageHelper.get("common.colon") + params.getString("mo_code");
            String message = this.messageHelper.getAsFormat("bs.msg.0912", moMsg);
            throw new BusinessException(message);
        }
        // This table is what checkOtherBindData and the save iterate.
        row.setObject("mes_mo_post_ld_hd", mesMoPostLdDataTable);
    }


    // 翻卡验证(检查工单)
    private void checkPostUpWuProdWpStat(DataRow params) {
        // Reads the prog_wp table stored by checkPostUpWuProgWp for this exact work unit.
        DataRow row = params.getObject("row", DataRow.class);
        DataTable progWp = row.getObject("prog_wp", DataTable.class);
        AtomicInteger ayi = new AtomicInteger();
        AtomicInteger a = new AtomicInteger();
        AtomicInteger c = new AtomicInteger();
        AtomicInteger ac = new AtomicInteger();
        AtomicInteger d = new AtomicInteger();
        List<String> wus = new ArrayList<>();
        progWp.forEach(b -> {
            // When every row has wp_stat 4 the step is refused with mes.msg.0043; the total is
            // compared with the row count below.
            if (0x04 == b.getInt("wp_stat")) {
                ayi.addAndGet(1);
            }
        });
        String wpCode = params.getString("wp_code");
        if (params.existsAndNotEmpty("wu_code") && !"-".equals(params.getString("wu_code"))) {
            wpCode = wpCode + this.messageHelper.get("common.stopsign") + this.messageHelper.getColumn("wu_code") + this.messageHelper.get("common.colon") + params.getString("wu_code");
        }
        if (progWp.size() == ayi.get()) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0043", params.getString("mo_code"), wpCode);
            throw new BusinessException(msg);
        }
        // Transferred rows (tf_code set) cannot be posted; if none remain it fails, otherwise
        // prog_wp is replaced by the remaining rows.
        List<DataRowImpl> list = progWp.stream().filter(b -> b.notExistsOrIsEmpty("tf_code")).collect(Collectors.toList());
        if (list.isEmpty()) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1706", params.getString("mo_code"), wpCode));
        }
        DataTable t = new DataTable();
        t.addRows(list);
        progWp = t;
        row.setObject("prog_wp", progWp);
        // Counts rows with status 1, with status 10, with either, and cancelled rows, and collects
        // distinct real work units for the message.
        progWp.forEach(b -> {
            if (0x01 == b.getInt("wp_pstld_stat")) {
                a.addAndGet(1);
            }
            if (0x0A == b.getInt("wp_pstld_stat")) {
                c.addAndGet(1);
            }
            if (0x01 == b.getInt("wp_pstld_stat") || 0x0A == b.getInt("wp_pstld_stat")) {
                ac.addAndGet(1);
            }
            if ("y".equals(b.getString("is_cancel"))) {
                d.addAndGet(1);
            }
            if (b.existsAndNotEmpty("wu_code") && !"-".equals(b.getString("wu_code")) && !wus.contains(b.getString("wu_code"))) {
                wus.add(b.getString("wu_code"));
            }
        });
        // Checked in order, so all status 1 reports status 1's name, while all 10 or a mix of 1
        // and 10 reports status 10's name. For example, rows 1, 10, 10 give a=1, c=2, ac=3 and the
        // second message.
        if (a.get() == progWp.size()) {
            String value = this.columnMapHelper.getColumnValueName("wp_pstld_stat", 0x01);
            String msg = this.messageHelper.getAsFormat("mes.msg.0066", params.getString("mo_code"), wpCode, value);
            throw new BusinessException(msg);
        }
        if (c.get() == progWp.size() || ac.get() == progWp.size()) {
            String value = this.columnMapHelper.getColumnValueName("wp_pstld_stat", 0x0A);
            String msg = this.messageHelper.getAsFormat("mes.msg.0066", params.getString("mo_code"), wpCode, value);
            throw new BusinessException(msg);
        }
        // Every row cancelled. The message appends at most the first three work-unit codes, joined
        // with no separator.
        if (d.get() == progWp.size()) {
            String wpCode1 = params.getString("wp_code");
            if (!wus.isEmpty()) {
                wpCode1 = wpCode1 + this.messageHelper.get("common.stopsign") + this.messageHelper.getColumn("wu_code") + this.messageHelper.get("common.colon");
                for (int i = 0; i < wus.size(); i++) {
                    if (i == 3) {
                        break;
                    }
                    wpCode1 = wpCode1 + wus.get(i);
                }
            }
            String msg = this.messageHelper.getAsFormat("mes.msg.1733", params.getString("mo_code"), wpCode1);
            throw new BusinessException(msg);
        }
    }


    /**
     * 检查 产线下的所有需要下岗的记录
     */
    private void checkBatchDownForPl(DataRow params, DataRow row) {
        // Returns when pl_code is present but empty, or when an order scope exists, leaving that
        // case to checkBatchDownForMo.
        if (params.existsAndIsEmpty("pl_code")) {
            return;
        }
        if (params.existsAndNotNull("mo_code")) {
            return;
        }
        // 获取产线下的所有 mo
        DataRow in = new DataRowImpl();
        in.setString("org_code", params.getString("org_code"));
        in.setString("pl_code", params.getString("pl_code"));
        // The order's line is taken from its schedule, so only scheduled orders on this line are
        // found.
        String sql = "select * from bs_mo\n" +
                " left join bs_mo_sched on bs_mo.org_code = bs_mo_sched.org_code and bs_mo.mo_code = bs_mo_sched.mo_code\n" +
                " where bs_mo.org_code =:org_code and bs_mo_sched.pl_code =:pl_code";
        DataTable bsMoDataTable = this.masterDaoHelper.select(sql, in);
        if (bsMoDataTable.isEmpty()) {
            String msg = "";
            if (params.existsAndNotEmpty("pt_code")) {
                msg = this.messageHelper.getColumn("pt_code") + this.messageHelper.get("common.colon") + params.getString("pt_code") + "、";
            }
            msg = msg + this.messageHelper.getColumn("pl_code") + this.messageHelper.get("common.colon") + params.getString("pl_code");
            String message = this.messageHelper.getAsFormat("bs.msg.0912", msg);
            throw new BusinessException(message);
        }
        List<DataRowImpl> allList = new ArrayList<>();
        // One query per order, collecting every open record into a single list.
        bsMoDataTable.forEach(bsMoData -> {
            DataRow plDataRow = new DataRowImpl();
            plDataRow.setString("org_code", bsMoData.getString("org_code"));
            plDataRow.setString("mo_code", bsMoData.getString("mo_code"));
            plDataRow.setInt("pstld_stat", 1);
            String plSql = "select * from mes_mo_post_ld\n" +
                    " where org_code =:org_code and mo_code =:mo_code and pstld_stat =:pstld_stat ";
            DataTable mesMoPostLdDataTable = this.masterDaoHelper.select(plSql, plDataRow);
            if (mesMoPostLdDataTable.isNotEmpty()) {
                allList.addAll(mesMoPostLdDataTable.getRows());
            }
        });
        // Orders exist but none has an open record; this fails with the same message as having no
        // orders.
        if (allList.size() > 0) {
            DataTable dataTable = new DataTable();
            dataTable.addRows(allList);
            row.setObject("mes_mo_post_ld_hd", dataTable);
            return;
        }
        String msg = "";
        if (params.existsAndNotEmpty("pt_code")) {
            msg = this.messageHelper.getColumn("pt_code") + this.messageHelper.get("common.colon") + params.getString("pt_code") + "、";
        }
        msg = msg + this.messageHelper.getColumn("pl_code") + this.messageHelper.get("common.colon") + params.getString("pl_code");
        String message = this.messageHelper.getAsFormat("bs.msg.0912", msg);
        throw new BusinessException(message);
    }


    /**
     * 车间下的所有需要下岗的记录
     */
    private void checkBatchDownForPt(DataRow params, DataRow row) {
        // Returns when pt_code is present but empty, or when a line or order narrows the scope;
        // those are collected by the later checks.
        if (params.existsAndIsEmpty("pt_code")) {
            return;
        }
        if (params.existsAndNotNull("pl_code") || params.existsAndNotNull("mo_code")) {
            return;
        }
        // 获取车间下的所有 mo
        DataRow in = new DataRowImpl();
        in.setString("org_code", params.getString("org_code"));
        in.setString("pt_code", params.getString("pt_code"));
        // Orders are matched on the pt_code of bs_mo itself, unlike the line collector, which goes
        // through the schedule.
        String sql = "select * from bs_mo where org_code =:org_code and pt_code =:pt_code";
        DataTable bsMoDataTable = this.masterDaoHelper.select(sql, in);
        if (bsMoDataTable.isEmpty()) {
            String message = this.messageHelper.getAsFormat("bs.msg.0912", this.messageHelper.getColumn("pt_code") + this.messageHelper.get("common.colon") + params.getString("pt_code"));
            throw new BusinessException(message);
        }
        List<DataRowImpl> allList = new ArrayList<>();
        bsMoDataTable.forEach(bsMoData -> {
            DataRow plDataRow = new DataRowImpl();
            plDataRow.setString("org_code", bsMoData.getString("org_code"));
            plDataRow.setString("mo_code", bsMoData.getString("mo_code"));
            plDataRow.setInt("pstld_stat", 1);
            String plSql = "select * from mes_mo_post_ld\n" +
                    " where org_code =:org_code and mo_code =:mo_code and pstld_stat =:pstld_stat ";
            DataTable mesMoPostLdDataTable = this.masterDaoHelper.select(plSql, plDataRow);
            if (mesMoPostLdDataTable.isNotEmpty()) {
                allList.addAll(mesMoPostLdDataTable.getRows());
            }
        });
        if (allList.size() > 0) {
            DataTable dataTable = new DataTable();
            dataTable.addRows(allList);
            row.setObject("mes_mo_post_ld_hd", dataTable);
            return;
        }
        String message = this.messageHelper.getAsFormat("bs.msg.0912", this.messageHelper.getColumn("pt_code") + this.messageHelper.get("common.colon") + params.getString("pt_code"));
        throw new BusinessException(message);
    }


    /**
     * 检查员工数据
     */
    private void checkEmData(DataRow params, DataRow row) {
        DataRow in = new DataRowImpl();
        in.setObject("em_code", params.getObject("em_code"));
        in.setObject("org_code", params.getObject("org_code"));
        // The employee must exist; only code and name are copied to the result row.
        DataRow dataRow = this.checkHelper.checkData("bs_emp", in, 0x1009L);
        row.setObject("em_code", dataRow.getString("em_code"));
        row.setObject("em_name", dataRow.getString("em_name"));
    }

    /**
     * 检查组织下的员工上岗信息
     */
    private void checkPostDownMesMoPostLd(DataRow params, DataRow row) {
        // The caller may hand over the records itself, which skips the query; an empty supplied
        // table is refused.
        if (params.existsAndNotEmpty("mes_mo_post_lds")) {
            DataTable mesMoPostLdDataTable = params.getObject("mes_mo_post_lds", DataTable.class);
            if (mesMoPostLdDataTable.isEmpty()) {
                String msg = this.messageHelper.getAsFormat("mes.msg.0062", params.getString("em_code"));
                throw new BusinessException(msg);
            }
            row.setObject("mes_mo_post_ld_hd", mesMoPostLdDataTable);
            return;
        }

        DataRow in = new DataRowImpl();
        in.setString("org_code", params.getString("org_code"));
        in.setString("pstld_user", params.getString("em_code"));
        in.setInt("pstld_stat", 1);
        if (params.existsAndNotEmpty("mo_code")) {
            in.setString("mo_code", params.getString("mo_code"));
        }
        // Open records of this employee in the organisation, optionally only on mo_code.
        String sql = "select * from mes_mo_post_ld where org_code =:org_code and pstld_user =:pstld_user and pstld_stat =:pstld_stat ";
        if (params.existsAndNotEmpty("mo_code")) {
            sql = sql + " and mo_code =:mo_code";
        }
        DataTable mesMoPostLdDataTable = this.masterDaoHelper.select(sql, in);
        // The message names the order when one was given, so the operator sees whether no post
        // exists at all or only not on that order.
        if (mesMoPostLdDataTable.isEmpty()) {
            if (params.existsAndNotEmpty("mo_code")) {
                String msg = this.messageHelper.getAsFormat("mes.msg.1145", params.getString("em_code"), params.getString("mo_code"));
                throw new BusinessException(msg);
            }
            String msg = this.messageHelper.getAsFormat("mes.msg.0062", params.getString("em_code"));
            throw new BusinessException(msg);
        }
        row.setObject("mes_mo_post_ld_hd", mesMoPostLdDataTable);
    }

    /**
     * 检查其他数据
     */
    private void checkOtherBindData(DataRow params, DataRow row) {
        // Requires mes_mo_post_ld_hd from one of the record collectors; attaches lookups to each
        // record in place for the save to read.
        this.checkHelper.checkParams(row, new String[]{"mes_mo_post_ld_hd"}, 0x03L);
        DataTable mesMoPostLdDataTable = row.getObject("mes_mo_post_ld_hd", DataTable.class);
        if (mesMoPostLdDataTable.isEmpty()) {
            return;
        }
        mesMoPostLdDataTable.forEach(mesMoPostLdData -> {
            // bs_emp_post 员工岗位关系
            DataRow in = new DataRowImpl();
            in.setString("em_code", mesMoPostLdData.getString("pstld_user"));
            in.setString("ps_code", mesMoPostLdData.getString("ps_code"));
            // May find nothing; saveForEmDowm skips the counter and working-time update for such
            // records.
            String sql = "select em_code, ps_code, gop_code, aup_qty, total_qty from bs_emp_post\n" +
                    " where em_code =:em_code and ps_code =:ps_code";
            DataRow bsEmpPostDataRow = this.masterDaoHelper.selectOne(sql, in);
            mesMoPostLdData.setObject("bs_emp_post", bsEmpPostDataRow);

            // bs_mo_mn_post 工单定人机表
            in = new DataRowImpl();
            in.setString("org_code", mesMoPostLdData.getString("org_code"));
            in.setString("mo_code", mesMoPostLdData.getString("mo_code"));
            in.setString("wp_code", mesMoPostLdData.getString("wp_code"));
            // Posts per step are needed only for the status recount, so they are loaded and
            // required under the same is_prog_wp rule as saveForEmDowm uses.
            if (params.notExistsOrIsEmpty("is_prog_wp") || "y".equals(params.getString("is_prog_wp"))) {
                sql = "select org_code, mo_code, seq, wp_code, ps_code, gop_code, std_pnum from bs_mo_mn_post where\n" +
                        " org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code";
                DataTable bsMoMnPostDataTable = this.masterDaoHelper.select(sql, in);
                if (bsMoMnPostDataTable.isEmpty() && (params.notExistsOrIsEmpty("is_prog_wp") || "y".equals(params.getString("is_prog_wp")))) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0064", mesMoPostLdData.getString("wp_code")));
                }
                mesMoPostLdData.setObject("bs_mo_mn_post", bsMoMnPostDataTable);
            }

            // bs_mo_tpwp 排程工单工序表
            sql = "select mo_tpwp_id, org_code, mo_code, tp_code, tp_seq from bs_mo_tpwp\n" +
                    " where org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code order by tp_seq asc";
            // The lowest tp_seq step row of the order; its mo_tpwp_id drives both the schedule
            // lookup below and the progress lookup in updateBsMoProgWpForPostDown.
            DataRow bsMoTpwpDataRow = this.masterDaoHelper.selectOne(sql, in);
            if (null == bsMoTpwpDataRow) {
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0060", mesMoPostLdData.getString("mo_code"), mesMoPostLdData.getString("wp_code")));
            }
            mesMoPostLdData.setObject("bs_mo_tpwp", bsMoTpwpDataRow);

            // bs_mo_sched_wp MO排程工序结果表
            in = new DataRowImpl();
            in.setString("org_code", mesMoPostLdData.getString("org_code"));
            in.setString("mo_code", mesMoPostLdData.getString("mo_code"));
            in.setString("mo_tpwp_id", bsMoTpwpDataRow.getString("mo_tpwp_id"));
            sql = "select org_code, mo_code, seq, mo_tpwp_id, wu_code from bs_mo_sched_wp\n" +
                    " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id ";
            // Scheduled work units of the step; may be empty, in which case the recount falls back
            // to the record's own work unit.
            DataTable bsMoSchedWpDataTable = this.masterDaoHelper.select(sql, in);
            mesMoPostLdData.setObject("bs_mo_sched_wp", bsMoSchedWpDataTable);
        });
    }

    /**
     * 更新 mo 工序 的 上岗状态
     */
    private void updateBsMoProgWpForPostDown(DataRow row) {
        // Uses the tables bound by checkOtherBindData and runs after the records were closed, so
        // the counts reflect the post-down.
        DataTable mesMoPostLdDataTable = row.getObject("mes_mo_post_ld_hd", DataTable.class);
        if (mesMoPostLdDataTable.isEmpty()) {
            return;
        }
        mesMoPostLdDataTable.forEach(mesMoPostLdData -> {
            DataTable bsMoMnPostDataTable = mesMoPostLdData.getObject("bs_mo_mn_post", DataTable.class);
            DataTable bsMoSchedWpDataTable = mesMoPostLdData.getObject("bs_mo_sched_wp", DataTable.class);
            DataRow bsMoTpwpDataRow = mesMoPostLdData.getObject("bs_mo_tpwp", DataRow.class);

            // 根据wu_code过滤bs_mo_sched_wp
            DataTable moSchedWpListTmp = new DataTable();
            bsMoSchedWpDataTable.forEach(bsMoSchedWpData -> {
                // Keeps schedule rows matching the record's work unit, including both having none.
                // For example, a record on wu A keeps only A rows.
                if (mesMoPostLdData.existsAndIsEmpty("wu_code") && bsMoSchedWpData.existsAndIsEmpty("wu_code")) {
                    moSchedWpListTmp.add(bsMoSchedWpData);
                } else if (mesMoPostLdData.existsAndNotEmpty("wu_code") && mesMoPostLdData.getString("wu_code").equals(bsMoSchedWpData.getString("wu_code"))) {
                    moSchedWpListTmp.add(bsMoSchedWpData);
                }
            });
            // When nothing matches, the record itself stands in as the single schedule row, so its
            // own wu_code is counted.
            if (moSchedWpListTmp.isEmpty()) {
                moSchedWpListTmp.add(mesMoPostLdData);
            }

            // 获取工序上岗状态
            int wpPstldStat = this.getWpPstldStatByCheckEnough(bsMoMnPostDataTable, moSchedWpListTmp);

            // 更新bs_mo_prog_wp的wp_pstld_stat
            {
                String sql = "select org_code,mo_code,seq,mo_tpwp_id,wu_code,wp_pstld_stat from bs_mo_prog_wp\n" +
                        " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and tf_code is null";
                DataTable bsMoProgWpDataTable = this.masterDaoHelper.select(sql, bsMoTpwpDataRow);
                DataRow bsMoProgWpDataRow = null;
                // Picks the progress row of the same work unit under the step's mo_tpwp_id,
                // skipping transferred rows.
                for (int i = 0; i < bsMoProgWpDataTable.size(); i++) {
                    DataRow dataRow = bsMoProgWpDataTable.get(i);
                    if (mesMoPostLdData.existsAndIsEmpty("wu_code") && dataRow.existsAndIsEmpty("wu_code")) {
                        bsMoProgWpDataRow = dataRow;
                        break;
                    } else if (mesMoPostLdData.existsAndNotEmpty("wu_code") && mesMoPostLdData.getString("wu_code").equals(dataRow.getString("wu_code"))) {
                        bsMoProgWpDataRow = dataRow;
                        break;
                    }
                }
                // No matching progress row, or one at status 10, is left untouched; otherwise the
                // recount result 0, 1 or 2 is written.
                if (null != bsMoProgWpDataRow && bsMoProgWpDataRow.getInt("wp_pstld_stat") != 0x0A) {
                    DataRow up = new DataRowImpl();
                    up.setObject("old_org_code", bsMoProgWpDataRow.getObject("org_code"));
                    up.setObject("old_mo_code", bsMoProgWpDataRow.getObject("mo_code"));
                    up.setObject("old_seq", bsMoProgWpDataRow.getObject("seq"));
                    up.setObject("old_mo_tpwp_id", bsMoProgWpDataRow.getObject("mo_tpwp_id"));
                    up.setObject("old_wp_pstld_stat", bsMoProgWpDataRow.getObject("wp_pstld_stat"));
                    up.setInt("wp_pstld_stat", wpPstldStat);
                    this.masterDaoHelper.updateTable("bs_mo_prog_wp", up);
                    // 记录日志
                    DataRow logRow = DataRowImpl.create();
                    logRow.setObject("log_type", "m");
                    // Here the update row is serialised to JSON bytes through CoreUtils before
                    // logging, with the step code as document code.
                    logRow.setObject("log_data", CoreUtils.objectToJsonBytes(up));
                    logRow.setObject("doc_code", mesMoPostLdData.getObject("wp_code"));
                    this.masterDaoHelper.insertImsLog(logRow);
                }
            }
        });
    }

    /**
     * 计算 工序/工单工序 上岗数量
     */
    private long countMesMoPostLdUpQty(DataRow dataRow) {
        // Counts open, non-transferred records for one post of one step.
        String sql = "select count(*) online_qty from mes_mo_post_ld\n" +
                " where org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code and ps_code =:ps_code and pstld_stat = 1 and tf_code is null";
        // An empty wu_code becomes "wu_code is null", which matches only records stored with no
        // work unit.
        if (dataRow.existsAndNotEmpty("wu_code")) {
            sql = sql + " and wu_code =:wu_code";
        } else {
            sql = sql + " and wu_code is null";
        }
        return this.masterDaoHelper.selectOne(sql, dataRow).getLong("online_qty");
    }


    // 原员工
    private void getMoEmOldData(DataRow params) {
        // Optional original employee; when given it must exist, and its code and name go into the
        // result row as mes_o_em_code and o_em_name.
        DataRow row = params.getObject("row", DataRow.class);
        if (params.notExistsOrIsEmpty("mes_o_em_code")) {
            return;
        }
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_emp");
        in.setString("org_code", params.getString("org_code"));
        in.setString("em_code", params.getString("mes_o_em_code"));
        in.setLong("check_type", 0x09L);
        DataRow dataRow = this.checkHelper.checkData(in);
        row.setString("mes_o_em_code", dataRow.getString("em_code"));
        row.setString("o_em_name", dataRow.getString("em_name"));
    }

    // 员工
    private void getMoEmData(DataRow params) {
        // Optional scanning employee; its code and name go into the result row.
        DataRow row = params.getObject("row", DataRow.class);
        if (params.notExistsOrIsEmpty("em_code")) {
            return;
        }
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_emp");
        in.setString("org_code", params.getString("org_code"));
        in.setString("em_code", params.getString("em_code"));
        in.setLong("check_type", 0x09L);
        DataRow dataRow = this.checkHelper.checkData(in);
        row.setString("em_code", dataRow.getString("em_code"));
        row.setString("em_name", dataRow.getString("em_name"));
    }

    /**
     * 检查mo数据的参数
     *
     * @param params
     */
    private void checkPostUpMoParams(DataRow params) {
        // 参数检查
        this.checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 0x03L);
        // 初始化row
        if (params.notExistsOrIsEmpty("row")) {
            // Later steps read params "row" without a null check, so an empty one is created here.
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
    }

    // 检查Mo
    private void checkPostUpMoGetMoData(DataRow params) {
        // The order must pass this check_type; the result becomes mo_hd.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setString("org_code", params.getString("org_code"));
        in.setString("mo_code", params.getString("mo_code"));
        in.setLong("check_type", 0x1801L);
        DataRow dataRow = this.checkHelper.checkData(in);
        row.setObject("mo_hd", dataRow);
    }

    // 检查bs_mo_mn_post
    private void checkPostUpMoBsMoMnPost(DataRow params) {
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        // An order with no bs_mo_mn_post rows has no posts to fill and is refused.
        String sql = " select count(*) qty from bs_mo_mn_post where org_code=:org_code and mo_code=:mo_code";
        DataRow countData = this.masterDaoHelper.selectOne(sql, in);
        if (countData.getLong("qty") == 0) {
            String message = this.messageHelper.getAsFormat("bs.msg.0802", this.messageHelper.getColumn("mo_code"), params.getString("mo_code"));
            throw new BusinessException(message);
        }
    }

    // 检查bs_mo_sched
    private void checkPostUpMoBsMoSched(DataRow params) {
        // Only with pl_code: the order's schedule must be on that line, compared null-safely.
        if (params.notExistsOrIsEmpty("pl_code")) {
            return;
        }
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo_sched");
        in.setString("org_code", params.getString("org_code"));
        in.setString("mo_code", params.getString("mo_code"));
        in.setLong("check_type", 0x01L);
        DataRow dataRow = this.checkHelper.checkData(in);
        String plCode = params.getString("pl_code");
        if (!StringUtils.equals(plCode, dataRow.getString("pl_code"))) {
            String val1 = this.checkHelper.getColumnNameAndValue(dataRow, new String[]{"mo_code", "pl_code"});
            String msg = this.messageHelper.getAsFormat("mes.msg.0040", val1);
            throw new BusinessException(msg);
        }
    }

    // 检查用户权限
    private void checkPostUpMoPlAuth(DataRow params) {
        // Only with pl_code: the current request user must hold permission on the line, checked by
        // BsService.
        if (params.notExistsOrIsEmpty("pl_code")) {
            return;
        }
        DataRow paramsPower = DataRowImpl.create();
        paramsPower.setString("org_code", params.getString("org_code"));
        paramsPower.setString("pl_code", params.getString("pl_code"));
        paramsPower.setString("user_code", this.requestHelper.getUser().getUserCode());
        this.bsService.bsCheckUserPlPower(paramsPower);
    }


    /**
     * 检查工序所需的参数
     *
     * @param params
     */
    private void checkPostUpWpParams(DataRow params) {
        // 参数检查
        this.checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code"}, 0x03L);
        // 初始化row
        if (params.notExistsOrIsEmpty("row")) {
            // Same row initialisation as the other parameter checks, so this path can also be
            // called on its own.
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
    }

    /**
     * Chooses the next scan on the step path. More than one real work unit asks for scan_wu.
     * Otherwise the single unit, if any, is copied to params, and one post means scan_em while
     * several mean scan_post.
     */
    private void checkPostUpWpProgWpNum(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable progWp = row.getObject("prog_wp", DataTable.class);
        DataTable postList = row.getObject("post_list", DataTable.class);

        List<String> wus = new ArrayList<>();
        progWp.forEach(b -> {
            // "-" and empty work units do not count as distinct units.
            if (b.existsAndNotEmpty("wu_code") && !"-".equals(b.getString("wu_code")) && !wus.contains(b.getString("wu_code"))) {
                wus.add(b.getString("wu_code"));
            }
        });
        if (wus.size() > 1) {
            params.setString("scan", "scan_wu");
        } else {
            if (!wus.isEmpty()) {
                params.setString("wu_code", wus.get(0));
            }
            if (postList.size() == 1) {
                params.setString("scan", "scan_em");
            } else {
                params.setString("scan", "scan_post");
            }
        }
    }

    // 工序检查 检查工序在bs_mo_prog_wp中的上岗状态
    private void checkPostUpProgWp(DataRow params) {
        // Skips quietly when there is no prog_wp table, unlike the work-unit variant, which fails.
        DataRow row = params.getObject("row", DataRow.class);
        if (row.notExistsOrIsEmpty("prog_wp")) {
            return;
        }
        DataTable progWp = row.getObject("prog_wp", DataTable.class);
        if (progWp.isEmpty()) {
            return;
        }
        AtomicInteger a = new AtomicInteger();
        AtomicInteger c = new AtomicInteger();
        AtomicInteger ac = new AtomicInteger();
        AtomicInteger d = new AtomicInteger();
        List<String> wus = new ArrayList<>();
        progWp.forEach(b -> {
            if (0x01 == b.getInt("wp_pstld_stat")) {
                a.addAndGet(1);
            }
            if (0x0A == b.getInt("wp_pstld_stat")) {
                c.addAndGet(1);
            }
            if (0x01 == b.getInt("wp_pstld_stat") || 0x0A == b.getInt("wp_pstld_stat")) {
                ac.addAndGet(1);
            }
            if ("y".equals(b.getString("is_cancel"))) {
                d.addAndGet(1);
            }
            if (b.existsAndNotEmpty("wu_code") && !"-".equals(b.getString("wu_code")) && !wus.contains(b.getString("wu_code"))) {
                wus.add(b.getString("wu_code"));
            }
        });
        // Same rules as the work-unit variant: all status 1, then all 10 or a mix of 1 and 10,
        // then all cancelled, each with its own message and no work-unit detail in the step name.
        if (a.get() == progWp.size()) {
            String value = this.columnMapHelper.getColumnValueName("wp_pstld_stat", 0x01);
            String msg = this.messageHelper.getAsFormat("mes.msg.0066", params.getString("mo_code"), params.getString("wp_code"), value);
            throw new BusinessException(msg);
        }
        if (c.get() == progWp.size() || ac.get() == progWp.size()) {
            String value = this.columnMapHelper.getColumnValueName("wp_pstld_stat", 0x0A);
            String msg = this.messageHelper.getAsFormat("mes.msg.0066", params.getString("mo_code"), params.getString("wp_code"), value);
            throw new BusinessException(msg);
        }
        if (d.get() == progWp.size()) {
            String wpCode = params.getString("wp_code");
            if (!wus.isEmpty()) {
                wpCode = wpCode + this.messageHelper.get("common.stopsign") + this.messageHelper.getColumn("wu_code") + this.messageHelper.get("common.colon");
                for (int i = 0; i < wus.size(); i++) {
                    if (i == 3) {
                        break;
                    }
                    wpCode = wpCode + wus.get(i);
                }
            }
            String msg = this.messageHelper.getAsFormat("mes.msg.1733", params.getString("mo_code"), wpCode);
            throw new BusinessException(msg);
        }
    }

    // 获取工序在bs_mo_prog_wp中的数据
    private void checkPostUpWpBsMoProgWp(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setString("org_code", params.getString("org_code"));
        in.setString("mo_code", params.getString("mo_code"));
        // Uses tpwp_list_id from checkPostUpWpBsMoTpwp, so the lowest tp_seq occurrence of the
        // step is looked up.
        in.setString("mo_tpwp_id", row.getString("tpwp_list_id"));
        String sql = "select org_code, mo_code, seq, mo_tpwp_id, wu_code, wp_ld_stat,\n" +
                "wp_mtld_stat, wp_pstld_stat, wp_stat, is_cancel, std_cy, wp_tbdate,\n" +
                "wp_tedate, wp_tqty, wp_psqty, wp_fpsqty, wp_ngqty, wp_ngqty_seq,\n" +
                "wp_scqty, wp_rwqty, wp_mjqty, wp_flqty, wp_clqty, tb_date, tb_user,\n" +
                "tf_date, tf_user, tf_code \n" +
                "from bs_mo_prog_wp \n" +
                " where org_code =:org_code and mo_code =:mo_code \n" +
                "and mo_tpwp_id =:mo_tpwp_id ";
        DataTable dts = this.masterDaoHelper.select(sql, in);
        // A single progress row fixes the work unit, copied to params before the emptiness and
        // status checks.
        if (dts.size() == 1) {
            params.setString("wu_code", dts.get(0).getString("wu_code"));
        }
        if (dts.isEmpty()) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1706", params.getString("mo_code"), params.getString("wp_code")));
        }
        AtomicInteger ayi = new AtomicInteger();
        dts.forEach(b -> {
            if (0x04 == b.getInt("wp_stat")) {
                ayi.addAndGet(1);
            }
        });
        // Every row with wp_stat 4 refuses the step; a mix passes.
        if (dts.size() == ayi.get()) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0043", params.getString("mo_code"), params.getString("wp_code"));
            throw new BusinessException(msg);
        }
        // Rows with tf_code set are dropped; prog_wp holds only the rest.
        List<DataRowImpl> list = dts.stream().filter(b -> b.notExistsOrIsEmpty("tf_code")).collect(Collectors.toList());
        if (list.isEmpty()) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1706", params.getString("mo_code"), params.getString("wp_code")));
        }
        DataTable t = new DataTable();
        t.addRows(list);
        dts = t;
        row.setObject("prog_wp", dts);
    }

    // 获取当前工序对应的岗位数据
    private void checkPostUpWpBsMoMnPost(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setObject("wp_code", params.getObject("wp_code"));
        // Loads every post of the step with head count and grade; the result is stored as
        // post_list before the emptiness check.
        String sql = "select org_code,mo_code,seq,wp_code,std_pnum,ps_code,gop_code  \n" +
                "from bs_mo_mn_post \n" +
                "where org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code ";
        DataTable dts = this.masterDaoHelper.select(sql, in);
        row.setObject("post_list", dts);
        // One post only: its code goes into params so the caller need not scan a post.
        if (dts.size() == 1) {
            // 只有一个岗位时直接带出岗位
            params.setString("ps_code", dts.get(0).getString("ps_code"));
        }
        if (dts.isEmpty()) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0065", params.getString("org_code"), params.getString("mo_code"), params.getString("wp_code"));
            throw new BusinessException(msg);
        }

        // 已经上岗的数据 提出来
        in.clear();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setObject("wp_code", params.getObject("wp_code"));
        in.setObject("pstld_stat", 0x01);
        // Open records of the step by post, used to order the list.
        String sql1 = "select post_ld_id,ps_code \n" +
                "from mes_mo_post_ld where org_code =:org_code \n" +
                "and mo_code =:mo_code and wp_code =:wp_code and pstld_stat = :pstld_stat ";
        DataTable dts1 = this.masterDaoHelper.select(sql1, in);
        if (dts1.isEmpty()) {
            return;
        }
        // 将未上岗或未满员的岗位排在已上岗的岗位之前
        DataTable temps = new DataTable();
        DataTable tempArrs = new DataTable();
        // Posts without a ps_code are not carried into the reordered list.
        for (DataRowImpl dtsRow : dts.getRows()) {

            if (dtsRow.existsAndNotEmpty("ps_code")) {
                String psCode = dtsRow.getString("ps_code");
                List<DataRowImpl> list = dts1.stream().filter(b -> psCode.equals(b.getString("ps_code"))).collect(Collectors.toList());
                if (list.isEmpty()) {
                    temps.add(dtsRow);
                    row.setObject("post_list", temps);
                } else {
                    // 根据数量填充
                    if (dtsRow.existsAndNotEmpty("std_pnum") && NumberUtils.greater(dtsRow.getNumeric("std_pnum"), list.size())) {
                        temps.add(dtsRow);
                        row.setObject("post_list", temps);
                    } else {
                        tempArrs.add(dtsRow);
                    }
                }
            }
        }
        // Full posts are appended after the open ones, so postList.get(0) in later steps prefers a
        // post with room. For example, P1 full, P2 empty and P3 part-filled become P2, P3, P1.
        tempArrs.forEach(b -> {
            temps.add(b);
        });
    }

    // 获取当前工序的bs_mo_tpwp的list
    private void checkPostUpWpBsMoTpwp(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setObject("wp_code", params.getObject("wp_code"));
        // Ordered by tp_seq so the first row gives the step's lowest-sequence mo_tpwp_id, stored
        // as tpwp_list_id.
        String sql = "select mo_tpwp_id,tp_seq  \n" +
                "from bs_mo_tpwp \n" +
                "where org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code order by tp_seq asc";
        DataTable dts = this.masterDaoHelper.select(sql, in);
        if (dts.isEmpty()) {
            throw new BusinessException(this.messageHelper.getAsFormat("common.multi.column.undefined", this.checkHelper.getColumnNameAndValue(in, "org_code", "mo_code", "wp_code")));
        }
        row.setString("tpwp_list_id", dts.get(0).getString("mo_tpwp_id"));
        row.setObject("tpwp_list", dts);
    }

    // 检查工序
    private void checkPostUpWp(DataRow params) {
        // The step code must exist as a known process step.
        if (params.notExistsOrIsEmpty("wp_code")) {
            return;
        }
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_wp");
        in.setString("org_code", params.getString("org_code"));
        in.setString("wp_code", params.getString("wp_code"));
        in.setLong("check_type", 0x09L);
        this.checkHelper.checkData(in);
    }


    /**
     * 检查 工单工序
     *
     * @param params
     */
    private void checkPostUpWuBsMoTpwpTpwpList(DataRow params) {
        // Same lookup as checkPostUpWpBsMoTpwp, repeated for the work-unit path.
        DataRow row = params.getObject("row", DataRow.class);
        // bs_mo_tpwp_list
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setObject("wp_code", params.getObject("wp_code"));
        String sql = "select mo_tpwp_id,tp_seq \n" +
                " from bs_mo_tpwp \n" +
                "where org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code order by tp_seq asc";
        DataTable dts = this.masterDaoHelper.select(sql, in);
        if (dts.isEmpty()) {
            throw new BusinessException(this.messageHelper.getAsFormat("common.multi.column.undefined", this.checkHelper.getColumnNameAndValue(in, "org_code", "mo_code", "wp_code")));
        }
        row.setString("tpwp_list_id", dts.get(0).getString("mo_tpwp_id"));
        row.setObject("tpwp_list", dts);
    }

    /**
     * 检查 工单工序 参数
     *
     * @param params
     */
    private void checkPostUpWuParams(DataRow params) {
        // 校验参数
        this.checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code", "wu_code"}, 0x03L);
        // 初始化数据存放的位置
        if (params.notExistsOrIsEmpty("row")) {
            // Creates the result row if absent, as the other parameter checks do.
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
    }

    /**
     * 检查要使用的岗位
     *
     * @param params
     */
    private void checkPostUpWuBsMoPostLd(DataRow params) {
        // More than one post means a post must be scanned next; one post means the employee can be
        // scanned directly.
        DataRow row = params.getObject("row", DataRow.class);
        DataTable postDts = row.getObject("post_list", DataTable.class);
        if (postDts.size() > 1) {
            params.setString("scan", "scan_post");
        } else {
            params.setString("scan", "scan_em");
        }
    }

    // 检查工序对应的岗位信息
    private void checkPostUpWuPostList(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        // get bs_mo_mn_post list
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setObject("wp_code", params.getObject("wp_code"));
        // Unlike the step path, the post list is not reordered by open records here.
        String sql = "select org_code,mo_code,seq,wp_code,std_pnum,ps_code,gop_code \n" +
                " from bs_mo_mn_post \n" +
                "where org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code ";
        DataTable dts = this.masterDaoHelper.select(sql, in);
        if (dts.isEmpty()) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0065", params.getString("org_code"), params.getString("mo_code"), params.getString("wp_code"));
            throw new BusinessException(msg);
        }
        row.setObject("post_list", dts);
    }

    // 检查当前工序对应的工单工序
    private void checkPostUpWuProgWp(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setObject("wu_code", params.getObject("wu_code"));
        // Combines the step's tpwp_list_id with the caller's wu_code, so only that work unit's
        // progress rows are used.
        in.setObject("mo_tpwp_id", row.getString("tpwp_list_id"));
        String sql = "select org_code, mo_code, seq, mo_tpwp_id, wu_code, wp_ld_stat,\n" +
                "wp_mtld_stat, wp_pstld_stat, wp_stat, is_cancel, std_cy, wp_tbdate,\n" +
                "wp_tedate, wp_tqty, wp_psqty, wp_fpsqty, wp_ngqty, wp_ngqty_seq,\n" +
                "wp_scqty, wp_rwqty, wp_mjqty, wp_flqty, wp_clqty, tb_date, tb_user,\n" +
                "tf_date, tf_user, tf_code  \n" +
                "from bs_mo_prog_wp \n" +
                "where org_code =:org_code and mo_code =:mo_code \n" +
                "and mo_tpwp_id =:mo_tpwp_id and wu_code =:wu_code ";
        DataTable dts = this.masterDaoHelper.select(sql, in);
        row.setObject("prog_wp", dts);
        // The message appends the work unit unless it is "-".
        if (dts.isEmpty()) {
            String wpCode = params.getString("wp_code");
            if (params.existsAndNotEmpty("wu_code") && !"-".equals(params.getString("wu_code"))) {
                wpCode = wpCode + this.messageHelper.get("common.stopsign") + this.messageHelper.getColumn("wu_code") + this.messageHelper.get("common.colon") + params.getString("wu_code");
            }
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1706", params.getString("mo_code"), wpCode));
        }
    }

    // 检查工作单元存在
    private void checkPostUpWu(DataRow params) {
        // Empty or "-" work units are not validated, matching the "-" stored on records without a
        // work unit.
        if (params.notExistsOrIsEmpty("wu_code")) {
            return;
        }
        if ("-".equals(params.getString("wu_code"))) {
            return;
        }
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_wu");
        in.setString("org_code", params.getString("org_code"));
        in.setString("wu_code", params.getString("wu_code"));
        in.setLong("check_type", 0x09L);
        this.checkHelper.checkData(in);
    }

    /**
     * 检查扫描取到的数量是否已经满了
     *
     * @param params
     */
    private void checkScanPostUpLdQty(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setObject("wp_code", params.getObject("wp_code"));
        // Counts the open records on this post, and work unit when given, stored as ld_qty.
        in.setObject("ps_code", params.getObject("ps_code"));
        in.setObject("pstld_stat", 0x01);
        String sql = "select count(*) qty from mes_mo_post_ld where org_code =:org_code and mo_code =:mo_code \n" +
                "and pstld_stat = :pstld_stat and ps_code = :ps_code and wp_code=:wp_code ";
        if (params.existsAndNotEmpty("wu_code")) {
            sql = sql + " and wu_code =:wu_code";
            in.setObject("wu_code", params.getObject("wu_code"));
        }
        DataRow ldQtyData = this.masterDaoHelper.selectOne(sql, in);
        long ldQty = ldQtyData.getLong("qty");
        row.setObject("ld_qty", ldQty);
        // 判断扫描数量是否小于要求数量
        DataTable postDts = row.getObject("post_list", DataTable.class);
        BigDecimal sumQty = BigDecimal.ZERO;
        for (int i = 0; i < postDts.size(); i++) {
            DataRow dataRow = postDts.get(i);
            // 计算岗位上限数量
            sumQty = NumberUtils.add(sumQty, dataRow.getNumeric("std_pnum"));
        }
        // For example, std_pnum 2 with 2 open records is full. The message names the work unit
        // when one is set (0068) and leaves it out otherwise (0069).
        if (NumberUtils.greaterEqual(BigDecimal.valueOf(ldQty), sumQty)) {
            String msg = "";
            if (params.existsAndNotEmpty("wu_code") && !"-".equals(params.getString("wu_code"))) {
                msg = this.messageHelper.getAsFormat("mes.msg.0068", params.getString("mo_code"), params.getString("wp_code"), params.getString("wu_code"), params.getString("ps_code"), sumQty, ldQty);
            } else {
                msg = this.messageHelper.getAsFormat("mes.msg.0069", params.getString("mo_code"), params.getString("wp_code"), params.getString("ps_code"), sumQty, ldQty);
            }
            throw new BusinessException(msg);
        }
        params.setString("scan", "scan_em");
    }

    /**
     * 检查定岗定机中是否有且只有一条该岗位数据
     *
     * @param params
     */
    private void checkScanPostUpBsMoMnPost(DataRow params) {

        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setObject("wp_code", params.getObject("wp_code"));
        in.setObject("ps_code", params.getObject("ps_code"));
        String sql = "select org_code,mo_code,seq,wp_code,std_pnum,ps_code,gop_code  \n" +
                "from bs_mo_mn_post where org_code =:org_code and mo_code =:mo_code \n" +
                "and wp_code =:wp_code and ps_code=:ps_code";
        DataTable dts = this.masterDaoHelper.select(sql, in);
        // The post must appear exactly once among the step's posts; none and duplicates get
        // separate messages.
        if (dts.isEmpty()) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0946", params.getString("mo_code"), params.getString("wp_code"), params.getObject("ps_code"));
            throw new BusinessException(msg);
        }
        if (dts.size() > 1) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0067", params.getString("mo_code"), params.getString("wp_code"), params.getString("ps_code"));
            throw new BusinessException(msg);
        }
        row.setObject("post_list", dts);

    }

    private void checkScanPostUp(DataRow params) {
        // The post code must exist when given; the returned row is not kept.
        if (params.notExistsOrIsEmpty("ps_code")) {
            return;
        }
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_post");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("ps_code", params.getObject("ps_code"));
        in.setLong("check_type", 0x09L);
        this.checkHelper.checkData(in);
    }

    /**
     * 检查所需参数
     *
     * @param params
     */
    private void checkScanPostUpParams(DataRow params) {
        // 校验参数
        this.checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code", "ps_code"}, 0x03L);
        // 初始化数据存放的位置
        if (params.notExistsOrIsEmpty("row")) {
            // Creates the result row if absent, as the other parameter checks do.
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
    }

    // 检查MO及排程
    private void checkPostUpEmBsMo(DataRow params) {
        // Stores the order as mo_hd and its schedule as mo_sched. Later steps read phase_code from
        // mo_hd, and the save reads pl_code from mo_sched.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 0x01L);
        DataRow mo = this.checkHelper.checkData(in);
        row.setObject("mo_hd", mo);
        in.clear();
        in.setString("model_code", "bs_mo_sched");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 0x01L);
        DataRow dataRow = this.checkHelper.checkData(in);
        row.setObject("mo_sched", dataRow);
    }

    /**
     * 检查翻卡所需参数
     *
     * @param params
     */
    private void checkPostUpEmParams(DataRow params) {
        // 参数检查
        this.checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code", "em_code"}, 0x03L);
        // 初始化row
        if (params.notExistsOrIsEmpty("row")) {
            // Creates the result row if absent, so every later step of checkPostUpEm can read it.
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
    }

    /**
     * 根据工序上岗状态确定下一步扫描内容
     *
     * @param params
     */
    private void scanPostUpBsMoProgWp(DataRow params, DataRow row) {
        // The first query counts live progress rows of this step with status 0 or 2, not finished,
        // not cancelled; the second asks the same for the whole order.
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("wp_code", params.getObject("wp_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        String sql = "select count(*) qty  from bs_mo_prog_wp p \n" +
                "left join bs_mo_tpwp t on t.mo_tpwp_id =p.mo_tpwp_id \n" +
                "where p.org_code =:org_code and t.wp_code =:wp_code and t.mo_code =:mo_code and p.wp_pstld_stat in (0,2) and p.tf_date is null and p.is_cancel='n' ";
        DataRow dataRow = this.masterDaoHelper.selectOne(sql, in);
        if (dataRow.getLong("qty") > 0) {
            int wpPstldStat = row.getInt("wp_pstld_stat");
            // Status 1 means this post-up fills the step, so the operator is pointed to another
            // work unit.
            if (0x01 == wpPstldStat) {
                params.setString("scan", "scan_wu");
                String msg = this.messageHelper.getAsFormat("mes.msg.0075", this.messageHelper.getColumn("wu_code"), params.getString("wu_code"));
                params.setObject("scan_msg", msg);
            } else {
                BigDecimal ldQty = row.getNumeric("ld_qty");
                // 上岗不能大于
                DataTable postDts = row.getObject("post_list", DataTable.class);
                BigDecimal stdPnum = postDts.get(0).getNumeric("std_pnum");
                // Adding this person reaches the first post's std_pnum. For example, ld_qty 1 and
                // std_pnum 2 give scan_post; ld_qty 0 gives scan_em with a success message.
                if (NumberUtils.greaterEqual(NumberUtils.add(ldQty, BigDecimal.ONE), stdPnum)) {
                    params.setString("scan", "scan_post");
                    String msg = this.messageHelper.getAsFormat("mes.msg.0075", this.messageHelper.getColumn("ps_code"), postDts.get(0).getString("ps_code"));
                    params.setObject("scan_msg", msg);
                } else {
                    params.setString("scan", "scan_em");
                    String msg = this.messageHelper.getAsFormat("common.ui.pda.operatesuccess");
                    params.setObject("scan_msg", msg);
                }
            }
            return;
        }
        String sql1 = "select count(*) qty \n" +
                "from bs_mo_prog_wp p \n" +
                "left join bs_mo_tpwp t on t.mo_tpwp_id =p.mo_tpwp_id  \n" +
                "where p.org_code =:org_code and  t.mo_code =:mo_code and p.wp_pstld_stat in (0,2) and p.tf_date is null and p.is_cancel='n' ";
        DataRow dataRow1 = this.masterDaoHelper.selectOne(sql1, in);
        // The step has no open slot; another step of the order with room asks for scan_wp, and
        // none at all sends the operator back to scan_org.
        if (dataRow1.getLong("qty") > 0) {
            params.setString("scan", "scan_wp");
            String msg = this.messageHelper.getAsFormat("mes.msg.0075", this.messageHelper.getColumn("wp_code"), params.getString("wp_code"));
            params.setObject("scan_msg", msg);
        } else {
            params.setString("scan", "scan_org");
        }
    }

    /**
     * 检查入参
     *
     * @param params
     */
    private void scanPostUpParams(DataRow params) {
        // 检查入参
        this.checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code", "em_code", "row"}, 0x03L);
    }

    /**
     * 获取mo中的岗位信息
     *
     * @param params
     */
    private void getMoPsData(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        if (params.notExistsOrIsEmpty("ps_code")) {
            return;
        }
        // "-" stands for no post and is not looked up.
        if ("-".equals(params.getString("ps_code"))) {
            return;
        }
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_post");
        in.setString("org_code", params.getString("org_code"));
        in.setString("ps_code", params.getString("ps_code"));
        in.setLong("check_type", 0x09L);
        DataRow dataRow = this.checkHelper.checkData(in);
        row.setString("ps_code", dataRow.getString("ps_code"));
        row.setString("ps_name", dataRow.getString("ps_name"));
    }

    /**
     * 检查入参
     *
     * @param params
     */
    private void checkPostUpMoDataParams(DataRow params) {
        // 检查入参
        this.checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 0x03L);
        // 初始化row
        if (params.notExistsOrIsEmpty("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
    }

    /**
     * 获取MO中的设备信息
     *
     * @param params
     */
    private void getMoMtoolData(DataRow params) {
        // Only with mtool_code; the caller's code and the tool's name go into the result row.
        DataRow row = params.getObject("row", DataRow.class);
        if (params.notExistsOrIsEmpty("mtool_code")) {
            return;
        }
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mtool");
        in.setString("org_code", params.getString("org_code"));
        in.setString("mtool_code", params.getString("mtool_code"));
        in.setLong("check_type", 0x09L);
        DataRow dataRow = this.checkHelper.checkData(in);
        row.setString("mtool_code", params.getString("mtool_code"));
        row.setString("mtool_name", dataRow.getString("mtool_name"));
    }

    /**
     * 在bs_mo_sched_wp中获取wu_code
     *
     * @param params
     */
    private void getMoWuData(DataRow params) {
        // With no wu_code given, the work unit is inferred from the order's schedule; the params
        // row itself supplies the bind values.
        DataRow row = params.getObject("row", DataRow.class);
        if (params.notExistsOrIsEmpty("wu_code")) {
            row.setString("wu_code", "");
            row.setString("wu_name", "");
            String sql = "select wu_code from bs_mo_sched_wp where org_code=:org_code and mo_code=:mo_code ";
            DataTable dts = this.masterDaoHelper.select(sql, params);
            if (dts.isEmpty()) {
                return;
            }
            // 找到固定的wu_code
            dts.forEach(b -> {
                if (b.existsAndNotEmpty("wu_code") && !"-".equals(b.getString("wu_code"))) {
                    row.setObject("wu_code", b.getString("wu_code"));
                }
            });
            if (row.notExistsOrIsEmpty("wu_code")) {
                return;
            }
            String wuCode = row.getString("wu_code");
            List<DataRowImpl> w1 = dts.stream().filter(b -> wuCode.equals(b.getString("wu_code"))).collect(Collectors.toList());
            List<DataRowImpl> w1Temp = dts.stream().filter(b -> "-".equals(b.getString("wu_code"))).collect(Collectors.toList());
            // The inferred unit's name is filled only when every row is that unit or "-". For
            // example, X, -, X gives X with its name, while X, Y leaves wu_code Y and an empty
            // name.
            if (dts.size() == w1.size() + w1Temp.size()) {
                DataRow in = new DataRowImpl();
                in.setString("model_code", "bs_wu");
                in.setString("org_code", params.getString("org_code"));
                in.setString("wu_code", wuCode);
                in.setLong("check_type", 0x09L);
                DataRow dataRow = this.checkHelper.checkData(in);
                row.setString("wu_code", wuCode);
                row.setString("wu_name", dataRow.getString("wu_name"));
            }
            return;
        }
        // A given "-" leaves wu_code and wu_name unset in the result row.
        if ("-".equals(params.getString("wu_code"))) {
            return;
        }
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_wu");
        in.setString("org_code", params.getString("org_code"));
        in.setString("wu_code", params.getString("wu_code"));
        in.setLong("check_type", 0x09L);
        DataRow dataRow = this.checkHelper.checkData(in);
        row.setString("wu_code", params.getString("wu_code"));
        row.setString("wu_name", dataRow.getString("wu_name"));
    }

    /**
     * 获取MO中的Wp信息
     *
     * @param params
     */
    private void getMoWpData(DataRow params) {
        // Only with wp_code; the step must exist, and its code and name go into the result row.
        DataRow row = params.getObject("row", DataRow.class);
        if (params.notExistsOrIsEmpty("wp_code")) {
            return;
        }
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_wp");
        in.setString("org_code", params.getString("org_code"));
        in.setString("wp_code", params.getString("wp_code"));
        in.setLong("check_type", 0x09L);
        DataRow dataRow = this.checkHelper.checkData(in);
        row.setString("wp_code", params.getString("wp_code"));
        row.setString("wp_name", dataRow.getString("wp_name"));
    }

    /**
     * 获取MO需要生产的产品
     *
     * @param params
     */
    private void getMoProdData(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        // sql
        String sql = "select mo.org_code,mo.mo_code,mo.prod_code,prod.prod_name,prod.prod_desc \n" +
                "from bs_mo mo \n" +
                "left join vi_bs_prod prod on prod.org_code = mo.org_code \n" +
                "and prod.prod_code = mo.prod_code where mo.org_code = :org_code and mo.mo_code=:mo_code ";
        // Looks up the order and its product; the result row gets the order codes and product
        // code, name and description.
        DataRow dataRow = this.masterDaoHelper.selectOne(sql, in);
        row.setString("org_code", params.getString("org_code"));
        row.setString("mo_code", params.getString("mo_code"));
        row.setString("prod_code", dataRow.getString("prod_code"));
        row.setString("prod_name", dataRow.getString("prod_name"));
        row.setString("prod_desc", dataRow.getString("prod_desc"));
    }

    /**
     * 获取当前Mo的产线数据
     *
     * @param params
     */
    private void getPlData(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        // With an order, the line comes from its schedule; pl_code in params is used only when
        // there is no order.
        if (params.existsAndNotEmpty("mo_code")) {
            String sql = "select mo_code,bs_mo_sched.pl_code,bs_pl.pl_name \n" +
                    "from bs_mo_sched \n" +
                    "left join bs_pl on bs_pl.org_code = bs_mo_sched.org_code and bs_mo_sched.pl_code = bs_pl.pl_code \n" +
                    "where bs_mo_sched.org_code =:org_code and bs_mo_sched.mo_code =:mo_code ";
            DataRow in = new DataRowImpl();
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code"));
            DataRow dataRow = this.masterDaoHelper.selectOne(sql, in);
            row.setString("pl_code", dataRow.getString("pl_code"));
            row.setString("pl_name", dataRow.getString("pl_name"));
            return;
        }
        // Neither order nor line: the line fields are set to empty strings so the client still
        // gets the keys.
        if (params.notExistsOrIsEmpty("pl_code")) {
            row.setString("pl_code", "");
            row.setString("pl_name", "");
            return;
        }
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_pl");
        in.setString("org_code", params.getString("org_code"));
        in.setString("pl_code", params.getString("pl_code"));
        in.setLong("check_type", 0x09L);
        DataRow dataRow = this.checkHelper.checkData(in);
        row.setString("pl_code", dataRow.getString("pl_code"));
        row.setString("pl_name", dataRow.getString("pl_name"));
    }


    //<editor-fold desc="mes上线需要的接口 触发接口">

    private void checkMesPostOnLineParams(DataRow params) {
        // 参数检查
        this.checkHelper.checkParams(params, new String[]{"aorg_code", "amo_code", "awp_code", "aem_code"}, 0x03L);
    }

    // 去掉参数名前缀 a
    private void checkMesPostOnLineDela(DataRow params) {
        // Strips a leading "a" from every key longer than one character. For example, "aorg_code"
        // becomes "org_code" and "aold_em_code" becomes "old_em_code". It iterates a copy so that
        // params can be changed while looping.
        DataRow copy = new DataRowImpl();
        copy.addAll(params);
        Iterator<String> iterator = copy.keySet().iterator();
        while (iterator.hasNext()) {
            String next = iterator.next();
            if (next.length() > 1 && next.startsWith("a")) {
                params.setObject(next.substring(1), params.getObject(next));
                params.remove(next);
            }
        }
        // The stripped old_em_code is renamed to mes_o_em_code, so the online path reaches the
        // original-employee rules.
        if (params.existsAndNotEmpty("old_em_code")) {
            params.setObject("mes_o_em_code", params.getObject("old_em_code"));
            params.remove("old_em_code");
        }
    }

    /**
     * The save repeats only the mandatory-key check and relies on the result row built by
     * checkPostUpEm.
     */
    private void checkPostUpEmParamsSave(DataRow params) {
        // 参数检查
        this.checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code", "em_code"}, 0x03L);
    }

    // 更新工序上岗状态
    private void savePostUpEmBsMoProgWp(DataRow params) {
        // Writes the status predicted by checkPostUpEmQtyStatNew into the step row chosen by
        // checkPostUpEmProgWpNew.
        DataRow row = params.getObject("row", DataRow.class);
        int wpPstldStatRow = row.getInt("wp_pstld_stat");
        DataRow progWp = row.getObject("prog_wp", DataRow.class);
        if (null == progWp) {
            return;
        }
        int wpPstldStat = progWp.getInt("wp_pstld_stat");
        // Updated only when the status changes and the row is not at 10. For example, stored 0 and
        // predicted 2 writes 2, while stored 10 stays 10.
        if (wpPstldStat != wpPstldStatRow && wpPstldStat != 0x0A) {
            DataRow up = new DataRowImpl();
            up.setObject("old_org_code", params.getObject("org_code"));
            up.setObject("old_mo_code", params.getObject("mo_code"));
            up.setObject("old_seq", progWp.getObject("seq"));
            up.setObject("old_wp_pstld_stat", progWp.getObject("wp_pstld_stat"));
            up.setObject("wp_pstld_stat", wpPstldStatRow);
            this.masterDaoHelper.updateTable("bs_mo_prog_wp", up);
            // 记录日志
            DataRow logParams = new DataRowImpl();
            logParams.setString("log_type", "m");
            logParams.setObject("log_data", up);
            logParams.setString("doc_code", params.getString("wp_code"));
            this.masterDaoHelper.insertImsLog(logParams);
        }
    }

    /**
     * <p>写入员工上岗记录</p>
     */
    private void savePostUpEmMesMoPostLd(DataRow params) {
        // Needs post_list and mo_sched from the check phase; bs_emp_post_hd is optional and may be
        // absent or null.
        DataRow row = params.getObject("row", DataRow.class);
        DataTable dts = row.getObject("post_list", DataTable.class);
        DataRow bsEmpHd = null;
        if (row.existsAndNotEmpty("bs_emp_post_hd")) {
            bsEmpHd = row.getObject("bs_emp_post_hd", DataRow.class);
        }
        // The first post of the list is the fallback when no ps_code was given.
        DataRow dataRow = dts.get(0);
        String psCode = "";
        if (params.existsAndNotEmpty("ps_code")) {
            psCode = params.getString("ps_code");
        } else {
            psCode = dataRow.getString("ps_code");
        }
        DataRow in = new DataRowImpl();
        in.setObject("post_ld_id", this.uuidHelper.next());
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setObject("wp_code", params.getObject("wp_code"));
        in.setObject("pstld_stat", 0x01);
        in.setObject("pstld_user", params.getObject("em_code"));
        in.setObject("pstld_date", this.masterDaoHelper.getServerDateTime());
        in.setObject("ps_code", psCode);
        // A new record starts with zero operations; the counters copy the employee-post totals, or
        // 0 when there is no row.
        in.setObject("this_op_times", 0);
        in.setObject("aup_op_times", null == bsEmpHd ? 0 : bsEmpHd.getObject("aup_qty"));
        in.setObject("tot_op_times", null == bsEmpHd ? 0 : bsEmpHd.getObject("total_qty"));
        if (null != bsEmpHd && bsEmpHd.existsAndNotEmpty("gop_code")) {
            in.setObject("gop_code", bsEmpHd.getObject("gop_code"));
        }
        // skd_pstld_user takes old_em_code, but mes_o_em_code set below replaces it when both are
        // present.
        if (params.existsAndNotEmpty("old_em_code")) {
            // 正常的用工信息（另外一码多用）
            in.setObject("skd_pstld_user", params.getObject("old_em_code"));
        }
        if (params.existsAndNotEmpty("wu_code")) {
            in.setObject("wu_code", params.getObject("wu_code"));
        } else {
            // Without a work unit, "-" is stored unless the row carries a swp_list, whose first
            // work unit is used.
            in.setObject("wu_code", "-");
            DataTable swpList = new DataTable();
            if (row.exists("swp_list")) {
                swpList = row.getObject("swp_list", DataTable.class);
            }
            if (swpList.isNotEmpty()) {
                in.setObject("wu_code", row.getObject("swp_list", DataTable.class).get(0).getObject("wu_code"));
            }
        }
        if (params.existsAndNotEmpty("mes_o_em_code")) {
            // 用工信息（另外一码多用）
            in.setObject("skd_pstld_user", params.getObject("mes_o_em_code"));
        }
        if (params.existsAndNotEmpty("pl_code")) {
            in.setObject("pl_code", params.getObject("pl_code"));
        } else {
            // The line comes from params, else from the schedule loaded into mo_sched, else "-".
            DataRow moSched = row.getObject("mo_sched", DataRow.class);
            if (moSched.existsAndNotEmpty("pl_code")) {
                in.setObject("pl_code", moSched.getObject("pl_code"));
            } else {
                in.setObject("pl_code", "-");
            }
        }
        this.masterDaoHelper.insertTable("mes_mo_post_ld", in);
        // Keeps the running count in step with the insert. For example, ld_qtys 2 before the save
        // becomes 3.
        if (row.notExistsOrIsEmpty("ld_qtys")) {
            row.setLong("ld_qtys", 1L);
        } else {
            row.setLong("ld_qtys", row.getLong("ld_qtys") + 1L);
        }
    }

    //</editor-fold>

}
