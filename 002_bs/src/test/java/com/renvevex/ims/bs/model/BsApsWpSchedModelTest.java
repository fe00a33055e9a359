/*
 * Calls saveData with only an org and an APS code against empty schedule tables, so the save fails
 * partway. It then checks that the run-flag row in bs_anay_info ends in state 2 rather than
 * staying at 1.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvevex.ims.bs.dbinit.table.BsAnayInfoTable;
import com.renvevex.ims.bs.dbinit.table.BsApsWpSchedDtTable;
import com.renvevex.ims.bs.dbinit.table.BsApsWpSchedHdTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.system.dbinit.table.ImsUserTable;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 排程保存: bs_anay_info 类型 5 作为运行标记, 保存中为 1, 结束 (包括中途出错) 后为 2, 以后的保存才不会被当作正在运行而拒绝
 */
class BsApsWpSchedModelTest {

    @Test
    void failedSaveStillClearsTheRunFlag() {
        TestDb db = new TestDb("t002_bs_aps_wp_sched");
        db.create(new BsAnayInfoTable(), new ImsUserTable(), new BsApsWpSchedHdTable(), new BsApsWpSchedDtTable());
        BsApsWpSchedModel model = db.wireModel(new BsApsWpSchedModel());

        Params params = new Params();
        params.setString("org_code", "O1");
        params.setString("aps_wp_code", "A1");
        // No schedule data exists for A1, so saveData is expected to throw; any RuntimeException
        // is accepted.
        assertThrows(RuntimeException.class, () -> model.saveData(params));

        // queryForObject needs exactly one type-5 row, and bs_anay_info starts empty, so saveData
        // must have written it before failing.
        assertEquals(2, db.jdbc.queryForObject("select anay_info_stat from bs_anay_info where anay_info_type = 5", Map.of(), Integer.class));
    }
}
