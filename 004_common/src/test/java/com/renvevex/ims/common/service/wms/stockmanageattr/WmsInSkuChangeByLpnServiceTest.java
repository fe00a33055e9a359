/*
 * Sets up one bs_lpn_stock row, 5 of M1 in BOX1 in SKU S1 with qlty_stat 1, and asks checkLpn to
 * accept BOX1 for a change to SKU S2, expecting a refusal. The QR-code service resolves any scan
 * to BOX1, and the registration lookup reports BOX1 as type 2 in O1. The material-power lookup
 * returns an empty table, and checkParamsAndGetValue just reads the named key from the params.
 */
package com.renvevex.ims.common.service.wms.stockmanageattr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.util.RequestHelper;

import org.junit.jupiter.api.Test;

/**
 * 按箱变更 SKU: 扫箱校验与箱内明细用同一质量状态条件, 箱内只有质量未知 (qlty_stat 1) 的库存时不能通过校验
 */
class WmsInSkuChangeByLpnServiceTest {

    @Test
    void boxHoldingOnlyUnknownQualityStockIsRejected() {
        TestDb db = new TestDb("zt_h_wms_in_sku_change_lpn");
        db.exec("create table bs_lpn_stock (org_code varchar(20), mtrl_code varchar(60), lpn varchar(60), lpn_type int, loc_stat int,"
                        + " lpn_qty numeric, qlty_stat int, lpn_lock_type int, sku_code varchar(60))",
                "insert into bs_lpn_stock values ('O1', 'M1', 'BOX1', 2, 1, 5, 1, 0, 'S1')");
        // The answer returns the params row's value for the requested key, so required-parameter
        // reads see what the test set.
        when(db.checkHelper.checkParamsAndGetValue(any(DataRow.class), anyString(), anyLong(), eq(String.class)))
                .thenAnswer(inv -> ((DataRow) inv.getArgument(0)).getString(inv.getArgument(1)));
        BsIdQrcodeService qrcodeService = mock(BsIdQrcodeService.class);
        when(qrcodeService.getLpn(any())).thenReturn("BOX1");
        when(db.checkHelper.checkData(eq("bs_lpn_reg"), any(DataRow.class), anyLong()))
                .thenReturn(DataRowImpl.create().setString("org_code", "O1").setInt("lpn_type", 2));
        BsService bsService = mock(BsService.class);
        when(bsService.bsGetMtrlUserPower(any())).thenReturn(new DataTable());
        // RETURNS_DEEP_STUBS makes chained calls on RequestHelper return mocks instead of null, so
        // the service can call through it without a NullPointerException.
        WmsInSkuChangeByLpnService service = db.wire(new WmsInSkuChangeByLpnService(), qrcodeService, bsService,
                mock(RequestHelper.class, RETURNS_DEEP_STUBS));

        DataRow params = DataRowImpl.create().setString("org_code", "O1").setString("mtrl_code", "M1")
                .setString("after_change_sku_code", "S2").setString("lpn", "BOX1");
        // The box's only stock has quality status 1, so nothing in it qualifies and the scan check
        // must throw wms.msg.0854.
        BusinessException e = assertThrows(BusinessException.class, () -> service.checkLpn(params, DataRowImpl.create()));
        assertEquals("wms.msg.0854", e.getMessage());
    }
}
