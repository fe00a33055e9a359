/*
 * Lists stocked pallets whose material has a shelf-period rule, and flags those nearing or past
 * their recommended removal time. beforeSelect takes the optional pre_hour filter out of the query
 * and keeps it in fixedParams. afterSelect then uses it, for the "mainlist" select only, to
 * compute per-row times in seconds against the database server clock and to drop rows outside the
 * warning window.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel("wms/wmsSruseBoard")
public class WmsSruseBoardModel extends QueryDataModel {

    @Autowired
    private MasterDaoHelper masterDaoHelper;


    public WmsSruseBoardModel() {
        setModelCode("wms_sruse_board");
        // The bs_mtrl_sr join supplies temp_dpart, read below as hours, and temp_over_dpart, read
        // as minutes.
        setBaseSelectSql("select t1.org_code,t1.global_id ,t2.lpn ,t3.mtrl_code ,t3.mtrl_name ,t3.mtrl_desc ,t4.store_code ,t4.store_name ,t2.sr_sdate,sr.temp_dpart,sr.temp_over_dpart,sr.temp_over_dpart_type \n" +
                "from wms_sr_stats t1\n" +
                "inner join wms_sruse t2 on t1.sruse_id  = t2.sruse_id\n" +
                "inner join bs_mtrl t3 on t3.org_code =t2.org_code and t2.mtrl_code  = t3.mtrl_code\n" +
                "inner join bs_store t4 on t4.org_code =t2.org_code and t2.store_code  = t4.store_code\n" +
                "inner join bs_mtrl_sr sr on sr.org_code =t2.org_code and sr.mtrl_code =t2.mtrl_code \n" +
                "where t2.sr_stat  = 1");
        setTableName("wms_sr_stats");
    }

    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {

        // The warning window defaults to 10 hours when no pre_hour condition is sent.
        BigDecimal hour = new BigDecimal(10);

        Collection<ConditionDto> aList = selectParams.getConditionDto("pre_hour");
        if (!aList.isEmpty()) {
            ConditionDto conditionDto = CoreUtils.getAnyOne(aList);
            hour = new BigDecimal(conditionDto.getCondition().getValue().toString());
            // The condition's group is removed so pre_hour is not applied as a SQL filter on a
            // column.
            selectParams.remove(conditionDto.getGroup());
        }

        fixedParams.setNumeric("pre_hour", hour);
    }


    @Override
    protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
        // Other select models get neither the base afterSelect nor any of the computed columns.
        if(!"mainlist".equals(selectParams.getSelectModel()))
            return;
        super.afterSelect(selectParams, fixedParams, dataTable);
        BigDecimal preSec = NumberUtils.multiply(fixedParams.getNumeric("pre_hour"), 3600);
        DataTable table = new DataTable();
        table.addRows(dataTable.getRows());
        Date serverDateTime = masterDaoHelper.getServerDateTime();
        long time = serverDateTime.getTime();
        // The loop runs from the end so that removing index i from dataTable leaves the lower
        // indexes, still to be visited, aligned with the copy in table.
        for (int i = table.size() - 1; i >= 0; i--) {
            DataRow row = table.get(i);
            DataRow oldRow = dataTable.get(i);
            // Seconds since sr_sdate, using server time rather than the local clock.
            long hwTime = (time - row.getDate("sr_sdate").getTime()) / 1000;

            //已货位时间
            String differenceOfHour = BsUtils.convertToHourMinutesSecond(hwTime);
            oldRow.setObject("temp_dparted",differenceOfHour);

            BigDecimal tempDpart = oldRow.getNumeric("temp_dpart");

            //临保期（推荐下架）
            tempDpart = NumberUtils.multiply(tempDpart, 3600);
            //推荐下架时间
            long reHwTimes = tempDpart.longValue() - hwTime;

            //排除不需要预警的记录
            if(reHwTimes-preSec.longValue()>0){
                // Example: pre_hour 10 gives preSec 36000; temp_dpart 24 gives 86400 s; with
                // hwTime 50000, reHwTimes is 36400, which exceeds 36000, so the row is dropped.
                dataTable.remove(i);
                continue;
            }

            //推荐下架时间（小时：分钟：秒）
            oldRow.setObject("re_hw_times",BsUtils.convertToHourMinutesSecond(reHwTimes));
            //临保期（小时：分钟：秒）
            oldRow.setObject("measure_temp_dparted",BsUtils.convertToHourMinutesSecond(tempDpart.longValue()));

            long tempOverDpart = NumberUtils.multiply(oldRow.getNumeric("temp_over_dpart"), 60).longValue();

            //临保期（超期）
            oldRow.setObject("measure_temp_over_dparted", BsUtils.convertToHourMinutesSecond(tempOverDpart));

            //临保期
            long reOtTime = tempOverDpart;

            //已过推荐下架时间时，临保期=临保期+推荐下架时间
            if(tempOverDpart>0 && reHwTimes<=0){
                // Example: temp_over_dpart 120 min gives 7200 s; with reHwTimes -1800, reOtTime
                // becomes 5400.
                reOtTime = tempOverDpart+reHwTimes;
            }

            //临保期时间（小时：分钟：秒）
            oldRow.setObject("re_ot_time", BsUtils.convertToHourMinutesSecond(reOtTime));
            // The raw second counts are stored alongside the formatted strings.
            oldRow.setObject("re_ot_time_num", reOtTime);
            oldRow.setObject("re_hw_times_num",reHwTimes);
        }
    }
}
