/*
 * Runs WmsPtaskEmpModel's base select SQL over seeded tables and views and expects one assignment
 * row named from its own store. Sub-store A exists under S1 and S2 with different names, so a join
 * on storesub_code alone would double the row.
 */
package com.renvevex.ims.wms.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.bs.dbinit.table.BsCustTable;
import com.renvevex.ims.bs.dbinit.table.BsMtrlTypeTable;
import com.renvevex.ims.bs.dbinit.table.BsStoreTable;
import com.renvevex.ims.bs.dbinit.table.BsStoresubTable;
import com.renvevex.ims.bs.dbinit.view.ViCreatedNameView;
import com.renvevex.ims.bs.dbinit.view.ViUpdatedNameView;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.system.dbinit.table.ImsOrgTable;
import com.renvevex.ims.system.dbinit.table.ImsUserTable;
import com.renvevex.ims.wms.dbinit.table.WmsPtaskEmpTable;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 工单齐套数据权限设置查询: 子库按本行的仓库取名, 另一仓库下同编码的子库不使该行重复
 */
class WmsPtaskEmpModelTest {

    @Test
    void subLocationNameComesFromTheRowsOwnStore() {
        TestDb db = new TestDb("t001_wms_ptask_emp");
        db.create(new WmsPtaskEmpTable(), new ImsUserTable(), new BsStoreTable(), new BsStoresubTable(), new BsCustTable(),
                new BsMtrlTypeTable(), new ImsOrgTable());
        // The created-name and updated-name views are built from the view classes' bodies so the
        // model SQL can join them.
        db.exec("create view vi_created_name as " + new ViCreatedNameView().getBody(),
                "create view vi_updated_name as " + new ViUpdatedNameView().getBody());
        db.insert("bs_store", Map.of("org_code", "001", "store_code", "S1", "store_name", "S1", "erp_store_code", "S1"));
        db.insert("bs_storesub", Map.of("org_code", "001", "store_code", "S1", "storesub_code", "A", "storesub_name", "S1-A"));
        // S2 has no bs_store row, only this sub-store, which is enough to produce a duplicate
        // match on storesub_code alone.
        db.insert("bs_storesub", Map.of("org_code", "001", "store_code", "S2", "storesub_code", "A", "storesub_name", "S2-A"));
        db.insert("wms_ptask_emp", Map.of("ptask_emp_id", "P1", "org_code", "001", "ptask_by", "u1", "store_code", "S1", "storesub_code", "A"));

        // Empty SelectParams apply no filters.
        DataTable rows = db.masterDaoHelper().select(new WmsPtaskEmpModel().getBaseSelectSql(), new SelectParams());

        // One row, not two, shows the sub-store is matched on store_code as well.
        assertEquals(1, rows.size());
        assertEquals("S1-A", rows.get(0).getString("storesub_name"));
    }
}
