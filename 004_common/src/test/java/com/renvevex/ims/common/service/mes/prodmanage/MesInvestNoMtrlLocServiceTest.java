/*
 * Checks that the no-material-station invest check counts running orders on a line per order, not
 * per joined progress row. The test builds in-memory order, schedule and progress tables in which
 * order MO1 has two progress rows. It then calls checkInvestMoStat reflectively with a line limit
 * of 2 and inspects the result the method leaves on the row.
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
 * 无料站投产: 已投产工单个数按工单计, 一个工单的多条未转出进度行只算一次
 */
class MesInvestNoMtrlLocServiceTest {

    @Test
    void runningMoWithTwoOpenProgressRowsCountsOnce() {
        TestDb db = new TestDb("zt_g_mes_invest_noloc");
        // MO1 is in mo_stat 2 on phase PH1 and is scheduled on line PL1. It has two bs_mo_prog
        // rows, seq 0 and 1, with no tf_code, so a plain join to progress rows would list MO1
        // twice.
        db.exec("create table bs_mo (org_code varchar(20), mo_code varchar(60), global_id varchar(40), is_over varchar(1), include_pos int,"
                        + " mo_stat int, init_pbdate timestamp, init_pedate timestamp, erp_mo varchar(60), prod_code varchar(60),"
                        + " cust_code varchar(40), p_qty numeric, mo_type int, phase_code varchar(40))",
                "create table bs_mo_prog (org_code varchar(20), mo_code varchar(60), seq int, tb_date timestamp, tf_code varchar(40))",
                "create table bs_mo_sched (org_code varchar(20), mo_code varchar(60), pl_code varchar(40))",
                "create table ims_org (org_code varchar(20), org_name varchar(60))",
                "create table bs_mtrl (org_code varchar(20), mtrl_code varchar(60), mtrl_name varchar(60), mtrl_desc varchar(200))",
                "create table bs_cust (cust_code varchar(40), cust_name varchar(60))",
                "create table bs_phase (org_code varchar(20), phase_code varchar(40), phase_type int, cal_res_type int)",
                "insert into bs_phase values ('O1', 'PH1', 1, 1)",
                "insert into bs_mo (org_code, mo_code, mo_stat, phase_code) values ('O1', 'MO1', 2, 'PH1')",
                "insert into bs_mo_sched values ('O1', 'MO1', 'PL1')",
                "insert into bs_mo_prog (org_code, mo_code, seq) values ('O1', 'MO1', 0), ('O1', 'MO1', 1)");
        MesInvestNoMtrlLocService service = db.wire(new MesInvestNoMtrlLocService());
        DataRow plHd = DataRowImpl.create();
        plHd.setString("pl_code", "PL1");
        // With a limit of 2, counting per order gives 1 running order plus the one being invested
        // = 2, which is within the limit. Counting per progress row would give 2 + 1 = 3, which
        // exceeds it.
        plHd.setLong("max_put_count", 2L);
        DataRow row = DataRowImpl.create();
        // The check reads the line header from row under pl_hd and the organisation and line from
        // params.
        row.setObject("pl_hd", plHd);
        DataRow params = DataRowImpl.create();
        params.setString("org_code", "O1");
        params.setString("pl_code", "PL1");
        params.setObject("row", row);

        // 1 个已投产工单 + 本次 1 个 = 2, 未超过 2
        ReflectionTestUtils.invokeMethod(service, "checkInvestMoStat", params);
        // The method leaves its lookup under result on the same row; one entry shows MO1 was
        // listed only once despite its two progress rows.
        assertEquals(1, row.getObject("result", DataTable.class).size());
    }
}
