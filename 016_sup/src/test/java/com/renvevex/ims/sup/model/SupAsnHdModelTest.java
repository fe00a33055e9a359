/*
 * Checks that unsubmitting an audited delivery note subtracts its line quantity from the delivered
 * quantity of the purchase order line it refers to, keeping the fraction, and clears the note's
 * audit flag. The test fills an in-memory schema with one order, one order line and one audited
 * note, answers the model's row checks from the stored rows, calls unSubmitRow, and reads both
 * results back in one query.
 */
package com.renvevex.ims.sup.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsUnapplyLogTable;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.sup.dbinit.table.SupAsnHdTable;
import com.renvevex.ims.sup.dbinit.table.SupAsnMtrlDtTable;
import com.renvevex.ims.sup.dbinit.table.SupPoHdTable;
import com.renvevex.ims.sup.dbinit.table.SupPoMtrlDtTable;
import com.renvevex.ims.system.dbinit.table.ImsLogDataTable;
import com.renvevex.ims.system.dbinit.table.ImsLogTable;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 送货单反审核: 采购明细的已送数量减去本单数量, 小数不丢
 */
class SupAsnHdModelTest {

    @Test
    void unsubmitTakesFractionalQtyOffTheOrderLine() {
        TestDb db = new TestDb("zt_sup_asn_hd");
        db.create(new SupAsnHdTable(), new SupAsnMtrlDtTable(), new SupPoHdTable(), new SupPoMtrlDtTable(), new BsUnapplyLogTable(),
                new ImsLogTable(), new ImsLogDataTable());
        // The sequence is created beside the tables so it exists when the model runs.
        db.exec("create sequence unapplylog_inc");
        db.insert("sup_po_hd", Map.of("org_code", "O1", "po_code", "P1", "po_de_stat", 2));
        // The order line already counts 2.0 as delivered, and the note line below carries 1.5, so
        // unsubmitting should leave 2.0 − 1.5 = 0.5.
        db.insert("sup_po_mtrl_dt", Map.of("org_code", "O1", "po_code", "P1", "seq", 1, "m_qty", 10, "ro_qty", new BigDecimal("2.0")));
        db.insert("sup_asn_hd", Map.of("org_code", "O1", "asn_code", "A1", "is_audit", "y", "is_res", "n", "is_rec_cfm", "n"));
        db.insert("sup_asn_mtrl_dt", Map.of("org_code", "O1", "asn_code", "A1", "seq", 1, "po_code", "P1", "po_seq", 1,
                "m_qty", new BigDecimal("1.5")));
        // the order header is read by org_code and po_code alone, as its check intercept does
        when(db.checkHelper.checkData(any(DataRow.class))).thenAnswer(inv -> {
            DataRow p = inv.getArgument(0);
            String key = Map.of("sup_asn_hd", "asn_code=:asn_code", "sup_po_hd", "po_code=:po_code").getOrDefault(p.getString("model_code"),
                    "po_code=:po_code and seq=:seq");
            // The row is read back from the stored tables with the check's own parameters, so the
            // model sees the same data it wrote.
            return db.masterDaoHelper().selectOne("select * from " + p.getString("model_code") + " where org_code=:org_code and " + key, p);
        });
        when(db.checkHelper.getUnSubmitReasonMessage(any(), any())).thenReturn("r");
        SupAsnHdModel model = db.wireModel(new SupAsnHdModel(), mock(BsService.class), mock(BsOrgPrmService.class));

        Params params = new Params();
        params.setString("reason", "r");
        // The header row passed in is read from the table, so it carries is_audit y as inserted.
        model.unSubmitRow(params, db.masterDaoHelper().selectOne("select * from sup_asn_hd", new Params()));

        // trim_scale drops trailing zeros so the quantity prints as 0.5, and since each table
        // holds one row the cross join yields one string, which also shows is_audit went from y to
        // n.
        assertEquals(List.of("0.5/n"), db.jdbc.queryForList("select trim_scale(d.ro_qty)||'/'||h.is_audit from sup_po_mtrl_dt d, sup_asn_hd h",
                Map.of(), String.class));
    }
}
