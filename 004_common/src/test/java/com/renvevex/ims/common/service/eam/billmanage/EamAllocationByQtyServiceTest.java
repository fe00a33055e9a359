/*
 * Checks that insertBsSpareNidStock, invoked by reflection, rechecks stock on save. The mocked
 * checkData reports current stock of 3 for lot N1, while the page-side stock table still shows 5
 * and the requested qty is 5. The call must throw BusinessException with eam.msg.0212.
 */
package com.renvevex.ims.common.service.eam.billmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 备件按数量调拨: 保存时重新读取的批次库存少于确认数量, 不能过账
 */
class EamAllocationByQtyServiceTest {

    /** 页面上的库存行是 5, 保存时库存已只剩 3: 拒绝调拨 5 */
    @Test
    void qtyAboveCurrentStockIsRefused() {
        TestDb db = new TestDb("zt_common_eam_alloc_qty");
        // Every checkData call returns this row, so the recheck sees spare_qty 3 for N1 whatever
        // the query arguments are.
        Mockito.when(db.checkHelper.checkData(any(DataRow.class)))
                .thenReturn(DataRowImpl.create().setString("nid_stock_id", "N1").setNumeric("spare_qty", BigDecimal.valueOf(3)));
        EamAllocationByQtyService service = db.wire(new EamAllocationByQtyService());
        DataTable stock = new DataTable();
        stock.add(DataRowImpl.create().setString("nid_stock_id", "N1").setNumeric("spare_qty", BigDecimal.valueOf(5)));
        DataRow params = DataRowImpl.create();
        params.setNumeric("qty", BigDecimal.valueOf(5));
        // The page stock table goes into params under the service's own SPARE_NID_STOCK_TABLE key,
        // and its 5 is the stale value.
        params.setObject(EamAllocationByQtyService.SPARE_NID_STOCK_TABLE, stock);

        BusinessException e = assertThrows(BusinessException.class,
                () -> ReflectionTestUtils.invokeMethod(service, "insertBsSpareNidStock", DataRowImpl.create(), params));
        assertEquals("eam.msg.0212", e.getMessage());
    }
}
