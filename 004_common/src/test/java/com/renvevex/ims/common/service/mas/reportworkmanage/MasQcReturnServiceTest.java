/*
 * Runs wpOutReport for one returned lot LB1 with qlty_stat 3 and scrap_type 2. The lot master
 * written to mes_mo_lb_mas must carry scrap_type 2. The DAO throws on the bs_mo_prog_wp lookup, so
 * the call stops midway and the test asserts on the update already made.
 */
package com.renvevex.ims.common.service.mas.reportworkmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_DEFAULTS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigDecimal;
import java.util.Collection;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * MAS质检回传托外报工: 不良源批次的报废去向写入批次主档
 */
class MasQcReturnServiceTest {

    @Test
    @SuppressWarnings("unchecked")
    void ngSourceLotReturnedToPwKeepsPwAsScrapTypeOnItsMaster() {
        MasterDaoHelper dao = mock(MasterDaoHelper.class);
        // Lot record for LB1. The columns below are put in explicitly as null so the keys exist on
        // the row.
        DataRow lbData = DataRowImpl.create().setString("org_code", "O1").setString("mo_code", "MO1").setString("lb_code", "LB1");
        for (String c : "lb_qty is_wp_cmp isrp_tpwp lb_is_out lbtype_code lbwp_id mo_tpwp_id ng_judge_type scrap_type wp_flow_qty wp_flow_stat wp_pass_qty wp_rs".split(" ")) {
            lbData.setObject(c, null);
        }
        // Matched on a fragment of the SQL text. If the query wording changes, the stub stops
        // matching and selectOne returns null.
        when(dao.selectOne(contains("from mes_mo_lb a"), any(DataRow.class))).thenReturn(lbData);
        // 工序进度更新前结束, 只看批次主档
        when(dao.selectOne(contains("from bs_mo_prog_wp"), any(DataRow.class))).thenThrow(new IllegalStateException("stop"));
        // Every CheckHelper method typed DataRow returns a new row for O1, MO1, process T1 and
        // line PL1; other methods return Mockito defaults.
        CheckHelper checkHelper = mock(CheckHelper.class, inv -> inv.getMethod().getReturnType() == DataRow.class
                ? DataRowImpl.create().setString("org_code", "O1").setString("mo_code", "MO1").setString("mo_tpwp_id", "T1")
                .setString("pl_code", "PL1") : RETURNS_DEFAULTS.answer(inv));
        MasQcReturnService service = new MasQcReturnService();
        ReflectionTestUtils.setField(service, "masterDaoHelper", dao);
        ReflectionTestUtils.setField(service, "checkHelper", checkHelper);
        // Mocked UuidHelper: its id methods return Mockito defaults.
        ReflectionTestUtils.setField(service, "uuidHelper", mock(UuidHelper.class));
        DataTable lbs = new DataTable();
        // Returned lot: 10 pieces, qlty_stat 3, scrap_type 2.
        lbs.add((DataRowImpl) DataRowImpl.create().setString("lb_code", "LB1").setNumeric("lb_qty", BigDecimal.TEN)
                .setInt("qlty_stat", 3).setInt("scrap_type", 2));
        DataRow params = DataRowImpl.create().setString("org_code", "O1").setString("mo_code", "MO1").setString("cl_code", "CL1")
                .setString("wp_code", "W1").setString("out_cfm_code", "C1").setString("wp_is_cmp", "n");
        params.setObject("lb_list", lbs);

        // The stop exception must propagate out of wpOutReport.
        assertThrows(IllegalStateException.class, () -> service.wpOutReport(params));

        // A raw Collection class is passed to the captor, hence the unchecked suppression on the
        // method.
        ArgumentCaptor<Collection<DataRow>> mas = ArgumentCaptor.forClass(Collection.class);
        // Also verifies mes_mo_lb_mas was updated exactly once before the stop.
        verify(dao).updateTable(eq("mes_mo_lb_mas"), mas.capture());
        // The first written master row must keep scrap_type 2 from the input lot.
        assertEquals(2, mas.getValue().iterator().next().getInt("scrap_type"));
    }
}
