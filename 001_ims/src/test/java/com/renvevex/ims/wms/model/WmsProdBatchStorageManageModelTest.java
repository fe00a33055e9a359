/*
 * Calls WmsProdBatchStorageManageModel.beforeUpdateRow for the sub-model good_wms_store_cfm_dt
 * with an edit to detail D2, then checks the recomputed lpn_qty. Both detail rows share scfm_code
 * SC1 and seq 1, so only scfm_id tells them apart.
 */
package com.renvevex.ims.wms.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.wms.dbinit.table.WmsStoreCfmDtTable;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 生产批次入库管理: 修改分单明细的处理数量时, 包装数量按该明细行 (scfm_id) 的库存数扣减
 */
class WmsProdBatchStorageManageModelTest {

    @Test
    void changingQcdealQtyOfADetailRowTakesItFromThatRowsLpnQty() {
        TestDb db = new TestDb("t001_wms_prod_batch_storage");
        db.create(new WmsStoreCfmDtTable());
        // D1 holds 50 and D2 holds 100 with qcdeal_qty 5. The two different quantities show which
        // row's stock was used.
        db.insert("wms_store_cfm_dt", Map.of("scfm_id", "D1", "org_code", "001", "scfm_code", "SC1", "seq", 1, "sub_seq", 1, "lpn", "L1",
                "qlty_stat", 2, "lpn_qty", 50));
        db.insert("wms_store_cfm_dt", Map.of("scfm_id", "D2", "org_code", "001", "scfm_code", "SC1", "seq", 1, "sub_seq", 2, "lpn", "L2",
                "qlty_stat", 2, "lpn_qty", 100, "qcdeal_qty", 5));
        WmsProdBatchStorageManageModel model = db.wireModel(new WmsProdBatchStorageManageModel(), mock(BsOrgPrmService.class));

        DataRow hd = DataRowImpl.create().setString("org_code", "001").setString("scfm_code", "SC1");
        // qcdeal_qty rises from 5 to 8, a difference of 3. old_scfm_id names D2.
        DataRow dt = DataRowImpl.create().setString("_update_type_", "update").setString("old_scfm_id", "D2").setString("old_lpn", "L2")
                .setNumeric("old_qcdeal_qty", BigDecimal.valueOf(5)).setNumeric("qcdeal_qty", BigDecimal.valueOf(8));
        DataTable dts = new DataTable();
        dts.add(dt);
        // BsOrgPrmService is a plain mock. The event carries the sub-model, the edited rows, the
        // header and the edited detail.
        model.beforeUpdateRow(new UpdateRowEventObject(model.getModel("good_wms_store_cfm_dt"), dts, hd, dt, "update"));

        // 100 - (8 - 5) = 97 from D2. Taking D1's stock would give 47. compareTo ignores
        // BigDecimal scale.
        assertEquals(0, BigDecimal.valueOf(97).compareTo(dt.getNumeric("lpn_qty")));
    }
}
