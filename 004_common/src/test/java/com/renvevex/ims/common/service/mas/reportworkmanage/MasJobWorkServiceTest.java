/*
 * Drives jobBoxLbEx in batch mode over lots L1 and L2, reporting 5 each. Only L1 has a task-lot
 * row, with 10 uncompleted, while task detail DT1 has only 3 uncompleted. L2 must be checked
 * against the task's 3 instead of reusing L1's row, so the call must fail with message
 * mas.msg.0200. Only the DAO, CheckHelper and MessageHelper are set, and the lb helper builds each
 * lot with quantity 10 and nothing passed.
 */
package com.renvevex.ims.common.service.mas.reportworkmanage;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * MAS工单任务批量报工: 没有任务批次行的批次不沿用上一批次的任务批次行
 */
class MasJobWorkServiceTest {

    @Test
    void batchWithoutTaskRowIsCheckedAgainstTheTaskNotThePreviousBatchRow() {
        CheckHelper checkHelper = mock(CheckHelper.class);
        // Job header J1 with mo_job_type 3 and mo_job_stat 2 and no real start or end time,
        // returned for every header lookup.
        when(checkHelper.checkData(eq("mas_mo_job"), any(DataRow.class), anyLong())).thenReturn(DataRowImpl.create()
                .setString("org_code", "O1").setString("mo_job_code", "J1").setInt("mo_job_type", 3).setInt("mo_job_stat", 2).setDate("real_stime", null).setDate("real_etime", null));
        // Lot-master lookups echo their argument, so each lot reads back as it was passed.
        when(checkHelper.checkData(eq("mes_mo_lb_mas"), any(DataRow.class), anyLong())).thenAnswer(inv -> inv.getArgument(1));
        // Mocked so the message key used for the rejection can be verified.
        MessageHelper messageHelper = mock(MessageHelper.class);
        MasJobWorkService service = new MasJobWorkService();
        ReflectionTestUtils.setField(service, "masterDaoHelper", mock(MasterDaoHelper.class));
        ReflectionTestUtils.setField(service, "checkHelper", checkHelper);
        ReflectionTestUtils.setField(service, "messageHelper", messageHelper);
        DataRow l1 = lb("L1");
        DataTable lbLists = new DataTable();
        lbLists.add(l1);
        lbLists.add(lb("L2"));
        // 只有L1有任务批次行(未完10), 任务本身只剩3未完
        DataTable jobLbList = new DataTable();
        // L1's task-lot row allows 10, which is enough for a report of 5. If L2 reused it, no
        // error would be raised.
        jobLbList.add(lb("L1").setString("mo_job_dt_code", "DT1").setNumeric("lb_uncmp_qty", BigDecimal.TEN));
        // Task detail with only 3 uncompleted, fewer than the 5 reported, and all done counters at
        // zero.
        DataRow jobDt = DataRowImpl.create().setString("org_code", "O1").setString("mo_job_dt_code", "DT1").setString("mo_job_code", "J1")
                .setInt("job_dt_stat", 3).setDate("real_stime", null).setDate("real_etime", null).setNumeric("uncmp_qty", BigDecimal.valueOf(3)).setNumeric("now_job_qty", BigDecimal.ZERO);
        for (String c : new String[] { "cmp_qty", "pass_qty", "ng_qty", "iw_qty", "pw_qty", "qc_qty" }) {
            jobDt.setNumeric(c, BigDecimal.ZERO);
        }
        DataTable curLbs = new DataTable();
        // One empty row stands for the current lots.
        curLbs.add(DataRowImpl.create());
        // Batch execution with a report of 5 per lot. The lot-level quantities set below are all
        // zero.
        DataRow params = DataRowImpl.create().setString("lb_code", "L1").setString("is_bat_exec", "y").setInt("mas_wp_rs", 3).setInt("lb_work_type", 2)
                .setString("scan_lb_code", "n").setString("batch", "y").setNumeric("cur_report_qty", BigDecimal.valueOf(5));
        for (String c : new String[] { "lbwp_pass_qty", "lbwp_iw_qty", "lbwp_pw_qty", "lbwp_bad_qty" }) {
            params.setNumeric(c, BigDecimal.ZERO);
        }
        // lb_list holds the same row objects as lb_lists, in the order L1, L2.
        params.setObject("lb_list", Arrays.asList(l1, lbLists.get(1)));
        // L1 is both the current and the previous lot when the batch starts.
        params.setObject("lb_info", l1);
        params.setObject("lb_lists", lbLists);
        params.setObject("job_lb_list", jobLbList);
        params.setObject("job_dt_info", jobDt);
        params.setObject("mo_info", DataRowImpl.create().setString("use_job_lb", "y"));
        params.setObject("wp_info", DataRowImpl.create().setString("is_tf_lb", "n").setInt("wp_kind", 1));
        params.setObject("old_lb_info", l1);
        params.setObject("cur_lbs", curLbs);

        // The rejection must surface as a BusinessException.
        assertThrows(BusinessException.class, () -> service.jobBoxLbEx(params));

        // Pins the failing check to key mas.msg.0200 rather than any other error.
        verify(messageHelper).getAsFormat(eq("mas.msg.0200"), any());
    }

    /**
     * Builds a fresh row on each call, so the L1 added to jobLbList is a separate object from l1.
     */
    private static DataRow lb(String lbCode) {
        return DataRowImpl.create().setString("lb_code", lbCode).setNumeric("lb_qty", BigDecimal.TEN)
                .setNumeric("wp_pass_qty", BigDecimal.ZERO);
    }
}
