/*
 * Checks that smtLpnUseUp, on a used-up reel, adds ls_qty onto the load row's loss_qty and us_qty
 * onto its used_qty. One mes_mo_mtrl_ld row keyed by ld_inc 1 is created through the framework's
 * table types. The service is wired with a mocked SmtProduceCutForeachDsService, and the params
 * ask for the load update but not tracking.
 */
package com.renvevex.ims.common.service.smt.cutqtymanage.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.ColumnType;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * SMT物料卷用完: 更新上料记录时损耗数按损耗数量累加
 */
class SmtProduceDevCutQtyServiceTest {

    @Test
    void usedUpReelAddsTheLossQtyToTheLoadRow() {
        TestDb db = new TestDb("zt_c_smt_dev_cut_qty");
        // ld_inc is non-null and the primary key; the other numerics are 18,6, so they are read
        // back as BigDecimal.
        Table ld = new Table("mes_mo_mtrl_ld", "工单上料表");
        ld.addColumn(new Column("ld_inc", "上料序号", ColumnType.NUMERIC, 18, 0, false));
        for (String code : new String[] {"org_code", "lpn_id", "lpn", "mo_code", "mtrl_code"}) {
            ld.addColumn(new Column(code, code, ColumnType.STRING, 40, 0, true));
        }
        for (String code : new String[] {"mn_inc", "ld_stat", "suck_qty", "remain_qty", "used_qty", "loss_qty"}) {
            ld.addColumn(new Column(code, code, ColumnType.NUMERIC, 18, 6, true));
        }
        ld.addIndex(new Index("pk_mes_mo_mtrl_ld", IndexType.PRIMARY_KEY, new String[] {"ld_inc"}));
        db.create(ld);
        // Starting values are loss 1, used 20, remain 100, suck 20 and ld_stat 1; the stored row
        // has no mo_code although the params name MO1.
        db.insert("mes_mo_mtrl_ld", Map.of("ld_inc", 1, "org_code", "O1", "ld_stat", 1, "suck_qty", 20,
                "remain_qty", 100, "used_qty", 20, "loss_qty", 1));
        SmtProduceDevCutQtyService service = db.wire(new SmtProduceDevCutQtyService(), mock(SmtProduceCutForeachDsService.class));
        DataRow params = DataRowImpl.create();
        params.setString("aorg_code", "O1");
        params.setString("amo_code", "MO1");
        // mtrl_ld_dr points at the row by org O1 and ld_inc 1, with pos_type 0.
        params.setObject("mtrl_ld_dr", DataRowImpl.create().setString("org_code", "O1").setInt("ld_inc", 1).setInt("pos_type", 0));
        params.setNumeric("us_qty", BigDecimal.valueOf(30));
        params.setNumeric("ls_qty", BigDecimal.valueOf(2));
        // aneed_update_ld 'y' asks for the load row to be updated, and aneed_track 'n' turns off
        // the tracking step.
        params.setString("aneed_update_ld", "y");
        params.setString("aneed_track", "n");

        service.smtLpnUseUp(params);

        // 损耗 1 + 2 = 3, 用量 20 + 30 = 50
        Map<String, Object> row = db.jdbc.getJdbcTemplate().queryForMap("select loss_qty, used_qty from mes_mo_mtrl_ld where ld_inc = 1");
        // intValue drops the scale of the NUMERIC(18,6) values, which are whole numbers here.
        assertEquals(3, ((BigDecimal) row.get("loss_qty")).intValue());
        assertEquals(50, ((BigDecimal) row.get("used_qty")).intValue());
    }
}
