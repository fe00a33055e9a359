/*
 * Checks that the duplicate check on material pre-processing only looks inside the org doing the
 * insert. Org 001 already holds P1/M1/S1, and inserting the same product, material and SKU for org
 * 002 must succeed. The relation check is stubbed to return one fixed row for every call, and
 * BsPhasePrmService is a bare mock.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsMtrlPreworkTable;
import com.renvevex.ims.bs.dbinit.table.BsMtrlSkuHdTable;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.system.dbinit.table.ImsOrgTable;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 物料预加工维护: 重复检查只比较同一组织的资料, 其他组织已有同产品同物料不影响新增
 */
class BsMtrlPreworkModelTest {

    @Test
    void sameProductAndMaterialInAnotherOrgIsNoDuplicate() {
        TestDb db = new TestDb("t002_bs_mtrl_prework");
        db.create(new BsMtrlPreworkTable(), new BsMtrlSkuHdTable(), new ImsOrgTable());
        // The existing record belongs to org 001 and is valid, which is the row that a check
        // ignoring the org would report as a clash.
        db.insert("bs_mtrl_prework", Map.of("mtrl_prework_id", "X1", "org_code", "001", "prod_code", "P1", "mtrl_code", "M1", "sku_code", "S1",
                "is_valid", "y"));
        // Gives org 002 a valid SKU S1 of material M1, for the new row to refer to.
        db.insert("bs_mtrl_sku_hd", Map.of("org_code", "002", "mtrl_code", "M1", "sku_code", "S1", "sku_name", "S1", "is_valid", "y"));
        // 产品为制程段别 2, 物料为一般物料
        DataRow checked = DataRowImpl.create();
        checked.setInt("phase_type", 2);
        checked.setString("phase_code", "PH");
        checked.setInt("mtrl_spcl", 0);
        // Because one row answers every check, the product and material lookups both see the same
        // phase and mtrl_spcl values.
        when(db.checkHelper.checkData(any(DataRow.class))).thenReturn(checked);
        BsMtrlPreworkModel model = db.wireModel(new BsMtrlPreworkModel(), mock(BsPhasePrmService.class));

        DataRow row = DataRowImpl.create();
        row.setString("_update_type_", "insert");
        row.setString("org_code", "002");
        row.setString("prod_code", "P1");
        row.setString("mtrl_code", "M1");
        row.setString("sku_code", "S1");
        DataTable rows = new DataTable();
        rows.add((DataRowImpl) row);
        model.update(rows);
        // Both orgs end up with a row, which proves that the record in 001 was not counted as a
        // duplicate.
        assertEquals(List.of("001", "002"), db.jdbc.queryForList("select org_code from bs_mtrl_prework order by org_code", Map.of(), String.class));
    }
}
