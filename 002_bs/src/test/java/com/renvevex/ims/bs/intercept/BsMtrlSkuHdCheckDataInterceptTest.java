/*
 * Confirms that the SKU special-type check with flag 512 reports a missing SKU as a
 * BusinessException instead of an index-out-of-bounds error.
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

import org.junit.jupiter.api.Test;

/**
 * SKU 特殊类型检查 (512、8192): 料号没有该 SKU 时给出业务提示, 不抛下标越界
 */
class BsMtrlSkuHdCheckDataInterceptTest {

    @Test
    void missingSkuIsReportedAsBusinessError() {
        TestDb db = new TestDb("t002_bs_mtrl_sku_hd_check");
        db.create(new BsMtrlSkuHdTable(), new BsMtrlSkuDtTable(), new BsSkuTypeHdTable());
        // All three tables are created empty, so material M1 has no SKU S1 and every lookup
        // returns no rows.
        BsMtrlSkuHdCheckDataIntercept intercept = db.wire(new BsMtrlSkuHdCheckDataIntercept(), mock(ColumnMapHelper.class));

        // A check on the absent SKU; the exception type is the only thing asserted.
        assertThrows(BusinessException.class, () -> intercept.check(DataRowImpl.create().setString("org_code", "O1")
                .setString("mtrl_code", "M1").setString("sku_code", "S1").setLong("check_type", 512L), null));
    }
}
