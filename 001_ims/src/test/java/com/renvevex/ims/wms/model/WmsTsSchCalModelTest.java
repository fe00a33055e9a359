/*
 * Checks that a schedule's stores may not overlap in time with another schedule of the same
 * organisation, even when an update changes only the header dates. Two schedules, C1 and C2, share
 * store S1. An update row that moves C1's end date into C2's range must be refused and leave the
 * table unchanged. An extension that stays clear of C2 must be saved.
 */
package com.renvevex.ims.wms.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.wms.dbinit.table.WmsTsSchCalDtTable;
import com.renvevex.ims.wms.dbinit.table.WmsTsSchCalTable;

import java.sql.Timestamp;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 盘点排程: 只改表头日期 (明细仓库不重存) 时, 已存的仓库也不得与同组织另一排程的日期重叠
 */
class WmsTsSchCalModelTest {

    @Test
    void movingHeaderDatesOntoAnotherScheduleOfTheSameStoreIsRefused() {
        TestDb db = new TestDb("t001_wms_ts_sch_cal");
        db.create(new WmsTsSchCalTable(), new WmsTsSchCalDtTable());
        // C1 covers 1 to 10 January 2030 and C2 covers 20 to 31 January. The gap between them
        // leaves room for one valid and one invalid end date.
        db.insert("wms_ts_sch_cal", Map.of("org_code", "001", "schcal_code", "C1", "schcal_name", "C1",
                "bof_cdate", day("2030-01-01"), "eof_cdate", day("2030-01-10")));
        db.insert("wms_ts_sch_cal", Map.of("org_code", "001", "schcal_code", "C2", "schcal_name", "C2",
                "bof_cdate", day("2030-01-20"), "eof_cdate", day("2030-01-31")));
        // Both schedules list store S1, so their dates may not overlap.
        db.insert("wms_ts_sch_cal_dt", Map.of("org_code", "001", "schcal_code", "C1", "store_code", "S1"));
        db.insert("wms_ts_sch_cal_dt", Map.of("org_code", "001", "schcal_code", "C2", "store_code", "S1"));
        WmsTsSchCalModel model = db.wireModel(new WmsTsSchCalModel());

        DataTable update = new DataTable();
        // The update carries C1's old keys and old dates but only a new end date and no detail
        // rows. Any overlap check therefore has to use the stored store list. A new end of 25
        // January falls inside C2's 20 to 31 January.
        update.add(DataRowImpl.create().setString("_update_type_", "update").setString("old_org_code", "001").setString("old_schcal_code", "C1")
                .setDate("old_bof_cdate", day("2030-01-01")).setDate("old_eof_cdate", day("2030-01-10")).setDate("eof_cdate", day("2030-01-25")));
        // The refusal surfaces as a BusinessException from update.
        assertThrows(BusinessException.class, () -> model.update(update));
        // The end date still reads 10 January, so nothing was written before the refusal.
        assertEquals(day("2030-01-10"), db.jdbc.queryForObject("select eof_cdate from wms_ts_sch_cal where schcal_code='C1'", Map.of(), Timestamp.class));

        // 不重叠的延期照常保存
        update.get(0).setDate("eof_cdate", day("2030-01-15"));
        // The same row object is reused. A new end of 15 January ends before C2 starts on the
        // 20th, so there is no overlap.
        model.update(update);
        assertEquals(day("2030-01-15"), db.jdbc.queryForObject("select eof_cdate from wms_ts_sch_cal where schcal_code='C1'", Map.of(), Timestamp.class));
    }

    /**
     * Builds a midnight Timestamp, so the stored and expected values compare equal by exact time.
     */
    private static Timestamp day(final String date) {
        return Timestamp.valueOf(date + " 00:00:00");
    }
}
