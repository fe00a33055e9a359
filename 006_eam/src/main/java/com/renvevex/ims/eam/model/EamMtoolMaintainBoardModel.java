/*
 * Builds a weekly board of planned equipment upkeep, with one row per production line and device
 * and one column per week. The base SQL uses a start and end date to find the line, device and org
 * combinations that have upkeep plans in the window. beforeSelect works out those dates from the
 * current week and a look-back week count, and also stores that week, its year and the count in
 * the fixed parameters. afterSelect then replaces each grouped row with a pivoted row.
 * getEamMtoolMaintainBoard builds that row with extra queries per week, and getColumnValueName
 * turns each plan's status into display text.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 设备保养周看板
 */
@DataModel("eam/eamMtoolMaintainBoard")
public class EamMtoolMaintainBoardModel extends QueryDataModel {

    /**
     * Provides the server time and runs the per-week queries in afterSelect.
     */
    @Autowired
    protected MasterDaoHelper masterDaoHelper;
    /**
     * Maps uk_stat and uk_rs codes to their display text.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    public EamMtoolMaintainBoardModel() {
        setModelCode("eam_mtool_maintain_board");
        // Groups by line, device and org. global_id is a row number cast to text, so it only
        // numbers the rows of this result. The real device id is copied in later by afterSelect.
        setBaseSelectSql("select \n" +
                " cast(row_number()over(order by 1) as varchar(128)) global_id,\n" +
                " p.pl_code ,\n" +
                " b.dev_code ,\n" +
                " b.org_code\n" +
                "from\n" +
                " bs_dev b\n" +
                "left join bs_dev_md c on c.org_code = b.org_code and b.dmd_code = c.dmd_code\n" +
                "left join bs_pl_dev d on d.org_code = b.org_code and d.dev_code = b.dev_code\n" +
                "left join bs_pl p on p.org_code = b.org_code and d.pl_code = p.pl_code\n" +
                "left join eam_uk_hd e on e.org_code = b.org_code and b.dev_code = e.ref_code and e.eam_model_src = 1\n" +
                " and e.uk_stat in (0, 1, 2, 3)\n" +
                " and e.uk_cyc_type in (2, 3, 4, 5, 6)\n" +
                "where\n" +
                " b.dev_stat <> 6 and b.is_valid = 'y' and c.is_valid = 'y' and p.is_valid = 'y'\n" +
                " and e.uk_pbdate between to_timestamp(:start_date, 'yyyymmdd') and to_timestamp(:end_date, 'yyyymmdd') \n" +
                " group by p.pl_code ,b.dev_code ,b.org_code");
        setTableName("bs_dev");
    }


    @Override
    protected void beforeSelect(final SelectParams selectParams, final DataRow fixedParams) {
        //根据要查询多少周往前推算开始日期
        int preWeek = 4;

        // An eam_pre_week condition overrides the default of 4 weeks. Its group is removed so that
        // the value is passed only through the fixed parameters.
        Collection<ConditionDto> aList = selectParams.getConditionDto("eam_pre_week");
        if (!aList.isEmpty()) {
            ConditionDto conditionDto = CoreUtils.getAnyOne(aList);
            preWeek = Integer.parseInt(conditionDto.getCondition().getValue().toString());
            selectParams.remove(conditionDto.getGroup());
        }
        DataRow yearWeek = getYearWeek(masterDaoHelper.getServerDateTime().getTime());
        int nowWeek = yearWeek.getInt("week");
        int nowYear = yearWeek.getInt("year");
        // Steps back from the server's current week. For example, week 20 with preWeek 4 starts
        // the window at the first day of week 16.
        Date startDate = CoreUtils.getWeekStartDate(nowYear, nowWeek - preWeek);
        fixedParams.setString("start_date", DateTimeUtils.format(startDate, "yyyyMMdd"));
        // The end date comes from the local JVM clock, not from the server time used for the start
        // date.
        fixedParams.setString("end_date", DateTimeUtils.format(getEndWeekDay(), "yyyyMMdd"));

        // afterSelect reads these three values back to lay out the week columns. It runs after
        // this method and relies on them being set.
        fixedParams.setInt("now_week", nowWeek);
        fixedParams.setInt("now_year", nowYear);
        fixedParams.setInt("eam_pre_week", preWeek);
    }

    @Override
    protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
        // The pivoted rows are collected first and the table is cleared only after the stream
        // ends, so the rows being read are not removed while they are still in use.
        List<DataRowImpl> result = new ArrayList<>();
        dataTable.stream().forEach(dataRow -> {
            DataRowImpl checkBoard = getEamMtoolMaintainBoard(dataRow, fixedParams);
            result.add(checkBoard);
        });
        dataTable.clear();
        dataTable.addRows(result);
    }

    /**
     * The row passed in supplies :pl_code, :dev_code and :org_code to both queries. It is also
     * given start_date and end_date, which are overwritten for each week.
     */
    private DataRowImpl getEamMtoolMaintainBoard(DataRow row, DataRow fixedParams) {
        DataRowImpl columnRow = new DataRowImpl();
        int nowYear = fixedParams.getInt("now_year");
        int nowWeek = fixedParams.getInt("now_week");
        int preWeek = fixedParams.getInt("eam_pre_week");
        for (int i = 0; i < preWeek; i++) {
            // Creates the week columns one per pass, each holding the "no plan" text. For example,
            // nowWeek 20 and preWeek 4 give W20, W19, W18 and W17.
            columnRow.setString("W" + (nowWeek - i), getColumnValueName(0));

            // 查询设备基础信息
            String sqlDev = "select b.global_id,p.pl_name,p.pl_code,b.dev_name,b.dev_code,c.dmd_code,c.dmd_name\n" +
                    "from bs_dev b\n" +
                    "left join bs_dev_md c on c.org_code = b.org_code and b.dmd_code = c.dmd_code\n" +
                    "left join bs_pl_dev d on d.org_code = b.org_code and d.dev_code = b.dev_code\n" +
                    "left join bs_pl p on p.org_code = b.org_code and d.pl_code = p.pl_code\n" +
                    "where b.dev_code =:dev_code and b.org_code=:org_code";
            // Fills in the device and line details even when no plan matches in later weeks, so a
            // device with no hits still shows its names.
            DataRow dataRow = masterDaoHelper.selectOne(sqlDev, row);
            if (dataRow != null) {
                columnRow.setObject("global_id", dataRow.getObject("global_id"));
                columnRow.setObject("pl_code", dataRow.getObject("pl_code"));
                columnRow.setObject("pl_name", dataRow.getObject("pl_name"));
                columnRow.setObject("dev_code", dataRow.getObject("dev_code"));
                columnRow.setObject("dev_name", dataRow.getObject("dev_name"));
                columnRow.setObject("dmd_code", dataRow.getObject("dmd_code"));
                columnRow.setObject("dmd_name", dataRow.getObject("dmd_name"));
                columnRow.setObject("year", nowYear);
            }
            String sql = " select b.global_id,p.pl_name , p.pl_code , b.dev_name , b.dev_code , c.dmd_code ,\n" +
                    " c.dmd_name , b.org_code, e.uk_code , e.uk_stat , e.uk_rs , e.uk_pbdate\n" +
                    "from bs_dev b\n" +
                    "left join bs_dev_md c on c.org_code = b.org_code and b.dmd_code = c.dmd_code\n" +
                    "left join bs_pl_dev d on d.org_code = b.org_code and d.dev_code = b.dev_code\n" +
                    "left join bs_pl p on p.org_code = b.org_code and d.pl_code = p.pl_code\n" +
                    "left join eam_uk_hd e on e.org_code = b.org_code and b.dev_code = e.ref_code and e.eam_model_src = 1\n" +
                    " and e.uk_stat in (0, 1, 2, 3)\n" +
                    " and e.uk_cyc_type in (2, 3, 4, 5, 6)\n" +
                    "where\n" +
                    " b.dev_stat <> 6 and b.is_valid = 'y' and c.is_valid = 'y' and p.is_valid = 'y'\n" +
                    " and e.uk_pbdate between to_timestamp(:start_date, 'yyyymmdd') and to_timestamp(:end_date, 'yyyymmdd') \n" +
                    " and p.pl_code = :pl_code and b.dev_code = :dev_code and b.org_code= :org_code\n" +
                    " order by e.uk_pbdate";
            // Each pass widens the window back by one week while keeping the same end date. Pass 0
            // covers the current week onward and pass 3 starts three weeks earlier.
            Date startDate = CoreUtils.getWeekStartDate(nowYear, nowWeek - i);
            row.setString("start_date", DateTimeUtils.format(startDate, "yyyyMMdd"));
            row.setString("end_date", fixedParams.getString("end_date"));

            // The query orders plans by uk_pbdate. The plan found is placed in the column for the
            // week of its date, which may be a different week from the pass that found it.
            DataRow data = masterDaoHelper.selectOne(sql, row);
            if (data != null) {
                int ukStat = data.getInt("uk_stat");
                int ukRs = data.getInt("uk_rs");
                Date ukPbdate = data.getDate("uk_pbdate");
                if (ukPbdate != null) {
                    DataRow yearWeek = getYearWeek(ukPbdate.getTime());
                    int ukPbdateWeek = yearWeek.getInt("week");
                    String columnEq = "W" + ukPbdateWeek;
                    // Only weeks already created by this or an earlier pass are written. A plan
                    // dated after the current week has no column and is skipped.
                    if (columnRow.exists(columnEq)) {
                        // States 0 and 1 share the text for uk_stat 1. State 3 is split by uk_rs
                        // into the texts for uk_stat 0, uk_rs 1 and uk_rs 2. Any other combination
                        // leaves the "no plan" text in place.
                        if (ukStat == 0) {
                            columnRow.setString(columnEq, getColumnValueName(1));
                        } else if (ukStat == 1) {
                            columnRow.setString(columnEq, getColumnValueName(1));
                        } else if (ukStat == 2) {
                            columnRow.setString(columnEq, getColumnValueName(2));
                        } else if (ukStat == 3 && ukRs == 0) {
                            columnRow.setString(columnEq, getColumnValueName(3));
                        } else if (ukStat == 3 && ukRs == 1) {
                            columnRow.setString(columnEq, getColumnValueName(4));
                        } else if (ukStat == 3 && ukRs == 2) {
                            columnRow.setString(columnEq, getColumnValueName(5));
                        }
                    }
                }
                // These values overwrite the ones from the device query with the same fields taken
                // from the plan query.
                columnRow.setObject("global_id", data.getObject("global_id"));
                columnRow.setObject("pl_code", data.getObject("pl_code"));
                columnRow.setObject("pl_name", data.getObject("pl_name"));
                columnRow.setObject("dev_code", data.getObject("dev_code"));
                columnRow.setObject("dev_name", data.getObject("dev_name"));
                columnRow.setObject("dmd_code", data.getObject("dmd_code"));
                columnRow.setObject("dmd_name", data.getObject("dmd_name"));
                columnRow.setObject("year", nowYear);
            }
        }
        return columnRow;
    }

    /**
     * 获取计划保养状态文字
     *
     * @param showStat 显示状态代码
     * @return 状态文字
     */
    private String getColumnValueName(int showStat) {
        String message = "";
        if (showStat == 0) {
            // Code 0 is the "no plan" text from the message bundle. Codes 1 to 5 are the
            // column-map labels, and any other code returns an empty string.
            message = messageHelper.getAsFormat("eam.msg.0389");
        } else if (showStat == 1) {
            message = columnMapHelper.getColumnValueName("uk_stat", 1);
        } else if (showStat == 2) {
            message = columnMapHelper.getColumnValueName("uk_stat", 2);
        } else if (showStat == 3) {
            message = columnMapHelper.getColumnValueName("uk_stat", 0);
        } else if (showStat == 4) {
            message = columnMapHelper.getColumnValueName("uk_rs", 1);
        } else if (showStat == 5) {
            message = columnMapHelper.getColumnValueName("uk_rs", 2);
        }
        return message;
    }

    /**
     * 获取某天所属的年份及当年的第几周
     *
     * @param time 时间
     * @return 含年份(year)和周数(week)的行
     */
    private DataRow getYearWeek(long time) {
        DataRow result = DataRowImpl.create();
        Calendar calendar = Calendar.getInstance();
        // Weeks start on Monday, but the JVM's default locale still sets how many days the first
        // week of the year needs. A date in late December can therefore return week 1 with the old
        // year.
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.setTimeInMillis(time);
        result.setInt("year", calendar.get(Calendar.YEAR));
        result.setInt("week", calendar.get(Calendar.WEEK_OF_YEAR));
        return result;
    }

    /**
     * 得到查询截止日期：当前星期最后一天往后推两天
     *
     * @return 返回结果
     */
    private Date getEndWeekDay() {
        Calendar cal = Calendar.getInstance();
        // The maximum DAY_OF_WEEK is 7 (Saturday). This Calendar keeps the locale's first day of
        // the week, so with Sunday-first weeks a Wednesday moves to that week's Saturday, and
        // adding one day here and one below gives Monday.
        cal.set(Calendar.DAY_OF_WEEK, cal.getActualMaximum(Calendar.DAY_OF_WEEK));
        cal.add(Calendar.DAY_OF_WEEK, 1);

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(cal.getTime());
        calendar.add(GregorianCalendar.DATE, 1);
        return calendar.getTime();
    }

}
