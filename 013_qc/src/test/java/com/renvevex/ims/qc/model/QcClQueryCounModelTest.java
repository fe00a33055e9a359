/*
 * Passes QcClQueryCounModel.afterSelect a mainlist result that holds only the W53 row for the
 * weekly report of 2015, and checks that the model fills the table out while keeping the week 53
 * counts.
 */
package com.renvevex.ims.qc.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.impl.LocalMessageHelperImpl;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The weekly report of a year with 53 ISO weeks (2015) shows the 'iw' week 53 counts.
 */
class QcClQueryCounModelTest {

    @Test
    void weeklyReportKeepsIsoWeek53() {
        QcClQueryCounModel model = new QcClQueryCounModel();
        MasterDaoHelper masterDaoHelper = mock(MasterDaoHelper.class);
        // The DAO is mocked only to return the current time from getServerDateTime.
        when(masterDaoHelper.getServerDateTime()).thenReturn(new Date());
        ReflectionTestUtils.setField(model, "masterDaoHelper", masterDaoHelper);
        ReflectionTestUtils.setField(model, "messageHelper", new LocalMessageHelperImpl());
        SelectParams selectParams = new SelectParams();
        selectParams.setSelectModel("mainlist");
        // type w asks for the weekly report, and year 2015 is a year with 53 ISO weeks.
        DataRow fixedParams = DataRowImpl.create().setString("type", "w").setString("year", "2015");
        DataTable dataTable = new DataTable();
        DataRowImpl week53 = new DataRowImpl();
        week53.setString("wek", "W53");
        week53.setNumeric("qc_cl_total", BigDecimal.valueOf(4));
        week53.setNumeric("qc_cl_ng_total", BigDecimal.ONE);
        dataTable.add(week53);

        model.afterSelect(selectParams, fixedParams, dataTable);

        // 54 rows come back, and the row at index 53 still carries the 4 inspections of W53.
        assertEquals(54, dataTable.size());
        assertEquals(4, dataTable.get(53).getInt("qc_cl_total"));
    }
}
