/*
 * Checks that a disassembly save spread over two stock rows completes the document. Order MD1 for
 * product P300 wants 6 with 6 open, and in the same store LPN Q1 holds 2 and Q2 holds 4. Saving 6
 * must leave 0 open and 6 done, set disassy_stat to 3 and doc_is_comp to "y", and write one
 * produced-LPN record per stock row.
 */
package com.renvevex.ims.common.service.mas.disassymanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsLpnStockTable;
import com.renvevex.ims.bs.dbinit.table.BsMtrlTranTable;
import com.renvevex.ims.bs.dbinit.table.BsQueueTable;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.UserDto;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.util.RequestHelper;
import com.renvevex.ims.mas.dbinit.table.MasDisassyProdLpnTable;
import com.renvevex.ims.mas.dbinit.table.MasDisassyTable;
import com.renvevex.ims.system.dbinit.table.ImsLogDataTable;
import com.renvevex.ims.system.dbinit.table.ImsLogTable;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * 物料拆解保存: 拆解数量用到多笔库存时, 每笔都在上一笔更新后的拆解单上累计, 拆解单完成
 */
class MasDisassyByMtrlServiceTest {

    @Test
    void disassyQtyOverTwoStockRowsCompletesTheDocument() {
        TestDb db = new TestDb("t010_mas_disassy_by_mtrl");
        db.create(new MasDisassyTable(), new MasDisassyProdLpnTable(), new BsLpnStockTable(), new BsQueueTable(), new BsMtrlTranTable(),
                new ImsLogTable(), new ImsLogDataTable());
        db.exec("create sequence queue_inc", "create sequence tran_inc", "create sequence bslog_inc");
        db.insert("mas_disassy", Map.of("org_code", "001", "disassy_code", "MD1", "store_code", "STG", "prod_code", "P300",
                "disassy_qty", 6, "uncmp_qty", 6, "cmp_qty", 0, "disassy_stat", 1, "disassy_audit_stat", 2));
        db.insert("bs_lpn_stock", Map.of("org_code", "001", "lpn_id", "Q1", "mtrl_code", "P300", "store_code", "STG", "lpn_qty", 2, "loc_stat", 1));
        db.insert("bs_lpn_stock", Map.of("org_code", "001", "lpn_id", "Q2", "mtrl_code", "P300", "store_code", "STG", "lpn_qty", 4, "loc_stat", 1));
        String disassySql = "select * from mas_disassy where org_code = '001' and disassy_code = 'MD1'";
        // Both checkData overloads re-read MD1 from the database on every call, so the second
        // stock row works on the row the first one updated. After Q1 the order has 2 done and 4
        // open; after Q2 it has 6 done and 0 open. Adding Q2's 4 onto the original row instead
        // would stop at 4 done.
        when(db.checkHelper.checkData(eq("mas_disassy"), any(DataRow.class), anyLong()))
                .thenAnswer(inv -> db.masterDaoHelper().selectOne(disassySql, DataRowImpl.create()));
        when(db.checkHelper.checkData(any(DataRow.class))).thenAnswer(inv -> db.masterDaoHelper().selectOne(disassySql, DataRowImpl.create()));
        BsService bsService = mock(BsService.class);
        // A fixed transaction code is enough, since no assertion looks at it.
        when(bsService.createCode(any(DataRow.class))).thenReturn("TRX1");
        RequestHelper requestHelper = mock(RequestHelper.class);
        UserDto user = mock(UserDto.class);
        when(user.getUserCode()).thenReturn("test");
        when(requestHelper.getUser()).thenReturn(user);
        UuidHelper uuidHelper = mock(UuidHelper.class);
        // Random 20-character values keep every id generated during the save distinct.
        when(uuidHelper.next()).thenAnswer(inv -> UUID.randomUUID().toString().substring(0, 20));
        MasDisassyByMtrlService service = db.wire(new MasDisassyByMtrlService(), bsService, requestHelper, uuidHelper);

        // disassy_qty 6 equals the combined stock of both rows, so the whole order is used up.
        DataRow params = DataRowImpl.create().setString("org_code", "001").setString("disassy_code", "MD1").setInt("disassy_qty", 6)
                .setInt("mg_type", 2);
        // Ordered by lpn_id, so the list holds Q1 (2) before Q2 (4).
        params.setObject("lpn_stock_List", db.masterDaoHelper().select("select * from bs_lpn_stock order by lpn_id", DataRowImpl.create()));
        params.setObject("disassy_row", db.masterDaoHelper().selectOne(disassySql, DataRowImpl.create()));
        service.savaData(params);

        DataRow disassy = db.masterDaoHelper().selectOne(disassySql, DataRowImpl.create());
        // signum tests for zero whatever scale the numeric column comes back with.
        assertEquals(0, disassy.getNumeric("uncmp_qty").signum());
        assertEquals(6, disassy.getNumeric("cmp_qty").intValue());
        assertEquals(3, disassy.getInt("disassy_stat"));
        assertEquals("y", params.getString("doc_is_comp"));
        // Two produced-LPN records are expected, one per stock row used.
        assertEquals(2L, db.jdbc.getJdbcTemplate().queryForObject("select count(*) from mas_disassy_prod_lpn", Long.class));
    }
}
