/*
 * Checks the private updateBsExceHandle, called by reflection. The open exception record for
 * O1/MO1 must be closed with status 1, the handling user and a completion time. The arguments are
 * org, document code, user and TF1.
 */
package com.renvevex.ims.common.service.smt.producemanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * SMT智能移转: 关闭工单的异常记录时写入完成时间与处理人
 */
class SmtIntelligenceTranServiceTest {

    @Test
    void closedExceptionRecordGetsDateAndUser() {
        TestDb db = new TestDb("zt_d_smt_intel_tran_exce");
        db.exec("create table bs_exce_handle (org_code varchar(20), doc_code varchar(60), exce_hand_stat int,"
                        + " exce_hand_cmp_date timestamp, exce_hand_user varchar(40), exce_hand_method varchar(200))",
                "insert into bs_exce_handle (org_code, doc_code, exce_hand_stat) values ('O1', 'MO1', 0)");
        SmtIntelligenceTranService service = db.wire(new SmtIntelligenceTranService());

        // TF1 is passed as the fourth argument, but nothing here asserts where it ends up.
        ReflectionTestUtils.invokeMethod(service, "updateBsExceHandle", "O1", "MO1", "U1", "TF1");

        Map<String, Object> r = db.jdbc.getJdbcTemplate().queryForMap("select * from bs_exce_handle");
        // exce_hand_stat is an int column, so the value compares equal to the Integer 1.
        assertEquals(1, r.get("exce_hand_stat"));
        assertEquals("U1", r.get("exce_hand_user"));
        assertNotNull(r.get("exce_hand_cmp_date"));
    }
}
