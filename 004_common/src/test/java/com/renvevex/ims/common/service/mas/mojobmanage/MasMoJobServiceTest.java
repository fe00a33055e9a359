/*
 * Checks that splitting a job detail with moJobSplit, where the split-off row is outsourced
 * (wp_work_type 2) and has no lots, leads to an outsourcing order for the new detail code. Each
 * collaborator is a mock set into the service by field name through reflection. CheckHelper
 * answers the detail and header lookups, BsService hands out the new code DT2, and the DAO mock
 * answers every DataTable query with an empty table. The only check is on the row passed to
 * MasWpOutCodeService.wpOutCreate.
 */
package com.renvevex.ims.common.service.mas.mojobmanage;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mas.wpoutmanage.MasWpOutCodeService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigDecimal;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * MAS派工拆分: 厂内明细拆出无批次的厂外明细时, 新明细生成托外单
 */
class MasMoJobServiceTest {

    @Test
    void outsourcedSplitRowWithoutBatchesGetsItsOutsourcingOrder() {
        // Source detail DT1 being split: 100 on the job and 80 uncompleted, so the split quantity
        // of 60 set below is within what is left.
        DataRow source = DataRowImpl.create().setString("org_code", "O1").setString("mo_job_code", "J1")
                .setString("mo_job_dt_code", "DT1").setInt("wp_work_type", 1).setInt("job_dt_stat", 2)
                .setNumeric("job_qty", BigDecimal.valueOf(100)).setNumeric("uncmp_qty", BigDecimal.valueOf(80))
                .setString("is_job_cfm", "y").setString("job_cfm_by", null).setDate("job_cfm_date", null);
        CheckHelper checkHelper = mock(CheckHelper.class);
        // 拆出的明细按插入的值读回
        when(checkHelper.checkData(eq("mas_mo_job_dt"), any(DataRow.class), anyLong())).thenAnswer(inv -> {
            DataRow p = inv.getArgument(1);
            // The answer keys on mo_job_dt_code. For DT2 it returns the passed row with mo_code
            // and mo_job_type added, and any other code gets the source row, so one stub serves
            // both the old and the new detail.
            return "DT2".equals(p.getString("mo_job_dt_code")) ? p.setString("mo_code", "MO1").setInt("mo_job_type", 1) : source;
        });
        // Job header J1 with mo_job_stat 2, returned for every header lookup.
        when(checkHelper.checkData(eq("mas_mo_job"), any(DataRow.class), anyLong()))
                .thenReturn(DataRowImpl.create().setString("org_code", "O1").setString("mo_job_code", "J1").setInt("mo_job_stat", 2));
        // Any method typed DataTable gets a fresh empty table and all others get Mockito defaults,
        // so selects find no rows instead of returning null.
        MasterDaoHelper dao = mock(MasterDaoHelper.class,
                inv -> inv.getMethod().getReturnType() == DataTable.class ? new DataTable() : Mockito.RETURNS_DEFAULTS.answer(inv));
        BsService bsService = mock(BsService.class);
        // Every code request returns DT2, the code the final verify looks for.
        when(bsService.createCode(any(DataRow.class))).thenReturn("DT2");
        MasWpOutCodeService wpOutCodeService = mock(MasWpOutCodeService.class);
        MasMoJobService service = new MasMoJobService();
        // Fields are set by name, so renaming a field in the service makes setField fail before
        // the call runs.
        ReflectionTestUtils.setField(service, "checkHelper", checkHelper);
        ReflectionTestUtils.setField(service, "masterDaoHelper", dao);
        ReflectionTestUtils.setField(service, "bsService", bsService);
        ReflectionTestUtils.setField(service, "masWpOutCodeService", wpOutCodeService);
        ReflectionTestUtils.setField(service, "masMoJobCommonService", mock(MasMoJobCommonService.class));
        DataTable jobDt = new DataTable();
        // Split-off row: outsourced (wp_work_type 2) with supplier S1, which must reach
        // wpOutCreate as sup_code.
        DataRow split = DataRowImpl.create().setString("org_code", "O1").setString("wp_code", "W1").setString("mo_tpwp_id", "TW1")
                .setInt("wp_work_type", 2).setString("out_sup_code", "S1").setString("dept_code", "D1")
                .setNumeric("job_qty", BigDecimal.valueOf(60)).setDate("job_sdate", null).setDate("job_edate", null);
        // The work-centre, team, unit, device and employee columns exist on the row but hold null.
        for (String empty : new String[] { "wc_code", "team_code", "wu_code", "dev_code", "em_code" }) {
            split.setString(empty, null);
        }
        jobDt.add((DataRowImpl) split);
        DataRow params = DataRowImpl.create().setString("org_code", "O1").setString("mo_job_dt_code", "DT1");
        params.setObject("mo_job_dt", jobDt);
        params.setObject("split_job_dt", source);
        params.setNumeric("split_qty", BigDecimal.valueOf(60));
        // An empty lot map means no lots go with the split, which is the case under test.
        params.setObject("lb_list", new HashMap<String, BigDecimal>());

        service.moJobSplit(params);

        // Only a call whose row carries both the new code DT2 and supplier S1 satisfies this. A
        // call made for DT1, or one without the supplier, fails the verify.
        verify(wpOutCodeService).wpOutCreate(argThat(p -> "DT2".equals(p.getString("mo_job_dt_code")) && "S1".equals(p.getString("sup_code"))));
    }
}
