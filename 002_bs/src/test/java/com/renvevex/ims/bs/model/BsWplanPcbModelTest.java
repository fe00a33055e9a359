/*
 * Two independent tests, each on its own TestDb. The first runs BsWplanPcbModel's base select SQL
 * through masterDaoHelper and checks the join results: one row per plan, and separate names for
 * the user who locked stock and the user who completed the plan. The second sends a plan update
 * that holds one nested detail delete, then checks which bs_wplan_mn_mtrl_pcb rows are left.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;

import com.renvevex.ims.bs.dbinit.table.BsCustTable;
import com.renvevex.ims.bs.dbinit.table.BsMtrlSkuHdTable;
import com.renvevex.ims.bs.dbinit.table.BsPhaseTable;
import com.renvevex.ims.bs.dbinit.table.BsPtTable;
import com.renvevex.ims.bs.dbinit.table.BsSupTable;
import com.renvevex.ims.bs.dbinit.table.BsWplanAnalyTable;
import com.renvevex.ims.bs.dbinit.table.BsWplanMnMtrlPcbTable;
import com.renvevex.ims.bs.dbinit.table.BsWplanMnMtrlTable;
import com.renvevex.ims.bs.dbinit.table.BsWplanPcbTable;
import com.renvevex.ims.bs.dbinit.table.BsWplanTable;
import com.renvevex.ims.bs.dbinit.view.ViCreatedNameView;
import com.renvevex.ims.bs.dbinit.view.ViUpdatedNameView;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.system.dbinit.table.ImsOrgTable;
import com.renvevex.ims.system.dbinit.table.ImsUserTable;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * PCB 主计划查询: 锁库人与完工人各自取名 (两次连接 ims_user); 产品版本按产品与版本连接, 同版本号的两个产品各列一次;
 * 删除一行明细物料时只删除该行的 PCB 属性
 */
class BsWplanPcbModelTest {

    @Test
    void selectListsEachPlanOnceWithLockingAndCompletingUsers() {
        TestDb db = new TestDb("t002_bs_wplan_pcb");
        db.create(new BsWplanTable(), new BsWplanPcbTable(), new BsWplanAnalyTable(), new ImsUserTable(), new ImsOrgTable(),
                new BsPhaseTable(), new BsCustTable(), new BsPtTable(), new BsSupTable(), new BsMtrlSkuHdTable());
        // PCB 产品视图在 012_pcb, 此处只建查询用到的列
        db.exec("create view vi_created_name as " + new ViCreatedNameView().getBody(),
                "create view vi_updated_name as " + new ViUpdatedNameView().getBody(),
                "create table vi_pcb_prod (org_code text, prod_code text, prod_name text, prod_desc text, prod_model text,"
                        + " is_use_sku text, is_bomver_ctrl text)",
                "create table vi_pcb_prod_ver (org_code text, prod_code text, prod_ver text, prod_type int, prod_ipt_degree int)",
                "insert into vi_pcb_prod_ver (org_code, prod_code, prod_ver) values ('001', 'PA', 'V1'), ('001', 'PB', 'V1')");
        // Two distinct users: u1 locks stock through bs_wplan_analy and u2 completes through
        // bs_wplan_pcb. If ims_user were joined only once, both name columns would get the same
        // user.
        db.insert("ims_user", Map.of("user_code", "u1", "user_name", "Locker", "org_code", "001"));
        db.insert("ims_user", Map.of("user_code", "u2", "user_name", "Finisher", "org_code", "001"));
        // Both plans use version V1 but for different products, and vi_pcb_prod_ver holds (PA, V1)
        // and (PB, V1). A join on version alone would pair each plan with both version rows and
        // return 4 rows; the expected 2 requires a join on product and version together.
        db.insert("bs_wplan", Map.of("org_code", "001", "wplan_code", "W1", "prod_code", "PA", "bom_ver", "V1"));
        db.insert("bs_wplan", Map.of("org_code", "001", "wplan_code", "W2", "prod_code", "PB", "bom_ver", "V1"));
        db.insert("bs_wplan_pcb", Map.of("org_code", "001", "wplan_code", "W1", "complete_by", "u2"));
        db.insert("bs_wplan_analy", Map.of("org_code", "001", "wplan_code", "W1", "lockstock_user", "u1"));

        SelectParams params = new SelectParams();
        // Ordering by wplan_code puts W1, the only plan with lock and completion data, at index 0.
        params.setOrderBy("wplan_code");
        DataTable rows = db.masterDaoHelper().select(new BsWplanPcbModel().getBaseSelectSql(), params);

        assertEquals(2, rows.size());
        assertEquals("Locker", rows.get(0).getString("lockstock_name"));
        assertEquals("Finisher", rows.get(0).getString("complete_name"));
    }

    @Test
    void deletingOneDetailKeepsThePcbRowsOfTheOthers() {
        TestDb db = new TestDb("t002_bs_wplan_pcb_mn");
        db.create(new BsWplanTable(), new BsWplanPcbTable(), new BsWplanMnMtrlTable(), new BsWplanMnMtrlPcbTable(), new ImsOrgTable());
        // Two details, seq 1 and seq 2, each with its own PCB row, L1 and L2.
        for (int seq = 1; seq <= 2; seq++) {
            db.insert("bs_wplan_mn_mtrl", Map.of("org_code", "001", "wplan_code", "W1", "seq", seq, "mtrl_code", "M" + seq));
            db.insert("bs_wplan_mn_mtrl_pcb", Map.of("org_code", "001", "wplan_code", "W1", "seq", seq, "mtrl_be_layer", "L" + seq));
        }
        BsWplanPcbModel model = db.wireModel(new BsWplanPcbModel(), mock(BsOrgPrmService.class), mock(BsPhasePrmService.class));

        // The detail row deletes seq 1 of W1, identified only by its old_* keys.
        DataRowImpl detail = new DataRowImpl();
        detail.setString("_update_type_", "delete");
        detail.setString("old_org_code", "001");
        detail.setString("old_wplan_code", "W1");
        detail.setInt("old_seq", 1);
        DataTable details = new DataTable();
        details.add(detail);
        DataRowImpl plan = new DataRowImpl();
        plan.setString("_update_type_", "update");
        plan.setString("old_org_code", "001");
        plan.setString("old_wplan_code", "W1");
        // The plan header fields are sent as null old values, so the plan row itself brings no
        // field changes and only the nested detail delete matters.
        for (String column : new String[] {"prod_code", "prod_ver", "is_bomver_ctrl", "phase_code", "is_bonded", "mo_type"}) {
            plan.setNull("old_" + column);
        }
        plan.setObject("bs_wplan_mn_mtrl", details);
        DataTable plans = new DataTable();
        plans.add(plan);
        model.update(plans);

        // Only "2/L2" may remain: the PCB row of seq 1 goes with its detail, and the PCB row of
        // seq 2 is kept.
        assertEquals(List.of("2/L2"), db.jdbc.queryForList("select seq::int||'/'||mtrl_be_layer from bs_wplan_mn_mtrl_pcb", Map.of(),
                String.class));
    }
}
