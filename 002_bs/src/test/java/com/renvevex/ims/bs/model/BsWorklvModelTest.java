/*
 * Covers the leave plan model in two areas. The first is the overlap check on imported and updated
 * detail times; the second is confirmRow's check of a leave against the production line's shifts.
 * setUp creates the leave, line, calendar, shift and log tables and wires the model with a mocked
 * ImportHelper. Each test inserts its own rows, and the confirm tests read the leave back through
 * masterDaoHelper so that confirmRow receives a full stored row.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import com.renvevex.ims.bs.dbinit.table.BsCalTable;
import com.renvevex.ims.bs.dbinit.table.BsPlTable;
import com.renvevex.ims.bs.dbinit.table.BsShiftDtTable;
import com.renvevex.ims.bs.dbinit.table.BsShiftTable;
import com.renvevex.ims.bs.dbinit.table.BsWorklvDtTable;
import com.renvevex.ims.bs.dbinit.table.BsWorklvTable;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.imports.ImportHelper;
import com.renvevex.ims.system.dbinit.table.ImsLogDataTable;
import com.renvevex.ims.system.dbinit.table.ImsLogTable;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 非生产计划 (请假): 导入的时间段与表格中的时间段首尾相接不算重叠; 结束日期为空的按单日确认;
 * 修改时明细时间不可重叠; 生产线按周固定班别跨天时当天部分到 23:59:59
 */
class BsWorklvModelTest {

    private TestDb db;

    private BsWorklvModel model;

    @BeforeEach
    void setUp() {
        db = new TestDb("t002_bs_worklv");
        db.create(new BsWorklvTable(), new BsWorklvDtTable(), new BsPlTable(), new BsCalTable(), new BsShiftTable(), new BsShiftDtTable(),
                new ImsLogTable(), new ImsLogDataTable());
        model = db.wireModel(new BsWorklvModel(), mock(ImportHelper.class));
    }

    @Test
    void importedRangeStartingWhereAGridRangeEndsIsAccepted() {
        DataTable grid = new DataTable();
        grid.add(times("08:00", "10:00"));
        DataTable excel = new DataTable();
        excel.add(times("10:00", "12:00"));
        DataRow importParams = DataRowImpl.create();
        importParams.setString("step", "import");
        importParams.setString("model_code", "bs_worklv_dt");
        importParams.setString("virtual_import", "y");
        // The grid rows already on screen travel in importParams under the detail model code, and
        // afterImport compares the new rows in result_data against them.
        importParams.setObject("bs_worklv_dt", grid);
        DataRow result = DataRowImpl.create();
        result.setObject("result_data", excel);
        model.afterImport(importParams, result);
        // 08:00-10:00 and 10:00-12:00 touch only at 10:00, so an end equal to a start must not
        // count as an overlap.
        assertTrue(excel.get(0).notExistsOrIsEmpty("_error_message_"));
    }

    @Test
    void leaveWithoutEndDateIsConfirmedForItsDay() {
        Timestamp day = Timestamp.valueOf("2030-01-08 00:00:00");
        db.insert("bs_pl", Map.of("org_code", "O1", "pl_code", "L1", "pt_code", "P1", "pl_type", 0));
        db.insert("bs_shift", Map.of("org_code", "O1", "shift_code", "S1", "shift_type", 1));
        db.insert("bs_shift_dt", Map.of("org_code", "O1", "shift_code", "S1", "seq", 1, "shift_b", "08:00", "shift_e", "17:00"));
        // The line's shift on the test day comes from this calendar row: S1, 08:00-17:00.
        db.insert("bs_cal", Map.of("org_code", "O1", "seq", 1, "cal_date", day, "cal_dtype", 1, "shift_code", "S1"));
        db.insert("bs_worklv", Map.of("org_code", "O1", "worklv_code", "LV1", "lv_obj_type", 2, "lv_obj_code", "L1", "lv_date", day,
                "lv_audit_stat", 1));
        // No end date is stored, so confirmRow checks the single day; 09:00-10:00 lies inside
        // 08:00-17:00.
        db.insert("bs_worklv_dt", Map.of("org_code", "O1", "worklv_code", "LV1", "seq", 1, "lv_btime", "09:00", "lv_etime", "10:00"));

        DataRow row = db.masterDaoHelper().selectOne("select * from bs_worklv", DataRowImpl.create());
        model.confirmRow(DataRowImpl.create(), row);
        // The audit state moves from 1 to 2 once the leave passes its checks.
        assertEquals(List.of(2), db.jdbc.queryForList("select lv_audit_stat::int from bs_worklv", Map.of(), Integer.class));
    }

    @Test
    void updateOfALeaveWithOverlappingDetailsIsRefused() {
        Timestamp day = Timestamp.valueOf("2030-01-08 00:00:00");
        db.insert("bs_worklv", Map.of("org_code", "O1", "worklv_code", "LV1", "lv_obj_type", 3, "lv_obj_code", "WU1", "lv_date", day,
                "lv_audit_stat", 0));
        db.insert("bs_worklv_dt", Map.of("org_code", "O1", "worklv_code", "LV1", "seq", 1, "lv_btime", "08:00", "lv_etime", "10:00"));
        // seq 1 ends at 10:00, after seq 2 starts at 09:00, so the details overlap by an hour.
        db.insert("bs_worklv_dt", Map.of("org_code", "O1", "worklv_code", "LV1", "seq", 2, "lv_btime", "09:00", "lv_etime", "11:00"));
        DataRow row = DataRowImpl.create();
        row.setString("_update_type_", "update");
        row.setString("old_org_code", "O1");
        row.setString("old_worklv_code", "LV1");
        row.setInt("old_lv_audit_stat", 0);
        // Only remark changes; the overlap is found in the stored details, not in the submitted
        // row.
        row.setString("remark", "r");
        DataTable table = new DataTable();
        table.add(row);
        // The whole update is rejected with the overlap message key.
        BusinessException e = assertThrows(BusinessException.class, () -> model.update(table));
        assertEquals("bs.msg.0712", e.getMessage());
    }

    @Test
    void lateLeaveFitsTheWeeklyNightShiftOfTheLine() {
        Timestamp day = Timestamp.valueOf("2030-01-08 00:00:00");
        // With no calendar row, the shift comes from the line's fixed shift S2.
        db.insert("bs_pl", Map.of("org_code", "O1", "pl_code", "L1", "pt_code", "P1", "pl_type", 0, "fix_shift_code", "S2"));
        db.insert("bs_shift", Map.of("org_code", "O1", "shift_code", "S2", "shift_type", 2));
        // The shift detail is tied to the test day's weekday, which makes it a weekly fixed shift.
        db.insert("bs_shift_dt", Map.of("org_code", "O1", "shift_code", "S2", "seq", 1, "shift_b", "22:00", "shift_e", "06:00", "wday",
                BsUtils.dateToWeek(day)));
        db.insert("bs_worklv", Map.of("org_code", "O1", "worklv_code", "LV1", "lv_obj_type", 2, "lv_obj_code", "L1", "lv_date", day,
                "lv_audit_stat", 1));
        // 22:00-06:00 crosses midnight, so its same-day part runs from 22:00 to 23:59:59, and
        // 23:00-23:30 fits inside it.
        db.insert("bs_worklv_dt", Map.of("org_code", "O1", "worklv_code", "LV1", "seq", 1, "lv_btime", "23:00", "lv_etime", "23:30"));

        DataRow row = db.masterDaoHelper().selectOne("select * from bs_worklv", DataRowImpl.create());
        model.confirmRow(DataRowImpl.create(), row);
        assertEquals(List.of(2), db.jdbc.queryForList("select lv_audit_stat::int from bs_worklv", Map.of(), Integer.class));
    }

    private static DataRowImpl times(final String btime, final String etime) {
        DataRowImpl row = new DataRowImpl();
        row.setString("lv_btime", btime);
        // Only the two time fields are set; these rows serve as grid and spreadsheet detail lines.
        row.setString("lv_etime", etime);
        return row;
    }
}
