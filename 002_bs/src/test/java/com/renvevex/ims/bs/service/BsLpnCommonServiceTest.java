/*
 * Exercises two pack checks in the LPN common service against an in-memory database.
 * checkScanExtLpn must refuse pack PK1 when any outbound record for an LPN in the pack is marked
 * loaded (lpn_mp_stat 2), even when that record belongs to a different document.
 * checkOnlyOneMtrlCodeInPackLpnForNew must let a material enter an empty pack. It must refuse the
 * material once the pack already holds another material. Each test builds its own tables, so the
 * two tests share no state.
 */
package com.renvevex.ims.bs.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvevex.ims.bs.dbinit.table.BsLpnStockTable;
import com.renvevex.ims.bs.dbinit.table.BsLpnTreeTable;
import com.renvevex.ims.bs.dbinit.table.BsMnLpnTable;
import com.renvevex.ims.bs.dbinit.table.BsMtrlTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.sql.Timestamp;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 扫描包材: 包材下的出库记录中只要有一笔已装载 (lpn_mp_stat 2), 就不可扫描; 包材中的物料混装检查
 */
class BsLpnCommonServiceTest {

    @Test
    void packWithALoadedRecordUnderAnyDocumentIsNotScannable() {
        TestDb db = new TestDb("t002_bs_lpn_common");
        db.create(new BsLpnTreeTable(), new BsLpnStockTable(), new BsMnLpnTable());
        db.insert("bs_lpn_tree", Map.of("org_code", "001", "tree_node", "N1", "lpn", "PK1", "node_path", "PK1"));
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // Gives the pack two LPNs, L1 and L2, each in stock with loc_stat 2 and each with its own
        // outbound record under a different document, M1 and M2.
        for (int i = 1; i <= 2; i++) {
            db.insert("bs_lpn_stock", Map.of("org_code", "001", "lpn_id", "L" + i, "lpn", "L" + i, "ext_lpn", "PK1", "loc_stat", 2));
            // M1 已出库, M2 已装载
            db.insert("bs_mn_lpn", Map.of("org_code", "001", "mn_code", "M" + i, "lpn_id", "L" + i, "mn_out_date", now, "lpn_mp_stat", i));
        }
        BsLpnCommonService service = db.wire(new BsLpnCommonService());

        DataRow params = DataRowImpl.create();
        params.setString("org_code", "001");
        params.setString("ext_lpn", "PK1");
        // Only M2 carries lpn_mp_stat 2, yet a single loaded record anywhere in the pack is enough
        // for the scan to be refused.
        BusinessException e = assertThrows(BusinessException.class, () -> service.checkScanExtLpn(params));
        assertEquals("wms.msg.0964", e.getMessage());
    }

    /**
     * 不可混装的物料放进还没有物料的包 (单一物料包) 可以; 包中已有别的物料时不可
     */
    @Test
    void materialNotForMixingIsRefusedOnlyBesideAnotherMaterial() {
        TestDb db = new TestDb("t002_bs_lpn_common");
        db.create(new BsLpnTreeTable(), new BsLpnStockTable(), new BsMtrlTable());
        // Creates bare versions of the WMS tables the material check reads, with only the columns
        // its queries use; they stay empty.
        db.exec("create table wms_ro_hd (org_code text, ro_code text, ro_audit_stat int)",
                "create table wms_ro_lpn_dt (org_code text, ro_code text, ext_lpn text, mtrl_code text, ro_lpn_stat int)",
                "create table wms_store_cfm_hd (org_code text, scfm_code text, mtrl_code text, is_scfm text)",
                "create table wms_store_cfm_dt (org_code text, scfm_code text, ext_lpn text, created_date timestamp)");
        // PK1 is a first-level node with no stock rows under it yet, so it holds no material.
        db.insert("bs_lpn_tree", Map.of("org_code", "001", "tree_node", "N1", "lpn", "PK1", "node_path", ".N1.", "node_level", 1));
        BsLpnCommonService service = db.wire(new BsLpnCommonService());

        DataRow params = DataRowImpl.create();
        params.setString("org_code", "001");
        params.setString("ext_lpn", "PK1");
        params.setString("mtrl_code", "M1");
        // The material is marked as not for mixing.
        params.setString("is_mtrl_crs", "n");
        params.setInt("lpn_crs_type", 2);
        // Passes without an exception, because an empty pack holds nothing to mix with.
        service.checkOnlyOneMtrlCodeInPackLpnForNew(params);

        db.insert("bs_mtrl", Map.of("org_code", "001", "mtrl_code", "M2", "is_mtrl_crs", "y"));
        // Puts stock of material M2 into PK1 with lpn_lock_type 0, so the pack now holds a
        // material other than M1.
        db.insert("bs_lpn_stock", Map.of("org_code", "001", "lpn_id", "L2", "lpn", "L2", "ext_lpn", "PK1", "mtrl_code", "M2", "lpn_lock_type", 0));
        params.setInt("lpn_crs_type", 1);
        // The same M1 request, now with lpn_crs_type 1, meets M2 in the pack and is refused with
        // bs.msg.2179.
        BusinessException e = assertThrows(BusinessException.class, () -> service.checkOnlyOneMtrlCodeInPackLpnForNew(params));
        assertEquals("bs.msg.2179", e.getMessage());
    }
}
