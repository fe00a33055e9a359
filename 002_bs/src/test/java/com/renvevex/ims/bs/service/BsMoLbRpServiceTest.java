/*
 * Tests how getFirstRpWPInfo picks the starting process of a remainder batch. Raw SQL creates
 * tables holding only the columns used. The sub-layer row W0 points to receipt RP1, whose header
 * names work order MO1 and step T1. bs_mo_tpwp stays empty, so the change record for T1 must win
 * over the process-label row.
 */
package com.renvevex.ims.bs.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import org.junit.jupiter.api.Test;

/**
 * 余数批次的起始工序: 子阶层报工单没有工单工序时, 取该报工单工序的变更记录
 */
class BsMoLbRpServiceTest {

    @Test
    void subLayerReceiptWithoutMoStepTakesItsAlterRecord() {
        TestDb db = new TestDb("zt_bs_mo_lb_rp");
        // exec runs the statements in order, so the inserts follow the creates.
        db.exec("create table bs_mo_tpwp (org_code varchar(20), mo_code varchar(60), mo_tpwp_id varchar(40), wp_code varchar(40))",
                "create table bs_mo_tpwp_alter (org_code varchar(20), mo_code varchar(60), mo_tpwp_id varchar(40), wp_code varchar(40), created_date timestamp)",
                "create table mes_mo_lbwp_sub (org_code varchar(20), lbwp_id varchar(40), rp_code varchar(60))",
                "create table mas_rp_hd (org_code varchar(20), rp_code varchar(60), lbwp_id varchar(40), mo_code varchar(60), mo_tpwp_id varchar(40))",
                "create table mas_lb_tpwp (lb_tpwp_id varchar(40), wp_code varchar(40))",
                "insert into mes_mo_lbwp_sub values ('O1', 'W0', 'RP1')",
                "insert into mas_rp_hd values ('O1', 'RP1', 'W1', 'MO1', 'T1')",
                "insert into mas_lb_tpwp values ('T1', 'WP-T')",
                "insert into bs_mo_tpwp_alter values ('O1', 'MO1', 'T1', 'WP-A', now())");
        BsMoLbRpService service = db.wire(new BsMoLbRpService());

        DataRow params = DataRowImpl.create().setString("org_code", "O1").setString("mo_code", "MO1");
        // The T0 sent here differs from the T1 on the receipt header, and W0 matches the sub-layer
        // row.
        params.setString("mo_tpwp_id", "T0").setString("lbwp_id", "W0");
        DataRow wp = service.getFirstRpWPInfo(params);
        // The expected WP-A comes from the change record, not WP-T from mas_lb_tpwp.
        assertEquals("WP-A", wp.getString("wp_code"));
    }
}
