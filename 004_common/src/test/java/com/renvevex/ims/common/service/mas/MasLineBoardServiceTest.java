/*
 * Checks that the line board's order lookup leaves the order info empty, without failing, when the
 * order's phase is not of phase type 5. Order MO1 is in phase PH1, which is of type 1, and it has
 * no schedule rows. The private method getBsMo is called by reflection, and its result must be a
 * key mo_info that is present but holds null.
 */
package com.renvevex.ims.common.service.mas;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * MAS产线看板: 工单阶段不是阶段类型5时, 工单信息为空, 看板照常返回
 */
class MasLineBoardServiceTest {

    @Test
    void orderOutsidePhaseTypeFiveGivesEmptyOrderInfo() {
        TestDb db = new TestDb("zt_common_mas_line_board");
        // Creates only the tables and columns the order query reads; bs_mo_sched, bs_mtrl and
        // bs_cust stay empty.
        db.exec("create table bs_mo (org_code varchar(20), mo_code varchar(40), p_qty numeric(18,6), prod_code varchar(40), "
                        + "cust_code varchar(40), phase_code varchar(20), mo_stat int, mo_type int, pt_code varchar(20))",
                "create table bs_mo_sched (org_code varchar(20), mo_code varchar(40), pl_code varchar(20), pbdate timestamp, pedate timestamp)",
                "create table bs_phase (org_code varchar(20), phase_code varchar(20), phase_type int)",
                "create table bs_mtrl (org_code varchar(20), mtrl_code varchar(40), mtrl_name varchar(100), mtrl_desc varchar(200))",
                "create table bs_cust (cust_code varchar(40), cust_name varchar(100))",
                "insert into bs_phase values ('O1', 'PH1', 1)",
                "insert into bs_mo values ('O1', 'MO1', 10, 'P1', null, 'PH1', 2, 1, null)");
        MasLineBoardService service = db.wire(new MasLineBoardService());
        DataRow params = DataRowImpl.create().setString("org_code", "O1").setString("mo_code", "MO1");
        Params result = new Params();

        // getBsMo writes its output into result instead of returning it.
        ReflectionTestUtils.invokeMethod(service, "getBsMo", result, params);

        // The key must exist, even with no value, so that an empty result differs from a skipped
        // lookup.
        assertTrue(result.exists("mo_info"));
        assertNull(result.getObject("mo_info"));
    }
}
