/*
 * Checks that getWeekForYear gives the two-digit ISO week number used in the SQL week label,
 * including a late-December date that belongs to week 1.
 */
package com.renvevex.ims.mes.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.core.util.DateTimeUtils;

import org.junit.jupiter.api.Test;

/**
 * 月报(按周): 周标签须与 SQL 的 to_char(created_date,'yyyyiw') 的 ISO 周相同
 */
class MesMonthReportByWeekQueryModelTest {

    @Test
    void weekLabelIsTheIsoWeekOfTheSql() throws Exception {
        MesMonthReportByWeekQueryModel model = new MesMonthReportByWeekQueryModel();
        // 2021-01-04 是 2021 年 ISO 第 1 周的星期一; 2024-12-30 属于 2025 年 ISO 第 1 周, SQL 标签为 202401
        assertEquals("01", model.getWeekForYear(DateTimeUtils.parseDate("2021-01-04", "yyyy-MM-dd")));
        assertEquals("01", model.getWeekForYear(DateTimeUtils.parseDate("2024-12-30", "yyyy-MM-dd")));
        // 2021-06-01 is a Tuesday. ISO week 1 starts on Monday 2021-01-04, and 147 days (21 weeks)
        // later is Monday 2021-05-31, which starts week 22.
        assertEquals("22", model.getWeekForYear(DateTimeUtils.parseDate("2021-06-01", "yyyy-MM-dd")));
    }
}
