/*
 * Checks that the private getPlClass of QcOlCommonService returns the start of a fixed night shift
 * that crosses midnight. A mocked DAO supplies both the server clock and the shift list.
 */
package com.renvevex.ims.common.service.qc.qcolmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.when;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;

import java.sql.Timestamp;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 巡线点检: 班次开始时间
 */
class QcOlCommonServiceTest {

    /** 固定夜班 20:00-08:00 在零点前取当天 20:00 */
    @Test
    void nightShiftBeforeMidnightStartsToday() {
        MasterDaoHelper dao = Mockito.mock(MasterDaoHelper.class);
        // The server time of 21:30 falls after the 20:00 start and before midnight, so the shift
        // began on the same day.
        when(dao.getServerDateTime()).thenReturn(Timestamp.valueOf("2026-12-16 21:30:00"));
        DataTable shifts = new DataTable();
        shifts.add((DataRowImpl) DataRowImpl.create().setInt("shift_type", 1).setString("shift_b", "20:00").setString("shift_e", "08:00"));
        // Any select, whatever its SQL or arguments, returns the one shift row of type 1 running
        // from 20:00 to 08:00.
        when(dao.select(anyString(), any(DataRow.class))).thenReturn(shifts);
        QcOlCommonService service = new QcOlCommonService();
        ReflectionTestUtils.setField(service, "masterDaoHelper", dao);

        Date start = ReflectionTestUtils.invokeMethod(service, "getPlClass", "PT1", "S1");

        // Formatting to the minute ignores the seconds of the result.
        assertEquals("2026-12-16 20:00", CoreUtils.formatDate(start, "yyyy-MM-dd HH:mm"));
    }
}
