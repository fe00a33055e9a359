/*
 * Plans and maintains disperse schedules (cal_res_type 2) for work orders and plan orders.
 * disperseWuWplanSched runs three steps in a fixed order: step one collects open work orders plus
 * new rows built from plan orders, step two projects when orders already in production free each
 * wu_code and each parent plan, and step three plans every row's operations, quantities and dates
 * and inserts them under a fresh aps_wp_code. Planning state travels in DataTables held in DataRow
 * params and changed in place, chiefly ds_wu_max_times (latest end per wu_code) and ds_par_date
 * (latest child end per wplan_code_par), so earlier rows claim capacity before later ones. Other
 * entry points check plan orders, re-plan and check an adjusted schedule, save it, check it before
 * saving, and push a saved header row into the work order tables.
 */
package com.renvevex.ims.bs.service;

import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * aps_业务
 *
 */

public class BsApsWpSchedHdService extends BaseService {
    /**
     * Supplies the plan, cycle-time and tp queries, wplanParent, code numbering, document logging
     * and getValidPbPeDate, which turns a start date plus working minutes into a valid start and
     * end date for a pt_code.
     */
    @Autowired
    private BsService bsService;

    /**
     * Reads phase parameters: mespp0014 becomes the add_times passed to getValidPbPeDate, and
     * mespp0001 holds the comma-separated mo_type list used by setIncludePosDefValue.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * Provides createable work orders (saveGeneralMo and the other save methods) and the base
     * select text for the schedule header and detail tables, to which this class appends its own
     * where clauses.
     */
    @Autowired
    private BsMoService bsMoService;

    /**
     * Used only to turn a phase_resource value into its display name for error messages.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    public static final int ERROR_MESSAGE_COUNT = 3;

    /**
     * 散放排产校验
     *
     * @param param
     * @return
     */
    public DataRow disperseWpalnJudge(DataRow param) {
        // Returns every plan order from getDsWplan, checked one by one, with the rows that passed
        // (after wplanParent) first and the rows carrying bs_errmsg after them. The forced
        // cal_res_type and is_pl values are written into the caller's own param row, so the caller
        // sees them afterwards, and the same param feeds all four queries below.
        DataRow result = new DataRowImpl();

        // 设置查询条件
        param.setInt("cal_res_type",2);
        param.setString("is_pl","n");

        // 查询排产资料
        DataTable dsWplan = bsService.getDsWplan(param).getObject("ds_wplan", DataTable.class);
        // 未审核计划单
        DataTable dsNotMn = bsService.getNotMn(param).getObject("ds_not_mn", DataTable.class);
        // cy
        DataTable dsCy = bsService.getCyForWp(param).getObject("ds_cy", DataTable.class);
        // tp
        DataTable dsTp = bsService.getTp(param).getObject("ds_tp", DataTable.class);

        // Each row gets bom_side 0 before checking because dsWplanRowJudge matches tp rows on
        // bom_side. Problems are collected into the row's bs_errmsg instead of being thrown, so
        // one bad plan order does not stop the others from being checked.
        for (int i = 0; i < dsWplan.size(); i++) {
            DataRow dsWplanRow = dsWplan.get(i);
            dsWplanRow.setInt("bom_side",0);
            // 循环校验每一条
            dsWplanRowJudge(dsWplanRow, dsNotMn, dsTp, dsCy);
        }
        // Splits the checked rows on bs_errmsg: rows whose bs_errmsg exists and is empty go to
        // wplanParent as the schedulable set, rows whose bs_errmsg holds text are kept aside
        // unchanged.
        List<DataRowImpl> schedList = dsWplan.stream().filter(o -> o.existsAndIsEmpty("bs_errmsg")).collect(Collectors.toList());

        DataTable dsSched = new DataTable();
        dsSched.addRows(schedList);
        bsService.wplanParent(dsSched);
        List<DataRowImpl> isErrMsgWpalnList = dsWplan.stream().filter(o -> o.existsAndNotEmpty("bs_errmsg")).collect(Collectors.toList());
        // dsWplan is cleared and refilled rather than replaced, so the table object stored in the
        // result is the one the queries returned, now holding whatever dsSched contains after
        // wplanParent followed by the rejected rows.
        dsWplan.clear();

        dsWplan.addRows(dsSched.getRows());
        dsWplan.addRows(isErrMsgWpalnList);

        // 生成新global_id
        dsWplan.forEach(wplanRow -> {
            // Every returned row gets a new global_id from uuidHelper, replacing any value that
            // came from the query, so the rows are distinct from their database sources.
            wplanRow.setString("global_id", uuidHelper.next());
        });

        result.setObject("ds_wplan", dsWplan);
        return result;
    }

    /**
     * 散放排产
     *
     * @param param
     * @return
     */
    @MasterTransactional
    public DataRow disperseWuWplanSched(DataRow param) {
        // Runs the whole disperse scheduling inside one master transaction. Step one must run
        // first: it puts pt_code_list into param, which getDsCanChangeWuMo in step three reads
        // from the same row. Step three writes the new aps_wp_code into param, which is why it is
        // read back from param for the reply.
        DataRow result = new DataRowImpl();

        // 第一步
        DataTable dsMoSched = disperseWuWplanSchedStepOne(param);

        String ptCodes = param.getString("pt_codes");
        String orgCode = param.getString("org_code");
        // 第二步
        DataRow stepTowResult = disperseWuWplanSchedStepTwo(ptCodes, orgCode);
        // The four tables from step two are handed on by reference. Step three adds to
        // ds_wu_max_times and ds_par_date as it plans, and work_all_ds and ds_work_count go to
        // every getValidPbPeDate call, so each later order sees what earlier ones took.
        DataTable dsWuMaxTimes = stepTowResult.getObject("ds_wu_max_times", DataTable.class);
        DataTable dsParDate = stepTowResult.getObject("ds_par_date", DataTable.class);
        DataTable workAllDs = stepTowResult.getObject("work_all_ds", DataTable.class);
        DataTable dsWorkCount = stepTowResult.getObject("ds_work_count", DataTable.class);

        // 第三步
        param.setObject("ds_mo_sched", dsMoSched);
        param.setObject("ds_wu_max_times", dsWuMaxTimes);
        param.setObject("ds_par_date", dsParDate);
        param.setObject("work_all_ds", workAllDs);
        param.setObject("ds_work_count", dsWorkCount);
        disperseWuWplanSchedStepThree(param);

        // 数据返回前端
        result.setString("aps_wp_code", param.getString("aps_wp_code"));

        // 创建返回的dataRows
        DataRow sqlParam = DataRowImpl.create();
        // The reply is reloaded from the database by org_code and aps_wp_code, so the caller gets
        // the header and detail rows as inserted, with joined display names on the header.
        sqlParam.setString("org_code", orgCode);
        sqlParam.setString("aps_wp_code",param.getString("aps_wp_code"));

        getBsApsWpSchedHdAndBsApsWpSchedDt(sqlParam,result);
        return result;
    }

    /**
     * Loads one schedule's header and detail rows into result under their table names. The header
     * select left-joins org, phase, pt, tp, customer and product names, so a header whose master
     * row is missing is still returned with a null name. The detail text is bsMoService's base
     * select followed directly by a where clause, so that base must end with whitespace and hold
     * no where clause of its own.
     */
    private void getBsApsWpSchedHdAndBsApsWpSchedDt(DataRow param, DataRow result){
        // bs_aps_wp_sched_hd
        String sqlBsApsWpSchedHd = "select bs_aps_wp_sched_hd.*, \n" +
                "ims_org.org_name, \n" +
                "bs_phase.phase_name, \n" +
                "bs_pt.pt_name, \n" +
                "bs_tp.tp_name, \n" +
                "bs_cust.cust_name, \n" +
                "vi_bs_prod.prod_name , \n" +
                "vi_bs_prod.prod_desc \n" +
                "from bs_aps_wp_sched_hd \n" +
                "left join ims_org on ims_org.org_code = bs_aps_wp_sched_hd.org_code \n" +
                "left join bs_pt on bs_pt.org_code = bs_aps_wp_sched_hd.org_code and bs_aps_wp_sched_hd.pt_code = bs_pt.pt_code \n" +
                "left join bs_tp on bs_tp.org_code = bs_aps_wp_sched_hd.org_code and bs_aps_wp_sched_hd.tp_code = bs_tp.tp_code \n" +
                "left join bs_phase on bs_phase.org_code = bs_aps_wp_sched_hd.org_code and bs_aps_wp_sched_hd.phase_code = bs_phase.phase_code \n" +
                "left join bs_cust on bs_cust.cust_code = bs_aps_wp_sched_hd.cust_code \n" +
                "left join vi_bs_prod on vi_bs_prod.org_code = bs_aps_wp_sched_hd.org_code and vi_bs_prod.prod_code = bs_aps_wp_sched_hd.prod_code\n" +
                "where bs_aps_wp_sched_hd.org_code = :org_code \n" +
                "and bs_aps_wp_sched_hd.aps_wp_code = :aps_wp_code";


        // bs_aps_wp_sched_dt
        String sqlBsApsWpSchedDt = bsMoService.getApsWpSchedDt() +
                "where org_code = :org_code \n" +
                "and aps_wp_code = :aps_wp_code";


        result.setObject("bs_aps_wp_sched_hd",masterDaoHelper.select(sqlBsApsWpSchedHd,param));
        result.setObject("bs_aps_wp_sched_dt",masterDaoHelper.select(sqlBsApsWpSchedDt,param));

    }

    /**
     * 散放排产调整校验
     *
     * @param param
     * @return
     */
    public DataRow disperseSchedAdjustJudge(DataRow param) {
        // Re-plans an adjusted schedule without writing it: the caller's ds_mo_sched is sorted by
        // aps_pbdate, step two rebuilds capacity from orders in production, step three
        // recalculates quantities and dates into the caller's ds_wp_sched_dt rows, and step four
        // checks delivery dates and parent/child start order. The caller must supply ds_mo_sched,
        // ds_wp_sched_dt, pt_codes, org_code and aps_wp_code.
        DataRow result = new DataRowImpl();

        DataTable dsMoSched = param.getObject("ds_mo_sched", DataTable.class);
        //按照aps_pbdate排序
        List<DataRowImpl> dsMoSchedSort = dsMoSched.stream()
                .sorted(Comparator.comparing(o -> o.getDate("aps_pbdate"))).collect(Collectors.toList());

        // Clearing and re-adding keeps the caller's own DataTable, so the new order is what later
        // steps iterate and what the caller sees. Comparator.comparing needs aps_pbdate on every
        // row; a null date throws NullPointerException.
        dsMoSched.clear();
        dsMoSched.addRows(dsMoSchedSort);

        // ds_wp_sched_dt stays in param: circulationDsMoSchedForJudge reads it from there and the
        // recalculated values are written into its rows.
        DataTable dsWpSchedDt = param.getObject("ds_wp_sched_dt", DataTable.class);
        String ptCodes = param.getString("pt_codes");
        String orgCode = param.getString("org_code");
        // 第二步
        DataRow stepTowResult = disperseWuWplanSchedStepTwo(ptCodes, orgCode);
        DataTable dsWuMaxTimes = stepTowResult.getObject("ds_wu_max_times", DataTable.class);
        DataTable dsParDate = stepTowResult.getObject("ds_par_date", DataTable.class);
        DataTable workAllDs = stepTowResult.getObject("work_all_ds", DataTable.class);
        DataTable dsWorkCount = stepTowResult.getObject("ds_work_count", DataTable.class);

        // Putting ds_mo_sched back into param is needed because the judge steps read every input
        // from param rather than from locals.
        param.setObject("ds_mo_sched", dsMoSched);
        param.setObject("ds_wu_max_times", dsWuMaxTimes);
        param.setObject("ds_par_date", dsParDate);
        param.setObject("work_all_ds", workAllDs);
        param.setObject("ds_work_count", dsWorkCount);
        // Step three changes ds_mo_sched and ds_wp_sched_dt in place; step four then reads the
        // stored header rows by aps_wp_code from param to compare against the new plan and returns
        // both tables.
        dealWaitMoSchedForStepThree(param);
        return dealWaitMoSchedForStepFour(param);
    }

    /**
     * 排产调整异常工单保存
     *
     * @param param
     * @return
     */
    public DataRow dealErrMoList(DataRow param) {
        // Saves an adjusted schedule. Every header row in ds_mo_sched gets its five date columns
        // updated; every stored detail row of the schedule is then either updated from the
        // caller's matching row or deleted when the caller no longer has it. Caller detail rows
        // without a stored counterpart are not inserted. The saved header and detail rows are
        // reloaded and returned.
        DataRow result = new DataRowImpl();

        DataTable dsMoSched = param.getObject("ds_mo_sched", DataTable.class);
        DataTable dsWpSchedDt = param.getObject("ds_wp_sched_dt", DataTable.class);
        String orgCode = param.getString("org_code");
        String apsWpCode = param.getString("aps_wp_code");

        // Each header update is keyed by the org_code, aps_wp_code and seq carried on the caller's
        // row.
        for (int i = 0; i < dsMoSched.size(); i++) {
            DataRow dsMoSchedRow = dsMoSched.get(i);
            // bs_aps_wp_sched_hd
            DataRow updateParams = new DataRowImpl();
            // 取旧值
            DataRow checkParam = new DataRowImpl();
            checkParam.setString("model_code", "bs_aps_wp_sched_hd");
            checkParam.setLong("check_type", 1L);
            checkParam.setString("org_code", dsMoSchedRow.getString("org_code"));
            checkParam.setString("aps_wp_code", dsMoSchedRow.getString("aps_wp_code"));
            checkParam.setLong("seq", dsMoSchedRow.getLong("seq"));
            // checkData with check_type 1 fetches the stored header row; its current dates, not
            // the ones the client sent, are passed to updateTable as the old_ values.
            DataRow bsApsWpSchedHdRow = checkHelper.checkData(checkParam);

            //修改数据组合
            updateParams.setObject("old_org_code", dsMoSchedRow.getObject("org_code"));
            updateParams.setObject("old_aps_wp_code", dsMoSchedRow.getObject("aps_wp_code"));
            updateParams.setObject("old_seq", dsMoSchedRow.getObject("seq"));
            //旧的日期取自数据库中的bs_aps_wp_sched_hd
            updateParams.setObject("old_pbdate", bsApsWpSchedHdRow.getObject("pbdate"));
            updateParams.setObject("old_pedate", bsApsWpSchedHdRow.getObject("pedate"));
            updateParams.setObject("old_def_pbdate", bsApsWpSchedHdRow.getObject("def_pbdate"));
            updateParams.setObject("old_aps_pbdate", bsApsWpSchedHdRow.getObject("aps_pbdate"));
            updateParams.setObject("old_aps_pedate", bsApsWpSchedHdRow.getObject("aps_pedate"));

            // Only pbdate, pedate, def_pbdate, aps_pbdate and aps_pedate are written; every other
            // header column keeps its stored value.
            updateParams.setObject("pbdate", dsMoSchedRow.getObject("pbdate"));
            updateParams.setObject("pedate", dsMoSchedRow.getObject("pedate"));
            updateParams.setObject("def_pbdate", dsMoSchedRow.getObject("def_pbdate"));
            updateParams.setObject("aps_pbdate", dsMoSchedRow.getObject("aps_pbdate"));
            updateParams.setObject("aps_pedate", dsMoSchedRow.getObject("aps_pedate"));
            masterDaoHelper.updateTable("bs_aps_wp_sched_hd", updateParams);
        }

        // bs_aps_wp_sched_dt

        String sql = bsMoService.getApsWpSchedDt() +
                "where org_code = :org_code \n" +
                "and aps_wp_code = :aps_wp_code";
        DataRow selectParam = DataRowImpl.create();
        selectParam.setString("org_code", orgCode);
        selectParam.setString("aps_wp_code", apsWpCode);
        // The loop is driven by the stored detail rows, so the stored set decides what is updated
        // or deleted.
        DataTable dsWpSchedDtQ = masterDaoHelper.select(sql, selectParam);

        for (int i = 0; i < dsWpSchedDtQ.size(); i++) {
            DataRow dsWpSchedDtQrow = dsWpSchedDtQ.get(i);
            List<DataRowImpl> dsWpSchedDtList = dsWpSchedDt.stream().filter(o -> dsWpSchedDtQrow.getString("aps_wp_code").equals(o.getString("aps_wp_code")) &&
                    dsWpSchedDtQrow.getString("org_code").equals(o.getString("org_code")) &&
                    dsWpSchedDtQrow.getLong("seq") == o.getLong("seq") &&
                    dsWpSchedDtQrow.getLong("sub_seq") == o.getLong("sub_seq")).collect(Collectors.toList());


            // A stored detail row with no caller row of the same aps_wp_code, org_code, seq and
            // sub_seq is deleted, so dropping a row in the client removes it here.
            if (dsWpSchedDtList.size() == 0) {
                // 删
                DataRow deleteParam = DataRowImpl.create();
                deleteParam.setObject("old_org_code", dsWpSchedDtQrow.getObject("org_code"));
                deleteParam.setObject("old_aps_wp_code", dsWpSchedDtQrow.getObject("aps_wp_code"));
                deleteParam.setObject("old_seq", dsWpSchedDtQrow.getObject("seq"));
                deleteParam.setObject("old_sub_seq", dsWpSchedDtQrow.getObject("sub_seq"));
                masterDaoHelper.deleteTable("bs_aps_wp_sched_dt", deleteParam);
            } else {
                // When several caller rows share the key, the first one supplies the new values
                // and the others are ignored.
                DataRow dsWpSchedDtRow = dsWpSchedDtList.get(0);
                // 修改
                DataRow updateParams = new DataRowImpl();


                updateParams.setObject("old_org_code", dsWpSchedDtQrow.getObject("org_code"));
                updateParams.setObject("old_aps_wp_code", dsWpSchedDtQrow.getObject("aps_wp_code"));
                updateParams.setObject("old_seq", dsWpSchedDtQrow.getObject("seq"));
                updateParams.setObject("old_sub_seq", dsWpSchedDtQrow.getObject("sub_seq"));

                // The old_ values come from the row just selected, paired with the new values from
                // the caller for the same ten columns.
                updateParams.setObject("old_wu_code", dsWpSchedDtQrow.getObject("wu_code"));
                updateParams.setObject("old_p_qty", dsWpSchedDtQrow.getObject("p_qty"));
                updateParams.setObject("old_remain_qty", dsWpSchedDtQrow.getObject("remain_qty"));
                updateParams.setObject("old_rem_minutes", dsWpSchedDtQrow.getObject("rem_minutes"));
                updateParams.setObject("old_wp_pbdate", dsWpSchedDtQrow.getObject("wp_pbdate"));
                updateParams.setObject("old_wp_pedate", dsWpSchedDtQrow.getObject("wp_pedate"));
                updateParams.setObject("old_std_cy", dsWpSchedDtQrow.getObject("std_cy"));
                updateParams.setObject("old_def_pbdate", dsWpSchedDtQrow.getObject("def_pbdate"));
                updateParams.setObject("old_aps_pbdate", dsWpSchedDtQrow.getObject("aps_pbdate"));
                updateParams.setObject("old_aps_pedate", dsWpSchedDtQrow.getObject("aps_pedate"));


                updateParams.setObject("wu_code", dsWpSchedDtRow.getObject("wu_code"));
                updateParams.setObject("p_qty", dsWpSchedDtRow.getObject("p_qty"));
                updateParams.setObject("remain_qty", dsWpSchedDtRow.getObject("remain_qty"));
                updateParams.setObject("rem_minutes", dsWpSchedDtRow.getObject("rem_minutes"));
                updateParams.setObject("wp_pbdate", dsWpSchedDtRow.getObject("wp_pbdate"));
                updateParams.setObject("wp_pedate", dsWpSchedDtRow.getObject("wp_pedate"));
                updateParams.setObject("std_cy", dsWpSchedDtRow.getObject("std_cy"));
                updateParams.setObject("def_pbdate", dsWpSchedDtRow.getObject("def_pbdate"));
                updateParams.setObject("aps_pbdate", dsWpSchedDtRow.getObject("aps_pbdate"));
                updateParams.setObject("aps_pedate", dsWpSchedDtRow.getObject("aps_pedate"));
                masterDaoHelper.updateTable("bs_aps_wp_sched_dt", updateParams);
            }
        }

        // 数据返回前端
        result.setString("aps_wp_code", apsWpCode);
        // The reload uses only org_code and aps_wp_code, so the reply shows the schedule after the
        // updates and deletes above.
        DataRow apsParam = DataRowImpl.create();
        apsParam.setString("org_code", orgCode);
        apsParam.setString("aps_wp_code", apsWpCode);

        final String hdSql = bsMoService.getApsWpSchedHd() +
                "where org_code = :org_code \n" +
                "and aps_wp_code = :aps_wp_code " ;

        final String dtSql = bsMoService.getApsWpSchedDt() +
                "where org_code = :org_code \n" +
                "and aps_wp_code = :aps_wp_code " ;

        DataTable bsApsWpSchedHdTable = masterDaoHelper.select(hdSql, apsParam);
        DataTable bsApsWpSchedDtTable = masterDaoHelper.select(dtSql, apsParam);

        result.setObject("bs_aps_wp_sched_hd", bsApsWpSchedHdTable);
        result.setObject("bs_aps_wp_sched_dt", bsApsWpSchedDtTable);
        return result;
    }

    /**
     * 修改保存校验
     *
     * @param param
     * @return
     */
    public DataRow beforSaveJudge(DataRow param) {
        // Loads every header row of one schedule in seq order and checks each against its source:
        // a new row (is_thisnew 'y') against its plan order, an existing row against its work
        // order. The first mismatch throws, so a normal return means all rows passed; the rows are
        // returned unchanged.
        DataRow result = new DataRowImpl();
        // 查询ds_aps_sched
        String dsApsSchedSql = "select a.* \n" +
                "from bs_aps_wp_sched_hd a \n" +
                "where a.org_code=:org_code \n" +
                "and a.aps_wp_code=:aps_wp_code \n" +
                "order by a.seq";
        DataRow dsApsSchedParam = DataRowImpl.create();
        dsApsSchedParam.setString("aps_wp_code", param.getString("aps_wp_code"));
        dsApsSchedParam.setString("org_code", param.getString("org_code"));
        DataTable dsApsSched = masterDaoHelper.select(dsApsSchedSql, dsApsSchedParam);
        // An aps_wp_code with no header rows for the org stops the check here with a business
        // error.
        if (dsApsSched.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.1199"));
        }

        DataRow dealDsApsSchedParam = DataRowImpl.create();
        dealDsApsSchedParam.setObject("ds_aps_sched", dsApsSched);
        dealBeforSaveJudgeForDsApsSched(dealDsApsSchedParam);

        result.setObject("ds_aps_sched", dsApsSched);
        return result;
    }

    /**
     * Returns the work order's scheduled operation rows with tp_code, tp_seq and wp_code from
     * bs_mo_tpwp, each flagged need_del 'y'. circulationDsApsSched clears the flag on the rows it
     * matches and deletes those still flagged.
     */
    private DataTable getDsMoWpSched(DataRow param) {
        // 工单作业排程
        String dsMoWpSchedSql = "select a.org_code, \n" +
                "a.mo_code, \n" +
                "a.seq, \n" +
                "a.mo_tpwp_id, \n" +
                "b.tp_code, \n" +
                "b.tp_seq, \n" +
                "b.wp_code, \n" +
                "'y' need_del, \n" +
                "a.wu_code \n" +
                "from bs_mo_sched_wp a \n" +
                "inner join bs_mo_tpwp b on a.org_code=b.org_code and a.mo_code=b.mo_code and a.mo_tpwp_id=b.mo_tpwp_id\n" +
                "where a.org_code=:org_code \n" +
                "and a.mo_code=:mo_code ";
        return masterDaoHelper.select(dsMoWpSchedSql, param);
    }

    /**
     * Returns the work order's operation progress rows flagged need_del 'y', leaving out
     * operations with is_ngdeal_wp other than 'n'; rows left out here are never flagged and so
     * never deleted by circulationDsApsSched.
     */
    private DataTable getDsMoWpProg(DataRow param) {
        // 工单作业进度
        String dsMoWpProgSql = "select a.org_code, \n" +
                "a.mo_code, \n" +
                "a.seq, \n" +
                "a.mo_tpwp_id, \n" +
                "b.tp_code, \n" +
                "b.tp_seq, \n" +
                "'y' need_del, \n" +
                "a.wu_code \n" +
                "from bs_mo_prog_wp a \n" +
                "inner join bs_mo_tpwp b on a.org_code=b.org_code and a.mo_code=b.mo_code and a.mo_tpwp_id=b.mo_tpwp_id\n" +
                "where a.org_code=:org_code \n" +
                "and a.mo_code=:mo_code and b.is_ngdeal_wp='n' ";

        return masterDaoHelper.select(dsMoWpProgSql, param);
    }

    /**
     * Lists the work order's operations so a (tp_code, tp_seq) pair can be turned into its
     * mo_tpwp_id when new schedule or progress rows are inserted.
     */
    private DataTable getDsMoTpWp(DataRow param) {
        String dsMoTpWpSql = "select a.mo_tpwp_id, \n" +
                "a.tp_code, \n" +
                "a.tp_seq \n" +
                "from  bs_mo_tpwp a \n" +
                "where a.org_code=:org_code \n" +
                "and a.mo_code=:mo_code";
        return masterDaoHelper.select(dsMoTpWpSql, param);
    }

    /**
     * 循环操作dsApsSched
     *
     * @param dsApsSchedRow
     * @param dsApsSchedDt
     */
    @MasterTransactional
    public void circulationDsApsSched(DataRow dsApsSchedRow, DataTable dsApsSchedDt, int i) {

        // Pushes one saved header row and its detail rows into the work order tables in one master
        // transaction: a new row first creates its work order, then bs_mo_sched gets the planned
        // dates, each detail row inserts or updates bs_mo_sched_wp and inserts a missing
        // bs_mo_prog_wp row, and operation rows no detail row matched are deleted. Details are
        // picked by seq alone, so dsApsSchedDt must hold one schedule's rows.
        DataTable dsApsSchedMoDt = new DataTable();
        List<DataRowImpl> dsApsSchedMoDtList = dsApsSchedDt.stream().filter(o -> dsApsSchedRow.getLong("seq") == o.getLong("seq")).collect(Collectors.toList());
        dsApsSchedMoDt.addRows(dsApsSchedMoDtList);

        // 求phase_type
        DataRow phaseParam = DataRowImpl.create();
        phaseParam.setString("org_code", dsApsSchedRow.getString("org_code"));
        phaseParam.setString("phase_code", dsApsSchedRow.getString("phase_code"));
        phaseParam.setString("model_code", "bs_phase");
        phaseParam.setLong("check_type", 9L);
        DataRow phaseInfo = checkHelper.checkData(phaseParam);
        // phase_type (check_type 9 on bs_phase) decides which work order save method runs below
        // for a new row.
        int phaseType = phaseInfo.getInt("phase_type");


        // 如果是新增要先保存工单
        if ("y".equals(dsApsSchedRow.getString("is_thisnew"))) {
            // 获取bsWplan数据row
            DataRow wplanParams = DataRowImpl.create();
            // For a new row the plan order supplies is_vm_wplan, bom_ver, is_outs and is_bonded
            // for the work order.
            wplanParams.setString("model_code", "bs_wplan");
            wplanParams.setLong("check_type", 1L);
            wplanParams.setString("org_code", dsApsSchedRow.getString("org_code"));
            wplanParams.setString("wplan_code", dsApsSchedRow.getString("wplan_code"));
            DataRow wplanRow = checkHelper.checkData(wplanParams);

            // 通过wplan拓展字段填充工单数据
            DataRow saveMoParam = new DataRowImpl();
            // The work order parameters start as a copy of the header row; the planned aps_pbdate
            // and aps_pedate become both the initial and the current start and end dates.
            saveMoParam.addAll(dsApsSchedRow);
            saveMoParam.setDate("init_pbdate", dsApsSchedRow.getDate("aps_pbdate"));
            saveMoParam.setDate("init_pedate", dsApsSchedRow.getDate("aps_pedate"));

            saveMoParam.setDate("pbdate", dsApsSchedRow.getDate("aps_pbdate"));
            saveMoParam.setDate("pedate", dsApsSchedRow.getDate("aps_pedate"));


            saveMoParam.setString("is_complex_mo", wplanRow.getString("is_vm_wplan"));
            saveMoParam.setString("bom_ver", wplanRow.getString("bom_ver"));
            saveMoParam.setString("is_outs", wplanRow.getString("is_outs"));
            saveMoParam.setString("is_bonded", wplanRow.getString("is_bonded"));
            saveMoParam.setString("have_paused", "n");

            // 写工單
            if (3 == phaseType) {
                // 非IMS工單
                setIncludePosDefValue(dsApsSchedRow, saveMoParam);
                // Each save branch first sets include_pos through setIncludePosDefValue. A
                // phase_type outside 1, 2, 3 and 5 reaches none of the branches, so no work order
                // is written for it.
                bsMoService.saveNotImsMo(saveMoParam);
            }
            if (1 == phaseType) {
                // 一般工單
                setIncludePosDefValue(dsApsSchedRow, saveMoParam);
                bsMoService.saveGeneralMo(saveMoParam);
            }
            if (5 == phaseType) {
                // MAS工單
                setIncludePosDefValue(dsApsSchedRow, saveMoParam);
                bsMoService.saveMasMo(saveMoParam);
            }
            if (2 == phaseType) {
                // SMT工單
                setIncludePosDefValue(dsApsSchedRow, saveMoParam);
                bsMoService.saveSmtMo(saveMoParam);
            }
        }

        // 更新计划时间
        // 获取
        DataRow bsMoSchedRow = DataRowImpl.create();
        bsMoSchedRow.setString("org_code", dsApsSchedRow.getString("org_code"));
        bsMoSchedRow.setString("mo_code", dsApsSchedRow.getString("mo_code"));
        bsMoSchedRow.setString("model_code", "bs_mo_sched");
        bsMoSchedRow.setLong("check_type", 1L);
        // The current bs_mo_sched row is fetched so its pbdate and pedate can be passed as the
        // old_ values of the update below.
        DataRow dsMoSchedRowRow = checkHelper.checkData(bsMoSchedRow);


        DataRow updatedBsMoSched = new DataRowImpl();
        updatedBsMoSched.setObject("old_org_code", dsApsSchedRow.getObject("org_code"));
        updatedBsMoSched.setObject("old_mo_code", dsApsSchedRow.getObject("mo_code"));
        updatedBsMoSched.setObject("old_pbdate", dsMoSchedRowRow.getObject("pbdate"));
        updatedBsMoSched.setObject("old_pedate", dsMoSchedRowRow.getObject("pedate"));


        // The work order's planned start and end are replaced by the schedule's aps dates.
        updatedBsMoSched.setObject("pbdate", dsApsSchedRow.getObject("aps_pbdate"));
        updatedBsMoSched.setObject("pedate", dsApsSchedRow.getObject("aps_pedate"));

        // 修改工單的開工結工時間
        masterDaoHelper.updateTable("bs_mo_sched", updatedBsMoSched);

        // 对明细进行系列操作
        // 获取工单作业排程
        DataRow dsMoWpSchedParam = DataRowImpl.create();
        dsMoWpSchedParam.setString("org_code", dsApsSchedRow.getString("org_code"));
        dsMoWpSchedParam.setString("mo_code", dsApsSchedRow.getString("mo_code"));
        // All three work order tables are loaded once before the loop; the need_del flags set on
        // their rows build up across every detail row and are read after the loop.
        DataTable dsMoWpSched = getDsMoWpSched(dsMoWpSchedParam);
        // 获取工单作业进度
        DataTable dsMoWpProg = getDsMoWpProg(dsMoWpSchedParam);
        // 获取ds_mo_tp_wp
        DataTable dsMoTpWp = getDsMoTpWp(dsMoWpSchedParam);

        long bsMoProgWpSeq = 1;

        // A detail row matches a scheduled operation when tp_code, wu_code and tp_seq are equal;
        // no match means a new bs_mo_sched_wp row, a match means an update of the first matching
        // row.
        for (int j = 0; j < dsApsSchedMoDt.size(); j++) {
            DataRow dsApsSchedMoDtRow = dsApsSchedMoDt.get(j);

            //bs_mo_sched_wp
            final List<DataRowImpl> dsMoWpSchedList = dsMoWpSched.stream().filter(o -> dsApsSchedMoDtRow.getString("tp_code").equals(o.getString("tp_code")) &&
                    dsApsSchedMoDtRow.getString("wu_code").equals(o.getString("wu_code")) &&
                    dsApsSchedMoDtRow.getLong("tp_seq") == o.getLong("tp_seq")).collect(Collectors.toList());

            //这边是新增  带保存
            if (dsMoWpSchedList.isEmpty()) {
                //  不存在 就插入
                DataRow bsMoSchedWpParam = DataRowImpl.create();
                bsMoSchedWpParam.addAll(dsApsSchedMoDtRow);
                bsMoSchedWpParam.setString("org_code", dsApsSchedRow.getString("org_code"));
                bsMoSchedWpParam.setString("mo_code", dsApsSchedRow.getString("mo_code"));
                // The new seq is one more than the current maximum for the org_code and mo_code,
                // read by getMaxSql at each insert.
                bsMoSchedWpParam.setLong("seq", getMaxSql("bs_mo_sched_wp", new String[]{"org_code", "mo_code"}, dsApsSchedRow));
                bsMoSchedWpParam.setDate("wp_pbdate", dsApsSchedMoDtRow.getDate("aps_pbdate"));
                bsMoSchedWpParam.setDate("wp_pedate", dsApsSchedMoDtRow.getDate("aps_pedate"));


                // 取对应的mo_tpwp_id
                String moTpWpId = dsMoTpWp.
                        stream().
                        filter(o -> dsApsSchedMoDtRow.
                                getString("tp_code").
                                equals(o.getString("tp_code")) &&
                                dsApsSchedMoDtRow.getLong("tp_seq") == o.getLong("tp_seq")).
                        collect(Collectors.toList()).
                        get(0).
                        getString("mo_tpwp_id");

                bsMoSchedWpParam.setString("mo_tpwp_id", moTpWpId);
                masterDaoHelper.insertTable("bs_mo_sched_wp", bsMoSchedWpParam);
            }
            //更新 去掉 need_del 标记
            else {
                // The stored operation is fetched again by key so its dates, p_qty and std_cy can
                // serve as old_ values; the new values are the detail row's aps dates, p_qty and
                // std_cy.
                final DataRow updateParam = DataRowImpl.create();
                // 查子bsMoSchedWpRow
                DataRow bsMoSchedWpParam = DataRowImpl.create();
                bsMoSchedWpParam.setString("org_code", dsMoWpSchedList.get(0).getString("org_code"));
                bsMoSchedWpParam.setString("mo_code", dsMoWpSchedList.get(0).getString("mo_code"));
                bsMoSchedWpParam.setLong("seq", dsMoWpSchedList.get(0).getLong("seq"));
                bsMoSchedWpParam.setString("model_code", "bs_mo_sched_wp");
                bsMoSchedWpParam.setLong("check_type", 1L);

                DataRow dsMoSchedWpRow = checkHelper.checkData(bsMoSchedWpParam);


                updateParam.setObject("old_org_code", dsMoWpSchedList.get(0).getString("org_code"));
                updateParam.setObject("old_mo_code", dsMoWpSchedList.get(0).getString("mo_code"));
                updateParam.setObject("old_seq", dsMoWpSchedList.get(0).getLong("seq"));


                updateParam.setObject("old_wp_pbdate", dsMoSchedWpRow.getObject("wp_pbdate"));
                updateParam.setObject("old_wp_pedate", dsMoSchedWpRow.getObject("wp_pedate"));
                updateParam.setObject("old_p_qty", dsMoSchedWpRow.getObject("p_qty"));
                updateParam.setObject("old_std_cy", dsMoSchedWpRow.getObject("std_cy"));


                updateParam.setObject("wp_pbdate", dsApsSchedMoDtRow.getObject("aps_pbdate"));
                updateParam.setObject("wp_pedate", dsApsSchedMoDtRow.getObject("aps_pedate"));
                updateParam.setObject("p_qty", dsApsSchedMoDtRow.getObject("p_qty"));
                updateParam.setObject("std_cy", dsApsSchedMoDtRow.getObject("std_cy"));

                masterDaoHelper.updateTable("bs_mo_sched_wp", updateParam);

                // 去掉 need_del 标记
                dsMoWpSchedList.stream().forEach(moWpSched -> {
                    // Clearing need_del on every matching row keeps them out of the delete pass
                    // after the loop.
                    moWpSched.setString("need_del", "n");
                });
            }

            // judge ds_mo_prog....need_del是否存在
            boolean judgeExist = dsMoWpProg.
                    stream().
                    noneMatch(o -> dsApsSchedMoDtRow.getString("tp_code").equals(o.getString("tp_code")) &&
                            dsApsSchedMoDtRow.getLong("tp_seq") == o.getLong("tp_seq") &&
                            dsApsSchedMoDtRow.getString("wu_code").equals(o.getString("wu_code")));
            // 插入
            if (judgeExist) {
                // Reached when no progress row has the detail row's tp_code, tp_seq and wu_code.
                // The new row starts with every quantity at zero, the three stage statuses at 0
                // and is_cancel 'n', takes wp_stat from the header's mo_stat and seq from
                // getMaxSql.
                DataRow bsMoProgParam = DataRowImpl.create();
                bsMoProgParam.setString("org_code", dsApsSchedRow.getString("org_code"));
                bsMoProgParam.setString("mo_code", dsApsSchedRow.getString("mo_code"));
                bsMoProgParam.setLong("seq", getMaxSql("bs_mo_prog_wp", new String[]{"org_code", "mo_code"}, dsApsSchedRow));
                // bs_mo_tp_wpID
                String moTpWpId = dsMoTpWp.
                        stream().
                        filter(o -> dsApsSchedMoDtRow.getString("tp_code").equals(o.getString("tp_code")) &&
                                dsApsSchedMoDtRow.getLong("tp_seq") == o.getLong("tp_seq")).
                        collect(Collectors.toList()).
                        get(0).
                        getString("mo_tpwp_id");


                bsMoProgParam.setString("mo_tpwp_id", moTpWpId);
                bsMoProgParam.setString("wu_code", dsApsSchedMoDtRow.getString("wu_code"));
                bsMoProgParam.setInt("wp_ld_stat", 0);
                bsMoProgParam.setInt("wp_mtld_stat", 0);
                bsMoProgParam.setInt("wp_pstld_stat", 0);
                bsMoProgParam.setInt("wp_stat", dsApsSchedRow.getInt("mo_stat"));

                bsMoProgParam.setString("is_cancel", "n");

                bsMoProgParam.setNumeric("std_cy", dsApsSchedMoDtRow.getNumeric("std_cy"));
                bsMoProgParam.setNumeric("wp_tqty", BigDecimal.ZERO);
                bsMoProgParam.setNumeric("wp_psqty", BigDecimal.ZERO);
                bsMoProgParam.setNumeric("wp_fpsqty", BigDecimal.ZERO);
                bsMoProgParam.setNumeric("wp_ngqty", BigDecimal.ZERO);
                bsMoProgParam.setNumeric("wp_ngqty_seq", BigDecimal.ZERO);
                bsMoProgParam.setNumeric("wp_scqty", BigDecimal.ZERO);
                bsMoProgParam.setNumeric("wp_rwqty", BigDecimal.ZERO);
                bsMoProgParam.setNumeric("wp_mjqty", BigDecimal.ZERO);
                bsMoProgParam.setNumeric("wp_flqty", BigDecimal.ZERO);
                bsMoProgParam.setNumeric("wp_clqty", BigDecimal.ZERO);
                bsMoProgParam.setInt("pspl_fst_rs", 0);


                masterDaoHelper.insertTable("bs_mo_prog_wp", bsMoProgParam);
            } else {// 已存在就去掉 need_del
                // Every progress row matching the operation and wu_code is unflagged, not just the
                // first.
                dsMoWpProg.stream().filter(o ->
                        dsApsSchedMoDtRow.getString("tp_code").equals(o.getString("tp_code")) &&
                                dsApsSchedMoDtRow.getLong("tp_seq") == o.getLong("tp_seq") &&
                                dsApsSchedMoDtRow.getString("wu_code").equals(o.getString("wu_code"))
                ).collect(Collectors.toList())
                        .forEach(moWpProg -> moWpProg.setString("need_del", "n"));
            }

        }

        // 仍标记 need_del 的需要删除
        final List<DataRowImpl> needDelMoWpSchedList = dsMoWpSched.stream().filter(o -> "y".equals(o.getString("need_del"))).collect(Collectors.toList());
        // Rows still flagged 'y' matched no detail row of the saved schedule, so the work order no
        // longer plans them.
        final List<DataRowImpl> needDelMoWpProgList = dsMoWpProg.stream().filter(o -> "y".equals(o.getString("need_del"))).collect(Collectors.toList());

        // 去除
        needDelMoWpSchedList.forEach(moWpSched -> {
            // Each removed scheduled operation is also written to the document log with event
            // EVT_BS00037, doc_src_type 3 and a remark naming its wp_code and wu_code.
            DataRow deleteParam = DataRowImpl.create();
            deleteParam.setObject("old_org_code", moWpSched.getObject("org_code"));
            deleteParam.setObject("old_mo_code", moWpSched.getObject("mo_code"));
            deleteParam.setObject("old_seq", moWpSched.getObject("seq"));
            masterDaoHelper.deleteTable("bs_mo_sched_wp", deleteParam);

            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setString("org_code", moWpSched.getString("org_code"));
            bsLogDto.getBody().setString("evt_code", "EVT_BS00037");
            bsLogDto.getBody().setString("doc_code", dsApsSchedRow.getString("mo_code"));
            bsLogDto.getBody().setInt("doc_src_type",3);
            bsLogDto.getBody().setString("remark", messageHelper.getAsFormat("bs.msg.3063", moWpSched.getString("wp_code"), moWpSched.getString("wu_code")));
            bsService.insertBsDocLog(bsLogDto);
        });
        needDelMoWpProgList.forEach(moWpProg -> {
            // 去除
            DataRow deleteParam = DataRowImpl.create();
            // Progress rows are removed by org_code, mo_code and seq with no log entry.
            deleteParam.setObject("old_org_code", moWpProg.getObject("org_code"));
            deleteParam.setObject("old_mo_code", moWpProg.getObject("mo_code"));
            deleteParam.setObject("old_seq", moWpProg.getObject("seq"));
            masterDaoHelper.deleteTable("bs_mo_prog_wp", deleteParam);
        });


    }

    private void dealBeforSaveJudgeForDsApsSched(DataRow param) {
        // Sends each header row to the plan check when is_thisnew is 'y' and to the work order
        // check otherwise; both throw on the first mismatch, so later rows are not checked once
        // one fails.
        DataTable dsApsSched = param.getObject("ds_aps_sched", DataTable.class);

        for (int i = 0; i < dsApsSched.size(); i++) {
            DataRow dsApsSchedRow = dsApsSched.get(i);
            if ("y".equals(dsApsSchedRow.getString("is_thisnew"))) {
                judgeIsThisNewIsTrue(dsApsSchedRow);
            } else {
                judgeIsThisNewIsFalse(dsApsSchedRow);
            }
        }
    }

    /**
     * 新增行
     * 与计划单字段进行比对
     * @param param
     */
    private void judgeIsThisNewIsTrue(DataRow param) {

        // Compares a new header row with its plan order (check_type 9): p_qty through
        // NumberUtils.notEqual, then phase_code, mo_type, cust_code and delivery_date. The first
        // difference throws with the wplan_code and the column's label. cust_code and
        // delivery_date are compared directly here, so both rows are expected to carry them;
        // judgeIsThisNewIsFalse treats empty values explicitly.
        DataRow wplanRow = DataRowImpl.create();
        wplanRow.setString("org_code", param.getString("org_code"));
        wplanRow.setString("wplan_code", param.getString("wplan_code"));
        wplanRow.setString("model_code", "bs_wplan");
        wplanRow.setLong("check_type", 9L);
        DataRow dsWplanRow = checkHelper.checkData(wplanRow);

        // p_qty 判断
        if (NumberUtils.notEqual(param.getNumeric("p_qty"), dsWplanRow.getNumeric("p_qty"))) {
            String pQtyColumnName = messageHelper.getColumn("p_qty");
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2301", dsWplanRow.getString("wplan_code"), pQtyColumnName));
        }

        // phase_code 判断
        if (!param.getString("phase_code").equals(dsWplanRow.getString("phase_code"))) {
            String phaseCodeColumnName = messageHelper.getColumn("phase_code");
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2301", dsWplanRow.getString("wplan_code"), phaseCodeColumnName));
        }

        // mo_type 判断
        if (param.getInt("mo_type") != dsWplanRow.getInt("mo_type")) {
            String moTypeColumnName = messageHelper.getColumn("mo_type");
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2301", dsWplanRow.getString("wplan_code"), moTypeColumnName));
        }

        // cust_code 判断
        if (!param.getString("cust_code").equals(dsWplanRow.getString("cust_code"))) {
            String custCodeColumnName = messageHelper.getColumn("cust_code");
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2301", dsWplanRow.getString("wplan_code"), custCodeColumnName));
        }

        // delivery_date 判断
        if (param.getDate("delivery_date").getTime() != dsWplanRow.getDate("delivery_date").getTime()) {
            String deliveryDateColumnName = messageHelper.getColumn("delivery_date");
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2301", dsWplanRow.getString("wplan_code"), deliveryDateColumnName));
        }
    }

    /**
     * 非新增行
     * 与已有工单字段进行比对
     * @param param
     */
    private void judgeIsThisNewIsFalse(DataRow param) {
        // Compares an existing header row with its bs_mo row (check_type 9) on p_qty, phase_code,
        // mo_type, cust_code, delivery_date, tp_code and mo_stat, throwing on the first difference
        // with the mo_code and the column's label.
        DataRow moRow = DataRowImpl.create();
        moRow.setString("org_code", param.getString("org_code"));
        moRow.setString("mo_code", param.getString("mo_code"));
        moRow.setString("model_code", "bs_mo");
        moRow.setLong("check_type", 9L);
        DataRow dsMoRow = checkHelper.checkData(moRow);

        // p_qty 判断
        if (NumberUtils.notEqual(param.getNumeric("p_qty"), dsMoRow.getNumeric("p_qty"))) {
            String pQtyColumnName = messageHelper.getColumn("p_qty");
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2302", dsMoRow.getString("mo_code"), pQtyColumnName));
        }

        // phase_code 判断
        if (!param.getString("phase_code").equals(dsMoRow.getString("phase_code"))) {
            String phaseCodeColumnName = messageHelper.getColumn("phase_code");
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2302", dsMoRow.getString("mo_code"), phaseCodeColumnName));
        }

        // mo_type 判断
        if (param.getInt("mo_type") != dsMoRow.getInt("mo_type")) {
            String moTypeColumnName = messageHelper.getColumn("mo_type");
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2302", dsMoRow.getString("mo_code"), moTypeColumnName));
        }

        // cust_code 判断
        boolean custCodeNotEq =
                (param.existsAndNotEmpty("cust_code") && dsMoRow.existsAndNotEmpty("cust_code") && !param.getString("cust_code").equals(dsMoRow.getString("cust_code"))) ||
                        (param.notExistsOrIsEmpty("cust_code") && dsMoRow.existsAndNotEmpty("cust_code")) ||
                        (param.existsAndNotEmpty("cust_code") && dsMoRow.notExistsOrIsEmpty("cust_code"));
        // custCodeNotEq is true when both sides have a cust_code and they differ, or when exactly
        // one side has one; both empty counts as equal. Example: header empty and order 'C1' gives
        // true and throws.
        if (custCodeNotEq) {
            String custCodeColumnName = messageHelper.getColumn("cust_code");
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2302", dsMoRow.getString("mo_code"), custCodeColumnName));
        }

        // delivery_date 判断
        boolean deliverDateNotEq =
                (param.existsAndNotEmpty("delivery_date") && dsMoRow.existsAndNotEmpty("delivery_date") && DateTimeUtils.notEqual(param.getDate("delivery_date"), dsMoRow.getDate("delivery_date"))) ||
                        (param.notExistsOrIsEmpty("delivery_date") && dsMoRow.existsAndNotEmpty("delivery_date")) ||
                        (param.existsAndNotEmpty("delivery_date") && dsMoRow.notExistsOrIsEmpty("delivery_date"));

        // Same rule for delivery_date, with DateTimeUtils.notEqual deciding when both dates are
        // present.
        if (deliverDateNotEq) {
            String deliveryDateColumnName = messageHelper.getColumn("delivery_date");
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2302", dsMoRow.getString("mo_code"), deliveryDateColumnName));
        }

        // tp_code 判断
        if (!param.getString("tp_code").equals(dsMoRow.getString("tp_code"))) {
            String tpCodeColumnName = messageHelper.getColumn("tp_code");
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2302", dsMoRow.getString("mo_code"), tpCodeColumnName));
        }

        // mo_stat 工单对比
        if (param.getInt("mo_stat") != dsMoRow.getInt("mo_stat")) {
            // The header keeps the mo_stat read when the schedule was built, so a work order whose
            // status has changed since then fails here.
            String moStatColumnName = messageHelper.getColumn("mo_stat");
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2302",dsMoRow.getString("mo_code"), moStatColumnName));
        }
    }

    /**
     * 散放排产步骤一
     *
     * @param params
     * @return DataTable
     */
    private DataTable disperseWuWplanSchedStepOne(DataRow params) {
        // Builds the candidate rows for a new schedule: open work orders from bs_mo (mo_stat 1 or
        // 5, not cancelled or over, cal_res_type 2, phase_type not 3, planned end within 90 days
        // of server time, not is_tf_lock 'y', in the given phase and pt lists), plus one new row
        // per caller plan row. The set is sorted by order_date and passed through wplanParent.
        String ptCodes = params.getString("pt_codes");
        String phaseCodes = params.getString("phase_codes");
        // pt_codes and phase_codes are split on bare commas, so the codes must come without
        // spaces: "A, B" yields " B", which matches nothing in the IN lists.
        List<String> ptCodeList = Arrays.asList(ptCodes.split(","));
        List<String> phaseCodeList = Arrays.asList(phaseCodes.split(","));

        //待处理工单
        if (ptCodeList.isEmpty()) {
            ptCodeList.add("''");
        }
        if (phaseCodeList.isEmpty()) {
            phaseCodeList.add("''");
        }
        params.setObject("pt_code_list", ptCodeList);
        params.setObject("phase_code_list", phaseCodeList);


        // The date is server time plus 90 days; it bounds bms.pedate and is also the sort key for
        // rows that are not slocked.
        final DataRow sqlParam = DataRowImpl.create();
        sqlParam.setString("org_code", params.getString("org_code"));
        sqlParam.setObject("phase_code_list", phaseCodeList);
        sqlParam.setObject("pt_code_list", ptCodeList);
        sqlParam.setDate("date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 90));

        // The caller's bs_wplan_sched table supplies the plan rows to turn into new orders; it
        // must be present because its size is read below.
        DataTable dsWplanSched = params.getObject("bs_wplan_sched", DataTable.class);

        final String sql = "select bm.org_code,bm.mo_code,bm.wplan_code,bw.wplan_code_par,bm.p_qty,bm.mo_type,bm.erp_mo,bm.pt_code,bm.tp_code, \n" +
                "bm.mo_stat,bm.mo_mp_stat,bms.pl_code,bms.person_num,bms.std_cy,bm.phase_code,bp.phase_type,bm.vm_store_code, \n" +
                "bm.prod_code,mtrl.mtrl_name as prod_name,mtrl.mtrl_desc as prod_desc,bm.cust_code,cust.cust_name, \n" +
                "case when smt.bom_side is not null then smt.bom_side else 0 end as bom_side,bm.bom_ver, \n" +
                "bm.is_prochk,bm.delivery_date,bm.created_date,bms.pbdate,bms.pedate, \n" +
                "case when bms.is_slock='y' then bms.slock_date \n" +
                "when bm.delivery_date is null then bm.created_date else bm.delivery_date end as order_date, \n" +
                "(select sum(t_qty) from bs_mo_prog x where x.org_code=bm.org_code and x.mo_code=bm.mo_code) as t_qty, \n" +
                "bms.pl_code as od_pl_code,'n' as is_thisnew \n" +
                "from bs_mo bm \n" +
                "join bs_mo_sched bms on bm.org_code=bms.org_code and bm.mo_code = bms.mo_code \n" +
                "join bs_mtrl mtrl on bm.org_code=mtrl.org_code and mtrl.mtrl_code = bm.prod_code \n" +
                "join bs_phase bp on bm.org_code=bp.org_code and bm.phase_code = bp.phase_code \n" +
                "left join bs_pl pl on bms.org_code=pl.org_code and bms.pl_code = pl.pl_code and pl.is_valid ='y' \n" +
                "left join bs_wplan bw on bm.org_code=bw.org_code and bm.wplan_code = bw.wplan_code \n" +
                "left join bs_mo_smt smt on bm.org_code=smt.org_code and bm.mo_code = smt.mo_code \n" +
                "left join bs_cust cust on cust.cust_code = bm.cust_code \n" +
                "where bm.mo_stat in (1,5) and bm.is_cancel <> 'y' and bm.is_over<>'y' \n" +
                "and bm.cal_res_type=2 \n" +
                "and bp.phase_type<>3 and bms.pedate <=:date \n" +
                "and (case when bm.is_tf_lock is null then N'n' else bm.is_tf_lock end <> N'y') \n" +
                "and bm.org_code=:org_code \n" +
                "and bm.phase_code in (:phase_code_list)\n" +
                "and bm.pt_code in (:pt_code_list)\n" +
                "order by (case when bms.is_slock is null or bms.is_slock='n' then :date else bms.slock_date end) asc,bm.delivery_date asc,bm.created_date asc  ";

        // The SQL puts slocked rows first by slock_date, then unlocked rows at the 90-day date,
        // then delivery_date and created_date. The later sort on order_date overrides this, and
        // since Stream.sorted is stable for ordered streams the SQL order survives only among rows
        // with equal order_date.
        DataTable dsMoSched = masterDaoHelper.select(sql, sqlParam);


        // Planning columns are reset so every existing order starts step three with zero remaining
        // values and no planned dates.
        dsMoSched.forEach(moSched -> {
            moSched.setNumeric("remain_qty", BigDecimal.ZERO);
            moSched.setNumeric("rem_minutes", BigDecimal.ZERO);
            moSched.setNull("pre_edate");
            moSched.setNull("aps_pbdate");
            moSched.setNull("aps_pedate");
            moSched.setNull("def_pbdate");
        });


        for (int i = 0; i <dsWplanSched.size(); i++) {
            // A new row copies every plan column and then overrides some: mo_code is wplan_code, a
            // dash and phase_code (W001 with P1 gives W001-P1), mo_stat 1, bom_side 0 and
            // is_thisnew 'y'.
            DataRowImpl dsWplanSchedRow = (DataRowImpl) dsWplanSched.get(i);
            DataRowImpl dsMoSchedRow = new DataRowImpl();
            dsMoSchedRow.addAll(dsWplanSchedRow);
            String wplanCode = dsWplanSchedRow.getString("wplan_code");
            String phaseCode = dsWplanSchedRow.getString("phase_code");
            StringBuilder moCode = new StringBuilder();
            moCode.append(wplanCode).append("-").append(phaseCode);
            dsMoSchedRow.setString("mo_code", moCode.toString());
            dsMoSchedRow.setInt("mo_stat", 1);
            dsMoSchedRow.setInt("bom_side", 0);
            dsMoSchedRow.setString("is_thisnew", "y");
            // 选计划的时间为order_date
            if (dsWplanSchedRow.existsAndNotEmpty("delivery_date")) {
                // order_date is delivery_date, or created_date when there is none; existing rows
                // get theirs from the SQL CASE, which puts slock_date first.
                dsMoSchedRow.setDate("order_date", dsWplanSchedRow.getDate("delivery_date"));
            } else {
                dsMoSchedRow.setDate("order_date", dsWplanSchedRow.getDate("created_date"));
            }

            DataRow fixTpParam = DataRowImpl.create();
            fixTpParam.setString("org_code", dsWplanSchedRow.getString("org_code"));
            fixTpParam.setString("prod_code", dsWplanSchedRow.getString("prod_code"));
            fixTpParam.setInt("fix_mo_type", dsWplanSchedRow.getInt("mo_type"));
            // getFixTp returns the product's valid bs_fixtp rows with bom_side 0 and fix_mo_type
            // 100 or the plan's mo_type, ordered is_def descending then updated_date descending,
            // so get(0) below is the preferred one.
            DataTable dsTp = getFixTp(fixTpParam);
            //过滤出desTp中bom_ver与表身一致的数据
            DataTable dsTpc = new DataTable();
            // Routes with the plan's exact bom_ver are preferred; if the plan has no bom_ver or
            // none match, routes with an empty bom_ver are used instead.
            if (dsWplanSchedRow.existsAndNotEmpty("bom_ver")) {
                List<DataRowImpl> dsTpcList = dsTp.stream().filter(o -> dsWplanSchedRow.getString("bom_ver").equals(o.getString("bom_ver"))).collect(Collectors.toList());
                dsTpc.addRows(dsTpcList);
            }
            //如果没有则筛出bom_ver为空的fixTp(保底)
            if (dsTpc.isEmpty()) {
                List<DataRowImpl> bomVerIsEmptyList = dsTp.stream().filter(o -> o.notExistsOrIsEmpty("bom_ver")).collect(Collectors.toList());
                dsTpc.addRows(bomVerIsEmptyList);
            }
            if (dsTpc.isEmpty()) {
                // With no route left the whole scheduling run aborts, unlike dsWplanRowJudge,
                // which only records the same message on the row.
                throw new BusinessException(messageHelper.get("bs.msg.2309"));
            }
            dsMoSchedRow.setString("tp_code", dsTpc.get(0).getString("tp_code"));

            dsMoSched.add(dsMoSchedRow);
        }
        // Nothing to schedule, from both sources together, aborts the run.
        if (dsMoSched.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.1188"));
        }
        //按order_date升序
        final List<DataRowImpl> dsMoSchedSortList = dsMoSched.stream()
                .sorted(Comparator.comparing(dataRow -> dataRow.getDate("order_date"))).collect(Collectors.toList());

        // Every row needs an order_date for this sort; the table is cleared and refilled so the
        // caller's object keeps the sorted order, and seq is later numbered from it.
        dsMoSched.clear();
        dsMoSched.addRows(dsMoSchedSortList);
        bsService.wplanParent(dsMoSched);
        return dsMoSched;
    }

    /**
     * 散放排产步骤二
     *
     * @param ptCodes
     * @param orgCode
     * @return DataRow
     */
    private DataRow disperseWuWplanSchedStepTwo(String ptCodes, String orgCode) {
        // Projects when orders already in production free their capacity: for each scheduled
        // operation of an order with mo_stat 2 and cal_res_type 2 in the pt list, having a wu_code
        // and ending after now, it computes remaining quantity and minutes and an end date from
        // getValidPbPeDate. The latest end is kept per wu_code in ds_wu_max_times and per
        // wplan_code_par in ds_par_date.
        DataRow result = new DataRowImpl();
        // 产品已开工线边信息
        List<String> ptCodeList = Arrays.asList(ptCodes.split(","));
        if (ptCodeList.isEmpty()) {
            ptCodeList.add("''");
        }

        // t_qty sums the progress rows of the same operation and wu_code; the wu_code condition
        // turns null or empty into '-' and drops it.
        final String productMoWuSql = "select mo.org_code,bms.wu_code,mo.mo_code,mo.erp_mo,mo.mo_type,mo.cust_code,bc.cust_name, \n" +
                "mo.prod_code,mtrl.mtrl_desc as prod_desc,mo.p_qty,bms.wp_pbdate,bms.wp_pedate, \n" +
                "mo.delivery_date,bms.std_cy,bms.person_num as cy_pnum,wplan.wplan_code_par,wplan.wplan_code, \n" +
                "mo.phase_code,bp.phase_type,mo.mo_stat,mo.mo_mp_stat,mo.pt_code, \n" +
                "(select sum(wp_tqty) from bs_mo_prog_wp x where x.org_code=bms.org_code and x.mo_code=bms.mo_code and x.mo_tpwp_id=bms.mo_tpwp_id and x.wu_code=bms.wu_code) as t_qty  \n" +
                "from bs_mo_sched_wp bms \n" +
                "join bs_mo mo on bms.org_code=mo.org_code and bms.mo_code = mo.mo_code \n" +
                "join bs_mtrl mtrl on mo.org_code=mtrl.org_code and mtrl.mtrl_code = mo.prod_code \n" +
                "join bs_phase bp on mo.org_code=bp.org_code and bp.phase_code = mo.phase_code  \n" +
                "left join bs_cust bc on bc.cust_code = mo.cust_code \n" +
                "left join bs_wplan wplan on mo.org_code=wplan .org_code and mo.wplan_code = wplan.wplan_code \n" +
                "where mo.org_code=:org_code and mo.mo_stat=2 and mo.cal_res_type =2 \n" +
                "and (case when wu_code is null or wu_code ='' then N'-' else wu_code end)<>'-' \n" +
                "and mo.is_cancel<>'y' and mo.is_over<>'y' and bp.phase_type<>3 \n" +
                "and mo.pt_code in (:pt_code_list) and bms.wp_pedate > :wp_pedate";

        DataRow productMoWuParam = DataRowImpl.create();
        productMoWuParam.setString("org_code", orgCode);
        productMoWuParam.setObject("pt_code_list", ptCodeList);
        productMoWuParam.setDate("wp_pedate", masterDaoHelper.getServerDateTime());
        //已在产品bs_mo_sched_wp
        DataTable dsProductMoWu = masterDaoHelper.select(productMoWuSql, productMoWuParam);

        // Remaining values are reset before the loop recalculates them for every row.
        dsProductMoWu.forEach(productMoWu -> {
            productMoWu.setNumeric("remain_qty", BigDecimal.ZERO);
            productMoWu.setNumeric("rem_minutes", BigDecimal.ZERO);
            productMoWu.setNull("pre_edate");
            productMoWu.setNull("aps_pbdate");
            productMoWu.setNull("aps_pedate");
        });

        // work_all_ds and ds_work_count start empty here and are passed to every getValidPbPeDate
        // call; they are returned so step three hands the same instances to its own calls.
        DataTable dsWuMaxTimes = new DataTable();
        DataTable dsParDate = new DataTable();
        Date curDate = masterDaoHelper.getServerDateTime();
        // pedate starts at the current time and ends up holding the last computed end, which is
        // returned as pedate; with no rows it stays the current time.
        Date pedate = new Date();
        DataTable workAllDs = new DataTable();
        DataTable dsWorkCount = new DataTable();

        for (int i = 0; i < dsProductMoWu.size(); i++) {
            DataRow dsProductMoWuRow = dsProductMoWu.get(i);
            // Example: p_qty 100, t_qty 40 and std_cy 30 give remain_qty 60 and 60 × 60 / 30 = 120
            // remaining minutes; a std_cy of zero or less leaves the minutes at zero.
            BigDecimal remainQty = NumberUtils.subtract(dsProductMoWuRow.getNumeric("p_qty"), dsProductMoWuRow.getNumeric("t_qty"));
            BigDecimal remainTimes = BigDecimal.ZERO;
            if (NumberUtils.greater(dsProductMoWuRow.getNumeric("std_cy"), BigDecimal.ZERO)) {
                remainTimes = NumberUtils.divide(NumberUtils.multiply(remainQty, 60), dsProductMoWuRow.getNumeric("std_cy"));
            }
            // 通过getValidPbPeDate计算pedate
            DataRow getPbPeDateParam = DataRowImpl.create();
            // Each order's remaining minutes are laid on the pt_code calendar from the same
            // curDate with no added time, so orders on one wu_code are projected side by side, not
            // queued behind each other.
            getPbPeDateParam.setInt("obj_type", 1);
            getPbPeDateParam.setString("obj_code", dsProductMoWuRow.getString("pt_code"));
            getPbPeDateParam.setString("org_code", orgCode);
            getPbPeDateParam.setDate("b_ofdate", curDate);
            getPbPeDateParam.setNumeric("pdt_times", remainTimes);
            getPbPeDateParam.setNumeric("add_times", BigDecimal.ZERO);
            getPbPeDateParam.setObject("work_all_ds", workAllDs);
            getPbPeDateParam.setObject("ds_work_count", dsWorkCount);
            DataRow validResult = bsService.getValidPbPeDate(getPbPeDateParam);
            validResult.getDate("result_pbdate");
            pedate = validResult.getDate("result_pedate");
            dsProductMoWuRow.setNumeric("remain_qty", remainQty);
            dsProductMoWuRow.setNumeric("rem_minutes", remainTimes);
            dsProductMoWuRow.setDate("pre_edate", pedate);
            // The planned start stays the stored wp_pbdate; only the end is recalculated.
            dsProductMoWuRow.setDate("aps_pbdate", dsProductMoWuRow.getDate("wp_pbdate"));
            dsProductMoWuRow.setDate("aps_pedate", pedate);
            // ds_par_date keeps the latest end among children of one parent plan: children ending
            // on the 3rd and the 5th leave par_pbdate on the 5th. circulationDsApsOneMoDt uses it
            // as the earliest start of that parent.
            if (dsProductMoWuRow.existsAndNotEmpty("wplan_code_par")) {

                boolean wplanCodeParExistDsParDate = dsParDate.stream().anyMatch(o -> dsProductMoWuRow.getString("wplan_code_par").equals(o.getString("wplan_code_par")));
                if (wplanCodeParExistDsParDate) {
                    List<DataRowImpl> existList = dsParDate.stream().filter(o -> dsProductMoWuRow.getString("wplan_code_par").equals(o.getString("wplan_code_par"))).collect(Collectors.toList());
                    if (existList.get(0).getDate("par_pbdate").getTime() < pedate.getTime()) {
                        Date finalPedate = pedate;
                        dsParDate.stream().filter(o -> dsProductMoWuRow.getString("wplan_code_par").equals(o.getString("wplan_code_par"))).forEach(productMoWu -> productMoWu.setDate("par_pbdate", finalPedate));
                    }
                } else {
                    DataRowImpl dsParDateRow = new DataRowImpl();
                    dsParDateRow.setString("wplan_code_par", dsProductMoWuRow.getString("wplan_code_par"));
                    dsParDateRow.setDate("par_pbdate", pedate);
                    dsParDate.add(dsParDateRow);
                }
            }
            //wuCode最大完工时间
            boolean plCodeExistWuMaxTimes = dsWuMaxTimes.stream().anyMatch(o -> dsProductMoWuRow.getString("wu_code").equals(o.getString("wu_code")));
            if (plCodeExistWuMaxTimes) {
                List<DataRowImpl> existList = dsWuMaxTimes.stream().filter(o -> dsProductMoWuRow.getString("wu_code").equals(o.getString("wu_code"))).collect(Collectors.toList());
                if (existList.get(0).getDate("max_pedate").getTime() < pedate.getTime()) {
                    Date finalPedate1 = pedate;
                    dsWuMaxTimes.stream().filter(o -> dsProductMoWuRow.getString("wu_code").equals(o.getString("wu_code"))).forEach(productMoWu -> productMoWu.setDate("max_pedate", finalPedate1));
                }
            } else {
                DataRowImpl dsWuMaxTimesRow = new DataRowImpl();
                dsWuMaxTimesRow.setString("wu_code", dsProductMoWuRow.getString("wu_code"));
                dsWuMaxTimesRow.setDate("max_pedate", pedate);
                dsWuMaxTimes.add(dsWuMaxTimesRow);
            }
        }
        result.setObject("ds_product_mo_wu", dsProductMoWu);
        result.setObject("ds_par_date", dsParDate);
        result.setObject("ds_wu_max_times", dsWuMaxTimes);

        // cur_date and pedate are returned too; the shown callers read only the four tables.
        result.setDate("cur_date", curDate);
        result.setDate("pedate", pedate);
        result.setObject("work_all_ds", workAllDs);
        result.setObject("ds_work_count", dsWorkCount);
        return result;
    }

    /**
     * 散放排产步骤三
     *
     * @param params
     */
    private void disperseWuWplanSchedStepThree(DataRow params) {
        DataRow dsCanChangeWuMoParam = new DataRowImpl();
        // Reads org_code and pt_code_list straight from params, so step one must already have
        // stored pt_code_list there.
        DataTable dsCanChangeWuMo = getDsCanChangeWuMo(params);
        params.setObject("ds_can_change_wu_mo", dsCanChangeWuMo);

        // ds_aps_dt collects the detail rows of every order; remainQtyAndDateDeal appends each
        // order's rows to it.
        DataTable dsApsDt = new DataTable();
        params.setObject("ds_aps_dt", dsApsDt);

        circulationDsMoSched(params);

        DataRow apsWpCodeParams = new DataRowImpl();
        apsWpCodeParams.setString("org_code", params.getString("org_code"));
        apsWpCodeParams.setString("dn_rule_code", "APS_WP_CODE");
        // The new schedule code comes from the APS_WP_CODE numbering rule and is assigned only
        // after planning succeeds.
        String apsWpCode = bsService.createCode(apsWpCodeParams);

        // 批量插入ds_mo_sched
        DataTable dsMoSched = params.getObject("ds_mo_sched", DataTable.class);
        //新增seq


        for (int i = 0; i < dsMoSched.size(); i++) {
            // seq is renumbered from 1 in list order, the same numbers circulationDsMoSched gave
            // earlier in the same order, so detail rows still point at their header.
            final DataRow dsMoSchedRow = dsMoSched.get(i);
            dsMoSchedRow.setString("aps_wp_code", apsWpCode);
            dsMoSchedRow.setLong("seq", i + 1);
        }

        // The header rows are inserted before the detail rows.
        masterDaoHelper.insertTable("bs_aps_wp_sched_hd", dsMoSched);

        // 批量插入ds_aps_dt

        for (int i = 0; i < dsApsDt.size(); i++) {
            DataRow dsApsDtRow = dsApsDt.get(i);
            // Detail rows receive aps_wp_code only here; their seq and sub_seq were set in
            // circulationDsWpWu.
            dsApsDtRow.setString("aps_wp_code", apsWpCode);
        }
        System.out.println("插入的数据: " + dsApsDt.getRows());

        masterDaoHelper.insertTable("bs_aps_wp_sched_dt", dsApsDt);

        // create_code
        params.setString("aps_wp_code", apsWpCode);
    }

    private void dsWplanRowJudge(DataRow dsWplanRow, DataTable dsNotMn, DataTable dsTp, DataTable dsCy) {
        // Collects every problem with one plan row into its bs_errmsg, each message followed by a
        // newline; the builder keeps growing, so bs_errmsg holds all messages found so far.
        // Missing route, missing bs_fixtp row for a phase_type 5 plan and a route with no
        // operations end the checks early.
        StringBuilder wplanErrMsg = new StringBuilder();


        // judge delivery_date非空
        if (dsWplanRow.notExistsOrIsEmpty("delivery_date")) {
            wplanErrMsg.append(messageHelper.get("bs.msg.1175"));
            wplanErrMsg.append("\n");
            dsWplanRow.setString("bs_errmsg", wplanErrMsg.toString());
        }

        // judge prod_name非空
        if (dsWplanRow.notExistsOrIsEmpty("prod_name")) {
            wplanErrMsg.append(messageHelper.get("bs.msg.1176"));
            wplanErrMsg.append("\n");
            dsWplanRow.setString("bs_errmsg", wplanErrMsg.toString());
        }

        // judge phase_type非空
        if (dsWplanRow.notExistsOrIsEmpty("phase_type")) {
            wplanErrMsg.append(messageHelper.get("bs.msg.1177"));
            wplanErrMsg.append("\n");
            dsWplanRow.setString("bs_errmsg", wplanErrMsg.toString());
        }
        //judge计划单是否未审核
        boolean wplanCodeExistDsNotMn = dsNotMn.stream().anyMatch(o -> dsWplanRow.getString("wplan_code").equals(o.getString("wplan_code")));
        // A plan whose wplan_code appears in ds_not_mn gets that message.
        if (wplanCodeExistDsNotMn) {
            wplanErrMsg.append(messageHelper.get("bs.msg.1178"));
            wplanErrMsg.append("\n");
            dsWplanRow.setString("bs_errmsg", wplanErrMsg.toString());
        }
        //judge pt_code是否缺少
        if (dsWplanRow.notExistsOrIsEmpty("pt_code")) {
            wplanErrMsg.append(messageHelper.get("bs.msg.2307"));
            wplanErrMsg.append("\n");
            dsWplanRow.setString("bs_errmsg", wplanErrMsg.toString());
        }
        //根据prodCode，bomSide,bomVer选择取出tp,要优先取出bom_ver对上的，在取出bom_ver为null的（保底）
        List<DataRowImpl> dsTpFilterList = dsTp.stream().filter(o -> dsWplanRow.getString("prod_code").equals(o.getString("prod_code")) &&
                dsWplanRow.getInt("bom_side") == o.getInt("bom_side")).collect(Collectors.toList());
        // Candidate routes must share the plan's prod_code and bom_side. Without a plan bom_ver
        // only routes with an empty bom_ver are kept; with one, routes with that bom_ver or an
        // empty one are kept.
        List<DataRowImpl> dsTpcList = new ArrayList<>();
        //计划单表身没有bomVer,则筛出bom_ver为空的，有bom_ver则筛出对应的与bom_ver为空的
        if (dsWplanRow.notExistsOrIsEmpty("bom_ver")) {
            dsTpcList = dsTpFilterList.stream().filter(o -> o.notExistsOrIsEmpty("bom_ver")).collect(Collectors.toList());
        } else {
            dsTpcList = dsTpFilterList.stream().filter(o -> o.notExistsOrIsEmpty("bom_ver") ||
                    dsWplanRow.getString("bom_ver").equals(o.getString("bom_ver"))).collect(Collectors.toList());
        }


        DataTable dsTpc = new DataTable();
        // Then fix_mo_type must be 100 or equal the plan's mo_type; for mo_type 2, routes with 100
        // or 2 remain.
        dsTpc.addRows(dsTpcList.stream().
                filter(o -> (100 == o.getInt("fix_mo_type")) || dsWplanRow.getInt("mo_type") == o.getInt("fix_mo_type")).
                collect(Collectors.toList()));

        // No route left records the error and returns, since every later check needs a tp_code.
        if (dsTpc.isEmpty()) {
            wplanErrMsg.append(messageHelper.get("bs.msg.2309"));
            wplanErrMsg.append("\n");
            dsWplanRow.setString("bs_errmsg", wplanErrMsg.toString());
            return;
        }

        // tp_code
        String tpCode = dsTpc.stream().sorted(Comparator.comparing((DataRow tpRow) -> tpRow.getString("is_def"), Comparator.reverseOrder())
                .thenComparing(tpRow -> tpRow.getDate("updated_date"), Comparator.reverseOrder())).collect(Collectors.toList()).get(0).getString("tp_code");

        // 按phase_resource判断工作中心或班组
        DataRow phaseParam = new DataRowImpl();
        // The route chosen above is the one sorting first by is_def descending ('y' before 'n' as
        // strings) and then by the newest updated_date.
        phaseParam.setString("model_code", "bs_phase");
        phaseParam.setLong("check_type", 9L);
        phaseParam.setString("org_code", dsWplanRow.getString("org_code"));
        phaseParam.setString("phase_code", dsWplanRow.getString("phase_code"));
        DataRow phaseRow = checkHelper.checkData(phaseParam);

        // Only phase_type 5 checks the work centre or team from bs_fixtp_mas for the chosen route.
        if (5 == phaseRow.getInt("phase_type")) {
            String querySql = "select bm.team_code, \n" +
                    "bm.wc_code, \n" +
                    "x.tp_code, \n" +
                    "x.org_code \n" +
                    "from bs_fixtp x \n" +
                    "left join bs_fixtp_mas bm on bm.prod_fixtp_code = x.prod_fixtp_code and bm.org_code = x.org_code\n" +
                    "where x.tp_code = :tp_code \n" +
                    "and x.org_code = :org_code";


            DataRow queryParam = DataRowImpl.create();
            queryParam.setString("org_code", dsWplanRow.getString("org_code"));
            queryParam.setString("tp_code", tpCode);

            // An empty result means there is no bs_fixtp row for the chosen tp_code in the org.
            DataRow queryResult = masterDaoHelper.selectOne(querySql, queryParam);

            // 取不到bs_fixtp对应的数据
            if (queryResult.isEmpty()) {
                wplanErrMsg.append(messageHelper.get("bs.msg.2309"));
                wplanErrMsg.append("\n");
                dsWplanRow.setString("bs_errmsg", wplanErrMsg.toString());
                return;
            }

            String wcCode = queryResult.getString("wc_code");
            String teamCode = queryResult.getString("team_code");
            // phase_resource 2 needs a wc_code whose bs_wc row has the plan's pt_code; no wc_code
            // gets a message with the resource name from columnMapHelper.
            if (2 == phaseRow.getInt("phase_resource")) {
                if (!wcCode.isEmpty()) {//判断wc属于此pt
                    DataRow wcParam = DataRowImpl.create();
                    wcParam.setString("model_code", "bs_wc");
                    wcParam.setLong("check_type", 9L);
                    wcParam.setString("org_code", dsWplanRow.getString("org_code"));
                    wcParam.setString("wc_code", wcCode);
                    DataRow wcRow = checkHelper.checkData(wcParam);
                    if (!dsWplanRow.getString("pt_code").equals(wcRow.getString("pt_code"))) {
                        wplanErrMsg.append(messageHelper.getAsFormat("bs.msg.3068", dsWplanRow.getString("pt_code"), wcCode));
                        wplanErrMsg.append("\n");
                        dsWplanRow.setString("bs_errmsg", wplanErrMsg.toString());
                    }
                } else {
                    String wcName = columnMapHelper.getColumnValueName("phase_resource", 2);
                    wplanErrMsg.append(messageHelper.getAsFormat("bs.msg.3067", wcName));
                    wplanErrMsg.append("\n");
                    dsWplanRow.setString("bs_errmsg", wplanErrMsg.toString());
                }
            }
            // phase_resource 3 needs a team_code linked to the plan's pt_code in bs_team_pt; a
            // null checkData result is treated as not linked.
            if (3 == phaseRow.getInt("phase_resource")) {
                if (!teamCode.isEmpty()) {//判断班组属于此pt
                    DataRow teamParam = DataRowImpl.create();
                    teamParam.setString("model_code", "bs_team_pt");
                    teamParam.setLong("check_type", 0L);
                    teamParam.setString("org_code", dsWplanRow.getString("org_code"));
                    teamParam.setString("pt_code", dsWplanRow.getString("pt_code"));
                    teamParam.setString("team_code", teamCode);
                    DataRow teamRow = checkHelper.checkData(teamParam);
                    if (teamRow == null) {
                        wplanErrMsg.append(messageHelper.getAsFormat("bs.msg.3069", dsWplanRow.getString("pt_code"), teamCode));
                        wplanErrMsg.append("\n");
                        dsWplanRow.setString("bs_errmsg", wplanErrMsg.toString());
                    }
                } else {
                    String teamName = columnMapHelper.getColumnValueName("phase_resource", 3);
                    wplanErrMsg.append(messageHelper.getAsFormat("bs.msg.3067", teamName));
                    wplanErrMsg.append("\n");
                    dsWplanRow.setString("bs_errmsg", wplanErrMsg.toString());
                }
            }


        }

        final DataRow dsTpWpParam = DataRowImpl.create();
        dsTpWpParam.setString("org_code", dsWplanRow.getString("org_code"));
        dsTpWpParam.setString("tp_code", tpCode);
        // getDsTpWp returns one row per route operation and valid wu_code; no rows means the route
        // has no usable operations and checking stops.
        DataTable dsTpWp = getDsTpWp(dsTpWpParam);

        if (dsTpWp.isEmpty()) {
            wplanErrMsg.append(messageHelper.getAsFormat("bs.msg.2308", tpCode));
            wplanErrMsg.append("\n");
            dsWplanRow.setString("bs_errmsg", wplanErrMsg.toString());
            return;
        }

        // ds_tp_wp 判断wu是否存在
        List<DataRowImpl> notWuWpList = dsTpWp.stream().filter(o -> o.notExistsOrIsEmpty("wu_type") && 2 != o.getInt("wp_work_type")).collect(Collectors.toList());


        // Each operation row with no wu_type that is not wp_work_type 2 adds a message; the left
        // join leaves wu_type empty when the operation has no valid wu_code.
        for (int i = 0; i < notWuWpList.size(); i++) {
            DataRow notWuWpRow = notWuWpList.get(i);
            wplanErrMsg.append(messageHelper.getAsFormat("bs.msg.2310", notWuWpRow.getString("wp_code")));
            wplanErrMsg.append("\n");
            dsWplanRow.setString("bs_errmsg", wplanErrMsg.toString());
        }


        // 循环ds_tp_wp
        List<DataRowImpl> wpList = dsTpWp.stream().filter(o -> 2 != o.getInt("wp_work_type")).collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(dataRow -> dataRow.getString("wp_code")))), ArrayList::new));
        // wpList holds the route's operations except wp_work_type 2, one per wp_code, sorted by
        // wp_code through the TreeSet.
        for (int i = 0; i < wpList.size(); i++) {
            DataRow wpRow = wpList.get(i);

            List<DataRowImpl> dsWpWu = dsTpWp.stream().filter(o -> wpRow.getString("wp_code").equals(o.getString("wp_code"))).collect(Collectors.toList());
            // num counts the operation's wu rows without a cycle time in ds_cy. A row has one when
            // ds_cy for this plan matches wp_code and wu_code, or wp_code with an empty wu_code,
            // or has both empty, which covers every operation of the plan. The first hit breaks;
            // if none hits, num equals the row count and the operation is reported.
            int num = 0;
            for (int j = 0; j < dsWpWu.size(); j++) {
                DataRow dsWpWuRow = dsWpWu.get(j);
                String wpCode = dsWpWuRow.getString("wp_code");
                String wuCode = dsWpWuRow.getString("wu_code");

                boolean firstJudge = dsCy.stream().anyMatch(o -> dsWplanRow.getString("wplan_code").equals(o.getString("wplan_code")) &&
                        wpCode.equals(o.getString("wp_code")) &&
                        wuCode.equals(o.getString("wu_code")));
                if (firstJudge) {
                    break;
                }
                boolean secondJudge = dsCy.stream().anyMatch(o -> dsWplanRow.getString("wplan_code").equals(o.getString("wplan_code")) &&
                        wpCode.equals(o.getString("wp_code")) &&
                        o.notExistsOrIsEmpty("wu_code"));
                if (secondJudge) {
                    break;
                }
                boolean thirdJudge = dsCy.stream().anyMatch(o -> dsWplanRow.getString("wplan_code").equals(o.getString("wplan_code")) &&
                        o.notExistsOrIsEmpty("wp_code") &&
                        o.notExistsOrIsEmpty("wu_code"));
                if (thirdJudge) {
                    break;
                }
                num++;
            }
            if (num == dsWpWu.size()) {
                wplanErrMsg.append(messageHelper.getAsFormat("bs.msg.2311", wpRow.getString("wp_code")));
                wplanErrMsg.append("\n");
                dsWplanRow.setString("bs_errmsg", wplanErrMsg.toString());
            }
        }

    }

    /**
     * 循环ds_mo_sched
     *
     * @param params
     */
    private void circulationDsMoSched(DataRow params) {
        // Plans every candidate row in list order. For each, the operation/wu list comes from the
        // route (new rows) or from the order's own operations with its scheduled operations and
        // produced quantities (existing rows); circulationDsWpWu builds the detail rows,
        // qtyAssignmentProcess splits quantities and remainQtyAndDateDeal sets dates. Since
        // ds_wu_max_times and ds_par_date change as rows are planned, a row's position decides its
        // priority.
        final DataTable dsMoSched = params.getObject("ds_mo_sched", DataTable.class);
        final DataTable dsCanChangeWuMo = params.getObject("ds_can_change_wu_mo", DataTable.class);
        final DataTable dsWuMaxTimes = params.getObject("ds_wu_max_times", DataTable.class);
        final DataTable dsParDate = params.getObject("ds_par_date", DataTable.class);
        final DataTable dsApsDt = params.getObject("ds_aps_dt", DataTable.class);

        final DataTable workAllDs = params.getObject("work_all_ds", DataTable.class);
        final DataTable dsWorkCount = params.getObject("ds_work_count", DataTable.class);

        // 對seq進行赋值
        AtomicLong seq = new AtomicLong(1);
        // seq runs 1, 2, 3 in list order and becomes each header's key for its detail rows.
        dsMoSched.forEach(moSched -> {
            moSched.setLong("seq", seq.getAndIncrement());
        });

        for (int i = 0; i < dsMoSched.size(); i++) {
            DataRow dsMoSchedRow = dsMoSched.get(i);
            // Each row starts with empty working tables; for a new row the scheduled operations
            // and produced quantities stay empty.
            DataTable dsApsOneMoDt = new DataTable();
            DataTable dsWpWu = new DataTable();
            DataTable dsMoSchedWpWu = new DataTable();
            DataTable dsMoWuQty = new DataTable();

            // 通過is_thisnew來判斷取哪個dt數據
            if ("y".equals(dsMoSchedRow.getString("is_thisnew"))) {
                DataRow dsWpWuParam = DataRowImpl.create();
                dsWpWuParam.setString("org_code", params.getString("org_code"));
                dsWpWuParam.setString("tp_code", dsMoSchedRow.getString("tp_code"));
                dsWpWu = getDsWpWuIsThisnewYes(dsWpWuParam);
            } else {
                DataRow sqlParam = DataRowImpl.create();
                sqlParam.setString("org_code", params.getString("org_code"));
                sqlParam.setString("mo_code", dsMoSchedRow.getString("mo_code"));
                dsWpWu = getDsWpWuIsThisnewNot(sqlParam);
                dsMoSchedWpWu = getDsMoSchedWpWu(sqlParam);
                dsMoWuQty = getDsMoWuQty(sqlParam);
            }
            String isCanChange = "y";
            // A row may have its operations re-planned when it is new or its mo_code is in
            // ds_can_change_wu_mo; otherwise only its existing scheduled operations are carried
            // over unchanged.
            boolean judgeCanChange = dsCanChangeWuMo.stream().anyMatch(o -> dsMoSchedRow.getString("mo_code").equals(o.getString("mo_code"))) || "y".equals(dsMoSchedRow.getString("is_thisnew"));
            if (!judgeCanChange) {
                isCanChange = "n";
            }
            DataRow circulationDsWpWuParams = DataRowImpl.create();

            circulationDsWpWuParams.setObject("ds_mo_sched_wp_wu", dsMoSchedWpWu);

            circulationDsWpWuParams.setObject("ds_mo_sched_row", dsMoSchedRow);
            circulationDsWpWuParams.setObject("ds_wp_wu", dsWpWu);
            circulationDsWpWuParams.setString("is_canChange", isCanChange);
            circulationDsWpWuParams.setObject("ds_aps_one_mo_dt", dsApsOneMoDt);
            circulationDsWpWu(circulationDsWpWuParams);

            //單行工單數量分配處理
            qtyAssignmentProcess(dsApsOneMoDt, dsMoSchedRow);

            //剩余的時間處理
            DataRow remainQtyAndDateDealParam = DataRowImpl.create();
            remainQtyAndDateDealParam.setObject("ds_aps_one_mo_dt", dsApsOneMoDt);
            remainQtyAndDateDealParam.setObject("ds_wu_max_times", dsWuMaxTimes);
            remainQtyAndDateDealParam.setObject("ds_par_date", dsParDate);
            remainQtyAndDateDealParam.setObject("ds_mo_wu_qty", dsMoWuQty);
            remainQtyAndDateDealParam.setObject("ds_mo_sched_row", dsMoSchedRow);
            remainQtyAndDateDealParam.setObject("ds_aps_dt", dsApsDt);
            // is_judge 'n' makes remainQtyAndDateDeal append this row's details to the shared
            // ds_aps_dt.
            remainQtyAndDateDealParam.setString("is_judge", "n");

            remainQtyAndDateDealParam.setObject("work_all_ds", workAllDs);
            remainQtyAndDateDealParam.setObject("ds_work_count", dsWorkCount);

            remainQtyAndDateDeal(remainQtyAndDateDealParam);

        }
    }

    /**
     * 循环ds_wp_wu_row
     *
     * @param params
     */
    private void circulationDsWpWu(DataRow params) {
        // Turns the operation/wu list of one order into detail rows. std_cy comes from the
        // existing scheduled operation with the same mo_tpwp_id and wu_code; failing that, for
        // operations other than wp_work_type 2, from the first row of bsGetStdCyDataSet, which
        // must return one or the run aborts; wp_work_type 2 gets zero.
        DataTable dsWpWu = params.getObject("ds_wp_wu", DataTable.class);

        DataTable dsMoSchedWpWu = params.getObject("ds_mo_sched_wp_wu", DataTable.class);
        DataTable dsApsOneMoDt = params.getObject("ds_aps_one_mo_dt", DataTable.class);
        DataRow dsMoSchedRow = params.getObject("ds_mo_sched_row", DataRow.class);
        String isCanChange = params.getString("is_canChange");

        // Only the order's seq is ever used as a key, so sub_seq counts 1, 2, 3 over the rows
        // actually added; rows skipped for a locked order take no number.
        Map<Long, Long> seqMap = new HashMap<>(16);
        for (int i = 0; i < dsWpWu.size(); i++) {
            DataRow dsWpWuRow = dsWpWu.get(i);
            DataTable dsMoWuLine = new DataTable();
            BigDecimal stdCy = BigDecimal.ZERO;


            // 取已有工单作业的std_cy
            if (dsWpWuRow.existsAndNotEmpty("mo_tpwp_id")) {
                // New rows carry an empty mo_tpwp_id from the route query, so they always go to
                // the cycle-time lookup below.
                dsMoWuLine.addRows(dsMoSchedWpWu.stream().filter(o -> dsWpWuRow.getString("mo_tpwp_id").equals(o.getString("mo_tpwp_id")) && dsWpWuRow.getString("wu_code").equals(o.getString("wu_code"))).collect(Collectors.toList()));
                if (dsMoWuLine.isNotEmpty()) {
                    stdCy = dsMoWuLine.get(0).getNumeric("std_cy");
                } else {
                    if (2 != dsWpWuRow.getInt("wp_work_type")) {
                        //stdcy通過bsGetStdCyDataSet取出，将结果集填充至std_cy字段内
                        DataRow stdCyParam = DataRowImpl.create();
                        stdCyParam.setString("aorg_code", dsMoSchedRow.getString("org_code"));
                        stdCyParam.setString("aprod_code", dsMoSchedRow.getString("prod_code"));
                        stdCyParam.setString("aphase_code", dsMoSchedRow.getString("phase_code"));
                        stdCyParam.setInt("abom_side", 0);


                        if (dsWpWuRow.existsAndNotEmpty("wu_code") && !"-".equals(dsWpWuRow.getString("wu_code"))) {
                            stdCyParam.setString("awu_code", dsWpWuRow.getString("wu_code"));
                        }
                        stdCyParam.setString("awp_code", dsWpWuRow.getString("wp_code"));

                        DataTable dsWpWuCy = bsService.bsGetStdCyDataSet(stdCyParam);

                        if (dsWpWuCy.isEmpty()) {
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2316", dsMoSchedRow.getString("prod_code")));
                        }

                        stdCy = dsWpWuCy.get(0).getNumeric("std_cy");
                    } else {
                        stdCy = BigDecimal.ZERO;
                    }
                }
            } else {
                if (2 != dsWpWuRow.getInt("wp_work_type")) {
                    //stdcy通過bsGetStdCyDataSet取出，将结果集填充至std_cy字段内
                    DataRow stdCyParam = DataRowImpl.create();
                    stdCyParam.setString("aorg_code", dsMoSchedRow.getString("org_code"));
                    stdCyParam.setString("aprod_code", dsMoSchedRow.getString("prod_code"));
                    stdCyParam.setString("aphase_code", dsMoSchedRow.getString("phase_code"));
                    stdCyParam.setInt("abom_side", 0);
                    if (dsWpWuRow.existsAndNotEmpty("wu_code") && !"-".equals(dsWpWuRow.getString("wu_code"))) {
                        stdCyParam.setString("awu_code", dsWpWuRow.getString("wu_code"));
                    }
                    stdCyParam.setString("awp_code", dsWpWuRow.getString("wp_code"));

                    DataTable dsWpWuCy = bsService.bsGetStdCyDataSet(stdCyParam);

                    if (dsWpWuCy.isEmpty()) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.2316", dsMoSchedRow.getString("prod_code")));
                    }

                    stdCy = dsWpWuCy.get(0).getNumeric("std_cy");
                } else {
                    stdCy = BigDecimal.ZERO;
                }
            }

            // 循環填充 ds_aps_one_mo_dt
            if ("y".equals(isCanChange)) {
                DataRowImpl dsApsOneMoDtRow = new DataRowImpl();
                dsApsOneMoDtRow.addAll(dsWpWuRow);
                dsApsOneMoDtRow.setString("org_code", dsMoSchedRow.getString("org_code"));
                dsApsOneMoDtRow.setLong("seq", dsMoSchedRow.getLong("seq"));
                if (seqMap.containsKey(dsMoSchedRow.getLong("seq"))) {
                    Long subSeq = seqMap.get(dsMoSchedRow.getLong("seq")) + 1;
                    seqMap.put(dsMoSchedRow.getLong("seq"), subSeq);
                } else {
                    seqMap.put(dsMoSchedRow.getLong("seq"), 1L);
                }
                dsApsOneMoDtRow.setLong("sub_seq", seqMap.get(dsMoSchedRow.getLong("seq")));

                //判断是否存在tpwpId
                boolean judgeMoTpWpIdOrWithWuCode = dsWpWuRow.notExistsOrIsEmpty("mo_tpwp_id") || dsMoWuLine.isEmpty();
                if (judgeMoTpWpIdOrWithWuCode) {
                    dsApsOneMoDtRow.setString("is_thisnew", "y");
                }

                //如果存在不为新建，沿用已有作业时间
                if (dsMoWuLine.isNotEmpty()) {
                    dsApsOneMoDtRow.setString("is_thisnew", "n");
                    dsApsOneMoDtRow.setDate("wp_pbdate", dsMoWuLine.get(0).getDate("wp_pbdate"));
                    dsApsOneMoDtRow.setDate("wp_pedate", dsMoWuLine.get(0).getDate("wp_pedate"));
                }

                //wu_cn大于1时p_qty先置为-1，待数量分配
                boolean judgeWuCn = NumberUtils.greater(dsWpWuRow.getNumeric("wu_cn"), BigDecimal.ONE);
                // wu_cn counts the valid wu_code rows of the wp_code; above one, p_qty is set to
                // -1 so qtyAssignmentProcess splits the order quantity among them. Example: two
                // wu_code rows for one operation both get -1.
                if (judgeWuCn) {
                    dsApsOneMoDtRow.setNumeric("p_qty", BigDecimal.valueOf(-1));
                } else {
                    dsApsOneMoDtRow.setNumeric("p_qty", dsMoSchedRow.getNumeric("p_qty"));
                }

                // Changeable rows start with person_num zero; rows of locked orders below keep the
                // stored p_qty, std_cy and person_num.
                dsApsOneMoDtRow.setNumeric("std_cy", stdCy);//std_cy
                dsApsOneMoDtRow.setNumeric("person_num", BigDecimal.ZERO);
                dsApsOneMoDtRow.setInt("wp_work_type", dsWpWuRow.getInt("wp_work_type"));
                dsApsOneMoDt.add(dsApsOneMoDtRow);

            } else {
                // For a locked order an operation with no existing scheduled row is left out
                // entirely.
                if (!dsMoWuLine.isEmpty()) {
                    //不可变更时沿用已有工单作业
                    DataRowImpl dsApsOneMoDtRow = new DataRowImpl();
                    dsApsOneMoDtRow.addAll(dsWpWuRow);
                    dsApsOneMoDtRow.setString("org_code", dsMoSchedRow.getString("org_code"));
                    dsApsOneMoDtRow.setLong("seq", dsMoSchedRow.getLong("seq"));
                    if (seqMap.containsKey(dsMoSchedRow.getLong("seq"))) {
                        Long subSeq = seqMap.get(dsMoSchedRow.getLong("seq")) + 1;
                        seqMap.put(dsMoSchedRow.getLong("seq"), subSeq);
                    } else {
                        seqMap.put(dsMoSchedRow.getLong("seq"), 1L);
                    }
                    dsApsOneMoDtRow.setLong("sub_seq", seqMap.get(dsMoSchedRow.getLong("seq")));
                    dsApsOneMoDtRow.setString("is_thisnew", "n");
                    dsApsOneMoDtRow.setDate("wp_pbdate", dsMoWuLine.get(0).getDate("wp_pbdate"));
                    dsApsOneMoDtRow.setDate("wp_pedate", dsMoWuLine.get(0).getDate("wp_pedate"));
                    dsApsOneMoDtRow.setNumeric("p_qty", dsMoWuLine.get(0).getNumeric("p_qty"));
                    dsApsOneMoDtRow.setNumeric("std_cy", dsMoWuLine.get(0).getNumeric("std_cy"));
                    dsApsOneMoDtRow.setNumeric("person_num", dsMoWuLine.get(0).getNumeric("person_num"));
                    dsApsOneMoDtRow.setInt("wp_work_type", dsWpWuRow.getInt("wp_work_type"));
                    dsApsOneMoDt.add(dsApsOneMoDtRow);
                }
            }
        }
    }

    /**
     * 数量分配处理
     * <p>
     * dsApsOneMoDtRow   bs_aps_wp_sched_dt工单表身
     * dsMoSchedRow  bs_aps_wp_sched_hd工单表头
     */
    private void qtyAssignmentProcess(DataTable dsApsOneMoDt, DataRow dsMoSchedRow) {
        //p_qty为-1的行需要分配数量
        List<DataRowImpl> pQty = dsApsOneMoDt.stream().filter(o -> NumberUtils.equal(new BigDecimal(-1), o.getNumeric("p_qty"))).collect(Collectors.toList());
        // Splits the order quantity over rows marked -1, grouped by tp_code and tp_seq and sorted
        // by wu_code. Non-outsourced rows get p_qty × std_cy / total std_cy, outsourced rows p_qty
        // / outsourced count, both rounded down; the last row takes what remains, so the group
        // totals the order quantity. Example: p_qty 100, std_cy 10, 20, 30 give 16, 33 and 100 −
        // 49 = 51.
        Map<String, List<DataRowImpl>> tpCodeAndTpSeq = pQty.
                stream().
                collect(Collectors.groupingBy(o -> o.getString("tp_code") + "-" + o.getLong("tp_seq")));

        Set<String> tpCodeAndTpSeqKey = tpCodeAndTpSeq.keySet();
        for (String key : tpCodeAndTpSeqKey) {

            List<DataRowImpl> tpCodeAndTpSeqList = tpCodeAndTpSeq.get(key);

            //按wu_code排序
            tpCodeAndTpSeqList = tpCodeAndTpSeqList.stream().sorted(Comparator.comparing(o -> o.getString("wu_code"))).collect(Collectors.toList());

            // The total includes every row in the group, wp_work_type 2 rows too.
            BigDecimal sumStdCy = tpCodeAndTpSeqList.stream().map(o -> o.getNumeric("std_cy")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal otherSumPqty = BigDecimal.ZERO;

            //获取外发作业的数量，外发作业平分数量
            int outSize = (int) tpCodeAndTpSeqList.stream().filter(o -> o.exists("wp_work_type") && 2 == o.getInt("wp_work_type")).count();
            // Two outsourced rows with p_qty 7 give the first 7 / 2 rounded down to 3 and the last
            // 7 − 3 = 4.
            for (int i = 0; i < tpCodeAndTpSeqList.size(); i++) {
                //非外发作业按std_cy比例分配
                if (2 != tpCodeAndTpSeqList.get(i).getInt("wp_work_type")) {
                    //最后一行取剩余数量
                    if (i == tpCodeAndTpSeqList.size() - 1) {
                        tpCodeAndTpSeqList.get(i).setNumeric("p_qty", NumberUtils.subtract(dsMoSchedRow.getNumeric("p_qty"), otherSumPqty));
                    } else {
                        //除最后一行以外的数据比例分配
                        BigDecimal tmpl = BigDecimal.ZERO;
                        BigDecimal tpCodeAndTpSeqPqty = BigDecimal.ZERO;
                        if (NumberUtils.notEqual(BigDecimal.ZERO, sumStdCy)) {
                            tmpl = NumberUtils.divide(dsMoSchedRow.getNumeric("p_qty"), sumStdCy);
                            //看p_qty是否是int
                            if (isIntValue(dsMoSchedRow.getNumeric("p_qty"))) {
                                tpCodeAndTpSeqPqty = NumberUtils.multiply(tpCodeAndTpSeqList.get(i).getNumeric("std_cy"), tmpl).setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                            } else {
                                tpCodeAndTpSeqPqty = NumberUtils.multiply(tpCodeAndTpSeqList.get(i).getNumeric("std_cy"), tmpl).setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                            }
                            tpCodeAndTpSeqList.get(i).setNumeric("p_qty", tpCodeAndTpSeqPqty);
                        }
                        otherSumPqty = NumberUtils.add(otherSumPqty, tpCodeAndTpSeqPqty);
                    }
                } else {
                    //最后一行外发的取剩余数量
                    if (i == tpCodeAndTpSeqList.size() - 1) {
                        tpCodeAndTpSeqList.get(i).setNumeric("p_qty", NumberUtils.subtract(dsMoSchedRow.getNumeric("p_qty"), otherSumPqty));
                    } else {
                        //其余外发行平分
                        if (0 != outSize) {
                            if (isIntValue(dsMoSchedRow.getNumeric("p_qty"))) {
                            tpCodeAndTpSeqList.get(i).setNumeric("p_qty", NumberUtils.divide(dsMoSchedRow.getNumeric("p_qty"), outSize).setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN));
                            otherSumPqty = NumberUtils.add(otherSumPqty, tpCodeAndTpSeqList.get(i).getNumeric("p_qty"));
                            } else {
                                tpCodeAndTpSeqList.get(i).setNumeric("p_qty", NumberUtils.divide(dsMoSchedRow.getNumeric("p_qty"), outSize).setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN));
                                otherSumPqty = NumberUtils.add(otherSumPqty, tpCodeAndTpSeqList.get(i).getNumeric("p_qty"));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 單行工單剩余數量、或時間、結束日期處理
     * dsApsOneMoDtRow   bs_aps_wp_sched_dt工单表身
     * dsMoSchedRow  bs_aps_wp_sched_hd工单表头
     */
    private void remainQtyAndDateDeal(DataRow param) {
        // Dates one order's detail rows through circulationDsApsOneMoDt, then rolls them up:
        // header aps_pbdate is the earliest detail start, aps_pedate the latest end, def_pbdate
        // the earliest def_pbdate, and a new order also gets them as pbdate and pedate. The
        // order's end raises its parent's par_pbdate. Details then go to ds_aps_dt (is_judge 'n')
        // or into matching ds_wp_sched_dt rows.
        DataTable dsApsOneMoDt = param.getObject("ds_aps_one_mo_dt", DataTable.class);
        DataTable dsWuMaxTimes = param.getObject("ds_wu_max_times", DataTable.class);
        DataTable dsParDate = param.getObject("ds_par_date", DataTable.class);
        DataTable dsMoWuQty = param.getObject("ds_mo_wu_qty", DataTable.class);
        DataRow dsMoSchedRow = param.getObject("ds_mo_sched_row", DataRow.class);

        DataTable workAllDs = param.getObject("work_all_ds", DataTable.class);
        DataTable dsWorkCount = param.getObject("ds_work_count", DataTable.class);

        //is_judge为n时结果写入ds_aps_dt
        DataTable dsApsDt = new DataTable();
        // Outside is_judge 'n' dsApsDt stays a local empty table and nothing is appended to the
        // shared one.
        if ("n".equals(param.getString("is_judge"))) {
            dsApsDt = param.getObject("ds_aps_dt", DataTable.class);
        }


        String isJudge = param.getString("is_judge");

        // 获取到的是ds_wp_sched_dt
        DataTable dsWpSchedDt = new DataTable();
        // ds_wp_sched_dt is only supplied by the adjustment path.
        if (param.existsAndNotEmpty("ds_wp_sched_dt")) {
            dsWpSchedDt = param.getObject("ds_wp_sched_dt", DataTable.class);
        }

        DataTable dsWpGrpDate = new DataTable();

        DataTable dsLastWpDate = new DataTable();
        // The phase parameter mespp0014 is read per order and passed on as the time added to a
        // start when the date logic asks for it.
        BigDecimal addTime = bsPhasePrmService.getNumeric(dsMoSchedRow.getString("org_code"), dsMoSchedRow.getString("phase_code"), "mespp0014", true);
        DataRow circulationDsApsOneMoDtParam = DataRowImpl.create();
        circulationDsApsOneMoDtParam.setObject("ds_aps_one_mo_dt", dsApsOneMoDt);
        circulationDsApsOneMoDtParam.setObject("ds_wu_max_times", dsWuMaxTimes);
        circulationDsApsOneMoDtParam.setObject("ds_last_wp_date", dsLastWpDate);
        circulationDsApsOneMoDtParam.setObject("ds_par_date", dsParDate);
        circulationDsApsOneMoDtParam.setObject("ds_mo_sched_row", dsMoSchedRow);
        circulationDsApsOneMoDtParam.setNumeric("add_time", addTime);
        circulationDsApsOneMoDtParam.setObject("ds_wp_grp_date", dsWpGrpDate);
        circulationDsApsOneMoDtParam.setObject("ds_mo_wu_qty", dsMoWuQty);
        circulationDsApsOneMoDtParam.setObject("work_all_ds", workAllDs);
        circulationDsApsOneMoDtParam.setObject("ds_work_count", dsWorkCount);

        circulationDsApsOneMoDt(circulationDsApsOneMoDtParam);

        //回填工单起始与结束时间

        Date moPbdate = dsApsOneMoDt.stream().min(Comparator.comparing(o -> o.getDate("aps_pbdate"))).get().getDate("aps_pbdate");
        // The roll-up needs at least one detail row: on an empty table Optional.get throws
        // NoSuchElementException, and each detail needs the three dates set.
        Date moPedate = dsApsOneMoDt.stream().max(Comparator.comparing(o -> o.getDate("aps_pedate"))).get().getDate("aps_pedate");
        Date moDefPbdate = dsApsOneMoDt.stream().min(Comparator.comparing(o -> o.getDate("def_pbdate"))).get().getDate("def_pbdate");

        dsMoSchedRow.setDate("aps_pbdate", moPbdate);
        dsMoSchedRow.setDate("aps_pedate", moPedate);
        dsMoSchedRow.setDate("def_pbdate", moDefPbdate);

        //如果is_thisnew是新增的mo,则给定pbdate、pedate
        if ("y".equals(dsMoSchedRow.getString("is_thisnew"))) {
            dsMoSchedRow.setDate("pbdate", moPbdate);
            dsMoSchedRow.setDate("pedate", moPedate);
        }


        //更新父计划单的par_pbdate
        if (dsMoSchedRow.existsAndNotEmpty("wplan_code_par")) {
            // The order's end becomes its parent's earliest start: a stored par_pbdate on the 5th
            // and this order ending on the 7th leave the 7th; an earlier end leaves it unchanged.
            List<DataRowImpl> dsParDateList = dsParDate.stream().filter(o -> dsMoSchedRow.getString("wplan_code_par").equals(o.getString("wplan_code_par"))).collect(Collectors.toList());
            // 判断dsParDate是否已经填充
            if (dsParDateList.size() == 0) {
                DataRowImpl dsParDateRow = new DataRowImpl();
                dsParDateRow.setString("wplan_code_par", dsMoSchedRow.getString("wplan_code_par"));
                dsParDateRow.setDate("par_pbdate", moPedate);
                dsParDate.add(dsParDateRow);
            } else if (dsParDateList.get(0).getDate("par_pbdate").getTime() < moPedate.getTime()) {
                dsParDateList.get(0).setDate("par_pbdate", moPedate);
            }
        }

        if ("n".equals(isJudge)) {
            // The detail row objects themselves are appended, so later changes to them show in
            // ds_aps_dt.
            dsApsDt.addRows(dsApsOneMoDt.getRows());
        } else {
            for (int i = 0; i < dsApsOneMoDt.size(); i++) {
                DataRow dsApsOneMoDtRow = dsApsOneMoDt.get(i);
                // Recalculated values go into every ds_wp_sched_dt row with the same aps_wp_code,
                // seq and sub_seq, which is how the adjustment path hands its results back to the
                // caller.
                List<DataRowImpl> existRow = dsWpSchedDt.stream().filter(o -> dsApsOneMoDtRow.getString("aps_wp_code").equals(o.getString("aps_wp_code")) &&
                        dsApsOneMoDtRow.getLong("seq") == o.getLong("seq") &&
                        dsApsOneMoDtRow.getLong("sub_seq") == o.getLong("sub_seq")).collect(Collectors.toList());
                existRow.forEach(wpSchedRow -> {
                    wpSchedRow.setString("wu_code", dsApsOneMoDtRow.getString("wu_code"));
                    wpSchedRow.setNumeric("p_qty", dsApsOneMoDtRow.getNumeric("p_qty"));
                    wpSchedRow.setNumeric("remain_qty", dsApsOneMoDtRow.getNumeric("remain_qty"));
                    wpSchedRow.setNumeric("remain_times", dsApsOneMoDtRow.getNumeric("remain_times"));
                    wpSchedRow.setDate("wp_pbdate", dsApsOneMoDtRow.getDate("wp_pbdate"));
                    wpSchedRow.setDate("wp_pedate", dsApsOneMoDtRow.getDate("wp_pedate"));
                    wpSchedRow.setNumeric("std_cy", dsApsOneMoDtRow.getNumeric("std_cy"));
                    wpSchedRow.setDate("def_pbdate", dsApsOneMoDtRow.getDate("def_pbdate"));
                    wpSchedRow.setDate("aps_pbdate", dsApsOneMoDtRow.getDate("aps_pbdate"));
                    wpSchedRow.setDate("aps_pedate", dsApsOneMoDtRow.getDate("aps_pedate"));
                });
            }


        }


    }

    /**
     * 單行工單選中行进行遍历
     *
     * @param circulationDsApsOneMoDtParam
     */
    private void circulationDsApsOneMoDt(DataRow circulationDsApsOneMoDtParam) {
        // Dates one order's detail rows in their list order. A row's def_pbdate is the latest end
        // recorded for its wu_code, or server time. The first row starts then or at a later end of
        // this plan's children; later rows start from their par_wp_grp's recorded start or from
        // the previous row. remaining minutes and getValidPbPeDate give start and end, then the
        // row updates the previous-row, group and wu_code tables.
        DataTable dsApsOneMoDt = circulationDsApsOneMoDtParam.getObject("ds_aps_one_mo_dt", DataTable.class);
        DataTable dsWuMaxTimes = circulationDsApsOneMoDtParam.getObject("ds_wu_max_times", DataTable.class);
        DataTable dsLastWpDate = circulationDsApsOneMoDtParam.getObject("ds_last_wp_date", DataTable.class);
        DataTable dsParDate = circulationDsApsOneMoDtParam.getObject("ds_par_date", DataTable.class);
        DataTable dsWpGrpDate = circulationDsApsOneMoDtParam.getObject("ds_wp_grp_date", DataTable.class);
        DataTable dsMoWuQty = circulationDsApsOneMoDtParam.getObject("ds_mo_wu_qty", DataTable.class);
        DataRow dsMoSchedRow = circulationDsApsOneMoDtParam.getObject("ds_mo_sched_row", DataRow.class);
        BigDecimal addTime = circulationDsApsOneMoDtParam.getNumeric("add_time");

        DataTable workAllDs = circulationDsApsOneMoDtParam.getObject("work_all_ds", DataTable.class);
        DataTable dsWorkCount = circulationDsApsOneMoDtParam.getObject("ds_work_count", DataTable.class);

        for (int i = 0; i < dsApsOneMoDt.size(); i++) {
            DataRow dsApsOneMoDtRow = dsApsOneMoDt.get(i);
            Date wuMaxDate = null;
            Date apbdate;
            Date apedate;
            Date adefPbdate;

            String needAddTime = "n";
            //取dsWuMaxTimes中该wu_code的max_pedate,作为def_pbdate
            if (dsApsOneMoDtRow.existsAndNotEmpty("wu_code") && !"-".equals(dsApsOneMoDtRow.getString("wu_code"))) {
                // A row with an empty or '-' wu_code, or a wu_code not yet in ds_wu_max_times,
                // uses the current server time, queried per row.
                boolean existWuCodeTime = dsWuMaxTimes.stream().anyMatch(o -> dsApsOneMoDtRow.getString("wu_code").equals(o.getString("wu_code")));
                if (existWuCodeTime) {
                    wuMaxDate = dsWuMaxTimes.stream().filter(o -> dsApsOneMoDtRow.getString("wu_code").equals(o.getString("wu_code"))).collect(Collectors.toList()).get(0).getDate("max_pedate");
                    adefPbdate = wuMaxDate;
                } else {
                    wuMaxDate = masterDaoHelper.getServerDateTime();
                    adefPbdate = wuMaxDate;
                }
            } else {
                wuMaxDate = masterDaoHelper.getServerDateTime();
                adefPbdate = wuMaxDate;
            }

            // 首道工序
            if (dsLastWpDate.isEmpty()) {
                //判断ds_par_date中是否存在本计划单子件的完工时间
                boolean existDataToDsParDate = dsParDate.stream().anyMatch(o -> dsMoSchedRow.getString("wplan_code").equals(o.getString("wplan_code_par")));
                // Only the first row of an order looks at ds_par_date: among child entries for
                // this wplan_code it takes one ending after wuMaxDate. Example: wu free from the
                // 1st, children done on the 4th, start on the 4th.
                if (existDataToDsParDate) {
                    //取本计划单大于wuMaxDate的par_pbdate
                    Date finalWuMaxDate = wuMaxDate;
                    List<DataRowImpl> haveMaxDate = dsParDate.stream().filter(o -> dsMoSchedRow.getString("wplan_code").equals(o.getString("wplan_code_par"))
                            && o.getDate("par_pbdate").getTime() > finalWuMaxDate.getTime()).collect(Collectors.toList());
                    if (haveMaxDate.size() > 0) {
                        wuMaxDate = haveMaxDate.get(0).getDate("par_pbdate");
                    }

                }

                apbdate = wuMaxDate;
                // The first operation of an order has the added time applied to its start.
                needAddTime = "y";


            }
            else {
                // A row whose par_wp_grp was already dated starts with that group's first row when
                // that is later than wuMaxDate, so grouped operations start together; otherwise at
                // wuMaxDate with added time.
                if (dsApsOneMoDtRow.existsAndNotEmpty("par_wp_grp")) {
                    List<DataRowImpl> dsWpGrpDateExistParWpGrp = dsWpGrpDate.stream().filter(o -> dsApsOneMoDtRow.getString("par_wp_grp").equals(o.getString("par_wp_grp"))).collect(Collectors.toList());
                    if (dsWpGrpDateExistParWpGrp.isEmpty()) {
                        DataRow dealResult = dealIfDsApsOneMoDtParWpGrpIsEmpty(dsApsOneMoDtRow, dsLastWpDate, wuMaxDate, needAddTime);
                        apbdate = dealResult.getDate("apbdate");
                        needAddTime = dealResult.getString("need_addTime");

                    } else {
                        // 取最大值
                        if (DateTimeUtils.greater(dsWpGrpDateExistParWpGrp.get(0).getDate("wp_pbdate"), wuMaxDate)) {
                            apbdate = dsWpGrpDateExistParWpGrp.get(0).getDate("wp_pbdate");
                        } else {
                            apbdate = wuMaxDate;
                            needAddTime = "y";
                        }
                    }
                } else {
                    DataRow dealResult = dealIfDsApsOneMoDtParWpGrpIsEmpty(dsApsOneMoDtRow, dsLastWpDate, wuMaxDate, needAddTime);
                    apbdate = dealResult.getDate("apbdate");
                    needAddTime = dealResult.getString("need_addTime");
                }

            }
            // Remaining quantity is p_qty less the produced wp_tqty for the same mo_tpwp_id and
            // wu_code. Example: p_qty 50 and wp_tqty 20 leave 30; with std_cy 15 that is 30 × 60 /
            // 15 = 120 minutes.
            BigDecimal aremainQty = dsApsOneMoDtRow.getNumeric("p_qty");

            // New orders have an empty ds_mo_wu_qty, so their remaining quantity is the full
            // p_qty.
            List<DataRowImpl> dsMoWuQtyFilter = dsMoWuQty.stream().filter(o -> dsApsOneMoDtRow.getString("mo_tpwp_id").equals(o.getString("mo_tpwp_id")) && dsApsOneMoDtRow.getString("wu_code").equals(o.getString("wu_code"))).collect(Collectors.toList());
            if (dsMoWuQtyFilter.size() > 0) {
                aremainQty = NumberUtils.subtract(aremainQty, dsMoWuQtyFilter.get(0).getNumeric("wp_tqty"));
            }

            BigDecimal aremainTimes = BigDecimal.ZERO;

            //如果stdCy不为空
            if (dsApsOneMoDtRow.existsAndNotEmpty("std_cy") && NumberUtils.greater(dsApsOneMoDtRow.getNumeric("std_cy"), BigDecimal.ZERO)) {
                //这里会有小数
                aremainTimes = NumberUtils.divide(NumberUtils.multiply(aremainQty, new BigDecimal(60)), dsApsOneMoDtRow.getNumeric("std_cy"));

            }
            final DataRow getPbPeDateParam = DataRowImpl.create();
            getPbPeDateParam.setInt("obj_type", 1);
            getPbPeDateParam.setString("obj_code", dsMoSchedRow.getString("pt_code"));
            getPbPeDateParam.setString("org_code", dsMoSchedRow.getString("org_code"));
            getPbPeDateParam.setDate("b_ofdate", apbdate);
            getPbPeDateParam.setNumeric("pdt_times", aremainTimes);
            // add_times is the phase value only when the chosen start asked for it, otherwise
            // zero.
            if ("y".equals(needAddTime)) {
                getPbPeDateParam.setNumeric("add_times", addTime);
            } else {
                getPbPeDateParam.setNumeric("add_times", BigDecimal.ZERO);
            }
            getPbPeDateParam.setObject("work_all_ds", workAllDs);
            getPbPeDateParam.setObject("ds_work_count", dsWorkCount);


            DataRow validResult = bsService.getValidPbPeDate(getPbPeDateParam);
            apbdate = validResult.getDate("result_pbdate");
            apedate = validResult.getDate("result_pedate");
            // remain_times and rem_minutes both hold the same minute figure.
            dsApsOneMoDtRow.setNumeric("remain_qty", aremainQty);
            dsApsOneMoDtRow.setNumeric("remain_times", aremainTimes);
            dsApsOneMoDtRow.setNumeric("rem_minutes", aremainTimes);
            dsApsOneMoDtRow.setDate("aps_pbdate", apbdate);
            dsApsOneMoDtRow.setDate("aps_pedate", apedate);
            dsApsOneMoDtRow.setDate("def_pbdate", adefPbdate);

            //如果是新增，进行更改
            if ("y".equals(dsApsOneMoDtRow.getString("is_thisnew"))) {
                // Only new rows get wp_pbdate and wp_pedate from the plan; existing rows keep
                // their stored operation dates while the aps_ columns hold the new plan.
                dsApsOneMoDtRow.setDate("wp_pbdate", apbdate);
                dsApsOneMoDtRow.setDate("wp_pedate", apedate);
            }

            // dsLastWpDate holds just the row planned last, which
            // dealIfDsApsOneMoDtParWpGrpIsEmpty reads for the next row.
            dsLastWpDate.clear();
            DataRowImpl dsLastWpDateNew = new DataRowImpl();
            dsLastWpDateNew.setString("tp_code", dsApsOneMoDtRow.getString("tp_code"));
            dsLastWpDateNew.setLong("tp_seq", dsApsOneMoDtRow.getLong("tp_seq"));
            dsLastWpDateNew.setDate("wp_pbdate", dsApsOneMoDtRow.getDate("aps_pbdate"));
            dsLastWpDate.add(dsLastWpDateNew);

            //wp_grp时间
            boolean dsWpGrpDateNotExist = dsWpGrpDate.stream().noneMatch(o -> dsApsOneMoDtRow.getString("par_wp_grp").equals(o.getString("par_wp_grp")));
            // Only the first row of a par_wp_grp records the group's start; later rows of the
            // group leave it as it is.
            if (dsWpGrpDateNotExist) {
                DataRowImpl dsWpGrpDateRow = new DataRowImpl();
                dsWpGrpDateRow.setString("par_wp_grp", dsApsOneMoDtRow.getString("par_wp_grp"));
                dsWpGrpDateRow.setDate("wp_pbdate", dsApsOneMoDtRow.getDate("aps_pbdate"));
                dsWpGrpDate.add(dsWpGrpDateRow);
            }


            //wu最大完工时间
            boolean dsMoSchedNotExist = dsWuMaxTimes.stream().noneMatch(o -> dsApsOneMoDtRow.getString("wu_code").equals(o.getString("wu_code")));
            // The latest end per wu_code is raised when this row ends later, so following rows and
            // orders on that wu_code start after it. Example: recorded the 3rd, this row ends the
            // 6th, now the 6th.
            if (dsMoSchedNotExist) {
                DataRowImpl dsWuMaxTimesRow = new DataRowImpl();
                dsWuMaxTimesRow.setString("wu_code", dsApsOneMoDtRow.getString("wu_code"));
                dsWuMaxTimesRow.setDate("max_pedate", dsApsOneMoDtRow.getDate("aps_pedate"));
                dsWuMaxTimes.add(dsWuMaxTimesRow);
            } else {
                DataRow dsWuMaxTimesRow = dsWuMaxTimes.stream().filter(o -> dsApsOneMoDtRow.getString("wu_code").equals(o.getString("wu_code"))).collect(Collectors.toList()).get(0);
                if (DateTimeUtils.less(dsWuMaxTimesRow.getDate("max_pedate"), dsApsOneMoDtRow.getDate("aps_pedate"))) {
                    dsWuMaxTimesRow.setDate("max_pedate", dsApsOneMoDtRow.getDate("aps_pedate"));
                }
            }

        }

    }

    /**
     * dsApsOneMoDtRow 无 par_wp_grp 或其 par_wp_grp 尚未记录时的开工时间处理
     */
    private DataRow dealIfDsApsOneMoDtParWpGrpIsEmpty(DataRow dsApsOneMoDtRow, DataTable dsLastWpDate, Date wuMaxDate, String needAddTime) {
        // Starts a row from the previous row kept in dsLastWpDate, so that table must hold one
        // row. When the previous row is another operation (different tp_code or tp_seq), the start
        // is the later of its start and wuMaxDate, with added time. When it is another wu_code of
        // the same operation, a later previous start is reused without changing the flag passed
        // in; otherwise wuMaxDate with added time.
        DataRow result = new DataRowImpl();
        Date apbdate;
        List<DataRowImpl> existDsLastWpDateList = dsLastWpDate.stream().filter(o -> dsApsOneMoDtRow.getString("tp_code").equals(o.getString("tp_code"))
                && dsApsOneMoDtRow.getLong("tp_seq") == o.getLong("tp_seq")).collect(Collectors.toList());
        if (existDsLastWpDateList.isEmpty()) {
            if (DateTimeUtils.greater(dsLastWpDate.get(0).getDate("wp_pbdate"), wuMaxDate)) {
                apbdate = dsLastWpDate.get(0).getDate("wp_pbdate");
                needAddTime = "y";
            } else {
                apbdate = wuMaxDate;
                needAddTime = "y";
            }

        } else {
            if (DateTimeUtils.greater(dsLastWpDate.get(0).getDate("wp_pbdate"), wuMaxDate)) {
                apbdate = dsLastWpDate.get(0).getDate("wp_pbdate");
            } else {
                apbdate = wuMaxDate;
                needAddTime = "y";
            }


        }
        result.setDate("apbdate", apbdate);
        result.setString("need_addTime", needAddTime);

        return result;
    }

    private void dealWaitMoSchedForStepThree(DataRow param) {
        // The adjustment path's third step; all inputs are read from param.
        circulationDsMoSchedForJudge(param);
    }

    //第三步：按已排表身重新计算数量与时间
    private void circulationDsMoSchedForJudge(DataRow params) {
        // Re-plans the caller's schedule rows: for each header, its detail rows in ds_wp_sched_dt
        // with the same org_code, aps_wp_code and seq are re-split and re-dated with is_judge 'y',
        // so the results land back in ds_wp_sched_dt. A header with no detail rows is skipped.
        DataTable dsMoSched = params.getObject("ds_mo_sched", DataTable.class);
        DataTable dsWuMaxTimes = params.getObject("ds_wu_max_times", DataTable.class);
        DataTable dsParDate = params.getObject("ds_par_date", DataTable.class);
        DataTable dsWpSchedDt = params.getObject("ds_wp_sched_dt", DataTable.class);


        final DataTable workAllDs = params.getObject("work_all_ds", DataTable.class);
        final DataTable dsWorkCount = params.getObject("ds_work_count", DataTable.class);

        for (int i = 0; i < dsMoSched.size(); i++) {
            DataRow dsMoSchedRow = dsMoSched.get(i);
            DataTable dsApsOneMoDt = new DataTable();

            dsApsOneMoDt.addRows(dsWpSchedDt.stream().filter(o -> dsMoSchedRow.getString("org_code").equals(o.getString("org_code")) &&
                    dsMoSchedRow.getString("aps_wp_code").equals(o.getString("aps_wp_code")) &&
                    dsMoSchedRow.getLong("seq") == o.getLong("seq")).collect(Collectors.toList()));

            if (!dsApsOneMoDt.isEmpty()) {


                // 按tpcode,tp_seq,seq给p_qty一刀切 -1
                Map<String, List<DataRowImpl>> tpCodeAndTpSeqAndSeq = dsApsOneMoDt.stream().
                        collect(Collectors.groupingBy(o -> o.getString("tp_code") + "-" +
                                o.getLong("tp_seq") + "-" +
                                o.getLong("seq")));

                Set<String> tpCodeAndTpSeqAndSeqKey = tpCodeAndTpSeqAndSeq.keySet();

                for (String key : tpCodeAndTpSeqAndSeqKey) {
                    // The row count in the saved schedule decides the split here, not wu_cn: an
                    // operation listed with wu_code A and B gets -1 on both and is split, a single
                    // row takes the whole order quantity.
                    if (tpCodeAndTpSeqAndSeq.get(key).size() > 1) {
                        //同一作业有多个wu
                        tpCodeAndTpSeqAndSeq.get(key).forEach(apsDtRow -> {
                            apsDtRow.setNumeric("p_qty", BigDecimal.valueOf(-1));
                        });
                    }
                    if (tpCodeAndTpSeqAndSeq.get(key).size() == 1) {
                        tpCodeAndTpSeqAndSeq.get(key).forEach(apsDtRow -> {
                            apsDtRow.setNumeric("p_qty", dsMoSchedRow.getNumeric("p_qty"));
                        });

                    }
                }


                // Produced quantities per operation and wu_code are read fresh for each order, so
                // remaining quantities reflect production up to now.
                final DataTable dsMoWuQty = getDsMoWuQtyForJudge(dsMoSchedRow.getString("org_code"), dsMoSchedRow.getString("mo_code"));

                //数量进行处理分配
                qtyAssignmentProcess(dsApsOneMoDt, dsMoSchedRow);

                // 时间进行处理分配
                final DataRow remainQtyAndDateDealParam = DataRowImpl.create();
                remainQtyAndDateDealParam.setObject("ds_aps_one_mo_dt", dsApsOneMoDt);
                remainQtyAndDateDealParam.setObject("ds_wu_max_times", dsWuMaxTimes);
                remainQtyAndDateDealParam.setObject("ds_par_date", dsParDate);
                remainQtyAndDateDealParam.setObject("ds_mo_wu_qty", dsMoWuQty);
                remainQtyAndDateDealParam.setObject("ds_mo_sched_row", dsMoSchedRow);
                remainQtyAndDateDealParam.setString("is_judge", "y");
                remainQtyAndDateDealParam.setObject("ds_wp_sched_dt", dsWpSchedDt);

                remainQtyAndDateDealParam.setObject("work_all_ds", workAllDs);
                remainQtyAndDateDealParam.setObject("ds_work_count", dsWorkCount);

                remainQtyAndDateDeal(remainQtyAndDateDealParam);
            }
        }
    }

    /**
     * 判断时获取工单作业已产数量
     */

    private DataTable getDsMoWuQtyForJudge(String orgCode, String moCode) {
        // Sums wp_tqty per mo_tpwp_id and wu_code over the order's non-cancelled progress rows and
        // returns it with the wp_stat of the highest-seq row of that pair. Empty wu_code becomes
        // '-' on both sides of the join so those rows match details whose wu_code is '-'.
        String sql = "select bmpw.mo_tpwp_id, \n" +
                "case when bmpw.wu_code is null or bmpw.wu_code='' then N'-' else bmpw.wu_code end as wu_code,b.wp_tqty,bmpw.wp_stat \n" +
                "from bs_mo_prog_wp bmpw \n" +
                " join (  select mo_tpwp_id, \n" +
                "(case when wu_code is null or wu_code='' then N'-' else wu_code end) as wu_code,max(seq) as seq, \n" +
                "sum(case when wp_tqty is null then 0 else wp_tqty end) as wp_tqty \n" +
                "from bs_mo_prog_wp bmp \n" +
                "where org_code=:org_code and mo_code=:mo_code  and is_cancel<>'y' \n" +
                "group by mo_tpwp_id,(case when wu_code is null or wu_code='' then N'-' else wu_code end) \n" +
                " ) b \n" +
                " on bmpw.mo_tpwp_id = b.mo_tpwp_id \n" +
                "and (case when bmpw.wu_code is null or bmpw.wu_code='' then N'-' else bmpw.wu_code end)=b.wu_code \n" +
                "and bmpw.seq = b.seq";

        DataRow sqlParam = DataRowImpl.create();
        sqlParam.setString("org_code", orgCode);
        sqlParam.setString("mo_code", moCode);
        return masterDaoHelper.select(sql, sqlParam);
    }


    private DataRow dealWaitMoSchedForStepFour(DataRow param) {
        // Checks the re-planned schedule: the stored header rows, read by aps_wp_code before
        // anything is saved, show which orders met their delivery date before the change. Orders
        // that now miss it are listed in err_mo_list; a parent/child start-order conflict throws.
        // The tables are returned so the caller can save them.
        DataRow result = new DataRowImpl();
        String orgCode = param.getString("org_code");
        String apsWpCode = param.getString("aps_wp_code");
        DataTable dsMoSched = param.getObject("ds_mo_sched", DataTable.class);
        // 排程结束时间与交期校验

        String sql = bsMoService.getApsWpSchedHd() +
                "where org_code = :org_code \n" +
                "and aps_wp_code = :aps_wp_code";


        final DataRow sqlParam = DataRowImpl.create();
        sqlParam.setString("org_code", orgCode);
        sqlParam.setString("aps_wp_code", apsWpCode);
        final DataTable dsApsSched = masterDaoHelper.select(sql, sqlParam);
        //记录错误工单ID
        List<String> errMoList = new ArrayList<>();
        //复制一份ds_mo_sched用于比对
        DataTable dsMoSchedQ = new DataTable();
        // The rows are cloned so the parent/child check reads a snapshot separate from the rows it
        // walks.
        dsMoSched.forEach(moSchedRow -> dsMoSchedQ.add((DataRowImpl) moSchedRow.clone()));

        DataRow dsMoSchedSecondParam = new DataRowImpl();
        dsMoSchedSecondParam.setObject("ds_aps_sched", dsApsSched);
        dsMoSchedSecondParam.setObject("ds_mo_sched", dsMoSched);
        dsMoSchedSecondParam.setObject("ds_mo_sched_q", dsMoSchedQ);
        dsMoSchedSecondParam.setObject("err_mo_list", errMoList);
        dealDsMoSchedSecond(dsMoSchedSecondParam);
        result.setObject("err_mo_list", errMoList);
        //返回
        result.setObject("ds_mo_sched", dsMoSched);
        result.setObject("ds_wp_sched_dt", param.getObject("ds_wp_sched_dt", DataTable.class));
        result.setString("aps_wp_code", param.getString("aps_wp_code"));
        result.setString("org_code", param.getString("org_code"));
        return result;
    }


    private void dealDsMoSchedSecond(DataRow param) {
        // Runs two checks per header row. Delivery: when the new aps_pedate is after
        // delivery_date, every stored row of the same mo_code that ended on or before it adds the
        // mo_code to errMoList. Example: delivery on the 10th, stored end the 9th, new end the
        // 12th lists the order; several stored rows can add it more than once.
        DataTable dsApsSched = param.getObject("ds_aps_sched", DataTable.class);
        DataTable dsMoSched = param.getObject("ds_mo_sched", DataTable.class);
        DataTable dsMoSchedQ = param.getObject("ds_mo_sched_q", DataTable.class);
        List<String> errMoList = (List<String>) param.getObject("err_mo_list", List.class);
        for (int i = 0; i < dsMoSched.size(); i++) {
            DataRow dsMoSchedRow = dsMoSched.get(i);
            String moCode = dsMoSchedRow.getString("mo_code");
            String wplanCode = dsMoSchedRow.getString("wplan_code");
            String wplanCodePar = dsMoSchedRow.getString("wplan_code_par");
            Date deliveryDate = dsMoSchedRow.getDate("delivery_date");
            Date apsPbdate = dsMoSchedRow.getDate("aps_pbdate");

            if (dsMoSchedRow.existsAndNotEmpty("delivery_date") && dsMoSchedRow.getDate("aps_pedate").getTime() > dsMoSchedRow.getDate("delivery_date").getTime()) {
                //筛出与此moCode相同的数据  然后再与deliveryDate进行比较
                List<DataRowImpl> dsApsSchedMoList = dsApsSched.stream().filter(o -> moCode.equals(o.getString("mo_code"))).collect(Collectors.toList());
                //判断
                List<DataRowImpl> compareDate = dsApsSchedMoList.stream().filter(o -> o.getDate("aps_pedate").getTime() <= deliveryDate.getTime()).collect(Collectors.toList());
                if (compareDate.size() != 0) {
                    compareDate.forEach(row -> errMoList.add(row.getString("mo_code")));
                }
            }

            // 父子计划单排程先后校验
            if (dsMoSchedRow.existsAndNotEmpty("wplan_code") && dsMoSchedRow.existsAndNotEmpty("wplan_code_par")) {
                // Only rows with both wplan_code and wplan_code_par are checked. Its child rows
                // must start before it and its parent rows after it; the first conflict throws
                // naming both mo_codes.
                List<DataRowImpl> dsMoSchedQfilterSon = dsMoSchedQ.stream().filter(o -> wplanCode.equals(o.getString("wplan_code_par"))).collect(Collectors.toList());
                //是否存在开始时间大于等于自己排程开始时间的子计划,存在那么前端要提示
                boolean comparePbdate = dsMoSchedQfilterSon.stream().anyMatch(o -> o.getDate("aps_pbdate").getTime() >= apsPbdate.getTime());

                if (comparePbdate) {
                    DataRow dsViewMoQrow = dsMoSchedQfilterSon.stream().filter(o -> o.getDate("aps_pbdate").getTime() >= apsPbdate.getTime()).collect(Collectors.toList()).get(0);
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.1198", moCode, dsViewMoQrow.getString("mo_code")));
                }
                //是否存在开始时间小于等于自己开始时间的父计划 存在那么前端要提示
                List<DataRowImpl> dsMoSchedQfilterFather = dsMoSchedQ.stream().filter(o -> wplanCodePar.equals(o.getString("wplan_code"))).collect(Collectors.toList());
                boolean comparePbdateFather = dsMoSchedQfilterFather.stream().anyMatch(o -> o.getDate("aps_pbdate").getTime() <= apsPbdate.getTime());
                if (comparePbdateFather) {
                    DataRow dsViewMoQrow = dsMoSchedQfilterFather.stream().filter(o -> o.getDate("aps_pbdate").getTime() <= apsPbdate.getTime()).collect(Collectors.toList()).get(0);
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.1198", moCode, dsViewMoQrow.getString("mo_code")));
                }
            }

        }

    }


    /**
     * 撈取ds_tp_wp
     *
     * @param param
     * @return DataTable
     */
    private DataTable getDsTpWp(DataRow param) {
        // Lists a route's operations, leaving out is_ngdeal_wp other than 'n', with one row per
        // valid wu_code of each wp_code, ordered by seq then wu_code. An operation with no valid
        // wu_code appears once with empty wu_code and wu_type, which dsWplanRowJudge reports.
        String dsTpWpSql = "select bt.org_code, \n" +
                "bt.tp_code, \n" +
                "bt.seq, \n" +
                "bt.wp_code, \n" +
                "bt.par_wp_grp, \n" +
                "bt.wp_work_type, \n" +
                "bww.wu_code, \n" +
                "bww.wu_type \n" +
                "from bs_tpwp bt \n" +
                "left join ( \n" +
                "select bww.org_code,bww.wp_code,bww.wu_code,bw.wu_type \n" +
                "from bs_wp_wu bww \n" +
                "join  bs_wu bw on bww.org_code=bw.org_code and bww.wu_code = bw.wu_code AND bw.is_valid ='y' \n" +
                ") bww on bt.org_code=bww.org_code and bt.wp_code = bww.wp_code \n" +
                "where bt.is_ngdeal_wp ='n' and bt.org_code=:org_code and bt.tp_code=:tp_code \n" +
                "order by bt.seq asc,wu_code asc";


        DataTable dsTpWp = masterDaoHelper.select(dsTpWpSql, param);

        return dsTpWp;
    }

    /**
     * 撈取bs_fixtp
     *
     * @param param
     * @return DataTable
     */
    private DataTable getFixTp(DataRow param) {
        // Returns a product's valid bs_fixtp rows for bom_side 0 and fix_mo_type 100 or the given
        // one, preferred first: is_def descending, then the newest updated_date.
        String sql = "select  * \n" +
                "from bs_fixtp \n" +
                "where org_code = :org_code \n" +
                "and prod_code = :prod_code \n" +
                "and bom_side = 0 \n" +
                "and (fix_mo_type=100 or fix_mo_type=:fix_mo_type) \n" +
                "and is_valid = 'y' \n" +
                "order by is_def desc, updated_date desc";

        DataTable dsTp = masterDaoHelper.select(sql, param);

        return dsTp;
    }


    /**
     * 撈取dsCanChangeWuMo
     *
     * @param params
     * @return DataTable
     */
    private DataTable getDsCanChangeWuMo(DataRow params) {
        // Lists orders in the org and pt list with mo_stat 1 or 5 and cal_res_type 2 that have no
        // progress row with wp_ld_stat 1 or wp_mtld_stat or wp_pstld_stat 1 or 2, no
        // mes_mo_mtrl_ld row with ld_stat 1 and no bs_mn_lpn row with lpn_mp_stat 1, 2, 4 or 6.
        // Only these existing orders get their operations re-planned.
        String dsCanChangeWuMoSql = "select bm.org_code,bm.mo_code from bs_mo bm \n" +
                "where mo_stat in (1,5) and cal_res_type=2 \n" +
                "and not exists (select 1 from bs_mo_prog_wp wp where bm.org_code=wp.org_code and bm.mo_code = wp.mo_code and (wp.wp_ld_stat =1 or wp.wp_mtld_stat in (1,2) or wp_pstld_stat in (1,2))) \n" +
                "and not exists (select 1 from mes_mo_mtrl_ld ld where bm.org_code=ld.org_code and ld.mo_code = bm.mo_code and ld_stat =1 ) \n" +
                "and not exists (select 1 from bs_mn_lpn mnlpn where bm.org_code=mnlpn.org_code and mnlpn.mn_code = bm.mo_code and lpn_mp_stat in (1,2,4,6)) \n" +
                "and bm.org_code=:org_code and bm.pt_code in (:pt_code_list)";

        DataTable dsCanChangeWuMo = masterDaoHelper.select(dsCanChangeWuMoSql, params);
        return dsCanChangeWuMo;
    }


    /**
     * 撈取dsWpWu(is_thisnew=n)
     *
     * @param param
     * @return DataTable
     */
    private DataTable getDsWpWuIsThisnewNot(DataRow param) {
        // Lists an existing order's operations from bs_mo_tpwp, one row per valid wu_code, '-'
        // where there is none, with wu_cn counting the valid wu_code rows of the same wp_code so
        // circulationDsWpWu knows when to split the quantity.
        String sql = "select bt.mo_tpwp_id ,bt.tp_code,bt.tp_seq,bt.seq,bt.wp_code,bt.par_wp_grp,bt.par_wp_grp_type, \n" +
                "case when bww.wu_code is null then N'-' else  bww.wu_code end as wu_code, bt.wp_work_type, \n" +
                "bww.wu_type,bww.wu_cn \n" +
                "from bs_mo_tpwp bt \n" +
                "left join (\n" +
                "select bww.org_code,bww.wp_code,bww.wu_code,bw.wu_type,count(1) over(partition by bww.wp_code) wu_cn \n" +
                "from bs_wp_wu bww \n" +
                "join  bs_wu bw on bww.org_code=bw.org_code and bww.wu_code = bw.wu_code and bw.is_valid ='y' \n" +
                ") bww on bt.org_code=bww.org_code and bt.wp_code = bww.wp_code \n" +
                "where bt.is_ngdeal_wp ='n' and bt.org_code=:org_code and bt.mo_code=:mo_code  \n" +
                "order by bt.seq asc,wu_code asc";
        DataTable dsWpWu = masterDaoHelper.select(sql, param);
        return dsWpWu;
    }

    /**
     * 撈取dsWpWu(is_thisnew=y)
     *
     * @param param
     * @return DataTable
     */
    private DataTable getDsWpWuIsThisnewYes(DataRow param) {
        // Same list from the route in bs_tpwp for a new row; mo_tpwp_id is an empty string because
        // the order has no operations yet, which sends every row to the cycle-time lookup.
        String sql = "select '' as mo_tpwp_id,bt.tp_code,bt.tp_seq,bt.seq,bt.wp_code,bt.par_wp_grp,bt.par_wp_grp_type, \n" +
                "case when bww.wu_code is null then N'-' else  bww.wu_code end as wu_code, bt.wp_work_type, \n" +
                "bww.wu_type,bww.wu_cn \n" +
                "from bs_tpwp bt \n" +
                "left join (\n" +
                "select bww.org_code,bww.wp_code,bww.wu_code,bw.wu_type,count(1) over(partition by bww.wp_code) wu_cn \n" +
                "from bs_wp_wu bww \n" +
                "join  bs_wu bw on bww.org_code=bw.org_code and bww.wu_code = bw.wu_code and bw.is_valid ='y' \n" +
                ") bww on bt.org_code=bww.org_code and bt.wp_code = bww.wp_code \n" +
                "where bt.is_ngdeal_wp ='n' and bt.org_code=:org_code and bt.tp_code=:tp_code \n" +
                "order by bt.seq asc,wu_code asc";
        DataTable dsWpWu = masterDaoHelper.select(sql, param);
        return dsWpWu;
    }

    /**
     * 撈取dsMoSchedWpWu
     *
     * @param param
     * @return DataTable
     */
    private DataTable getDsMoSchedWpWu(DataRow param) {
        // Lists the order's scheduled operations with dates, quantity, std_cy and person_num;
        // circulationDsWpWu matches them on mo_tpwp_id and wu_code to reuse their values.
        String sql = "select a.mo_code, \n" +
                "a.seq, \n" +
                "a.mo_tpwp_id, \n" +
                "a.std_cy, \n" +
                "a.p_qty, \n" +
                "b.wp_code, \n" +
                "b.par_wp_grp, \n" +
                "b.par_wp_grp_type, \n" +
                "a.wu_code, \n" +
                "a.wp_pbdate, \n" +
                "a.wp_pedate, \n" +
                "a.person_num \n" +
                "from bs_mo_sched_wp a inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id \n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code \n" +
                "order by a.seq ";
        DataTable dsWpWu = masterDaoHelper.select(sql, param);
        return dsWpWu;

    }

    /**
     * 撈取ds_mo_wu_qty
     *
     * @param param
     * @return DataTable
     */
    private DataTable getDsMoWuQty(DataRow param) {
        // Same query as getDsMoWuQtyForJudge, taking org_code and mo_code from the given row.
        String sql = "select bmpw.mo_tpwp_id,case when bmpw.wu_code is null or bmpw.wu_code='' then N'-' else bmpw.wu_code end as wu_code,b.wp_tqty,bmpw.wp_stat \n" +
                "from bs_mo_prog_wp bmpw \n" +
                "join (\n" +
                "select mo_tpwp_id,(case when wu_code is null or wu_code='' then N'-' else wu_code end) as wu_code,max(seq) as seq,sum(case when wp_tqty is null then 0 else wp_tqty end) as wp_tqty \n" +
                "from bs_mo_prog_wp bmp \n" +
                "where org_code=:org_code and mo_code=:mo_code and is_cancel<>'y' \n" +
                "group by mo_tpwp_id,(case when wu_code is null or wu_code='' then N'-' else wu_code end) \n" +
                " ) b \n" +
                " on bmpw.mo_tpwp_id = b.mo_tpwp_id and (case when bmpw.wu_code is null or bmpw.wu_code='' then N'-' else bmpw.wu_code end)=b.wu_code and bmpw.seq = b.seq";

        DataTable dsMoWuQty = masterDaoHelper.select(sql, param);
        return dsMoWuQty;
    }


    /**
     * 判断是否为整数
     */
    private boolean isIntValue(BigDecimal bs) {
        // Truncates to the INT precision and compares with the original; a value whose fractional
        // part the truncation drops compares unequal.
        return NumberUtils.equal(bs.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN), bs);
    }


    /**
     * Builds select max(seq) from the table filtered on each named column, binding values of the
     * same names from param, and returns the maximum plus one, or 1 when it reads as zero.
     * Example: max 7 gives 8. Removing the last four characters drops the trailing "and " text, so
     * at least one column name is needed; the shown callers pass literal names.
     */
    private long getMaxSql(String tableName, String[] refCodes, DataRow param) {
        StringBuilder sql = new StringBuilder();
        sql.append("select max(seq) seq from ").append(tableName).append(" where ");
        for (String refCode : refCodes) {
            sql.append(refCode).append("= :").append(refCode).append(" and ");
        }
        sql.delete(sql.length() - 4, sql.length());
        DataTable result = masterDaoHelper.select(sql.toString(), param);
        if (0 == result.get(0).getLong("seq")) {
            return 1;
        }
        return result.get(0).getLong("seq") + 1;
    }

    public void setIncludePosDefValue(DataRow dsApsSchedRow, DataRow saveMoParam) {
        // Sets include_pos on the work order parameters. mo_type 0 gives 1. Otherwise, when phase
        // parameter mespp0001 has a value, it is 1 if that comma list contains the mo_type text
        // exactly and 0 if not: "3,4" with mo_type 4 gives 1. With no value, mo_type 1 or 2 gives
        // 0 and any other gives 1. The parameter is read before the mo_type 0 return.
        String mespp0001Value = bsPhasePrmService.getString(dsApsSchedRow.getString("org_code"), dsApsSchedRow.getString("phase_code"), "mespp0001", false);
        if (0 == dsApsSchedRow.getInt("mo_type")) {
            saveMoParam.setInt("include_pos", 1);
            return;
        }
        if (!mespp0001Value.isEmpty()) {
            String[] mespp0001ValueArr = mespp0001Value.split(",");
            List<String> mespp0001ValueList = Arrays.asList(mespp0001ValueArr);
            if (mespp0001ValueList.contains(dsApsSchedRow.getString("mo_type"))) {
                saveMoParam.setInt("include_pos", 1);
            } else {
                saveMoParam.setInt("include_pos", 0);
            }
        } else if (2 != dsApsSchedRow.getInt("mo_type") && 1 != dsApsSchedRow.getInt("mo_type")) {
            saveMoParam.setInt("include_pos", 1);
        } else {
            saveMoParam.setInt("include_pos", 0);
        }
    }
}
