/*
 * Covers two paths of the work-unit check. With flag 2097152 and no unit found, no work centre is
 * filled in and nothing throws. With flag 16384, the standard cycle is read through BsService and
 * written into the passed unit row, and the service must be asked for the unit given in the
 * params.
 */
package com.renvevex.ims.bs.intercept;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * 工位检查: 查不到工位时不补工作中心 (2097152), 取标准节奏 (16384) 时按传入的工位取
 */
class BsWuCheckDataInterceptTest {

    @Test
    void workCenterLookupSkipsAUnitThatWasNotFound() {
        TestDb db = new TestDb("t002_bs_wu_check");
        BsWuCheckDataIntercept intercept = db.wire(new BsWuCheckDataIntercept(), mock(BsService.class), mock(ColumnMapHelper.class));

        // No tables are created, so WU1 cannot be found.
        assertDoesNotThrow(() -> intercept.check(DataRowImpl.create().setString("org_code", "O1").setString("wu_code", "WU1")
                .setLong("check_type", 2097152L), null));
    }

    @Test
    void standardCycleIsTakenForTheGivenUnit() {
        TestDb db = new TestDb("t002_bs_wu_check");
        BsService bsService = mock(BsService.class);
        // The mock returns std_cy 1 only when awu_code is WU1 and 10 otherwise, so the assertion
        // below shows which unit was asked for.
        when(bsService.bsGetStdCyDataSet(any())).thenAnswer(inv -> {
            DataRow in = inv.getArgument(0);
            DataTable result = new DataTable();
            result.add(DataRowImpl.create().setNumeric("std_cy", in.exists("awu_code") && "WU1".equals(in.getString("awu_code")) ? BigDecimal.ONE : BigDecimal.TEN));
            return result;
        });
        BsWuCheckDataIntercept intercept = db.wire(new BsWuCheckDataIntercept(), bsService, mock(ColumnMapHelper.class));
        DataRow wu = DataRowImpl.create().setString("org_code", "O1").setString("wu_code", "WU1").setInt("phase_type", 1);

        intercept.check(DataRowImpl.create().setString("org_code", "O1").setString("wu_code", "WU1").setString("wp_code", "WP1")
                .setString("prod_code", "P1").setString("phase_code", "PH1").setLong("check_type", 16384L), wu);
        // std_cy 1 shows that awu_code WU1 was passed and that the result was written back into
        // the wu row.
        assertEquals(BigDecimal.ONE, wu.getNumeric("std_cy"));
    }
}
