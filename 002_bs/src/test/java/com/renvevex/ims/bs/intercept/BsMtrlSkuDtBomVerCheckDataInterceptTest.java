/*
 * Tests the BOM version check for a SKU type value. Product P1 has two SKUs, S1 and S2, both
 * carrying value V1 of type T3. S1 is enabled and S2 is not, so the check for P1 and V1 must fail
 * even though the enabled SKU comes first.
 */
package com.renvevex.ims.bs.intercept;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;

import com.renvevex.ims.bs.dbinit.table.BsMtrlSkuDtTable;
import com.renvevex.ims.bs.dbinit.table.BsMtrlSkuHdTable;
import com.renvevex.ims.bs.dbinit.table.BsSkuTypeHdTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * BOM 版本的 SKU 类型值检查 (512): 对应的 SKU 中有一个未启用就报错, 前面有已启用的也一样
 */
class BsMtrlSkuDtBomVerCheckDataInterceptTest {

    @Test
    void aDisabledSkuIsReportedAfterAnEnabledOne() {
        TestDb db = new TestDb("t002_bs_sku_dt_bom_ver_check");
        db.create(new BsMtrlSkuDtTable(), new BsSkuTypeHdTable(), new BsMtrlSkuHdTable());
        // T3 is given sku_type_spcl 3, and both SKUs below use T3 with value V1.
        db.insert("bs_sku_type_hd", Map.of("org_code", "O1", "sku_type_code", "T3", "sku_type_spcl", 3));
        db.insert("bs_mtrl_sku_dt", Map.of("org_code", "O1", "mtrl_code", "P1", "sku_code", "S1", "sku_type_code", "T3", "sku_type_value", "V1"));
        db.insert("bs_mtrl_sku_dt", Map.of("org_code", "O1", "mtrl_code", "P1", "sku_code", "S2", "sku_type_code", "T3", "sku_type_value", "V1"));
        // S1 has is_valid y and S2 has is_valid n, so a check that stopped at the first enabled
        // SKU would miss S2.
        db.insert("bs_mtrl_sku_hd", Map.of("org_code", "O1", "mtrl_code", "P1", "sku_code", "S1", "is_valid", "y"));
        db.insert("bs_mtrl_sku_hd", Map.of("org_code", "O1", "mtrl_code", "P1", "sku_code", "S2", "is_valid", "n"));
        BsMtrlSkuDtBomVerCheckDataIntercept intercept = db.wire(new BsMtrlSkuDtBomVerCheckDataIntercept(), mock(ColumnMapHelper.class));

        assertThrows(BusinessException.class, () -> intercept.check(DataRowImpl.create().setString("org_code", "O1")
                .setString("prod_code", "P1").setString("sku_type_value", "V1").setLong("check_type", 512L), null));
    }
}
