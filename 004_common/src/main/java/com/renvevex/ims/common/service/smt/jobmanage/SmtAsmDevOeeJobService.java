/*
 * Rebuilds ten-minute device time summaries in mes_dev_oee from the smt_event rows created in the
 * last 12 hours. Events are grouped by organization and device, each event is tagged with the
 * start of its ten-minute bucket, and every bucket is summed into run, wait, stop and other
 * seconds. A bucket's row is inserted when none exists and updated only when its mo_code or one of
 * the four times differs, so reruns over the same window leave unchanged buckets untouched.
 */
package com.renvevex.ims.common.service.smt.jobmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.jobmanage.service.SmtAsmDealTraceService;
import com.renvevex.ims.common.service.smt.jobmanage.service.SmtAsmDevOeeService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.Job;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 重新计算automation系统oee汇总表.
 * 往前取12小时的记录，重新计算下这段时间的oee
 *
 */
public class SmtAsmDevOeeJobService implements Job {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    protected MessageHelper messageHelper;
    @Autowired
    protected CheckHelper checkHelper;
    @Autowired
    protected MasterDaoHelper masterDaoHelper;
    @Autowired
    private SmtAsmDealTraceService smtAsmDealTraceService;
    @Autowired
    private SmtAsmDevOeeService smtAsmDevOeeService;


    public DataRow execute() {
        return executeJobLogic();
    }


    private DataRow executeJobLogic() {
        DataRow result = DataRowImpl.create();
        //1.查询往前12小时的smtevent记录
        String sql = "select a.* from smt_event a \n" +
                " where a.created_date >= :before_date " +
                " order by smtevent_time desc ";
        DataRow p = DataRowImpl.create();
        // The window filters on created_date, while the buckets below are built from
        // smtevent_time.
        p.setDate("before_date", DateTimeUtils.addHours(masterDaoHelper.getServerDateTime(), -12));
        DataTable dsSmtEvent = masterDaoHelper.select(sql, p);
        // With no events in the window, mes_dev_oee is left untouched.
        if (dsSmtEvent.isEmpty()) {
            return result;
        }

        //2.设备聚在一起
        Map<String, List<DataRowImpl>> dsDevSmtEventMap = (Map) dsSmtEvent.stream()
                .collect(Collectors.groupingBy(e -> e.getString("org_code") + "$" + e.getString("dev_code")));

        // The key joins org_code and dev_code with $, e.g. ORG1$DEV7; each device's events are
        // bucketed independently of the others.
        for (String orgDevKey : dsDevSmtEventMap.keySet()) {
            //获取设备数据
            List<DataRowImpl> dsDevEventList = dsDevSmtEventMap.get(orgDevKey);

            //按时间进行分组处理
            calcSingleDevSmtEventGroup(dsDevEventList);
        }

        return result;
    }

    //按时间进行分组计算
    private void calcSingleDevSmtEventGroup(List<DataRowImpl> dsDevEventList) {
        //按十分钟分组,计算每个记录所属的十分钟起始时间
        for(DataRow devSmtEvent : dsDevEventList){
            Date smteventTime = devSmtEvent.getDate("smtevent_time");
            Date startEventTime = this.getDataTimeOfTenMin(smteventTime);
            // start_event_time is written onto each event row in place so the grouping below can
            // key on it.
            devSmtEvent.setDate("start_event_time", startEventTime);
        }

        Map<Date, List<DataRowImpl>> eventTimeMap = dsDevEventList.stream()
                .collect(Collectors.groupingBy(e -> e.getDate("start_event_time")));
        // Each bucket has its own oee_date and does its own lookup and write, so the map's
        // iteration order does not change the outcome.
        for(Date startEventTime : eventTimeMap.keySet()){
            List<DataRowImpl> singleEventTimeList = eventTimeMap.get(startEventTime);
            dealSameOeeDateSmtEventGroup(startEventTime, singleEventTimeList);
        }
    }

    /**
     * All events here share one bucket. Their 600 seconds are split into run, wait, stop and other
     * by each event's pre_state_type, and the rest after the last event by its state_type, then
     * mes_dev_oee is inserted or updated for that org, device and bucket. The list is sorted
     * ascending in place because the gaps assume time order, while the query returns rows newest
     * first.
     */
    private void dealSameOeeDateSmtEventGroup(Date startEventTime, List<DataRowImpl> singleEventTimeList) {
        Date oeeDate = startEventTime;
        //计算出间隔时间
        DataRow diffTimeParam = DataRowImpl.create();
        diffTimeParam.setObject("run_time", BigDecimal.ZERO);
        diffTimeParam.setObject("wait_time", BigDecimal.ZERO);
        diffTimeParam.setObject("stop_time", BigDecimal.ZERO);
        diffTimeParam.setObject("other_time", BigDecimal.ZERO);
        //排序
        singleEventTimeList.sort(Comparator.comparing(e -> e.getDate("smtevent_time")));
        //计算时间
        for (int i = 0; i < singleEventTimeList.size(); i++) {
            DataRow rsSmtEvent = singleEventTimeList.get(i);
            Date curSmteventTime = rsSmtEvent.getDate("smtevent_time");
            int preStateType = rsSmtEvent.getInt("pre_state_type");

            // Worked example: bucket 10:10, events at 10:12 (pre 1) and 10:15 (pre 2, state 1). This
            // adds 120 to run, 180 to wait, then 600 − 300 = 300 to run, for 600 in total.
            if (i == 0) {
                //第一个和开始时间进行比较
                int diffSec = (int)(curSmteventTime.getTime() - oeeDate.getTime()) / 1000;
                // The first gap is measured from the bucket start. Because of the one-second shift
                // in getDataTimeOfTenMin, it always lies between 1 and 600 seconds.
                this.addDiffTimeByPreStateType(diffTimeParam, preStateType, diffSec);
            } else {
                //循环的时候和前面的进行比较
                DataRow preRsSmtEvent = singleEventTimeList.get(i - 1);
                Date preSmteventTime = preRsSmtEvent.getDate("smtevent_time");

                int diffSec = (int) (curSmteventTime.getTime() - preSmteventTime.getTime()) / 1000;
                // A middle gap is charged to the later event's pre_state_type, the state that held
                // between the two events.
                this.addDiffTimeByPreStateType(diffTimeParam, preStateType, diffSec);
            }

            if( i == (singleEventTimeList.size() - 1)){
                //最后一个进行比较
                int diffSec = 600 - (int)(curSmteventTime.getTime() - oeeDate.getTime()) / 1000;
                // The tail runs from the last event to the bucket end and is charged to that
                // event's state_type, its state after the change. With a single event this branch
                // and the first-event branch both run, so the two parts still add up to 600.
                this.addDiffTimeByPreStateType(diffTimeParam, rsSmtEvent.getInt("state_type"), diffSec);
            }
        }

        //总时间处理
        BigDecimal totalTime = NumberUtils.add(new BigDecimal[]{diffTimeParam.getNumeric("run_time"), diffTimeParam.getNumeric("wait_time"),
                diffTimeParam.getNumeric("stop_time"), diffTimeParam.getNumeric("other_time")});
        // total_time is stored with the row but is not part of the change check below, since it
        // follows from the four parts.
        diffTimeParam.setObject("total_time", totalTime);

        //灌入工单
        DataRow lastRow = singleEventTimeList.get(singleEventTimeList.size() - 1);
        // mo_code is taken from the latest event of the bucket, because the list was sorted
        // ascending.
        String moCode = lastRow.getString("mo_code");
        diffTimeParam.setString("mo_code", moCode);

        //取数,判断设备oee列表是否存在数据
        DataRow p = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(p, lastRow, new String[]{"org_code", "dev_code"});
        p.setObject("oee_date", startEventTime);
        String sql = "select a.* from mes_dev_oee a \n" +
                " where a.org_code = :org_code \n" +
                " and a.dev_code = :dev_code \n" +
                " and a.oee_date = :oee_date ";
        // The lookup key is org, device and bucket start; org and device come from the last event,
        // which shares them with every event of this device group.
        DataRow rsDevOee = masterDaoHelper.selectOne(sql, p);
        //是否已经存在
        if (rsDevOee != null) {
            boolean sameFlag = this.checkColumnAllSame(diffTimeParam, rsDevOee, "mo_code",
                    "run_time", "wait_time", "stop_time", "other_time");
            //对比更新
            if(!sameFlag) {
                //更新数据
                smtAsmDevOeeService.updateMesDevOee(diffTimeParam, rsDevOee);
            }
        } else {
            //插入数据
            BsUtils.setColumnCodeAndValueFromRow(diffTimeParam, lastRow, new String[]{"org_code", "dev_code"});
            // The insert needs the key columns on the row itself; the update path does not add
            // them and hands rsDevOee to the service instead.
            diffTimeParam.setDate("oee_date", startEventTime);
            smtAsmDevOeeService.insertMesDevOee(diffTimeParam);
        }
    }


    //检查两行数据的指定列是否全部相同
    private Boolean checkColumnAllSame(DataRow d1, DataRow d2, String... columnCodes){
        // A null row or a null column list counts as different.
        if(d1 == null || d2 == null){
            return false;
        }
        if (columnCodes == null) {
            return false;
        }
        for (String columnCode : columnCodes) {
            if (d1.exists(columnCode) && d2.notExists(columnCode)) {
                return false;
            }
            if (d1.notExists(columnCode) && d2.exists(columnCode)) {
                return false;
            }
            if (d1.notExists(columnCode) && d2.notExists(columnCode)) {
                return true;
            }
            // Objects.equals on BigDecimal also compares scale, so 600 and 600.0 count as
            // different and trigger an update.
            if (!Objects.equals(d1.getObject(columnCode), d2.getObject(columnCode))) {
                return false;
            }
        }
        return true;
    }


    //根据信号类型，记录时间
    private void addDiffTimeByPreStateType(DataRow diffTimeParam, int preStateType, int diffSec) {
        // diffSec goes to one of the four totals. Any state type other than 1, 2 or 3 is
        // counted as other time.
        switch (preStateType) {
            case 1:
                //运行时间
                BigDecimal runTime = diffTimeParam.getNumeric("run_time");
                diffTimeParam.setObject("run_time", NumberUtils.add(runTime, diffSec ));
                break;
            case 2:
                //等待时间
                BigDecimal waitTime = diffTimeParam.getNumeric("wait_time");
                diffTimeParam.setObject("wait_time", NumberUtils.add(waitTime, diffSec ));
                break;
            case 3:
                //停机时间
                BigDecimal stopTime = diffTimeParam.getNumeric("stop_time");
                diffTimeParam.setObject("stop_time", NumberUtils.add(stopTime, diffSec ));
                break;
            default:
                //其他时间
                BigDecimal otherTime = diffTimeParam.getNumeric("other_time");
                diffTimeParam.setObject("other_time", NumberUtils.add(otherTime, diffSec ));
                break;
        }
    }

    //十分钟的统计(计算范围开关到下一个时间)
    private Date getDataTimeOfTenMin(Date dataTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dataTime);

        //减去1秒钟
        calendar.add(Calendar.SECOND, -1);

        //取整
        int min = calendar.get(Calendar.MINUTE);
        // Minutes are floored to a multiple of ten, e.g. 37 to 30. With the one-second shift
        // above, buckets are end-inclusive: 10:20:00 becomes 10:19:59 and lands in 10:10, 10:20:01
        // lands in 10:20, and 11:00:00 rolls back to 10:50.
        min = (min / 10) * 10;
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
