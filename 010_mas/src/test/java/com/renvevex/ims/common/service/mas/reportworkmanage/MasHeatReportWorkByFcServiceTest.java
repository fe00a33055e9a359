/*
 * Drives the private updateMoJobLbDt method through reflection on a single job-lot row, then
 * checks the lot's status, completed quantity and taken quantity. The check helper stub returns
 * the stored row for every mas_mo_job_lb lookup, so the method reads the same row that the test
 * verifies afterwards.
 */
package com.renvevex.ims.common.service.mas.reportworkmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.when;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.mas.dbinit.table.MasMoJobLbTable;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 炉台报工完工: 批次完工后生产指令批次明细累计完工数, 本次领取数清零
 */
class MasHeatReportWorkByFcServiceTest {

    @Test
    void completedBatchClearsItsJobBatchTakenQty() {
        TestDb db = new TestDb("zt_mas_heat_report_by_fc");
        db.create(new MasMoJobLbTable());
        // Start state: status 2, all 10 uncompleted, 10 currently taken, nothing completed.
        db.insert("mas_mo_job_lb", Map.of("org_code", "O1", "mo_job_dt_code", "DT1", "lb_code", "LB1", "lb_job_stat", 2,
                "lb_job_qty", 10, "now_lb_job_qty", 10, "lb_cmp_qty", 0, "lb_uncmp_qty", 10));
        String jobLbSql = "select * from mas_mo_job_lb where org_code = 'O1' and mo_job_dt_code = 'DT1' and lb_code = 'LB1'";
        // Matches the three-argument checkData for table mas_mo_job_lb with any long argument. It
        // re-reads the row on each call, so any change the method has already written is visible
        // to it.
        when(db.checkHelper.checkData(eq("mas_mo_job_lb"), any(DataRow.class), anyLong()))
                .thenAnswer(inv -> db.masterDaoHelper().selectOne(jobLbSql, DataRowImpl.create()));
        MasHeatReportWorkByFcService service = db.wire(new MasHeatReportWorkByFcService());
        // A pass quantity of 10 with zero for the other three quantities, plus wp_flow_stat 1,
        // accounts for the whole 10 of the lot.
        DataRow lbInfo = DataRowImpl.create().setString("org_code", "O1").setString("mo_job_dt_code", "DT1").setString("lb_code", "LB1")
                .setNumeric("lbwp_pass_qty", BigDecimal.TEN).setNumeric("lbwp_iw_qty", BigDecimal.ZERO).setNumeric("lbwp_pw_qty", BigDecimal.ZERO)
                .setNumeric("lbwp_bad_qty", BigDecimal.ZERO).setInt("wp_flow_stat", 1);

        // Reflection is needed because updateMoJobLbDt cannot be called directly; its effect is
        // checked through the database.
        ReflectionTestUtils.invokeMethod(service, "updateMoJobLbDt", lbInfo);

        DataRow jobLb = db.masterDaoHelper().selectOne(jobLbSql, DataRowImpl.create());
        assertEquals(3, jobLb.getInt("lb_job_stat"));
        assertEquals(10, jobLb.getInt("lb_cmp_qty"));
        // signum compares the value regardless of BigDecimal scale, so 0, 0.0 and 0.00 all pass.
        assertEquals(0, jobLb.getNumeric("now_lb_job_qty").signum());
    }
}
