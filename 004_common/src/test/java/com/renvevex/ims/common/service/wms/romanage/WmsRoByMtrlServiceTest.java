/*
 * Runs the material-row selection step of receiving by material and checks that the collect type
 * from the receipt-type parameter service ends up in the params as ro0003. A real
 * WmsStrategyService sits between the service and a mocked parameter service, so the value passes
 * through the strategy code. The row table comes from a mocked by-LPN service.
 */
package com.renvevex.ims.common.service.wms.romanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.CheckHelper;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 按物料收货：选择物料行时取收货类型参数 ro0003，扫描物料的页面按它决定是否先扫 RMA 单号。
 */
class WmsRoByMtrlServiceTest {

    @Test
    void selectingTheMaterialRowStoresTheCollectType() {
        WmsRoTypePrmService prmService = mock(WmsRoTypePrmService.class);
        // Every string parameter resolves to "0" and every int parameter to 1, whatever org, type
        // or key is asked for. The test therefore proves only that the string value is carried
        // through to the params.
        when(prmService.getString(anyString(), anyString(), anyString(), anyBoolean())).thenReturn("0");
        when(prmService.getInt(anyString(), anyString(), anyString(), anyBoolean())).thenReturn(1);
        // The strategy service is real rather than mocked, so its own parameter lookup is
        // exercised on the way to the mocked prmService.
        WmsStrategyService strategyService = new WmsStrategyService();
        ReflectionTestUtils.setField(strategyService, "wmsRoTypePrmService", prmService);
        DataTable rows = new DataTable();
        rows.add((DataRowImpl) DataRowImpl.create().setString("mtrl_code", "M1"));
        WmsRoByLpnService byLpnService = mock(WmsRoByLpnService.class);
        when(byLpnService.getWmsRoMtrlDtTable(any())).thenReturn(rows);
        WmsRoByMtrlService service = new WmsRoByMtrlService();
        ReflectionTestUtils.setField(service, "wmsStrategyService", strategyService);
        ReflectionTestUtils.setField(service, "wmsRoByLpnService", byLpnService);
        ReflectionTestUtils.setField(service, "checkHelper", mock(CheckHelper.class));

        DataRow params = DataRowImpl.create();
        params.setString("org_code", "O1");
        params.setString("ro_code", "RO1");
        params.setString("ro_type_code", "RT1");
        params.setObject("wms_ro_hd", DataRowImpl.create().setString("ro_type_code", "RT1"));
        // The same table object is returned by the mock and placed on the params, so either source
        // yields the M1 row.
        params.setObject("wms_ro_mtrl_dt_table", rows);
        service.checkStepSelectMtrlTable(params);
        assertEquals("0", params.getString("ro0003"));
    }
}
