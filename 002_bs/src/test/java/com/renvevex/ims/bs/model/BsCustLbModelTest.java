/*
 * Seeds customer C1 with one label-batch row of lbcre_type 2 that already names template T1. It
 * then submits a customer update carrying a nested batch update that changes only the remark.
 * Because the old_ values mirror the stored row, the template rule sees an unchanged T1 and must
 * let the save through.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.bs.dbinit.table.BsCustLbTable;
import com.renvevex.ims.bs.dbinit.table.BsCustTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 客户批次: 二次加工批次须有标签模板, 已有模板的行只改其他栏位时照常保存
 */
class BsCustLbModelTest {

    @Test
    void rowWithStoredTemplateCanBeEdited() {
        TestDb db = new TestDb("t002_bs_cust_lb");
        db.create(new BsCustTable(), new BsCustLbTable());
        db.insert("bs_cust", Map.of("cust_code", "C1"));
        db.insert("bs_cust_lb", Map.of("org_code", "O1", "cust_code", "C1", "seq", 1, "lbcre_type", 2, "label_temp_code", "T1"));
        BsCustLbModel model = db.wireModel(new BsCustLbModel());

        DataRow row = DataRowImpl.create();
        row.setString("_update_type_", "update");
        row.setString("old_org_code", "O1");
        row.setString("old_cust_code", "C1");
        row.setInt("old_seq", 1);
        // The old_ fields repeat every stored column, with the unset ones given as null, so the
        // row matches what is in the table.
        row.setInt("old_lbcre_type", 2);
        row.setNull("old_prod_code");
        row.setNull("old_wp_code");
        row.setNull("old_lbtype_code");
        row.setString("old_label_temp_code", "T1");
        row.setNull("old_remark");
        row.setString("remark", "x");
        DataTable rows = new DataTable();
        rows.add(row);
        DataRow cust = DataRowImpl.create();
        cust.setString("_update_type_", "update");
        cust.setString("old_cust_code", "C1");
        cust.setNull("old_remark");
        cust.setString("remark", "x");
        cust.setObject("bs_cust_lb", rows);
        DataTable table = new DataTable();
        table.add(cust);
        model.update(table);

        // Reading x back from bs_cust_lb shows that the nested detail row was written, not just
        // the customer header.
        assertEquals(List.of("x"), db.jdbc.queryForList("select remark from bs_cust_lb", Map.of(), String.class));
    }
}
