/*
 * Builds the data for a board showing one manufacturing order at one work process. getMoWpInfo
 * validates org_code, mo_code and wp_code and confirms the order has a route step for that
 * process. It then fills five keys of the result (mo_info, left_midd, lower_left, bott,
 * right_cent) by calling one section builder per key. Each builder runs native SQL through
 * masterDaoHelper, using params as the bind values, and reworks the rows in Java: rates are
 * divided and truncated, numbers are formatted by getNumber, and hourly series are padded so a
 * 12-hour chart has no gaps. getBottom writes start and end into the shared params, so anything
 * reading params after it sees those keys.
 */
package com.renvevex.ims.common.service.mes;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanCheckService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Inherits checkHelper, masterDaoHelper and messageHelper from BaseService; every query and
 * validation below goes through them.
 */
public class MesMoWpBoardService extends BaseService {

    @Autowired
    private BsService bsService;

    /**
     * Supplies the route-step lists that getHead uses to find the work processes before and after
     * wp_code.
     */
    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;

    /**
     * Returns the same result object it was given, filled with one entry per board section; any
     * failed check throws before the first section is written.
     */
    public DataRow getMoWpInfo(DataRow params, Params result) {
        // Every section builder reads these three keys from params, so they must be present before
        // any SQL runs.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code"}, 3L);

        checkHelper.checkData("ims_org", params, 1L);
        checkHelper.checkData("bs_mo", params, 1L);
        checkHelper.checkData("bs_wp", params, 1L);

        // Stops the request with a BusinessException when the order has no bs_mo_tpwp row for this
        // work process, before any section is built.
        checkDateRow(params);

        getHead(params, result);

        getBsMoProgWp(params, result);

        getLeftDw(params, result);

        // getBottom puts start and end into params, so getRight, which runs next, receives params
        // with those extra keys; its own time windows use a separate checkParams row.
        getBottom(params, result);

        getRight(params, result);

        return result;
    }

    /**
     * Builds right_cent from four parts: the top five defect items (defe_proj), the top five
     * defect points (defe_point), a 12-bucket trend of failed quantity (qual_tren), and an hourly
     * table of yield figures (cent).
     */
    private void getRight(DataRow params, Params result) {
        DataRow obj = DataRowImpl.create();

        // Each label is counted once per defect item through lbng_cn = 1, so ng_qty is a count of
        // distinct labels, not of defect records. Items are ranked by that count per order, and
        // only ranks 1 to 5 are kept. A null or empty item name is shown as '-'.
        String getNgItemName = "with temp_lbng as (\n" +
                "\tselect b.mo_code,b.lb_code,a.ng_item_code,c.ng_item_name,row_number() over(partition by b.mo_code,b.lb_code,a.ng_item_code order by a.ng_item_code) lbng_cn\n" +
                "\tfrom mes_mo_lbwp_rp a\n" +
                "\tinner join mes_mo_lbwp b on b.lbwp_id=a.lbwp_id\n" +
                "\tleft join bs_ng_item c on c.org_code=b.org_code and c.ng_item_code=a.ng_item_code\n" +
                "\twhere  b.org_code=:org_code and b.mo_code=:mo_code\n" +
                ")\n" +
                "select cast(row_number() over(order by 1 asc) as varchar(128)) global_id,x.mo_code,x.ng_item_code,x.ng_qty,(case when x.ng_item_name is null or x.ng_item_name='' then N'-' else x.ng_item_name end) as ng_item_name\n" +
                "from (\n" +
                "\tselect t.mo_code,t.ng_item_code,t.ng_item_name,t.ng_qty,row_number() over(partition by t.mo_code order by t.ng_qty desc) rn\n" +
                "\tfrom (\n" +
                "\t\tselect a.mo_code,a.ng_item_code,a.ng_item_name,count(1) ng_qty\n" +
                "\t\tfrom temp_lbng a\n" +
                "\t\twhere  a.lbng_cn=1\n" +
                "\t\tgroup by a.mo_code,a.ng_item_code,a.ng_item_name\n" +
                "\t) t\n" +
                ") x\n" +
                "where x.rn<=5";

        DataTable ngItemName = masterDaoHelper.select(getNgItemName, params);
        obj.setObject("defe_proj", ngItemName);

        // Same ranking as the defect items, but keyed on spl_point_loc alone; a null or empty
        // location collapses into the single '-' group.
        String getSplPointLoc = "with temp_lbpng as (\n" +
                "\tselect b.mo_code,b.lb_code,a.spl_point_loc,row_number() over(partition by b.mo_code,b.lb_code,a.spl_point_loc order by a.spl_point_loc) lbng_cn\n" +
                "\tfrom mes_mo_lbwp_rp a\n" +
                "\tinner join mes_mo_lbwp b on b.lbwp_id=a.lbwp_id\n" +
                "\twhere  b.org_code=:org_code and b.mo_code=:mo_code\n" +
                ")\n" +
                "select cast(row_number() over(order by 1 asc) as varchar(128)) global_id,x.mo_code,(case when x.spl_point_loc is null or x.spl_point_loc='' then N'-' else x.spl_point_loc end) as spl_point_loc,x.ng_qty\n" +
                "from (\n" +
                "\tselect t.mo_code,t.spl_point_loc,t.ng_qty,row_number() over(partition by t.mo_code order by t.ng_qty desc) rn\n" +
                "\tfrom (\n" +
                "\t\tselect a.mo_code,a.spl_point_loc,count(1) ng_qty\n" +
                "\t\tfrom temp_lbpng a\n" +
                "\t\twhere  a.lbng_cn=1\n" +
                "\t\tgroup by a.mo_code,a.spl_point_loc\n" +
                "\t) t\n" +
                ") x\n" +
                "where x.rn<=5";

        DataTable splPointLoc = masterDaoHelper.select(getSplPointLoc, params);

        obj.setObject("defe_point", splPointLoc);

        // 品质趋势
        DataRow checkParams = DataRowImpl.create();

        // If t1 is 15:00, the loop sets t2 to t13 to 14:00 down to 03:00, and timeKey '1' to '12'
        // hold the same instants. Bucket i therefore covers the hour starting at timeKey i and is
        // labelled by that start.
        Date t1 = BsUtils.roundUpHour(masterDaoHelper.getServerDateTime());
        DataRow timeKey = DataRowImpl.create();
        checkParams.setDate("t1", t1);
        int num = 1;
        int i;

        // num starts at 1 and is incremented before use, so the first pass writes t2 as t1 minus
        // one hour.
        for (i = 1; i < 13; i++) {

            num++;
            checkParams.setDate("t" + num, BsUtils.afterDateOfHour(t1, BigDecimal.valueOf(-i)));

            timeKey.setDate(i + "", BsUtils.afterDateOfHour(t1, BigDecimal.valueOf(-i)));
        }

        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("mo_code", params.getString("mo_code"));
        checkParams.setString("wp_code", params.getString("wp_code"));

        // Sums lb_qty per bucket for this order's records whose route step belongs to wp_code,
        // with wp_rs 0 or 2 and wp_flow_stat 1, and is_tf_lb treated as 'n' when null or empty.
        // The bucket is chosen from lbwp_pedate while the window filter uses created_date, so a
        // row whose lbwp_pedate lies outside all twelve ranges gets a null time_key.
        String getDsLbwp = "select aa.mo_code,aa.time_key,sum(aa.lb_qty) ng_qtys from\n" +
                "(\n" +
                "select a.mo_code,\n" +
                "case \n" +
                "when a.lbwp_pedate>=:t2 and a.lbwp_pedate<:t1 then 1 \n" +
                "when a.lbwp_pedate>=:t3 and a.lbwp_pedate<:t2 then 2 \n" +
                "when a.lbwp_pedate>=:t4 and a.lbwp_pedate<:t3 then 3 \n" +
                "when a.lbwp_pedate>=:t5 and a.lbwp_pedate<:t4 then 4 \n" +
                "when a.lbwp_pedate>=:t6 and a.lbwp_pedate<:t5 then 5 \n" +
                "when a.lbwp_pedate>=:t7 and a.lbwp_pedate<:t6 then 6 \n" +
                "when a.lbwp_pedate>=:t8 and a.lbwp_pedate<:t7 then 7 \n" +
                "when a.lbwp_pedate>=:t9 and a.lbwp_pedate<:t8 then 8 \n" +
                "when a.lbwp_pedate>=:t10 and a.lbwp_pedate<:t9 then 9 \n" +
                "when a.lbwp_pedate>=:t11 and a.lbwp_pedate<:t10 then 10 \n" +
                "when a.lbwp_pedate>=:t12 and a.lbwp_pedate<:t11 then 11 \n" +
                "when a.lbwp_pedate>=:t13 and a.lbwp_pedate<:t12 then 12 \n" +
                "end as time_key,\n" +
                "a.lb_qty\n" +
                "from mes_mo_lbwp a \n" +
                "where a.wp_rs in(0,2)\n" +
                "and a.wp_flow_stat =1\n" +
                "and a.org_code=:org_code and a.mo_code=:mo_code\n" +
                "and a.created_date>=:t13 and a.created_date<=:t1\n" +
                "and  case when a.is_tf_lb is null or a.is_tf_lb=N'' then N'n' else a.is_tf_lb end =N'n' \n" +
                "and exists (select 1 from bs_mo_tpwp tp where tp.mo_tpwp_id =a.mo_tpwp_id and tp.wp_code =:wp_code)\n" +
                ") aa\n" +
                "group by aa.mo_code,aa.time_key \n";

        DataTable dsLbwp = masterDaoHelper.select(getDsLbwp, checkParams);

        DataTable dtTable = new DataTable();

        Boolean judge = false;

        // Walks the buckets newest first (i = 1 is the hour just before t1) and emits one row per
        // bucket.
        for (i = 1; i < 13; i++) {

            Boolean hasLbwp = false;

            DataRowImpl timeRow = new DataRowImpl();

            // The query groups by mo_code and time_key for a single mo_code, so at most one row
            // carries each key.
            for (DataRow lbwpRow : dsLbwp.getRows()) {

                if (i == (lbwpRow.getInt("time_key"))) {

                    if (dtTable.isEmpty()) {

                        timeRow.setString("time_str", getHour(timeKey.getDate("" + i)));
                        timeRow.setNumeric("ng_qtys", lbwpRow.getNumeric("ng_qtys"));

                        dtTable.add(timeRow);

                        hasLbwp = true;
                    } else {

                        // Counts rows already in dtTable with this bucket's hour label; twelve
                        // consecutive hours give twelve distinct labels.
                        int a = 0;

                        for (DataRow tableRow : dtTable.getRows()) {


                            if (tableRow.getString("time_str").equals(getHour(timeKey.getDate("" + i)))) {
                                a += 1;
                                break;
                            }
                        }

                        if (a == 0) {

                            timeRow.setString("time_str", getHour(timeKey.getDate("" + i)));
                            timeRow.setNumeric("ng_qtys", lbwpRow.getNumeric("ng_qtys"));

                        }

                        dtTable.add(timeRow);

                        hasLbwp = true;

                        break;
                    }
                }
            }

            // A bucket with no query row still gets a row with ng_qtys 0, so the chart always has
            // an entry per hour.
            if (!hasLbwp) {

                timeRow.setString("time_str", getHour(timeKey.getDate("" + i)));
                timeRow.setNumeric("ng_qtys", BigDecimal.ZERO);

                dtTable.add(timeRow);
            }
        }

        // global_id is assigned here in build order, newest bucket at 0, before the rows are
        // re-sorted.
        for (i = 0; i < dtTable.size(); i++) {

            DataRow tableRow = dtTable.get(i);

            tableRow.setString("global_id", "" + i);
            tableRow.setInt("num_sorted", i);
        }

        // Sorting num_sorted in descending order puts bucket 12 first, so qual_tren reads oldest
        // to newest while global_id runs 11 down to 0.
        List<DataRowImpl> datas = dtTable.stream()
                .sorted(Comparator.comparing(j -> j.getInt("num_sorted"), Comparator.reverseOrder()))
                .collect(Collectors.toList());

        dtTable.clearRows();
        dtTable.addRows(datas);

        obj.setObject("qual_tren", dtTable);

        // temp_lbwp takes this work process's label records in the window and numbers each label's
        // records by created_date, so rn = 1 is the label's first record. It filters by org_code
        // and wp_code but not mo_code, so grouping yields one row per order, route step and hour.
        // temp_wp_judge keeps first records with result 0 or 2 that are later followed by a pass
        // with ng_judge_type 2 on a step whose pre_mo_tpwp_id points back here and whose
        // is_ngdeal_wp is 'y'. Those quantities move from wp_ngqty to pass_qty and into
        // mes_judge_mis_qty.
        String getDsMoProd = "with temp_lbwp as (\n" +
                "select a.org_code ,a.mo_code ,a.mo_tpwp_id ,a.created_date ,a.wp_rs ,a.lb_qty,a.lb_code,a.lbwp_id,\n" +
                "row_number() over(partition by lb_code order by a.created_date ) rn\n" +
                "from mes_mo_lbwp a\n" +
                "where 1=1 \n" +
                "and a.org_code=:org_code and a.wp_code =:wp_code\n" +
                "and a.created_date>=:start and a.created_date<=:end \n" +
                "and a.wp_rs !=99\n" +
                "and a.wp_flow_stat =1 \n" +
                "and a.is_lbwp_copy !=N'y' \n" +
                "and not exists(select 1 from mes_mo_lbcl_dt d where d.lbwp_id = a.lbwp_id and a.wp_rs=1 ) \n" +
                "and case when a.is_tf_lb is null or a.is_tf_lb=N'' then N'n' else a.is_tf_lb end =N'n' \n" +
                "),\n" +
                "temp_wp_judge as (\n" +
                "select t.*,row_number() over(partition by lp.lb_code order by lp.created_date ) lp_rn\n" +
                "from temp_lbwp t\n" +
                "inner join mes_mo_lbwp lp on lp.org_code =t.org_code and lp.mo_code =t.mo_code and lp.lb_code=t.lb_code and lp.pre_mo_tpwp_id=t.mo_tpwp_id \n" +
                "inner join bs_mo_tpwp tp on tp.mo_tpwp_id =lp.mo_tpwp_id and tp.mo_code=lp.mo_code and tp.is_ngdeal_wp =N'y'\n" +
                "where t.rn=1 and t.wp_rs in (0,2) and lp.created_date > t.created_date and lp.created_date <:date1 and lp.wp_rs =1 and lp.ng_judge_type =2 \n" +
                "),\n" +
                "temp_mo_qty as(\n" +
                "select a.org_code ,a.mo_code,a.mo_tpwp_id ,\n" +
                "to_char(a.created_date,'yyyy-mm-dd HH24') hh_created_date_str,\n" +
                "sum(case when a.wp_rs in (0,2) and tj.lb_qty is null then a.lb_qty else 0 end) wp_ngqty, \n" +
                "sum(case when a.wp_rs =1 or tj.lb_qty is not null then a.lb_qty else 0 end) pass_qty,  \n" +
                "sum(case when a.rn =1 then a.lb_qty else 0 end) rea_cy, \n" +
                "sum(case when a.rn =1 and a.wp_rs =1 then a.lb_qty else 0 end) wp_fpsqty, \n" +
                "sum(tj.lb_qty) mes_judge_mis_qty,\n" +
                "sum(case when a.rn =1 then a.lb_qty else 0 end ) wp_tqty \n" +
                "from temp_lbwp a \n" +
                "left join temp_wp_judge tj on tj.lbwp_id=a.lbwp_id and tj.lp_rn = 1\n" +
                "where 1=1 \n" +
                "group by  a.org_code ,a.mo_code,a.mo_tpwp_id,to_char(a.created_date,'yyyy-mm-dd HH24')\n" +
                ")\n" +
                "select t.*,mo.prod_code ,prod.mtrl_name prod_name,prod.mtrl_desc prod_desc, \n" +
                "(select max(swp.std_cy ) from bs_mo_sched_wp swp where swp.mo_tpwp_id=t.mo_tpwp_id ) std_cy \n" +
                "from temp_mo_qty t\n" +
                "left join bs_mo mo on mo.org_code =t.org_code and mo.mo_code=t.mo_code\n" +
                "left join bs_mtrl prod on prod.org_code =mo.org_code and prod.mtrl_code =mo.prod_code \n";

        // start is the beginning of the hour eleven hours back, and end is one second before the
        // next hour. A server time of 14:20 gives 03:00:00 to 14:59:59, twelve whole hours
        // including the current one.
        Date serverDateTime = masterDaoHelper.getServerDateTime();
        Date start = BsUtils.afterDateOfHour(BsUtils.beginOfHour(serverDateTime), BigDecimal.valueOf(-11));
        Date end = DateTimeUtils.addSeconds(BsUtils.afterDateOfHour(BsUtils.beginOfHour(serverDateTime), BigDecimal.ONE), -1);

        // checkParams is reused, so it is cleared first to drop t1 to t13 from the trend query.
        checkParams.clear();
        checkParams.setDate("start", start);
        checkParams.setDate("end", end);
        // date1 is one day after the server time; only a later judgement created before then can
        // move a failure into the passed quantities.
        checkParams.setDate("date1", DateUtils.addDays(serverDateTime, 1));
        checkParams.setString("mo_code", params.getString("mo_code"));
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("wp_code", params.getString("wp_code"));

        DataTable dsMoProd = masterDaoHelper.select(getDsMoProd, checkParams);


        for (DataRow prodRow : dsMoProd.getRows()) {

            boolean stdMissing = false;
            boolean reaMissing = false;

            // reach_rate is rea_cy × 100 / std_cy, truncated to two decimals. For example, rea_cy
            // 45 and std_cy 60 give 4500 / 60 = 75.00. A null or zero std_cy yields 100 and marks
            // the standard as missing.
            BigDecimal reachRate = NumberUtils.multiply(prodRow.getNumeric("rea_cy"), 100);

            if (prodRow.isNotNull("std_cy") && NumberUtils.notEqual(prodRow.getNumeric("std_cy"), 0)) {
                reachRate = NumberUtils.divide(reachRate, prodRow.getNumeric("std_cy"), 2, RoundingMode.DOWN);
            } else {
                reachRate = BigDecimal.valueOf(100);
                stdMissing = true;
            }

            // tlpd is wp_ngqty × 100 / rea_cy, truncated. For example, 3 failures out of 45 give
            // 300 / 45 = 6.66. A null or zero rea_cy yields 100 and marks it missing.
            BigDecimal aql = NumberUtils.multiply(prodRow.getNumeric("wp_ngqty"), 100);

            if (prodRow.isNotNull("rea_cy") && NumberUtils.notEqual(prodRow.getNumeric("rea_cy"), 0)) {
                aql = NumberUtils.divide(aql, prodRow.getNumeric("rea_cy"), 2, RoundingMode.DOWN);
            } else {
                aql = BigDecimal.valueOf(100);
                reaMissing = true;
            }

            // When both denominators are missing, both rates are reported as 0 rather than 100.
            if (stdMissing && reaMissing) {
                reachRate = BigDecimal.ZERO;
                aql = BigDecimal.ZERO;
            }

            prodRow.setNumeric("reach_rate", reachRate);
            prodRow.setNumeric("tlpd", aql);

            // With no overturned quantity, fpy is wp_fpsqty × 100 / wp_tqty, and a zero wp_tqty
            // divides by 1 instead.
            BigDecimal fpy = BigDecimal.ZERO;

            if (prodRow.isNull("mes_judge_mis_qty") || NumberUtils.equal(prodRow.getNumeric("mes_judge_mis_qty"), 0)) {
                fpy = NumberUtils.multiply(prodRow.getNumeric("wp_fpsqty"), 100);
                fpy = NumberUtils.divide(fpy, NumberUtils.equal(prodRow.getNumeric("wp_tqty"), 0) ? BigDecimal.ONE : prodRow.getNumeric("wp_tqty"), 2, RoundingMode.DOWN);

            } else {

                // Overturned quantity is added to both numerator and denominator. For example,
                // wp_fpsqty 40, wp_tqty 45 and mes_judge_mis_qty 2 give 4200 / 47 = 89.36 after
                // truncation.
                fpy = NumberUtils.add(prodRow.getNumeric("wp_fpsqty"), prodRow.getNumeric("mes_judge_mis_qty"));
                fpy = NumberUtils.multiply(fpy, 100);

                BigDecimal wpTqty = NumberUtils.add(prodRow.getNumeric("wp_tqty"), prodRow.getNumeric("mes_judge_mis_qty"));

                fpy = NumberUtils.divide(fpy, NumberUtils.equal(wpTqty, 0) ? BigDecimal.ONE : wpTqty, 2, RoundingMode.DOWN);
            }

            prodRow.setNumeric("fpy", fpy);
        }

        // One slot per hour from start; seq runs 1 to 12 and bs_time_interval reads like
        // '3:00~4:00'.
        DataTable dsDate = new DataTable();

        for (i = 0; i < 12; i++) {

            DataRowImpl dateRow = new DataRowImpl();

            dateRow.setInt("seq", i + 1);
            dateRow.setString("bs_time_interval", getHour(BsUtils.afterDateOfHour(start, BigDecimal.valueOf(i)))
                    + "~" + getHour(BsUtils.afterDateOfHour(start, BigDecimal.valueOf(i + 1))));

            dateRow.setDate("start_date", BsUtils.afterDateOfHour(start, BigDecimal.valueOf(i)));

            dateRow.setDate("end_date", DateTimeUtils.addSeconds(BsUtils.afterDateOfHour(BsUtils.beginOfHour(start),
                    BigDecimal.valueOf(i + 1)), -1));

            // The 'yyyy-MM-dd HH' format matches the SQL to_char pattern 'yyyy-mm-dd HH24' (both
            // 24-hour, two digits), and this string is the only key joining slots to query rows.
            dateRow.setString("format", CoreUtils.formatDate(BsUtils.afterDateOfHour(start, BigDecimal.valueOf(i)), "yyyy-MM-dd HH"));

            dsDate.add(dateRow);

        }

        // Pairs each hour slot with every query row of the same hour, so one slot can yield
        // several result rows, one per order and route step.
        DataTable dsResult = new DataTable();

        for (DataRow dateRow : dsDate.getRows()) {

            judge = false;

            for (DataRow moProdRow : dsMoProd.getRows()) {

                if (dateRow.getString("format").equals(moProdRow.getString("hh_created_date_str"))) {

                    DataRowImpl resultRow = new DataRowImpl();

                    resultRow.addAll(dateRow);
                    resultRow.addAll(moProdRow);

                    dsResult.add(resultRow);

                    judge = true;
                }
            }

            // An hour with no production still gets a row, with zero quantities and rates and null
            // order and product fields.
            if (!judge) {

                DataRowImpl resultRow = new DataRowImpl();

                resultRow.addAll(dateRow);
                resultRow.setObject("org_code", null);
                resultRow.setObject("mo_code", null);
                resultRow.setObject("hh_created_date_str", null);
                resultRow.setObject("wp_ngqty", 0);
                resultRow.setObject("rea_cy", 0);
                resultRow.setObject("wp_fpsqty", 0);
                resultRow.setObject("mes_judge_mis_qty", null);
                resultRow.setObject("pass_qty", 0);
                resultRow.setObject("prod_code", null);
                resultRow.setObject("prod_name", null);
                resultRow.setObject("prod_desc", null);
                resultRow.setObject("std_cy", null);
                resultRow.setNumeric("reach_rate", BigDecimal.ZERO);
                resultRow.setNumeric("tlpd", BigDecimal.ZERO);
                resultRow.setNumeric("fpy", BigDecimal.ZERO);

                dsResult.add(resultRow);

            }
        }

        // Reformats the numeric fields to plain strings truncated to two decimals through
        // getNumber, replacing the numeric values in each row.
        for (i = 0; i < dsResult.size(); i++) {

            DataRow resultRow = dsResult.get(i);

            resultRow.setObject("global_id", i + "");

            resultRow.setObject("std_cy", getNumber(resultRow.getNumeric("std_cy"), 2));

            resultRow.setObject("rea_cy", getNumber(resultRow.getNumeric("rea_cy"), 2));
            resultRow.setObject("reach_rate", getNumber(resultRow.getNumeric("reach_rate"), 2));
            resultRow.setObject("pass_qty", getNumber(resultRow.getNumeric("pass_qty"), 2));
            resultRow.setObject("wp_ngqty", getNumber(resultRow.getNumeric("wp_ngqty"), 2));
            resultRow.setObject("tlpd", getNumber(resultRow.getNumeric("tlpd"), 2));
            resultRow.setObject("fpy", getNumber(resultRow.getNumeric("fpy"), 2));

            resultRow.setInt("num_sorted", i);
        }

        // dsResult was built oldest hour first, so this descending sort puts the newest hour at
        // the top, the reverse of qual_tren's order.
        datas = dsResult.stream()
                .sorted(Comparator.comparing(j -> j.getInt("num_sorted"), Comparator.reverseOrder()))
                .collect(Collectors.toList());

        dsResult.clearRows();
        dsResult.addRows(datas);

        obj.setObject("cent", dsResult);

        result.setObject("right_cent", obj);

    }

    /**
     * Builds bott: exception totals, the unhandled and handled exception lists for the order, and
     * exce_tren, a count of exceptions per hour over twelve hours with every hour present.
     */
    private void getBottom(DataRow params, Params result) {
        DataRow obj = DataRowImpl.create();

        // exce_qty counts exception rows with a non-null exce_hand_inc; deal_qty counts rows whose
        // exce_hand_stat is neither null nor 0. The left join keeps one row for an order with no
        // exceptions.
        String getExce = "select a.org_code,a.mo_code,\n" +
                "sum(case when b.exce_hand_inc is null then 0 else 1 end) as exce_qty,\n" +
                "sum(case when b.exce_hand_stat is null or b.exce_hand_stat=0 then 0 else 1 end) as deal_qty\n" +
                "from bs_mo a\n" +
                "left join bs_exce_handle b on b.org_code=a.org_code and b.doc_code=a.mo_code\n" +
                "where \n" +
                "a.org_code=:org_code and a.mo_code=:mo_code\n" +
                "group by a.org_code,a.mo_code\n";

        DataRow bsExce = masterDaoHelper.selectOne(getExce, params);

        // Zeros are set first so the keys exist even when the order row is not found.
        obj.setNumeric("exce_qty", BigDecimal.ZERO);
        obj.setNumeric("deal_qty", BigDecimal.ZERO);

        if (bsExce != null) {
            obj.setNumeric("exce_qty", bsExce.getNumeric("exce_qty"));
            obj.setNumeric("deal_qty", bsExce.getNumeric("deal_qty"));
        }

        // Unhandled exceptions (exce_hand_stat = 0), oldest first; exce_code is rendered as code
        // followed by the name in full-width parentheses.
        String getNoHand = "select cast(row_number() over(order by 1 asc) as varchar(128)) global_id,b.exce_info,b.wp_code,d.wp_name,b.created_date,e.user_name created_by,\n" +
                "c.exce_code||'（'||c.exce_name||'）' as exce_code,\n" +
                "0 as exce_hand_stat\n" +
                "from bs_mo a\n" +
                "inner join bs_exce_handle b on b.org_code=a.org_code and b.doc_code=a.mo_code\n" +
                "left join bs_exce c on c.org_code=b.org_code and c.exce_code=b.exce_code\n" +
                "left join bs_wp d on d.org_code=b.org_code and d.wp_code=b.wp_code\n" +
                "left join ims_user e on e.user_code=b.created_by\n" +
                "where 1=1\n" +
                "and b.exce_hand_stat=0\n" +
                "and a.org_code=:org_code and a.mo_code=:mo_code\n" +
                "order by b.created_date asc\n";
        DataTable noHand = masterDaoHelper.select(getNoHand, params);

        obj.setObject("unprocessd", noHand);

        // Handled exceptions (any exce_hand_stat other than 0), ordered by completion date with
        // the newest first.
        String getYesHand = "select cast(row_number() over(order by 1 asc) as varchar(128)) global_id,b.exce_info,b.wp_code,d.wp_name,b.created_date,e.user_name created_by,\n" +
                "b.exce_hand_cause,b.exce_hand_method,b.exce_hand_cmp_date,f.user_name as exce_hand_user_name,\n" +
                "c.exce_code||'（'||c.exce_name||'）' as exce_code,\n" +
                "b.exce_hand_stat \n" +
                "from bs_mo a\n" +
                "inner join bs_exce_handle b on b.org_code=a.org_code and b.doc_code=a.mo_code\n" +
                "left join bs_exce c on c.org_code=b.org_code and c.exce_code=b.exce_code\n" +
                "left join bs_wp d on d.org_code=b.org_code and d.wp_code=b.wp_code\n" +
                "left join ims_user e on e.user_code=b.created_by\n" +
                "left join ims_user f on f.user_code=b.exce_hand_user\n" +
                "where 1=1\n" +
                "and b.exce_hand_stat<>0\n" +
                "and a.org_code=:org_code and a.mo_code=:mo_code\n" +
                "order by b.exce_hand_cmp_date desc";

        DataTable yesHand = masterDaoHelper.select(getYesHand, params);

        obj.setObject("handled", yesHand);


        // Counts only the exceptions recorded on this work process, grouped by hour, with hour_str
        // holding the hour of day in two digits.
        String getBsExceHandle = "select count(1) exce_count,\n" +
                "to_char(b.created_date,'yyyy-mm-dd HH24') hh_created_date_str,\n" +
                "to_char(b.created_date,'HH24') hour_str\n" +
                "from bs_exce_handle b\n" +
                "where 1=1\n" +
                " and b.org_code=:org_code and b.doc_code =:mo_code and b.wp_code =:wp_code\n" +
                " and b.created_date>=:start and b.created_date<=:end \n" +
                " group by to_char(b.created_date,'yyyy-mm-dd HH24'), to_char(b.created_date,'HH24')\n" +
                "order by hh_created_date_str\n";
        Date dateTime = masterDaoHelper.getServerDateTime();
        // The window opens at the start of the hour eleven hours back and ends with
        // BsUtils.endOfHour of the current time. A server time of 14:20 covers the 03 through 14
        // hours.
        Date start = BsUtils.beginOfHour(BsUtils.afterDateOfHour(dateTime, BigDecimal.valueOf(-11)));
        // These keys are written into the caller's params, not a copy, so they remain there after
        // this method returns.
        params.setObject("start", start);
        Date end = BsUtils.endOfHour(dateTime);
        params.setObject("end", end);

        DataTable bsExceHandle = masterDaoHelper.select(getBsExceHandle, params);

        int globalId = 0;

        // With no exceptions in the window, twelve zero rows are produced, one per hour from
        // start.
        if (bsExceHandle.isEmpty()) {

            for (int i = 0; i < 12; i++) {

                DataRowImpl hourRow = new DataRowImpl();

                hourRow.setObject("global_id", globalId++ + "");

                hourRow.setObject("hh_created_date_str", DateTimeUtils.format(BsUtils.afterDateOfHour(start, BigDecimal.valueOf(i)), "yyyy-MM-dd HH"));
                hourRow.setObject("hour_str", getHour(BsUtils.afterDateOfHour(start, BigDecimal.valueOf(i))));

                hourRow.setObject("exce_count", BigDecimal.ZERO);

                bsExceHandle.add(hourRow);
            }

            obj.setObject("exce_tren", bsExceHandle);

        } else {

            DataRow oldRow = null;

            // Rows arrive sorted by hour string; table receives leading fill, each real hour, the
            // gaps between hours and trailing fill, in chart order. globalId increases across all
            // of them.
            DataTable table = new DataTable();

            for (int i = 0; i < bsExceHandle.size(); i++) {

                DataRow exceRow = bsExceHandle.get(i);

                DataRowImpl newRow = new DataRowImpl();

                Date hhCreatedDateStr = masterDaoHelper.getServerDateTime();
                try {
                    // A stored hour string that does not parse is rethrown as a BusinessException
                    // carrying the parse message.
                    hhCreatedDateStr = DateTimeUtils.parseDate(exceRow.getString("hh_created_date_str"), new String[]{"yyyy-MM-dd HH"});
                } catch (ParseException e) {
                    throw new BusinessException(e.getMessage());
                }

                // Before the first real row, zero rows are added from start until the hour of day
                // equals the row's hour. Matching uses getHour only, which works because a 12-hour
                // window never repeats an hour of day.
                if (i == 0) {

                    for (int j = 0; j < 12; j++) {

                        Date subStart = BsUtils.afterDateOfHour(start, BigDecimal.valueOf(j));

                        if (getHour(subStart).equals(getHour(hhCreatedDateStr))) {
                            break;
                        }

                        DataRowImpl fillRow = new DataRowImpl();

                        String strDate = getHour(BsUtils.afterDateOfHour(start, BigDecimal.valueOf(j)));

                        fillRow.setObject("global_id", globalId++ + "");
                        fillRow.setObject("hour_str", strDate);
                        fillRow.setObject("exce_count", BigDecimal.ZERO);
                        fillRow.setObject("hh_created_date_str", DateTimeUtils.format(subStart, "yyyy-MM-dd HH"));
                        table.add(fillRow);
                    }
                }

                // Fills the gap after the previous real row. For example, rows at 05 and 08 add
                // zero rows for 06 and 07 before 08; adjacent hours add nothing.
                if (oldRow != null) {

                    for (int j = 1; j <= 12; j++) {

                        Date subStart = masterDaoHelper.getServerDateTime();

                        try {
                            subStart = BsUtils.afterDateOfHour(DateTimeUtils.parseDate(oldRow.getString("hh_created_date_str"), new String[]{"yyyy-MM-dd HH"}), BigDecimal.valueOf(j));
                        } catch (ParseException e) {
                            throw new BusinessException(e.getMessage());
                        }

                        if (getHour(subStart).equals(getHour(hhCreatedDateStr))) {
                            break;
                        }

                        DataRowImpl fillRow = new DataRowImpl();

                        String strDate = getHour(subStart);

                        fillRow.setObject("global_id", globalId++ + "");
                        fillRow.setObject("hour_str", strDate);
                        fillRow.setObject("exce_count", BigDecimal.ZERO);
                        fillRow.setObject("hh_created_date_str", DateTimeUtils.format(subStart, "yyyy-MM-dd HH"));
                        table.add(fillRow);
                    }
                }

                newRow.setObject("global_id", globalId++ + "");
                newRow.setObject("hour_str", getHour(hhCreatedDateStr));
                newRow.setObject("exce_count", exceRow.getObject("exce_count"));
                newRow.setObject("hh_created_date_str", exceRow.getObject("hh_created_date_str"));

                table.add(newRow);

                oldRow = exceRow;

                // After the last real row, zero rows are appended hour by hour up to and including
                // the hour of end, at most eleven. For example, a last row at 08 with end in the
                // 14 hour adds 09 to 14, giving twelve rows in total.
                if (i == bsExceHandle.size() - 1) {
                    if (!getHour(end).equals(getHour(hhCreatedDateStr))) {
                        for (int j = 1; j <= 11; j++) {

                            Date subEnd = masterDaoHelper.getServerDateTime();

                            try {
                                subEnd = BsUtils.afterDateOfHour(DateTimeUtils.parseDate(exceRow.getString("hh_created_date_str"), new String[]{"yyyy-MM-dd HH"}), BigDecimal.valueOf(j));
                            } catch (ParseException e) {
                                throw new BusinessException(e.getMessage());
                            }

                            DataRowImpl fillRow = new DataRowImpl();

                            fillRow.setObject("global_id", globalId++ + "");
                            fillRow.setObject("hour_str", getHour(subEnd));
                            fillRow.setObject("exce_count", BigDecimal.ZERO);
                            fillRow.setObject("hh_created_date_str", DateTimeUtils.format(subEnd, "yyyy-MM-dd HH"));
                            table.add(fillRow);

                            if (getHour(end).equals(getHour(subEnd))) {
                                break;
                            }
                        }
                    }
                }
            }

            obj.setObject("exce_tren", table);
        }

        result.setObject("bott", obj);
    }

    /**
     * Builds lower_left, the readiness figures for this work process: staffed posts versus
     * standard headcount (pers_veri), loaded tools versus main tool dosage (mold_and_fixt_veri),
     * and loaded materials versus main material locations (mtrl_veri).
     */
    private void getLeftDw(DataRow params, Params result) {
        DataRow obj = DataRowImpl.create();

        // std_pnum sums standard headcount over the order's posts for this work process, and
        // ld_pnum counts post loads with pstld_stat 1. The filter on b.wp_code drops the order
        // entirely when it has no post for the process, so selectOne then finds no row. post_rpg
        // is ld_pnum / std_pnum, or 1 when std_pnum is 0.
        String getBsMo = "with temp_post as ( \n" +
                "select a.org_code,a.mo_code,sum(case when b.std_pnum is null then 0 else b.std_pnum end) std_pnum, \n" +
                "(select count(1) from mes_mo_post_ld y where y.org_code=a.org_code and y.mo_code=a.mo_code and y.wp_code =b.wp_code and y.pstld_stat=1 \n" +
                ") as ld_pnum \n" +
                "from bs_mo a \n" +
                "left join bs_mo_mn_post b on b.org_code=a.org_code and b.mo_code=a.mo_code \n" +
                "left join bs_mo_tpwp c on c.org_code=a.org_code and c.mo_code=a.mo_code and c.tp_code=a.tp_code and c.wp_code=b.wp_code \n" +
                "left join bs_mo_sched_wp d on d.mo_tpwp_id=c.mo_tpwp_id \n" +
                "where 1=1 \n" +
                "and a.org_code =:org_code and a.mo_code =:mo_code and b.wp_code =:wp_code \n" +
                "group by a.org_code,a.mo_code ,b.wp_code\n" +
                ") \n" +
                "select x.org_code, x.mo_code,x.std_pnum,x.ld_pnum, \n" +
                "(x.std_pnum-x.ld_pnum) need_pnum, \n" +
                "case when x.std_pnum=0 then 1 else x.ld_pnum*1.0/x.std_pnum end as post_rpg, \n" +
                "round(x.ld_pnum,0)||'/'||round(x.std_pnum,0) as post_desc \n" +
                "from temp_post x \n";

        DataRow bsMo = masterDaoHelper.selectOne(getBsMo, params);

        // Without a matching row, the section shows zero counts, null derived values and '0/0'.
        if (bsMo == null) {
            bsMo = DataRowImpl.create();

            bsMo.setNull("org_code");
            bsMo.setNull("mo_code");
            bsMo.setNumeric("std_pnum", BigDecimal.ZERO);
            bsMo.setNumeric("ld_pnum", BigDecimal.ZERO);
            bsMo.setNull("need_pnum");
            bsMo.setNull("post_rpg");
            bsMo.setString("post_desc", "0/0");


        } else {

            // std_pnum is truncated to four decimals, the others to two. post_desc is rebuilt from
            // the truncated counts, joined by the message text under key bs_id_qrcode_split_rel.8.
            bsMo.setNumeric("std_pnum", getNumber(4, bsMo.getNumeric("std_pnum")));
            bsMo.setNumeric("ld_pnum", getNumber(bsMo.getNumeric("ld_pnum")));
            bsMo.setNumeric("need_pnum", getNumber(bsMo.getNumeric("need_pnum")));
            bsMo.setNumeric("post_rpg", getNumber(bsMo.getNumeric("post_rpg")));
            bsMo.setString("post_desc", getNumber(bsMo.getNumeric("ld_pnum"), 2) + messageHelper.get("bs_id_qrcode_split_rel.8") + getNumber(bsMo.getNumeric("std_pnum"), 2));
        }

        obj.setObject("pers_veri", bsMo);


        DataRow moldRow = DataRowImpl.create();

        // dosage_s sums the dosage of main tools (is_main_mmd 'y') for this work process; ld_qty
        // counts mes_mo_eam rows with is_rel_mo 'y' and eam_src 2.
        String getBsMoMnMtool = "select a.org_code,a.mo_code,sum(case when b.dosage is null then 0 else b.dosage end) dosage_s,\n" +
                "(select count(1) from mes_mo_eam y where y.org_code=a.org_code and y.mo_code=a.mo_code and y.wp_code =b.wp_code  and y.is_rel_mo=N'y' and y.eam_src=2\n" +
                ") as ld_qty\n" +
                "from bs_mo a\n" +
                "left join bs_mo_mn_mtool b on b.org_code=a.org_code and b.mo_code=a.mo_code and b.is_main_mmd=N'y'\n" +
                "left join bs_mo_tpwp c on c.org_code=a.org_code and c.mo_code=a.mo_code and c.tp_code=a.tp_code and c.wp_code=b.wp_code\n" +
                "left join bs_mo_sched_wp d on d.org_code=c.org_code and d.mo_code=c.mo_code and d.mo_tpwp_id=c.mo_tpwp_id\n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code and b.wp_code=:wp_code\n" +
                "group by a.org_code,a.mo_code,b.wp_code";

        DataRow bsMoMnMtool = masterDaoHelper.selectOne(getBsMoMnMtool, params);

        BigDecimal dosageS = BigDecimal.ZERO;
        BigDecimal ldQty = BigDecimal.ZERO;
        if (bsMoMnMtool != null) {
            dosageS = bsMoMnMtool.getNumeric("dosage_s");
            ldQty = bsMoMnMtool.getNumeric("ld_qty");
        }

        moldRow.setObject("dosage_s", getNumber(dosageS));
        moldRow.setObject("ld_qty", getNumber(ldQty));
        // post_desc and dosage_s are written before a zero dosage is replaced, so the text still
        // shows the real 0.
        moldRow.setObject("post_desc", getNumber(ldQty, 2) + messageHelper.get("bs_id_qrcode_split_rel.8") + getNumber(dosageS, 2));
        if (NumberUtils.equal(dosageS, 0)) {
            dosageS = BigDecimal.ONE;
        }
        // The ratio is truncated to four decimals by getNumber; for example, 3 loaded against
        // dosage 4 gives 0.75, and a zero dosage divides by 1.
        moldRow.setObject("post_rpg", getNumber(4, NumberUtils.divide(ldQty, dosageS)));

        obj.setObject("mold_and_fixt_veri", moldRow);


        DataRow mtrlRow = DataRowImpl.create();

        // mn_qty counts main material locations of this work process whose material has mtrl_spcl
        // 1, 4 or 5. ld_qty counts those matched by a loaded-material total with ld_stat 1, a
        // non-negative remain_qty and an empty tf_code. wu_code is compared after turning null or
        // empty into '-' on both sides.
        String getBsMoMtrlloc = "select a.org_code,a.mo_code, \n" +
                "sum(case when b.mtrlloc_id is null then 0 else 1 end) as mn_qty, \n" +
                "sum(case when e.remain_qty is null then 0 else 1 end) as ld_qty \n" +
                "from bs_mo a \n" +
                "left join bs_mo_mtrlloc b on b.org_code=a.org_code and b.mo_code=a.mo_code and b.is_main=N'y' and b.wp_code =:wp_code \n" +
                "left join bs_mo_tpwp c on c.org_code=a.org_code and c.mo_code=a.mo_code and c.tp_code=a.tp_code and c.wp_code=b.wp_code \n" +
                "left join bs_mo_sched_wp d on d.org_code=a.org_code and d.mo_code=a.mo_code and d.mo_tpwp_id=c.mo_tpwp_id \n" +
                "left join ( \n" +
                "select org_code,mo_code,wp_code,main_code,wu_code,sum(remain_qty) remain_qty \n" +
                "from mes_mo_mtrl_ld \n" +
                "where ld_stat=1 and remain_qty>=0 \n" +
                "and (case when tf_code is null or tf_code=N'' then N'-' else tf_code end)= N'-' \n" +
                "and org_code=:org_code and mo_code=:mo_code \n" +
                "group by org_code,mo_code,wp_code,main_code,wu_code\n" +
                ") e on e.org_code=a.org_code and e.mo_code=a.mo_code and e.wp_code=b.wp_code and e.main_code=b.main_code \n" +
                "and (case when e.wu_code is null or e.wu_code=N'' then N'-' else e.wu_code end)=(case when d.wu_code is null or d.wu_code=N'' then N'-' else d.wu_code end) \n" +
                "left join bs_mtrl bm on b.org_code=bm.org_code and b.mtrl_code=bm.mtrl_code \n" +
                "where bm.mtrl_spcl in (1,4,5) and a.org_code=:org_code and a.mo_code=:mo_code and b.wp_code =:wp_code\n" +
                "group by a.org_code,a.mo_code \n";

        DataRow bsMoMtrlloc = masterDaoHelper.selectOne(getBsMoMtrlloc, params);

        BigDecimal mnQty = BigDecimal.ZERO;
        BigDecimal ldQtyMtrl = BigDecimal.ZERO;

        if (bsMoMtrlloc != null) {
            mnQty = bsMoMtrlloc.getNumeric("mn_qty");
            ldQtyMtrl = bsMoMtrlloc.getNumeric("ld_qty");
        }

        mtrlRow.setObject("mn_qty", getNumber(mnQty));
        mtrlRow.setObject("ld_qty", getNumber(ldQtyMtrl));
        mtrlRow.setObject("post_desc", getNumber(ldQtyMtrl, 2) + messageHelper.get("bs_id_qrcode_split_rel.8") + getNumber(mnQty, 2));

        // As with tools, the description above keeps the real mn_qty, and only the divisor becomes
        // 1.
        if (NumberUtils.equal(mnQty, 0)) {
            mnQty = BigDecimal.ONE;
        }

        mtrlRow.setObject("post_rpg", getNumber(4, NumberUtils.divide(ldQtyMtrl, mnQty)));

        obj.setObject("mtrl_veri", mtrlRow);

        result.setObject("lower_left", obj);
    }

    /**
     * Rebuilds only lower_left from params and runs none of the checks that getMoWpInfo performs
     * first.
     */
    public void postMtoolMtrlInfo(DataRow params, Params result) {
        getLeftDw(params, result);
    }

    /**
     * Builds left_midd, the progress of the order at this work process, from bs_mo_prog_wp totals
     * summed over its route steps; if the query returns no row, left_midd is set to null.
     */
    private void getBsMoProgWp(DataRow params, Params result) {

        DataRow obj = DataRowImpl.create();

        // wp_stat is the minimum status across steps, with statuses 2 and 3 both counted as 2. The
        // SQL also computes the ratios, but Java overwrites each one whenever its denominator is
        // non-zero.
        String getBsMoProgWp = "with temp_pwp as (\n" +
                "select \n" +
                "   mo.mo_code ,\n" +
                "   mo.p_qty ,  \n" +
                "   sum( pg.wp_psqty ) as wp_psqty, \n" +
                "   sum( pg.wp_tqty ) as wp_tqty,  \n" +
                "   sum( pg.wp_fpsqty ) as wp_fpsqty,\n" +
                "    min(case when pg.wp_stat in (2,3) then 2 else pg.wp_stat end) wp_stat \n" +
                "  from bs_mo_prog_wp pg\n" +
                "    inner join bs_mo_tpwp tp on tp.mo_tpwp_id =pg.mo_tpwp_id \n" +
                "    inner join bs_mo mo on mo.org_code =pg.org_code and mo.mo_code =pg.mo_code \n" +
                "  where 1 = 1 and pg.org_code =:org_code and pg.mo_code =:mo_code and tp.wp_code =:wp_code\n" +
                "  group by mo.mo_code ,mo.p_qty)\n" +
                "select\n" +
                "b.wp_stat,\n" +
                "b.wp_psqty,b.wp_tqty,b.wp_fpsqty,b.p_qty,\n" +
                "case when b.p_qty = 0 then 0 else round( b.wp_tqty / b.p_qty, 2 ) end as prod_rpg, \n" +
                "case when wp_tqty = 0 then 0 else round( b.wp_fpsqty / b.wp_tqty, 4 ) * 100 end fpy_rpg,\n" +
                "case when b.p_qty = 0 then 0 else round( b.wp_tqty / b.p_qty, 4 ) * 100 end fpy_desc, \n" +
                "( round( b.wp_tqty, 2 ) || '/' || round( b.p_qty, 2 ) ) as prod_desc,\n" +
                "case when b.p_qty = 0 then '0.00%' else to_char( round( b.wp_tqty / b.p_qty, 4 ) * 100, 'fm990.00' ) || '%' end as prod_percent \n" +
                "from temp_pwp b \n";
        obj = masterDaoHelper.selectOne(getBsMoProgWp, params);

        if (obj != null) {

            // prod_rpg is wp_tqty / p_qty truncated to two decimals; for example, 250 of 1000
            // gives 0.25. When p_qty is 0 the SQL value 0 remains.
            if (NumberUtils.notEqual(obj.getNumeric("p_qty"), 0)) {
                obj.setObject("prod_rpg", getNumber(NumberUtils.divide(obj.getNumeric("wp_tqty"), obj.getNumeric("p_qty"), 2, RoundingMode.DOWN), 2));
            }

            // fpy_rpg is first-pass quantity as a percentage of wp_tqty, and fpy_desc is wp_tqty
            // as a percentage of p_qty. Each is formatted only when its divisor is non-zero.
            if (NumberUtils.notEqual(obj.getNumeric("wp_tqty"), 0)) {

                BigDecimal wpFpsqty = NumberUtils.multiply(obj.getNumeric("wp_fpsqty"), 100);

                obj.setObject("fpy_rpg", getNumber(NumberUtils.divide(wpFpsqty, obj.getNumeric("wp_tqty")), 2));
            }

            BigDecimal wpTqty = NumberUtils.multiply(obj.getNumeric("wp_tqty"), 100);

            if (NumberUtils.notEqual(obj.getNumeric("p_qty"), 0)) {
                obj.setObject("fpy_desc", getNumber(NumberUtils.divide(wpTqty, obj.getNumeric("p_qty")), 2));
            }

            String prodDesc = getNumber(obj.getNumeric("wp_tqty"), 2) + "/" + getNumber(obj.getNumeric("p_qty"), 2);

            obj.setString("prod_desc", prodDesc);

            // Defaults to '0%', which replaces the SQL's '0.00%' for a zero p_qty. Otherwise, 250
            // of 1000 gives '25%'.
            obj.setObject("prod_percent", "0%");

            if (NumberUtils.notEqual(obj.getNumeric("p_qty"), 0)) {
                BigDecimal wpTqty1 = NumberUtils.multiply(obj.getNumeric("wp_tqty"), 100);
                obj.setObject("prod_percent", getNumber(NumberUtils.divide(wpTqty1, NumberUtils.equal(obj.getNumeric("p_qty"), 0) ? BigDecimal.ONE : obj.getNumeric("p_qty")), 2) + "%");
            }

        }
        result.setObject("left_midd", obj);
    }


    /*处理科学计数法*/
    public String getNumber(BigDecimal num, int scale) {
        // Truncates to scale digits and then strips zeros, printing without an exponent. For
        // example, 12.3456 at scale 2 gives '12.34', and 100.00 gives '100' rather than the '1E+2'
        // that stripTrailingZeros alone would print.
        return new BigDecimal(NumberUtils.divide(num, 1, scale, RoundingMode.DOWN).toString()).stripTrailingZeros().toPlainString();
    }

    /**
     * The same two-decimal truncation, returned as a BigDecimal with trailing zeros removed.
     */
    public BigDecimal getNumber(BigDecimal num) {
        return new BigDecimal(getNumber(num, 2));
    }

    /**
     * Puts the scale first, so callers can pick this BigDecimal overload instead of the String
     * one.
     */
    public BigDecimal getNumber(int scale, BigDecimal num) {
        return new BigDecimal(getNumber(num, scale));
    }

    /**
     * Builds mo_info: a placeholder row with the order code and null product, customer and
     * schedule fields, plus the names of the neighbouring work processes, then merged with the
     * order's header query when a row is found.
     */
    private void getHead(DataRow params, DataRow result) {

        DataRow obj = DataRowImpl.create();

        obj.setString("global_id", "1");
        obj.setNull("wp_name");
        obj.setString("mo_code", params.getString("mo_code"));
        obj.setNull("prod_code");
        obj.setNull("prod_name");
        obj.setNull("cust_code");
        obj.setNull("cust_name");
        obj.setNull("bs_wp_pbdate");
        obj.setNull("bs_wp_pedate");

        // Route steps are loaded for the whole order, and the previous and next work processes of
        // wp_code are looked up among them with the flag 'y'. Only the first entry of each list is
        // shown, and an empty string is shown when none exists.
        List<DataRowImpl> wpList = mesLbScanCheckService.getWpList(params.getString("org_code"), params.getString("mo_code"));
        List<DataRowImpl> tpstruList = mesLbScanCheckService.getTpstruList(params.getString("org_code"), params.getString("mo_code"), wpList);
        List<DataRowImpl> prevWps = mesLbScanCheckService.getPrevWps(params.getString("wp_code"), "y", tpstruList);
        List<DataRowImpl> nextWps = mesLbScanCheckService.getNextWps(params.getString("wp_code"), "y", tpstruList);

        obj.setString("up_wp_name", prevWps.isEmpty() ? "" : prevWps.get(0).getString("wp_name"));
        obj.setString("dw_wp_name", nextWps.isEmpty() ? "" : nextWps.get(0).getString("wp_name"));

        // Adds the order columns, this work process's scheduled start and end as bs_wp_pbdate and
        // bs_wp_pedate, its name, and the product and customer names.
        String getBsMo = "select mo.*,\n" +
                "swp.wp_pbdate bs_wp_pbdate,\n" +
                "swp.wp_pedate bs_wp_pedate,\n" +
                "wp.wp_name ,prod.mtrl_name prod_name,cust.cust_name \n" +
                "from bs_mo mo \n" +
                "inner join bs_mo_tpwp tp on tp.org_code =mo.org_code and tp.mo_code =mo.mo_code \n" +
                "left join bs_wp wp on wp.org_code =tp.org_code and wp.wp_code =tp.wp_code \n" +
                "left join bs_mo_sched_wp swp on swp.mo_tpwp_id =tp.mo_tpwp_id \n" +
                "left join bs_mtrl prod on prod.org_code =mo.org_code and prod.mtrl_code =mo.prod_code \n" +
                "left join bs_cust cust on cust.cust_code =mo.cust_code \n" +
                "where 1=1\n" +
                "and mo.org_code =:org_code and mo.mo_code =:mo_code and tp.wp_code =:wp_code";

        DataRow moRow = masterDaoHelper.selectOne(getBsMo, params);

        // When no row matches, the null placeholders set above stay in mo_info.
        if (moRow != null) {
            obj.addAll(moRow);
        }

        result.setObject("mo_info", obj);
    }

    /**
     * Loads the route step of this work process for the order, throwing when it is absent. The
     * row's is_ngdeal_wp is then passed to checkHelper.checkStat with the expected value 'n'.
     */
    private void checkDateRow(DataRow params) {
        String getQ = "select tp.wp_code ,tp.is_clct_wp ,tp.is_ngdeal_wp \n" +
                "from bs_mo_tpwp tp \n" +
                "where 1=1 and tp.org_code =:org_code and tp.mo_code =:mo_code and tp.wp_code =:wp_code\n";
        DataRow dataRow = masterDaoHelper.selectOne(getQ, params);
        if (dataRow == null) throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, new String[]{"org_code", "mo_code", "wp_code"}));
        checkHelper.checkStat(dataRow, "wp_code", "is_ngdeal_wp", "n");

    }

    /**
     * Uses the default time zone's Calendar and returns the hour of day without a leading zero, so
     * 09:45 becomes '9:00' and 14:10 becomes '14:00'. Hourly series are matched on this label
     * alone.
     */
    private String getHour(final Date date) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);
        int h = instance.get(Calendar.HOUR_OF_DAY);
        return h + ":00";
    }
}
