/*
 * Checks that a red sign on two labels whose order fails is counted per label.
 * BsRcService.setLbIsRc throws for any input, and the authority and message helpers are bare
 * mocks. Both labels share org O1 and order MO1, and the result row must report two errors and no
 * successes.
 */
package com.renvevex.ims.mes.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;

import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.cache.AuthorityHelper;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 条码红牌: 红牌失败按条码计数
 */
class MesSnRedSignModelTest {

    @Test
    void redSignOnTwoLabelsOfAFailingOrderCountsBothLabelsAsErrors() {
        BsRcService bsRcService = mock(BsRcService.class);
        // doThrow with when is the Mockito form for stubbing setLbIsRc to throw.
        doThrow(new SystemException("x")).when(bsRcService).setLbIsRc(any(DataRow.class), any(DataTable.class));
        MesSnRedSignModel model = new MesSnRedSignModel();
        ReflectionTestUtils.setField(model, "bsRcService", bsRcService);
        // As a bare mock, authorityHelper answers every call with Mockito defaults.
        ReflectionTestUtils.setField(model, "authorityHelper", mock(AuthorityHelper.class));
        ReflectionTestUtils.setField(model, "messageHelper", mock(MessageHelper.class));
        DataTable labels = new DataTable();
        // Both labels belong to MO1, so counting once per order would give one error; the
        // assertions below expect two.
        labels.add(DataRowImpl.create().setString("org_code", "O1").setString("mo_code", "MO1").setString("lb_code", "L1"));
        labels.add(DataRowImpl.create().setString("org_code", "O1").setString("mo_code", "MO1").setString("lb_code", "L2"));
        Params params = new Params();
        params.setObject("data_table", labels);

        // The returned row holds the totals read by the assertions.
        DataRow result = model.setLbIsRc(params);

        assertEquals(2, result.getInt("total_error_count"));
        assertEquals(0, result.getInt("total_success_count"));
    }
}
