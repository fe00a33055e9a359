/*
 * Checks how the work-order preparation update writes mo_mp_stat, mo_mp_bdate and pm_dpart back to
 * bs_mo. Each test builds a fresh database through the service helper, inserts one MO1 row and
 * stubs the checkData lookups to return a matching work order and phase. It wraps the wired
 * service in a Mockito spy so single methods can be overridden. storedMo reads the row back after
 * updateBsMoDtoAndDocLogCommon has run.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsMoTable;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 工单备料状态维护: 重算的状态与合计备料时长按工单原有资料正确写回 bs_mo
 */
class WmsMoCommonServiceTest {

    /**
     * The two timestamps are 30 minutes apart, which is the duration the completed-order test
     * expects to find in pm_dpart.
     */
    private static final Timestamp BDATE = Timestamp.valueOf("2026-01-05 08:00:00");
    private static final Timestamp EDATE = Timestamp.valueOf("2026-01-05 08:30:00");

    /**
     * Each call to service reassigns this, so storedMo always reads the current test's database.
     */
    private TestDb db;

    private WmsMoCommonService service(int includePos, int moMpStat, Timestamp edate, int pmDpart) {
        db = new TestDb("zt_f_wms_mo_common");
        db.create(new BsMoTable());
        // The row returned by the bs_mo lookup mirrors the inserted columns, so the service sees
        // the values it will update. mtrl_mp_stat and rcv_type are both fixed at 0.
        DataRow mo = DataRowImpl.create().setString("org_code", "O1").setString("mo_code", "MO1")
                .setString("phase_code", "P1").setInt("phase_type", 2).setString("is_prochk", "y")
                .setInt("include_pos", includePos).setInt("mo_mp_stat", moMpStat).setInt("mtrl_mp_stat", 0)
                .setInt("rcv_type", 0);
        mo.setObject("mo_mp_bdate", BDATE);
        mo.setObject("mo_mp_edate", edate);
        mo.setNumeric("pm_dpart", BigDecimal.valueOf(pmDpart));
        // Map.of rejects null values, so mo_mp_edate is left out here. It is written by the update
        // below only when an end date is given.
        db.insert("bs_mo", Map.of("org_code", "O1", "mo_code", "MO1", "include_pos", includePos,
                "mo_mp_stat", moMpStat, "mo_mp_bdate", BDATE, "pm_dpart", pmDpart));
        if (edate != null) {
            // The timestamp goes into the SQL through its toString form.
            db.exec("update bs_mo set mo_mp_edate = '" + edate + "'");
        }
        // Any bs_mo lookup returns the prepared row, whatever its params and flags.
        when(db.checkHelper.checkData(eq("bs_mo"), any(DataRow.class), anyLong())).thenReturn(mo);
        when(db.checkHelper.checkData(eq("bs_phase"), any(DataRow.class), anyLong()))
                .thenReturn(DataRowImpl.create().setInt("phase_type", 2));
        // The spy lets a test replace wmsGetMoMpStatForSmt while the rest of the service runs for
        // real.
        return spy(db.wire(new WmsMoCommonService(), mock(BsService.class)));
    }

    private static DataRow params() {
        return DataRowImpl.create().setString("org_code", "O1").setString("mo_code", "MO1").setString("evt_code", "E1")
                .setString("is_update_mtrl_mp_stat", "n").setString("is_update_rcv_stat", "n");
    }

    /**
     * Reads the single bs_mo row. queryForMap throws if the table holds no row or more than one.
     */
    private Map<String, Object> storedMo() {
        return db.jdbc.getJdbcTemplate().queryForMap("select mo_mp_stat, mo_mp_bdate, pm_dpart from bs_mo");
    }

    /** 备料中(时长为0)的工单重算为未备料: 状态改为0并清空起始时间 */
    @Test
    void statusBackToZeroIsSavedWhenDurationIsAlreadyZero() {
        WmsMoCommonService service = service(1, 1, null, 0);
        // doReturn is used instead of when(...) so that the real method is not called on the spy
        // while it is being stubbed.
        doReturn(DataRowImpl.create().setInt("mo_mp_stat", 0)).when(service).wmsGetMoMpStatForSmt(any());

        service.updateBsMoDtoAndDocLogCommon(params());

        assertEquals(0, ((Number) storedMo().get("mo_mp_stat")).intValue());
        assertNull(storedMo().get("mo_mp_bdate"));
    }

    /** 已备料完成且起止时间都有的工单: 合计备料时长按起止时间算 (30分钟), 不被改成0 */
    @Test
    void completedOrderKeepsDurationFromStoredDates() {
        // The order has include_pos 0, status 2, an end date and a stored duration of 30.
        // wmsGetMoMpStatForSmt is not stubbed here, so the spy runs the real method.
        WmsMoCommonService service = service(0, 2, EDATE, 30);

        service.updateBsMoDtoAndDocLogCommon(params());

        // compareTo is used because a numeric column can come back with another scale, for example
        // 30.000000, which BigDecimal.equals would reject.
        assertEquals(0, new BigDecimal("30").compareTo((BigDecimal) storedMo().get("pm_dpart")));
    }
}
