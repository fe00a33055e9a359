/*
 * Confirms that the SQL built by getSql returns the name of the team assigned to the order.
 * bs_mo_mas gives MO1 the team TM1, and bs_team names TM1 "Team one".
 */
package com.renvevex.ims.bs.intercept;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.bs.dbinit.table.BsMoMasTable;
import com.renvevex.ims.bs.dbinit.table.BsMoTpwpMasTable;
import com.renvevex.ims.bs.dbinit.table.BsMoTpwpTable;
import com.renvevex.ims.bs.dbinit.table.BsTeamTable;
import com.renvevex.ims.bs.dbinit.table.BsWcTable;
import com.renvevex.ims.bs.dbinit.table.BsWpMasTable;
import com.renvevex.ims.bs.dbinit.table.BsWpTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 工单工序检查资料: 班组名称取工单所派班组的名称
 */
class BsMoTpwpMasCheckDataInterceptTest {

    @Test
    void teamNameIsThatOfTheOrdersTeam() {
        TestDb db = new TestDb("t002_bs_mo_tpwp_mas_check");
        db.create(new BsMoTpwpTable(), new BsWpTable(), new BsWpMasTable(), new BsMoTpwpMasTable(), new BsWcTable(), new BsMoMasTable(), new BsTeamTable());
        db.insert("bs_mo_tpwp", Map.of("mo_tpwp_id", "ID1", "org_code", "O1", "mo_code", "MO1", "tp_code", "TP1", "wp_code", "WP1"));
        db.insert("bs_mo_mas", Map.of("org_code", "O1", "mo_code", "MO1", "wc_code", "WC1", "team_code", "TM1"));
        db.insert("bs_team", Map.of("org_code", "O1", "team_code", "TM1", "team_name", "Team one"));
        BsMoTpwpMasCheckDataIntercept intercept = db.wire(new BsMoTpwpMasCheckDataIntercept());
        DataRow params = DataRowImpl.create().setString("org_code", "O1").setString("mo_code", "MO1").setString("wp_code", "WP1");

        // The SQL runs directly through the master DAO helper with the same params. selectOne must
        // return a row even though bs_wp, bs_wp_mas, bs_mo_tpwp_mas and bs_wc are empty, or
        // getString would be called on null.
        assertEquals("Team one", db.masterDaoHelper().selectOne(intercept.getSql(params), params).getString("team_name"));
    }
}
