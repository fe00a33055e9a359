/*
 * Drives QcEamHdModel.auCheckRqc with a mocked DAO and CheckHelper for one stock row holding 10
 * and two result rows of 3 and 7. The checks show the stock is split once: a new
 * bs_spare_nid_stock row of 3 is inserted with spare_stat 6, and the original row is updated to
 * spare_stat 0 with 7.
 */
package com.renvevex.ims.qc.model;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.startsWith;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 库别管理备件 (smd_mg_type 1) 的 RQC 审核: 库存 10, 两笔明细 3 不合格、7 合格, 只拆一次库存, 原库存行留下合格的 7
 */
class QcEamHdModelTest {

    private static DataRow row(Object... kv) {
        DataRow row = DataRowImpl.create();
        for (int i = 0; i < kv.length; i += 2) {
            row.setObject((String) kv[i], kv[i + 1]);
        }
        return row;
    }

    private static DataTable table(DataRow... rows) {
        DataTable table = new DataTable();
        for (DataRow r : rows) {
            table.add(r);
        }
        return table;
    }

    @Test
    void partPassedStockIsSplitOnceAndKeepsThePassedQuantity() {
        QcEamHdModel model = new QcEamHdModel();
        MasterDaoHelper dao = mock(MasterDaoHelper.class);
        CheckHelper checkHelper = mock(CheckHelper.class);
        ReflectionTestUtils.setField(model, "masterDaoHelper", dao);
        ReflectionTestUtils.setField(model, "checkHelper", checkHelper);
        ReflectionTestUtils.setField(model, "uuidHelper", mock(UuidHelper.class));
        // Any lookup flag is accepted, and only smd_mg_type is supplied for the spare part.
        when(checkHelper.checkData(eq("bs_spare_md"), any(DataRow.class), anyLong())).thenReturn(row("smd_mg_type", 1));
        // Both result rows share ref_code S1, so they refer to the same stock; eam_rs 1 and 2 tell
        // the two results apart.
        when(dao.select(startsWith("select ref_code"), any(DataRow.class))).thenReturn(table(
                row("ref_code", "S1", "eam_rs", 1), row("ref_code", "S1", "eam_rs", 2)));
        // thenAnswer builds a new table on every call, so rows the model changes in one call do
        // not carry into the next.
        when(dao.select(startsWith("select eam_rs"), any(DataRow.class))).thenAnswer(inv -> table(
                row("eam_rs", 1, "spare_qty", BigDecimal.valueOf(3)), row("eam_rs", 2, "spare_qty", BigDecimal.valueOf(7))));
        // The stock row starts at spare_stat 4 with 10 on hand and is rebuilt on each call for the
        // same reason.
        when(dao.selectOne(startsWith("select nid_stock_id"), any(DataRow.class))).thenAnswer(inv -> row(
                "nid_stock_id", "N1", "spare_stat", 4, "spare_qty", BigDecimal.TEN, "org_code", "001", "smd_code", "M1"));

        DataRow header = row("org_code", "001", "eam_model_type", 3, "eam_model_code", "M1", "sd_trx_code", "N1");
        model.auCheckRqc(row("org_code", "001", "cl_code", "CL1"), header);

        // times(1) rules out one split per result row: the 3 with eam_rs 1 are split off with
        // status 6.
        verify(dao, times(1)).insertTable(eq("bs_spare_nid_stock"),
                argThat((DataRow r) -> r.getInt("spare_stat") == 6 && r.getInt("spare_qty") == 3));
        // The update must set status 0 and must itself carry spare_qty 7 (10 minus the 3 split
        // off), which exists confirms.
        verify(dao, times(1)).updateTable(eq("bs_spare_nid_stock"),
                argThat((DataRow r) -> r.getInt("spare_stat") == 0 && r.exists("spare_qty") && r.getInt("spare_qty") == 7));
    }
}
