/*
 * Reports per line and device how the real placed quantity compares with a standard quantity over
 * a chosen time range. The base select sums flagged smt_wp_board quantities created in the range,
 * grouped by line and device, for orders whose working period overlaps the range. beforeSelect
 * must run first, because it binds :time1, :start and :end from the server time and the tb_date
 * condition. For main-list queries, afterSelect re-reads the order progress rows, derives each
 * line's standard quantity from calendar work intervals, and replaces the table with one row per
 * matched line/device carrying real, standard and rate.
 */
package com.renvevex.ims.smt.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.util.SystemThreadHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel("smt/smtPlEfficiencyQuery")
public class SmtPlEfficiencyQueryModel extends QueryDataModel {

    /**
     * Supplies the server time and runs the progress query in afterSelect.
     */
    @Autowired
    protected MasterDaoHelper masterDaoHelper;
    @Autowired
    protected SystemThreadHelper systemThreadHelper;
    /**
     * Supplies the calendar intervals used to derive the standard quantity per line.
     */
    @Autowired
    protected BsService bsService;

    public SmtPlEfficiencyQueryModel() {
        this.setModelCode("smt_pl_efficiency_query");

        this.setTableName("bs_mo_prog");

        // In temp_mo_codes, t_date is the first work begin date. For orders in status 4 or 5 it
        // falls back to tf_date, otherwise to :time1 (server time). An order qualifies when its
        // start or finish lies in [:start, :end] or either range end lies inside the order's span,
        // so any overlap counts. global_id is a row number cast to text, so it changes with the
        // result set.
        this.setBaseSelectSql("with temp_mo_codes as ( \n"
                + "select  distinct x.mo_code,x.org_code\n"
                + "from ( \n"
                + "select a.mo_code,b.prod_code,b.org_code ,a.t_qty ,c.phase_type ,b.mo_stat, a.fw_bdate,a.tf_date , \n"
                + "case when b.mo_stat in (4,5) \n"
                + "then (case when a.fw_bdate is null then a.tf_date else a.fw_bdate end) \n"
                + "else (case when a.fw_bdate is null then :time1 else a.fw_bdate end) end t_date  \n"
                + "from bs_mo_prog a  \n"
                + "inner join bs_mo b on a.org_code =b.org_code and a.mo_code =b.mo_code  \n"
                + "inner join bs_phase c on b.org_code =a.org_code and b.phase_code =c.phase_code \n"
                + "where c.phase_type=2  and b.mo_stat in (2,3,4,5) \n"
                + "$[a.org_code =org_code]\n"
                + "$[a.pl_code =pl_code]\n"
                + " )x \n"
                + " where 1=1  \n"
                + "and (x.t_date between :start and :end \n"
                + "or (case when x.tf_date is null then :time1  else x.tf_date end) between :start and :end  \n"
                + "or :start between x.t_date and (case when x.tf_date is null then :time1 else x.tf_date end )  \n"
                + "or :end between x.t_date and (case when x.tf_date is null then :time1 else x.tf_date end ) )) \n"
                + "select cast(row_number() over(order by max(1) asc) as varchar(128)) global_id,a.pl_code,bp.pl_name,a.dev_code,bd.dev_name  ,\n"
                + "sum(a.t_qty) smt_real_cy_pl \n"
                + "from smt_wp_board a \n"
                + "inner join temp_mo_codes c on c.org_code=a.org_code and c.mo_code=a.mo_code  \n"
                + "left join bs_pl bp on bp.org_code=c.org_code and bp.pl_code =a.pl_code  \n"
                + "left join bs_dev bd on bd.org_code=c.org_code and bd.dev_code =a.dev_code \n"
                + "where a.is_tqty_flag='y' \n"
                + "and a.created_date between :start and :end\n"
                + "group by a.pl_code,bp.pl_name,a.dev_code,bd.dev_name\n");

    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // All three start as the server time, so without a tb_date condition the range collapses
        // to the single instant "now".
        fixedParams.setObject("time1", masterDaoHelper.getServerDateTime());
        fixedParams.setObject("start", masterDaoHelper.getServerDateTime());
        fixedParams.setObject("end", masterDaoHelper.getServerDateTime());
        // A tb_date condition carries the start first and, when present, the end second.
        // Its group is then removed, so the range applies only through :start and :end and never
        // as a generic filter.
        List<ConditionDto> conditionDtos = new ArrayList<>(selectParams.getConditionDto("tb_date"));
        if (!conditionDtos.isEmpty()) {
            fixedParams.setObject("start", conditionDtos.get(0).getCondition().getValue());
            if (conditionDtos.size() > 1) {
                fixedParams.setObject("end", conditionDtos.get(1).getCondition().getValue());
            }
            selectParams.remove(CoreUtils.getAnyOne(conditionDtos).getGroup());
        }
    }

    @Override
    protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {


        // Only main-list selections are rebuilt; any other select model keeps the base rows
        // unchanged.
        if (!"mainlist".equals(selectParams.getSelectModel())) {
            return;
        }

        Object o1 = fixedParams.getObject("start");
        Object o2 = fixedParams.getObject("end");
        if (o1 == null || o2 == null) {
            return;
        }


        // Only the first value of the pl_code and org_code conditions is used.
        List<ConditionDto> plCodeConditionDtos = new ArrayList<>(selectParams.getConditionDto("pl_code"));
        List<ConditionDto> orgCodeConditionDtos = new ArrayList<>(selectParams.getConditionDto("org_code"));

        DataRow params = new DataRowImpl();
        params.setObject("start", fixedParams.getObject("start"));
        params.setObject("end", fixedParams.getObject("end"));
        params.setObject("time1", fixedParams.getObject("time1"));
        if (!orgCodeConditionDtos.isEmpty()) {
            params.setObject("org_code", orgCodeConditionDtos.get(0).getCondition().getValue());
        }
        // Unlike the base select, t_date here falls back from tf_date to the order's updated_date
        // for status 4 or 5. Rows with no line are excluded. The outer select replaces a null
        // tb_date or tf_date with :time1, so the Java overlap test below always has a date at both
        // ends.
        StringBuilder builder = new StringBuilder("with temp_pg as (\n"
                + "select  a.global_id,a.org_code,a.mo_code,a.seq,\n"
                + "a.pl_code,a.top_t_qty,a.bot_t_qty,a.one_t_qty,\n"
                + "a.two_t_qty,a.scrap_qty,a.tb_date,a.tb_user,\n"
                + "a.ld_edate,a.ld_dpart,a.tse_date,a.tse_user,\n"
                + "a.tf_date,a.tf_user,a.tf_code,a.fw_bdate,a.fw_edate,\n"
                + "a.lw_bdate,a.lw_edate,a.std_cy,a.od_t_qty,a.od_top_t_qty,\n"
                + "a.od_bot_t_qty,a.od_one_t_qty,a.od_two_t_qty,a.remark,\n"
                + "a.created_by,a.created_date,a.updated_by,a.updated_date,\n"
                + "a.pspl_fst_rs,b.prod_code,a.t_qty ,c.phase_type ,b.mo_stat, \n"
                + "pl.pl_name, b.updated_date bs_mo_updated_date,\n"
                + " case when b.mo_stat in (4,5) \n"
                + " then (case when a.fw_bdate is null then \n"
                + " (case when a.tf_date is null then b.updated_date else a.tf_date end)\n"
                + " else a.fw_bdate end) \n"
                + " else (case when a.fw_bdate is null then :time1 else a.fw_bdate end) end t_date  \n"
                + " from bs_mo_prog a  \n"
                + " inner join bs_mo b on a.org_code =b.org_code and a.mo_code =b.mo_code  \n"
                + " inner join bs_phase c on b.org_code =a.org_code and b.phase_code =c.phase_code \n"
                + " left join bs_pl pl on pl.org_code =a.org_code and pl.pl_code =a.pl_code \n"
                + "  where c.phase_type=2  and b.mo_stat in (2,3,4,5) \n"
                + "  and a.org_code =:org_code and a.pl_code is not null \n");

        if (!plCodeConditionDtos.isEmpty()) {
            params.setObject("pl_code", plCodeConditionDtos.get(0).getCondition().getValue());
            // The line filter is appended inside the CTE, before the closing parenthesis added
            // next.
            builder.append("and a.pl_code =:pl_code \n");
        }
        builder.append(")\n"
                + "select tpg.global_id,tpg.org_code,tpg.mo_code,tpg.seq,tpg.pl_code,tpg.top_t_qty,\n"
                + "tpg.bot_t_qty,tpg.one_t_qty,tpg.two_t_qty,tpg.scrap_qty,tpg.tb_user,tpg.ld_edate,\n"
                + "tpg.ld_dpart,tpg.tse_date,tpg.tse_user,tpg.tf_user,tpg.tf_code,tpg.fw_bdate,\n"
                + "tpg.fw_edate,tpg.lw_bdate,tpg.lw_edate,tpg.std_cy,tpg.od_t_qty,tpg.od_top_t_qty,\n"
                + "tpg.od_bot_t_qty,tpg.od_one_t_qty,tpg.od_two_t_qty,tpg.remark,tpg.created_by,\n"
                + "tpg.created_date,tpg.updated_by,tpg.updated_date,tpg.pspl_fst_rs,tpg.prod_code,\n"
                + "tpg.t_qty,tpg.phase_type,tpg.mo_stat,tpg.pl_name,tpg.bs_mo_updated_date,tpg.t_date,\n"
                + "case when tpg.tb_date is null then :time1 else tpg.tb_date end tb_date , \n"
                + "case when tpg.tf_date is null then :time1 else tpg.tf_date end tf_date \n"
                + "from temp_pg tpg\n"
                + "where 1=1  and (tpg.t_date between :start and :end \n"
                + "or (case when tpg.tf_date is null then :time1  else tpg.tf_date end) between :start and :end  \n"
                + "or :start between tpg.t_date and (case when tpg.tf_date is null then :time1 else tpg.tf_date end )  \n"
                + "or :end between tpg.t_date and (case when tpg.tf_date is null then :time1 else tpg.tf_date end ))");

        List<DataRowImpl> dsRealCy = dataTable.getRows();
        List<DataRowImpl> dsPlResult = new LinkedList<>();
        DataTable dsMoProg = masterDaoHelper.select(String.valueOf(builder), params);
        // Progress rows are grouped by line. The SQL's pl_code not null filter matters here,
        // because Collectors.groupingBy throws on a null key.
        Map<String, List<DataRowImpl>> dsMoProgPl = (Map) dsMoProg.stream().collect(Collectors.groupingBy(e -> e.getString("pl_code")));
        for (String str : dsMoProgPl.keySet()) {
            // Accumulates the standard quantity for one line across all of its progress rows and
            // calendar intervals.
            AtomicReference<BigDecimal> stdCyPl = new AtomicReference<>(BigDecimal.ZERO);
            List<DataRowImpl> dataRows = dsMoProgPl.get(str);
            DataRow calDataParam = DataRowImpl.create();
            // Calendar intervals are requested for this line, bounded by the query's start and end
            // dates.
            calDataParam.setInt("obj_type", 2);
            calDataParam.setString("org_code", params.getString("org_code"));
            calDataParam.setString("obj_code", str);
            calDataParam.setDate("b_ofdate", params.getDate("start"));
            calDataParam.setDate("e_ofdate", params.getDate("end"));
            DataTable dsCalDetailDataSet = bsService.bsGetObjCalDataSet(calDataParam);
            DataRowImpl result = new DataRowImpl();
            for (DataRow rsMoProgPl : dataRows) {
                List<DataRowImpl> newDsCalDetailDataSet = new LinkedList<>();
                for (DataRowImpl row11 : dsCalDetailDataSet.getRows()) {
                    // Only intervals with time_type 1 or 3 are kept. The table is rewritten in
                    // place, so later passes over the same line's rows find it already filtered
                    // and keep the same set.
                    if (1 == row11.getInt("time_type") || 3 == row11.getInt("time_type")) {
                        newDsCalDetailDataSet.add(row11);
                    }
                }
                dsCalDetailDataSet.clearRows();
                dsCalDetailDataSet.addRows(newDsCalDetailDataSet);

                for (DataRow row8 : (List<DataRow>) (List) dsCalDetailDataSet.getRows()) {
                    Date workStartDate = null;
                    Date workEndDate = null;
                    // An interval counts only when it overlaps the progress span strictly: the row
                    // begins before the interval ends and finishes after it begins.
                    if (rsMoProgPl.getDate("tb_date").compareTo(row8.getDate("e_ofdate")) < 0
                            && rsMoProgPl.getDate("tf_date").compareTo(row8.getDate("b_ofdate")) > 0) {
                        if (workStartDate == null) {
                            // Both dates are null for each interval, so the overlap is
                            // [max(tb_date, b_ofdate), min(tf_date, e_ofdate)].
                            workStartDate = rsMoProgPl.getDate("tb_date").compareTo(row8.getDate("b_ofdate")) >= 0 ? rsMoProgPl.getDate("tb_date") : row8.getDate("b_ofdate");
                        } else {
                            Date date = rsMoProgPl.getDate("tb_date").compareTo(row8.getDate("b_ofdate")) >= 0 ? rsMoProgPl.getDate("tb_date") : row8.getDate("b_ofdate");
                            workStartDate = workStartDate.compareTo(date) >= 0 ? workStartDate : date;
                        }
                        if (workEndDate == null) {
                            workEndDate = rsMoProgPl.getDate("tf_date").compareTo(row8.getDate("e_ofdate")) <= 0 ? rsMoProgPl.getDate("tf_date") : row8.getDate("e_ofdate");
                        } else {
                            Date date = rsMoProgPl.getDate("tf_date").compareTo(row8.getDate("e_ofdate")) <= 0 ? rsMoProgPl.getDate("tf_date") : row8.getDate("e_ofdate");
                            workEndDate = workEndDate.compareTo(date) <= 0 ? workEndDate : date;
                        }
                        long start = workStartDate.getTime();
                        long end = workEndDate.getTime();
                        long stdWorkTime = end - start;
                        // milliseconds to minutes
                        stdWorkTime = stdWorkTime / 1000 / 60;
                        BigDecimal stdWorkScrap = NumberUtils.multiply(rsMoProgPl.getNumeric("std_cy"), stdWorkTime);
                        // The standard quantity is std_cy × minutes / 60, so std_cy is scaled per
                        // hour. With std_cy 120 over 90 minutes that gives 120 × 90 / 60 = 180.
                        stdWorkScrap = NumberUtils.divide(stdWorkScrap, 60);
                        stdCyPl.set(NumberUtils.add(stdCyPl.get(), stdWorkScrap));

                    }
                }
            }

            result.setString("pl_code", str);
            result.setObject("pl_name", dataRows.get(0).getObject("pl_name"));
            // size is the number of progress rows found for the line; pl_name is taken from the
            // first of them.
            result.setInt("size", dataRows.size());
            result.setNumeric("smt_std_cy_pl", stdCyPl.get());
            dsPlResult.add(result);

        }
        List<DataRowImpl> dsPlDevResult = new LinkedList<>();
        // Each base row (line and device with its real total) is paired with its line's standard
        // result. A base row whose line had no progress rows produces no output row.
        for (DataRow rsRealCy : dsRealCy) {
            DataRowImpl rsPlDevReulst = new DataRowImpl();
            for (DataRow plResult : dsPlResult) {
                if (rsRealCy.getString("pl_code").equals(plResult.getString("pl_code"))) {
                    rsPlDevReulst.setString("global_id", rsRealCy.getString("global_id"));
                    rsPlDevReulst.setString("pl_code", plResult.getString("pl_code"));
                    rsPlDevReulst.setString("pl_name", plResult.getString("pl_name"));
                    rsPlDevReulst.setString("dev_code", rsRealCy.getString("dev_code"));
                    rsPlDevReulst.setString("dev_name", rsRealCy.getString("dev_name"));
                    rsPlDevReulst.setNumeric("smt_std_cy_pl", plResult.getNumeric("smt_std_cy_pl"));
                    rsPlDevReulst.setNumeric("smt_real_cy_pl", rsRealCy.getNumeric("smt_real_cy_pl"));
                    BigDecimal smtCyRate = BigDecimal.ZERO;
                    smtCyRate = NumberUtils.multiply(rsPlDevReulst.getNumeric("smt_real_cy_pl"), 100);
                    // The rate is real × 100 / standard, rounded down to 2 decimals. Example: real
                    // 150 and standard 180 give 15000 / 180 = 83.33. A zero standard divides by 1
                    // instead, so real 150 yields 15000.00.
                    smtCyRate = NumberUtils.equal(rsPlDevReulst.getNumeric("smt_std_cy_pl"), 0) ? NumberUtils.divide(smtCyRate, 1, 2, RoundingMode.DOWN) : NumberUtils.divide(smtCyRate, rsPlDevReulst.getNumeric("smt_std_cy_pl"), 2, RoundingMode.DOWN);
                    rsPlDevReulst.setNumeric("smt_cy_rate", smtCyRate);
                    dsPlDevResult.add(rsPlDevReulst);
                }
            }
        }

        // The merged line/device rows replace the base rows returned to the caller.
        dataTable.clearRows();
        dataTable.addRows(dsPlDevResult);

    }
}
