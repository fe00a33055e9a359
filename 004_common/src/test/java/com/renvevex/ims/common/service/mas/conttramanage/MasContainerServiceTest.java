/*
 * Checks that a scrap count for containers of unknown model is capped by the container quantity of
 * the chosen stock row. The CheckHelper mock throws on the quantity check and records the maximum
 * that was passed in. This stops the save right at that check and exposes the cap. The row holds
 * stock 3, a line quantity of 10 and 8 not yet counted, so the cap must be 3.
 */
package com.renvevex.ims.common.service.mas.conttramanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 容器报废盘点(不知型号): 实盘数量不能超过所选库存行的容器数量
 */
class MasContainerServiceTest {

    @Test
    void countedQuantityIsCappedByTheStockRowContainerQuantity() {
        CheckHelper checkHelper = mock(CheckHelper.class);
        MasContainerService service = new MasContainerService();
        ReflectionTestUtils.setField(service, "checkHelper", checkHelper);
        DataTable contList = new DataTable();
        // 库存3个, 盘点单行10个, 未盘8个
        contList.add(DataRowImpl.create().setNumeric("cont_qty", BigDecimal.valueOf(3))
                .setNumeric("qty", BigDecimal.TEN).setNumeric("uncmp_qty", BigDecimal.valueOf(8)));
        // A count of 5 is larger than the stock of 3 but smaller than both 8 and 10.
        DataRow params = DataRowImpl.create().setNumeric("qty", BigDecimal.valueOf(5));
        params.setObject("cont_list", contList);
        ArgumentCaptor<BigDecimal> max = ArgumentCaptor.forClass(BigDecimal.class);
        // The stub matches only the qty check with check type 2048; it records the fifth argument
        // as the maximum, then throws so that nothing after the check runs.
        doThrow(new IllegalStateException()).when(checkHelper)
                .checkNumberDataRow(eq(params), eq("qty"), eq(2048L), any(BigDecimal.class), max.capture());

        assertThrows(IllegalStateException.class, () -> service.saveContScrapAuIdNotData(params));

        // compareTo ignores scale, so 3 and 3.00 both pass, and the cap must be cont_qty, not qty
        // or uncmp_qty.
        assertEquals(0, BigDecimal.valueOf(3).compareTo(max.getValue()));
    }
}
