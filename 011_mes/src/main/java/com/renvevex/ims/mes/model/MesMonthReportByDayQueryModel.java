/*
 * Builds a day-by-day monthly report of input, defect, first-pass yield, material dosage and
 * defective point figures. beforeSelect turns the year and month conditions into the start and end
 * bind values of the base query, which aggregates label work-process records into per-order,
 * per-day quantities. afterSelect regroups those rows by day, runs two extra queries per row for
 * dosage and point counts, derives the ppm and yield ratios, and pads the result with zero rows
 * for days without data. afterSelect reads start and end from fixedParams, so it relies on
 * beforeSelect having set them.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 月报表
 */

@DataModel("mes/mesMonthReportByDayQuery")
public class MesMonthReportByDayQueryModel extends QueryDataModel {

    /**
     * Used for the server clock, which caps the end date, and for the per-row dosage and point
     * queries in afterSelect.
     */
    @Autowired
    private MasterDaoHelper masterDaoHelper;

    /**
     * Formats the dates of padding rows into their evt_date strings.
     */
    @Autowired
    private FormatHelper formathelper;

    public MesMonthReportByDayQueryModel() {
        super.setModelCode("mes_month_report_by_day_query");
        super.setTableName("mes_mo_lbwp");
        // The query keeps mes_mo_lbwp rows inside start..end that pass the flag filters and the
        // optional $[...] conditions, and tags each row with its created date formatted by
        // group_format. temp_fwp picks each order's lowest-seq process that meets its flag
        // filters, and temp_inp sums label quantities at that process as input. temp_ng sums, per
        // label, the minimum quantity of rows that match the wp_rs/ng_judge_type filter. temp_fpy
        // sums the labels whose minimum wp_rs is 1. temp_qty turns missing sums into 0, and the
        // final select adds t_qty_type from bs_mo_smt.
        setBaseSelectSql(""
                + "with temp_tpwp as (\n"
                + "select m.*,\n"
                + "to_char(m.created_date,:group_format) str_group_created_date,\n"
                + "mo.prod_code ,mo.cust_code ,mtrl.prod_model \n"
                + "from mes_mo_lbwp m \n"
                + "left join bs_mo mo on mo.org_code =m.org_code and mo.mo_code =m.mo_code \n"
                + "left join bs_mo_tpwp tp on tp.mo_tpwp_id =m.mo_tpwp_id and tp.mo_code =m.mo_code\n"
                + "left join bs_mtrl mtrl on mtrl.org_code =mo.org_code and mtrl.mtrl_code =mo.prod_code \n"
                + "where 1=1 and m.wp_flow_stat =1 and m.wp_rs !=99 and tp.is_ngdeal_wp = N'n'  \n"
                + "and not exists(select 1 from mes_mo_lbcl_dt d where d.lbwp_id = m.lbwp_id  ) \n"
                + "and case when m.is_tf_lb is null or m.is_tf_lb=N'' then N'n' else m.is_tf_lb end =N'n' \n"
                + "and m.created_date between :start and :end \n"
                + "$[mo.prod_code=prod_code] \n"
                + "$[m.pl_code=pl_code] \n"
                + "$[mo.cust_code=cust_code] \n"
                + "$[mtrl.prod_model=prod_model] \n"
                + "$[mo.org_code=org_code] \n"
                + "$[mo.pt_code=pt_code] \n"
                + "), \n"
                + "temp_fwp as( \n"
                + "select * from ( \n"
                + "select b.mo_tpwp_id,b.org_code ,b.mo_code, seq, \n"
                + "row_number() over(partition by b.org_code ,b.mo_code order by seq) rn \n"
                + "from bs_mo_tpwp b  \n"
                + "inner join (select distinct org_code,mo_code from temp_tpwp ) mo on mo.org_code =b.org_code and mo.mo_code = b.mo_code  \n"
                + "where b.is_ngdeal_wp = N'n' and b.is_clct_wp = N'y'  and b.is_bat_qc = N'n' \n"
                + "and b.is_rnd_wp_type = 1  order by b.seq ) g \n"
                + "where rn = 1\n"
                + "),\n"
                + "temp_ng as(\n"
                + "select sum(c.ng_qty) ng_qty, c.mo_code,c.org_code,str_group_created_date  from \n"
                + "(select  min(a.lb_qty) as ng_qty , a.mo_code,a.org_code,str_group_created_date  from temp_tpwp a\n"
                + "where (a.wp_rs = 0 and a.ng_judge_type != 2) or a.wp_rs = 2  \n"
                + "group by org_code,mo_code,lb_code,str_group_created_date ) c  group  by c.mo_code,c.org_code,str_group_created_date  \n"
                + "),\n"
                + "temp_inp as(\n"
                + "select sum(a.lb_qty) inp_qty, a.org_code,a.mo_code,str_group_created_date from temp_tpwp a \n"
                + "inner join temp_fwp f on f.org_code = a.org_code and f.mo_code=a.mo_code and a.mo_tpwp_id = f.mo_tpwp_id\n"
                + "where 1=1  and case when a.is_tf_lb is null or a.is_tf_lb=N'' then N'n' else a.is_tf_lb end = N'n'  \n"
                + "group by a.org_code,a.mo_code ,str_group_created_date\n"
                + "),\n"
                + "temp_rlb as(\n"
                + "select org_code,mo_code, lb_code, min(lb_qty)lb_qty, min(wp_rs)wp_rs,str_group_created_date \n"
                + "from temp_tpwp a \n"
                + "where a.is_tf_lb = N'n' and a.ng_judge_type != 2 \n"
                + "group by org_code,mo_code, lb_code,str_group_created_date\n"
                + "),\n"
                + "temp_fpy as(\n"
                + "select org_code,mo_code,sum(lb_qty)lb_qty,str_group_created_date from temp_rlb where wp_rs =1 group by org_code,mo_code,str_group_created_date\n"
                + "),\n"
                + "temp_qty as(\n"
                + "select distinct m.org_code,m.mo_code,m.str_group_created_date,\n"
                + "case when ng.ng_qty is null then 0 else ng.ng_qty end ng_qty,\n"
                + "case when ip.inp_qty is null then 0 else ip.inp_qty end inp_qty,\n"
                + "case when fp.lb_qty is null then 0 else fp.lb_qty end fpy_qty \n"
                + "from temp_tpwp m\n"
                + "left join temp_ng ng on ng.org_code=m.org_code and ng.mo_code=m.mo_code and ng.str_group_created_date=m.str_group_created_date\n"
                + "left join temp_inp ip on ip.org_code=m.org_code and ip.mo_code=m.mo_code and ip.str_group_created_date=m.str_group_created_date\n"
                + "left join temp_fpy fp on fp.org_code=m.org_code and fp.mo_code=m.mo_code and fp.str_group_created_date=m.str_group_created_date\n"
                + ")\n"
                + "select \n"
                + "cast(row_number ()over(order by 1) as varchar(128)) global_id,q.str_group_created_date,\n"
                + "q.ng_qty mes_ng_qty, \n"
                + "q.inp_qty mes_inp_qty, \n"
                + "q.fpy_qty mes_fpy_qty, \n"
                + "smt.t_qty_type ,smt.org_code ,smt.mo_code \n"
                + "from temp_qty q\n"
                + "left join bs_mo_smt smt on smt.org_code =q.org_code and smt.mo_code =q.mo_code \n"
                + "order by q.str_group_created_date asc\n");
    }


    /**
     * Fills the bind values the base query needs before the framework runs it.
     */
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        //限制单独查数据权限
        fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
        // This day-level pattern makes to_char bucket rows per calendar day; afterSelect parses
        // the keys back with the same yyyy-MM-dd pattern, so the two must change together.
        fixedParams.setObject("group_format", "yyyy-MM-dd");

        Collection<ConditionDto> yearDtos = selectParams.getConditionDto("year");
        Collection<ConditionDto> monthDtos = selectParams.getConditionDto("month");
        int year = 0;
        int month = 0;
        try {
            // These defaults stay in force when year or month is missing; a ParseException here
            // can only come from the literal pattern and is rethrown as a BusinessException.
            fixedParams.setObject("start", DateTimeUtils.parseDate("2021-8-1", "yyyy-MM-dd"));
            fixedParams.setObject("end", DateTimeUtils.parseDate("2021-8-31", "yyyy-MM-dd"));
        } catch (ParseException e) {
            logger.debug(e.getMessage(), e);
            throw new BusinessException(e.getMessage());
        }
        // Both conditions must be given; with only one, the defaults remain, and the lone
        // condition is still removed below.
        if (!yearDtos.isEmpty() && !monthDtos.isEmpty()) {
            // The condition value must be an Integer, and null becomes 0.
            year = CoreUtils.getAnyOne(yearDtos).getCondition().getValue() == null ? 0 : (Integer) CoreUtils.getAnyOne(yearDtos).getCondition().getValue();
            month = CoreUtils.getAnyOne(monthDtos).getCondition().getValue() == null ? 0 : (Integer) CoreUtils.getAnyOne(monthDtos).getCondition().getValue();
            fixedParams.setObject("start", BsUtils.getMonthStartDate(year, month));
            Date end = BsUtils.getMonthEndDate(year, month);
            //结束时间晚于服务器当前日期时，只查询到当天结束
            Date dateTime = masterDaoHelper.getServerDateTime();
            dateTime = CoreUtils.beginOfDate(dateTime);
            // For example, when the current month is queried on its 10th, the month end is later
            // than the 10th's midnight, so end becomes the end of the 10th; for a past month the
            // month end stands.
            fixedParams.setObject("end", end.compareTo(dateTime) > 0 ? CoreUtils.endOfDate(dateTime) : end);
        }

        // Once the year and month have been turned into start and end, these conditions are
        // removed from the select params, leaving only the other filters.
        if (!yearDtos.isEmpty()) {
            selectParams.remove(CoreUtils.getAnyOne(yearDtos).getGroup());
        }
        if (!monthDtos.isEmpty()) {
            selectParams.remove(CoreUtils.getAnyOne(monthDtos).getGroup());
        }
    }

    /**
     * Replaces the per-order rows with one aggregated row per day and adds zero rows for missing
     * days, so the table lists the dates from start to end in order.
     */
    @Override
    protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
        // Only the main list is reshaped; other select models keep the raw per-order rows.
        if (!"mainlist".equals(selectParams.getSelectModel())) {
            return;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime((Date) fixedParams.getObject("start"));
        int number = cal.get(Calendar.DAY_OF_MONTH);
        cal.setTime((Date) fixedParams.getObject("end"));
        // over is the end date's day of month; each padding loop uses it as its maximum number of
        // iterations.
        int over = cal.get(Calendar.DAY_OF_MONTH);
        cal.setTime(masterDaoHelper.getServerDateTime());
        int nowNumber = cal.get(Calendar.DAY_OF_MONTH);
        Map<String, List<DataRowImpl>> dsMoInfo = (Map) dataTable.stream().collect(Collectors.groupingBy(e -> e.getString("str_group_created_date")));
        // The yyyy-MM-dd keys sort in chronological order when compared as strings, and the
        // padding logic below depends on that order.
        List<String> sorted = dsMoInfo.keySet().stream().sorted().collect(Collectors.toList());
        // Sums the dosage of the order's main material lines with mn_src_type 2 that were created
        // on or after the order; org_code and mo_code are bound from each data row.
        String getDosage = "select sum(l.dosage) dosage \n"
                + "from bs_mn_mtrl l \n"
                + "left join bs_mo mo on mo.org_code =l.org_code and mo.mo_code =l.mn_code \n"
                + "where 1=1\n"
                + "and mo.org_code =:org_code and mo.mo_code =:mo_code \n"
                + "and l.is_main = N'y'  and l.mn_src_type = 2  \n"
                + "and l.created_date >= mo.created_date";
        // Counts the distinct non-null spl_point_loc values in the order's repair records inside
        // the row's start..end, which below is set to a single day.
        String getNgPointCut = "select count(distinct(mmlp.spl_point_loc)) as ng_point_cut \n"
                + "from mes_mo_lbwp_rp mmlp \n"
                + "inner join mes_mo_lbwp lbwp on lbwp.lbwp_id =mmlp .lbwp_id \n"
                + "where 1=1\n"
                + "and lbwp.created_date between :start and :end\n"
                + "and lbwp.org_code =:org_code and lbwp.mo_code =:mo_code \n"
                + "and mmlp.spl_point_loc is not null ";
        List<DataRowImpl> rsGroupData = new ArrayList<>();
        // num counts every row added, including padding rows, and then becomes the first global_id
        // number.
        long num = 0;
        // oldKey trails the last day emitted; starting one day before start lets the gap loop emit
        // start itself when it has no data.
        Date oldKey = DateTimeUtils.addDays((Date) fixedParams.getObject("start"), -1);
        // end is truncated to midnight so it can compare equal to day keys, which are parsed at
        // midnight.
        Date end = CoreUtils.beginOfDate((Date) fixedParams.getObject("end"));
        int sum = 0;
        // sum counts the keys processed so far, so the last key can trigger the trailing padding.
        for (String key : sorted) {
            sum++;
            Date dateToString = masterDaoHelper.getServerDateTime();
            try {
                dateToString = DateTimeUtils.parseDate(key, "yyyy-MM-dd");
            } catch (ParseException ex) {
                logger.debug(ex.getMessage(), ex);
                throw new BusinessException(ex.getMessage());
            }
            num++;
            List<DataRowImpl> dataRows = dsMoInfo.get(key);
            // dataRow holds the day's totals, starting from zero.
            DataRowImpl dataRow = new DataRowImpl();
            dataRow.setNumeric("dosages", BigDecimal.ZERO);
            dataRow.setNumeric("point_loc_bad_qty", BigDecimal.ZERO);
            dataRow.setNumeric("point_loc_fra_def", BigDecimal.ZERO);
            dataRow.setNumeric("mes_inp_qty", BigDecimal.ZERO);
            dataRow.setNumeric("mes_ng_qty", BigDecimal.ZERO);
            dataRow.setNumeric("fpy", BigDecimal.ZERO);
            // Adds zero rows for the days between oldKey and this key: with oldKey on the 2nd and
            // the key on the 5th, it adds the 3rd and the 4th, then stops when the next date
            // equals the key.
            for (int i = 0; i < over; i++) {
                Date date = DateTimeUtils.addDays(oldKey, 1);
                if (date.compareTo(dateToString) == 0) {
                    break;
                }
                DataRowImpl row6 = new DataRowImpl();
                row6.setNumeric("dosages", BigDecimal.ZERO);
                row6.setNumeric("point_loc_bad_qty", BigDecimal.ZERO);
                row6.setNumeric("point_loc_fra_def", BigDecimal.ZERO);
                row6.setNumeric("mes_inp_qty", BigDecimal.ZERO);
                row6.setNumeric("mes_ng_qty", BigDecimal.ZERO);
                row6.setNumeric("fpy", BigDecimal.ZERO);
                num++;
                row6.setString("evt_date", formathelper.formatDate(date));
                rsGroupData.add(row6);
                oldKey = date;
            }
            dataRow.setString("evt_date", key);
            // Each order row of the day adds its dosages, point count, input and ng to the day
            // totals; mes_fpy_qty is not summed.
            for (DataRow row7 : dataRows) {
                // The per-row start and end narrow the point query to this one day rather than the
                // whole window.
                row7.setObject("start", CoreUtils.beginOfDate(dateToString));
                row7.setObject("end", CoreUtils.endOfDate(dateToString));
                // Without t_qty_type no dosage query runs and dosages stay 0.
                if (row7.isNull("t_qty_type")) {
                    row7.setNumeric("dosages", BigDecimal.ZERO);
                    row7.setNumeric("point_loc_bad_qty", BigDecimal.ZERO);
                } else {
                    // dosages = input quantity × summed dosage; input 500 with dosage 6 gives
                    // 3000, and a null or zero dosage gives 0.
                    DataRow dosage = masterDaoHelper.selectOne(getDosage, row7);
                    if (dosage.isNull("dosage") || NumberUtils.equal(dosage.getNumeric("dosage"), BigDecimal.ZERO)) {
                        row7.setNumeric("dosages", BigDecimal.ZERO);
                    } else {
                        row7.setNumeric("dosages", NumberUtils.multiply(row7.getNumeric("mes_inp_qty"), dosage.getNumeric("dosage")));
                    }
                }
                // The point count runs for every row and overwrites any value set above.
                DataRow ngPointCut = masterDaoHelper.selectOne(getNgPointCut, row7);
                row7.setNumeric("point_loc_bad_qty", ngPointCut.getNumeric("ng_point_cut"));
                dataRow.setNumeric("dosages", NumberUtils.add(dataRow.getNumeric("dosages"), row7.getNumeric("dosages")));
                dataRow.setNumeric("point_loc_bad_qty", NumberUtils.add(dataRow.getNumeric("point_loc_bad_qty"), row7.getNumeric("point_loc_bad_qty")));
                dataRow.setNumeric("mes_inp_qty", NumberUtils.add(dataRow.getNumeric("mes_inp_qty"), row7.getNumeric("mes_inp_qty")));
                dataRow.setNumeric("mes_ng_qty", NumberUtils.add(dataRow.getNumeric("mes_ng_qty"), row7.getNumeric("mes_ng_qty")));
            }
            // A zero dosage total gives 0 instead of dividing by zero.
            if (NumberUtils.equal(dataRow.getNumeric("dosages"), BigDecimal.ZERO)) {
                dataRow.setNumeric("point_loc_fra_def", BigDecimal.ZERO);
            } else {
                // The rate is parts per million, rounded up to 2 decimals: 2 bad points over 3000
                // dosages gives 2,000,000 / 3000 = 666.67.
                BigDecimal ppm = NumberUtils.multiply(dataRow.getNumeric("point_loc_bad_qty"), 1000000);
                ppm = NumberUtils.divide(ppm, dataRow.getNumeric("dosages"), 2, RoundingMode.UP);
                dataRow.setNumeric("point_loc_fra_def", ppm);
            }
            // fpy is (input − ng) × 100 / input; a non-positive difference, including zero input,
            // gives 0.
            BigDecimal fpy = NumberUtils.subtract(dataRow.getNumeric("mes_inp_qty"), dataRow.getNumeric("mes_ng_qty"));
            if (NumberUtils.lessEqual(fpy, BigDecimal.ZERO)) {
                dataRow.setNumeric("fpy", BigDecimal.ZERO);
            } else {
                // With no defects the yield is exactly 100, so no division is needed.
                if (NumberUtils.equal(dataRow.getNumeric("mes_ng_qty"), BigDecimal.ZERO)) {
                    dataRow.setNumeric("fpy", BigDecimal.valueOf(100l));
                } else {
                    // The result is rounded down to 2 decimals: input 200 with ng 3 gives 197 ×
                    // 100 / 200 = 98.50.
                    fpy = NumberUtils.multiply(fpy, 100);
                    fpy = NumberUtils.divide(fpy, dataRow.getNumeric("mes_inp_qty"), 2, RoundingMode.DOWN);
                    dataRow.setNumeric("fpy", fpy);
                }
            }
            rsGroupData.add(dataRow);
            oldKey = dateToString;
            // After the last key, zero rows are added from the next day through end, unless the
            // last key already is end.
            if (sum == dsMoInfo.size() && end.compareTo(dateToString) != 0) {
                int i = 0;
                Date date = DateTimeUtils.addDays(dateToString, 1);
                // Date.compareTo returns 1 only when date is after end, so end itself is included.
                while (i < over && date.compareTo(end) != 1) {
                    DataRowImpl row7 = new DataRowImpl();
                    row7.setNumeric("dosages", BigDecimal.ZERO);
                    row7.setNumeric("point_loc_bad_qty", BigDecimal.ZERO);
                    row7.setNumeric("point_loc_fra_def", BigDecimal.ZERO);
                    row7.setNumeric("mes_inp_qty", BigDecimal.ZERO);
                    row7.setNumeric("mes_ng_qty", BigDecimal.ZERO);
                    row7.setNumeric("fpy", BigDecimal.ZERO);
                    num++;
                    row7.setString("evt_date", formathelper.formatDate(date));
                    rsGroupData.add(row7);
                    date = DateTimeUtils.addDays(date, 1);
                    i++;
                }
            }
        }
        // With no data at all, one zero row is added for each day from start through end, up to
        // over rows.
        if (dsMoInfo.isEmpty()) {
            int i = 0;
            Date date = (Date) fixedParams.getObject("start");
            while (i < over && date.compareTo(end) != 1) {
                DataRowImpl row = new DataRowImpl();
                row.setNumeric("dosages", BigDecimal.ZERO);
                row.setNumeric("point_loc_bad_qty", BigDecimal.ZERO);
                row.setNumeric("point_loc_fra_def", BigDecimal.ZERO);
                row.setNumeric("mes_inp_qty", BigDecimal.ZERO);
                row.setNumeric("mes_ng_qty", BigDecimal.ZERO);
                row.setNumeric("fpy", BigDecimal.ZERO);
                num++;
                row.setString("evt_date", formathelper.formatDate(date));
                rsGroupData.add(row);
                date = DateTimeUtils.addDays(date, 1);
                i++;
            }
        }
        // The global_id numbers continue upward from the final count in num, so each row gets a
        // distinct id.
        for (DataRow row : rsGroupData) {
            row.setString("global_id", num++ + "");
        }
        // The rows are replaced wholesale, and the total and page size are set to the row count so
        // the whole period comes back as a single page.
        dataTable.clearRows();
        dataTable.addRows(rsGroupData);
        dataTable.setTotalSize(dataTable.size());
        dataTable.setPageSize(dataTable.size());
    }
}
