/*
 * Builds an hourly SMT material loss report for production orders. The base SQL sums suck and loss
 * quantities from smt_mo_muinfo for each order, line, process, device, sub and position and for
 * each created hour, and joins in the names of the material, product, line, device, process and
 * org. For the "mainlist" select, afterSelect folds each group's hourly rows into one row. That
 * row holds totals, a per mille loss rate, one column per hour from the requested start to end
 * with gaps set to zero, and a nested day_list of hourly rates. The private helpers parse and
 * shift the "yyyy-MM-dd HH" indexdate strings that link the SQL output to those hour columns, and
 * a POST endpoint returns the first and last created date of one order.
 */
package com.renvevex.ims.smt.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Query model registered under smt/smtMoMttQuery, with the row reshaping done in afterSelect.
 */
@DataModel("smt/smtMoMttQuery")
public class SmtMoMttQueryModel extends QueryDataModel {

    public SmtMoMttQueryModel(){
        setModelCode("smt_mo_mtt_query");
        setTableName("smt_mo_muinfo");
        // The to_char format starts with a space, so every indexdate value carries a leading space
        // that later code trims before use as a key. global_id is a row_number cast to a string.
        // temp_loc keeps only is_main = 'y' locations to supply main_code, and the left joins keep
        // aggregated rows whose names have no match, leaving those names null.
        setBaseSelectSql("with temp_muinfo as(\n" +
                "select cast(row_number() over(order by max(1) asc) as varchar(128)) global_id,org_code,mo_code,wp_code,pl_code,dev_code,sub_code,pos_code,to_char(created_date,' yyyy-MM-dd hh24') indexdate,\n" +
                "sum(suck_qty) suck_qty_sun,\n" +
                "sum(loss_qty) loss_qty_sun \n" +
                "from smt_mo_muinfo  \n" +
                "where 1=1 \n" +
                "$[org_code =org_code]\n" +
                "$[mo_code =mo_code] \n" +
                "$[created_date =created_date] \n" +
                "$[dev_code=dev_code]\n" +
                "$[sub_code=sub_code]\n" +
                "$[pos_code=pos_code]\n" +
                "group by org_code,mo_code,wp_code,pl_code,dev_code,sub_code,pos_code,to_char(created_date,' yyyy-MM-dd hh24')\n" +
                "),\n" +
                "temp_loc as(\n" +
                "select org_code,mo_code,dev_code,sub_code,pos_code,main_code\n" +
                "from bs_mo_mtrlloc loc \n" +
                "where 1=1 \n" +
                "$[org_code =org_code]\n" +
                "$[mo_code =mo_code] \n" +
                "and loc.is_main ='y'\n" +
                ")\n" +
                "select tm.*,\n" +
                "mmt.mtrl_code main_code,mmt.mtrl_name main_name, \n" +
                "mmt.mtrl_desc main_desc ,\n" +
                "prod.mtrl_code prod_code,prod.mtrl_name prod_name,prod.mtrl_desc prod_desc,\n" +
                "pl.pl_name,dev.dev_name ,wp.wp_name ,\n" +
                "r.org_name \n" +
                "from temp_muinfo tm\n" +
                "left join bs_mo mo on mo.org_code =tm.org_code and mo.mo_code =tm.mo_code\n" +
                "left join temp_loc tloc on tm.org_code=tloc.org_code and tm.mo_code=tloc.mo_code and tm.dev_code=tloc.dev_code and tm.sub_code=tloc.sub_code and tm.pos_code=tloc.pos_code \n" +
                "left join bs_mtrl prod on prod.org_code =mo.org_code and prod.mtrl_code =mo.prod_code \n" +
                "left join bs_mtrl mmt on mmt.org_code =tm.org_code and mmt.mtrl_code =tloc.main_code \n" +
                "left join bs_pl pl on pl.org_code =tm.org_code and pl.pl_code =tm.pl_code \n" +
                "left join bs_dev dev on dev.org_code =tm.org_code and dev.dev_code =tm.dev_code\n" +
                "left join bs_wp wp on wp.org_code =tm.org_code and wp.wp_code=tm.wp_code\n" +
                "left join ims_org r on r.org_code =mo.org_code \n");
    }

    /**
     * Supplies the server time for the default window and runs the getCreatedDate query.
     */
    @Autowired
    protected MasterDaoHelper masterDaoHelper;

    @Override
    protected void beforeSelect(final SelectParams selectParams, final DataRow fixedParams) {
        // Applies a default sort by line, process, device, sub and position only when the caller
        // gave none.
        if(StringUtils.isEmpty(selectParams.getOrderBy())){
            selectParams.setOrderBy("pl_code,wp_code,dev_code,sub_code,pos_code desc");
        }
    }

    @Override
    protected void afterSelect(final SelectParams selectParams, final DataRow fixedParams, final DataTable dataTable) {
        // Only the mainlist select is reshaped; other select models return the SQL rows unchanged.
        if (!"mainlist".equals(selectParams.getSelectModel())) {
            return;
        }
        final Collection<ConditionDto> createdDate = selectParams.getConditionDto("created_date");
        int n = 0;
        // Without created_date conditions the window ends at the server time and starts at
        // BsUtils.afterDateOfHour applied to the server time with -1. The first condition value
        // replaces start and the second replaces end, and later values are ignored, so a single
        // condition changes only the start.
        Date start = BsUtils.afterDateOfHour(masterDaoHelper.getServerDateTime(), BigDecimal.valueOf(-1));
        Date end = masterDaoHelper.getServerDateTime();
        for (ConditionDto c : createdDate) {
            if (n == 0) {
                start = (Date) c.getCondition().getValue();
            } else if (n == 1) {
                end = (Date) c.getCondition().getValue();
                break;
            }
            n++;
        }

        // Uses the same layout as the trimmed SQL indexdate, so startRow and endRow can go through
        // getIndexDate and hourOf like the data rows.
        String sdf ="yyyy-MM-dd HH";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(sdf);
        DataRowImpl startRow = new DataRowImpl();
        startRow.setString("indexdate",simpleDateFormat.format(start));
        DataRowImpl endRow = new DataRowImpl();
        endRow.setString("indexdate",simpleDateFormat.format(end));
        List<DataRowImpl> dataRows = new ArrayList<>();
        // The key leaves out indexdate, so each group holds every hour of one order, line,
        // process, device, sub and position. It also leaves out org_code, so rows of different
        // orgs with the same codes fall into one group.
        Map<String, List<DataRowImpl>> group = (Map) dataTable.stream().collect(Collectors.groupingBy(e -> {
            return BsUtils.getKey(e, new String[]{"mo_code", "pl_code", "wp_code", "dev_code", "sub_code", "pos_code"});
        }));
        group.forEach((key,value) -> {
            DataRowImpl dayList = new DataRowImpl();
            // The descriptive fields come from the first row in grouping order, which is taken
            // before the group is sorted by hour.
            DataRow firstRow = group.get(key).get(0);
            DataRowImpl dataRow = new DataRowImpl();
            dataRow.setObject("global_id",firstRow.getObject("global_id"));
            dataRow.setObject("mo_code",firstRow.getObject("mo_code"));
            dataRow.setObject("prod_code",firstRow.getObject("prod_code"));
            dataRow.setObject("prod_name",firstRow.getObject("prod_name"));
            dataRow.setObject("prod_desc",firstRow.getObject("prod_desc"));
            dataRow.setObject("pl_code",firstRow.getObject("pl_code"));
            dataRow.setObject("pl_name",firstRow.getObject("pl_name"));
            dataRow.setObject("dev_code",firstRow.getObject("dev_code"));
            dataRow.setObject("dev_name",firstRow.getObject("dev_name"));
            dataRow.setObject("sub_code",firstRow.getObject("sub_code"));
            dataRow.setObject("pos_code",firstRow.getObject("pos_code"));
            dataRow.setObject("main_code",firstRow.getObject("main_code"));
            dataRow.setObject("main_name",firstRow.getObject("main_name"));
            dataRow.setObject("main_desc",firstRow.getObject("main_desc"));
            BigDecimal lossQtys = BigDecimal.ZERO;
            BigDecimal suckQtys = BigDecimal.ZERO;
            // Hours with a zero suck quantity are left out of both totals but still get an hourly
            // column below.
            for (int i = 0; i < group.get(key).size(); i++) {
                DataRow row = group.get(key).get(i);
                if(NumberUtils.notEqual(row.getNumeric("suck_qty_sun"),BigDecimal.ZERO)){
                    lossQtys = NumberUtils.add(lossQtys,row.getNumeric("loss_qty_sun"));
                    suckQtys = NumberUtils.add(suckQtys,row.getNumeric("suck_qty_sun"));
                }
            }
            dataRow.setObject("suck_qty_sun",suckQtys);
            dataRow.setObject("loss_qty_sun",lossQtys);

            // loss rate in per mille
            BigDecimal stdLossRate = BigDecimal.ZERO;
            // The rate is loss times 1000 over suck, truncated to two decimals; for example loss 7
            // and suck 3000 give 7000 / 3000 = 2.33. With zero suck it stays 0.
            if(NumberUtils.notEqual(suckQtys,BigDecimal.ZERO)) {
                stdLossRate = NumberUtils.multiply(lossQtys,1000);
                stdLossRate = NumberUtils.divide(stdLossRate,suckQtys,2,RoundingMode.DOWN);
            }
            dataRow.setObject("smt_sum_loss_rate",stdLossRate);

            dataRow.setObject("org_code",firstRow.getObject("org_code"));
            dataRow.setObject("org_name",firstRow.getObject("org_name"));

            // The indexdate strings have a fixed width and the same leading space, so string order
            // is time order. The fill steps below rely on get(0) being the earliest hour and the
            // last element the latest.
            Collections.sort(group.get(key), new Comparator<DataRowImpl>() {
                @Override
                public int compare(DataRowImpl o1, DataRowImpl o2) {
                    return o1.getString("indexdate").compareTo(o2.getString("indexdate"));
                }
            });

            // fill hours before the first record with zero
            int y = 0;
            // Adds zero columns from the start hour up to, but not including, the first record's
            // hour. For example, start 06 and first record 08 fill 06 and 07.
            while (hourOf(getIndexDate(startRow,y)).before(hourOf(group.get(key).get(0)))){
                dayList.setObject(Objects.requireNonNull(getIndexDate(startRow, y)).getString("indexdate").trim(), BigDecimal.ZERO);
                dataRow.setObject(Objects.requireNonNull(getIndexDate(startRow, y)).getString("indexdate").trim(),BigDecimal.ZERO);
                y++;
            }

            DataRow oldIndexDate = null;
            for (int i = 0; i < group.get(key).size(); i++) {
                DataRow indexDate;
                DataRow currentRow = group.get(key).get(i);
                // Each record's hour is remembered in oldIndexDate so the gap to the next record
                // can be filled.
                if ((indexDate = getIndexDate(currentRow, 0)) != null) {
                    if (oldIndexDate != null) {
                        // fill gaps between consecutive records with zero
                        for (int j = 0; j < 120
                                && !compareDate(oldIndexDate, currentRow, 0)
                                && !compareDate(oldIndexDate, currentRow, 1); oldIndexDate = getIndexDate(oldIndexDate, 1), j++) {
                            dayList.setObject(Objects.requireNonNull(getIndexDate(oldIndexDate, 1)).getString("indexdate").trim(), BigDecimal.ZERO);
                            dataRow.setObject(Objects.requireNonNull(getIndexDate(oldIndexDate, 1)).getString("indexdate").trim(), BigDecimal.ZERO);
                        }
                    }

                    // Same per mille rule as the total rate, applied to this hour alone.
                    BigDecimal mesLossRate = BigDecimal.ZERO;
                    if(NumberUtils.notEqual(currentRow.getNumeric("suck_qty_sun"),BigDecimal.ZERO)){
                        mesLossRate = NumberUtils.multiply(currentRow.getNumeric("loss_qty_sun"),1000);
                        mesLossRate = NumberUtils.divide(mesLossRate,currentRow.getNumeric("suck_qty_sun"),2,RoundingMode.DOWN);
                    }
                    // day_list holds the hourly loss rate, while the summary row holds the hourly
                    // raw loss quantity under the same hour key.
                    dayList.setObject(currentRow.getString("indexdate").trim(), mesLossRate);
                    dataRow.setObject(currentRow.getString("indexdate").trim(),currentRow.getNumeric("loss_qty_sun"));
                    oldIndexDate = indexDate;
                }
            }

            // fill hours after the last record up to the end with zero
            int x = 0;
            // Adds zero columns after the last record up to and including the end hour. For
            // example, last record 10 and end 12 fill 11 and 12, because x is incremented before
            // the key is written.
            while (hourOf(getIndexDate(group.get(key).get(group.get(key).size()-1), x)).before(hourOf(endRow))){
                x++;
                dayList.setObject(Objects.requireNonNull(getIndexDate(group.get(key).get(group.get(key).size() - 1), x)).getString("indexdate").trim(), BigDecimal.ZERO);
                dataRow.setObject(Objects.requireNonNull(getIndexDate(group.get(key).get(group.get(key).size() - 1), x)).getString("indexdate").trim(),BigDecimal.ZERO);
            }

            dataRow.setObject("day_list", dayList);
            dataRows.add(dataRow);
        });
        // Replaces the hourly SQL rows with one summary row per group.
        dataTable.clearRows();
        dataTable.addRows(dataRows);
    }
    /**
     * POST endpoint that takes org_code and mo_code in the body and returns one row with the
     * order's earliest and latest created_date.
     */
    @ResponseBody
    @RequestMapping(value = "/getCreatedDate", method = RequestMethod.POST)
    public DataRow getCreatedDate(@RequestBody final Params params) {
        // Cross joining two single-row aggregates always yields exactly one row. Both columns are
        // null when the order has no records.
        String getDate = "select min_created_date,max_created_date \n" +
                "from (select min(created_date) min_created_date from smt_mo_muinfo \n" +
                "where 1=1 \n" +
                "and org_code=:org_code and mo_code=:mo_code\n" +
                ") a , \n" +
                "(select max(created_date) max_created_date from smt_mo_muinfo \n" +
                "where 1=1 \n" +
                "and org_code=:org_code and mo_code=:mo_code\n" +
                ") b \n" ;
        return masterDaoHelper.selectOne(getDate, params);
    }

    /**
     * Tells whether the hour of dataRow1 shifted by num hours equals the hour of dataRow2. Both
     * hours are read from their indexdate strings, and num = 1 tests whether dataRow2 is the very
     * next hour.
     */
    private boolean compareDate(DataRow dataRow1, DataRow dataRow2,int num) {
        DataRow indexDate1 = getIndexDate(dataRow1,0);
        Calendar cal1 = Calendar.getInstance();
        cal1.setFirstDayOfWeek(Calendar.MONDAY);
        cal1.set(Calendar.YEAR, indexDate1.getInt("year"));
        cal1.set(Calendar.MONTH, indexDate1.getInt("month")-1);
        cal1.set(Calendar.DATE, indexDate1.getInt("day"));
        cal1.set(Calendar.HOUR_OF_DAY, indexDate1.getInt("hour"));
        cal1.set(Calendar.MINUTE, 0);
        cal1.set(Calendar.SECOND, 0);
        cal1.set(Calendar.MILLISECOND, 0);
        if (num != 0){
            cal1.add(Calendar.HOUR_OF_DAY,num);
        }
        Date time1 = cal1.getTime();
        DataRow indexDate2 = getIndexDate(dataRow2,0);
        // Reuses cal1 for the second time, so the millisecond field stays at the zero set above.
        cal1.set(Calendar.YEAR, indexDate2.getInt("year"));
        cal1.set(Calendar.MONTH, indexDate2.getInt("month")-1);
        cal1.set(Calendar.DATE, indexDate2.getInt("day"));
        cal1.set(Calendar.HOUR_OF_DAY, indexDate2.getInt("hour"));
        cal1.set(Calendar.MINUTE, 0);
        cal1.set(Calendar.SECOND, 0);
        Date time2 = cal1.getTime();
        int i = time1.compareTo(time2);
        return i ==0;
    }

    /**
     * Turns a row's indexdate into a Date at the top of that hour. clear() zeroes minutes, seconds
     * and milliseconds so that before() compares whole hours only.
     */
    private Date hourOf(DataRow dataRow) {
        DataRow indexDate = getIndexDate(dataRow,0);
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(indexDate.getInt("year"), indexDate.getInt("month")-1, indexDate.getInt("day"), indexDate.getInt("hour"), 0, 0);
        return cal.getTime();
    }

    /**
     * Parses a row's indexdate into year, month, day and hour fields plus a trimmed indexdate.
     * With a nonzero num the time is first shifted by num hours, and callers here read back only
     * the shifted indexdate string.
     */
    private DataRow getIndexDate(DataRow dataRow,int num) {
        DataRow row = new DataRowImpl();
        // Trimming first matters: with the SQL's leading space, splitting on a space would give
        // three parts and fail the length check.
        String[] split = dataRow.getString("indexdate").trim().split(" ");
        if (split.length == 2) {
            String[] ymd = split[0].split("-");
            if (ymd.length == 3) {
                if (num==0){
                    row.setInt("year",Integer.parseInt(ymd[0]));
                    row.setInt("month",Integer.parseInt(ymd[1]));
                    row.setInt("day",Integer.parseInt(ymd[2]));
                    row.setInt("hour",Integer.parseInt(split[1]));
                    row.setString("indexdate",dataRow.getString("indexdate").trim());
                }else {
                    Calendar cal1 = Calendar.getInstance();
                    cal1.setFirstDayOfWeek(Calendar.MONDAY);
                    cal1.set(Calendar.YEAR, Integer.parseInt(ymd[0]));
                    cal1.set(Calendar.MONTH, Integer.parseInt(ymd[1])-1);
                    cal1.set(Calendar.DATE, Integer.parseInt(ymd[2]));
                    cal1.set(Calendar.HOUR_OF_DAY, Integer.parseInt(split[1]));
                    cal1.set(Calendar.MINUTE, 0);
                    cal1.set(Calendar.SECOND, 0);
                    cal1.set(Calendar.MILLISECOND, 0);
                    // Calendar.add rolls over day, month and year, so hour 23 shifted by 1 gives
                    // hour 00 of the next day in the formatted string.
                    cal1.add(Calendar.HOUR_OF_DAY,num);
                    row.setInt("year",cal1.get(Calendar.YEAR));
                    row.setInt("month",cal1.get(Calendar.MONTH));
                    row.setInt("day",cal1.get(Calendar.DATE));
                    row.setInt("hour",cal1.get(Calendar.HOUR_OF_DAY));
                    String sdf ="yyyy-MM-dd HH";
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(sdf);
                    row.setString("indexdate",simpleDateFormat.format(cal1.getTime()).trim());
                }
                return row;
            }
        }
        // A value not in "yyyy-MM-dd HH" form yields a row with no fields.
        return row;
    }
}
