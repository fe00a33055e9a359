/*
 * Stores product P1 with one point X1, then updates the CAD header to product P2 with a nested
 * point table holding a single inserted point X2. Afterwards the point table must hold only P2/X2:
 * the old P1 point is gone and the new point takes the header's new product code.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.bs.dbinit.table.BsCadPointTable;
import com.renvevex.ims.bs.dbinit.table.BsCadTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 贴装点位: 保存时送来的点位表整体替换该产品原有的点位
 */
class BsCadModelTest {

    @Test
    void pointsOfThePreviousProductAreReplaced() {
        TestDb db = new TestDb("t002_bs_cad");
        db.create(new BsCadTable(), new BsCadPointTable());
        db.insert("bs_cad", Map.of("org_code", "O1", "prod_code", "P1"));
        db.insert("bs_cad_point", Map.of("org_code", "O1", "prod_code", "P1", "point_loc", "X1", "side_flag", 1));
        BsCadModel model = db.wireModel(new BsCadModel());

        DataRow point = DataRowImpl.create();
        // The nested point row has no prod_code of its own, so its product must come from the
        // parent header row.
        point.setString("_update_type_", "insert");
        point.setString("point_loc", "X2");
        point.setInt("side_flag", 1);
        DataTable points = new DataTable();
        points.add(point);
        DataRow cad = DataRowImpl.create();
        cad.setString("_update_type_", "update");
        cad.setString("old_org_code", "O1");
        cad.setString("old_prod_code", "P1");
        cad.setString("prod_code", "P2");
        // The child table rides on the header row under the table name bs_cad_point.
        cad.setObject("bs_cad_point", points);
        DataTable table = new DataTable();
        table.add(cad);
        model.update(table);

        // A single row confirms X1 was deleted rather than left behind under P1 or moved to P2.
        assertEquals(List.of("P2/X2"), db.jdbc.queryForList("select prod_code||'/'||point_loc from bs_cad_point", Map.of(), String.class));
    }
}
