/*
 * Tests MasLbScanCheckService.getRelationWps for a semi-finished order (phase_type 2) whose
 * collect point is itself the spare tracking procedure. Both fill methods are stubbed out on a
 * spy, so the context is built by hand. In it the tracking and spare procedures are already filled
 * in and the route link list is empty.
 */
package com.renvevex.ims.common.service.mas.wpmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

/**
 * MAS批次扫描检查: 提交时的关联工序
 */
class MasLbScanCheckServiceTest {

    /**
     * Minimal procedure row with only the id and code, which is all the relation lookup here
     * reads.
     */
    private static DataRowImpl wp(String wpCode) {
        DataRowImpl wp = new DataRowImpl();
        wp.setString("mo_tpwp_id", "ID-" + wpCode);
        wp.setString("wp_code", wpCode);
        return wp;
    }

    /** 半成品工单: 采集点是备用跟踪工序时也从关联工序中移除 */
    @Test
    void spareTrackWpIsRemovedFromRelationWps() {
        MasLbScanCheckService service = Mockito.spy(new MasLbScanCheckService());
        Mockito.doNothing().when(service).fillLbTrackWp(Mockito.any());
        Mockito.doNothing().when(service).fillSpareLbTrackWp(Mockito.any());
        DataRowImpl spare = wp("SPARE");
        DataRow moInfo = DataRowImpl.create();
        moInfo.setString("mo_code", "MO1");
        moInfo.setInt("phase_type", 2);
        DataTable curLbs = new DataTable();
        // A single current label with final_rs 1.
        curLbs.add((DataRowImpl) DataRowImpl.create().setInt("final_rs", 1));
        DataRow mesWpContext = DataRowImpl.create();
        mesWpContext.setObject("mo_info", moInfo);
        mesWpContext.setObject("wp_info", spare);
        mesWpContext.setObject("mo_tpstrus", new ArrayList<>());
        mesWpContext.setObject("mo_tpwps", new ArrayList<>(Arrays.asList(wp("TRACK"), spare)));
        mesWpContext.setObject("cur_lbs", curLbs);
        mesWpContext.setObject("lb_track_wp_info", wp("TRACK"));
        mesWpContext.setObject("spare_lbtrack_lb_info", spare);

        // Both TRACK and SPARE are on the order's procedure list, and SPARE is also the current
        // procedure. The expected result still contains neither of them.
        assertEquals(Arrays.asList(), service.getRelationWps(mesWpContext).stream()
                .map(w -> w.getString("wp_code")).collect(Collectors.toList()));
    }
}
