/*
 * Recomputes and saves planned start and end times for the open mo rows of a pl, and builds per-pl
 * Gantt data for a query window. refreshPlanDateForPl loads the rows through
 * getPlReadyUpdateMoTable and chains them back to back on the pl's calendar through bsService,
 * storing results in the bs_gantt_bdate, bs_gantt_edate and bs_pre_edate columns. getGanttJsonData
 * calls it with is_update "n" for each pl code, filters the result to the query window, and adds
 * date bounds and calendar blocks. saveForPlSched writes the chosen Gantt times back to
 * bs_mo_sched and bs_mo_sched_wp in one master transaction. The remaining public methods list
 * bs_pt and bs_pl rows for selection.
 */
package com.renvevex.ims.bs.service;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class BsPlSchedMoService extends BaseService {
    @Autowired
    private BsService bsService;

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    protected ColumnMapHelper columnMapHelper;

    @Autowired
    private BsMoService bsMoService;

    final SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * For each row of ds_mo, copies bs_gantt_bdate and bs_gantt_edate into the schedule tables,
     * then reads back the check row and the wp rows. The result keys are overwritten on every
     * pass, so the returned row carries data for the last ds_mo entry only; an empty ds_mo gives
     * an empty row.
     */
    @MasterTransactional
    public DataRow saveForPlSched(final DataRow param) {
        DataRow result = new DataRowImpl();
        DataTable moList = param.getObject("ds_mo", DataTable.class);
        for (int i = 0; i < moList.size(); i++) {
            DataRow moRow = moList.get(i);
            String orgCode = moRow.getString("org_code"); //公司别
            String moCode = moRow.getString("mo_code");
            final DataRow updateParam = DataRowImpl.create();
            // The old_ prefixed entries carry the row's key and its previous pbdate and pedate,
            // the same old-value convention that BsUtils.setOldColumnCodeAndValueFromRow builds in
            // refreshPlanDateForPl; pbdate and pedate hold the new values.
            updateParam.setObject("old_org_code", orgCode);
            updateParam.setObject("old_mo_code", moCode);
            updateParam.setObject("old_pbdate", moRow.getObject("pbdate"));    //原始排程开工时间
            updateParam.setObject("old_pedate", moRow.getObject("pedate"));    //原始排程完工时间
            updateParam.setObject("pbdate", moRow.getObject("bs_gantt_bdate"));
            updateParam.setObject("pedate", moRow.getObject("bs_gantt_edate"));
            masterDaoHelper.updateTable("bs_mo_sched", updateParam);

            final DataRow moSchedWpParam = DataRowImpl.create();
            moSchedWpParam.setString("org_code", orgCode);
            moSchedWpParam.setString("mo_code", moCode);
            moSchedWpParam.setDate("bs_gantt_bdate", moRow.getDate("bs_gantt_bdate"));
            moSchedWpParam.setDate("bs_gantt_edate", moRow.getDate("bs_gantt_edate"));
            moSchedWpParam.setString("updated_by", requestHelper.getUser().getUserCode());
            moSchedWpParam.setDate("updated_date", masterDaoHelper.getServerDateTime());
            // Sets every bs_mo_sched_wp row of the order to the same start and end, with no per-wp
            // offset, and stamps the current user and the server time.
            String updateSql = "update bs_mo_sched_wp \n" +
                    "set wp_pbdate = :bs_gantt_bdate , \n" +
                    "wp_pedate = :bs_gantt_edate , \n" +
                    "updated_by = :updated_by , \n" +
                    "updated_date = :updated_date\n" +
                    "where org_code = :org_code and mo_code = :mo_code";
            masterDaoHelper.update(updateSql, moSchedWpParam);

            DataRow moSchedParam = new DataRowImpl();
            moSchedParam.setString("model_code", "bs_mo_sched");
            moSchedParam.setString("org_code", orgCode);
            moSchedParam.setString("mo_code", moCode);
            moSchedParam.setLong("check_type", 1L);

            // Check type 1 on model bs_mo_sched; its returned row goes back to the caller as
            // ds_mo_sched_row.
            DataRow dsMoSchedRow = checkHelper.checkData(moSchedParam);

            //获取需要同步到WP的数据值
            String moSchedWpSql = bsMoService.getMoSchedWp() + "where org_code = :org_code \n" +
                    "and mo_code = :mo_code";
            // The where clause is appended directly to the base select from
            // bsMoService.getMoSchedWp(), so that text must end where a where clause may follow.
            // moSchedWpParam is reused for its org_code and mo_code bindings.
            DataTable dsMoSchedWp = masterDaoHelper.select(moSchedWpSql, moSchedWpParam);

            result.setObject("ds_mo_sched_row", dsMoSchedRow);
            result.setObject("ds_mo_sched_wp", dsMoSchedWp);
        }
        return result;
    }

    /**
     * Computes new start and end times for every row returned by getPlReadyUpdateMoTable and
     * writes them into the rows. The rows are written to bs_mo_sched only when is_update is "y"
     * and phase parameter mespp0019 is 0. Each non-running row starts where the latest end so far
     * finishes, so the row order from the query decides the sequence.
     */
    public DataRow refreshPlanDateForPl(final DataRow param) {
        checkHelper.checkDataRow(param, new String[] { "org_code", "pl_code", "is_update" }, 5L);
        DataRow result = new DataRowImpl();
        Date serverDateTime = masterDaoHelper.getServerDateTime();
        // The start point is the server time plus one minute, with seconds and milliseconds cut
        // off; for example 08:15:42.300 becomes 08:16:00.000.
        Date nowDate = beginOfDate(DateTimeUtils.addMinutes(serverDateTime, 1));
        // lastPedate is the latest end seen so far; it starts at nowDate, so the first chained row
        // begins no earlier than the start point.
        Date lastPedate = nowDate;
        DataTable dsMo = getPlReadyUpdateMoTable(param);
        if (dsMo.isEmpty()) {
            result.setObject("ds_mo", dsMo);
            return result;
        }
        DataRow plParam = new DataRowImpl();
        plParam.setString("model_code", "bs_pl");
        plParam.setString("org_code", param.getString("org_code"));
        plParam.setString("pl_code", param.getString("pl_code"));
        plParam.setLong("check_type", 9L);
        // Check type 9 on bs_pl returns the pl row, which supplies the phase_code used to look up
        // mespp0015 and mespp0019.
        DataRow plRow = checkHelper.checkData(plParam);
        String phaseCode = plRow.getString("phase_code");
        BigDecimal addTime = bsPhasePrmService.getNumeric(param.getString("org_code"), phaseCode,
                "mespp0015", true);
        // Both tables are created once and passed to every getValidPbPeDate call, so anything that
        // call keeps in them carries across all rows of this pl.
        DataTable workAllDs = new DataTable();
        DataTable dsWorkCount = new DataTable();
        for (int i = 0; i < dsMo.size(); i++) {
            DataRow row = dsMo.get(i);
            BigDecimal remMinutes;
            // A p_qty or std_cy of zero or less stops the whole refresh with a message naming the
            // order, because both values feed the division below.
            if (NumberUtils.lessEqual(row.getNumeric("p_qty"), BigDecimal.ZERO)) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0978", new Object[] { row.getString("mo_code"), row.getNumeric("p_qty") }));
            }
            if (NumberUtils.lessEqual(row.getNumeric("std_cy"), BigDecimal.ZERO)) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0979", new Object[] { row.getString("mo_code"), row.getNumeric("std_cy") }));
            }
            BigDecimal tQty = row.getNumeric("t_qty");
            // A negative reported quantity counts as zero, so it never adds to the remaining work.
            if (NumberUtils.less(row.getNumeric("t_qty"), BigDecimal.ZERO)) {
                tQty = BigDecimal.ZERO;
            }
            BigDecimal mid = NumberUtils.subtract(row.getNumeric("p_qty"), tQty);
            // Remaining minutes are (p_qty minus t_qty) times 60, divided by std_cy; for example
            // p_qty 500, t_qty 200 and std_cy 60 give 300 * 60 / 60 = 300 minutes.
            remMinutes = NumberUtils.divide(NumberUtils.multiply(mid, 60), row.getNumeric("std_cy"));
            // When t_qty meets or exceeds p_qty, the result is zero or negative and is raised to
            // one minute, so every row still gets a span on the chart.
            if (NumberUtils.lessEqual(remMinutes, BigDecimal.ZERO)) {
                remMinutes = BigDecimal.ONE;
            }
            row.setNumeric("rem_minutes", remMinutes);
            Date fpbdate = nowDate;
            // Rows with mo_stat 2 each start from nowDate on their own and must have a tb_date;
            // all other rows start at lastPedate, which chains them one after another.
            if (2 == row.getInt("mo_stat")) {
                if (row.notExistsOrIsEmpty("tb_date")) {
                    String columnValueName = columnMapHelper.getColumnValueName("mo_stat", row.getInt("mo_stat"));
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0980", new Object[] { row.getString("mo_code"), columnValueName }));
                }
            } else {
                fpbdate = lastPedate;
            }
            DataRow getValidBofDateParam = DataRowImpl.create();
            getValidBofDateParam.setString("org_code", param.getString("org_code"));
            getValidBofDateParam.setString("obj_code", param.getString("pl_code"));
            getValidBofDateParam.setInt("obj_type", 2);
            getValidBofDateParam.setDate("bof_date", fpbdate);
            // The start is replaced by whatever bsService.getVaildBofDate returns for this pl as
            // obj_type 2.
            fpbdate = bsService.getVaildBofDate(getValidBofDateParam);
            DataRow getPbPeDateParam = DataRowImpl.create();
            getPbPeDateParam.setInt("obj_type", 2);
            // This uses the row's pl_code while the call above uses the parameter's; both hold the
            // same value because the query filters on b.pl_code = :pl_code.
            getPbPeDateParam.setString("obj_code", row.getString("pl_code"));
            getPbPeDateParam.setString("org_code", param.getString("org_code"));
            getPbPeDateParam.setDate("b_ofdate", fpbdate);
            getPbPeDateParam.setNumeric("pdt_times", remMinutes);
            getPbPeDateParam.setNumeric("add_times", addTime);
            getPbPeDateParam.setObject("work_all_ds", workAllDs);
            getPbPeDateParam.setObject("ds_work_count", dsWorkCount);
            // From the adjusted start, the remaining minutes and the mespp0015 add time, bsService
            // returns the final start as result_pbdate and the end as result_pedate.
            DataRow validResult = bsService.getValidPbPeDate(getPbPeDateParam);
            fpbdate = validResult.getDate("result_pbdate");
            Date fpedate = validResult.getDate("result_pedate");
            // For mo_stat 2 rows only the predicted end is stored and their Gantt columns stay
            // null as reset by getPlReadyUpdateMoTable; other rows get both Gantt dates.
            if (2 == row.getInt("mo_stat")) {
                row.setDate("bs_pre_edate", fpedate);
            } else {
                row.setDate("bs_gantt_bdate", fpbdate);
                row.setDate("bs_gantt_edate", fpedate);
            }
            // mo_stat 2 rows also move lastPedate, so the first chained row starts after the
            // latest of their predicted ends.
            if (DateTimeUtils.greater(fpedate, lastPedate)) {
                lastPedate = fpedate;
            }
        }
        int mespp0019 = this.bsPhasePrmService.getInt(param.getString("org_code"), phaseCode, "mespp0019", true);
        // Writing back requires both the caller's is_update "y" and the phase parameter mespp0019
        // equal to 0.
        boolean jude = ("y".equals(param.getString("is_update")) && 0 == mespp0019);
        List<DataRow> updateRoMtrlList = new ArrayList<>(16);
        if (jude) {
            for (int i = 0; i < dsMo.size(); i++) {
                DataRow row = dsMo.get(i);
                // Only mo_stat 1 and 5 rows are written; mo_stat 2 rows keep their stored
                // schedule.
                boolean judeStat = (1 == row.getInt("mo_stat") || 5 == row.getInt("mo_stat"));
                if (judeStat) {
                    DataRow updateParams = DataRowImpl.create();
                    BsUtils.setOldColumnCodeAndValueFromRow(updateParams, row, new String[] { "org_code", "mo_code", "bs_gantt_bdate", "bs_gantt_edate" });
                    updateParams.setDate("pbdate", row.getDate("bs_gantt_bdate"));
                    updateParams.setDate("pedate", row.getDate("bs_gantt_edate"));
                    updateRoMtrlList.add(updateParams);
                }
            }
        }
        // Runs in either case; when jude is false the list is empty.
        masterDaoHelper.updateTable("bs_mo_sched", updateRoMtrlList);
        result.setObject("ds_mo", dsMo);
        return result;
    }

    /**
     * Builds one JSON row per code in the comma-separated pl_codes. Each row holds the pl's orders
     * inside the query window, the filtered calendar blocks, the date bounds for the chart and the
     * mespp0015 add time. Nothing is saved, because the refresh runs with is_update "n".
     */
    public DataRow getGanttJsonData(final Params param) {
        final DataRow result = new DataRowImpl();
        String orgCode = param.getString("org_code");
        String plCodes = param.getString("pl_codes");
        Date queryBdate = param.getDate("query_bdate");
        Date queryEdate = param.getDate("query_edate");
        // Check type 517 tests query_edate against query_bdate; the span is then capped at 60
        // whole days in either direction, so a 61-day span raises bs.msg.0981.
        checkHelper.checkDateDataRow(param, "query_edate", 517L, param.getDate("query_bdate"));
        if (NumberUtils.greater(new BigDecimal(DateTimeUtils.between(queryBdate, queryEdate)
                .toDays()).abs(), new BigDecimal(60))) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0981", new Object[0]));
        }
        DataTable jsonTable = new DataTable();
        String[] plCodesArr = plCodes.split(",");
        List<String> plCodesList = Arrays.asList(plCodesArr);
        for (int i = 0; i < plCodesList.size(); i++) {
            String plCode = plCodesList.get(i);
            DataRow plParam = new DataRowImpl();
            plParam.setString("model_code", "bs_pl");
            plParam.setString("org_code", orgCode);
            plParam.setString("pl_code", plCode);
            plParam.setLong("check_type", 9L);
            DataRow plRow = checkHelper.checkData(plParam);
            String phaseCode = plRow.getString("phase_code");
            final DataRow refreshParam = new DataRowImpl();
            refreshParam.setString("org_code", orgCode);
            refreshParam.setString("pl_code", plCode);
            refreshParam.setString("is_update", "n");
            // Dates are recomputed on every call, so the chart shows a fresh projection instead of
            // the stored schedule.
            final DataRow dsMoResult = refreshPlanDateForPl(refreshParam);

            DataTable dsMo = dsMoResult.getObject("ds_mo", DataTable.class);
            final DataRow ganttParam = DataRowImpl.create();
            ganttParam.setString("org_code", orgCode);
            ganttParam.setString("pl_code", plCode);
            ganttParam.setDate("query_bdate", queryBdate);
            ganttParam.setDate("query_edate", queryEdate);
            // getGanttView's query has a where 1=2 condition, so it returns an empty table, which
            // the loop below fills from dsMo.
            DataTable dsViewMo = getGanttView(ganttParam);
            for (int j = 0; j < dsMo.size(); j++) {
                DataRowImpl dsMoRow = (DataRowImpl) dsMo.get(j);
                // Running rows appear only when both tb_date and bs_pre_edate are set and the span
                // overlaps the query window; for example a run from tb_date up to a bs_pre_edate
                // before query_bdate is dropped. Rows in other states are always added, whatever
                // their dates.
                if (2 == dsMoRow.getInt("mo_stat")) {
                    boolean judeMoDateNotEmpty = (dsMoRow.existsAndNotEmpty("tb_date")
                            && dsMoRow.existsAndNotEmpty("bs_pre_edate"));
                    boolean judeTimeCompare = judeMoDateNotEmpty
                            && (dsMoRow.getDate("tb_date").getTime() <= queryEdate.getTime()
                            && dsMoRow.getDate("bs_pre_edate").getTime() >= queryBdate.getTime());
                    if (judeMoDateNotEmpty && judeTimeCompare) {
                        dsViewMo.add(dsMoRow);
                    }
                } else {
                    dsViewMo.add(dsMoRow);
                }

            }
            // The bounds start at the query window and only widen to cover the rows' dates.
            Date minPbdate = queryBdate;
            Date maxPedate = queryEdate;
            Date pbdate;
            Date pedate;
            for (int j = 0; j < dsViewMo.size(); j++) {
                DataRow dsViewMoRow = dsViewMo.get(j);
                pbdate = dsViewMoRow.getDate("pbdate");
                pedate = dsViewMoRow.getDate("pedate");
                // Dates fall back in order: the computed Gantt dates win over the stored pbdate
                // and pedate when present.
                if (dsViewMoRow.existsAndNotEmpty("bs_gantt_bdate")) {
                    pbdate = dsViewMoRow.getDate("bs_gantt_bdate");
                }
                if (dsViewMoRow.existsAndNotEmpty("bs_gantt_edate")) {
                    pedate = dsViewMoRow.getDate("bs_gantt_edate");
                }
                //如果工单状态为执行中,则时间取执行道序的时间
                if (2 == dsViewMoRow.getInt("mo_stat")) {
                    pbdate = dsViewMoRow.getDate("tb_date");
                    pedate = dsViewMoRow.getDate("bs_pre_edate");
                    dsViewMoRow.setDate("bs_gantt_bdate", pbdate);
                    dsViewMoRow.setDate("bs_gantt_edate", pedate);
                }
                // Rows with mo_stat 3 or 4 take their dates from tb_date and tf_date, and these
                // are copied into the Gantt columns for the chart.
                if (3 == dsViewMoRow.getInt("mo_stat") || 4 == dsViewMoRow.getInt("mo_stat")) {
                    pbdate = dsViewMoRow.getDate("tb_date");
                    pedate = dsViewMoRow.getDate("tf_date");
                    dsViewMoRow.setDate("bs_gantt_bdate", pbdate);
                    dsViewMoRow.setDate("bs_gantt_edate", pedate);
                }
                // A missing date falls back to the current bound, so it leaves the bounds
                // unchanged.
                if (pbdate == null) {
                    pbdate = minPbdate;
                }
                if (pedate == null) {
                    pedate = maxPedate;
                }
                if (DateTimeUtils.greater(minPbdate, pbdate)) {
                    minPbdate = pbdate;
                }
                if (DateTimeUtils.less(maxPedate, pedate)) {
                    maxPedate = pedate;
                }

            }
            // 如果 minPbdate 比 serverDateTime 小的话，就把 serverDateTime 作为 minPbdate
            if (DateTimeUtils.less(minPbdate, masterDaoHelper.getServerDateTime())) {
                minPbdate = masterDaoHelper.getServerDateTime();
            }
            // One day is added after the latest end, and the calendar below is also read from one
            // day before the start, giving a margin at both sides of the chart.
            maxPedate = DateTimeUtils.addDays(maxPedate, 1);
            DataRow calDataParam = DataRowImpl.create();
            calDataParam.setInt("obj_type", 2);
            calDataParam.setString("org_code", orgCode);
            calDataParam.setString("obj_code", plCode);
            calDataParam.setDate("b_ofdate", DateTimeUtils.addDays(minPbdate, -1));
            calDataParam.setDate("e_ofdate", maxPedate);
            DataTable calDetailDataSet = bsService.bsGetObjCalDataSet(calDataParam);
            DataTable dsViewUnPlan = new DataTable();
            // Keeps calendar rows with time_type 0, 2 or 4 and positive times, sorted by b_ofdate,
            // as the blocks shown in ds_view_un_plan.
            List<DataRowImpl> dsViewUnPlanList = calDetailDataSet.stream().filter(o -> (2 == o.getInt("time_type") ||
                            4 == o.getInt("time_type") || 0 == o.getInt("time_type")) && NumberUtils.greater(o.getNumeric("times"), BigDecimal.ZERO))
                    .collect(Collectors.toList());
            List<DataRowImpl> dsViewUnPlanListSort = dsViewUnPlanList.stream().sorted(Comparator.comparing(dataRow -> dataRow.getDate("b_ofdate")))
                    .collect(Collectors.toList());
            dsViewUnPlan.addRows(dsViewUnPlanListSort);

            BigDecimal addTime = this.bsPhasePrmService.getNumeric(orgCode, phaseCode,
                    "mespp0015", true);
            DataRowImpl jsonRow = new DataRowImpl();
            jsonRow.setString("org_code", orgCode);
            jsonRow.setString("pl_code", plCode);
            jsonRow.setString("pl_name", plRow.getString("pl_name"));
            jsonRow.setObject("ds_view_mo", dsViewMo);
            jsonRow.setObject("ds_view_un_plan", dsViewUnPlan);
            jsonRow.setDate("min_pbdate", minPbdate);
            jsonRow.setDate("max_pedate", maxPedate);
            jsonRow.setNumeric("add_time", addTime);
            jsonTable.add(jsonRow);
        }
        result.setObject("json_obj", jsonTable);
        return result;
    }

    /**
     * Returns the valid bs_pt rows of the org_code parameter under the key bs_pt.
     */
    public DataRow getPtByOrgCode(final Params params) {
        DataRow result = new DataRowImpl();
        String ptSql = "select pt_code, pt_name \n" +
                "from bs_pt \n" +
                "where org_code = :org_code \n" +
                "and is_valid = 'y'";
        DataTable dsPt = masterDaoHelper.select(ptSql, params);

        return result.setObject("bs_pt", dsPt);
    }

    /**
     * Returns bs_pl rows for the given pt_code list, optionally narrowed by a phase_code list. The
     * second query prefers pls linked in bs_pl_power to ref_obj_code with ref_obj_type 1.
     */
    public DataRow getPlByPtCodeAndOrgCode(final Params params) {
        DataRow result = new DataRowImpl();

        StringBuilder plSql = new StringBuilder();
        plSql.append("select bs_pl.pt_code, bs_pt.pt_name, \n")
                .append("bs_pl.pl_code, bs_pl.pl_name, \n")
                .append("bs_pl.phase_code, bs_phase.phase_name \n")
                .append("from bs_pl \n")
                .append("left join bs_pt on bs_pl.org_code = bs_pt.org_code and bs_pl.pt_code = bs_pt.pt_code \n")
                .append("left join bs_phase on bs_pl.org_code = bs_phase.org_code and bs_pl.phase_code = bs_phase.phase_code \n")
                .append("where bs_pl.org_code = :org_code \n")
                .append("and bs_pl.pt_code in (:pt_code) \n")
                .append("and bs_pl.is_valid = 'y'");
        // The phase filter is added to both queries, so the two result sets cover the same pls.
        if (params.existsAndNotEmpty("phase_code")) {
            plSql.append(" and bs_pl.phase_code in (:phase_code)");
        }
        DataTable dsPl = masterDaoHelper.select(plSql.toString(), params);
        StringBuilder plPowerSql = new StringBuilder();
        plPowerSql.append("with tmp_all_pl as ( \n  select bs_pl.*, bs_pt.pt_name, bs_phase.phase_name \n")
                .append("from bs_pl \n")
                .append("left join bs_pt on bs_pl.org_code = bs_pt.org_code and bs_pl.pt_code = bs_pt.pt_code \n")
                .append("left join bs_phase on bs_pl.org_code = bs_phase.org_code and bs_pl.phase_code = bs_phase.phase_code \n")
                .append("where bs_pl.org_code =:org_code \n")
                .append("and bs_pl.is_valid = 'y' \n")
                .append("and bs_pl.pt_code in (:pt_code) \n");
        if (params.existsAndNotEmpty("phase_code")) {
            plPowerSql.append(" and bs_pl.phase_code in (:phase_code) ");
        }

        // tmp_valid_pl returns only the pls linked through bs_pl_power when any exist; the not
        // exists branch returns all candidate pls when none are linked, so users without links see
        // every pl.
        plPowerSql.append("), \n" +
                "tmp_pl_fp as (\n" +
                "  select b.* \n" +
                "  from bs_pl_power a \n" +
                "    inner join tmp_all_pl b on a.org_code=b.org_code and a.pl_code=b.pl_code \n" +
                "  where a.ref_obj_type =1 \n" +
                "    and a.ref_obj_code=:ref_obj_code \n" +
                "    and a.is_valid='y'\n" +
                "),\n" +
                "tmp_valid_pl as (\n" +
                "  select * from tmp_pl_fp\n" +
                "  union all\n" +
                "  select * \n" +
                "  from tmp_all_pl \n" +
                "  where not exists(select 1 from tmp_pl_fp)\n" +
                ")\n" +
                "select * from tmp_valid_pl\n");

        DataTable dsPlPower = masterDaoHelper.select(plPowerSql.toString(), params);
        // The fallback row set has only the six columns named in the first select, while dsPlPower
        // carries every bs_pl column.
        if (dsPlPower.isNotEmpty()) {
            result.setObject("bs_pl", dsPlPower);
        } else {
            result.setObject("bs_pl", dsPl);
        }


        return result;
    }

    /**
     * Returns the valid bs_pt rows of the org, each with its valid bs_pl rows nested under ds_pl,
     * running one extra select per bs_pt row.
     */
    public DataRow getPtWithPl(final Params params) {
        DataRow result = new DataRowImpl();

        String ptSql = "select \n" +
                "org_code, \n" +
                "pt_code, \n" +
                "pt_name, \n" +
                "is_valid \n" +
                "from bs_pt \n" +
                "where org_code = :org_code \n" +
                "and is_valid = 'y'";

        DataTable dsPt = masterDaoHelper.select(ptSql, params);
        dsPt.forEach(row -> {
            String plSql = "select \n" +
                    "org_code, \n" +
                    "pl_code, \n" +
                    "pl_name, \n" +
                    "pt_code, \n" +
                    "phase_code, \n" +
                    "pl_type, \n" +
                    "is_pschk, \n" +
                    "max_put_count, \n" +
                    "vm_store_code, \n" +
                    "fix_shift_code, \n" +
                    "is_valid \n" +
                    "from bs_pl \n" +
                    "where org_code = :org_code \n" +
                    "and pt_code = :pt_code \n" +
                    "and is_valid = 'y'";
            DataRow plParam = DataRowImpl.create();
            plParam.setString("org_code", row.getString("org_code"));
            plParam.setString("pt_code", row.getString("pt_code"));
            DataTable dsPl = masterDaoHelper.select(plSql, plParam);
            row.setObject("ds_pl", dsPl);
        });

        result.setObject("ds_pt", dsPt);
        return result;
    }

    /**
     * Selects the rows refreshPlanDateForPl schedules: orders of the given org and pl with
     * cal_res_type 1, mo_stat 1, 2 or 5, not cancelled and in a phase of type 1, 2, 4 or 5.
     * refreshPlanDateForPl chains rows in the order this select returns them; the inner query
     * sorts mo_stat 2 first, then by b.pbdate.
     */
    private DataTable getPlReadyUpdateMoTable(final DataRow param) {
        // prog_rw keeps one bs_mo_prog row per order, picking a row with an empty tf_code first
        // and then the highest seq, so tb_date and tf_date come from that row. t_qty is summed
        // over all of the order's bs_mo_prog rows, across every pl.
        String moSql = " select t.* \n" +
                " from( \n" +
                "   select a.*, ims_org.org_name \n" +
                "     ,b.pl_code,b.pbdate,b.pedate,b.std_cy,b.person_num \n" +
                "     ,c.pl_name ,d.phase_name,d.phase_type \n" +
                "     ,f.mtrl_name prod_name,f.mtrl_desc prod_desc \n" +
                "     ,g.cust_name ,h.sup_name,i.pt_name ,j.tp_name,q.tb_date,q.tse_date,q.tf_date \n" +
                "     ,row_number() over(partition by a.mo_code order by (case when q.tf_code is null or q.tf_code='' then 0 else 1 end) asc,q.seq desc) prog_rw  \n" +
                "     ,(select sum(t_qty) from bs_mo_prog x where x.org_code=a.org_code and x.mo_code=a.mo_code) t_qty \n" +
                "   from bs_mo a \n" +
                "   inner join bs_mo_sched b on a.org_code=b.org_code and b.mo_code=a.mo_code \n" +
                "   left join ims_org on ims_org.org_code = a.org_code \n" +
                "   left join bs_pl c on a.org_code=c.org_code and c.pl_code=b.pl_code \n" +
                "   left join bs_phase d on a.org_code=d.org_code and d.phase_code=a.phase_code \n" +
                "   left join bs_mtrl f on a.org_code=f.org_code and f.mtrl_code=a.prod_code\n" +
                "   left join bs_cust g on g.cust_code=a.cust_code \n" +
                "   left join bs_sup h on h.sup_code=a.sup_code \n" +
                "   left join bs_pt i on i.org_code=a.org_code and i.pt_code=a.pt_code \n" +
                "   left join bs_tp j on j.org_code=a.org_code and j.tp_code=a.tp_code \n" +
                "   left join bs_mo_prog q on q.org_code=a.org_code and q.mo_code=a.mo_code and q.pl_code=b.pl_code \n" +
                "   where 1=1 \n" +
                "   and a.org_code=:org_code\n" +
                "   and b.pl_code=:pl_code\n" +
                "   and a.cal_res_type=1 \n" +
                "   and a.mo_stat in (1,2,5) \n" +
                "   and a.is_cancel='n'\n" +
                "   and d.phase_type in (1,2,4,5) \n" +
                " order by (case when a.mo_stat=2 then 1 else 2 end) asc,b.pbdate asc   \n" +
                " )t where t.prog_rw=1";
        DataTable dsMo = masterDaoHelper.select(moSql, param);
        // The computed columns are reset on every row so that later code only sees values that
        // refreshPlanDateForPl sets during this call.
        dsMo.forEach(row -> {
            row.setNumeric("rem_minutes", BigDecimal.ZERO);
            row.setNull("bs_pre_edate");
            row.setNull("bs_gantt_bdate");
            row.setNull("bs_gantt_edate");
        });

        return dsMo;
    }

    /**
     * Gives a table with the same columns as the order rows, which getGanttJsonData fills with
     * rows copied from the refresh result.
     */
    private DataTable getGanttView(final DataRow param) {
        String moSql = " select t.* \n" +
                " from( \n" +
                "   select a.global_id, a.org_code, ims_org.org_name,a.mo_code,a.phase_code,d.phase_type,d.phase_name,a.wplan_code,a.erp_mo,a.mo_type,a.prod_code,a.cust_code \n" +
                "     ,a.p_qty,a.init_pbdate,a.init_pedate,a.delivery_date,a.is_outs,a.sup_code,a.pt_code,a.cal_res_type,a.tp_code,a.mo_stat \n" +
                "     ,a.mo_mp_stat,a.mo_mp_bdate,a.mo_mp_edate,a.pm_dpart,a.mo_omtrl_type,a.is_over,a.mo_grp,a.is_bonded \n" +
                "     ,a.is_prochk,a.prochk_by,a.prochk_date,a.prod_sku_code,a.prod_lotno,a.mtrl_lotno,a.is_cancel,a.cancel_date \n" +
                "     ,a.cancel_user,a.cancel_cause,a.fl_rule,a.rcv_type,a.rcv_stat,a.rcv_bdate,a.rcv_edate,a.include_pos,a.is_tf_lock \n" +
                "     ,a.tf_lock_date,a.is_complex_mo,a.complex_mo_code,a.vm_store_code,a.have_paused,a.is_mtrlover,a.bom_ver,a.mo_code_src \n" +
                "     ,a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date \n" +
                "     ,b.pl_code,b.pbdate,b.pedate,b.std_cy,b.person_num \n" +
                "     ,c.pl_name ,f.mtrl_name prod_name,f.mtrl_desc prod_desc \n" +
                "     ,g.cust_name ,h.sup_name,i.pt_name ,j.tp_name,q.tb_date,q.tse_date,q.tf_date \n" +
                "     ,row_number() over(partition by a.mo_code order by (case when q.tf_code is null or q.tf_code='' then 0 else 1 end) asc,q.seq desc) prog_rw  \n" +
                "     ,(select sum(t_qty) from bs_mo_prog x where x.org_code=a.org_code and x.mo_code=a.mo_code) t_qty \n" +
                "   from bs_mo a \n" +
                "   inner join bs_mo_sched b on a.org_code=b.org_code and b.mo_code=a.mo_code \n" +
                "   left join ims_org on ims_org.org_code = a.org_code \n" +
                "   left join bs_pl c on a.org_code=c.org_code and c.pl_code=b.pl_code \n" +
                "   left join bs_phase d on a.org_code=d.org_code and d.phase_code=a.phase_code \n" +
                "   left join bs_mtrl f on a.org_code=f.org_code and f.mtrl_code=a.prod_code\n" +
                "   left join bs_cust g on g.cust_code=a.cust_code \n" +
                "   left join bs_sup h on h.sup_code=a.sup_code \n" +
                "   left join bs_pt i on i.org_code=a.org_code and i.pt_code=a.pt_code \n" +
                "   left join bs_tp j on j.org_code=a.org_code and j.tp_code=a.tp_code \n" +
                "   left join bs_mo_prog q on q.org_code=a.org_code and q.mo_code=a.mo_code and q.pl_code=b.pl_code \n" +
                "   where 1=2 \n" +
                " )t where t.prog_rw=1";
        param.setDate("now_date", masterDaoHelper.getServerDateTime());
        DataTable dsViewMo = masterDaoHelper.select(moSql, param);
        dsViewMo.forEach(row -> {
            row.setNumeric("rem_minutes", BigDecimal.ZERO);
            row.setNull("bs_pre_edate");
            row.setNull("bs_gantt_bdate");
            row.setNull("bs_gantt_edate");
        });

        return dsViewMo;
    }

    /**
     * Despite its name, this cuts only seconds and milliseconds, so it truncates to the minute and
     * keeps the hour and minute.
     */
    private Date beginOfDate(final Date date) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.MILLISECOND, 0);
        return instance.getTime();
    }
}
