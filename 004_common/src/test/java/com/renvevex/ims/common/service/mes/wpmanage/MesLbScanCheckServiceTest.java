/*
 * Exercises three areas of MesLbScanCheckService. The first is finding collecting work positions
 * along a process route. The second is checking sample pieces at an inspection position. The third
 * is handling a rework label scanned without an order. Route tests build route rows in memory with
 * wp and stru and need no database. The sample and rework tests share one database created before
 * all tests and use services built by sampleService. The route test injects a
 * MasLbScanCheckService with a mocked message helper into the MES service. The last test inserts
 * qc rows into the shared tables while it runs.
 */
package com.renvevex.ims.common.service.mes.wpmanage;

import com.renvevex.ims.common.service.mas.wpmanage.MasLbScanCheckService;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * MES批次扫描检查: 工艺路线上的首末采集工序与上下工序, 以及检验工序的样件检查
 */
class MesLbScanCheckServiceTest {

    /**
     * Created once in createTables and shared by every database-backed test; rows inserted by a
     * test stay for later ones.
     */
    private static TestDb db;

    @BeforeAll
    static void createTables() {
        db = new TestDb("zt_common_mes_scan");
        // S-OK is a sample_type 2 piece used 1 of 5 times with used_stat 1 and a valid range for
        // P1 at WP-T. S-OLD is type 1, used 5 of 5 times, with used_stat 2. P1 requires sample
        // checks at WP-T with check_type 1, and MO1 already has one sample_type 2 check with
        // check_rs 1 dated an hour ago. mes_mo_lb_rp holds LB-RW of order MO-RW.
        db.exec(
                "create table mes_sample (org_code varchar(20), sample_code varchar(60), sample_desc varchar(200), sample_type int,"
                        + " max_use_times int, used_times int, ng_times int, used_stat int, is_valid varchar(1))",
                "create table mes_sample_range (org_code varchar(20), sample_code varchar(60), prod_code varchar(60), wp_code varchar(60), is_valid varchar(1))",
                "create table mes_prod_sample (org_code varchar(20), prod_code varchar(60), is_valid varchar(1))",
                "create table mes_prod_sample_wp (org_code varchar(20), prod_code varchar(60), wp_code varchar(60), check_type int)",
                "create table mes_mo_sample_qc (org_code varchar(20), mo_code varchar(60), wp_code varchar(60), sample_type int,"
                        + " check_rs int, is_valid varchar(1), created_date timestamp)",
                "insert into mes_sample values ('O1', 'S-OK', null, 2, 5, 1, 0, 1, 'y'), ('O1', 'S-OLD', null, 1, 5, 5, 0, 2, 'y')",
                "insert into mes_sample_range values ('O1', 'S-OK', 'P1', 'WP-T', 'y')",
                "insert into mes_prod_sample values ('O1', 'P1', 'y')",
                "insert into mes_prod_sample_wp values ('O1', 'P1', 'WP-T', 1)",
                "insert into mes_mo_sample_qc values ('O1', 'MO1', 'WP-T', 2, 1, 'y', now() - interval '1 hour')",
                "create table mes_mo_lb_rp (global_id varchar(40), org_code varchar(20), mo_code varchar(60), lb_code varchar(60), lb_tpwp_id varchar(40),"
                        + " lb_qty numeric, init_lb_qty numeric, lbtype_code varchar(40), lb_grp varchar(40), tmp_lb_grp varchar(40), dev_code varchar(40),"
                        + " wu_code varchar(40), lbwp_pbdate timestamp, lbwp_pedate timestamp, wp_rs int, ng_judge_type int, next_lb_tpwp_id varchar(40),"
                        + " wp_rp_qty numeric, wp_mj_qty numeric, wp_sp_qty numeric, wp_rw_qty numeric, wp_pt_qty numeric, cur_wvalue varchar(40),"
                        + " lbwp_id varchar(40), bat_lbwp_id varchar(40), is_wp_cmp varchar(1), is_sdcl varchar(1), sd_cl_user varchar(40), remark varchar(200))",
                "insert into mes_mo_lb_rp (org_code, mo_code, lb_code) values ('O1', 'MO-RW', 'LB-RW')");
    }

    /**
     * Builds one route step of MO1. tp_seq and seq take the same value, mo_tpwp_id is "ID-" plus
     * the code, and is_rnd_wp_type is 1 for every step.
     */
    private static DataRowImpl wp(String wpCode, long seq, String isClct, String isNgdeal) {
        DataRowImpl wp = new DataRowImpl();
        wp.setString("mo_code", "MO1");
        wp.setString("mo_tpwp_id", "ID-" + wpCode);
        wp.setString("wp_code", wpCode);
        wp.setLong("tp_seq", seq);
        wp.setLong("seq", seq);
        wp.setString("is_clct_wp", isClct);
        wp.setString("is_ngdeal_wp", isNgdeal);
        wp.setInt("is_rnd_wp_type", 1);
        return wp;
    }

    /**
     * Builds one link from prevWp to wp and attaches both the codes and the full step rows.
     * is_pre_pass y means the link is taken when the previous step passes, and n means it is taken
     * when that step fails.
     */
    private static DataRowImpl stru(DataRowImpl wp, DataRowImpl prevWp, String isPrePass) {
        DataRowImpl stru = new DataRowImpl();
        stru.setString("wp_code", wp.getString("wp_code"));
        stru.setLong("tp_seq", wp.getLong("tp_seq"));
        stru.setString("pre_wp_code", prevWp.getString("wp_code"));
        stru.setLong("pre_tp_seq", prevWp.getLong("tp_seq"));
        stru.setString("is_pre_pass", isPrePass);
        stru.setObject("bs_mo_tpwp", wp);
        stru.setObject("prev_bs_mo_tpwp", prevWp);
        return stru;
    }

    /**
     * Reduces result rows to their wp_code values in order, so assertions compare plain string
     * lists.
     */
    private static List<String> codes(List<? extends DataRow> wps) {
        return wps.stream().map(w -> w.getString("wp_code")).collect(Collectors.toList());
    }

    @Test
    void routeFindsFirstLastAndNeighbourCollectingWps() {
        MesLbScanCheckService service = new MesLbScanCheckService();
        MasLbScanCheckService masService = new MasLbScanCheckService();
        ReflectionTestUtils.setField(masService, "messageHelper", Mockito.mock(MessageHelper.class));
        ReflectionTestUtils.setField(service, "masLbScanCheckService", masService);
        // A -> B -> C(不采集) -> D, B不合格 -> N(不良处理)
        DataRowImpl a = wp("A", 10, "y", "n");
        DataRowImpl b = wp("B", 20, "y", "n");
        DataRowImpl c = wp("C", 30, "n", "n");
        DataRowImpl d = wp("D", 40, "y", "n");
        DataRowImpl n = wp("N", 50, "y", "y");
        List<DataRowImpl> wps = new ArrayList<>(Arrays.asList(a, b, c, d, n));
        // On pass, B follows A, C follows B and D follows C; on fail, N follows B. No link leads
        // into A, and none leaves D or N.
        List<DataRowImpl> strus = new ArrayList<>(Arrays.asList(stru(b, a, "y"), stru(c, b, "y"), stru(d, c, "y"), stru(n, b, "n")));

        // A has no incoming link and is collecting, so it is first. D is last, while N, a
        // defect-handling step reached only on the fail branch, is not returned.
        assertEquals(Arrays.asList("A"), codes(service.getFirstClctWp("MO1", strus, wps)));
        assertEquals(Arrays.asList("D"), codes(service.getLastClctWp(strus, wps)));
        // On pass from B, the search skips non-collecting C and lands on D; on fail from B it
        // lands on N.
        assertEquals(Arrays.asList("D"), codes(service.getNextClctWp(0, "MO1", "B", "y", strus)));
        assertEquals(Arrays.asList("N"), codes(service.getNextClctWp(0, "MO1", "B", "n", strus)));
        // Going back from D, the previous collecting step is B past C, while the non-collecting
        // steps in between are just C.
        assertEquals(Arrays.asList("B"), codes(service.getPrevClctNotRndWps(0, "MO1", "D", "y", strus)));
        assertEquals(Arrays.asList("C"), codes(service.getPrevNotClctWps(0, "MO1", "D", "y", strus)));
    }

    /**
     * Gives a fresh service the shared database's dao helper and a mocked CheckHelper; other
     * collaborators are set per test as needed.
     */
    private static MesLbScanCheckService sampleService() {
        MesLbScanCheckService service = new MesLbScanCheckService();
        ReflectionTestUtils.setField(service, "masterDaoHelper", db.masterDaoHelper());
        ReflectionTestUtils.setField(service, "checkHelper", Mockito.mock(CheckHelper.class));
        return service;
    }

    /**
     * Builds the scan context the sample check reads. It holds organisation O1, order MO1 of
     * product P1 and position WP-T, with the scanned code as the only current label.
     */
    private static DataRow context(String lbCode) {
        DataRow moInfo = DataRowImpl.create();
        moInfo.setString("org_code", "O1");
        moInfo.setString("mo_code", "MO1");
        moInfo.setString("prod_code", "P1");
        DataRow wpInfo = DataRowImpl.create();
        wpInfo.setString("wp_code", "WP-T");
        DataTable curLbs = new DataTable();
        curLbs.add((DataRowImpl) DataRowImpl.create().setString("lb_code", lbCode));
        DataRow mesWpContext = DataRowImpl.create();
        mesWpContext.setString("org_code", "O1");
        mesWpContext.setObject("mo_info", moInfo);
        mesWpContext.setObject("wp_info", wpInfo);
        mesWpContext.setObject("cur_lbs", curLbs);
        return mesWpContext;
    }

    @Test
    void scannedSampleIsReturnedOnlyWhenUsableForTheProductAndWp() {
        MesLbScanCheckService service = sampleService();
        DataRow mesWpContext = context("S-OK");
        // A scanned code that is a usable sample for P1 at WP-T yields its mes_sample row, and
        // that same instance is also stored in the context.
        DataRow sample = service.checkSampleQC(mesWpContext);
        assertEquals(2, sample.getInt("sample_type"));
        // S-OLD has used 5 of its 5 uses and has used_stat 2.
        assertSame(sample, mesWpContext.getObject("mes_sample"));
        // 报废的样件不能再用
        assertThrows(BusinessException.class, () -> service.checkSampleQC(context("S-OLD")));
    }

    /** 站点扫描不带工单时没有 mo_info：重工批次取其工单交重工检查 */
    @Test
    void reworkLabelScannedWithoutMoTakesItsMo() {
        MesLbScanCheckService service = sampleService();
        MesLbScanRpCheckService rpService = Mockito.mock(MesLbScanRpCheckService.class);
        // The mocked rework check returns its input, so the result is the context as the scan
        // check filled it.
        Mockito.when(rpService.check(Mockito.any())).thenAnswer(inv -> inv.getArgument(0));
        ReflectionTestUtils.setField(service, "mesLbScanRpCheckService", rpService);
        DataRow mesWpContext = context("LB-RW");
        // Without mo_info the order must come from the label itself; LB-RW is found in
        // mes_mo_lb_rp under MO-RW.
        mesWpContext.remove("mo_info");
        DataRow result = service.check(mesWpContext);
        assertEquals("MO-RW", result.getString("mo_code"));
        assertEquals("y", result.getString("is_rework"));
    }

    @Test
    void ordinaryLabelNeedsEveryRequiredSampleTypeVerifiedOk() {
        MesLbScanCheckService service = sampleService();
        // 验证类型1要求OK、NG两种样件都验证合格, 目前只有OK样件
        assertThrows(BusinessException.class, () -> service.checkSampleQC(context("LB1")));
        // A type 1 check with check_rs 1 now exists alongside the earlier type 2 one, so both
        // required types have passed and the check returns null.
        db.exec("insert into mes_mo_sample_qc values ('O1', 'MO1', 'WP-T', 1, 1, 'y', now())");
        assertNull(service.checkSampleQC(context("LB1")));
        // 最近一次NG样件验证不合格时重新要求验证
        db.exec("insert into mes_mo_sample_qc values ('O1', 'MO1', 'WP-T', 1, 2, 'y', now() + interval '1 minute')");
        // The newest type 1 row, a minute in the future, has check_rs 2. Only the latest result
        // per type counts, so the check throws again.
        assertThrows(BusinessException.class, () -> service.checkSampleQC(context("LB1")));
    }
}
