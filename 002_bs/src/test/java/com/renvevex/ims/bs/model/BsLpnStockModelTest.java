/*
 * Checks BsLpnStockModel.setLpn. Given only the lpn_id of a stocked LPN, the returned row should
 * carry aprint_code P3 from org parameter bsp003. The LPN's material M1 has mtrl_ptype 2, and no
 * label template is seeded. BsOrgPrmService is mocked only for org O1 and key bsp003, so P3 cannot
 * come from anywhere else.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsLpnAttrTable;
import com.renvevex.ims.bs.dbinit.table.BsLpnStockTable;
import com.renvevex.ims.bs.dbinit.table.BsMoTable;
import com.renvevex.ims.bs.dbinit.table.BsMtrlTable;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 选择 LPN 补打标签: 没有标签模板的 LPN 按物料类别取组织参数中的打印代码
 */
class BsLpnStockModelTest {

    @Test
    void productLpnWithoutTemplateGetsPrintCode() {
        TestDb db = new TestDb("t002_bs_lpn_stock");
        db.create(new BsLpnStockTable(), new BsMtrlTable(), new BsLpnAttrTable(), new BsMoTable());
        db.insert("bs_mtrl", Map.of("org_code", "O1", "mtrl_code", "M1", "mtrl_ptype", 2, "mg_type", 1));
        db.insert("bs_lpn_stock", Map.of("org_code", "O1", "lpn_id", "I1", "lpn", "L1", "mtrl_code", "M1"));
        BsOrgPrmService bsOrgPrmService = mock(BsOrgPrmService.class);
        // Any other org or key gets null from the mock, so a lookup under the wrong parameter
        // shows up as a missing P3.
        when(bsOrgPrmService.getString("O1", "bsp003", false)).thenReturn("P3");
        BsLpnStockModel model = db.wireModel(new BsLpnStockModel(), bsOrgPrmService);

        DataTable rows = new DataTable();
        // Only lpn_id is sent, so the model has to find the LPN, its material and the print code
        // on its own.
        rows.add(DataRowImpl.create().setString("lpn_id", "I1"));
        Params params = new Params();
        params.setObject("data_rows", rows);
        DataTable result = model.setLpn(params).getObject("data_rows", DataTable.class);

        DataRow row = result.get(0);
        // Reading through exists turns an absent aprint_code into null, so the assertion reports a
        // mismatch rather than depending on how getString treats a missing column.
        assertEquals("P3", row.exists("aprint_code") ? row.getString("aprint_code") : null);
    }
}
