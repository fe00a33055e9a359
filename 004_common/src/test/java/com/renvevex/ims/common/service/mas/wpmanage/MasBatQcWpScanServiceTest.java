/*
 * Two cases for qcSdLbs with box-level judgment (cl_lev_type 2), where sampled lots belong to box
 * B1 through ext_lb_code. The DAO mock answers empty tables by default, and each case stubs
 * specific SQL fragments. A spy stubs submitLb and adopt, so the test sees which rows are adopted
 * and what lot update reaches mes_mo_lb. The row helper builds rows from alternating key/value
 * pairs.
 */
package com.renvevex.ims.common.service.mas.wpmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.ArgumentMatchers.eq;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * MAS批次抽检: 按大箱判定时的清除数量处理
 */
class MasBatQcWpScanServiceTest {

    /**
     * Arguments go key, value, key, value. An odd count throws ArrayIndexOutOfBoundsException on
     * keyValues[i + 1], and a non-String key throws ClassCastException.
     */
    private static DataRowImpl row(Object... keyValues) {
        DataRowImpl row = new DataRowImpl();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.setObject((String) keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    /** 部分清除(剩余数量等于清除数量)的批次扣减数量后随大箱合格提交, 不整批判退 */
    @Test
    @SuppressWarnings("unchecked")
    void halfClearedLotIsDeductedAndPassedWithItsBox() {
        // Any DataTable query returns an empty table; the stubs below override specific SQL
        // fragments.
        MasterDaoHelper dao = Mockito.mock(MasterDaoHelper.class,
                inv -> inv.getMethod().getReturnType() == DataTable.class ? new DataTable() : Mockito.RETURNS_DEFAULTS.answer(inv));
        DataTable sdclLbs = new DataTable();
        // Sampled lot LB1 of 10 pieces, packed in box B1.
        sdclLbs.add(row("lb_code", "LB1", "lb_qty", BigDecimal.TEN, "ext_lb_code", "B1"));
        // The double space in the fragment is part of what must match the query text.
        Mockito.doReturn(sdclLbs).when(dao).select(contains("from  mes_mo_sdcl_lb"), any(DataRow.class));
        // Master row of LB1: 10 pieces and wp_sp_qty 0.
        Mockito.doReturn(row("org_code", "O1", "mo_code", "MO1", "lb_code", "LB1", "lb_qty", BigDecimal.TEN, "wp_sp_qty", BigDecimal.ZERO))
                .when(dao).selectOne(contains("wp_sp_qty from mes_mo_lb"), any(DataRow.class));
        Mockito.doReturn(row("is_rnd_wp_type", 1)).when(dao).selectOne(contains("from bs_mo_tpwp"), any(DataRow.class));
        MasBatQcWpScanService service = new MasBatQcWpScanService();
        ReflectionTestUtils.setField(service, "masterDaoHelper", dao);
        ReflectionTestUtils.setField(service, "checkHelper", Mockito.mock(CheckHelper.class));
        ReflectionTestUtils.setField(service, "messageHelper", Mockito.mock(MessageHelper.class));
        // The spy is taken after the fields are set, and Mockito copies the field state into it.
        // doReturn and doNothing avoid running the real methods while stubbing.
        service = Mockito.spy(service);
        Mockito.doReturn(DataRowImpl.create()).when(service).submitLb(any());
        Mockito.doNothing().when(service).adopt(any(), any(), any());

        DataTable sdclDts = new DataTable();
        // Judgment for LB1: 5 left and 5 cleared, so the remaining quantity equals the cleared
        // quantity out of 10.
        sdclDts.add(row("lb_code", "LB1", "lbcl_rs", 1, "lb_qty", new BigDecimal("5"), "clscrap_qty", new BigDecimal("5"),
                "spin_qty", BigDecimal.ZERO, "ng_deal_type", 0));
        DataRow sdcl = row("org_code", "O1", "mo_code", "MO1", "sdcl_code", "S1", "cl_code", "CL1", "qc_wp_code", "QC",
                "cl_lev_type", 2, "before_date", new Date(0), "after_date", new Date(), "sdcl_dts", sdclDts);
        service.qcSdLbs(sdcl);

        // The partly cleared lot must not be submitted on its own.
        Mockito.verify(service, Mockito.never()).submitLb(any());
        ArgumentCaptor<DataRow> lbUpdate = ArgumentCaptor.forClass(DataRow.class);
        // verify defaults to exactly one updateTable call on mes_mo_lb.
        Mockito.verify(dao).updateTable(eq("mes_mo_lb"), lbUpdate.capture());
        // Deducted quantity: 10 - 5 = 5.
        assertEquals(0, new BigDecimal("5").compareTo(lbUpdate.getValue().getNumeric("lb_qty")));
        ArgumentCaptor<Set<DataRow>> pass = ArgumentCaptor.forClass(Set.class);
        // adopt receives the passed set; its element is the box, not the lot.
        Mockito.verify(service).adopt(any(), pass.capture(), any());
        DataRow box = pass.getValue().iterator().next();
        assertEquals("B1", box.getString("lb_code"));
        // The box row carries the cleared 5 from the lot.
        assertEquals(0, new BigDecimal("5").compareTo(box.getNumeric("clscrap_qty")));
    }

    /** 跨工序大箱中归属其他工单的批次部分清除时, 按该批次所属工单扣减数量 */
    @Test
    void partlyClearedLotOfAnotherMoInACrossProcessBoxIsDeductedUnderItsOwnMo() {
        // Same empty-table default as in the first case. messageHelper is not set here.
        MasterDaoHelper dao = Mockito.mock(MasterDaoHelper.class,
                inv -> inv.getMethod().getReturnType() == DataTable.class ? new DataTable() : Mockito.RETURNS_DEFAULTS.answer(inv));
        DataTable sdclLbs = new DataTable();
        sdclLbs.add(row("lb_code", "LB1", "lb_qty", BigDecimal.TEN, "ext_lb_code", "B1"));
        // Two lots in the same box B1, each of 10 pieces.
        sdclLbs.add(row("lb_code", "LB2", "lb_qty", BigDecimal.TEN, "ext_lb_code", "B1"));
        Mockito.doReturn(sdclLbs).when(dao).select(contains("from  mes_mo_sdcl_lb"), any(DataRow.class));
        DataTable ownLbs = new DataTable();
        // LB1 belongs to this order MO1 and is marked is_cpx_pack y in box B1.
        ownLbs.add(row("mo_code", "MO1", "lb_code", "LB1", "new_lb_code", "B1", "is_cpx_pack", "y"));
        Mockito.doReturn(ownLbs).when(dao).select(contains("from mes_mo_lb m"), any(DataRow.class));
        DataTable otherLbs = new DataTable();
        otherLbs.add(row("mo_code", "MO2", "lb_code", "LB2"));
        // Lots found by the box code belong to the other order, MO2.
        Mockito.doReturn(otherLbs).when(dao).select(contains("new_lb_code =:ext_lb_code"), any(DataRow.class));
        // Matches only a lookup made with mo_code MO2. A lookup under MO1 would get null, so the
        // deduction must use the lot's own order.
        Mockito.doReturn(row("org_code", "O1", "mo_code", "MO2", "lb_code", "LB2", "lb_qty", BigDecimal.TEN, "wp_sp_qty", BigDecimal.ZERO))
                .when(dao).selectOne(contains("wp_sp_qty from mes_mo_lb"), Mockito.argThat((DataRow r) -> "MO2".equals(r.getString("mo_code"))));
        Mockito.doReturn(row("is_rnd_wp_type", 1)).when(dao).selectOne(contains("from bs_mo_tpwp"), any(DataRow.class));
        MasBatQcWpScanService service = new MasBatQcWpScanService();
        ReflectionTestUtils.setField(service, "masterDaoHelper", dao);
        ReflectionTestUtils.setField(service, "checkHelper", Mockito.mock(CheckHelper.class));
        service = Mockito.spy(service);
        Mockito.doNothing().when(service).adopt(any(), any(), any());

        DataTable sdclDts = new DataTable();
        // LB1 is kept whole: 10 pieces and nothing cleared.
        sdclDts.add(row("lb_code", "LB1", "lbcl_rs", 1, "lb_qty", BigDecimal.TEN, "ng_deal_type", 0));
        // LB2: 7 left and 3 cleared out of 10.
        sdclDts.add(row("lb_code", "LB2", "lbcl_rs", 1, "lb_qty", new BigDecimal("7"), "clscrap_qty", new BigDecimal("3"), "ng_deal_type", 0));
        service.qcSdLbs(row("org_code", "O1", "mo_code", "MO1", "sdcl_code", "S1", "cl_code", "CL1", "qc_wp_code", "QC",
                "cl_lev_type", 2, "before_date", new Date(0), "after_date", new Date(), "sdcl_dts", sdclDts));

        ArgumentCaptor<DataRow> lbUpdate = ArgumentCaptor.forClass(DataRow.class);
        Mockito.verify(dao).updateTable(eq("mes_mo_lb"), lbUpdate.capture());
        // The single mes_mo_lb update must name MO2 as old_mo_code and set LB2 to 10 - 3 = 7.
        assertEquals("MO2", lbUpdate.getValue().getString("old_mo_code"));
        assertEquals(0, new BigDecimal("7").compareTo(lbUpdate.getValue().getNumeric("lb_qty")));
    }
}
