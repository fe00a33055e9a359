/*
 * Checks the daily scheduled physical test job. Each check must be read under its own
 * organisation, and exactly one test is saved for the one cycle in production. Two valid checks,
 * C1 under O1 and C2 under O2, carry the current server minute as their sample time. Only O2 has
 * an order linked to a cycle. execute() runs once with PcbPhyHdService mocked, and the captured
 * save shows which org and cycle the test was made for.
 */
package com.renvevex.ims.common.service.pcb.jobmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.renvevex.ims.common.service.pcb.qcothermanage.PcbPhyHdService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.dao.TestDb;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

/**
 * PCB定期送测(每日, 生产中料号): 每个检查按自己的组织查询, 每个周期只产生一张理化测试单
 */
class PcbPhyForDateJobServiceTest {

    @Test
    void dailyCheckSavesOneTestPerCycleUnderItsOwnOrg() {
        TestDb db = new TestDb("zt_b_pcb_phy_for_date_job");
        // The time comes from the database server clock, formatted as HH:mm to match the text
        // stored in phy_sample_time, so both checks carry the minute the test starts in.
        String now = DateTimeUtils.format(db.masterDaoHelper().getServerDateTime(), "HH:mm");
        // Only O2 has the full chain: a pcb_cycle row CY1 for PROD V1, order MO1 with mo_stat 2
        // making PROD V1, and bs_mo_pcb linking MO1 to CY1. C1 under O1 has no project rows, no
        // cycle and no order, and pcb_phy_hd starts empty.
        db.exec("create table pcb_phy_check (global_id varchar(40), org_code varchar(20), check_code varchar(20), exam_name varchar(60),"
                        + " phy_check_type int, wp_code varchar(20), phy_sample_type int, week_day int, phy_sample_time varchar(20),"
                        + " is_valid varchar(1), remark varchar(60), created_by varchar(20), created_date timestamp,"
                        + " updated_by varchar(20), updated_date timestamp)",
                "create table pcb_phy_check_prj (global_id varchar(40), org_code varchar(20), check_code varchar(20), seq int,"
                        + " spl_prj_code varchar(20), spl_sch_code varchar(20), val_src_type int, spl_std varchar(20), unit varchar(20),"
                        + " check_desc varchar(60), is_ncn varchar(1), is_hold varchar(1), remark varchar(60), created_by varchar(20),"
                        + " created_date timestamp, updated_by varchar(20), updated_date timestamp)",
                "create table pcb_cycle (org_code varchar(20), prod_code varchar(20), prod_ver varchar(20), cycle_code varchar(20))",
                "create table bs_mo (org_code varchar(20), mo_code varchar(20), mo_stat int, prod_code varchar(20), bom_ver varchar(20))",
                "create table bs_mo_pcb (org_code varchar(20), mo_code varchar(20), cycle_code varchar(20))",
                "create table pcb_phy_hd (org_code varchar(20), mo_code varchar(20), check_code varchar(20), prod_code varchar(20),"
                        + " prod_ver varchar(20), cycle_code varchar(20))",
                // O1 的检查没有生产中周期, O2 的检查有一个
                "insert into pcb_phy_check (org_code, check_code, phy_check_type, phy_sample_type, phy_sample_time, is_valid) values"
                        + " ('O1', 'C1', 2, 3, '" + now + "', 'y'), ('O2', 'C2', 2, 3, '" + now + "', 'y')",
                "insert into pcb_phy_check_prj (org_code, check_code, seq, spl_prj_code) values ('O2', 'C2', 1, 'P1')",
                "insert into pcb_cycle values ('O2', 'PROD', 'V1', 'CY1')",
                "insert into bs_mo values ('O2', 'MO1', 2, 'PROD', 'V1')",
                "insert into bs_mo_pcb values ('O2', 'MO1', 'CY1')");
        // The save service is a mock, so pcbSavePhy calls are only recorded and nothing is written
        // to pcb_phy_hd.
        PcbPhyHdService phyHdService = mock(PcbPhyHdService.class);
        PcbPhyForDateJobService service = db.wire(new PcbPhyForDateJobService(), phyHdService);

        service.execute();

        ArgumentCaptor<DataRow> saved = ArgumentCaptor.forClass(DataRow.class);
        // times(1) fails on a second save, whether it comes from O1's check or from a duplicate
        // for CY1.
        verify(phyHdService, times(1)).pcbSavePhy(saved.capture());
        // The saved argument nests the header as a DataRow under the key apcb_phy_check; org O2
        // and cycle CY1 show that C2 was matched with its own organisation's cycle.
        DataRow hd = saved.getValue().getObject("apcb_phy_check", DataRow.class);
        assertEquals("O2", hd.getString("org_code"));
        assertEquals("CY1", hd.getString("cycle_code"));
    }
}
