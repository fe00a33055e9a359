/*
 * Tests scheduling on a production line's calendar. setUp seeds line L1 of org O1 and shift S1
 * with periods 08:00-12:00 and 13:00-17:00. It adds two calendar days, 2030-01-07 and 2030-01-08,
 * both on S1, and a 09:00-10:00 non-production plan for L1 on the 7th. The checkHelper lookup for
 * bs_shift is routed to a real query. The service is built by hand and given its helpers by
 * reflection. The tests then read the calendar dataset and work out start and end times from a
 * start time plus a number of production minutes.
 */
package com.renvevex.ims.bs.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsCalTable;
import com.renvevex.ims.bs.dbinit.table.BsPlTable;
import com.renvevex.ims.bs.dbinit.table.BsShiftDtTable;
import com.renvevex.ims.bs.dbinit.table.BsShiftTable;
import com.renvevex.ims.bs.dbinit.table.BsWorklvDtTable;
import com.renvevex.ims.bs.dbinit.table.BsWorklvTable;
import com.renvevex.ims.bs.dbinit.table.BsWorkotDtTable;
import com.renvevex.ims.bs.dbinit.table.BsWorkotTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 按产线日历排程：工作日的班次时段扣除已审核的非生产计划为上班时间，开工取最近的上班时间，生产分钟按上班时间累计。
 */
class BsInternalServiceCalendarTest {

    /**
     * This one format both parses test inputs and formats the expected results, so both sides work
     * at minute precision.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private BsInternalService service;

    @BeforeEach
    void setUp() {
        TestDb db = new TestDb("t002_bs_cal");
        db.create(new BsPlTable(), new BsCalTable(), new BsShiftTable(), new BsShiftDtTable(), new BsWorklvTable(), new BsWorklvDtTable(),
                new BsWorkotTable(), new BsWorkotDtTable());
        db.insert("bs_pl", Map.of("org_code", "O1", "pl_code", "L1", "pt_code", "P1", "pl_type", 0));
        db.insert("bs_shift", Map.of("org_code", "O1", "shift_code", "S1", "shift_type", 1));
        db.insert("bs_shift_dt", Map.of("org_code", "O1", "shift_code", "S1", "seq", 1, "shift_b", "08:00", "shift_e", "12:00"));
        db.insert("bs_shift_dt", Map.of("org_code", "O1", "shift_code", "S1", "seq", 2, "shift_b", "13:00", "shift_e", "17:00"));
        db.insert("bs_cal", Map.of("org_code", "O1", "seq", 1, "cal_date", Timestamp.valueOf("2030-01-07 00:00:00"), "cal_dtype", 1, "shift_code", "S1"));
        db.insert("bs_cal", Map.of("org_code", "O1", "seq", 2, "cal_date", Timestamp.valueOf("2030-01-08 00:00:00"), "cal_dtype", 1, "shift_code", "S1"));
        // lv_obj_type 2 with lv_obj_code L1 ties this plan to the line and matches obj_type 2 in
        // lineParams. lv_audit_stat 2 is the state this test treats as audited.
        db.insert("bs_worklv", Map.of("org_code", "O1", "worklv_code", "LV1", "lv_obj_type", 2, "lv_obj_code", "L1",
                "lv_date", Timestamp.valueOf("2030-01-07 00:00:00"), "lv_audit_stat", 2));
        db.insert("bs_worklv_dt", Map.of("org_code", "O1", "worklv_code", "LV1", "seq", 1, "lv_btime", "09:00", "lv_etime", "10:00"));
        MasterDaoHelper masterDaoHelper = db.masterDaoHelper();
        // thenAnswer runs a real select with the row the service passes as its second argument, so
        // the service gets the shift row for whatever org_code and shift_code it asks about.
        when(db.checkHelper.checkData(eq("bs_shift"), any(DataRow.class), anyLong())).thenAnswer(inv -> masterDaoHelper.selectOne(
                "select * from bs_shift where org_code = :org_code and shift_code = :shift_code", (DataRow) inv.getArgument(1)));
        service = new BsInternalService();
        // The fields are set by reflection instead of db.wire. These names must match the private
        // fields of BsInternalService, or setField throws.
        ReflectionTestUtils.setField(service, "masterDaoHelper", masterDaoHelper);
        ReflectionTestUtils.setField(service, "checkHelper", db.checkHelper);
        ReflectionTestUtils.setField(service, "messageHelper", db.messageHelper);
    }

    private DataRow lineParams(final String bofDate) throws Exception {
        DataRow params = DataRowImpl.create();
        params.setString("org_code", "O1");
        params.setInt("obj_type", 2);
        params.setString("obj_code", "L1");
        params.setDate("b_ofdate", format.parse(bofDate));
        return params;
    }

    @Test
    void calendarCutsNonProductionOutOfShifts() throws Exception {
        DataRow params = lineParams("2030-01-07 00:00");
        params.setDate("e_ofdate", format.parse("2030-01-08 00:00"));
        DataTable dsCal = service.bsGetObjCalDataSet(params);
        // Each entry is begin-end/time_type/src_obj for the 7th: off until 08:00, work
        // 08:00-09:00, the non-production hour 09:00-10:00 as type 2, work until 12:00, off at
        // lunch, work 13:00-17:00, then off until midnight. The last row prints as 00:00 because
        // only the hour and minute are shown.
        assertEquals("00:00-08:00/0/1,08:00-09:00/1/1,09:00-10:00/2/1,10:00-12:00/1/1,12:00-13:00/0/1,13:00-17:00/1/1,17:00-00:00/0/1", times(dsCal));
    }

    /** 产线没有日历时整段为下班(time_type 0)、src_obj 0：上料检查读第一行的 src_obj */
    @Test
    void lineWithoutCalendarGivesOneOffDutyRow() throws Exception {
        DataRow params = lineParams("2030-02-01 10:00");
        params.setDate("e_ofdate", format.parse("2030-02-01 10:03"));
        // No bs_cal row exists for 1 February, so the whole three-minute span comes back as a
        // single row.
        assertEquals("10:00-10:03/0/0", times(service.bsGetObjCalDataSet(params)));
    }

    private static String times(final DataTable dsCal) {
        return dsCal.stream().map(row -> new SimpleDateFormat("HH:mm").format(row.getDate("b_ofdate")) + "-"
                + new SimpleDateFormat("HH:mm").format(row.getDate("e_ofdate")) + "/" + row.getInt("time_type") + "/" + row.getInt("src_obj"))
                .collect(Collectors.joining(","));
    }

    @Test
    void productionMinutesRunOverWorkingTimeIntoNextDay() throws Exception {
        DataRow params = lineParams("2030-01-07 07:00");
        params.setNumeric("pdt_times", new BigDecimal(360));
        DataRow result = service.getValidPbPeDate(params);
        // Start 07:00 falls before the first shift, so production starts at 08:00. On the 7th,
        // 08:00-09:00 gives 60 minutes and 10:00-12:00 gives 120, so 180 minutes are used by noon.
        // The remaining 180 minutes run from 13:00 and end at 16:00.
        assertEquals("2030-01-07 08:00", format.format(result.getDate("result_pbdate")));
        assertEquals("2030-01-07 16:00", format.format(result.getDate("result_pedate")));

        params = lineParams("2030-01-07 07:00");
        params.setNumeric("pdt_times", new BigDecimal(480));
        Date pedate = service.getValidPbPeDate(params).getDate("result_pedate");
        // The 7th holds 60+120+240 = 420 working minutes. The 60 minutes left over carry into the
        // 8th, which has no non-production plan, and run from 08:00 to 09:00.
        assertEquals("2030-01-08 09:00", format.format(pedate));
    }
}
