/*
 * Gives afterSelect one mainlist row for a device created 10000 seconds before the mocked server
 * time, with one finished repair that took 2000 seconds. It checks the mean time between failures
 * written into eam_mtbf. Duration formatting is mocked to return the plain seconds as a string, so
 * the result can be compared as a number.
 */
package com.renvevex.ims.eam.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;

import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 设备平均故障间隔: 维修均已完成时, 维修耗时从运行时长中扣除
 */
class EamEquipmentAvgFailureTimeQueryModelTest {

    @Test
    void repairTimeIsSubtractedFromTheRunningTime() {
        Date now = new Date();
        EamEquipmentAvgFailureTimeQueryModel model = new EamEquipmentAvgFailureTimeQueryModel();
        MasterDaoHelper masterDaoHelper = mock(MasterDaoHelper.class);
        when(masterDaoHelper.getServerDateTime()).thenReturn(now);
        BsService service = mock(BsService.class);
        // The formatter echoes its long argument, so eam_mtbf holds raw seconds.
        when(service.convertToDayHourMinutesSecond(anyLong())).thenAnswer(inv -> String.valueOf((Long) inv.getArgument(0)));
        ReflectionTestUtils.setField(model, "masterDaoHelper", masterDaoHelper);
        ReflectionTestUtils.setField(model, "service", service);
        DataRowImpl row = new DataRowImpl();
        // 设备建立 10000 秒, 维修 1 次且已完成, 维修耗时 2000 秒
        row.setDate("created_date", new Date(now.getTime() - 10000 * 1000L));
        // One repair with on_rp 0 means no repair is still open, which is the case where repair
        // time is taken off the running time.
        row.setLong("rp_times", 1L);
        row.setInt("on_rp", 0);
        row.setLong("rp_second_time", 2000L);
        DataTable dataTable = new DataTable();
        dataTable.add(row);
        SelectParams selectParams = new SelectParams();
        selectParams.setSelectModel("mainlist");

        // Running time is measured from created_date to the mocked now, so it is exactly 10000
        // seconds. Removing 2000 leaves 8000, shared over 2 intervals.
        model.afterSelect(selectParams, new DataRowImpl(), dataTable);

        // (10000 - 2000) / (1 + 1)
        assertEquals("4000", row.getString("eam_mtbf"));
    }
}
