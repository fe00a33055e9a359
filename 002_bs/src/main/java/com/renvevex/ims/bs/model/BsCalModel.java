/*
 * Maintains the bs_cal day calendar: it sets how calendar rows are read and saved, and after each
 * update it checks that the shift segments of the edited day do not run into those of the day
 * before or after. It also serves POST endpoints that look up shift segments and generate a whole
 * year of calendar rows. Year generation reads the organization's bsp100 shift code and bsp101
 * pattern from BsOrgPrmService and builds one row per date with the getDays or getNotDays helpers,
 * chosen by the shift's shift_type. It then deletes that year's existing rows in the same pt_code
 * scope and inserts the new list. The update check in afterUpdateRow loads the three-day window,
 * splits segments that cross midnight into dated halves and passes each relevant pair to
 * judeTwoRowTime, which throws a BusinessException on overlap.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 班次日历信息
 */
@DataModel("bs/bsCal")
public class BsCalModel extends MasterDataModel {
    /**
     * Supplies the per-organization parameters bsp100 and bsp101 that both year initializers read
     * before generating rows.
     */
    @Autowired
    BsOrgPrmService bsOrgPrmService;

    /**
     * Registers the bs_cal model, its read query, the default for new rows, the update key columns
     * and the organization relation check.
     */
    public BsCalModel() {
        setModelCode("bs_cal");
        // Shift and pt names are joined on their code together with org_code, so the same code can
        // exist separately per organization; creator and updater names come from the two name
        // views by user code.
        setBaseSelectSql(
                "select bs_cal.*, \n" +
                        "bs_shift.shift_name, \n" +
                        "bs_shift.shift_type, \n" +
                        "bs_pt.pt_name, \n" +
                        "ims_org.org_name,\n" +
                        "vi_created_name.created_name, \n" +
                        "vi_updated_name.updated_name \n" +
                        "from bs_cal \n" +
                        "left join ims_org on bs_cal.org_code = ims_org.org_code \n" +
                        "left join vi_created_name on bs_cal.created_by=vi_created_name.user_code \n" +
                        "left join vi_updated_name on bs_cal.updated_by=vi_updated_name.user_code \n" +
                        "left join bs_shift on bs_shift.shift_code = bs_cal.shift_code and bs_shift.org_code = bs_cal.org_code \n" +
                        "left join bs_pt on bs_pt.pt_code = bs_cal.pt_code and bs_pt.org_code = bs_cal.org_code \n"
        );
        // New rows start with cal_dtype 1, the value that afterUpdateRow requires on a
        // neighbouring day before it compares that day's segments.
        setDefaultValueProvider(values -> {
            values.setInt("cal_dtype", 1);
        });
        // Updates match rows on pt_code and cal_date, the same pair afterUpdateRow uses, together
        // with org_code, to locate the edited day and its neighbours.
        setUpdateWhereColumns("pt_code", "cal_date");
        // Each save verifies org_code against ims_org through the relation rule, with the flag
        // value built by CoreUtils.bitOr.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
    }

    /**
     * 判断时间起始+日期1
     *
     * @param row
     * @param nextRow
     */
    private void judeTwoRowTime(DataRow row, DataRow nextRow) {
        // Both inputs are HH:mm segment rows that carry a cal_date; the method joins row's date
        // with its shift_e, and nextRow's date with its shift_b, into full timestamps with seconds
        // set to 00.
        SimpleDateFormat sp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Only the date part of cal_date is kept, so the time of day on the stored Date does not
        // affect the comparison.
        SimpleDateFormat yearToDay = new SimpleDateFormat("yyyy-MM-dd");
        try {
            //1.班次数据1获取最后一行的日期
            String firstYearToDay = yearToDay.format(row.getDate("cal_date"));
            //2.拼接起始时间
            String firstFullShiftEtimeString = firstYearToDay + " " + row.getString("shift_e") + ":00";
            //3.转换成时间戳
            Date firstFullShiftEtime = sp.parse(firstFullShiftEtimeString);
            //4.班次数据2获取最后一行的日期
            String secondYearToDay = yearToDay.format(nextRow.getDate("cal_date"));
            //5.拼接起始时间
            String secondFullShiftBtimeString = secondYearToDay + " " + nextRow.getString("shift_b") + ":00";
            //6.转换成时间戳
            Date secondFullShiftEtime = sp.parse(secondFullShiftBtimeString);
            //7.第一行结束时间晚于第二行开始时间则冲突
            boolean jude = firstFullShiftEtime.getTime() > secondFullShiftEtime.getTime();
            // The check is strict: row ending 2021-09-09 08:00 against nextRow starting 2021-09-09
            // 08:00 passes, while an end at 08:30 fails.
            if (jude) {
                // The message arguments are the later shift code, then the earlier shift code,
                // then the earlier row's date.
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2345", nextRow.getString("shift_code"), row.getString("shift_code"), firstYearToDay));
            }
            return;
        } catch (Exception e) {
            // This catch also receives the BusinessException thrown above and rethrows it with the
            // same message. A null shift_e or shift_b is joined as the text null, fails parsing
            // and surfaces here as well.
            throw new BusinessException(e.getMessage(), e);
        }
    }

    /**
     * 判断时分大小，结束时分不晚于开始时分（跨日）时返回true
     *
     * @param beginTime
     * @param endTime
     * @return
     */
    private boolean compareTimeDayUtil(String beginTime, String endTime) {
        // Both times are parsed as HH:mm on the same base day, so only the clock times are
        // compared. A true result marks a segment that crosses midnight: 22:00 to 06:00 is true,
        // 09:00 to 18:00 is false, and equal times such as 08:00 to 08:00 are true. afterUpdateRow
        // uses the result both to find segments to split and to drop them after splitting.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        try {
            // A malformed or null time fails parsing and is rethrown as a BusinessException, which
            // stops the whole update check.
            return sdf.parse(endTime).getTime() <= sdf.parse(beginTime).getTime();
        } catch (Exception e) {
            throw new BusinessException(e.getMessage(), e);
        }

    }


    /**
     * 对班次日历数据进行维护
     *
     * @param event 例子：
     *              {
     *              "global_id":"1",
     *              "org_code":"001001",
     *              "cal_date":"2021-09-09",
     *              "cal_dtype":"1",
     *              "shift_code":"001",
     *              "pt_code":"001",
     *              }
     */
    @Override
    protected void afterUpdateRow(UpdateRowEventObject event) {
        // Only updates made through this model are checked; inserts, deletes and events raised by
        // other models return at once.
        if (event.getModel() != this || !"update".equals(event.getUpdateType())) {
            return;
        }

        //1.获取修改之后的数据
        DataRow row = event.getCurrentRow();
        // The query text and its parameters depend on whether the edited row carries a pt_code
        // scope.
        String calSql = "";
        DataRow calParam = DataRowImpl.create();

        // With old_pt_code present, the window is read from rows of the same pt_code. Otherwise
        // only rows with a null pt_code are read, so each pt_code scope keeps its own separate day
        // sequence.
        if (row.existsAndNotEmpty("old_pt_code")) {
            calSql = "select bs_cal.org_code, \n" +
                    "bs_cal.seq, \n" +
                    "bs_cal.cal_date, \n" +
                    "bs_cal.cal_dtype, \n" +
                    "bs_cal.shift_code, \n" +
                    "bs_cal.pt_code \n" +
                    "from bs_cal \n" +
                    "where org_code = :org_code \n" +
                    "and pt_code = :pt_code \n" +
                    "and cal_date between :date1 and :date2";
            // pt_code is read through DataRowUtils.getStringOrOld, as are org_code and cal_date
            // below.
            calParam.setString("pt_code", DataRowUtils.getStringOrOld(row, "pt_code"));
        } else {
            // This variant binds no pt_code parameter and matches on pt_code is null.
            calSql = "select bs_cal.org_code, \n" +
                    "bs_cal.seq, \n" +
                    "bs_cal.cal_date, \n" +
                    "bs_cal.cal_dtype, \n" +
                    "bs_cal.shift_code, \n" +
                    "bs_cal.pt_code \n" +
                    "from bs_cal \n" +
                    "where org_code = :org_code \n" +
                    "and pt_code is null \n" +
                    "and cal_date between :date1 and :date2";
        }

        //2.获取当前组织机构，当前修改的日期前一天,当前修改的日期,当前修改的日期后一天
        // ,从而获取班次日历的数据，需根据日期排序
        calParam.setString("org_code", DataRowUtils.getStringOrOld(row, "org_code"));
        // The edited date anchors a three-day window read in one query.
        Date date = DataRowUtils.getDateOrOld(row, "cal_date");
        // Example: cal_date 2021-09-09 gives date1 2021-09-08 and date2 2021-09-10, and between
        // includes both ends.
        calParam.setDate("date1", DateTimeUtils.addDays(date, -1));
        calParam.setDate("date2", DateTimeUtils.addDays(date, 1));
        // The result can hold one to three rows depending on which neighbouring dates have
        // calendar rows.
        DataTable calTable = masterDaoHelper.select(calSql, calParam);

        //获取班次日期数据
        List<DataRowImpl> sortDate = calTable.stream().sorted(Comparator.comparing(o -> o.getDate("cal_date"), Comparator.naturalOrder())).collect(Collectors.toList());
        // The select has no order by, so the rows are sorted by cal_date and written back into
        // calTable. The index lookups below rely on this date order.
        calTable.clear();
        calTable.addRows(sortDate);

        //修改之前的前一天的行，previousDateRow
        DataRow calbeforeRow = calTable.get(0).getDate("cal_date").before(date) ? calTable.get(0) : null;
        // The first row is the previous day only when it is dated before the edited day. A
        // neighbour without a row is left null and treated as a non-working day. Each of the
        // three dates is expected to have at most one row in the window.
        int calTypeBefore = calbeforeRow == null ? 0 : calbeforeRow.getInt("cal_dtype");
        // Example: rows for 09-08, 09-09 and 09-10 give calIndex 1 with the next day at 2. Without
        // a 09-08 row, the edited day is at index 0 and 09-10 at index 1.
        int calIndex = calbeforeRow == null ? 0 : 1;
        //当前修改的行currentDateRow
        DataRow calRow = calTable.get(calIndex);
        calRow.getInt("cal_dtype");
        //修改之后的后一天的行nextDateRow
        DataRow calNextDateRow = calTable.size() > calIndex + 1 ? calTable.get(calIndex + 1) : null;
        // A missing next day counts as cal_dtype 0, so the next-day block at the end of the method
        // is skipped.
        int calTypeNext = calNextDateRow == null ? 0 : calNextDateRow.getInt("cal_dtype");
        //取到班次时段

        String shiftDtSql = "select bs_shift_dt.org_code, \n" +
                "bs_shift_dt.shift_code, \n" +
                "bs_shift_dt.seq, \n" +
                "bs_shift_dt.shift_b, \n" +
                "bs_shift_dt.shift_e, \n" +
                "bs_shift.shift_type, \n" +
                "bs_shift_dt.wday \n" +
                "from bs_shift_dt \n" +
                "left join bs_shift on bs_shift.org_code = bs_shift_dt.org_code and bs_shift_dt.shift_code = bs_shift.shift_code \n" +
                "where bs_shift_dt.org_code = :org_code \n" +
                "and bs_shift_dt.shift_code = :shift_code";

        //previousDateRow:班次时段信息
        DataRow firstShiftDtParam = DataRowImpl.create();
        firstShiftDtParam.setString("org_code", DataRowUtils.getStringOrOld(row, "org_code"));
        // A missing previous day binds shift_code as null. In SQL an equality with null matches no
        // row, so that segment table comes back empty.
        firstShiftDtParam.setString("shift_code", calbeforeRow == null ? null : calbeforeRow.getString("shift_code"));
        DataTable firstShiftDt = masterDaoHelper.select(shiftDtSql, firstShiftDtParam);

        //currentDateRow:班次时段信息
        DataRow shiftDtParam = DataRowImpl.create();
        shiftDtParam.setString("org_code", DataRowUtils.getStringOrOld(row, "org_code"));
        shiftDtParam.setString("shift_code", calRow.getString("shift_code"));
        // The edited day's segments are always loaded, because both neighbour checks compare
        // against them.
        DataTable shiftDt = masterDaoHelper.select(shiftDtSql, shiftDtParam);

        //nextDateRow:班次时段信息
        DataRow secondShiftDtParam = DataRowImpl.create();
        secondShiftDtParam.setString("org_code", DataRowUtils.getStringOrOld(row, "org_code"));
        // As for the previous day, a missing next day yields an empty segment table.
        secondShiftDtParam.setString("shift_code", calNextDateRow == null ? null : calNextDateRow.getString("shift_code"));
        DataTable secondShiftDt = masterDaoHelper.select(shiftDtSql, secondShiftDtParam);

        //根据班次时段的信息，先循环判断是否含有前一天或者后一天的行，因为前后天可能也有需要连班上去的日期，所以要先判断是否有第二天，再判断是否有前一天
        //用于存储需要拆分从而添加进班次时段信息的Table
        DataTable needAddShiftDtTable = new DataTable();
        // Edited-day segments whose end is not after their begin are replaced by two halves: one
        // ending 23:59 on the edited date and one starting 00:00 on the following date. The halves
        // are gathered in needAddShiftDtTable so that shiftDt.size() does not change while this
        // loop runs. After the loop they are appended, and a compareTimeDayUtil filter keeps only
        // rows whose end is after their begin, which removes the original spanning rows.
        int i = 0;
        while (i < shiftDt.size()) {
            DataRow dataRow = shiftDt.get(i);
            //判断页面时间是否是00:00
            boolean needBreak = "00:00".equals(dataRow.getString("shift_e"));
            //如果是，模仿班次日历，才用23:59
            if (needBreak) {
                // An end of 00:00 is read as midnight. Rewriting it to 23:59 keeps the segment on
                // its own date, so 18:00 to 00:00 becomes 18:00 to 23:59 and is neither split nor
                // removed by the later filter.
                dataRow.setString("shift_e", "23:59");
//                如果拆分后的结果没有日期数据，则添加当前修改行的日期
                if (dataRow.notExists("cal_date")) {
                    // Because the segment query returns no cal_date, this sets the edited date on
                    // segments that stay on that day.
                    dataRow.setDate("cal_date", calRow.getDate("cal_date"));
                }
            }
            if (!needBreak) {
                // Example on 2021-09-09: 22:00 to 06:00 becomes 22:00 to 23:59 dated 09-09 and
                // 00:00 to 06:00 dated 09-10.
                if (compareTimeDayUtil(dataRow.getString("shift_b"), dataRow.getString("shift_e"))) {
                    DataRowImpl firstDateRow = new DataRowImpl();
                    firstDateRow.setString("org_code", dataRow.getString("org_code"));
                    firstDateRow.setString("shift_code", dataRow.getString("shift_code"));
                    // Both halves get seq size plus one. These rows live only in memory for the
                    // checks and are not saved by this method.
                    firstDateRow.setLong("seq", shiftDt.size() + 1);
                    firstDateRow.setString("shift_b", dataRow.getString("shift_b"));
                    firstDateRow.setString("shift_e", "23:59");
                    firstDateRow.setInt("wday", dataRow.getInt("wday"));
                    //当前日期
                    firstDateRow.setDate("cal_date", calRow.getDate("cal_date"));
                    firstDateRow.setInt("shift_type", dataRow.getInt("shift_type"));
                    needAddShiftDtTable.add(firstDateRow);

                    DataRowImpl secondDateRow = new DataRowImpl();
                    secondDateRow.setString("org_code", dataRow.getString("org_code"));
                    secondDateRow.setString("shift_code", dataRow.getString("shift_code"));
                    secondDateRow.setLong("seq", shiftDt.size() + 1);
                    secondDateRow.setString("shift_b", "00:00");
                    secondDateRow.setString("shift_e", dataRow.getString("shift_e"));
                    secondDateRow.setInt("wday", dataRow.getInt("wday"));
                    //后一天日期
                    secondDateRow.setDate("cal_date", DateTimeUtils.addDays(calRow.getDate("cal_date"), 1));
                    secondDateRow.setInt("shift_type", dataRow.getInt("shift_type"));
                    needAddShiftDtTable.add(secondDateRow);
                } else {
//                 如果拆分后的结果没有日期数据，则添加当前修改行的日期
                    if (dataRow.notExists("cal_date")) {
                        // Segments that do not span midnight keep their times and only receive the
                        // edited date.
                        dataRow.setDate("cal_date", calRow.getDate("cal_date"));
                    }
                }
            }
            // A null wday becomes 0, so the getInt reads in the weekday filters below work on a
            // number.
            if (dataRow.existsAndIsNull("wday")) {
                dataRow.setInt("wday", 0);
            }
            i++;
        }
        //将拆分后的结果添加进班次时段信息
        shiftDt.addRows(needAddShiftDtTable.getRows());
        //结束时分早于开始时分的行末尾只有00:00和23：59的行需要被移除，不需要存入数据库
        List<DataRowImpl> needSaveSecondShiftDt = shiftDt.stream().filter(o -> !compareTimeDayUtil(o.getString("shift_b"), o.getString("shift_e"))).collect(Collectors.toList());
        //清空Table
        shiftDt.clear();
        //变更Table值
        shiftDt.addRows(needSaveSecondShiftDt);


        //判断修改之前的班次日历前一天是否有跨日行
        boolean beforeHasSpan = firstShiftDt.stream().anyMatch(o -> compareTimeDayUtil(o.getString("shift_b"), o.getString("shift_e")));
        //如果当前状态为工作日，需要拆分在第一天的班次时段对应的行
        if (1 == calTypeBefore) {
            //如果前一天有跨日行，则要拆分
            if (beforeHasSpan) {
                //用于存储需要拆分从而添加进班次时段信息的Table
                DataTable needAddFirstShiftDtTable = new DataTable();
                // The same split, append and filter steps run on the previous day's segments,
                // dated from calbeforeRow. They run only when that day has cal_dtype 1 and at
                // least one of its segments crosses midnight.
                int i1 = 0;
                while (i1 < firstShiftDt.size()) {
                    // calbeforeRow is non-null here, because calTypeBefore is 1 only when a
                    // previous-day row was found.
                    DataRow dataRow = firstShiftDt.get(i1);
                    //判断页面时间是否是00:00
                    boolean needBreak = "00:00".equals(dataRow.getString("shift_e"));
                    //如果是，模仿班次日历，才用23:59
                    if (needBreak) {
                        // The midnight end rewrite matches the edited-day loop, so a previous-day
                        // 18:00 to 00:00 segment is kept whole on the previous date.
                        dataRow.setString("shift_e", "23:59");
//                如果拆分后的结果没有日期数据，则添加当前修改行的日期
                        if (dataRow.notExists("cal_date")) {
                            // Segments that end at midnight take the previous day's date.
                            dataRow.setDate("cal_date", calbeforeRow.getDate("cal_date"));
                        }
                    }
                    if (!needBreak) {
                        // A spanning previous-day segment is split across the previous date and
                        // the edited date.
                        if (compareTimeDayUtil(dataRow.getString("shift_b"), dataRow.getString("shift_e"))) {
                            DataRowImpl firstDateRow = new DataRowImpl();
                            firstDateRow.setString("org_code", dataRow.getString("org_code"));
                            firstDateRow.setString("shift_code", dataRow.getString("shift_code"));
                            firstDateRow.setLong("seq", firstShiftDt.size() + 1);
                            firstDateRow.setString("shift_b", dataRow.getString("shift_b"));
                            firstDateRow.setString("shift_e", "23:59");
                            firstDateRow.setInt("wday", dataRow.getInt("wday"));
                            //当前日期
                            firstDateRow.setDate("cal_date", calbeforeRow.getDate("cal_date"));
                            firstDateRow.setInt("shift_type", dataRow.getInt("shift_type"));
                            needAddFirstShiftDtTable.add(firstDateRow);

                            DataRowImpl secondDateRow = new DataRowImpl();
                            secondDateRow.setString("org_code", dataRow.getString("org_code"));
                            secondDateRow.setString("shift_code", dataRow.getString("shift_code"));
                            secondDateRow.setLong("seq", firstShiftDt.size() + 1);
                            secondDateRow.setString("shift_b", "00:00");
                            secondDateRow.setString("shift_e", dataRow.getString("shift_e"));
                            secondDateRow.setInt("wday", dataRow.getInt("wday"));
                            //后一天日期
                            secondDateRow.setDate("cal_date", DateTimeUtils.addDays(calbeforeRow.getDate("cal_date"), 1));
                            secondDateRow.setInt("shift_type", dataRow.getInt("shift_type"));
                            needAddFirstShiftDtTable.add(secondDateRow);
                        } else {
//                 如果拆分后的结果没有日期数据，则添加当前修改行的日期
                            if (dataRow.notExists("cal_date")) {
                                // Non-spanning previous-day segments receive the previous date
                                // only when they lack one.
                                dataRow.setDate("cal_date", calbeforeRow.getDate("cal_date"));
                            }
                        }
                    }
                    i1++;
                }
                //将拆分后的结果添加进班次时段信息
                firstShiftDt.addRows(needAddFirstShiftDtTable.getRows());
                //结束时分早于开始时分的行末尾只有00:00和23：59的行需要被移除，不需要存入数据库
                List<DataRowImpl> needSaveFirstShiftDt = firstShiftDt.stream().filter(o -> !compareTimeDayUtil(o.getString("shift_b"), o.getString("shift_e"))).collect(Collectors.toList());
                //清空Table
                firstShiftDt.clear();
                //变更Table值
                firstShiftDt.addRows(needSaveFirstShiftDt);
                // After filtering, null wday values are set to 0, as in the edited-day loop.
                firstShiftDt.forEach(dataRow -> {
                    if (dataRow.existsAndIsNull("wday")) {
                        dataRow.setInt("wday", 0);
                    }
                });
            } else {
                // With no spanning segment, previous-day rows are neither split nor removed; they
                // only receive a missing cal_date and a zero wday.
                firstShiftDt.forEach(dataRow -> {
                    //如果拆分后的结果没有日期数据，则添加当前行的日期
                    if (dataRow.notExists("cal_date")) {
                        dataRow.setDate("cal_date", calbeforeRow.getDate("cal_date"));
                    }
                    if (dataRow.existsAndIsNull("wday")) {
                        dataRow.setInt("wday", 0);
                    }
                });
            }


            //将数据循环跟ruleBase一样，判断是否有冲突
            //判断第一天的班次时段是否是按周（班次时段添加的是周）
            boolean firstIsWeek = firstShiftDt.stream().allMatch(o -> 2 == o.getInt("shift_type"));
            //判断第2天的班次时段的type
            boolean shiftIsWeek = shiftDt.stream().allMatch(o -> 2 == o.getInt("shift_type"));

            //如果第一天是周，第二天非周
            if (firstIsWeek && !shiftIsWeek) {
                // Here every previous-day segment has shift_type 2 and at least one edited-day
                // segment does not. Only previous-day segments whose wday equals
                // BsUtils.dateToWeek of the first row's date are compared, each against every
                // edited-day segment, with the previous day supplying the end time.
                int week = BsUtils.dateToWeek(firstShiftDt.get(0).getDate("cal_date"));
                // The matching rows are copied into a separate table so firstShiftDt keeps all its
                // rows for the other cases.
                DataTable firstWeekDt = new DataTable();
                //将第一天的班次时段中和第一天星期数相符合的数据取到
                firstWeekDt.addRows(firstShiftDt.stream().filter(o -> week == o.getInt("wday")).collect(Collectors.toList()));
                //双重循环，逐个时段对比
                for (int i1 = 0; i1 < firstWeekDt.size(); i1++) {
                    // In every pair case, the previous-day row comes first, so its end is tested
                    // against the edited-day row's begin.
                    DataRow firstRow = firstWeekDt.get(i1);
                    for (int j = 0; j < shiftDt.size(); j++) {
                        DataRow shiftDtRow = shiftDt.get(j);
                        //逐个时段对比
                        judeTwoRowTime(firstRow, shiftDtRow);
                    }
                }
            }
            //如果第一天是非周，第二天是周
            if (!firstIsWeek && shiftIsWeek) {
                // This is the mirror case: every edited-day segment has shift_type 2 and at least
                // one previous-day segment does not. Only edited-day segments for the weekday of
                // the first edited-day row's date are used, and all previous-day segments are
                // compared against them.
                int week = BsUtils.dateToWeek(shiftDt.get(0).getDate("cal_date"));
                DataTable shiftWeekDt = new DataTable();
                //将第二天的班次时段中和第二天星期数相符合的数据取到
                shiftWeekDt.addRows(shiftDt.stream().filter(o -> week == o.getInt("wday")).collect(Collectors.toList()));
                //双重循环，逐个时段对比
                for (int i1 = 0; i1 < firstShiftDt.size(); i1++) {
                    // Each previous-day segment is paired with each weekday-matched edited-day
                    // segment.
                    DataRow firstRow = firstShiftDt.get(i1);
                    for (int j = 0; j < shiftWeekDt.size(); j++) {
                        DataRow shiftDtRow = shiftWeekDt.get(j);
                        //逐个时段对比
                        judeTwoRowTime(firstRow, shiftDtRow);
                    }
                }
            }
            //如果第一天第二天都是周
            if (firstIsWeek && shiftIsWeek) {
                //获取第一天的星期数
                int firstWeek = BsUtils.dateToWeek(firstShiftDt.get(0).getDate("cal_date"));
                // When both days' segments all have shift_type 2, each side is narrowed to its own
                // date's weekday before the pairwise comparison.
                DataTable firstWeekDt = new DataTable();
                //和第一天星期数相符合的数据取到
                firstWeekDt.addRows(firstShiftDt.stream().filter(o -> firstWeek == o.getInt("wday")).collect(Collectors.toList()));
                //获取第二天的星期数
                int shiftWeek = BsUtils.dateToWeek(shiftDt.get(0).getDate("cal_date"));
                // The edited day's weekday comes from its first remaining segment row, which
                // carries the edited date unless it is a moved morning half.
                DataTable shiftWeekDt = new DataTable();
                //和第二天星期数相符合的数据取到
                shiftWeekDt.addRows(shiftDt.stream().filter(o -> shiftWeek == o.getInt("wday")).collect(Collectors.toList()));
                //双重循环，逐个时段对比
                for (int i1 = 0; i1 < firstWeekDt.size(); i1++) {
                    // Only weekday-matched rows from both sides take part in the comparison.
                    DataRow firstRow = firstWeekDt.get(i1);
                    for (int j = 0; j < shiftWeekDt.size(); j++) {
                        DataRow shiftDtRow = shiftWeekDt.get(j);
                        //逐个时段对比
                        judeTwoRowTime(firstRow, shiftDtRow);
                    }
                }
            }
            //如果第一天第二天都是非周，直接对比
            if (!firstIsWeek && !shiftIsWeek) {
                // When neither day is all shift_type 2, every previous-day segment is compared
                // with every edited-day segment, and the first overlap throws.
                for (int i1 = 0; i1 < firstShiftDt.size(); i1++) {
                    DataRow firstRow = firstShiftDt.get(i1);
                    for (int j = 0; j < shiftDt.size(); j++) {
                        DataRow shiftDtRow = shiftDt.get(j);
                        //逐个时段对比
                        judeTwoRowTime(firstRow, shiftDtRow);
                    }
                }
            }
        }
        //如果第三天是工作日，判断第三天是否有跨日行
        if (1 == calTypeNext) {
            //判断修改之前的班次日历后一天是否有跨日行
            boolean nextHasSpan = secondShiftDt.stream().anyMatch(o -> compareTimeDayUtil(o.getString("shift_b"), o.getString("shift_e")));
            // The next-day check runs only when the next day has cal_dtype 1. Its spanning
            // segments are split with calNextDateRow's date and the date after it, using the same
            // append and filter steps.
            if (nextHasSpan) {
                //用于存储需要拆分从而添加进班次时段信息的Table
                DataTable needAddSecondShiftDtTable = new DataTable();
                int i1 = 0;
                // calNextDateRow is non-null here, because calTypeNext is 1 only when a next-day
                // row exists.
                while (i1 < secondShiftDt.size()) {
                    DataRow dataRow = secondShiftDt.get(i1);
                    //判断页面时间是否是00:00
                    boolean needBreak = "00:00".equals(dataRow.getString("shift_e"));
                    //如果是，模仿班次日历，才用23:59
                    if (needBreak) {
                        // The midnight end rewrite keeps a next-day 18:00 to 00:00 segment whole
                        // on the next date.
                        dataRow.setString("shift_e", "23:59");
//                如果拆分后的结果没有日期数据，则添加当前修改行的日期
                        if (dataRow.notExists("cal_date")) {
                            // Segments that end at midnight take the next day's date.
                            dataRow.setDate("cal_date", calNextDateRow.getDate("cal_date"));
                        }
                    }
                    if (!needBreak) {
                        // A spanning next-day segment becomes a 23:59 half on the next date and a
                        // 00:00 half on the day after it.
                        if (compareTimeDayUtil(dataRow.getString("shift_b"), dataRow.getString("shift_e"))) {
                            DataRowImpl firstDateRow = new DataRowImpl();
                            firstDateRow.setString("org_code", dataRow.getString("org_code"));
                            firstDateRow.setString("shift_code", dataRow.getString("shift_code"));
                            firstDateRow.setLong("seq", secondShiftDt.size() + 1);
                            firstDateRow.setString("shift_b", dataRow.getString("shift_b"));
                            firstDateRow.setString("shift_e", "23:59");
                            firstDateRow.setInt("wday", dataRow.getInt("wday"));
                            //当前日期
                            firstDateRow.setDate("cal_date", calNextDateRow.getDate("cal_date"));
                            firstDateRow.setInt("shift_type", dataRow.getInt("shift_type"));
                            needAddSecondShiftDtTable.add(firstDateRow);

                            DataRowImpl secondDateRow = new DataRowImpl();
                            secondDateRow.setString("org_code", dataRow.getString("org_code"));
                            secondDateRow.setString("shift_code", dataRow.getString("shift_code"));
                            secondDateRow.setLong("seq", secondShiftDt.size() + 1);
                            secondDateRow.setString("shift_b", "00:00");
                            secondDateRow.setString("shift_e", dataRow.getString("shift_e"));
                            secondDateRow.setInt("wday", dataRow.getInt("wday"));
                            //后一天日期
                            secondDateRow.setDate("cal_date", DateTimeUtils.addDays(calNextDateRow.getDate("cal_date"), 1));
                            secondDateRow.setInt("shift_type", dataRow.getInt("shift_type"));
                            needAddSecondShiftDtTable.add(secondDateRow);
                        } else {
//                 如果拆分后的结果没有日期数据，则添加当前修改行的日期
                            if (dataRow.notExists("cal_date")) {
                                // Non-spanning next-day segments receive the next date only when
                                // they lack one.
                                dataRow.setDate("cal_date", calNextDateRow.getDate("cal_date"));
                            }
                        }
                    }
                    i1++;
                }
                //将拆分后的结果添加进班次时段信息
                secondShiftDt.addRows(needAddSecondShiftDtTable.getRows());
                //结束时分早于开始时分的行末尾只有00:00和23：59的行需要被移除，不需要存入数据库
                List<DataRowImpl> needSaveNextShiftDt = secondShiftDt.stream().filter(o -> !compareTimeDayUtil(o.getString("shift_b"), o.getString("shift_e"))).collect(Collectors.toList());
                //清空Table
                secondShiftDt.clear();
                //变更Table值
                secondShiftDt.addRows(needSaveNextShiftDt);
            } else {
                // Without a spanning segment, every next-day row is set to the next day's date,
                // overwriting any existing value. The previous-day branch instead fills only a
                // missing date.
                secondShiftDt.forEach(dataRow -> {
                    dataRow.setDate("cal_date", calNextDateRow.getDate("cal_date"));
                });
            }
            //将数据循环跟ruleBase一样，判断是否有冲突
            //判断第三天的班次时段是否是按周（班次时段添加的是周）
            boolean secondIsWeek = secondShiftDt.stream().allMatch(o -> 2 == o.getInt("shift_type"));

            //判断第二天的班次时段的type
            boolean shiftIsWeek = shiftDt.stream().allMatch(o -> 2 == o.getInt("shift_type"));

            //如果第三天是周，第二天非周
            if (secondIsWeek && !shiftIsWeek) {
                // In the next-day cases the edited-day row is the first argument, so its end is
                // tested against the next-day row's begin. Example: edited 09-09 22:00 to 06:00
                // yields 09-10 00:00 to 06:00, and a 09-10 segment starting 05:30 fails.
                int week = BsUtils.dateToWeek(secondShiftDt.get(0).getDate("cal_date"));
                // Only next-day segments for that day's weekday are kept when the next day is all
                // shift_type 2 and the edited day is not.
                DataTable secondeWeekDt = new DataTable();
                //将第三天的班次时段中和第三天星期数相符合的数据取到
                secondeWeekDt.addRows(secondShiftDt.stream().filter(o -> week == o.getInt("wday")).collect(Collectors.toList()));
                //双重循环，逐个时段对比
                for (int i1 = 0; i1 < shiftDt.size(); i1++) {
                    // Each edited-day segment is paired with each weekday-matched next-day
                    // segment.
                    DataRow shiftDtRow = shiftDt.get(i1);
                    for (int j = 0; j < secondeWeekDt.size(); j++) {
                        DataRow secondRow = secondeWeekDt.get(j);
                        //逐个时段对比
                        judeTwoRowTime(shiftDtRow, secondRow);
                    }
                }
            }
            //如果第三天是非周，第二天是周
            if (!secondIsWeek && shiftIsWeek) {
                // The edited day's weekday is taken from calRow's own date here, not from a
                // segment row.
                int week = BsUtils.dateToWeek(calRow.getDate("cal_date"));
                DataTable shiftWeekDt = new DataTable();
                //将第二天的班次时段中和第二天星期数相符合的数据取到
                shiftWeekDt.addRows(shiftDt.stream().filter(o -> week == o.getInt("wday")).collect(Collectors.toList()));
                //双重循环，逐个时段对比
                for (int i1 = 0; i1 < shiftWeekDt.size(); i1++) {
                    DataRow shiftDtRow = shiftWeekDt.get(i1);
                    for (int j = 0; j < secondShiftDt.size(); j++) {
                        DataRow secondRow = secondShiftDt.get(j);
                        //逐个时段对比
                        judeTwoRowTime(shiftDtRow, secondRow);
                    }
                }
            }
            //如果第二天第三天都是周
            if (secondIsWeek && shiftIsWeek) {
                // With both sides all shift_type 2, the edited day is narrowed by calRow's weekday
                // and the next day by calNextDateRow's weekday.
                int shiftWeek = BsUtils.dateToWeek(calRow.getDate("cal_date"));
                DataTable shiftWeekDt = new DataTable();
                //和第二天星期数相符合的数据取到
                shiftWeekDt.addRows(shiftDt.stream().filter(o -> shiftWeek == o.getInt("wday")).collect(Collectors.toList()));
                // The next day's weekday comes straight from its calendar row.
                int secondWeek = BsUtils.dateToWeek(calNextDateRow.getDate("cal_date"));
                DataTable secondWeekDt = new DataTable();
                //和第三天星期数相符合的数据取到
                secondWeekDt.addRows(secondShiftDt.stream().filter(o -> secondWeek == o.getInt("wday")).collect(Collectors.toList()));
                //双重循环，逐个时段对比
                for (int i1 = 0; i1 < shiftWeekDt.size(); i1++) {
                    DataRow shiftDtRow = shiftWeekDt.get(i1);
                    for (int j = 0; j < secondWeekDt.size(); j++) {
                        DataRow secondRow = secondWeekDt.get(j);
                        //逐个时段对比
                        judeTwoRowTime(shiftDtRow, secondRow);
                    }
                }
            }
            //如果第二天第三天都是非周，直接对比
            if (!secondIsWeek && !shiftIsWeek) {
                // When neither side is all shift_type 2, every edited-day segment is compared with
                // every next-day segment.
                for (int i1 = 0; i1 < shiftDt.size(); i1++) {
                    DataRow shiftDtRow = shiftDt.get(i1);
                    for (int j = 0; j < secondShiftDt.size(); j++) {
                        DataRow secondRow = secondShiftDt.get(j);
                        //逐个时段对比
                        judeTwoRowTime(shiftDtRow, secondRow);
                    }
                }
            }
        }
    }

    /**
     * 初始化班次&排班等日历信息
     *
     * @param params 例子：
     *               {
     *               "org_code":"001001",
     *               "ayear":"2021",
     *               }
     * @return 例子：
     * {
     * "store_cal":[
     * {
     * "global_id":"1",
     * "org_code":"001001",
     * "cal_date":"2021-09-09",
     * "cal_dtype":"1",
     * "shift_code":"001",
     * "pt_code":"001"
     * }
     * ]
     * }
     */
    @RequestMapping(value = "/initializeShiftData", method = {RequestMethod.POST})
    @ResponseBody
    @MasterTransactional
    public DataRow initializeData(@RequestBody final Params params) {
        // Regenerates one year of the organization's calendar rows that have no pt_code, and
        // returns them.
        DataRow result = new DataRowImpl();
        // Both org_code and ayear must pass checkParams before any lookup or write.
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "ayear", 3L);

        // checkData selects its check by check_type and model_code, and receives the org_code
        // being validated in the same row.
        DataRow checkParms = new DataRowImpl();
        checkParms.setLong("check_type", 9L);
        checkParms.setString("model_code", "ims_org");
        checkParms.setString("org_code", params.getString("org_code"));
        checkHelper.checkData(checkParms);

        // The generated rows are returned under store_cal. An empty list means nothing was deleted
        // or inserted.
        result.setObject("store_cal", initializeShiftData(params));

        return result;
    }


    /**
     * 取得参数中班次日历对应的班次时段
     *
     * @param params 例子：
     *               {
     *               "org_code":"003502",
     *               "shift_code":"001"
     *               }
     * @return 例子：
     * {
     * "shift_dt":[
     * {
     * "seq":1,
     * "shift_b":"09:00",
     * "shift_e":"18:00",
     * "org_code":"003502",
     * "shift_code":"001"
     * },
     * {
     * "seq":2,
     * "shift_b":"23:00",
     * "shift_e":"09:00",
     * "org_code":"003502",
     * "shift_code":"001"
     * }
     * ]
     * }
     */
    @RequestMapping(value = "/getShiftDtData", method = RequestMethod.POST)
    @ResponseBody
    public DataRow getShiftDtData(@RequestBody final Params params) {
        // Returns the segments of one shift under shift_dt, using the same lookup as getPtDtData.
        DataRow result = new DataRowImpl();
        // Only org_code and shift_code are checked here; getShiftDtByShiftCode also reads cal_date
        // from params to work out the weekday.
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "shift_code", 3L);
        // setObject's return value is the response body.
        return result.setObject("shift_dt", getShiftDtByShiftCode(params));
    }

    /**
     * 取得参数中班次日历 公共组合
     *
     * @param params 例子：
     *               {
     *               "org_code":"003502",
     *               "pt_code":"001",
     *               "shift_code":"001",
     *               "cal_date":"2021-11-05",
     *               }
     * @return
     */
    @RequestMapping(value = "/getPtDtData", method = RequestMethod.POST)
    @ResponseBody
    public DataRow getPtDtData(@RequestBody final Params params) {
        // Validates four fields and then runs the same segment lookup, returning it under pt_dt.
        DataRow result = new DataRowImpl();
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "pt_code", 3L);
        checkHelper.checkParams(params, "shift_code", 3L);
        checkHelper.checkParams(params, "cal_date", 3L);
        // The segment query itself filters by org_code, shift_code and, for shift_type 2, the
        // weekday.
        return result.setObject("pt_dt", getShiftDtByShiftCode(params));
    }

    /**
     * 初始化班次&排班/按公共组合 等日历信息
     *
     * @param params 例子：
     *               {
     *               "org_code":"001001",
     *               "ayear":"2021",
     *               "pt_code":"1",
     *               }
     * @return 例子：
     * {
     * "pt_data":[
     * {
     * "global_id":"1",
     * "org_code":"001001",
     * "cal_date":"2021-09-09",
     * "cal_dtype":"1",
     * "shift_code":"001",
     * "pt_code":"001"
     * }
     * ]
     * }
     */
    @RequestMapping(value = "/initializePtData", method = {RequestMethod.POST})
    @ResponseBody
    @MasterTransactional
    public DataRow initializePtData(@RequestBody final Params params) {
        // Regenerates one year of calendar rows for a single pt_code, after checking the
        // organization and the pt record.
        DataRow result = new DataRowImpl();
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "ayear", 3L);
        // pt_code is required here, because the generated rows and the delete are both scoped by
        // it.
        checkHelper.checkParams(params, "pt_code", 3L);

        // One row object serves both checkData calls.
        DataRow checkParms = new DataRowImpl();
        //1.验证机构保存验证
        checkParms.setLong("check_type", 9L);
        checkParms.setString("model_code", "ims_org");
        checkParms.setString("org_code", params.getString("org_code"));
        checkHelper.checkData(checkParms);
        //2.验证公共组合保存验证
        checkParms.setLong("check_type", 9L);
        checkParms.setString("model_code", "bs_pt");
        checkParms.setString("pt_code", params.getString("pt_code"));
        checkHelper.checkData(checkParms);

        // The rows are returned under pt_data.
        return result.setObject("pt_data", initializeDataByPtCode(params));
    }

    /**
     * 取得参数中班次对应的班次时段，按周间班次时只取cal_date对应星期的时段
     *
     * @param params 例子：
     *               {
     *               "org_code":"003502",
     *               "shift_code":"001",
     *               "cal_date":"2021-11-05"
     *               }
     * @return 班次时段
     */
    private DataTable getShiftDtByShiftCode(final Params params) {
        // Builds the bind row for the segment query: org_code and shift_code from params, plus the
        // weekday of cal_date.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", params.getString("org_code"));
        dataRow.setString("shift_code", params.getString("shift_code"));
        DataRow shiftParams = DataRowImpl.create();
        shiftParams.setString("model_code", "bs_shift");
        shiftParams.setLong("check_type", 1L);
        shiftParams.setString("org_code", params.getString("org_code"));
        shiftParams.setString("shift_code", params.getString("shift_code"));
        // checkData returns the bs_shift row, whose shift_type decides whether the segments are
        // narrowed to one weekday.
        DataRow shiftRow = checkHelper.checkData(shiftParams);
        int shiftType = shiftRow.getInt("shift_type");
        // The weekday is computed for every shift type, but :wday is referenced in the SQL only
        // when shift_type is 2.
        int week = BsUtils.dateToWeek(params.getDate("cal_date"));
        dataRow.setInt("wday", week);
        StringBuilder sql = new StringBuilder();
        sql.append(
                "select bs_shift_dt.org_code, \n" +
                        "bs_shift_dt.shift_code, \n" +
                        "bs_shift_dt.seq, \n" +
                        "bs_shift_dt.shift_b, \n" +
                        "bs_shift_dt.shift_e, \n" +
                        "bs_shift_dt.wday \n" +
                        "from bs_shift_dt \n" +
                        "where bs_shift_dt.org_code = :org_code \n" +
                        "and bs_shift_dt.shift_code = :shift_code \n"
        );
        // Example: for a shift_type 2 shift and cal_date 2021-11-05, only segments whose wday
        // equals BsUtils.dateToWeek of that date are returned. For any other type, all segments of
        // the shift come back.
        if (shiftType == 2) {
            sql.append(
                    " and bs_shift_dt.wday = :wday"
            );
        }
        // The rows come back in database order, as the query has no order by.
        return masterDaoHelper.select(sql.toString(), dataRow);
    }

    /**
     * 初始化班次&排班等日历信息
     *
     * @param params 例子：
     *               {
     *               "org_code":"001001",
     *               "ayear":"2021",
     *               }
     * @return 生成的日历行
     */
    private List<DataRowImpl> initializeShiftData(final Params params) {
        //1.根据组织取得默认班次bsp100  获取初始化班次安排bsp101
        String bsp100 = bsOrgPrmService.getString(params.getString("org_code"), "bsp100", true);
        // bsp100 becomes the shift_code of every generated day, and bsp101 selects the day pattern
        // used for shift_type 1. Both are read for the request's org_code.
        int bsp101 = bsOrgPrmService.getInt(params.getString("org_code"), "bsp101", true);
        //2.验证班次
        DataRow shiftParams = DataRowImpl.create();
        shiftParams.setString("model_code", "bs_shift");
        shiftParams.setLong("check_type", 9L);
        shiftParams.setString("org_code", params.getString("org_code"));
        shiftParams.setString("shift_code", bsp100);
        // checkData validates that the bsp100 shift exists and returns its row.
        DataRow shiftRow = checkHelper.checkData(shiftParams);
        //3.验证班次类型，1：按日间 ,2：按周间
        int aShiftType = shiftRow.getInt("shift_type");
        // shift_type 1 takes working and rest days from the bsp101 pattern. Any other type takes
        // them from the weekdays present in the shift's segments.
        if (1 == aShiftType) {
            DataRow getRowParam = DataRowImpl.create();
            getRowParam.setInt("ayear", params.getInt("ayear"));
            getRowParam.setInt("bsp101", bsp101);
            getRowParam.setString("org_code", params.getString("org_code"));
            getRowParam.setString("bsp100", bsp100);
            // The generator receives year, pattern, organization and shift code in one row.
            List<DataRowImpl> daysDataRowByYear = getDaysDataRowByYear(getRowParam);
            //当年已有日历数据则先删除，再重新添加（参数，起始时间+最后一天时间）
            if (!daysDataRowByYear.isEmpty()) {
                // Replacement covers midnight January 1 through midnight December 31 of ayear,
                // using the two year-boundary helpers.
                Date first = getFristDayByYear(params.getInt("ayear"));
                Date last = getLastDayByYear(params.getInt("ayear"));
                DataRow dataRowDelete = DataRowImpl.create();
                dataRowDelete.setString("org_code", params.getString("org_code"));
                dataRowDelete.setDate("first_cal_date", first);
                dataRowDelete.setDate("last_cal_date", last);
                String selectSql =
                        "select 1 \n" +
                                "from bs_cal \n" +
                                "where bs_cal.org_code = :org_code \n" +
                                "and bs_cal.cal_date <= :last_cal_date \n" +
                                "and bs_cal.cal_date >= :first_cal_date ";
                // hasData probes any row of the organization in the year, whatever its pt_code.
                // The delete then removes only rows with a null or empty pt_code, so pt-scoped
                // rows survive regeneration.
                if (masterDaoHelper.hasData(selectSql, dataRowDelete)) {
                    String deleteSql =
                            "delete from bs_cal \n" +
                                    "where bs_cal.org_code = :org_code \n" +
                                    "and bs_cal.cal_date <= :last_cal_date \n" +
                                    "and bs_cal.cal_date >= :first_cal_date \n" +
                                    "and (bs_cal.pt_code is null or bs_cal.pt_code = '')";
                    // Deletion runs before the insert, so the year ends up with exactly the
                    // freshly generated rows in this scope.
                    masterDaoHelper.update(deleteSql, dataRowDelete);
                }
                // The insert runs only for a non-empty list, so an empty generation leaves
                // existing rows in place.
                masterDaoHelper.insertTable("bs_cal", daysDataRowByYear);
            }
            // The list is returned even when empty.
            return daysDataRowByYear;
        } else {
            String sql = "select bs_shift_dt.* \n" +
                    "from bs_shift_dt \n" +
                    "where bs_shift_dt.org_code=:org_code \n" +
                    "and bs_shift_dt.shift_code = :shift_code";
            // shiftRow supplies the :org_code and :shift_code bound into this segment query.
            DataTable shiftDtTable = masterDaoHelper.select(sql, shiftRow);
            DataRow notDaysParam = DataRowImpl.create();
            notDaysParam.setString("org_code", params.getString("org_code"));
            notDaysParam.setInt("ayear", params.getInt("ayear"));
            notDaysParam.setString("bsp100", bsp100);
            notDaysParam.setObject("shift_dt", shiftDtTable);
            // The segment table travels to the generator inside notDaysParam under shift_dt.
            List<DataRowImpl> weekDataRowByYear = getNotDaysDataRowByYear(notDaysParam);
            //当年已有日历数据则先删除，再重新添加（参数，起始时间+最后一天时间）
            if (!weekDataRowByYear.isEmpty()) {
                Date first = getFristDayByYear(params.getInt("ayear"));
                Date last = getLastDayByYear(params.getInt("ayear"));
                DataRow dataRowDelete = DataRowImpl.create();
                dataRowDelete.setString("org_code", params.getString("org_code"));
                dataRowDelete.setDate("first_cal_date", first);
                dataRowDelete.setDate("last_cal_date", last);
                String selectSql =
                        "select 1 \n" +
                                "from bs_cal where bs_cal.org_code = :org_code \n" +
                                "and bs_cal.cal_date <= :last_cal_date \n" +
                                "and bs_cal.cal_date >= :first_cal_date";
                // This probe also ignores pt_code, while the delete is limited to rows without
                // one.
                if (masterDaoHelper.hasData(selectSql, dataRowDelete)) {
                    String deleteSql =
                            "delete from bs_cal \n" +
                                    "where bs_cal.org_code = :org_code \n" +
                                    "and bs_cal.cal_date <= :last_cal_date \n" +
                                    "and bs_cal.cal_date >= :first_cal_date \n" +
                                    "and (bs_cal.pt_code is null or bs_cal.pt_code = '')";
                    masterDaoHelper.update(deleteSql, dataRowDelete);
                }
                // Inserts the year built from the segment weekdays.
                masterDaoHelper.insertTable("bs_cal", weekDataRowByYear);
            }
            return weekDataRowByYear;
        }
    }

    /**
     * 取得当前根据公共组合班次日历总体数据
     *
     * @param params {
     *               "org_code":"003502",
     *               "pt_code":"1"
     *               "ayear":"2021",
     *               }
     * @return
     */
    private List<DataRowImpl> initializeDataByPtCode(final Params params) {
        //1.根据组织取得默认班次bsp100  获取初始化班次安排bsp101
        String bsp100 = bsOrgPrmService.getString(params.getString("org_code"), "bsp100", true);
        // Mirrors initializeShiftData, but every generated row, the probe and the delete are
        // scoped to the request's pt_code.
        int bsp101 = bsOrgPrmService.getInt(params.getString("org_code"), "bsp101", true);
        // ptCode is written onto every generated row and bound into the probe and the delete.
        String ptCode = params.getString("pt_code");
        //2.验证默认班次
        DataRow shiftParams = DataRowImpl.create();
        shiftParams.setString("model_code", "bs_shift");
        shiftParams.setLong("check_type", 9L);
        shiftParams.setString("org_code", params.getString("org_code"));
        shiftParams.setString("shift_code", bsp100);
        DataRow shiftRow = checkHelper.checkData(shiftParams);
        //3.验证班次类型，1：按日间 ,2：按周间
        int aShiftType = shiftRow.getInt("shift_type");

        // shift_type 1 uses the bsp101 pattern; other types use the segment weekdays.
        if (1 == aShiftType) {
            DataRow ptParam = DataRowImpl.create();
            ptParam.setInt("ayear", params.getInt("ayear"));
            ptParam.setInt("bsp101", bsp101);
            ptParam.setString("org_code", params.getString("org_code"));
            ptParam.setString("bsp100", bsp100);
            ptParam.setString("pt_code", ptCode);
            // Generates the pt-scoped year with the bsp101 pattern.
            List<DataRowImpl> daysDataRowByYear = getDaysDataRowByYearPt(ptParam);
            //当年已有该公共组合的日历数据则先删除，再重新添加（参数，起始时间+最后一天时间）
            if (!daysDataRowByYear.isEmpty()) {
                Date first = getFristDayByYear(params.getInt("ayear"));
                Date last = getLastDayByYear(params.getInt("ayear"));
                DataRow dataRowDelete = DataRowImpl.create();
                dataRowDelete.setString("org_code", params.getString("org_code"));
                dataRowDelete.setDate("first_cal_date", first);
                dataRowDelete.setDate("last_cal_date", last);
                // Both the probe and the delete filter on pt_code. Only this pt_code's rows in the
                // year are replaced; rows of other pt codes and rows without one stay.
                dataRowDelete.setString("pt_code", ptCode);
                String selectSql =
                        "select 1 \n" +
                                "from bs_cal \n" +
                                "where bs_cal.org_code = :org_code \n" +
                                "and bs_cal.cal_date <= :last_cal_date \n" +
                                "and bs_cal.cal_date >= :first_cal_date \n" +
                                "and bs_cal.pt_code = :pt_code";
                if (masterDaoHelper.hasData(selectSql, dataRowDelete)) {
                    String deleteSql =
                            "delete from bs_cal \n" +
                                    "where bs_cal.org_code = :org_code \n" +
                                    "and bs_cal.cal_date <= :last_cal_date \n" +
                                    "and bs_cal.cal_date >= :first_cal_date \n" +
                                    "and bs_cal.pt_code = :pt_code";
                    // The old pt-scoped rows are removed before the insert.
                    masterDaoHelper.update(deleteSql, dataRowDelete);
                }
                masterDaoHelper.insertTable("bs_cal", daysDataRowByYear);
            }
            return daysDataRowByYear;
        } else {
            //查询班次时段信息
            String sql = "select bs_shift_dt.* \n" +
                    "from bs_shift_dt \n" +
                    "where bs_shift_dt.org_code = :org_code \n" +
                    "and bs_shift_dt.shift_code = :shift_code";
            // The default shift's segments decide which weekdays are working days.
            DataTable shiftDtTable = masterDaoHelper.select(sql, shiftRow);
            DataRow ptParam = DataRowImpl.create();
            ptParam.setInt("ayear", params.getInt("ayear"));
            ptParam.setString("org_code", params.getString("org_code"));
            ptParam.setString("bsp100", bsp100);
            ptParam.setString("pt_code", ptCode);
            ptParam.setObject("shift_dt", shiftDtTable);

            // Generates the pt-scoped year from the segment weekdays.
            List<DataRowImpl> weekDataRowByYear = getNotDaysDataRowByYearPt(ptParam);
            //当年已有该公共组合的日历数据则先删除，再重新添加（参数，起始时间+最后一天时间）
            if (!weekDataRowByYear.isEmpty()) {
                Date first = getFristDayByYear(params.getInt("ayear"));
                Date last = getLastDayByYear(params.getInt("ayear"));
                DataRow dataRowDelete = DataRowImpl.create();
                dataRowDelete.setString("org_code", params.getString("org_code"));
                dataRowDelete.setDate("first_cal_date", first);
                dataRowDelete.setDate("last_cal_date", last);
                dataRowDelete.setString("pt_code", ptCode);
                String selectSql =
                        "select 1 \n" +
                                "from bs_cal \n" +
                                "where bs_cal.org_code = :org_code \n" +
                                "and bs_cal.cal_date <= :last_cal_date \n" +
                                "and bs_cal.cal_date >= :first_cal_date \n" +
                                "and bs_cal.pt_code = :pt_code";
                if (masterDaoHelper.hasData(selectSql, dataRowDelete)) {
                    String deleteSql =
                            "delete from bs_cal \n" +
                                    "where bs_cal.org_code = :org_code \n" +
                                    "and bs_cal.cal_date <= :last_cal_date \n" +
                                    "and bs_cal.cal_date >= :first_cal_date \n" +
                                    "and bs_cal.pt_code = :pt_code";
                    masterDaoHelper.update(deleteSql, dataRowDelete);
                }
                // The insert happens only when rows were generated.
                masterDaoHelper.insertTable("bs_cal", weekDataRowByYear);
            }
            return weekDataRowByYear;
        }
    }

    //1.如果默认班次是按日间班次 ,按初始化班次安排bsp101生成一年的日历
    private List<DataRowImpl> getDaysDataRowByYear(DataRow getRowParam) {
        //1.获取此组织此年份的所有天数
        int ayear = getRowParam.getInt("ayear");
        // Builds one row per date of ayear: seq continues from getMaxSeq, shift_code is bsp100 and
        // cal_dtype follows bsp101. With bsp101 3 every date is 1; with 1, Saturdays and Sundays
        // are 2 and other days 1; with 2, only Sundays are 2. Any other bsp101 adds no row, so the
        // caller deletes and inserts nothing.
        int bsp101 = getRowParam.getInt("bsp101");
        String orgCode = getRowParam.getString("org_code");
        String bsp100 = getRowParam.getString("bsp100");
        List<DataRowImpl> needAdds = new ArrayList<>();
        //1.1获取时间
        //1.2 .对数据进行塞值
        Calendar c = Calendar.getInstance();
        // c2 marks January 1 of the following year, and the check inside the day loop skips any
        // position of c at or after it.
        Calendar c2 = Calendar.getInstance();
        c2.set(ayear + 1, 0, 1);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Example: if the organization's highest seq is 40, the first new row gets 41. With no
        // rows, getMaxSeq gives 1, so numbering starts at 2.
        long seq = getMaxSeq(orgCode);
        // i is the zero-based month index that Calendar.set and getDateFormt both expect.
        for (int i = 0; i < 12; i++) {
            // 想获取哪个月份的天数，c设置一下就ok了，day选择1
            c.set(ayear, i, 1);
            // 获得最后一天是这个月的哪天，例如31,，，29
            int lastDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);
            // getActualMaximum gives the month's length, for example 29 for February 2024 and 28
            // for February 2021, so a leap year yields 366 rows.
            for (int j = 1; j <= lastDay; j++) {
                //只处理下一年1月1日之前的日期
                if (c.compareTo(c2) >= 0) {
                    // Skips the date instead of ending the loop, so j still counts through the
                    // month.
                    continue;
                }
                //1.全部是工作日
                if (3 == bsp101) {
                    // The date is built as a yyyy-MM-dd string from the loop counters and then
                    // parsed, so the stored Date is midnight of that day.
                    String date = getDateFormt(ayear, i, j);
                    //1.1.1添加到store_cal中
                    DataRowImpl newRow = new DataRowImpl();
                    newRow.setString("org_code", orgCode);
                    // seq is pre-incremented, so each generated row gets the next number after the
                    // previous one.
                    newRow.setLong("seq", ++seq);
                    Date dateFormat;
                    try {
                        dateFormat = sdf.parse(date);
                        newRow.setDate("cal_date", dateFormat);
                    } catch (ParseException e) {
                        throw new BusinessException(e.getMessage(), e);
                    }
                    //1.1.2班次类型为1：工作日
                    newRow.setInt("cal_dtype", 1);
                    newRow.setString("shift_code", bsp100);
                    needAdds.add(newRow);
                }
                //2.周六日是周休日
                if (1 == bsp101) {
                    // Each row gets a fresh global_id from uuidHelper.
                    DataRowImpl newRow = new DataRowImpl();
                    newRow.setString("global_id", uuidHelper.next());
                    newRow.setString("org_code", orgCode);
                    newRow.setLong("seq", ++seq);
                    newRow.setString("shift_code", bsp100);
                    // c is reset to the 1st at each month start and advanced one day at the end of
                    // this branch, so its DAY_OF_WEEK matches day j. Calendar numbers Sunday 1 and
                    // Saturday 7.
                    int week = c.get(Calendar.DAY_OF_WEEK);
                    // Example: 2021-01-02, a Saturday, has DAY_OF_WEEK 7 and gets cal_dtype 2;
                    // 2021-01-04, a Monday, gets 1.
                    if (week == 7 || week == 1) {
                        String date = getDateFormt(ayear, i, j);
                        //1.1.1周休日添加到store_cal中
                        Date dateFormat;
                        try {
                            dateFormat = sdf.parse(date.toString());
                            newRow.setDate("cal_date", dateFormat);
                        } catch (ParseException e) {
                            throw new BusinessException(e.getMessage(), e);
                        }
                        //班次类型为2：周休日
                        newRow.setInt("cal_dtype", 2);
                        needAdds.add(newRow);
                    } else {
                        String date = getDateFormt(ayear, i, j);
                        //1.2.1工作日添加到store_cal中
                        Date dateFormat;
                        try {
                            dateFormat = sdf.parse(date.toString());
                            newRow.setDate("cal_date", dateFormat);
                        } catch (ParseException e) {
                            throw new BusinessException(e.getMessage(), e);
                        }
                        //班次类型为1：工作日
                        newRow.setInt("cal_dtype", 1);
                        needAdds.add(newRow);
                    }
                    // This step keeps c on the same date as j for the next iteration.
                    c.add(Calendar.DAY_OF_MONTH, 1);
                }
                //3.周日是周休日
                if (2 == bsp101) {
                    // Same row build as the Saturday and Sunday branch, but only DAY_OF_WEEK 1,
                    // Sunday, becomes cal_dtype 2.
                    DataRowImpl newRow = new DataRowImpl();
                    newRow.setString("global_id", uuidHelper.next());
                    newRow.setString("org_code", orgCode);
                    newRow.setLong("seq", ++seq);
                    newRow.setString("shift_code", bsp100);
                    // c tracks day j here the same way, through the add at the end of the branch.
                    int week = c.get(Calendar.DAY_OF_WEEK);
                    //1.1.1周休日添加到store_cal中
                    if (week == 1) {
                        String date = getDateFormt(ayear, i, j);
                        Date dateFormat;
                        try {
                            dateFormat = sdf.parse(date.toString());
                            newRow.setDate("cal_date", dateFormat);
                        } catch (ParseException e) {
                            throw new BusinessException(e.getMessage(), e);
                        }
                        //班次类型为2：周休日
                        newRow.setInt("cal_dtype", 2);
                        needAdds.add(newRow);
                    } else {
                        String date = getDateFormt(ayear, i, j);
                        //1.2.1工作日添加到store_cal中
                        Date dateFormat;
                        try {
                            dateFormat = sdf.parse(date.toString());
                            newRow.setDate("cal_date", dateFormat);
                        } catch (ParseException e) {
                            throw new BusinessException(e.getMessage(), e);
                        }
                        //班次类型为1：工作日
                        newRow.setInt("cal_dtype", 1);
                        needAdds.add(newRow);
                    }
                    // Moves c to the next date so the weekday stays aligned with j.
                    c.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
        }
        // The list is ordered by date and seq, ready for insertTable.
        return needAdds;
    }

    //2.如果默认班次是按周间班次(班次时段是数据)  初始化班次安排是全部按周间（班次时段特定）
    private List<DataRowImpl> getNotDaysDataRowByYear(DataRow notDaysParam) {
        //1.获取此组织此年份的所有天数，根据入参（班次时段/班次）
        int ayear = notDaysParam.getInt("ayear");
        // Builds one row per date of ayear with shift_code bsp100. A date is cal_dtype 1 when its
        // weekday appears as some segment's wday and 2 otherwise. Example: segments with wday 1 to
        // 5 make Monday to Friday 1 and weekends 2, using dateToWeek's Monday 1 to Sunday 7
        // numbering.
        String orgCode = notDaysParam.getString("org_code");
        String bsp100 = notDaysParam.getString("bsp100");
        // The segment table was loaded by the caller for the bsp100 shift.
        DataTable shiftDt = notDaysParam.getObject("shift_dt", DataTable.class);
        List<DataRowImpl> needAdds = new ArrayList<>();
        //1.1获取时间
        //1.2 .对数据进行塞值
        Calendar c = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        // c2 is the January 1 bound of the following year, as in the day-pattern generator.
        c2.set(ayear + 1, 0, 1);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Numbering continues from the organization's highest seq.
        long seq = getMaxSeq(orgCode);
        for (int i = 0; i < 12; i++) {
            // 想获取哪个月份的天数，c设置一下就ok了，day选择1
            c.set(ayear, i, 1);
            // 获得最后一天是这个月的哪天，例如31,，，29
            int lastDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);
            for (int j = 1; j <= lastDay; j++) {
                //只处理下一年1月1日之前的日期
                if (c.compareTo(c2) >= 0) {
                    continue;
                }
                String date = getDateFormt(ayear, i, j);
                // The weekday comes from parsing the date string, not from c, so it is correct for
                // every j.
                int week = dateToWeek(date);
                DataRowImpl newRow = new DataRowImpl();
                newRow.setString("global_id", uuidHelper.next());
                newRow.setString("org_code", orgCode);
                newRow.setLong("seq", ++seq);
                //当天星期数在班次时段中存在则为工作日，否则为周休日
                if (!shiftDt.isEmpty()) {
                    // The loop writes 2 for each non-matching segment until one matches, then
                    // writes 1 and stops. Any match therefore leaves 1.
                    for (int k = 0; k < shiftDt.size(); k++) {
                        int wday = shiftDt.get(k).getInt("wday");
                        if (week == wday) {
                            newRow.setInt("cal_dtype", 1);
                            break;
                        }
                        newRow.setInt("cal_dtype", 2);
                    }
                } else {
                    // A shift with no segments makes every date of the year cal_dtype 2.
                    newRow.setInt("cal_dtype", 2);
                }

                //1.1.1添加到store_cal中
                Date dateFormat;
                try {
                    dateFormat = sdf.parse(date);
                    newRow.setDate("cal_date", dateFormat);
                } catch (ParseException e) {
                    throw new BusinessException(e.getMessage(), e);
                }
                //班次代码
                newRow.setString("shift_code", bsp100);
                needAdds.add(newRow);
            }
        }
        // One row per date, ordered by date.
        return needAdds;
    }

    /**
     * 根据组织代码，班次代码，公共组合代码生成班次&排班等日历信息
     */
    //1.如果默认班次是按日间班次 ,按初始化班次安排bsp101生成一年的日历
    private List<DataRowImpl> getDaysDataRowByYearPt(DataRow ptParam) {
        //1.获取此组织此年份的所有天数
        int ayear = ptParam.getInt("ayear");
        // Same generation as getDaysDataRowByYear, with pt_code stamped on each row. seq still
        // continues from the organization-wide maximum, because getMaxSeq does not filter on
        // pt_code.
        int bsp101 = ptParam.getInt("bsp101");
        String orgCode = ptParam.getString("org_code");
        String bsp100 = ptParam.getString("bsp100");
        String ptCode = ptParam.getString("pt_code");
        List<DataRowImpl> needAdds = new ArrayList<>();
        //1.1获取时间
        //1.2 .对数据进行塞值
        Calendar c = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c2.set(ayear + 1, 0, 1);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // The starting seq is shared with rows of every pt code in the organization.
        long seq = getMaxSeq(orgCode);
        for (int i = 0; i < 12; i++) {
            // 想获取哪个月份的天数，c设置一下就ok了，day选择1
            c.set(ayear, i, 1);
            // 获得最后一天是这个月的哪天，例如31,，，29
            int lastDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);
            for (int j = 1; j <= lastDay; j++) {
                //只处理下一年1月1日之前的日期
                if (c.compareTo(c2) >= 0) {
                    continue;
                }
                //1.全部是工作日
                if (3 == bsp101) {
                    // With bsp101 3, every date becomes a cal_dtype 1 row for this pt_code.
                    String date = getDateFormt(ayear, i, j);
                    //1.1.1添加到store_cal中
                    DataRowImpl newRow = new DataRowImpl();
                    newRow.setString("global_id", uuidHelper.next());
                    newRow.setString("org_code", orgCode);
                    newRow.setLong("seq", ++seq);
                    Date dateFormat;
                    try {
                        dateFormat = sdf.parse(date);
                        newRow.setDate("cal_date", dateFormat);
                    } catch (ParseException e) {
                        throw new BusinessException(e.getMessage(), e);
                    }
                    //每天对应的班次代码
                    newRow.setString("shift_code", bsp100);
                    //1.1.2班次类型为1：工作日
                    newRow.setInt("cal_dtype", 1);
                    // pt_code ties the row to the scope that initializeDataByPtCode deletes and
                    // reinserts.
                    newRow.setString("pt_code", ptCode);
                    needAdds.add(newRow);
                }
                //2.周六日是周休日
                if (1 == bsp101) {
                    DataRowImpl newRow = new DataRowImpl();
                    newRow.setString("global_id", uuidHelper.next());
                    newRow.setString("org_code", orgCode);
                    newRow.setLong("seq", ++seq);
                    newRow.setString("shift_code", bsp100);
                    // Saturday and Sunday rows for this pt_code get cal_dtype 2; c advances at the
                    // end of the branch to keep the weekday aligned.
                    newRow.setString("pt_code", ptCode);
                    int week = c.get(Calendar.DAY_OF_WEEK);
                    if (week == 7 || week == 1) {
                        String date = getDateFormt(ayear, i, j);
                        //1.1.1周休日添加到store_cal中
                        Date dateFormat;
                        try {
                            dateFormat = sdf.parse(date);
                            newRow.setDate("cal_date", dateFormat);
                        } catch (ParseException e) {
                            throw new BusinessException(e.getMessage(), e);
                        }
                        //班次类型为2：周休日
                        newRow.setInt("cal_dtype", 2);
                        needAdds.add(newRow);
                    } else {
                        String date = getDateFormt(ayear, i, j);
                        //1.2.1工作日添加到store_cal中
                        Date dateFormat;
                        try {
                            dateFormat = sdf.parse(date);
                            newRow.setDate("cal_date", dateFormat);
                        } catch (ParseException e) {
                            throw new BusinessException(e.getMessage(), e);
                        }
                        //班次类型为1：工作日
                        newRow.setInt("cal_dtype", 1);
                        needAdds.add(newRow);
                    }
                    // Moves c to the next date.
                    c.add(Calendar.DAY_OF_MONTH, 1);
                }
                //3.周日是周休日
                if (2 == bsp101) {
                    DataRowImpl newRow = new DataRowImpl();
                    newRow.setString("global_id", uuidHelper.next());
                    newRow.setString("org_code", orgCode);
                    newRow.setLong("seq", ++seq);
                    newRow.setString("shift_code", bsp100);
                    // Only Sunday rows for this pt_code get cal_dtype 2.
                    newRow.setString("pt_code", ptCode);
                    int week = c.get(Calendar.DAY_OF_WEEK);
                    //1.1.1周休日添加到store_cal中
                    if (week == 1) {
                        String date = getDateFormt(ayear, i, j);
                        Date dateFormat;
                        try {
                            dateFormat = sdf.parse(date);
                            newRow.setDate("cal_date", dateFormat);
                        } catch (ParseException e) {
                            throw new BusinessException(e.getMessage(), e);
                        }
                        //班次类型为2：周休日
                        newRow.setInt("cal_dtype", 2);
                        needAdds.add(newRow);
                    } else {
                        String date = getDateFormt(ayear, i, j);
                        //1.2.1工作日添加到store_cal中
                        Date dateFormat;
                        try {
                            dateFormat = sdf.parse(date.toString());
                            newRow.setDate("cal_date", dateFormat);
                        } catch (ParseException e) {
                            throw new BusinessException(e.getMessage(), e);
                        }
                        //班次类型为1：工作日
                        newRow.setInt("cal_dtype", 1);
                        needAdds.add(newRow);
                    }
                    // Moves c to the next date.
                    c.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
        }
        return needAdds;
    }

    //2.如果默认班次是按周间班次(班次时段是数据)  初始化班次安排是全部按周间（班次时段特定）
    private List<DataRowImpl> getNotDaysDataRowByYearPt(DataRow ptParam) {
        //1.获取此组织此年份的所有天数，根据入参（班次时段/班次）
        int ayear = ptParam.getInt("ayear");
        // Same weekday-driven generation as getNotDaysDataRowByYear, with the request's pt_code on
        // every row.
        String orgCode = ptParam.getString("org_code");
        String bsp100 = ptParam.getString("bsp100");
        String ptCode = ptParam.getString("pt_code");
        // A date's cal_dtype depends only on whether its weekday appears among these segments'
        // wday values.
        DataTable shiftDt = ptParam.getObject("shift_dt", DataTable.class);
        List<DataRowImpl> needAdds = new ArrayList<>();
        //1.1获取时间
        //1.2 .对数据进行塞值
        Calendar c = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c2.set(ayear + 1, 0, 1);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        long seq = getMaxSeq(orgCode);
        for (int i = 0; i < 12; i++) {
            // 想获取哪个月份的天数，c设置一下就ok了，day选择1
            c.set(ayear, i, 1);
            // 获得最后一天是这个月的哪天，例如31,，，29
            int lastDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);
            for (int j = 1; j <= lastDay; j++) {
                //只处理下一年1月1日之前的日期
                if (c.compareTo(c2) >= 0) {
                    continue;
                }
                String date = getDateFormt(ayear, i, j);
                // Monday 1 to Sunday 7 numbering, compared with each segment's wday.
                int week = dateToWeek(date);
                DataRowImpl newRow = new DataRowImpl();
                newRow.setString("org_code", orgCode);
                newRow.setLong("seq", ++seq);
                //当天星期数在班次时段中存在则为工作日，否则为周休日
                if (!shiftDt.isEmpty()) {
                    // As in the organization-wide version, any matching segment leaves cal_dtype
                    // 1.
                    for (int k = 0; k < shiftDt.size(); k++) {
                        int wday = shiftDt.get(k).getInt("wday");
                        if (week == wday) {
                            newRow.setInt("cal_dtype", 1);
                            break;
                        }
                        newRow.setInt("cal_dtype", 2);
                    }
                } else {
                    // No segments means every date gets cal_dtype 2.
                    newRow.setInt("cal_dtype", 2);
                }
                //1.1.1添加到store_cal中
                Date dateFormat;
                try {
                    dateFormat = sdf.parse(date);
                    newRow.setDate("cal_date", dateFormat);
                } catch (ParseException e) {
                    throw new BusinessException(e.getMessage(), e);
                }
                //班次代码
                newRow.setString("shift_code", bsp100);
                // Every row carries the pt_code that the caller's delete is scoped by.
                newRow.setString("pt_code", ptCode);
                needAdds.add(newRow);
            }
        }
        return needAdds;
    }

    //获取年月日，月日小于10，+0
    private String getDateFormt(int ayear, int i, int j) {
        // i is the zero-based month and j the day, and both are padded to two digits. Example:
        // (2021, 8, 5) gives 2021-09-05 and (2021, 11, 25) gives 2021-12-25.
        String month = "";
        String day = "";
        // i below 9 covers months 1 to 9, which need a leading zero; i 9 to 11 give 10 to 12.
        if (i < 9) {
            month = "-0" + (i + 1);
        } else {
            month = "-" + (i + 1);
        }
        // Days 1 to 9 get a leading zero so the string matches the yyyy-MM-dd parse pattern.
        if (j < 10) {
            day = "-0" + j;
        } else {
            day = "-" + j;
        }
        String date = ayear + month + day;
        return date;
    }

    //给定日期，获取星期数
    private int dateToWeek(String dateTime) {

        // Parses a yyyy-MM-dd string and maps Calendar's DAY_OF_WEEK, Sunday 1 to Saturday 7, onto
        // Monday 1 through Sunday 7, the numbering compared with segment wday in both
        // weekday-driven generators.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // The index is DAY_OF_WEEK minus 1: Sunday gives index 0 and value 7, Monday index 1 and
        // value 1, Saturday index 6 and value 6. Example: 2021-11-05, a Friday, has DAY_OF_WEEK 6,
        // index 5 and value 5.
        int[] weekDays = {7, 1, 2, 3, 4, 5, 6};
        Calendar calendar = Calendar.getInstance(); // 獲得一個日歷
        Date date = null;
        try {
            // A string that does not parse is rethrown as a BusinessException.
            date = simpleDateFormat.parse(dateTime);
            calendar.setTime(date);
        } catch (Exception e) {
            throw new BusinessException(e.getMessage(), e);
        }
        // DAY_OF_WEEK starts at 1, so w is 0 to 6 and stays within the table.
        int w = calendar.get(Calendar.DAY_OF_WEEK) - 1; // 指示一個星期中的某天。
        if (w < 0) {
            w = 0;
        }
        return weekDays[w];
    }

    //获取一年的第一天
    private Date getFristDayByYear(int ayear) {
        // clear resets every field, so setting only YEAR gives midnight on January 1 of ayear in
        // the default time zone.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(Calendar.YEAR, ayear);

        Date dateFrist = c.getTime();
        return dateFrist;
    }

    //获取一年的最后一天
    private Date getLastDayByYear(int ayear) {
        // Starts from midnight January 1 of ayear, as in getFristDayByYear.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(Calendar.YEAR, ayear);

        // roll moves DAY_OF_YEAR back one without changing YEAR, wrapping from day 1 to the year's
        // last day. 2021 gives December 31, 2021 at midnight, and a leap year such as 2024 gives
        // day 366.
        c.roll(Calendar.DAY_OF_YEAR, -1);
        Date dateLast = c.getTime();
        return dateLast;
    }

    //获取最大的seq
    private long getMaxSeq(String orgCode) {
        //查询班次日历表
        String sql = "select seq from bs_cal where bs_cal.org_code = :org_code order by seq desc ";
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        // Reads every seq of the organization in descending order and keeps the first, so rows of
        // all pt codes count toward the maximum.
        DataTable select = masterDaoHelper.select(sql, dataRow);
        if (select.isEmpty()) {
            // An organization without calendar rows starts from 1, so the generators' first
            // pre-incremented seq is 2.
            return 1L;
        }
        // The highest existing seq, which each generator pre-increments for its first new row.
        return select.get(0).getLong("seq");
    }
}
