/*
 * Checks that an AGV end callback that carries no bin code is still passed on to business handling
 * and written back to the task queue. The task and queue rows come from a mocked common service,
 * and the database helper is a mock, so the result is read from the calls made. Dependencies are
 * set straight into the fields of the service by name, without a Spring context.
 */
package com.renvevex.ims.bs.wcs.agv.haikang.service;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.service.BsAgvCommonService;
import com.renvevex.ims.bs.service.BsAgvLpnPointBindService;
import com.renvevex.ims.bs.util.BsLinkCommonInterface;
import com.renvevex.ims.bs.wcs.agv.haikang.dto.HikCallbackReqApiDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.util.CheckHelper;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 海康RCS回调: 到达回调不带货格编号时也交给业务处理, 并回写队列
 */
class HikRcsCallbackServiceTest {

    @Test
    void endCallbackWithoutBinCodeIsStillSavedAndUpdatesTheQueue() {
        DataTable task = new DataTable();
        // The task row ties RCS task T1 to pallet P1, point A1 and queue entry 5.
        task.add((DataRowImpl) DataRowImpl.create().setString("org_code", "O1").setString("rcs_task_code", "T1").setString("main_lpn", "P1")
                .setString("lpn_md_code", "MD1").setString("bof_point_code", "A1").setInt("agv_type", 2).setInt("rcs_task_status", 2).setLong("agv_queue_inc", 5));
        BsAgvCommonService common = mock(BsAgvCommonService.class);
        when(common.getTaskDtByRcsTaskCode(any())).thenReturn(task);
        // The queue row has the same entry number 5 as the task, is not deleted, and has its ims
        // status, message, date and time not yet filled.
        DataRow queue = DataRowImpl.create().setLong("agv_queue_inc", 5).setInt("ims_status", 0).setNull("ims_re_msg", "ims_date", "ims_time");
        when(common.getAgvTaskQueue(any())).thenReturn(queue.setString("is_del", "n").setInt("queue_status", 2));
        MasterDaoHelper dao = mock(MasterDaoHelper.class);
        BsLinkCommonInterface link = mock(BsLinkCommonInterface.class);
        HikRcsCallbackService service = new HikRcsCallbackService();
        ReflectionTestUtils.setField(service, "masterDaoHelper", dao);
        ReflectionTestUtils.setField(service, "checkHelper", mock(CheckHelper.class));
        ReflectionTestUtils.setField(service, "messageHelper", mock(MessageHelper.class));
        ReflectionTestUtils.setField(service, "bsAgvCommonService", common);
        ReflectionTestUtils.setField(service, "bsAgvLpnPointBindService", mock(BsAgvLpnPointBindService.class));
        ReflectionTestUtils.setField(service, "bsLinkCommonInterface", link);

        // The request sets only the task code and method, with no bin code.
        HikCallbackReqApiDto request = new HikCallbackReqApiDto();
        request.setTaskCode("T1");
        request.setMethod("end");
        DataRow params = DataRowImpl.create().setString("rcs_task_code", "T1").setString("method", "end").setString("agv_log_code", "L1");
        service.agvCallback(params, request);

        // The link interface must get the very params object that was passed to agvCallback.
        verify(link).saveForAgvCallback(params);
        // Any row counts, since this checks only that the queue table was written.
        verify(dao).updateTable(eq("bs_agv_task_queue"), any(DataRow.class));
    }
}
