/*
 * Tests that MasNgRpWpScanService.submitLb submits once for the current order and once for a
 * related order when the label is complex-packed in another, completed order. The DAO mock returns
 * empty tables by default. The label query returns LB1 of MO1 flagged is_cpx_pack, and the query
 * excluding the current order returns the same label under MO2. The submit mock returns its
 * argument, so the captured contexts and the returned row can both be read.
 */
package com.renvevex.ims.common.service.mas.wpmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.contains;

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
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * MAS不良维修扫描: 复杂包装时同时提交关联工单
 */
class MasNgRpWpScanServiceTest {

    /** 批次也在另一已完工工单中复杂包装时, 当前工单与关联工单各提交一次 */
    @Test
    void currentAndRelatedMoAreEachSubmittedOnce() {
        // Unstubbed methods returning DataTable get an empty table instead of null.
        MasterDaoHelper dao = Mockito.mock(MasterDaoHelper.class,
                inv -> inv.getMethod().getReturnType() == DataTable.class ? new DataTable() : Mockito.RETURNS_DEFAULTS.answer(inv));
        DataRowImpl lb = new DataRowImpl();
        lb.setString("org_code", "O1");
        lb.setString("mo_code", "MO1");
        lb.setString("lb_code", "LB1");
        lb.setString("is_cpx_pack", "y");
        Mockito.doReturn(lb).when(dao).selectOne(contains("from mes_mo_lb"), any(DataRow.class));
        DataRowImpl otherLb = new DataRowImpl();
        // Copies every LB1 field and then overrides order, result, completion and quantity. The
        // related row therefore differs from LB1 only in those fields.
        otherLb.addAll(lb);
        otherLb.setString("mo_code", "MO2");
        otherLb.setInt("wp_rs", 1);
        otherLb.setString("is_wp_cmp", "y");
        otherLb.setNumeric("lb_qty", BigDecimal.ONE);
        DataTable otherLbs = new DataTable();
        otherLbs.add(otherLb);
        // Matched by the fragment that excludes the current mo_code, meaning rows for the same
        // label in other orders.
        Mockito.doReturn(otherLbs).when(dao).select(contains("mo_code !=:mo_code"), any(DataRow.class));
        MasLbScanSubmitService submitService = Mockito.mock(MasLbScanSubmitService.class);
        Mockito.when(submitService.submit(any())).thenAnswer(inv -> inv.getArgument(0));
        MasNgRpWpScanService service = new MasNgRpWpScanService();
        ReflectionTestUtils.setField(service, "masterDaoHelper", dao);
        ReflectionTestUtils.setField(service, "checkHelper", Mockito.mock(CheckHelper.class));
        ReflectionTestUtils.setField(service, "masLbScanCheckService", Mockito.mock(MasLbScanCheckService.class));
        ReflectionTestUtils.setField(service, "masLbScanSubmitService", submitService);

        DataTable curLbs = new DataTable();
        curLbs.add((DataRowImpl) DataRowImpl.create().setString("lb_code", "LB1"));
        DataRow mesWpContext = DataRowImpl.create();
        mesWpContext.setString("org_code", "O1");
        mesWpContext.setString("mo_code", "MO1");
        mesWpContext.setObject("cur_lbs", curLbs);
        // The current scan carries result 0 with lbwp_ng_judge_type 1.
        mesWpContext.setInt("wp_rs", 0);
        mesWpContext.setInt("lbwp_ng_judge_type", 1);
        DataRow result = service.submitLb(mesWpContext);

        ArgumentCaptor<DataRow> submitted = ArgumentCaptor.forClass(DataRow.class);
        // Expected calls: MO1 first, then MO2. The row returned to the caller is the current
        // order's context, not the related order's.
        Mockito.verify(submitService, Mockito.times(2)).submit(submitted.capture());
        List<String> moCodes = submitted.getAllValues().stream().map(c -> c.getString("mo_code")).collect(Collectors.toList());
        assertEquals(Arrays.asList("MO1", "MO2"), moCodes);
        assertEquals("MO1", result.getString("mo_code"));
    }
}
