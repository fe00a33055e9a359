/*
 * Exercises lot tracking and lot revoke in MesLbScanSubmitService against TestDb tables built per
 * test. Each test wires the service with TestDb's helpers plus the mocks passed to wire, then
 * calls one method and reads the outcome back from the database or from mock interactions. The
 * held-lot test halts lbRevoke part way by making the UUID helper throw. As a result, only the
 * hold handling done before that point is checked.
 */
package com.renvevex.ims.common.service.mes.wpmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * MES扫描提交: 批次追溯, 批次回撤
 */
class MesLbScanSubmitServiceTest {

    /** 上一追溯工序属并行组时, 组内各工序均已通过的批次记入追溯 */
    @Test
    void lotPassedByWholeParallelGroupBeforeTrackStepIsTracked() {
        TestDb db = new TestDb("zt_mes_lb_track");
        // Only four code columns are defined, and the assertion reads back mo_tpwp_id alone.
        Table track = new Table("mes_mo_lb_track", "t");
        for (String c : new String[]{"org_code", "mo_code", "lb_code", "mo_tpwp_id"}) {
            track.addColumn(new Column(c, ColumnDescDef.CODE));
        }
        db.create(track);
        // Both W1 and W2 of parallel group G hold LB1 with wp_rs 1, so every step in the group has
        // passed the lot.
        db.exec("create sequence lbtrack_inc",
                "create table mes_mo_lbwp_uno (org_code text, mo_code text, lb_code text, mo_tpwp_id text, par_wp_grp text, wp_rs int)",
                "insert into mes_mo_lbwp_uno values ('O1','MO1','LB1','W1','G',1), ('O1','MO1','LB1','W2','G',1)");
        // The bs_mo_smt settings come from the mocked checkHelper rather than from a table.
        when(db.checkHelper.checkData(eq("bs_mo_smt"), any(), anyLong())).thenReturn(DataRowImpl.create()
                .setInt("twoway_whole_type", 2).setInt("t_qty_type", 0));
        MesLbScanSubmitService service = db.wire(new MesLbScanSubmitService());

        DataRow grpWp = DataRowImpl.create().setString("mo_tpwp_id", "W1").setString("par_wp_grp", "G").setInt("par_wp_grp_type", 1);
        // W3 belongs to no parallel group (empty par_wp_grp) and is set below as the current track
        // step. grpWp W1 of group G is set as the previous one.
        DataRow trackWp = DataRowImpl.create().setString("mo_tpwp_id", "W3").setString("par_wp_grp", "");
        DataTable curLbs = new DataTable();
        // LB1 is the only current lot, with final_rs 1.
        curLbs.add((DataRowImpl) DataRowImpl.create().setString("lb_code", "LB1").setInt("final_rs", 1));
        DataRow ctx = DataRowImpl.create().setString("org_code", "O1").setString("mo_code", "MO1").setString("is_retest_wp", "n");
        ctx.setObject("mo_info", DataRowImpl.create().setString("org_code", "O1").setString("mo_code", "MO1").setInt("phase_type", 2).setString("pl_code", "")
                .setDate("created_date", new Date(0)).setInt("lbstat_type", 0).setInt("bom_side", 1).setString("is_twoway", "n"));
        ctx.setObject("wp_info", trackWp);
        ctx.setObject("cur_lbs", curLbs);
        ctx.setObject("mo_tpwps", List.of(grpWp, DataRowImpl.create().setString("mo_tpwp_id", "W2").setString("par_wp_grp", "G"), trackWp));
        for (String key : new String[]{"lb_track_wp_info", "spare_lbtrack_lb_info"}) {
            ctx.setObject(key, trackWp);
        }
        ctx.setObject("prev_lb_track_wp_info", grpWp);
        ctx.setObject("prev_spare_lbtrack_lb_info", grpWp);

        ReflectionTestUtils.invokeMethod(service, "addLbTrack", ctx);

        // string_agg joins every tracked step id, so a single W3 row yields "W3". An extra row
        // would give a longer string, and no rows would give null.
        assertEquals("W3", db.jdbc.getJdbcTemplate().queryForObject("select string_agg(mo_tpwp_id, ',') from mes_mo_lb_track", String.class));
    }

    /** 成组回撤良品批次时, 工序进度的报废数量按所收报废数量扣减, 不按良品数量扣减 */
    @Test
    void groupRevokeOfPassedLotKeepsStepScrapQuantity() {
        TestDb db = new TestDb("zt_mes_prog_wp");
        Table prog = new Table("bs_mo_prog_wp", "t");
        for (String c : new String[]{"org_code", "mo_code", "seq"}) {
            prog.addColumn(new Column(c, ColumnDescDef.CODE, false));
        }
        for (String c : new String[]{"wp_tqty", "wp_fpsqty", "wp_psqty", "wp_ngqty", "wp_scqty", "wp_rwqty", "wp_mjqty", "wp_clqty"}) {
            prog.addColumn(new Column(c, ColumnDescDef.QTY, false));
        }
        prog.addIndex(new Index("pk_bs_mo_prog_wp", IndexType.PRIMARY_KEY, new String[]{"org_code", "mo_code", "seq"}));
        db.create(prog);
        db.exec("create table mes_mo_lbcl_dt (lb_code text, cl_mo_tpwp_id text, created_date timestamp)");
        // The single progress row starts with wp_scqty 3 and leaves the other quantities at their
        // defaults.
        db.insert("bs_mo_prog_wp", Map.of("org_code", "O1", "mo_code", "MO1", "seq", "1", "wp_scqty", 3));
        MesLbScanCheckService checkService = mock(MesLbScanCheckService.class);
        // getWpProg is answered from the live table, and only for work unit U1, which matches
        // wu_code on the lot. The service therefore reads the same row it then updates.
        when(checkService.getWpProg(any(), any(), eq("U1"))).thenAnswer(inv -> db.masterDaoHelper().selectOne("select * from bs_mo_prog_wp", DataRowImpl.create()));
        MesLbScanSubmitService service = db.wire(new MesLbScanSubmitService(), checkService);
        DataRow moInfo = DataRowImpl.create().setString("org_code", "O1").setString("mo_code", "MO1").setDate("created_date", new Date(0));
        // There is one lot, LB1, with 5 units, wp_rs 1 and wp_sp_qty 0. Taking off the received
        // scrap of 0 leaves wp_scqty at 3, whereas taking off lb_qty 5 would give -2.
        List<DataRowImpl> lbwps = List.of((DataRowImpl) DataRowImpl.create().setString("lb_code", "LB1").setString("wu_code", "U1")
                .setNumeric("lb_qty", BigDecimal.valueOf(5)).setInt("wp_rs", 1).setNumeric("wp_sp_qty", BigDecimal.ZERO));

        ReflectionTestUtils.invokeMethod(service, "revokeWpProgByGrp", moInfo, DataRowImpl.create().setString("mo_tpwp_id", "W1"), List.of(), lbwps, "n");

        assertEquals(3, db.jdbc.getJdbcTemplate().queryForObject("select wp_scqty from bs_mo_prog_wp", Integer.class));
    }

    /** 成组回撤扣留批次, 扣留单有未抽出的信访单时, 扣留单子单只删除一次, 扣留单只处理一次 */
    @Test
    void groupRevokeOfHeldLotWithOpenComplaintDeletesHoldLineOnce() {
        TestDb db = new TestDb("zt_mes_mo_sdcl");
        // Each entry lists the table name, its primary-key columns, its other code columns and its
        // quantity columns. For qc_cl the empty third entry leaves a trailing comma, and
        // String.split drops the empty piece, so no blank column is added.
        String[][] defs = {{"mes_mo_sdcl", "org_code,sdcl_code", "mo_code,sd_mo_tpwp_id,sd_cl_user,sd_cl_date,qc_mo_tpwp_id,cl_code,mrb_code,ck_cl_user,ck_cl_date",
                "lb_qty,sdcl_stat,cl_lev_type,cl_rs,mrb_rs"}, {"mes_mo_sdcl_lb", "org_code,sdcl_code,lb_code", "ext_lb_code", "lb_qty"},
                {"qc_cl", "org_code,cl_code", "", "sd_mqty,cl_stat"}, {"qc_cl_lpn", "org_code,cl_code,seq", "lpn", "init_lqty,lpn_qty"}};
        for (String[] def : defs) {
            Table table = new Table(def[0], "t");
            for (String c : (def[1] + "," + def[2]).split(",")) {
                table.addColumn(new Column(c, ColumnDescDef.CODE));
            }
            for (String c : def[3].split(",")) {
                table.addColumn(new Column(c, ColumnDescDef.QTY));
            }
            table.addIndex(new Index("pk_" + def[0], IndexType.PRIMARY_KEY, def[1].split(",")));
            db.create(table);
        }
        // Hold H1 on MO1 links lot LB1 (5) to check CL1. qc_cl_lpn is left empty.
        db.insert("mes_mo_sdcl", Map.of("org_code", "O1", "sdcl_code", "H1", "mo_code", "MO1", "cl_code", "CL1", "lb_qty", 5, "sdcl_stat", 1));
        db.insert("mes_mo_sdcl_lb", Map.of("org_code", "O1", "sdcl_code", "H1", "lb_code", "LB1", "lb_qty", 5));
        db.insert("qc_cl", Map.of("org_code", "O1", "cl_code", "CL1", "sd_mqty", 5, "cl_stat", 1));
        // checkData for qc_cl reads the stored row on each call, so it reflects any update made
        // earlier in the same run.
        when(db.checkHelper.checkData(eq("qc_cl"), any(), anyLong())).thenAnswer(inv -> db.masterDaoHelper().selectOne("select * from qc_cl", DataRowImpl.create()));
        MesLbScanCheckService checkService = mock(MesLbScanCheckService.class);
        when(checkService.getLbwpsByLbs(any(), anyList())).thenReturn(new ArrayList<>(List.of((DataRowImpl) DataRowImpl.create()
                .setString("lb_code", "LB1").setString("mo_tpwp_id", "W1"))));
        // 扣留处理之后, 填写处置记录时结束
        UuidHelper uuidHelper = mock(UuidHelper.class);
        // Every next() call throws, which ends lbRevoke at its first UUID request. assertThrows
        // below expects this.
        when(uuidHelper.next()).thenThrow(new IllegalStateException("stop"));
        MesLbScanSubmitService service = db.wire(new MesLbScanSubmitService(), checkService, uuidHelper);
        DataRow wp = DataRowImpl.create().setString("mo_tpwp_id", "W1").setString("wp_code", "WP1").setString("is_ngdeal_wp", "n");
        DataRow moInfo = DataRowImpl.create().setString("org_code", "O1").setString("mo_code", "MO1").setDate("created_date", new Date(0)).setInt("phase_type", 1);
        moInfo.setObject("mo_tpwps", List.of(wp));
        moInfo.setObject("mo_tpstrus", List.of());
        List<DataRowImpl> lbs = new ArrayList<>(List.of((DataRowImpl) DataRowImpl.create().setString("lb_code", "LB1").setString("mo_tpwp_id", "W1")
                .setString("is_wp_cmp", "n").setInt("src_lb_type", 2).setString("is_sdcl", "y").setNumeric("lb_qty", BigDecimal.valueOf(5))));

        // The first argument carries only cl_lau_type 2.
        assertThrows(IllegalStateException.class, () -> service.lbRevoke(DataRowImpl.create().setInt("cl_lau_type", 2), moInfo, lbs, wp));

        // verify without a times argument requires exactly one call. A second delete of the hold
        // line, or a second hold update, fails the test.
        verify(db.checkHelper).checkRowAffected(any(int[].class), eq("mes_mo_sdcl_lb"));
        verify(db.checkHelper).checkRowAffected(anyInt(), eq("mes_mo_sdcl"));
    }
}
