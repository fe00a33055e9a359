/*
 * Each test builds a small calendar of working and rest days from three shift definitions. It then
 * calls edit to change only the remark of one day, which makes BsCalModel re-run its overlap check
 * against the neighbouring days. A test passes when the update completes; the last test expects
 * the overlap error instead. The helpers day and rest share the seq counter, so every calendar row
 * gets a distinct seq, and edit later finds that seq by date.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvevex.ims.bs.dbinit.table.BsCalTable;
import com.renvevex.ims.bs.dbinit.table.BsShiftDtTable;
import com.renvevex.ims.bs.dbinit.table.BsShiftTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 班次日历维护: 修改某天后与前后一天 (工作日) 的班次时段比较, 跨日时段拆到次日, 按周班次只取当天星期的时段, 重叠时拒绝
 */
class BsCalModelTest {

    private TestDb db;

    private BsCalModel model;

    /**
     * Incremented before each insert, so calendar seq values start at 1 and never repeat within a
     * test.
     */
    private int seq;

    @BeforeEach
    void setUp() {
        db = new TestDb("t002_bs_cal_model");
        db.create(new BsCalTable(), new BsShiftTable(), new BsShiftDtTable());
        // S1: 白班 08:00-17:00; S2: 16:00-00:00 后接 08:00-12:00; W: 按周, 周一至周三 22:00-06:00
        db.insert("bs_shift", Map.of("org_code", "O1", "shift_code", "S1", "shift_name", "S1", "shift_type", 1));
        db.insert("bs_shift", Map.of("org_code", "O1", "shift_code", "S2", "shift_name", "S2", "shift_type", 1));
        db.insert("bs_shift", Map.of("org_code", "O1", "shift_code", "W", "shift_name", "W", "shift_type", 2));
        db.insert("bs_shift_dt", Map.of("org_code", "O1", "shift_code", "S1", "seq", 1, "shift_b", "08:00", "shift_e", "17:00"));
        db.insert("bs_shift_dt", Map.of("org_code", "O1", "shift_code", "S2", "seq", 1, "shift_b", "16:00", "shift_e", "00:00"));
        db.insert("bs_shift_dt", Map.of("org_code", "O1", "shift_code", "S2", "seq", 2, "shift_b", "08:00", "shift_e", "12:00"));
        // Weekly shift W gets one detail row for each weekday 1 to 3, with the weekday stored in
        // wday and reused as seq.
        for (int wday = 1; wday <= 3; wday++) {
            db.insert("bs_shift_dt", Map.of("org_code", "O1", "shift_code", "W", "seq", wday, "shift_b", "22:00", "shift_e", "06:00", "wday", wday));
        }
        model = db.wireModel(new BsCalModel());
    }

    @Test
    void lastDayWithoutNextDayRowCanBeEdited() {
        // 2030-12-31 has no following calendar row, so the check must cope with a missing next
        // day. The stored remark x shows the update went through.
        day("2030-12-30", "S1");
        day("2030-12-31", "S1");
        edit("2030-12-31");
        assertEquals(List.of("x"), db.jdbc.queryForList("select remark from bs_cal where remark is not null", Map.of(), String.class));
    }

    @Test
    void periodsAfterOneEndingAtMidnightAreCompared() {
        // S2's first period ends at 00:00. With 01-09 a rest day, the edit of 01-08 compares
        // neighbours whose periods meet exactly at midnight without overlapping, and it must pass.
        day("2030-01-07", "S2");
        day("2030-01-08", "S2");
        rest("2030-01-09");
        edit("2030-01-08");
    }

    @Test
    void weeklyNightShiftsOnNeighbourDaysAreSplit() {
        // 2030-01-07 为周一
        day("2030-01-07", "W");
        // 01-08 is a Tuesday whose neighbours are Monday and Wednesday. Each day contributes only
        // its own weekday's 22:00-06:00 period, so periods that touch at their ends must not count
        // as overlap.
        day("2030-01-08", "W");
        day("2030-01-09", "W");
        edit("2030-01-08");
    }

    @Test
    void weeklyNightShiftOverlappingNextDayIsRefused() {
        rest("2030-01-07");
        day("2030-01-08", "W");
        // Adds a 05:00-07:00 period to S1, so 01-09 starts at 05:00. W on 01-08 runs from 22:00
        // into 06:00 of 01-09, so 05:00-06:00 overlaps and the edit must fail with bs.msg.2345.
        db.insert("bs_shift_dt", Map.of("org_code", "O1", "shift_code", "S1", "seq", 2, "shift_b", "05:00", "shift_e", "07:00"));
        day("2030-01-09", "S1");
        assertEquals("bs.msg.2345", assertThrows(BusinessException.class, () -> edit("2030-01-08")).getMessage());
    }

    /**
     * Inserts a working day (cal_dtype 1) at midnight of the given date, using the given shift.
     */
    private void day(final String date, final String shiftCode) {
        db.insert("bs_cal", Map.of("org_code", "O1", "seq", ++seq, "cal_date", Timestamp.valueOf(date + " 00:00:00"), "cal_dtype", 1,
                "shift_code", shiftCode));
    }

    /**
     * Inserts a rest day (cal_dtype 0) with no shift code.
     */
    private void rest(final String date) {
        db.insert("bs_cal", Map.of("org_code", "O1", "seq", ++seq, "cal_date", Timestamp.valueOf(date + " 00:00:00"), "cal_dtype", 0));
    }

    /** 只改备注, 日历其他字段不变 */
    private void edit(final String date) {
        DataRow row = DataRowImpl.create();
        row.setString("_update_type_", "update");
        row.setString("old_org_code", "O1");
        // The calendar key is found by date, so each date may be inserted only once;
        // queryForObject fails on zero matches or on several.
        row.setLong("old_seq", db.jdbc.queryForObject("select seq from bs_cal where cal_date = :d",
                Map.of("d", Timestamp.valueOf(date + " 00:00:00")), Long.class));
        row.setDate("old_cal_date", Timestamp.valueOf(date + " 00:00:00"));
        // old_remark is null because the stored calendar rows were inserted without a remark.
        row.setNull("old_remark");
        row.setString("remark", "x");
        DataTable table = new DataTable();
        table.add(row);
        model.update(table);
    }
}
