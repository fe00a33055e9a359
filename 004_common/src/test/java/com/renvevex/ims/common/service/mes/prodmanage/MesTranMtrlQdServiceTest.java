/*
 * Checks that marking a later cached label as used up writes is_useup = y to the bs_lpn_stock
 * table. The test creates the real stock table, inserts one unused label, and stubs the check
 * helper to return a copy of that row. It wires the service with mocked base and request helpers
 * and reads the column back through JDBC after the call.
 */
package com.renvevex.ims.common.service.mes.prodmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.bs.dbinit.table.BsLpnStockTable;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.UserDto;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 按条码产线调拨: 缓存中后续条码投完即用, 库存标记为已用完
 */
class MesTranMtrlQdServiceTest {

    @Test
    void laterCachedLabelIsMarkedUsedUp() {
        TestDb db = new TestDb("zt_g_mes_tran_qd");
        db.create(new BsLpnStockTable());
        // Label L1 (id ID1) of material M1 in O1 starts as not used up.
        db.insert("bs_lpn_stock", Map.of("org_code", "O1", "lpn_id", "ID1", "lpn", "L1", "mtrl_code", "M1", "is_useup", "n"));
        DataRow stock = DataRowImpl.create();
        stock.setString("org_code", "O1");
        stock.setString("lpn_id", "ID1");
        stock.setString("lpn", "L1");
        stock.setString("mtrl_code", "M1");
        stock.setString("is_useup", "n");
        // Only bs_lpn_stock lookups with 5 as the third argument return this copy. The service
        // therefore finds ID1 with is_useup n.
        Mockito.when(db.checkHelper.checkData(ArgumentMatchers.eq("bs_lpn_stock"), ArgumentMatchers.any(DataRow.class), ArgumentMatchers.eq(5L)))
                .thenReturn(stock);
        RequestHelper requestHelper = Mockito.mock(RequestHelper.class);
        UserDto user = Mockito.mock(UserDto.class);
        // The request helper returns a mocked user, so any code that asks for the current user
        // gets a non-null object.
        Mockito.when(requestHelper.getUser()).thenReturn(user);
        MesTranMtrlQdService service = db.wire(new MesTranMtrlQdService(), Mockito.mock(BsService.class), requestHelper);

        // Called reflectively with the label id and order MO1.
        ReflectionTestUtils.invokeMethod(service, "updateBsLpnStockToUseup", "ID1", "MO1");
        // The value is read straight from the table, so the update must have been written to the
        // database, not just set on the in-memory row.
        assertEquals("y", db.jdbc.getJdbcTemplate().queryForObject("select is_useup from bs_lpn_stock where lpn_id = 'ID1'", String.class));
    }
}
