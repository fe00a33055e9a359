/*
 * Checks overtime orders in two ways. update refuses overlapping detail times, and confirmRow
 * refuses overtime that falls in a shift taken from the calendar or from the line's fixed weekly
 * shift. Helpers insert a 22:00-06:00 shift and an order OT1 on the fixed test day with its detail
 * pairs. They also read the order back so confirmRow gets a stored row. Each test expects a
 * BusinessException and checks its message key.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvevex.ims.bs.dbinit.table.BsCalTable;
import com.renvevex.ims.bs.dbinit.table.BsPlTable;
import com.renvevex.ims.bs.dbinit.table.BsShiftDtTable;
import com.renvevex.ims.bs.dbinit.table.BsShiftTable;
import com.renvevex.ims.bs.dbinit.table.BsWorkotDtTable;
import com.renvevex.ims.bs.dbinit.table.BsWorkotTable;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.system.dbinit.table.ImsLogDataTable;
import com.renvevex.ims.system.dbinit.table.ImsLogTable;
import com.renvevex.ims.system.dbinit.table.ImsOrgTable;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 加班单: 修改时明细时间不可重叠; 确认时加班时间不可与日历班别或生产线固定班别重叠 (跨天班别含次日凌晨的后半段)
 */
class BsWorkotModelTest {

    /**
     * Every order uses this day, and the calendar test places its shift on the day before.
     */
    private static final Timestamp DAY = Timestamp.valueOf("2030-01-08 00:00:00");

    private TestDb db;

    private BsWorkotModel model;

    @BeforeEach
    void setUp() {
        db = new TestDb("t002_bs_workot");
        db.create(new BsWorkotTable(), new BsWorkotDtTable(), new BsCalTable(), new BsShiftTable(), new BsShiftDtTable(), new BsPlTable(),
                new ImsOrgTable(), new ImsLogTable(), new ImsLogDataTable());
        model = db.wireModel(new BsWorkotModel());
    }

    @Test
    void updateOfAnOrderWithOverlappingDetailsIsRefused() {
        // 08:00-10:00 and 09:00-11:00 overlap by an hour.
        workot(3, "WU1", "08:00", "10:00", "09:00", "11:00");
        DataRow row = DataRowImpl.create();
        row.setString("_update_type_", "update");
        row.setString("old_org_code", "O1");
        row.setString("old_workot_code", "OT1");
        // Only remark is sent; the overlap lies in the stored details.
        row.setString("remark", "r");
        DataTable table = new DataTable();
        table.add(row);
        BusinessException e = assertThrows(BusinessException.class, () -> model.update(table));
        assertEquals("bs.msg.0177", e.getMessage());
    }

    @Test
    void earlyMorningOvertimeMeetsTheNightShiftOfThePreviousDay() {
        shift("S1", 1, null);
        // The calendar shift is on the previous day, so its after-midnight half, 00:00-06:00,
        // lands on the order's day.
        db.insert("bs_cal", Map.of("org_code", "O1", "seq", 1, "cal_date", Timestamp.valueOf("2030-01-07 00:00:00"), "cal_dtype", 1,
                "shift_code", "S1"));
        // 02:00-04:00 falls inside that 00:00-06:00 part.
        workot(3, "WU1", "02:00", "04:00");
        BusinessException e = assertThrows(BusinessException.class, () -> model.confirmRow(DataRowImpl.create(), order()));
        assertEquals("bs.msg.0955", e.getMessage());
    }

    @Test
    void lateOvertimeMeetsTheWeeklyNightShiftOfTheLine() {
        // The line's fixed shift detail is tied to the order's weekday.
        shift("S2", 2, BsUtils.dateToWeek(DAY));
        db.insert("bs_pl", Map.of("org_code", "O1", "pl_code", "L1", "pt_code", "P1", "fix_shift_code", "S2"));
        // 23:00-23:30 overlaps the shift's same-day part, 22:00 to midnight.
        workot(2, "L1", "23:00", "23:30");
        BusinessException e = assertThrows(BusinessException.class, () -> model.confirmRow(DataRowImpl.create(), order()));
        assertEquals("bs.msg.2983", e.getMessage());
    }

    /** 22:00 至次日 06:00 的班别 */
    private void shift(final String shiftCode, final int shiftType, final Integer wday) {
        db.insert("bs_shift", Map.of("org_code", "O1", "shift_code", shiftCode, "shift_type", shiftType));
        // Map.of builds an immutable map that cannot hold null, so it is copied into a HashMap and
        // wday is added only when given.
        Map<String, Object> dt = new HashMap<>(Map.of("org_code", "O1", "shift_code", shiftCode, "seq", 1, "shift_b", "22:00",
                "shift_e", "06:00"));
        if (wday != null) {
            dt.put("wday", wday);
        }
        db.insert("bs_shift_dt", dt);
    }

    private void workot(final int otObjType, final String otObjCode, final String... times) {
        db.insert("bs_workot", Map.of("org_code", "O1", "workot_code", "OT1", "ot_obj_type", otObjType, "ot_obj_code", otObjCode,
                "ot_date", DAY, "ot_audit_stat", 1));
        // times holds begin/end pairs and must have an even length; i steps by 2, so pairs 0-1 and
        // 2-3 become seq 1 and seq 2.
        for (int i = 0; i < times.length; i += 2) {
            db.insert("bs_workot_dt", Map.of("org_code", "O1", "workot_code", "OT1", "seq", i / 2 + 1, "ot_btime", times[i],
                    "ot_etime", times[i + 1]));
        }
    }

    private DataRow order() {
        return db.masterDaoHelper().selectOne("select * from bs_workot", DataRowImpl.create());
    }
}
