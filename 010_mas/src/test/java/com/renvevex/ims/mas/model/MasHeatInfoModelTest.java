/*
 * Reads the base select SQL of the mas_heat_info_dt sub-model and runs it against one detail row
 * and two unit-weight rows for the same product in different orgs. The query must return exactly
 * one row, carrying the weight of the detail's own org.
 */
package com.renvevex.ims.mas.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.mas.dbinit.table.MasHeatInfoDtTable;
import com.renvevex.ims.mas.dbinit.table.MasProdWightTable;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 料斗档案: 产品明细按本组织取单重, 同一产品在其他组织也有单重时明细不重复
 */
class MasHeatInfoModelTest {

    @Test
    void detailRowTakesTheUnitWeightOfItsOwnOrg() {
        TestDb db = new TestDb("t010_mas_heat_info_dt");
        db.create(new MasHeatInfoDtTable(), new MasProdWightTable());
        // Created empty with plain SQL; no product rows are inserted.
        db.exec("create table vi_bs_prod (org_code varchar(20), prod_code varchar(60), prod_name varchar(200), prod_desc varchar(200))");
        db.insert("mas_heat_info_dt", Map.of("org_code", "O1", "heat_code", "H1", "prod_code", "P1"));
        db.insert("mas_prod_wight", Map.of("org_code", "O1", "prod_code", "P1", "unit_wqty", 2));
        // Same product P1 under O2 with weight 7; a weight match not limited to the row's org
        // would return two rows or the wrong weight.
        db.insert("mas_prod_wight", Map.of("org_code", "O2", "prod_code", "P1", "unit_wqty", 7));
        String sql = ((SubDataModel) new MasHeatInfoModel().getModel("mas_heat_info_dt")).getBaseSelectSql();

        // The named parameters org_code O1 and heat_code H1 are bound directly by the JDBC
        // template.
        List<Map<String, Object>> rows = db.jdbc.queryForList(sql, Map.of("org_code", "O1", "heat_code", "H1"));

        assertEquals(1, rows.size());
        // 2 is O1's weight; 7 would mean the O2 row was picked.
        assertEquals(2, ((Number) rows.get(0).get("unit_wqty")).intValue());
    }
}
