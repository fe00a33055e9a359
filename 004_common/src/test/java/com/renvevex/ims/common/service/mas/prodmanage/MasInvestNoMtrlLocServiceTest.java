/*
 * Tests checkInvestMoStat, called by reflection, on a schema built with plain DDL. Order MO1 is
 * scheduled on line PL1 and has two progress rows whose tf_code is null. With max_put_count 2 for
 * PL1, the method must put a result table on the row that holds MO1 once, not once per progress
 * row.
 */
package com.renvevex.ims.common.service.mas.prodmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * MAS无物料定位投放: 计划下已投放的工单按单计数, 不按未转移的产量行计数
 */
class MasInvestNoMtrlLocServiceTest {

    @Test
    void placedOrderWithTwoOpenProgressRowsCountsOnce() {
        TestDb db = new TestDb("zt_common_mas_invest_no_loc");
        // Both bs_mo_prog rows for MO1 have a null tf_code (seq 1 and 2); this is the duplication
        // the count must collapse.
        db.exec("create table bs_mo (org_code varchar(20), mo_code varchar(60), is_over varchar(1), include_pos int, global_id varchar(40),"
                        + " mo_stat int, init_pbdate timestamp, erp_mo varchar(60), prod_code varchar(60), cust_code varchar(60), p_qty numeric,"
                        + " init_pedate timestamp, mo_type int, phase_code varchar(40))",
                "create table bs_mo_prog (org_code varchar(20), mo_code varchar(60), seq int, tb_date timestamp, tf_code varchar(60))",
                "create table bs_mo_sched (org_code varchar(20), mo_code varchar(60), pl_code varchar(40))",
                "create table ims_org (org_code varchar(20), org_name varchar(60))",
                "create table bs_mtrl (org_code varchar(20), mtrl_code varchar(60), mtrl_name varchar(60), mtrl_desc varchar(60))",
                "create table bs_cust (cust_code varchar(60), cust_name varchar(60))",
                "create table bs_phase (org_code varchar(20), phase_code varchar(40), phase_type int, cal_res_type int)",
                "insert into bs_mo (org_code, mo_code, mo_stat, phase_code) values ('O1', 'MO1', 3, 'PH')",
                "insert into bs_mo_prog values ('O1', 'MO1', 1, now(), null), ('O1', 'MO1', 2, now(), null)",
                "insert into bs_mo_sched values ('O1', 'MO1', 'PL1')",
                "insert into bs_phase values ('O1', 'PH', 5, 1)");
        MasInvestNoMtrlLocService service = db.wire(new MasInvestNoMtrlLocService());
        DataRow row = DataRowImpl.create();
        // The line header travels inside row under pl_hd, and the method writes its output back
        // into that same row under result.
        row.setObject("pl_hd", DataRowImpl.create().setString("pl_code", "PL1").setLong("max_put_count", 2));
        DataRow params = DataRowImpl.create().setString("org_code", "O1").setString("pl_code", "PL1");
        params.setObject("row", row);

        ReflectionTestUtils.invokeMethod(service, "checkInvestMoStat", params);

        // Counting per progress row would give 2; the expected 1 shows the count is per order.
        assertEquals(1, row.getObject("result", DataTable.class).size());
    }
}
