/*
 * Tests the private addLbTrack through a shared helper. The helper creates the tracking table and
 * the parallel-group pass table, then calls the method for lot LB1 at tracking step W3. The
 * previous tracking step W1 belongs to group G together with W2. The helper returns the
 * comma-joined mo_tpwp_id of the tracking rows written. With passes recorded for both W1 and W2
 * the result is W3; with none it is null.
 */
package com.renvevex.ims.common.service.mas.wpmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.when;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * MAS扫描提交: 批次追溯
 */
class MasLbScanSubmitServiceTest {

    /** 上一追溯工序属并行组时, 组内各工序均已通过的批次记入追溯 */
    @Test
    void lotPassedByWholeParallelGroupBeforeTrackStepIsTracked() {
        // Both group members W1 and W2 have wp_rs 1 for LB1.
        assertEquals("W3", addLbTrack("insert into mes_mo_lbwp_uno values ('O1','MO1','LB1','W1','G',1), ('O1','MO1','LB1','W2','G',1)"));
    }

    /** 尚未经过并行组的批次不记入追溯, 提交照常 */
    @Test
    void lotNotYetThroughParallelGroupBeforeTrackStepIsNotTracked() {
        // No pass rows are inserted. string_agg over zero rows yields null, so null means no
        // tracking row was written.
        assertNull(addLbTrack());
    }

    /** 以批次 LB1 在追溯工序 W3 (上一追溯工序 W1 属满组 G: W1, W2) 调用 addLbTrack, 返回记入追溯的工序 */
    private static String addLbTrack(String... unoRows) {
        TestDb db = new TestDb("zt_mas_lb_track");
        // The tracking table is built through Table and Column with four code columns.
        Table track = new Table("mes_mo_lb_track", "t");
        for (String c : new String[]{"org_code", "mo_code", "lb_code", "mo_tpwp_id"}) {
            track.addColumn(new Column(c, ColumnDescDef.CODE));
        }
        db.create(track);
        db.exec("create sequence lbtrack_inc",
                "create table mes_mo_lbwp_uno (org_code text, mo_code text, lb_code text, mo_tpwp_id text, par_wp_grp text, wp_rs int)");
        // With no arguments, unoRows is an empty array.
        db.exec(unoRows);
        // db.checkHelper must be a mock for when() to work. The order's smt row has
        // twoway_whole_type 2 and t_qty_type 0.
        when(db.checkHelper.checkData(eq("bs_mo_smt"), any(), anyLong())).thenReturn(DataRowImpl.create()
                .setInt("twoway_whole_type", 2).setInt("t_qty_type", 0));
        MasLbScanSubmitService service = db.wire(new MasLbScanSubmitService());

        // W1 belongs to group G and carries par_wp_grp_type 1.
        DataRow grpWp = DataRowImpl.create().setString("mo_tpwp_id", "W1").setString("par_wp_grp", "G").setInt("par_wp_grp_type", 1);
        // The tracking step W3 has an empty group.
        DataRow trackWp = DataRowImpl.create().setString("mo_tpwp_id", "W3").setString("par_wp_grp", "");
        DataTable curLbs = new DataTable();
        // The single current lot LB1, with final_rs 1.
        curLbs.add((DataRowImpl) DataRowImpl.create().setString("lb_code", "LB1").setInt("final_rs", 1));
        DataRow ctx = DataRowImpl.create().setString("org_code", "O1").setString("mo_code", "MO1").setString("is_retest_wp", "n");
        ctx.setObject("mo_info", DataRowImpl.create().setString("org_code", "O1").setString("mo_code", "MO1").setInt("phase_type", 2).setString("pl_code", "")
                .setDate("created_date", new Date(0)).setInt("lbstat_type", 0).setInt("bom_side", 1).setString("is_twoway", "n"));
        ctx.setObject("wp_info", trackWp);
        ctx.setObject("cur_lbs", curLbs);
        // The process list in route order W1, W2, W3, from which the members of group G are taken.
        ctx.setObject("mo_tpwps", List.of(grpWp, DataRowImpl.create().setString("mo_tpwp_id", "W2").setString("par_wp_grp", "G"), trackWp));
        // Both current tracking keys point at W3.
        for (String key : new String[]{"lb_track_wp_info", "spare_lbtrack_lb_info"}) {
            ctx.setObject(key, trackWp);
        }
        // Both previous tracking keys point at the grouped step W1.
        ctx.setObject("prev_lb_track_wp_info", grpWp);
        ctx.setObject("prev_spare_lbtrack_lb_info", grpWp);

        ReflectionTestUtils.invokeMethod(service, "addLbTrack", ctx);

        // Joins every written mo_tpwp_id with a comma; the result is null when the table is empty.
        return db.jdbc.getJdbcTemplate().queryForObject("select string_agg(mo_tpwp_id, ',') from mes_mo_lb_track", String.class);
    }
}
