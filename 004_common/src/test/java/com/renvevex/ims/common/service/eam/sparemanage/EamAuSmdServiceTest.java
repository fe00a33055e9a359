/*
 * Calls EamAuSmdService.insertBsSpareNidStock twice by reflection for the same org, part, store
 * and quality status, then reads bs_spare_nid_stock. One stock row must hold the sum, so the first
 * call has to insert and the second has to find and add to that row.
 */
package com.renvevex.ims.common.service.eam.sparemanage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.bs.dbinit.table.BsSpareNidStockTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.math.BigDecimal;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 备件入库(非序号管理): 批次库存按质量状态查找并累加, 没有时新增同一状态的库存行
 */
class EamAuSmdServiceTest {

    private static TestDb db;

    @BeforeAll
    static void createTables() {
        db = new TestDb("zt_common_eam_au_smd");
        db.create(new BsSpareNidStockTable());
    }

    /**
     * Builds a stock-entry row for part SMD-NOQC in store S1 with no storage location; only
     * quality status and quantity vary between calls.
     */
    private static DataRow lpn(int qltyStat, int qty) {
        DataRow lpn = DataRowImpl.create();
        lpn.setString("org_code", "O1");
        lpn.setString("smd_code", "SMD-NOQC");
        lpn.setString("store_code", "S1");
        lpn.setObject("storeloc_code", null);
        lpn.setInt("qlty_stat", qltyStat);
        lpn.setNumeric("qty", BigDecimal.valueOf(qty));
        return lpn;
    }

    /** 未启用质检 (qlty_stat 1) 的入库为正常库存, 再次入库累加到同一行 */
    @Test
    void entryWithoutQcIsNormalStockAndAddsUp() {
        UuidHelper uuidHelper = Mockito.mock(UuidHelper.class);
        // Each call to next returns a new 20-character hex id cut from a random UUID with its
        // dashes removed, so inserted rows never share an id.
        Mockito.when(uuidHelper.next()).thenAnswer(inv -> UUID.randomUUID().toString().replace("-", "").substring(0, 20));
        EamAuSmdService service = db.wire(new EamAuSmdService(), uuidHelper);

        ReflectionTestUtils.invokeMethod(service, "insertBsSpareNidStock", lpn(1, 3));
        ReflectionTestUtils.invokeMethod(service, "insertBsSpareNidStock", lpn(1, 2));

        DataTable stock = db.masterDaoHelper().select(
                "select spare_stat, spare_qty from bs_spare_nid_stock where smd_code = 'SMD-NOQC'", DataRowImpl.create());
        assertEquals(1, stock.size());
        assertEquals(0, stock.get(0).getInt("spare_stat"));
        // 3 + 2 gives 5. compareTo is used so that a stored scale such as 5.000000 still counts as
        // equal.
        assertEquals(0, BigDecimal.valueOf(5).compareTo(stock.get(0).getNumeric("spare_qty")));
    }
}
