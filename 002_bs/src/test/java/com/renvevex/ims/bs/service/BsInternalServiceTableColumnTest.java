/*
 * Tests BsInternalService against tables created from the system's own table classes, so any query
 * that names a column missing from those tables fails. setUp creates every table the four tests
 * need, and each test inserts only its own rows. The tests cover standard capacity lookup for work
 * orders and work plans, copying route material settings into the work-order material-position and
 * route extension tables, and reading the pack tree with each node's parent.
 */
package com.renvevex.ims.bs.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.bs.dbinit.table.BsLpnRegTable;
import com.renvevex.ims.bs.dbinit.table.BsLpnStockTable;
import com.renvevex.ims.bs.dbinit.table.BsLpnTreeTable;
import com.renvevex.ims.bs.dbinit.table.BsMoMtrllocMasTable;
import com.renvevex.ims.bs.dbinit.table.BsMoMtrllocTable;
import com.renvevex.ims.bs.dbinit.table.BsMoTpMasTable;
import com.renvevex.ims.bs.dbinit.table.BsMtrlTable;
import com.renvevex.ims.bs.dbinit.table.BsPhaseTable;
import com.renvevex.ims.bs.dbinit.table.BsStdCyTable;
import com.renvevex.ims.bs.dbinit.table.BsStoreTable;
import com.renvevex.ims.bs.dbinit.table.BsWplanTable;
import com.renvevex.ims.bs.dbinit.table.BsWpmtrlDtMasTable;
import com.renvevex.ims.bs.dbinit.table.BsWpmtrlDtTable;
import com.renvevex.ims.bs.dbinit.table.BsWpmtrlTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.math.BigDecimal;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 按本系统表定义建立的表上：标准产能、机加工单工艺机加属性、包装树只读写表中存放的字段。
 */
class BsInternalServiceTableColumnTest {

    private TestDb db;

    private BsInternalService service;

    @BeforeEach
    void setUp() {
        db = new TestDb("t_h12_bs_column");
        db.create(new BsStdCyTable(), new BsWplanTable(), new BsPhaseTable(), new BsMoMtrllocTable(), new BsMoMtrllocMasTable(),
                new BsWpmtrlTable(), new BsWpmtrlDtTable(), new BsWpmtrlDtMasTable(), new BsMoTpMasTable(), new BsLpnTreeTable(),
                new BsLpnRegTable(), new BsLpnStockTable(), new BsMtrlTable(), new BsStoreTable());
        service = db.wire(new BsInternalService());
    }

    @Test
    void standardCapacityIsReadForMoAndWorkPlan() {
        // Capacity is keyed by org, product, phase and line, and the a-prefixed params below carry
        // those four values.
        db.insert("bs_std_cy", Map.of("std_cy_code", "C1", "org_code", "O1", "prod_code", "P1", "phase_code", "PH1", "pl_code", "L1",
                "cy_pnum", 0, "std_cy", 45));
        db.insert("bs_phase", Map.of("org_code", "O1", "phase_code", "PH1"));
        // Plan W1 for P1/PH1 with wplan_stat 0 is the row getCyForWp is expected to return when
        // only org_code is given.
        db.insert("bs_wplan", Map.of("org_code", "O1", "wplan_code", "W1", "prod_code", "P1", "phase_code", "PH1", "wplan_stat", 0));
        DataRow params = DataRowImpl.create();
        params.setString("aorg_code", "O1");
        params.setString("aprod_code", "P1");
        params.setString("aphase_code", "PH1");
        params.setString("apl_code", "L1");
        // compareTo is used so that a different scale on the numeric column still counts as equal
        // to 45.
        assertEquals(0, new BigDecimal(45).compareTo(service.bsGetStdCyDataSet(params).get(0).getNumeric("std_cy")));
        DataRow wplanParams = DataRowImpl.create();
        wplanParams.setString("org_code", "O1");
        assertEquals("W1", service.getCyForWp(wplanParams).getObject("ds_cy", DataTable.class).get(0).getString("wplan_code"));
    }

    /**
     * Shared setup: work order M1 uses material A at WP1. Route header H1 for P1/T1 has a detail
     * row for WP1/A, and its extension row sets auto_mp n, auto_ld n and assy_seq 3.
     * saveForMoTpMas then writes the extension rows for M1.
     */
    private DataRow masRouteDone() {
        db.insert("bs_mo_mtrlloc", Map.of("mtrlloc_id", "ML1", "org_code", "O1", "mo_code", "M1", "wp_code", "WP1", "mtrl_code", "A"));
        db.insert("bs_wpmtrl", Map.of("wp_mrmlps_code", "H1", "org_code", "O1", "prod_code", "P1", "tp_code", "T1", "bom_side", 0));
        db.insert("bs_wpmtrl_dt", Map.of("wp_mrmlps_code", "H1", "seq", 1, "wp_code", "WP1", "mtrl_code", "A", "main_code", "A"));
        db.insert("bs_wpmtrl_dt_mas", Map.of("wp_mrmlps_code", "H1", "seq", 1, "auto_mp", "n", "auto_ld", "n", "assy_seq", 3));
        DataRow params = DataRowImpl.create();
        params.setString("org_code", "O1");
        params.setString("mo_code", "M1");
        params.setString("prod_code", "P1");
        params.setString("tp_code", "T1");
        service.saveForMoTpMas(params);
        return params;
    }

    @Test
    void masMoMaterialPositionTakesRouteMaterialSettingOfTheHeader() {
        masRouteDone();
        // The query uses literals, so an empty parameter row is passed.
        DataRow mas = db.masterDaoHelper().selectOne("select auto_mp, auto_ld, assy_seq from bs_mo_mtrlloc_mas where mtrlloc_id = 'ML1'",
                DataRowImpl.create());
        assertEquals("n/n/3", mas.getString("auto_mp") + "/" + mas.getString("auto_ld") + "/" + mas.getNumeric("assy_seq").intValue());
    }

    @Test
    void masMoRouteGetsItsMasAttributesWithTableDefaults() {
        masRouteDone();
        DataRow tpMas = db.masterDaoHelper().selectOne("select * from bs_mo_tp_mas where org_code = 'O1' and mo_code = 'M1' and tp_code = 'T1'",
                DataRowImpl.create());
        // Nothing in the setup sets auto_in, autoin_store_code or std_time. The expected n, no
        // store code and 0 therefore come from what saveForMoTpMas writes together with the
        // table's defaults.
        assertEquals("n//0", tpMas.getString("auto_in") + "/" + tpMas.getString("autoin_store_code") + "/"
                + tpMas.getNumeric("std_time").intValue());
    }

    @Test
    void packTreeNodesNameTheirParentNode() {
        db.insert("bs_lpn_tree", Map.of("tree_node", "N1", "org_code", "O1", "lpn", "BOX", "node_path", ".N1.", "node_level", 0));
        // N2 holds CTN inside BOX through ext_lpn. Its path .N1.N2. places it one level under N1.
        db.insert("bs_lpn_tree", Map.of("tree_node", "N2", "org_code", "O1", "lpn", "CTN", "ext_lpn", "BOX", "node_path", ".N1.N2.",
                "node_level", 1));
        DataRow params = DataRowImpl.create();
        params.setString("aorg_code", "O1");
        params.setString("alpn", "BOX");
        // Asking for BOX returns both nodes. The root has no parent_tree_node, and N2 names N1.
        assertEquals("N1:,N2:N1", service.bsGetExtInfo(params).stream()
                .map(row -> row.getString("tree_node") + ":" + row.getString("parent_tree_node")).collect(Collectors.joining(",")));
    }
}
