/*
 * Calls QcIpqcAlertReportBoardModel's getWorksLongTime by reflection with a one-slot calendar
 * table and checks the minutes it returns.
 */
package com.renvevex.ims.qc.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 报工区间 09:30-11:00 整段落在一个日历时段 08:00-12:00 之内, 计入 90 分钟
 */
class QcIpqcAlertReportBoardModelTest {

    @Test
    void spanInsideOneCalendarSlotCountsWholeSpan() {
        DataRow slot = DataRowImpl.create();
        slot.setDate("b_ofdate", Timestamp.valueOf("2024-01-02 08:00:00"));
        slot.setDate("e_ofdate", Timestamp.valueOf("2024-01-02 12:00:00"));
        // The value 4 matches the four hours from b_ofdate to e_ofdate.
        slot.setNumeric("times", BigDecimal.valueOf(4));
        DataTable calendar = new DataTable();
        calendar.add(slot);

        BigDecimal minutes = ReflectionTestUtils.invokeMethod(new QcIpqcAlertReportBoardModel(), "getWorksLongTime",
                Timestamp.valueOf("2024-01-02 09:30:00"), Timestamp.valueOf("2024-01-02 11:00:00"), calendar);

        // The comparison uses compareTo, so a result such as 90.00 with another scale still
        // passes; 11:00 minus 09:30 gives 90 minutes.
        assertEquals(0, BigDecimal.valueOf(90).compareTo(minutes));
    }
}
