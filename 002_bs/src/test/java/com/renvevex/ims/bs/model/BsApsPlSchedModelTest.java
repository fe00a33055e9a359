/*
 * Runs line scheduling end to end against a test database with BsService mocked. It checks that
 * selected plans are merged with an existing order by delivery date, and that each stored row
 * starts no earlier than the previous one ends.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsApsPlSchedTable;
import com.renvevex.ims.bs.dbinit.table.BsMoProgTable;
import com.renvevex.ims.bs.dbinit.table.BsMoSchedTable;
import com.renvevex.ims.bs.dbinit.table.BsMoSmtTable;
import com.renvevex.ims.bs.dbinit.table.BsMoTable;
import com.renvevex.ims.bs.dbinit.table.BsWplanTable;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 产线计划排程: 选中的计划与产线上的待产工单一起按锁定、交期、建立时间排序, 交期早的计划排在现有工单之前
 */
class BsApsPlSchedModelTest {

    /** 计划 W2 交期早于工单 M1 排在它之前, 计划 W3 交期与 M1 相同排在它之后 */
    @Test
    void plansAreOrderedWithPendingOrdersByDeliveryDate() {
        // One pending order, M1, on line L1: 60 pieces at std_cy 60, not locked, delivery
        // 2027-01-10.
        TestDb db = new TestDb("t002_bs_aps_pl_sched");
        db.create(new BsMoTable(), new BsMoSchedTable(), new BsWplanTable(), new BsMoSmtTable(), new BsMoProgTable(), new BsApsPlSchedTable());
        db.insert("bs_mo", Map.of("org_code", "001", "mo_code", "M1", "is_over", "n", "p_qty", 60,
                "delivery_date", Timestamp.valueOf("2027-01-10 00:00:00")));
        db.insert("bs_mo_sched", Map.of("org_code", "001", "mo_code", "M1", "pl_code", "L1", "std_cy", 60, "is_slock", "n"));
        // Service mocks return routing T1 for any plan, std_cy 60 with one person, and schedule
        // code A1.
        BsService bsService = mock(BsService.class);
        DataRow tpRow = DataRowImpl.create();
        tpRow.setString("tp_code", "T1");
        when(bsService.bsGetDefaultTpCode(any())).thenReturn(tpRow);
        DataRow cyRow = DataRowImpl.create();
        cyRow.setNumeric("std_cy", new BigDecimal(60));
        cyRow.setNumeric("cy_pnum", BigDecimal.ONE);
        when(bsService.getStdCyDataAfterPersonNum(any())).thenReturn(cyRow);
        // The calendar mock starts each order at the requested b_ofdate and ends it pdt_times
        // minutes later, so 60 pieces at std_cy 60 take 60 minutes.
        when(bsService.getValidPbPeDate(any())).thenAnswer(inv -> {
            DataRow p = inv.getArgument(0);
            DataRow r = DataRowImpl.create();
            r.setDate("result_pbdate", p.getDate("b_ofdate"));
            r.setDate("result_pedate", new Date(p.getDate("b_ofdate").getTime() + p.getNumeric("pdt_times").longValue() * 60000));
            return r;
        });
        when(bsService.createCode(any())).thenReturn("A1");
        BsApsPlSchedModel model = db.wireModel(new BsApsPlSchedModel(), bsService);

        DataTable dsWplanSched = new DataTable();
        // Two plans on L1 differ only in delivery date: W2 on 01-05, and W3 on 01-10 like M1.
        // Their null person_num makes plSched store cy_pnum.
        for (String wplanCode : new String[]{"W2", "W3"}) {
            DataRowImpl row = new DataRowImpl();
            for (String column : new String[]{"org_code", "wplan_code_par", "erp_mo", "bom_ver", "cust_code", "pt_code", "vm_store_code", "person_num"}) {
                row.setNull(column);
            }
            row.setString("wplan_code", wplanCode);
            row.setString("phase_code", "PH");
            row.setString("pl_code", "L1");
            row.setString("prod_code", "P1");
            row.setInt("mo_type", 1);
            row.setNumeric("p_qty", new BigDecimal(60));
            row.setDate("pbdate", Timestamp.valueOf("2027-01-01 00:00:00"));
            row.setDate("pedate", Timestamp.valueOf("2027-01-02 00:00:00"));
            row.setDate("delivery_date", Timestamp.valueOf("W2".equals(wplanCode) ? "2027-01-05 00:00:00" : "2027-01-10 00:00:00"));
            dsWplanSched.add(row);
        }
        Params params = new Params();
        params.setInt("check_type", 1);
        params.setString("org_code", "001");
        params.setString("pl_codes", "L1");
        params.setObject("bs_wplan_sched", dsWplanSched);
        model.apsPlSchedMoMoModify(params);

        // Ordering by seq shows W2-PH before M1 by delivery date. W3-PH comes after M1 because its
        // null created_date sorts last.
        assertEquals(List.of("W2-PH", "M1", "W3-PH"), db.jdbc.queryForList(
                "select mo_code from bs_aps_pl_sched order by seq", Map.of(), String.class));
        // Pairs each row with the next by seq. Both pairs must satisfy end <= next start, which
        // with this mock holds as equality.
        assertEquals(List.of(true, true), db.jdbc.queryForList("select a.aps_pedate <= b.aps_pbdate from bs_aps_pl_sched a "
                + "join bs_aps_pl_sched b on b.seq = a.seq + 1 order by a.seq", Map.of(), Boolean.class));
    }
}
