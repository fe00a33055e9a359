/*
 * Gives supplier receipt data to two paths, the common receipt write and the third-party receipt
 * check, and expects both to refuse with the same message key. The data is material A at quantity
 * 5 with two LPNs of A: 5 in SKU S1 and 3 in SKU S2. The database is created once and shared,
 * while params builds fresh tables on every call.
 */
package com.renvevex.ims.common.service.wms.romanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 供应商收货单按LPN分配物料数量: LPN数量多于物料数量时 (多出的在另一个SKU中, 一个也没分到) 报错
 */
class WmsRoSupLpnAllotTest {

    private static TestDb db;

    @BeforeAll
    static void createDb() {
        db = new TestDb("zt_g_wms_ro_sup_allot");
    }

    /** 物料A 5, LPN: A/S1 5 + A/S2 3 */
    private static DataRow params() {
        DataTable mtrl = new DataTable();
        mtrl.add(row("A", null, 5));
        DataTable lpn = new DataTable();
        lpn.add(row("A", "S1", 5));
        lpn.add(row("A", "S2", 3));
        DataRow params = DataRowImpl.create();
        params.setString("aorg_code", "O1");
        params.setString("asup_code", "SUP1");
        params.setString("aro_type_code", "T1");
        params.setInt("arosrc_type", 1);
        params.setObject("ds_ro_mtrl_dt", mtrl);
        params.setObject("ds_ro_lpn_dt", lpn);
        return params;
    }

    /**
     * A null SKU makes a material row carrying m_qty. A given SKU makes an LPN row carrying
     * lpn_qty, sku_code and an LPN code of L followed by the SKU.
     */
    private static DataRowImpl row(String mtrlCode, String skuCode, int qty) {
        DataRowImpl row = (DataRowImpl) DataRowImpl.create();
        row.setString("mtrl_code", mtrlCode);
        row.setNumeric(skuCode == null ? "m_qty" : "lpn_qty", BigDecimal.valueOf(qty));
        if (skuCode != null) {
            row.setString("lpn", "L" + skuCode);
            row.setString("sku_code", skuCode);
        }
        return row;
    }

    @Test
    void surplusLpnQtyInAnUnallocatedSkuIsRejected() {
        WmsRoCommonService service = db.wire(new WmsRoCommonService());
        // The LPN total of 5 + 3 = 8 exceeds the material's 5. The surplus 3 sits in S2, which
        // receives nothing, so the write must fail with wms.msg.1474.
        BusinessException e = assertThrows(BusinessException.class, () -> service.wmsWriteRoDataForSup(params()));
        assertEquals("wms.msg.1474", e.getMessage());
    }

    @Test
    void surplusLpnQtyInAnUnallocatedSkuIsRejectedForThird() {
        WmsSaveRoDataForThirdService service = db.wire(new WmsSaveRoDataForThirdService());
        // The third-party check must reject the same input with the same key, so the two paths
        // enforce one rule.
        BusinessException e = assertThrows(BusinessException.class, () -> service.checkRoDataForSup(params()));
        assertEquals("wms.msg.1474", e.getMessage());
    }
}
