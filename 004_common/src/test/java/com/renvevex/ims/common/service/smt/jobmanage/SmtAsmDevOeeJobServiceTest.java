/*
 * Runs the OEE summary job over two state-change events of one device. It captures the row the job
 * hands to SmtAsmDevOeeService.insertMesDevOee and checks how run and wait seconds are split
 * within the ten-minute bucket.
 */
package com.renvevex.ims.common.service.smt.jobmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.renvevex.ims.common.service.smt.jobmanage.service.SmtAsmDevOeeService;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

/**
 * 设备OEE汇总: 十分钟内最后一笔事件之后的时间记入该事件的新状态
 */
class SmtAsmDevOeeJobServiceTest {

    @Test
    void timeAfterTheLastEventOfABucketCountsToItsNewState() {
        TestDb db = new TestDb("zt_c_smt_asm_dev_oee_job");
        // mes_dev_oee starts empty.
        db.exec("create table smt_event (org_code varchar(20), dev_code varchar(20), mo_code varchar(20), state_type numeric(4),"
                        + " pre_state_type numeric(4), smtevent_time timestamp, created_date timestamp default now())",
                "create table mes_dev_oee (org_code varchar(20), dev_code varchar(20), oee_date timestamp)",
                // 10:12 由运行转等待, 10:15 由等待转运行
                "insert into smt_event (org_code, dev_code, mo_code, state_type, pre_state_type, smtevent_time) values"
                        + " ('O1', 'D1', 'MO1', 2, 1, '2024-01-01 10:12:00'), ('O1', 'D1', 'MO1', 1, 2, '2024-01-01 10:15:00')");
        SmtAsmDevOeeService smtAsmDevOeeService = mock(SmtAsmDevOeeService.class);
        SmtAsmDevOeeJobService service = db.wire(new SmtAsmDevOeeJobService(), smtAsmDevOeeService);

        service.execute();

        // In the 10:10 to 10:20 bucket, 10:10 to 10:12 runs, 10:12 to 10:15 waits, and 10:15 to
        // 10:20 counts to the new state, run.
        ArgumentCaptor<DataRow> oee = ArgumentCaptor.forClass(DataRow.class);
        // verify requires exactly one insert, so both events must fall into a single bucket row.
        verify(smtAsmDevOeeService).insertMesDevOee(oee.capture());
        // 运行 120 + 300 秒, 等待 180 秒
        assertEquals(420, oee.getValue().getInt("run_time"));
        assertEquals(180, oee.getValue().getInt("wait_time"));
    }
}
