/*
 * Tests three report-work helpers of MasReportWorkPublicFunService: routing a label to its next
 * work procedure, first-in-first-out checking of orders at a procedure, and listing repair orders
 * waiting to be merged. The routing test builds its route in memory and serves it through a spied
 * MasLbScanCheckService, so no database is touched. The other two tests run real queries against
 * tables built once in createTables, and dbService wires the service to that database. Their
 * results therefore rest entirely on the seeded rows, not on DAO mocks.
 */
package com.renvevex.ims.common.service.mas.reportworkmanage;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.eq;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.common.service.mas.wpmanage.MasLbScanCheckService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * MAS报工公共方法: 批次的下工序、工单先进先出、维修单待合单信息
 */
class MasReportWorkPublicFunServiceTest {

    private static TestDb db;

    /**
     * Seeds the data once for the class. MO-OLD is created one day before MO-NEW, and each has an
     * unfinished label waiting at W2, which the FIFO test relies on.
     */
    @BeforeAll
    static void createTables() {
        db = new TestDb("zt_common_mas_rw");
        // Each of the three repair rows differs from RP1 in one filter column: RP2 has
        // lb_merge_stat 2 and RP3 has rp_result 2. The repair label RP-LB1 holds 7 in mes_mo_lb
        // while RP1 records 8, which lets the merge test tell the two quantities apart.
        db.exec(
                "create table bs_mo (org_code varchar(20), mo_code varchar(60), prod_code varchar(60), created_date timestamp,"
                        + " delivery_date timestamp, is_over varchar(1), is_cancel varchar(1))",
                "create table mes_mo_lb (org_code varchar(20), mo_code varchar(60), lb_code varchar(60), lb_qty numeric(18,4),"
                        + " next_wp_code varchar(60), is_wp_cmp varchar(1), wp_rs int, created_date timestamp)",
                "create table mas_rp_hd (org_code varchar(20), rp_code varchar(60), mo_code varchar(60), lb_code varchar(60),"
                        + " lbwp_id varchar(60), rp_lb_code varchar(60), rp_lb_qty numeric(18,4), lb_rp_qty numeric(18,4), merge_wp_code varchar(60),"
                        + " merge_tpwp_id varchar(60), rp_wp_code varchar(60), scrap_type int, rp_hd_stat int, rp_result int, lb_merge_stat int)",
                "insert into bs_mo values ('O1', 'MO-OLD', 'P1', now() - interval '2 day', null, 'n', 'n'),"
                        + " ('O1', 'MO-NEW', 'P1', now() - interval '1 day', null, 'n', 'n')",
                "insert into mes_mo_lb values ('O1', 'MO-OLD', 'LB-OLD', 10, 'W2', 'n', 1, now()),"
                        + " ('O1', 'MO-NEW', 'LB-NEW', 10, 'W2', 'n', 1, now()), ('O1', 'MO-NEW', 'RP-LB1', 7, null, 'n', 99, now())",
                "insert into mas_rp_hd values ('O1', 'RP1', 'MO-NEW', 'LB-NEW', null, 'RP-LB1', 8, 8, 'W2', null, 'W1', 0, 2, 1, 1),"
                        + " ('O1', 'RP2', 'MO-NEW', 'LB-NEW', null, 'RP-LB2', 3, 3, 'W2', null, 'W1', 0, 2, 1, 2),"
                        + " ('O1', 'RP3', 'MO-NEW', 'LB-NEW', null, 'RP-LB3', 3, 3, 'W2', null, 'W1', 0, 2, 2, 1)");
    }

    /**
     * Builds a procedure row of order MO1 whose mo_tpwp_id is "ID-" plus the code, so that label
     * rows can point at it by that id. tp_seq and seq get the same value, and the three flags set
     * is_clct_wp, is_ngdeal_wp and is_first_wp.
     */
    private static DataRowImpl wp(String wpCode, long seq, String isClct, String isNgdeal, String isFirst) {
        DataRowImpl wp = new DataRowImpl();
        wp.setString("mo_code", "MO1");
        wp.setString("mo_tpwp_id", "ID-" + wpCode);
        wp.setString("wp_code", wpCode);
        wp.setString("wp_name", wpCode);
        wp.setLong("tp_seq", seq);
        wp.setLong("seq", seq);
        wp.setString("is_clct_wp", isClct);
        wp.setString("is_ngdeal_wp", isNgdeal);
        wp.setInt("is_rnd_wp_type", 1);
        wp.setString("is_first_wp", isFirst);
        return wp;
    }

    /**
     * Builds a route link from prevWp to wp, carrying both procedure rows. In this route every "y"
     * link is the normal path and the single "n" link, from B to N, is the failing path.
     */
    private static DataRowImpl stru(DataRowImpl wp, DataRowImpl prevWp, String isPrePass) {
        DataRowImpl stru = new DataRowImpl();
        stru.setString("wp_code", wp.getString("wp_code"));
        stru.setLong("tp_seq", wp.getLong("tp_seq"));
        stru.setString("pre_wp_code", prevWp.getString("wp_code"));
        stru.setString("is_pre_pass", isPrePass);
        stru.setObject("bs_mo_tpwp", wp);
        stru.setObject("prev_bs_mo_tpwp", prevWp);
        return stru;
    }

    /**
     * Builds a label of MO1 in org O1 at the procedure with the given id. A null id means the
     * label has not started, and O1/MO1 match the arguments stubbed on the route loaders.
     */
    private static DataRow lb(String moTpwpId, int wpRs, int wpFlowStat) {
        DataRow lbInfo = DataRowImpl.create();
        lbInfo.setString("org_code", "O1");
        lbInfo.setString("mo_code", "MO1");
        lbInfo.setString("lb_code", "LB1");
        lbInfo.setString("mo_tpwp_id", moTpwpId);
        lbInfo.setInt("wp_rs", wpRs);
        lbInfo.setString("isrp_tpwp", "n");
        lbInfo.setInt("wp_flow_stat", wpFlowStat);
        return lbInfo;
    }

    @Test
    void nextWpOfLabelFollowsItsResultOnTheMoRoute() {
        // A -> B -> C(不采集) -> D, B不合格 -> N(不良处理)
        DataRowImpl a = wp("A", 10, "y", "n", "y");
        DataRowImpl b = wp("B", 20, "y", "n", "n");
        DataRowImpl c = wp("C", 30, "n", "n", "n");
        DataRowImpl d = wp("D", 40, "y", "n", "n");
        DataRowImpl n = wp("N", 50, "y", "y", "n");
        List<DataRowImpl> wps = new ArrayList<>(Arrays.asList(a, b, c, d, n));
        List<DataRowImpl> strus = new ArrayList<>(Arrays.asList(stru(b, a, "y"), stru(c, b, "y"), stru(d, c, "y"), stru(n, b, "n")));
        // The spy keeps the real routing logic and stubs only the two loaders. doReturn is used so
        // that the real loaders are not called while the stubs are being set up.
        MasLbScanCheckService route = Mockito.spy(new MasLbScanCheckService());
        Mockito.doReturn(wps).when(route).getWpList("O1", "MO1");
        Mockito.doReturn(strus).when(route).getTpstruList("O1", "MO1", wps);
        MasReportWorkPublicFunService service = new MasReportWorkPublicFunService();
        ReflectionTestUtils.setField(service, "masLbScanCheckService", route);
        // The message helper is a bare mock, so any text it would build is null and only the
        // exception type is checked.
        ReflectionTestUtils.setField(service, "messageHelper", Mockito.mock(MessageHelper.class));

        // 未开始的批次从首工序开始, 当前工序未完成时仍在当前工序
        assertEquals("A", service.getLbNextWp(lb(null, 99, 0), null).getString("wp_code"));
        // At B with result 99 and flow state 0, the label is still at B.
        assertEquals("B", service.getLbNextWp(lb("ID-B", 99, 0), null).getString("wp_code"));
        // 合格跳过不采集工序到下个采集工序, 不合格到不良处理工序
        assertEquals("D", service.getLbNextWp(lb("ID-B", 1, 1), null).getString("wp_code"));
        // Result 0 follows the "n" link to N, and naming N as the wanted procedure agrees with the
        // route, so no error is raised.
        assertEquals("N", service.getLbNextWp(lb("ID-B", 0, 1), "N").getString("wp_code"));
        // 指定的工序不是批次的下工序
        assertThrows(BusinessException.class, () -> service.getLbNextWp(lb("ID-B", 1, 1), "A"));
    }

    /**
     * Builds a service backed by the test database. Parameters masp0011 and masp0020 return 1 for
     * any org and phase, so the outcome does not depend on parameter rows.
     */
    private static MasReportWorkPublicFunService dbService() {
        MasReportWorkPublicFunService service = new MasReportWorkPublicFunService();
        BsPhasePrmService phasePrm = Mockito.mock(BsPhasePrmService.class);
        Mockito.when(phasePrm.getInt(any(), any(), eq("masp0011"), anyBoolean())).thenReturn(1);
        Mockito.when(phasePrm.getInt(any(), any(), eq("masp0020"), anyBoolean())).thenReturn(1);
        ReflectionTestUtils.setField(service, "bsPhasePrmService", phasePrm);
        ReflectionTestUtils.setField(service, "masterDaoHelper", db.masterDaoHelper());
        ReflectionTestUtils.setField(service, "messageHelper", Mockito.mock(MessageHelper.class));
        return service;
    }

    /**
     * Order row in phase PH1 with product P1, the product both seeded orders share.
     */
    private static DataRow mo(String moCode) {
        DataRow moInfo = DataRowImpl.create();
        moInfo.setString("org_code", "O1");
        moInfo.setString("mo_code", moCode);
        moInfo.setString("phase_code", "PH1");
        moInfo.setString("prod_code", "P1");
        return moInfo;
    }

    @Test
    void olderMoWithLabelsWaitingAtTheWpGoesFirst() {
        MasReportWorkPublicFunService service = dbService();
        DataRow wpInfo = DataRowImpl.create().setString("wp_code", "W2");
        DataRow lbInfo = DataRowImpl.create().setString("lb_code", "LB-NEW");
        // With "n", MO-NEW is refused because the older MO-OLD still has LB-OLD waiting at W2.
        // Passing "y" as the fourth argument lets the same call through, and MO-OLD itself passes
        // because no order older than it waits there.
        assertThrows(BusinessException.class, () -> service.checkLbFifo(mo("MO-NEW"), lbInfo, wpInfo, "n", null));
        assertDoesNotThrow(() -> service.checkLbFifo(mo("MO-NEW"), lbInfo, wpInfo, "y", null));
        assertDoesNotThrow(() -> service.checkLbFifo(mo("MO-OLD"), lbInfo, wpInfo, "n", null));
    }

    @Test
    void mergeInfoListsOnlyFinishedPassedUnmergedRepairs() {
        MasReportWorkPublicFunService service = dbService();
        DataRow byMoWp = DataRowImpl.create();
        byMoWp.setString("org_code", "O1");
        byMoWp.setString("mo_code", "MO-NEW");
        byMoWp.setString("wp_code", "W2");
        // Of the three repairs on MO-NEW at W2, only RP1 combines rp_result 1 with lb_merge_stat
        // 1.
        DataTable rps = service.getRpMergeInfo(byMoWp);
        assertEquals(1, rps.size());
        assertEquals("RP1", rps.get(0).getString("rp_code"));
        // 合单数量取维修批次当前数量
        assertEquals(0, new BigDecimal(7).compareTo(rps.get(0).getNumeric("merge_qty")));
        // Looking RP2 up by its repair code still gives nothing, because its lb_merge_stat is 2.
        DataRow byRp = DataRowImpl.create();
        byRp.setString("org_code", "O1");
        byRp.setString("rp_code", "RP2");
        assertTrue(service.getRpMergeInfo(byRp).isEmpty());
    }
}
