/*
 * Builds one job, one job detail and one carrier row in memory, then calls saveLbScrapUpJob with a
 * request shaped like the scrap screen's submission, and reads the job status back. The check
 * helper stub answers every checkData call by reading the first row of the table named in the
 * argument's model_code, so the service's lookups see the rows inserted here. The carrier lists
 * passed in are read from the same tables, so they always match the stored state.
 */
package com.renvevex.ims.common.service.mas.mojobmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.when;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.mas.dbinit.table.MasMoJobDtTable;
import com.renvevex.ims.mas.dbinit.table.MasMoJobLbTable;
import com.renvevex.ims.mas.dbinit.table.MasMoJobTable;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 载具报废转报工保存: 报工单的载具明细全部完成后报工单结案
 */
class MasMoJobCommonServiceTest {

    @Test
    void scrappingTheLastOpenCarrierClosesTheJob() {
        TestDb db = new TestDb("zt_c_mas_mo_job_common");
        db.create(new MasMoJobTable(), new MasMoJobDtTable(), new MasMoJobLbTable());
        // The job and its detail both start at status 2; only the job header is asserted
        // afterwards.
        db.insert("mas_mo_job", Map.of("org_code", "001", "mo_job_code", "J1", "mo_code", "MO1", "mo_job_stat", 2));
        db.insert("mas_mo_job_dt", Map.of("org_code", "001", "mo_job_dt_code", "D1", "mo_job_code", "J1", "job_qty", 10, "uncmp_qty", 10,
                "job_dt_stat", 2));
        // L1 is the only carrier under D1, and its whole quantity of 10 is still uncompleted, so
        // scrapping it leaves nothing open on the detail.
        db.insert("mas_mo_job_lb", Map.of("org_code", "001", "mo_job_dt_code", "D1", "lb_code", "L1", "lb_job_stat", 1, "lb_job_qty", 10,
                "lb_uncmp_qty", 10));
        // Whatever model_code is asked for, the stub returns the first row of that table with no
        // filter; this gives the right row only because each table holds a single row.
        when(db.checkHelper.checkData(any(DataRow.class))).thenAnswer(inv -> db.masterDaoHelper().selectOne(
                "select * from " + inv.<DataRow>getArgument(0).getString("model_code"), DataRowImpl.create()));
        MasMoJobCommonService service = db.wire(new MasMoJobCommonService());

        // The join adds mo_job_code from the detail, so each carrier row carries job code J1 as
        // well as its detail code D1.
        String lbSql = "select a.*, b.mo_job_code from mas_mo_job_lb a join mas_mo_job_dt b on a.mo_job_dt_code = b.mo_job_dt_code";
        DataRow row = DataRowImpl.create();
        // use_job_lb y and wp_rs 0 are the values this scenario sends; other values of either flag
        // are not exercised.
        row.setObject("mo_hd", DataRowImpl.create().setString("use_job_lb", "y"));
        row.setObject("mes_mo_lb_mas_hd", DataRowImpl.create().setInt("wp_rs", 0));
        // Both lists come from the same single-row query but are read separately, so the service
        // receives two distinct tables.
        row.setObject("mas_mo_job_lb_dts", db.masterDaoHelper().select(lbSql, DataRowImpl.create()));
        row.setObject("msd_mo_job_lbs", db.masterDaoHelper().select(lbSql, DataRowImpl.create()));
        DataRow params = DataRowImpl.create().setString("org_code", "001").setString("mo_code", "MO1").setString("lb_code", "L1");
        params.setObject("row", row);
        service.saveLbScrapUpJob(params);

        // Reads the only job row; it started at 2 and must end at 3.
        assertEquals(3, db.masterDaoHelper().selectOne("select * from mas_mo_job", DataRowImpl.create()).getInt("mo_job_stat"));
    }
}
