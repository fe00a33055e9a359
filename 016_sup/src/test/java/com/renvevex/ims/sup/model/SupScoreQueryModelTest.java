/*
 * Checks that the supplier score query counts an order line once when two delivery-note lines
 * deliver against it. The test builds the model's base SQL for organisation O1, expands it with
 * SqlParserUtils in two steps using the same parameters, runs it on the test database, and checks
 * the single result row.
 */
package com.renvevex.ims.sup.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.bs.dbinit.table.BsMtrlTable;
import com.renvevex.ims.bs.dbinit.table.BsSupTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.SqlParserUtils;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.dao.util.BaseSelectSqlEventObject;
import com.renvevex.ims.sup.dbinit.table.SupAsnHdTable;
import com.renvevex.ims.sup.dbinit.table.SupAsnMtrlDtTable;
import com.renvevex.ims.sup.dbinit.table.SupPoHdTable;
import com.renvevex.ims.sup.dbinit.table.SupPoMtrlDtTable;
import com.renvevex.ims.system.dbinit.table.ImsOrgTable;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 供应商评分: 一笔采购明细分两张送货单交货时, 订购数量只计一次
 */
class SupScoreQueryModelTest {

    @Test
    void orderLineDeliveredByTwoAsnLinesIsCountedOnce() {
        TestDb db = new TestDb("zt_sup_score_query");
        db.create(new SupPoHdTable(), new SupPoMtrlDtTable(), new SupAsnHdTable(), new SupAsnMtrlDtTable(), new BsMtrlTable(),
                new BsSupTable(), new ImsOrgTable());
        db.insert("sup_po_hd", Map.of("org_code", "O1", "po_code", "P1", "sup_code", "S1"));
        // The order line orders 10, and each of the two notes below delivers 5 against po_seq 1,
        // so a plain join of the two would count 20 ordered and two orders.
        db.insert("sup_po_mtrl_dt", Map.of("org_code", "O1", "po_code", "P1", "seq", 1, "mtrl_code", "M1", "m_qty", 10));
        for (String asn : List.of("A1", "A2")) {
            db.insert("sup_asn_hd", Map.of("org_code", "O1", "asn_code", asn, "sup_code", "S1"));
            db.insert("sup_asn_mtrl_dt", Map.of("org_code", "O1", "asn_code", asn, "seq", 1, "po_code", "P1", "po_seq", 1,
                    "mtrl_code", "M1", "m_qty", 5));
        }
        SupScoreQueryModel model = db.wireModel(new SupScoreQueryModel());

        DataRow params = DataRowImpl.create();
        // This list limits the query to organisation O1.
        params.setObject("org_power_list", List.of("O1"));
        // getEmSql and then getSql resolve the base SQL against the same parameters before it can
        // be run.
        String sql = SqlParserUtils.getSql(SqlParserUtils.getEmSql(model.getBaseSelectSql(new BaseSelectSqlEventObject(new SelectParams(), null, params)), params), params);
        DataTable rows = db.masterDaoHelper().select(sql, params);

        assertEquals(1, rows.size());
        // Ordered quantity 10 and order count 1 show the line was counted once, not once per note
        // line.
        assertEquals(10, rows.get(0).getNumeric("sup_po_m_qty").intValue());
        assertEquals(1, rows.get(0).getInt("sup_po_count"));
        // 100 is consistent with 5 + 5 = 10 delivered out of 10 ordered, expressed as a
        // percentage.
        assertEquals(100, rows.get(0).getNumeric("sup_reach_rate").intValue());
    }
}
