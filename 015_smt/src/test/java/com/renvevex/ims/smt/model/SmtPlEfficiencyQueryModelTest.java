/*
 * Builds the tables in a TestDb and seeds the same phase, order and order program under two orgs,
 * but one board record under O1 only. It then runs the model's base select SQL over a window from
 * one hour before to one hour after now. It expects a single result row whose smt_real_cy_pl
 * equals the 5 boards of that record.
 */
package com.renvevex.ims.smt.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.bs.dbinit.table.BsDevTable;
import com.renvevex.ims.bs.dbinit.table.BsMoProgTable;
import com.renvevex.ims.bs.dbinit.table.BsMoTable;
import com.renvevex.ims.bs.dbinit.table.BsPhaseTable;
import com.renvevex.ims.bs.dbinit.table.BsPlTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.SqlParserUtils;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.dao.util.BaseSelectSqlEventObject;
import com.renvevex.ims.smt.dbinit.table.SmtWpBoardTable;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 产线效率: 另一组织有同号工单时, 本组织的过板数只计一次
 */
class SmtPlEfficiencyQueryModelTest {

    @Test
    void boardsCountOnceWhenAnotherOrgHasTheSameOrderCode() {
        TestDb db = new TestDb("t015_smt_pl_efficiency_query");
        db.create(new BsMoProgTable(), new BsMoTable(), new BsPhaseTable(), new SmtWpBoardTable(), new BsPlTable(), new BsDevTable());
        // Identical rows under O1 and O2 give a second match for MO1 to any join that ignores
        // org_code.
        for (String org : new String[] {"O1", "O2"}) {
            db.insert("bs_phase", Map.of("org_code", org, "phase_code", "PH", "phase_type", 2));
            db.insert("bs_mo", Map.of("org_code", org, "mo_code", "MO1", "phase_code", "PH", "mo_stat", 2));
            db.insert("bs_mo_prog", Map.of("org_code", org, "mo_code", "MO1", "seq", 1));
        }
        db.insert("smt_wp_board", Map.of("org_code", "O1", "mo_code", "MO1", "pl_code", "PL1", "dev_code", "D1", "t_qty", 5,
                "is_tqty_flag", "y"));
        SmtPlEfficiencyQueryModel model = db.wireModel(new SmtPlEfficiencyQueryModel());

        DataRow params = DataRowImpl.create();
        params.setObject("time1", new Date());
        // 3600000 ms is one hour, so the window spans two hours centred on the current time.
        params.setObject("start", new Date(System.currentTimeMillis() - 3600000));
        params.setObject("end", new Date(System.currentTimeMillis() + 3600000));
        // The base select SQL passes through getEmSql with the same params before the select runs
        // against the test database.
        String sql = SqlParserUtils.getEmSql(model.getBaseSelectSql(new BaseSelectSqlEventObject(new SelectParams(), null, params)), params);
        DataTable rows = db.masterDaoHelper().select(sql, params);

        assertEquals(1, rows.size());
        // If the O2 rows were joined in too, this would read 10 instead of 5.
        assertEquals(5, rows.get(0).getNumeric("smt_real_cy_pl").intValue());
    }
}
