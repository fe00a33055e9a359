/*
 * Works out which shift is running now and builds a text showing its start and end. getNowShift
 * picks a shift code in this order: the fixed shift of the order's production line, then the
 * calendar entry for the order's pt_code on today's date, then the organisation-wide calendar
 * entry for today. If none gives a code, it returns null. It then loads the shift's time windows
 * and compares the current time, as an HHmmss integer, against each window. The first window that
 * contains the current time yields a date-prefixed range, including windows that cross midnight.
 */
package com.renvevex.ims.common.service.qc.qcclmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class QcCommonService extends BaseService {
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * 当前班次信息
     * params
     * [String]org_code
     * [String]mo_code 通过mo_code 可以或者shift_code 如果mo_code为空，通过产品日历获取shift_code
     * return
     * [String]shift_code 班次编号
     * [String]shift_time 班次时间
     */
    public DataRow getNowShift(DataRow params) {
        // org_code is read through checkHelper and bound in the final shift query. The earlier
        // queries bind org_code straight from params.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        //返回班次信息
        DataRow dsShiftRow = null;
        //判断当前时间
        Calendar calendarCur = Calendar.getInstance();
        calendarCur.setTime(masterDaoHelper.getServerDateTime());
        // Calendar numbers Sunday 1 to Saturday 7. Subtracting one and mapping 0 to 7 gives Monday
        // 1 through Sunday 7, which is matched against wday.
        int weekday = calendarCur.get(Calendar.DAY_OF_WEEK) - 1;
        if (weekday == 0) {
            weekday = 7;
        }
        int hour = calendarCur.get(Calendar.HOUR_OF_DAY);
        int min = calendarCur.get(Calendar.MINUTE);
        int sec = calendarCur.get(Calendar.SECOND);
        // Each part is zero-padded to build HHmmss, then parsed as an int. For example, 09:05:03
        // becomes "090503" and then 90503. Every window bound uses the same form, so the
        // comparisons keep time order.
        int time = Integer.valueOf((String.valueOf(hour).length() == 1 ? "0" : "") + hour + (String.valueOf(min).length() == 1 ? "0" : "") + min + (String.valueOf(sec).length() == 1 ? "0" : "") + sec);
        //获取班次编号
        String shiftCode = "";
        // The fixed shift is looked up only when mo_code is given. The query drops orders with no
        // line or no fixed shift, so those fall through to the calendar.
        if (params.existsAndNotEmpty("mo_code")) {
            //根据mo_code查询固定班次  固定班次为plcode的shift_code
            String sql = "select c.fix_shift_code from bs_mo a\n" +
                    "            left join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
                    "            left join bs_pl c on b.org_code=c.org_code and b.pl_code=c.pl_code\n" +
                    "            where a.org_code=:org_code and a.mo_code=:mo_code\n" +
                    "            and c.pl_code is not null and c.fix_shift_code is not null";
            DataRow shiftRow = masterDaoHelper.selectOne(sql, params);
            if (null != shiftRow) {
                shiftCode = shiftRow.getString("fix_shift_code");
            }
        }
        // calDate is today at midnight so it can match the calendar's cal_date by equality.
        Calendar calDate = Calendar.getInstance();
        calDate.setTime(masterDaoHelper.getServerDateTime());
        calDate.set(Calendar.HOUR_OF_DAY, 0);
        calDate.set(Calendar.MINUTE, 0);
        calDate.set(Calendar.SECOND, 0);
        calDate.set(Calendar.MILLISECOND, 0);
        //按工单的pt_code查询当天日历班次
        if (StringUtils.isEmpty(shiftCode) && params.existsAndNotEmpty("mo_code")) {
            DataRow checkParams = DataRowImpl.create();
            checkParams.setString("org_code", params.getString("org_code"));
            checkParams.setString("mo_code", params.getString("mo_code"));
            // The order row is fetched to get its pt_code for the calendar lookup.
            DataRow moRow = checkHelper.checkData("bs_mo", checkParams, 1L);
            checkParams = DataRowImpl.create();
            checkParams.setString("org_code", params.getString("org_code"));
            checkParams.setString("pt_code", moRow.getString("pt_code"));
            checkParams.setObject("cal_date", calDate.getTime());
            String sql = "select shift_code  from bs_cal where org_code=:org_code and cal_date=:cal_date and pt_code=:pt_code";
            DataRow shiftRow = masterDaoHelper.selectOne(sql, checkParams);
            if (null != shiftRow) {
                shiftCode = shiftRow.getString("shift_code");
            }
        }
        //按组织查询当天日历班次
        if (StringUtils.isEmpty(shiftCode)) {
            DataRow checkParams = DataRowImpl.create();
            checkParams.setString("org_code", params.getString("org_code"));
            checkParams.setObject("cal_date", calDate.getTime());
            String sql = "select shift_code  from bs_cal where org_code=:org_code and  cal_date=:cal_date";
            DataRow shiftRow = masterDaoHelper.selectOne(sql, checkParams);
            if (null != shiftRow) {
                shiftCode = shiftRow.getString("shift_code");
            }
        }
        if (StringUtils.isEmpty(shiftCode)) {
            return null;
        } else {
            DataRow shiftParams = DataRowImpl.create();
            shiftParams.setString("org_code", orgCode);
            shiftParams.setString("shift_code", shiftCode);
            shiftParams.setInt("weekday", weekday);
            // For shift_type 1, every detail row of the shift is a candidate window. For
            // shift_type 2, only rows whose wday equals today's weekday are candidates.
            String sql = "select b.shift_code,b.shift_b,b.shift_e from bs_shift a\n" +
                    "        left join bs_shift_dt b on a.org_code=b.org_code and a.shift_code=b.shift_code\n" +
                    "        where a.org_code=:org_code and a.shift_code=:shift_code and (a.shift_type=1 or (a.shift_type=2 and b.wday=:weekday))";
            DataTable shiftTable = masterDaoHelper.select(sql, shiftParams);
            for (DataRow shiftRow : shiftTable.getRows()) {
                String btime = shiftRow.getString("shift_b").replace(":", "");
                String etime = shiftRow.getString("shift_e").replace(":", "");
                // Appending "00" puts the bounds in the same form as time. For example, 08:00
                // becomes "0800", then 80000.
                int btimei = Integer.valueOf(btime + "00");
                int etimei = Integer.valueOf(etime + "00");
                //如果班次的开始时间小于结束时间
                if (btimei < etimei) {
                    //开始时间小于当前时间 并且结束时间大于当前时间表示 当前时间在班次时间内
                    if (btimei < time && time <= etimei) {
                        dsShiftRow = DataRowImpl.create();
                        dsShiftRow.setString("shift_code", shiftCode);
                        String formatTime = DateTimeUtils.format(calendarCur.getTime(), "yyyy-MM-dd");
                        String shiftTime = formatTime + " " + shiftRow.getString("shift_b") + "~" + formatTime + " " + shiftRow.getString("shift_e");
                        dsShiftRow.setString("shift_time", shiftTime);
                        break;
                    } else {
                        continue;
                    }
                } else if (btimei == etimei) {//如果班次的开始时间=结束时间
                    if (time > btimei) {
                        dsShiftRow = DataRowImpl.create();
                        dsShiftRow.setString("shift_code", shiftCode);
                        String formatTime = DateTimeUtils.format(calendarCur.getTime(), "yyyy-MM-dd");
                        calendarCur.add(Calendar.DAY_OF_MONTH, 1);
                        String formatEndTime = DateTimeUtils.format(calendarCur.getTime(), "yyyy-MM-dd");
                        String shiftTime = formatTime + " " + shiftRow.getString("shift_b") + "~" + formatEndTime + " " + shiftRow.getString("shift_e");
                        dsShiftRow.setString("shift_time", shiftTime);
                    } else {
                        dsShiftRow = DataRowImpl.create();
                        dsShiftRow.setString("shift_code", shiftCode);
                        calendarCur.add(Calendar.DAY_OF_MONTH, -1);
                        String formatTime = DateTimeUtils.format(calendarCur.getTime(), "yyyy-MM-dd");
                        calendarCur.add(Calendar.DAY_OF_MONTH, 1);
                        String formatEndTime = DateTimeUtils.format(calendarCur.getTime(), "yyyy-MM-dd");
                        String shiftTime = formatTime + " " + shiftRow.getString("shift_b") + "~" + formatEndTime + " " + shiftRow.getString("shift_e");
                        dsShiftRow.setString("shift_time", shiftTime);
                    }
                    break;
                } else {
                    // 跨天有两种情况
                    if (time <= btimei && time > etimei) {
                        continue;
                    } else if (time <= btimei) {
                        dsShiftRow = DataRowImpl.create();
                        dsShiftRow.setString("shift_code", shiftCode);
                        // Stepping back a day and then forward again restores calendarCur, so any
                        // later row still sees today's date.
                        calendarCur.add(Calendar.DAY_OF_MONTH, -1);
                        String formatTime = DateTimeUtils.format(calendarCur.getTime(), "yyyy-MM-dd");
                        calendarCur.add(Calendar.DAY_OF_MONTH, 1);
                        String formatEndTime = DateTimeUtils.format(calendarCur.getTime(), "yyyy-MM-dd");
                        String shiftTime = formatTime + " " + shiftRow.getString("shift_b") + "~" + formatEndTime + " " + shiftRow.getString("shift_e");
                        dsShiftRow.setString("shift_time", shiftTime);
                    } else {
                        dsShiftRow = DataRowImpl.create();
                        dsShiftRow.setString("shift_code", shiftCode);
                        String formatTime = DateTimeUtils.format(calendarCur.getTime(), "yyyy-MM-dd");
                        calendarCur.add(Calendar.DAY_OF_MONTH, 1);
                        String formatEndTime = DateTimeUtils.format(calendarCur.getTime(), "yyyy-MM-dd");
                        String shiftTime = formatTime + " " + shiftRow.getString("shift_b") + "~" + formatEndTime + " " + shiftRow.getString("shift_e");
                        dsShiftRow.setString("shift_time", shiftTime);
                        break;
                    }
                }
            }
        }
        // Null when no shift code was found or when no window contains the current time.
        return dsShiftRow;
    }


}
