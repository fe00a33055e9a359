/*
 * A scheduled job that decides when to create new pcb_medic_hd records for devices and passes them
 * to PcbMedicHdService.pcbSaveMedic. It looks at each valid pcb_medic_check device that has detail
 * rows with check_hz 1, 2 or 3. Hourly (check_hz 1) and four-hourly (check_hz 2) items are saved
 * when no record of the matching start_type exists, or the latest one is at least 1 or 4 hours
 * old, and today's data set from bsService.bsGetObjCalDataSet has a row with time_type 1 or 3.
 * Weekly items (check_hz 3) are saved when the weekday matches, the clock is at least 10 minutes
 * past check_time, and no start_type 3 record exists today.
 */
package com.renvevex.ims.common.service.pcb.jobmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.pcb.qcothermanage.PcbMedicHdService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.Job;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class PcbMedicForDateJobService extends BaseService implements Job {
    @Autowired
    private BsService bsService;
    @Autowired
    private PcbMedicHdService pcbMedicHdService;

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Returns a result row that stays empty unless device rows fail, in which case
     * checkHelper.addJobException records each failure in it.
     */
    @Override
    public DataRow execute() {
        DataRow result = DataRowImpl.create();
        // Uses the database server's time, not the JVM clock, and reads it once so all three
        // frequency checks judge the same instant; aBofDate and aEofDate bound today for the
        // data-set query.
        Date aCurDate = masterDaoHelper.getServerDateTime();
        Date aBofDate = CoreUtils.beginOfDate(aCurDate);
        Date aEofDate = CoreUtils.endOfDate(aCurDate);
        // Headers are kept only when at least one detail row has check_hz 1, 2 or 3, so devices
        // whose details all use other frequencies are never visited.
        String pcbMedicCheckSql =   "select a.org_code,a.wp_code,a.dev_code,component_code,remark \n" +
                                    "from pcb_medic_check a \n" +
                                    "where a.is_valid = 'y' \n" +
                                    "and exists (select 1 from pcb_medic_check_dt b " +
                                    "where a.org_code=b.org_code and a.wp_code=b.wp_code and a.dev_code=b.dev_code and b.check_hz in(1,2,3))";
        DataTable pcbMedicCheckDatas = masterDaoHelper.select(pcbMedicCheckSql);
        if (pcbMedicCheckDatas.isEmpty()) {
            return result;
        }
        pcbMedicCheckDatas.forEach(row -> {
            // Each device has its own try, so an exception for one device is logged and recorded
            // in the result while the remaining devices are still processed.
            try {
                String oneHourPrjSql = "select spl_prj_code,vat_code,ctl_std,warn_std,calc_math,check_hour,check_hz,is_ncn,\n" +
                        "is_mo_hold,is_dev_hold,remark \n" +
                        "from pcb_medic_check_dt \n" +
                        "where org_code = :org_code and wp_code =:wp_code \n" +
                        "and dev_code = :dev_code and check_hz = 1";
                // These org, wp and dev bindings are reused by the hourly, four-hourly and weekly
                // queries for the same device.
                DataRow params = new DataRowImpl();
                params.setObject("org_code", row.getObject("org_code"));
                params.setObject("wp_code", row.getObject("wp_code"));
                params.setObject("dev_code", row.getObject("dev_code"));
                DataTable oneHourPrjDatas = masterDaoHelper.select(oneHourPrjSql,params);
                if (oneHourPrjDatas.isNotEmpty())
                {
                    String oneHourLastSql = "select created_date \n" +
                            "from pcb_medic_hd \n" +
                            "where org_code =:org_code and wp_code =:wp_code \n" +
                            "and dev_code =:dev_code and start_type = 1 \n" +
                            "order by created_date desc";
                    // Ordering by created_date descending and taking one row yields the latest
                    // start_type 1 record for this device.
                    DataTable oneHourLastDatas = masterDaoHelper.selectTop(oneHourLastSql,params,1);
                    boolean oneHourLastToNext = false;
                    if (oneHourLastDatas.isNotEmpty()){
                        // The gap is taken from the current server time back to that record's
                        // created_date and converted to hours for the threshold check.
                        BigDecimal timeGap = BigDecimal.valueOf(DateTimeUtils.between(aCurDate, oneHourLastDatas.get(0).getDate("created_date")).toHours());
                        // For example, a gap of 1 hour or more marks the items due, while a gap of
                        // 0 skips them this run.
                        if (NumberUtils.greaterEqual(timeGap, BigDecimal.ONE)) {
                            oneHourLastToNext = true;
                        }
                    }
                    else {
                        // With no earlier start_type 1 record, the items are due at once.
                        oneHourLastToNext = true;
                    }
                    if (oneHourLastToNext) {
                        // The request asks for obj_type 2 data for the whole organisation, with a
                        // null obj_code, limited to today's start and end.
                        DataRow calDataParam = DataRowImpl.create();
                        calDataParam.setInt("obj_type", 2);
                        calDataParam.setString("org_code", params.getString("org_code"));
                        calDataParam.setString("obj_code", null);
                        calDataParam.setDate("b_ofdate", aBofDate);
                        calDataParam.setDate("e_ofdate", aEofDate);
                        DataTable calDetailDataSet = bsService.bsGetObjCalDataSet(calDataParam);
                        // Only rows with time_type 1 or 3 count; if there are none, nothing is
                        // saved even though the hour has elapsed.
                        List<DataRowImpl> adsPartList = calDetailDataSet.stream().filter(calDetailRow -> calDetailRow.getInt("time_type") == 1 || calDetailRow.getInt("time_type") == 3).collect(Collectors.toList());
                        if (!adsPartList.isEmpty()) {
                            DataRow addOneHourParams = new DataRowImpl();
                            // The shared header row is changed in place, and later blocks
                            // overwrite start_type with 2 and 3, so the value must be set right
                            // before each save.
                            row.setObject("start_type",1);
                            // The header row goes in under apcb_medic_check and only the check_hz
                            // 1 detail rows under apcb_medic_check_dt.
                            addOneHourParams.setObject("apcb_medic_check",row);
                            addOneHourParams.setObject("apcb_medic_check_dt",oneHourPrjDatas);
                            pcbMedicHdService.pcbSaveMedic(addOneHourParams);
                        }
                    }
                }
                // This four-hour block runs whether or not the hourly block saved anything and
                // mirrors it, with check_hz 2, start_type 2 and a threshold of 4.
                String fourHourPrjSql = "select spl_prj_code,vat_code,ctl_std,warn_std,calc_math,check_hour,check_hz,is_ncn,\n" +
                        "is_mo_hold,is_dev_hold,remark \n" +
                        "from pcb_medic_check_dt \n" +
                        "where org_code = :org_code and wp_code =:wp_code \n" +
                        "and dev_code = :dev_code and check_hz = 2";
                DataTable fourHourPrjDatas = masterDaoHelper.select(fourHourPrjSql,params);
                if (fourHourPrjDatas.isNotEmpty()){
                    String fourHourLastSql = "select created_date \n" +
                            "from pcb_medic_hd \n" +
                            "where org_code =:org_code and wp_code =:wp_code \n" +
                            "and dev_code =:dev_code and start_type = 2 \n" +
                            "order by created_date desc";
                    DataTable fourHourLastDatas = masterDaoHelper.selectTop(fourHourLastSql,params,1);
                    boolean fourHourLastToNext = false;
                    if (fourHourLastDatas.isNotEmpty()){
                        BigDecimal timeGap = BigDecimal.valueOf(DateTimeUtils.between(aCurDate, fourHourLastDatas.get(0).getDate("created_date")).toHours());
                        // For example, a gap of 3 hours skips the items and a gap of 4 hours makes
                        // them due.
                        if (NumberUtils.greaterEqual(timeGap, new BigDecimal(4))) {
                            fourHourLastToNext = true;
                        }
                    }
                    else {
                        fourHourLastToNext = true;
                    }
                    if (fourHourLastToNext) {
                        DataRow calDataParam = DataRowImpl.create();
                        calDataParam.setInt("obj_type", 2);
                        calDataParam.setString("org_code", params.getString("org_code"));
                        calDataParam.setString("obj_code", null);
                        calDataParam.setDate("b_ofdate", aBofDate);
                        calDataParam.setDate("e_ofdate", aEofDate);
                        DataTable calDetailDataSet = bsService.bsGetObjCalDataSet(calDataParam);
                        List<DataRowImpl> adsPartList = calDetailDataSet.stream().filter(calDetailRow -> calDetailRow.getInt("time_type") == 1 || calDetailRow.getInt("time_type") == 3).collect(Collectors.toList());
                        if (!adsPartList.isEmpty()) {
                            DataRow addFourHourParams = new DataRowImpl();
                            row.setObject("start_type",2);
                            addFourHourParams.setObject("apcb_medic_check",row);
                            addFourHourParams.setObject("apcb_medic_check_dt",fourHourPrjDatas);
                            pcbMedicHdService.pcbSaveMedic(addFourHourParams);
                        }
                    }
                }
                // Weekly details also fetch week_day and check_time, which decide whether each
                // item is due today.
                String weekPrjSql = "select spl_prj_code,vat_code,ctl_std,warn_std,calc_math,check_hour,check_hz,\n" +
                        "is_ncn,is_mo_hold,is_dev_hold,week_day,check_time,remark \n" +
                        "from pcb_medic_check_dt \n" +
                        "where org_code =:org_code and wp_code =:wp_code \n" +
                        "and dev_code =:dev_code and check_hz = 3";
                DataTable weekPrjDatas = masterDaoHelper.select(weekPrjSql,params);
                if (weekPrjDatas.isNotEmpty()){
                    // The week_day values are compared with whatever numbering BsUtils.dateToWeek
                    // returns for today.
                    long aCurWeek = BsUtils.dateToWeek(aCurDate);
                    // Collects only the weekly items that are due now, so they can be saved
                    // together in one call.
                    DataTable weekDatas = new DataTable();
                    weekPrjDatas.forEach(dtRow -> {
                        if (aCurWeek == dtRow.getInt("week_day")) {
                            try {
                                // A check_time that does not parse as HH:mm becomes a
                                // SystemException, which the outer catch records as a failure for
                                // the whole device.
                                Date checkTime = DateTimeUtils.parseDate(dtRow.getString("check_time"), "HH:mm");
                                // Compares minutes since midnight and needs a 10-minute lead: for
                                // example, check_time 08:30 is 510 minutes, so the item is due
                                // from 520 minutes, that is 08:40.
                                if (DateTimeUtils.getHour(aCurDate) * 60 + DateTimeUtils.getMinute(aCurDate) >= DateTimeUtils.getHour(checkTime) * 60 + DateTimeUtils.getMinute(checkTime) + 10) {
                                    // The query does not filter by item, so any start_type 3
                                    // record created today for this device blocks every weekly
                                    // item; items found in the same run are all added because the
                                    // save happens after the loop.
                                    String curWeekPrjSql = "select wp_code \n" +
                                            "from pcb_medic_hd \n" +
                                            "where org_code =:org_code and wp_code =:wp_code \n" +
                                            "and dev_code =:dev_code and start_type = 3 and to_char(created_date, 'YYYY-MM-DD') =:aCurDate";
                                    // The yyyy-MM-dd pattern matches the SQL to_char format
                                    // 'YYYY-MM-DD', so the created_date comparison is done on
                                    // matching strings.
                                    SimpleDateFormat spDay = new SimpleDateFormat("yyyy-MM-dd");
                                    DataRow curWeekPrjParams = new DataRowImpl();
                                    curWeekPrjParams.setObject("org_code", params.getObject("org_code"));
                                    curWeekPrjParams.setObject("wp_code", params.getObject("wp_code"));
                                    curWeekPrjParams.setObject("dev_code", params.getObject("dev_code"));
                                    curWeekPrjParams.setObject("aCurDate",spDay.format(aCurDate));
                                    DataTable curWeekPrjDatas = masterDaoHelper.select(curWeekPrjSql,curWeekPrjParams);
                                    if (curWeekPrjDatas.isEmpty())
                                    {
                                        weekDatas.add(dtRow);
                                    }
                                }
                            } catch (Exception ex) {
                                throw new SystemException(ex.getMessage(), ex);
                            }
                        }
                    });
                    DataRow addWeekParams = new DataRowImpl();
                    row.setObject("start_type",3);
                    addWeekParams.setObject("apcb_medic_check",row);
                    addWeekParams.setObject("apcb_medic_check_dt",weekDatas);
                    // A save happens only when at least one weekly item is due, although
                    // start_type was already set to 3 on the row above.
                    if (!weekDatas.isEmpty()){
                        pcbMedicHdService.pcbSaveMedic(addWeekParams);
                    }
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                checkHelper.addJobException(result, e);
            }
        });
        return result;
    }
}
