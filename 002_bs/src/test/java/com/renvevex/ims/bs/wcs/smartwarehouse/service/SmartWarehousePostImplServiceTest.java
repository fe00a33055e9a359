/*
 * Checks that a single take-out request goes to the smart-warehouse implementation for the
 * device's brand. The dispatcher reads the device row through CheckHelper and then gets the
 * implementation bean from AppBeanContext. That implementation calls the API service. The device
 * row has brand 1, and the context returns the hand-wired ZKU implementation, so the request
 * should reach the mocked ZKU API. The params should arrive there unchanged.
 */
package com.renvevex.ims.bs.wcs.smartwarehouse.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.util.BsServiceIntercept;
import com.renvevex.ims.bs.wcs.smartwarehouse.zku.service.ZkuSmartWarehousePostApiService;
import com.renvevex.ims.bs.wcs.smartwarehouse.zku.service.ZkuSmartWarehousePostImplService;
import com.renvevex.ims.bs.wcs.util.WcsSmartWarehouseLogService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.fa.web.util.CheckHelper;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 智能仓单个出库: 按设备品牌转给对应的实现, 中科优仓库发出单个出库请求
 */
class SmartWarehousePostImplServiceTest {

    @Test
    void singleTakeOutIsSentThroughTheBrandOfTheDevice() {
        CheckHelper checkHelper = mock(CheckHelper.class);
        // The device row supplies the brand, 1, and the type, 5, that the dispatcher and
        // implementation read, plus the API address and key.
        DataRow swhDev = DataRowImpl.create().setString("swh_dev_name", "SWH").setString("swhapi_url", "http://swh").setString("swhapi_key", "K")
                .setString("swh_dmd_code", "D1").setString("swh_dmd_name", "D1").setInt("swh_dmd_brand", 1).setInt("swh_dmd_type", 5);
        // Any lookup in bs_swh_dev returns this device, whatever key and check type are used.
        when(checkHelper.checkData(eq("bs_swh_dev"), any(DataRow.class), anyLong())).thenReturn(swhDev);
        ZkuSmartWarehousePostApiService api = mock(ZkuSmartWarehousePostApiService.class);
        // A successful API reply, status 1, lets the result show that the call went through the
        // chain.
        when(api.singleTakeOut(any())).thenReturn(DataRowImpl.create().setInt("result_status", 1).setString("result_msg", "ok"));
        ZkuSmartWarehousePostImplService zku = new ZkuSmartWarehousePostImplService();
        ReflectionTestUtils.setField(zku, "checkHelper", checkHelper);
        ReflectionTestUtils.setField(zku, "messageHelper", mock(MessageHelper.class));
        ReflectionTestUtils.setField(zku, "bsServiceIntercept", mock(BsServiceIntercept.class));
        ReflectionTestUtils.setField(zku, "wcsSmartWarehouseLogService", mock(WcsSmartWarehouseLogService.class));
        ReflectionTestUtils.setField(zku, "zkuSmartWarehousePostApiService", api);
        AppBeanContext appBeanContext = mock(AppBeanContext.class);
        // When the dispatcher asks the context for the ZKU implementation bean, it gets this
        // instance and its mocked API.
        when(appBeanContext.getBean(ZkuSmartWarehousePostImplService.class)).thenReturn(zku);
        SmartWarehousePostImplService service = new SmartWarehousePostImplService();
        // Both layers get the same CheckHelper, so each reads the same device row.
        ReflectionTestUtils.setField(service, "checkHelper", checkHelper);
        ReflectionTestUtils.setField(service, "messageHelper", mock(MessageHelper.class));
        ReflectionTestUtils.setField(service, "appBeanContext", appBeanContext);

        DataRow params = DataRowImpl.create().setString("org_code", "O1").setString("swh_dev_code", "SWH1").setString("lpn", "P1")
                .setString("user_code", "u1");
        DataRow result = service.singleTakeOut(params);

        assertEquals(1, result.getInt("result_status"));
        // The API must receive the very params object given to the dispatcher.
        verify(api).singleTakeOut(params);
    }
}
