/*
 * Tests splitting PCB plan W1, with 100 pcs, into new plans of 30 and 20 through bsWplanSplit. The
 * test inserts the original plan, its PCB row, one material demand and that demand's PCB row. It
 * stubs checkHelper to return the stored plan when bs_wplan is checked with 1L, then wires the
 * service with mocked grant and UUID helpers. The assertions read the PCB tables back in
 * wplan_code order.
 */
package com.renvevex.ims.bs.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsWplanMnMtrlOptsTable;
import com.renvevex.ims.bs.dbinit.table.BsWplanMnMtrlPcbTable;
import com.renvevex.ims.bs.dbinit.table.BsWplanMnMtrlTable;
import com.renvevex.ims.bs.dbinit.table.BsWplanPcbTable;
import com.renvevex.ims.bs.dbinit.table.BsWplanTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * PCB 主计划分单: 新计划带走 PCB 属性 (pcs/set/pnl 数量按新数量, 组数与拼板数向上取整) 与物料需求 PCB 属性, 原计划 pcs_qty 为剩余数量
 */
class BsInternalServiceWplanSplitTest {

    @Test
    void pcbPlanSplitCarriesItsPcbRows() {
        TestDb db = new TestDb("t002_bs_wplan_split");
        db.create(new BsWplanTable(), new BsWplanPcbTable(), new BsWplanMnMtrlTable(), new BsWplanMnMtrlPcbTable(), new BsWplanMnMtrlOptsTable());
        db.insert("bs_wplan", Map.of("org_code", "001", "wplan_code", "W1", "p_qty", 100, "wplan_stat", 0));
        // Each set holds 4 pcs and each panel holds 100 pcs; these divisors drive the rounded set
        // and panel counts.
        db.insert("bs_wplan_pcb", Map.of("org_code", "001", "wplan_code", "W1", "pcs_qty", 100, "set_qty", 25, "pnl_qty", 1,
                "set_pcs_qty", 4, "pnl_pcs_qty", 100));
        db.insert("bs_wplan_mn_mtrl", Map.of("org_code", "001", "wplan_code", "W1", "seq", 1, "mtrl_code", "CU1", "nn_qty", 200, "tn_qty", 200));
        db.insert("bs_wplan_mn_mtrl_pcb", Map.of("org_code", "001", "wplan_code", "W1", "seq", 1, "mtrl_be_layer", "L1"));
        DataRow plan = db.masterDaoHelper().selectOne("select * from bs_wplan", DataRowImpl.create());
        // The stub matches only when the third argument is 1L.
        when(db.checkHelper.checkData(eq("bs_wplan"), any(), eq(1L))).thenReturn(plan);
        BsInternalService service = db.wire(new BsInternalService(), mock(GrantHelper.class), mock(UuidHelper.class));

        DataTable split = new DataTable();
        split.add(DataRowImpl.create().setInt("p_qty", 30));
        split.add(DataRowImpl.create().setInt("p_qty", 20));
        // W1 keeps 100-30-20 = 50 pcs, and 50/4 = 12.5 is rounded up to 13 sets. W1-1 gets 30 pcs,
        // 30/4 = 7.5 rounded up to 8 sets, and 30/100 rounded up to 1 panel. W1-2 gets 20 pcs, 5
        // sets and 1 panel.
        service.bsWplanSplit(plan, split);

        // 组数、拼板数向上取整，同工单下达
        assertEquals(List.of("W1/50/13/1", "W1-1/30/8/1", "W1-2/20/5/1"), db.jdbc.queryForList(
                "select wplan_code||'/'||pcs_qty::int||'/'||set_qty::float8||'/'||pnl_qty from bs_wplan_pcb order by wplan_code", Map.of(), String.class));
        // Each new plan gets its own copy of demand PCB row 1 with layer L1; W1's own row is
        // excluded by the filter.
        assertEquals(List.of("W1-1/1/L1", "W1-2/1/L1"), db.jdbc.queryForList(
                "select wplan_code||'/'||seq||'/'||mtrl_be_layer from bs_wplan_mn_mtrl_pcb where wplan_code <> 'W1' order by wplan_code", Map.of(), String.class));
    }
}
