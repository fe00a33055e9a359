/*
 * Builds one outsourcing order WO1 with quantity 10 and two ship lines of 4 and 6, then runs the
 * model's base select SQL and checks the supplier summary. The summary must hold a single row. Its
 * outsourced total must be 10, not the 20 that counting the header once per ship line would give,
 * and its shipped total must be 4 + 6 = 10.
 */
package com.renvevex.ims.mas.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.bs.dbinit.table.BsMoTable;
import com.renvevex.ims.bs.dbinit.table.BsMtrlTable;
import com.renvevex.ims.bs.dbinit.table.BsSupTable;
import com.renvevex.ims.bs.dbinit.table.BsWpTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.SqlParserUtils;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.dao.util.BaseSelectSqlEventObject;
import com.renvevex.ims.mas.dbinit.table.MasWpOutDtTable;
import com.renvevex.ims.mas.dbinit.table.MasWpOutTable;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 委外供应商汇总: 一张委外单有两笔发货明细时, 委外数量只计一次
 */
class MasWpOutSupQueryModelTest {

    @Test
    void outQtyOfAnOrderWithTwoShipLinesIsCountedOnce() {
        TestDb db = new TestDb("t010_mas_wp_out_sup_query");
        db.create(new MasWpOutTable(), new MasWpOutDtTable(), new BsSupTable(), new BsMoTable(), new BsMtrlTable(), new BsWpTable());
        // Master rows exist for S1, MO1, P1 and WP1, so every code on WO1 has a matching master
        // row.
        db.insert("bs_sup", Map.of("sup_code", "S1"));
        db.insert("bs_mo", Map.of("org_code", "001", "mo_code", "MO1", "prod_code", "P1"));
        db.insert("bs_mtrl", Map.of("org_code", "001", "mtrl_code", "P1"));
        db.insert("bs_wp", Map.of("org_code", "001", "wp_code", "WP1"));
        // Only out_status 2 is used; orders in other statuses are not covered.
        db.insert("mas_wp_out", Map.of("org_code", "001", "wp_out_code", "WO1", "sup_code", "S1", "mo_code", "MO1", "wp_code", "WP1",
                "out_status", 2, "wp_out_qty", 10));
        db.insert("mas_wp_out_dt", Map.of("org_code", "001", "wp_out_code", "WO1", "wp_out_dt_id", "D1", "lb_code", "L1", "out_dt_qty", 4));
        db.insert("mas_wp_out_dt", Map.of("org_code", "001", "wp_out_code", "WO1", "wp_out_dt_id", "D2", "lb_code", "L2", "out_dt_qty", 6));
        MasWpOutSupQueryModel model = db.wireModel(new MasWpOutSupQueryModel());

        DataRow params = DataRowImpl.create();
        // The same empty params object is used both to expand the SQL and to run it.
        String sql = SqlParserUtils.getEmSql(model.getBaseSelectSql(new BaseSelectSqlEventObject(new SelectParams(), null, params)), params);
        DataTable rows = db.masterDaoHelper().select(sql, params);

        assertEquals(1, rows.size());
        // 10, counted once despite the two ship lines.
        assertEquals(10, rows.get(0).getNumeric("t_wp_out_qty").intValue());
        // Ship total 4 + 6 = 10.
        assertEquals(10, rows.get(0).getNumeric("t_ship_qty").intValue());
    }
}
