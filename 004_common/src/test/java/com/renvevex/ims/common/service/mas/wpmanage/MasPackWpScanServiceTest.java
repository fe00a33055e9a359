/*
 * Tests MasPackWpScanService.mixedBags for a pack whose scanned labels belong to three orders. The
 * check service and CheckHelper return an order row for any code and the same PACK procedure row.
 * The DAO returns the three labels with their orders for the lb_code list query, and a one-row
 * route holding PACK. After the call the current context keeps only MO1's labels, and cpx_context
 * holds one context per other order, keyed by order code.
 */
package com.renvevex.ims.common.service.mas.wpmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.ArgumentMatchers.eq;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * MAS包箱扫描: 混包时按工单拆分投入条码
 */
class MasPackWpScanServiceTest {

    /**
     * Order row with is_lb_mp "y" and the same product, route, phase and line for every code, so
     * the orders differ only in mo_code.
     */
    private static DataRowImpl mo(String moCode) {
        DataRowImpl mo = new DataRowImpl();
        mo.setString("org_code", "O1");
        mo.setString("mo_code", moCode);
        mo.setString("is_lb_mp", "y");
        mo.setInt("mo_type", 1);
        mo.setString("prod_code", "P1");
        mo.setString("tp_code", "TP1");
        mo.setString("phase_code", "PH1");
        mo.setString("pl_code", "PL1");
        return mo;
    }

    /**
     * Label holding one unit of the given order.
     */
    private static DataRowImpl lb(String moCode, String lbCode) {
        DataRowImpl lb = new DataRowImpl();
        lb.setString("org_code", "O1");
        lb.setString("mo_code", moCode);
        lb.setString("lb_code", lbCode);
        lb.setNumeric("lb_qty", BigDecimal.ONE);
        return lb;
    }

    /**
     * Collects the lb_code values from a context's cur_lbs table in row order.
     */
    private static List<String> lbCodes(DataRow context) {
        return context.getObject("cur_lbs", DataTable.class).stream().map(r -> r.getString("lb_code")).collect(Collectors.toList());
    }

    /** 条码分属当前与另两个工单: 每个工单的上下文只含自己的条码 */
    @Test
    void eachOrderOfAMixedPackKeepsOnlyItsOwnLabels() {
        // Packing procedure row: is_tf_lb "y", standard quantity 10, and new label type BOX with
        // template T1.
        DataRowImpl wp = new DataRowImpl();
        wp.setString("mo_code", "MO1");
        wp.setString("wp_code", "PACK");
        wp.setString("is_tf_lb", "y");
        wp.setNumeric("lb_stdqty", BigDecimal.TEN);
        wp.setString("new_lbtype_code", "BOX");
        wp.setString("label_temp_code", "T1");
        MasLbScanCheckService checkService = Mockito.mock(MasLbScanCheckService.class);
        Mockito.when(checkService.getMoInfo("O1", "MO1")).thenReturn(mo("MO1"));
        Mockito.when(checkService.getWpInfo(any())).thenReturn(wp);
        CheckHelper checkHelper = Mockito.mock(CheckHelper.class);
        // Builds a fresh order row for whatever mo_code the query row carries, so MO2 and MO3 pass
        // the order check like MO1.
        Mockito.when(checkHelper.checkData(eq("bs_mo"), any(), anyLong())).thenAnswer(inv -> mo(((DataRow) inv.getArgument(1)).getString("mo_code")));
        Mockito.when(checkHelper.checkData(eq("bs_mo_tpwp_mes"), any(), anyLong())).thenReturn(wp);
        MasterDaoHelper dao = Mockito.mock(MasterDaoHelper.class,
                inv -> inv.getMethod().getReturnType() == DataTable.class ? new DataTable() : Mockito.RETURNS_DEFAULTS.answer(inv));
        DataTable lbRows = new DataTable();
        lbRows.addRows(Arrays.asList(lb("MO1", "LB-A"), lb("MO2", "LB-B"), lb("MO3", "LB-C")));
        // Only the query containing "lb_code in (:lb_code)" sees the three labels; every other
        // select gets an empty table.
        Mockito.doReturn(lbRows).when(dao).select(contains("lb_code in (:lb_code)"), any(DataRow.class));
        DataTable tpwps = new DataTable();
        tpwps.add((DataRowImpl) DataRowImpl.create().setString("wp_code", "PACK"));
        // Each order's route lists PACK, so the other orders also have the procedure being
        // scanned.
        Mockito.doReturn(tpwps).when(dao).select(contains("from bs_mo_tpwp where"), any(DataRow.class));
        MasPackWpScanService service = new MasPackWpScanService();
        ReflectionTestUtils.setField(service, "masLbScanCheckService", checkService);
        ReflectionTestUtils.setField(service, "checkHelper", checkHelper);
        ReflectionTestUtils.setField(service, "masterDaoHelper", dao);

        DataTable curLbs = new DataTable();
        for (String lbCode : Arrays.asList("LB-A", "LB-B", "LB-C")) {
            curLbs.add((DataRowImpl) DataRowImpl.create().setString("lb_code", lbCode));
        }
        DataRow mesWpContext = DataRowImpl.create();
        mesWpContext.setString("org_code", "O1");
        mesWpContext.setString("mo_code", "MO1");
        mesWpContext.setString("wp_code", "PACK");
        // Mixed packing is enabled on the context, and labels are not grouped (is_lbwp_by_grp
        // "n").
        mesWpContext.setString("is_lb_mp", "y");
        mesWpContext.setString("is_lbwp_by_grp", "n");
        mesWpContext.setObject("cur_lbs", curLbs);

        // A true result means the scan is a mixed pack.
        assertTrue(service.mixedBags(mesWpContext));

        // LB-A stays with MO1, LB-B moves to cpx_context under MO2, and LB-C moves there under
        // MO3.
        assertEquals(Arrays.asList("LB-A"), lbCodes(mesWpContext));
        DataRow cpxContext = mesWpContext.getObject("cpx_context", DataRow.class);
        assertEquals(Arrays.asList("LB-B"), lbCodes(cpxContext.getObject("MO2", DataRow.class)));
        assertEquals(Arrays.asList("LB-C"), lbCodes(cpxContext.getObject("MO3", DataRow.class)));
    }
}
