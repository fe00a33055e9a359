/*
 * Checks that scanning a label code through scanLbFindWpOut returns an outsourcing issue bill that
 * can still be issued, and passes over an older bill whose issue is complete. The test creates the
 * tables the service reads and stubs the checkData lookups for bs_mo and bs_mo_tpwp. It then wires
 * the service to the test database and calls it once with an org, an empty supplier and the
 * scanned label LB1.
 */
package com.renvevex.ims.common.service.mes.wpoutmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.when;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import org.junit.jupiter.api.Test;

/**
 * MES委外发料(按单): 扫描条码找发料单
 */
class MesWpOutIssueByBillServiceTest {

    /** 已发料完成(委外中)的单据不再被找到, 取仍可发料的单据 */
    @Test
    void fullyIssuedBillIsSkipped() {
        TestDb db = new TestDb("zt_a_mes_wp_out_bill");
        // The two mes_wp_out rows agree on org, supplier, audit state, type, process WP1 and order
        // MO1. They differ only in out_status and wp_out_stat (2 and 1 for B1, 0 and 0 for B2) and
        // in creation time, with B1 a day older.
        db.exec(
                "create table mes_mo_lb (org_code varchar(20), mo_code varchar(60), lb_code varchar(60), lb_qty numeric,"
                        + " is_wp_cmp varchar(1), wp_rs int, created_date timestamp default now())",
                "create table mes_mo_lb_mas (org_code varchar(20), mo_code varchar(60), lb_code varchar(60),"
                        + " isrp_tpwp varchar(1), scrap_type int)",
                "create table bs_sup (sup_code varchar(60), sup_name varchar(60))",
                "create table mes_wp_out (org_code varchar(20), wp_out_code varchar(60), sup_code varchar(60), out_audit_stat int,"
                        + " out_status int, wp_out_stat int, wp_out_type int, wp_code varchar(60), mo_code varchar(60), created_date timestamp)",
                "insert into mes_mo_lb values ('O1', 'MO1', 'LB1', 5, 'n', 0)",
                // B1 较早, 已发料完成 (发料状态2, 委外状态1); B2 未发料
                "insert into mes_wp_out values ('O1', 'B1', 'S1', 2, 2, 1, 2, 'WP1', 'MO1', now() - interval '1 day')",
                "insert into mes_wp_out values ('O1', 'B2', 'S1', 2, 0, 0, 2, 'WP1', 'MO1', now())");
        // The stubbed order row is neither cancelled nor finished and has phase_type 1, so the
        // bill rows are the only data the outcome turns on.
        DataRow bsMo = DataRowImpl.create();
        bsMo.setString("org_code", "O1");
        bsMo.setString("mo_code", "MO1");
        bsMo.setInt("phase_type", 1);
        bsMo.setString("is_cancel", "n");
        bsMo.setString("is_over", "n");
        DataRow bsMoTpwp = DataRowImpl.create();
        bsMoTpwp.setString("wp_code", "WP1");
        // The stubs match on table name and a key count of 1L with any key row, so the service
        // gets these rows whatever keys it builds; wp_code WP1 matches the wp_code of both bills.
        when(db.checkHelper.checkData(eq("bs_mo"), any(DataRow.class), eq(1L))).thenReturn(bsMo);
        when(db.checkHelper.checkData(eq("bs_mo_tpwp"), any(DataRow.class), eq(1L))).thenReturn(bsMoTpwp);
        MesWpOutIssueByBillService service = db.wire(new MesWpOutIssueByBillService());

        DataRow params = DataRowImpl.create();
        params.setString("org_code", "O1");
        // The supplier is an empty string rather than S1, the supplier both bills carry.
        params.setString("sup_code", "");
        params.setString("scan_lb_find_wp_out_code", "LB1");
        DataRow bill = service.scanLbFindWpOut(params);

        // B2, the newer bill with both statuses at 0, is returned, not the older, fully issued B1.
        assertEquals("B2", bill.getString("wp_out_code"));
    }
}
