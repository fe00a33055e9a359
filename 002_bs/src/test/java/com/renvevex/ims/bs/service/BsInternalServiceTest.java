/*
 * Tests that BsInternalService methods work when callers send only the parameters they have. setUp
 * creates the common tables and wires the service with mocked GrantHelper and UuidHelper. Some
 * tests create the extra tables they need, and the SKU test also places a BsMoService by
 * reflection. Each test inserts minimal rows, then asserts on the result row, on values written
 * back into params, or on the BusinessException thrown.
 */
package com.renvevex.ims.bs.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import com.renvevex.ims.bs.dbinit.table.BsBomMtrlTable;
import com.renvevex.ims.bs.dbinit.table.BsBomTable;
import com.renvevex.ims.bs.dbinit.table.BsLocalPrmTable;
import com.renvevex.ims.bs.dbinit.table.BsLpnStockTable;
import com.renvevex.ims.bs.dbinit.table.BsMnLpnTable;
import com.renvevex.ims.bs.dbinit.table.BsMnMtrlTable;
import com.renvevex.ims.bs.dbinit.table.BsMnOptsTable;
import com.renvevex.ims.bs.dbinit.table.BsMoPrewkscfmTable;
import com.renvevex.ims.bs.dbinit.table.BsMoProgTable;
import com.renvevex.ims.bs.dbinit.table.BsMoSmtTable;
import com.renvevex.ims.bs.dbinit.table.BsMoTable;
import com.renvevex.ims.bs.dbinit.table.BsMtrlTable;
import com.renvevex.ims.bs.dbinit.table.BsPhaseTable;
import com.renvevex.ims.bs.dbinit.table.BsPrewkItemTable;
import com.renvevex.ims.bs.dbinit.table.BsPrewkTypeTable;
import com.renvevex.ims.bs.dbinit.table.BsSnTreeTable;
import com.renvevex.ims.bs.dbinit.table.BsStorelocMtrlTable;
import com.renvevex.ims.bs.dbinit.table.BsWpmtrlDtTable;
import com.renvevex.ims.bs.dbinit.table.BsWpPowerTable;
import com.renvevex.ims.bs.dbinit.table.BsWpmtrlTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.system.dbinit.table.ImsUserRoleTable;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 调用方只传它有的参数：货位指定检查与工序权限检查(a 前缀参数)、扫描 LPN 查询(org_code + lpn)、BOM 树展开(无 src_bom_id)、本机参数(无备注、无值)、
 * 转线时的工单排位(无产线)。
 */
class BsInternalServiceTest {

    private TestDb db;

    private BsInternalService service;

    @BeforeEach
    void setUp() {
        db = new TestDb("t_h10_bs_internal");
        db.create(new BsStorelocMtrlTable(), new BsLpnStockTable(), new BsMtrlTable(), new BsBomTable(), new BsBomMtrlTable(),
                new BsLocalPrmTable(), new BsWpmtrlTable(), new BsWpmtrlDtTable(), new BsMnLpnTable(), new BsSnTreeTable(), new BsWpPowerTable(), new ImsUserRoleTable());
        service = db.wire(new BsInternalService(), mock(GrantHelper.class), mock(UuidHelper.class));
    }

    /**
     * Takes alternating keys and values; keys must be strings, and an odd count throws
     * ArrayIndexOutOfBoundsException. Unlike Map.of, it accepts null values.
     */
    private static DataRow row(final Object... keyValues) {
        DataRow row = DataRowImpl.create();
        for (int i = 0; i < keyValues.length; i += 2) {
            row.setObject((String) keyValues[i], keyValues[i + 1]);
        }
        return row;
    }

    @Test
    void materialWithDesignatedStorelocGoesOnlyThere() {
        // Material M1 in store S1 is bound to location L1.
        db.insert("bs_storeloc_mtrl", Map.of("org_code", "O1", "mtrl_code", "M1", "store_code", "S1", "storeloc_code", "L1", "storeloc_class", 1));
        service.bsCheckMtrlStoreloc(row("aorg_code", "O1", "amtrl_code", "M1", "astore_code", "S1", "astoreloc_code", "L1"));
        // Location L2 in the same store is rejected because M1 is bound to L1.
        assertThrows(BusinessException.class,
                () -> service.bsCheckMtrlStoreloc(row("aorg_code", "O1", "amtrl_code", "M1", "astore_code", "S1", "astoreloc_code", "L2")));
    }

    @Test
    void userWithProcessRightsMayOperateOnlyThoseProcesses() {
        // ref_obj_type 1 with ref_obj_code U1 ties WP1 to user U1.
        db.insert("bs_wp_power", Map.of("org_code", "O1", "wp_code", "WP1", "ref_obj_type", 1, "ref_obj_code", "U1", "is_valid", "y"));
        service.bsCheckUserWpPower(row("aorg_code", "O1", "awp_code", "WP1", "auser_code", "U1"));
        // U1 has rights only on WP1, so WP2 is refused.
        assertThrows(BusinessException.class, () -> service.bsCheckUserWpPower(row("aorg_code", "O1", "awp_code", "WP2", "auser_code", "U1")));
    }

    @Test
    void scannedLpnWithoutStockOrReceiptIsNotFound() {
        DataRow params = row("aorg_code", "O1", "alpn", "NO-LPN");
        assertEquals("n", service.bsGetLpnInfo(params).getString("is_ok"));
        // The service writes info back into the params row it received; the value is 0 when
        // nothing is found.
        assertEquals(0, params.getInt("info"));
    }

    @Test
    void scannedLpnInStockWithoutHistoryShowsEmptyRecords() {
        // Only a stock row exists, with no document or serial-tree rows.
        db.insert("bs_lpn_stock", Map.of("org_code", "O1", "lpn_id", "ID1", "lpn", "L1", "mtrl_code", "M1"));
        DataRow params = row("aorg_code", "O1", "alpn", "L1");
        assertEquals("y", service.bsGetLpnInfo(params).getString("is_ok"));
        assertEquals(1, params.getInt("info"));
        // The key m1 must be present while mes1 is null, and ds_sn must be an empty table rather
        // than null.
        assertTrue(params.exists("m1") && params.getObject("mes1") == null);
        assertTrue(params.getObject("ds_sn", DataTable.class).isEmpty());
    }

    @Test
    void bomTreeRootHasNoSourceBom() {
        db.insert("bs_mtrl", Map.of("org_code", "O1", "mtrl_code", "P1", "mtrl_name", "P1", "erp_mtrl_code", "P1"));
        db.insert("bs_bom", Map.of("bom_id", "B1", "org_code", "O1", "prod_code", "P1"));
        db.insert("bs_bom_mtrl", Map.of("bom_id", "B1", "seq", 1, "mtrl_code", "M1", "is_main", "y", "main_code", "M1", "dosage", 2));
        // The BOM line has dosage 2 and p_qty is 3, so the demand row must show nn_qty 6.
        DataRow tree = service.bsCreateWplanByBomTree(row("org_code", "O1", "prod_code", "P1", "p_qty", new BigDecimal(3)));
        DataRow root = tree.getObject("wplan_data_set", DataTable.class).get(0);
        // existsAndIsNull needs the key to be present with a null value; a missing key fails.
        assertTrue(root.existsAndIsNull("src_bom_id"));
        assertEquals(0, new BigDecimal(6).compareTo(tree.getObject("mn_data_set", DataTable.class).get(0).getNumeric("nn_qty")));
    }

    @Test
    void localPrmIsSavedWithoutRemarkAndKeepsItsValueWhenNoneIsSent() {
        service.updateBsLocalPrm(row("user_code", "U1", "local_prm_code", "P1", "local_prm_value", "A"));
        // The second call sends only a remark. The saved value must stay A because no value was
        // sent.
        service.updateBsLocalPrm(row("user_code", "U1", "local_prm_code", "P1", "remark", "R"));
        DataRow saved = service.getBsLocalPrm(row("user_code", "U1", "local_prm_code", "P1"));
        assertEquals("A", saved.getString("local_prm_value"));
        assertEquals("R", saved.getString("remark"));
    }

    @Test
    void moMtrllocForChangeLineNeedsNoLine() {
        DataTable mnMtrl = new DataTable();
        // row() is used here because point_str is null, which Map.of would reject.
        mnMtrl.add((DataRowImpl) row("seq", 1, "mtrl_code", "M1", "is_main", "y", "main_code", "M1", "dosage", BigDecimal.ONE, "point_str", null));
        // No pl_code is sent, and the material demand travels inside params as a DataTable.
        DataRow result = service.getMoMtrlLocForMesMethod(row("org_code", "O1", "mo_code", "MO1", "prod_code", "P1", "bs_mn_mtrl", mnMtrl));
        DataRow loc = result.getObject("ds_mtrl_loc", DataTable.class).get(0);
        assertEquals("M1", loc.getString("mtrl_code"));
        // pl_code must be present in the result but null.
        assertTrue(loc.existsAndIsNull("pl_code"));
    }

    @Test
    void skuQuantityIsCheckedForEveryMaterial() {
        db.create(new BsMnOptsTable(), new BsMnMtrlTable());
        // The SKU check needs a real BsMoService in this field.
        ReflectionTestUtils.setField(service, "bsMoService", new BsMoService());
        // A 没有主料需求, B 的 SKU 需求合计 7 不等于需求数 10
        db.insert("bs_mn_opts", Map.of("org_code", "O1", "mn_code", "MO1", "seq", 1, "sub_seq", 1, "mtrl_code", "A", "sku_mn_qty", 1));
        db.insert("bs_mn_opts", Map.of("org_code", "O1", "mn_code", "MO1", "seq", 2, "sub_seq", 1, "mtrl_code", "B", "sku_mn_qty", 7));
        db.insert("bs_mn_mtrl", Map.of("org_code", "O1", "mn_code", "MO1", "seq", 2, "mtrl_code", "B", "is_main", "y", "main_code", "B",
                "tn_qty", 10));
        // Only the message key is checked, so the test passes whichever of A or B is reported.
        BusinessException e = assertThrows(BusinessException.class,
                () -> service.judgeMnOptsSkuMnQtyWithMnMtrlTnQty(row("org_code", "O1", "mo_code", "MO1")));
        assertEquals("bs.msg.2306", e.getMessage());
    }

    @Test
    void prewkStatusGoesToTheLatestProgressWhenNoSeqIsGiven() {
        db.create(new BsMoTable(), new BsPhaseTable(), new BsMoSmtTable(), new BsPrewkItemTable(), new BsPrewkTypeTable(),
                new BsMoPrewkscfmTable(), new BsMoProgTable());
        db.insert("bs_mo", Map.of("org_code", "O1", "mo_code", "MO1", "prod_code", "P1", "phase_code", "SMT"));
        db.insert("bs_phase", Map.of("org_code", "O1", "phase_code", "SMT", "phase_type", 2));
        // Both progress rows start at moprewk_stat 1.
        db.insert("bs_mo_prog", Map.of("org_code", "O1", "mo_code", "MO1", "seq", 1, "moprewk_stat", 1));
        db.insert("bs_mo_prog", Map.of("org_code", "O1", "mo_code", "MO1", "seq", 2, "moprewk_stat", 1));
        // 没有适用的产前准备项: 最新进度 (序号 2) 记为无需确认
        service.bsCrtMoPrewk(row("aorg_code", "O1", "amo_code", "MO1"));
        // Only seq 2 changes, to 0. The :: casts and || in the query are PostgreSQL syntax.
        assertEquals(List.of("1/1", "2/0"), db.jdbc.queryForList("select seq::int||'/'||moprewk_stat::int from bs_mo_prog order by seq",
                Map.of(), String.class));
    }
}
