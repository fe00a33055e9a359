/*
 * Checks that getStepApiDtByBehaviorCode lists each step API once per organisation, behavior,
 * behavior step, step and API step. This must hold even when two keys read alike once their parts
 * are joined together.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.bs.dbinit.table.BsWpclApiTable;
import com.renvevex.ims.bs.dbinit.table.BsWpclBehaviorStepTable;
import com.renvevex.ims.bs.dbinit.table.BsWpclStepTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.system.dbinit.table.ImsMessageTable;

import org.junit.jupiter.api.Test;

/**
 * 流程使用的接口: 每个 (组织, 行为, 步骤, 序号, 接口步骤) 列一次
 */
class BsWpclBehaviorModelTest {

    @Test
    void stepApisWithDigitsThatReadAlikeAreBothListed() {
        TestDb db = new TestDb("t002_bs_wpcl_behavior");
        db.create(new BsWpclBehaviorStepTable(), new BsWpclStepTable(), new BsWpclApiTable(), new ImsMessageTable());
        // 视图只建查询用到的列
        db.exec("create table vi_bs_wpcl_behavior_api (org_code text, behavior_code text, behavior_seq int, seq int, api_seq int,"
                        + " api_code text, created_by text, updated_by text)",
                "create table vi_created_name (user_code text, created_name text)",
                "create table vi_updated_name (user_code text, updated_name text)",
                "insert into vi_bs_wpcl_behavior_api (org_code, behavior_code, behavior_seq, seq, api_seq, api_code) values "
                        + "('001', 'B1', 1, 12, 1, 'A1'), ('001', 'B1', 11, 2, 1, 'A2')");
        BsWpclBehaviorModel model = db.wireModel(new BsWpclBehaviorModel());

        Params params = new Params();
        params.setString("org_code", "001");
        params.setString("behavior_code", "B1");
        // The seeded rows, behavior step 1 with step 12 and behavior step 11 with step 2, both
        // read 112 when joined, so a result keyed on the joined text would merge them.
        DataTable apis = model.getStepApiDtByBehaviorCode(params).getObject("bs_wpcl_behavior_api", DataTable.class);
        // Two entries show that each key part is compared on its own.
        assertEquals(2, apis.size());
    }
}
