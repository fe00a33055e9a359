/*
 * Checks that the option list built for a non-IMS work order group keeps the demand quantity of a
 * row whose material has sku turned off while the row still carries a sku code. The strategy
 * service is mocked to say point-material demand applies, and the private screenMnMtrlDataTable is
 * invoked by reflection with one demand row. The opts_list it writes into result must then carry a
 * quantity of ten.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 非IMS工单细料工单组: 未启用 sku 的物料需求行带 sku 时, 选项列表仍给出需求数
 */
class WmsNotImsMoCountServiceTest {

    @Test
    @SuppressWarnings("unchecked")
    void pointMaterialOptionsKeepDemandOfRowsWhoseSkuIsCleared() {
        WmsStrategyService strategy = mock(WmsStrategyService.class);
        // Returning true for any row sends the method down the point-material path.
        when(strategy.isPointMtrlNeed(any(DataRow.class))).thenReturn(true);
        WmsNotImsMoCountService service = new WmsNotImsMoCountService();
        ReflectionTestUtils.setField(service, "wmsStrategyService", strategy);
        DataTable mnTable = new DataTable();
        // is_use_sku is n while sku_code is S1, which is the mismatch under test; mn_qty of 10 is
        // the demand that must reach the option.
        mnTable.add(DataRowImpl.create().setString("mn_code", "MO1").setString("main_code", "M1").setString("mtrl_code", "A")
                .setString("sku_code", "S1").setString("lotno", "L1").setString("is_use_sku", "n").setNumeric("mn_qty", BigDecimal.TEN));
        DataRow params = DataRowImpl.create().setString("mo_grp", "G1").setString("mtrl_code", "A");
        DataRow result = DataRowImpl.create();

        // invokeMethod reaches the private method; result is the output row that the method fills
        // with opts_list.
        ReflectionTestUtils.invokeMethod(service, "screenMnMtrlDataTable", params, mnTable, result);

        List<DataRow> opts = result.getObject("opts_list", List.class);
        // compareTo rather than equals, so that a scale difference such as 10 against 10.00 does
        // not fail the check.
        assertEquals(0, BigDecimal.TEN.compareTo(opts.get(0).getNumeric("mn_qty")));
    }
}
