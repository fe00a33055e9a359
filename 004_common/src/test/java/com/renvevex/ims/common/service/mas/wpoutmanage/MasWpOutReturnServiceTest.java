/*
 * Checks that a whole-label return through saveReturnLb writes nothing to mas_mo_job_dt while the
 * outbound order still has labels out. The service is built with new and its collaborators are
 * injected with reflection by field name, so these names must match the service's private fields.
 * The DAO mock answers the remaining-label query with one row. The parameter row carries the
 * label, the outbound order and the return-check rows that the method reads.
 */
package com.renvevex.ims.common.service.mas.wpoutmanage;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.UserDto;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * MAS托外退货: 整条退货后出库单仍有未退条码时, 跟催单明细的未完工数不清零
 */
class MasWpOutReturnServiceTest {

    @Test
    void wholeLabelReturnLeavesJobDetailOpenWhileOtherLabelsAreStillOut() {
        MasterDaoHelper dao = mock(MasterDaoHelper.class);
        // 出库单上还有未退货的条码
        when(dao.selectOne(contains("out_lb_stat <> 4"), any(DataRow.class))).thenReturn(DataRowImpl.create().setInt("1", 1));
        RequestHelper requestHelper = mock(RequestHelper.class);
        UserDto user = mock(UserDto.class);
        when(user.getUserCode()).thenReturn("test");
        when(requestHelper.getUser()).thenReturn(user);
        CheckHelper checkHelper = mock(CheckHelper.class);
        // checkData on mas_mo_job_dt returns detail DT1 with uncmp_qty 10, so there is a non-zero
        // unfinished quantity the service could clear. The test checks that it stays untouched.
        when(checkHelper.checkData(eq("mas_mo_job_dt"), any(DataRow.class), anyLong())).thenReturn(DataRowImpl.create()
                .setString("org_code", "O1").setString("mo_job_dt_code", "DT1").setNumeric("uncmp_qty", BigDecimal.TEN));
        MasWpOutReturnService service = new MasWpOutReturnService();
        ReflectionTestUtils.setField(service, "masterDaoHelper", dao);
        ReflectionTestUtils.setField(service, "checkHelper", checkHelper);
        ReflectionTestUtils.setField(service, "requestHelper", requestHelper);
        ReflectionTestUtils.setField(service, "bsService", mock(BsService.class));
        ReflectionTestUtils.setField(service, "masWpOutCommonService", mock(MasWpOutCommonService.class));
        // The label is not yet returned (return_qty 0) and holds out_dt_qty 10. This equals
        // mat_return_qty 10 in params, so return_all y returns the whole label.
        DataRow lb = DataRowImpl.create().setString("org_code", "O1").setString("wp_out_code", "WO1").setString("lb_code", "LB1")
                .setString("wp_out_dt_id", "D1").setNumeric("out_dt_qty", BigDecimal.TEN).setNumeric("return_qty", BigDecimal.ZERO)
                .setInt("out_lb_stat", 2).setDate("out_cmp_date", null);
        // The order shipped 20 with nothing returned or received. After this label's 10 come back,
        // another 10 is still out, which agrees with the stubbed remaining-label query.
        DataRow out = DataRowImpl.create().setString("org_code", "O1").setString("wp_out_code", "WO1").setString("mo_code", "MO1")
                .setString("prod_code", "P1").setString("mo_job_dt_code", "DT1").setInt("out_status", 2).setInt("wp_out_stat", 1)
                .setNumeric("ship_qty", BigDecimal.valueOf(20)).setNumeric("return_qty", BigDecimal.ZERO).setNumeric("rcv_qty", BigDecimal.ZERO);
        DataRow rtCheck = DataRowImpl.create();
        rtCheck.setObject("job_dt", DataRowImpl.create().setString("org_code", "O1").setString("mo_job_dt_code", "DT1"));
        DataRow params = DataRowImpl.create().setString("org_code", "O1").setString("lb_code", "LB1").setString("return_all", "y")
                .setNumeric("mat_return_qty", BigDecimal.TEN);
        params.setObject("lb_info", lb);
        params.setObject("out_info", out);
        params.setObject("rt_check", rtCheck);

        service.saveReturnLb(params);

        // never() fails the test on any updateTable call for mas_mo_job_dt, whatever row or
        // columns it carries.
        verify(dao, never()).updateTable(eq("mas_mo_job_dt"), any(DataRow.class));
    }
}
