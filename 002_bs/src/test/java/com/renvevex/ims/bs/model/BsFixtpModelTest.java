/*
 * Seeds route F1 for product P1, the product's material row, and its phase of type 4. It then
 * updates F1 with no field changes but with a nested table that inserts layer L1. The layer row
 * must be stored under the route's own code F1. It takes that code from the parent, because the
 * layer row carries no prod_fixtp_code.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.bs.dbinit.table.BsFixtpLayerPcbTable;
import com.renvevex.ims.bs.dbinit.table.BsFixtpTable;
import com.renvevex.ims.bs.dbinit.table.BsMtrlTable;
import com.renvevex.ims.bs.dbinit.table.BsPhaseMasTable;
import com.renvevex.ims.bs.dbinit.table.BsPhaseTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 产品指定工艺路线: 编辑路线时送来的层别明细随路线保存在 bs_fixtp_layer_pcb, 取路线的编码 (PCB 工序检验点按它找路线)
 */
class BsFixtpModelTest {

    @Test
    void routeEditSavesItsLayerRows() {
        TestDb db = new TestDb("t002_bs_fixtp");
        db.create(new BsFixtpTable(), new BsFixtpLayerPcbTable(), new BsMtrlTable(), new BsPhaseTable(), new BsPhaseMasTable());
        db.insert("bs_fixtp", Map.of("prod_fixtp_code", "F1", "org_code", "O1", "prod_code", "P1", "tp_code", "T1", "bom_side", 0));
        db.insert("bs_mtrl", Map.of("org_code", "O1", "mtrl_code", "P1", "phase_code", "PH1"));
        // P1's material row points at phase PH1, which is stored with phase_type 4.
        db.insert("bs_phase", Map.of("org_code", "O1", "phase_code", "PH1", "phase_type", 4));
        BsFixtpModel model = db.wireModel(new BsFixtpModel());

        DataRow route = DataRowImpl.create();
        route.setString("_update_type_", "update");
        route.setString("old_prod_fixtp_code", "F1");
        route.setString("old_org_code", "O1");
        route.setString("old_prod_code", "P1");
        route.setString("old_tp_code", "T1");
        route.setInt("old_bom_side", 0);
        // bom_ver was not set on the stored route, so its old value is null.
        route.setNull("old_bom_ver");
        DataRow layer = DataRowImpl.create();
        layer.setString("_update_type_", "insert");
        // The layer row sets only prod_layer; its key has to come from the parent route.
        layer.setString("prod_layer", "L1");
        DataTable layers = new DataTable();
        layers.add(layer);
        route.setObject("bs_fixtp_layer_pcb", layers);
        DataTable routes = new DataTable();
        routes.add(route);
        model.update(routes);

        // F1/L1 can only come from old_prod_fixtp_code, because the route row carries no new
        // prod_fixtp_code.
        assertEquals(List.of("F1/L1"), db.jdbc.queryForList("select prod_fixtp_code||'/'||prod_layer from bs_fixtp_layer_pcb", Map.of(), String.class));
    }
}
