/*
 * Tests that MesMtrlBorrowService.insertBsQueue writes one bs_queue row per component of a complex
 * material, numbering trx_seq from 1. A throwaway database gets the queue table, the sequence
 * queue_inc, and complex material CB1 with components A1 and B1. Org parameter bsp064 is stubbed
 * to 1, code creation always returns TRX1, and the current user is "test".
 */
package com.renvevex.ims.common.service.mes.borrowmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsQueueTable;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.UserDto;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * MES物料借用: 新LPN为复合物料时, 每个子物料一笔队列, 交易序号依次递增
 */
class MesMtrlBorrowServiceTest {

    @Test
    void complexMaterialQueueRowsGetSuccessiveTrxSeq() {
        // Each run works in its own named database, so bs_queue starts empty and the query below
        // sees only this call's rows.
        TestDb db = new TestDb("zt_x_mes_mtrl_borrow");
        db.create(new BsQueueTable());
        db.exec("create sequence queue_inc",
                "create table bs_complex_mtrl (org_code varchar(20), complex_mtrl_code varchar(40), mtrl_code varchar(40))",
                "insert into bs_complex_mtrl values ('O1', 'CB1', 'A1'), ('O1', 'CB1', 'B1')");
        BsOrgPrmService bsOrgPrmService = mock(BsOrgPrmService.class);
        when(bsOrgPrmService.getInt("O1", "bsp064", true)).thenReturn(1);
        BsService bsService = mock(BsService.class);
        when(bsService.createCode(any(DataRow.class))).thenReturn("TRX1");
        RequestHelper requestHelper = mock(RequestHelper.class);
        UserDto user = mock(UserDto.class);
        when(user.getUserCode()).thenReturn("test");
        when(requestHelper.getUser()).thenReturn(user);
        // wire hands the mocks and the database to the service in place of its injected
        // collaborators.
        MesMtrlBorrowService service = db.wire(new MesMtrlBorrowService(), bsOrgPrmService, bsService, requestHelper);
        // The new LPN L2 carries CB1, with empty lot number and SKU.
        DataRow newLpn = DataRowImpl.create().setString("lpn_id", "L2").setString("lpn", "LPN2").setString("mtrl_code", "CB1")
                .setString("store_code", "S1").setString("erp_lotno", "").setString("sku_code", "");

        // The method is private, so it is invoked by reflection with the org and the new LPN.
        ReflectionTestUtils.invokeMethod(service, "insertBsQueue", "O1", newLpn);

        // Expected: two rows under TRX1, one per component of CB1, numbered 1 and 2.
        List<Integer> seqs = db.jdbc.getJdbcTemplate().queryForList("select trx_seq from bs_queue where trx_code = 'TRX1' order by trx_seq", Integer.class);
        assertEquals(Arrays.asList(1, 2), seqs);
    }
}
