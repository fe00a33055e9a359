/*
 * Checks that creating an AGV schedule task on the RCS keeps the task code the RCS returns. The
 * REST helper is mocked to answer HTTP 200 with code "0" and the data value RCS1. The input params
 * hold an empty rcs_task_code, and the returned row must carry RCS1, not that empty string.
 */
package com.renvevex.ims.bs.wcs.agv.haikang.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.wcs.util.WcsAgvLogService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.rest.RestTemplateHelper;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 海康RCS建立任务: 返回行中的任务编号取RCS分配的编号, 不被传入参数覆盖
 */
class HikRcsPostApiServiceTest {

    @Test
    void createdTaskKeepsTheCodeAssignedByRcsWhenTheParamsHoldAnEmptyOne() {
        // The RCS body reports success through code "0" and carries the assigned task code RCS1 in
        // data.
        DataRow response = DataRowImpl.create().setString("code", "0").setString("message", "ok").setString("data", "RCS1");
        RestTemplateHelper rest = mock(RestTemplateHelper.class);
        // The mock returns this wrapper for any URL and body when the caller asks for a
        // DataRowImpl reply.
        when(rest.doJsonPostNotThrowException(anyString(), any(), eq(DataRowImpl.class)))
                .thenReturn(DataRowImpl.create().setInt("http_status_code", 200).setObject("response_data", response));
        HikRcsPostApiService service = new HikRcsPostApiService();
        ReflectionTestUtils.setField(service, "checkHelper", mock(CheckHelper.class));
        ReflectionTestUtils.setField(service, "messageHelper", mock(MessageHelper.class));
        ReflectionTestUtils.setField(service, "restTemplateHelper", rest);
        ReflectionTestUtils.setField(service, "wcsAgvLogService", mock(WcsAgvLogService.class));

        DataRow params = DataRowImpl.create().setInt("agv_type", 1).setString("task_template", "F01").setString("bof_point_code", "A1");
        params.setObject("site_point_list", List.of("B1"));
        // The empty rcs_task_code is the value that must not replace RCS1 in the result.
        params.setString("rcs_task_code", "").setString("agv_rcs_code", "R1").setInt("rcs_type", 1).setString("rcs_ip", "localhost");
        params.setInt("rcs_port", 80).setString("rcs_base_url", "rcms/services/rest/hikRpcService");
        DataRow result = service.rcsGenAgvScheduleTask(params);

        // RCS1 can only come from the RCS response, since the params never hold it.
        assertEquals("RCS1", result.getString("rcs_task_code"));
        assertEquals(1, result.getInt("result_status"));
    }
}
