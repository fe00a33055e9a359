/*
 * Checks that the standard invest check compares running orders on a line with max_put_count per
 * order, not per progress row returned by the join. The test builds in-memory order, schedule and
 * progress tables in which MO1 has two open progress rows. It then calls ckInvestMoPl reflectively
 * and expects one running order in the result the method leaves on the row.
 */
package com.renvevex.ims.common.service.mes.prodmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 投产: 产线上已投产工单个数与最大投产数 (max_put_count) 的比较按工单计, 不按联查出的进度行计
 */
class MesInvestServiceTest {

    @Test
    void runningMoWithTwoOpenProgressRowsCountsOnce() {
        TestDb db = new TestDb("zt_g_mes_invest");
        // MO1 is in mo_stat 2, not over and not cancelled, on phase PH1 and scheduled on line PL1.
        // Unlike the no-station variant, this schema includes is_cancel on bs_mo and pbdate and
        // pedate on bs_mo_sched.
        db.exec("create table bs_mo (org_code varchar(20), mo_code varchar(60), global_id varchar(40), is_over varchar(1), include_pos int,"
                        + " mo_stat int, erp_mo varchar(60), prod_code varchar(60), cust_code varchar(40), p_qty numeric, mo_type int,"
                        + " phase_code varchar(40), is_cancel varchar(1))",
                "create table bs_mo_prog (org_code varchar(20), mo_code varchar(60), seq int, tb_date timestamp, tf_code varchar(40))",
                "create table bs_mo_sched (org_code varchar(20), mo_code varchar(60), pl_code varchar(40), pbdate timestamp, pedate timestamp)",
                "create table ims_org (org_code varchar(20), org_name varchar(60))",
                "create table vi_bs_prod (org_code varchar(20), prod_code varchar(60), prod_name varchar(60), prod_desc varchar(200))",
                "create table bs_cust (cust_code varchar(40), cust_name varchar(60))",
                "create table bs_phase (org_code varchar(20), phase_code varchar(40), phase_type int, cal_res_type int)",
                "insert into bs_phase values ('O1', 'PH1', 1, 1)",
                "insert into bs_mo (org_code, mo_code, mo_stat, phase_code, is_over, is_cancel) values ('O1', 'MO1', 2, 'PH1', 'n', 'n')",
                "insert into bs_mo_sched (org_code, mo_code, pl_code) values ('O1', 'MO1', 'PL1')",
                // 换线后 MO1 有两条未转出的进度行
                "insert into bs_mo_prog (org_code, mo_code, seq) values ('O1', 'MO1', 0), ('O1', 'MO1', 1)");
        MesInvestService service = db.wire(new MesInvestService());
        DataRow plHd = DataRowImpl.create();
        // Only max_put_count is set on the header; the line code comes from params. With a limit
        // of 2, 1 running order + 1 new = 2 passes, while counting the two progress rows would
        // give 3.
        plHd.setLong("max_put_count", 2L);
        DataRow row = DataRowImpl.create();
        row.setObject("pl_hd", plHd);
        DataRow params = DataRowImpl.create();
        params.setString("org_code", "O1");
        params.setString("pl_code", "PL1");
        params.setObject("row", row);

        // 1 个已投产工单 + 本次 1 个 = 2, 未超过 2
        ReflectionTestUtils.invokeMethod(service, "ckInvestMoPl", params);
        // One entry under result means MO1 appeared once, so duplicated progress rows did not
        // inflate the count.
        assertEquals(1, row.getObject("result", DataTable.class).size());
    }
}
