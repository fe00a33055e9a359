/*
 * Tests MasQcWpScanService.passQc with a work rule switched on, against a database holding rule W1
 * (max_game_cnt 3) with standards "11" and "101". The main label LB1 and its group label LB2 bring
 * different current values. Each must be judged on its own value, and LB2 must not inherit LB1's
 * result.
 */
package com.renvevex.ims.common.service.mas.wpmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * MAS检验工序: 按作业规则计算批次(含同组批次)的最终结果
 */
class MasQcWpScanServiceTest {

    private static TestDb db;

    @BeforeAll
    static void createTables() {
        // Creates the rule header and its two standard strings for org O1.
        db = new TestDb("zt_common_mas_qc_wrule");
        db.exec(
                "create table bs_wrule (org_code varchar(20), wrule_code varchar(60), max_game_cnt int)",
                "create table bs_wrule_dt (org_code varchar(20), wrule_code varchar(60), wrule_std varchar(60))",
                "insert into bs_wrule values ('O1', 'W1', 3)",
                "insert into bs_wrule_dt values ('O1', 'W1', '11'), ('O1', 'W1', '101')");
    }

    /**
     * Label row carrying only its code and current work value.
     */
    private static DataRow lb(String lbCode, String curWvalue) {
        DataRow lb = DataRowImpl.create();
        lb.setString("lb_code", lbCode);
        lb.setString("cur_wvalue", curWvalue);
        return lb;
    }

    /** 同组批次各按自己的作业值判定, 不沿用前一批次的结果 */
    @Test
    void eachGroupLabelIsJudgedOnItsOwnWorkValue() {
        MasQcWpScanService service = db.wire(new MasQcWpScanService());
        DataRow wpInfo = DataRowImpl.create();
        wpInfo.setString("org_code", "O1");
        wpInfo.setString("wrule_code", "W1");
        DataRow mesWpContext = DataRowImpl.create();
        mesWpContext.setInt("wp_rs", 1);
        mesWpContext.setString("enable_wrule", "y");
        mesWpContext.setObject("wp_info", wpInfo);
        DataRow main = lb("LB1", "1");
        // The group label is attached to the main label through grp_other_lbs, the list that
        // passQc receives along with the main label.
        DataRow grp = lb("LB2", "");
        main.setObject("grp_other_lbs", Arrays.asList(grp));

        // Trace with wp_rs 1: LB1's "1" becomes "11", equal to a standard, so it passes. LB2's
        // empty value becomes "1", which only begins both standards, so LB2 stays at 99 and keeps
        // "1" in lbwp_cur_wvalue.
        service.passQc(mesWpContext, main);

        // LB1: "11" 完全匹配规则 -> 合格; LB2: "1" 只是规则前缀 -> 未完成(99)
        assertEquals(1, main.getInt("final_rs"));
        assertEquals(99, grp.getInt("final_rs"));
        assertEquals("1", grp.getString("lbwp_cur_wvalue"));
    }
}
