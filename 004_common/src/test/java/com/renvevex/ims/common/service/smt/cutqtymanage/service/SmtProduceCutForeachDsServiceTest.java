/*
 * Checks writeMesMoWpEtTubetape on a line whose bs_pl_smt_row has dev_model 2. The new
 * mes_mo_wp_et row must take track_num from bs_mo_mtrlloc for its position. Load row G1 (ld_inc 7)
 * ties order MO1 to device D1, sub S1 and position P1, and bs_mo_mtrlloc gives that position track
 * 2. The params carry the load's global id, suck and loss quantities, two in-memory tables and the
 * line row. RequestHelper is mocked to report user "test".
 */
package com.renvevex.ims.common.service.smt.cutqtymanage.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.ColumnType;
import com.renvevex.ims.fa.core.util.UserDto;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * SMT管带消料写吃料单: 双轨线 (dev_model 2) 的新吃料单取站位的轨道号
 */
class SmtProduceCutForeachDsServiceTest {

    @Test
    void dualLaneLineTakesTheTrackOfTheLocation() {
        TestDb db = new TestDb("zt_c_smt_cut_foreach_ds");
        // Every column is nullable, strings are 40 wide and numerics are 18,6; track_num is read
        // back as an Integer at the end.
        Table et = new Table("mes_mo_wp_et", "工单吃料表");
        for (String code : new String[] {"org_code", "mo_code", "wp_code", "pl_code", "dev_code", "sub_code", "pos_code", "lpn_id", "lpn", "mtrl_code"}) {
            et.addColumn(new Column(code, code, ColumnType.STRING, 40, 0, true));
        }
        for (String code : new String[] {"wpet_inc", "ld_inc", "track_num", "et_side", "pos_type", "t_qty", "suck_qty", "used_qty", "dosage", "et_flag"}) {
            et.addColumn(new Column(code, code, ColumnType.NUMERIC, 18, 6, true));
        }
        db.create(et);
        // The wpet_inc sequence is created alongside the table's wpet_inc column of the same name.
        db.exec("create sequence wpet_inc",
                "create table mes_mo_mtrl_ld (global_id varchar(40), org_code varchar(20), mo_code varchar(40), ld_inc int, mtrl_spcl int,"
                        + " main_code varchar(40), wp_code varchar(20), pl_code varchar(20), dev_code varchar(20), sub_code varchar(20),"
                        + " pos_code varchar(20), lpn_id varchar(40), lpn varchar(40), mtrl_code varchar(40), mn_inc int)",
                "create table bs_mo_mtrlloc (org_code varchar(20), mo_code varchar(40), dev_code varchar(20), sub_code varchar(20),"
                        + " pos_code varchar(20), track_num int)",
                "insert into mes_mo_mtrl_ld values ('G1', 'O1', 'MO1', 7, 0, 'M1', 'W1', 'L1', 'D1', 'S1', 'P1', 'LP1', 'LPN1', 'M1', 3)",
                "insert into bs_mo_mtrlloc values ('O1', 'MO1', 'D1', 'S1', 'P1', 2)");
        // The mocked request reports a user whose code is "test", the only user detail stubbed.
        RequestHelper requestHelper = mock(RequestHelper.class);
        UserDto user = mock(UserDto.class);
        when(user.getUserCode()).thenReturn("test");
        when(requestHelper.getUser()).thenReturn(user);
        SmtProduceCutForeachDsService service = db.wire(new SmtProduceCutForeachDsService(), requestHelper);
        // ds_loc_table has one row for S1/P1 with is_hx 'y', and bs_mo_mtrlloc_table one row for
        // MO1/D1/P1; both match the stored load row and neither carries a track number.
        DataTable dsLoc = new DataTable();
        dsLoc.add(DataRowImpl.create().setString("sub_code", "S1").setString("pos_code", "P1").setString("is_hx", "y"));
        DataTable moMtrlloc = new DataTable();
        moMtrlloc.add(DataRowImpl.create().setString("mo_code", "MO1").setString("dev_code", "D1").setString("pos_code", "P1"));
        DataRow params = DataRowImpl.create();
        params.setString("org_code", "O1");
        params.setString("global_id", "G1");
        // Ten parts consumed with no loss.
        params.setNumeric("suck_qty", BigDecimal.TEN);
        params.setNumeric("loss_qty", BigDecimal.ZERO);
        params.setObject("ds_loc_table", dsLoc);
        params.setObject("bs_mo_mtrlloc_table", moMtrlloc);
        // Only dev_model is set on the line row, to the dual-lane value 2.
        params.setObject("bs_pl_smt_row", DataRowImpl.create().setInt("dev_model", 2));

        // The write reports success by returning true.
        assertEquals(true, service.writeMesMoWpEtTubetape(params));

        // The row is found by ld_inc 7, copied from the load row. Its track_num of 2 can only have
        // come from the database's bs_mo_mtrlloc, since neither in-memory table has a track.
        assertEquals(2, db.jdbc.getJdbcTemplate().queryForObject("select track_num from mes_mo_wp_et where ld_inc = 7", Integer.class));
    }
}
