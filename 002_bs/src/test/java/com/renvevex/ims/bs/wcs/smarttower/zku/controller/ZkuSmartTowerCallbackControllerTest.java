/*
 * Checks that the smart-tower callback controller does not answer OK when the callback service
 * throws. The service mock fails with a RuntimeException for any request, and the status of the
 * response must then be RespStatus.ERROR_INSTRUCTION.
 */
package com.renvevex.ims.bs.wcs.smarttower.zku.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.wcs.smarttower.zku.ZkuApiConstants.RespStatus;
import com.renvevex.ims.bs.wcs.smarttower.zku.dto.ZkuMtCommonReqApiDto;
import com.renvevex.ims.bs.wcs.smarttower.zku.service.ZkuSmartTowerCallbackService;
import com.renvevex.ims.bs.wcs.util.WcsSmartTowerLogService;
import com.renvevex.ims.fa.core.util.MessageHelper;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 料塔回调: 回调处理抛出异常时, 响应不得回报正常
 */
class ZkuSmartTowerCallbackControllerTest {

    @Test
    void failedCallbackIsNotAnsweredAsOk() {
        ZkuSmartTowerCallbackService service = mock(ZkuSmartTowerCallbackService.class);
        // Every callback request fails inside the service, as it would if the database were down.
        when(service.mtCallback(any(ZkuMtCommonReqApiDto.class))).thenThrow(new RuntimeException("db down"));
        ZkuSmartTowerCallbackController controller = new ZkuSmartTowerCallbackController();
        ReflectionTestUtils.setField(controller, "zkuSmartTowerCallbackService", service);
        ReflectionTestUtils.setField(controller, "wcsSmartTowerLogService", mock(WcsSmartTowerLogService.class));
        ReflectionTestUtils.setField(controller, "messageHelper", mock(MessageHelper.class));
        ZkuMtCommonReqApiDto req = new ZkuMtCommonReqApiDto();
        req.setId("MT01");
        req.setServerNo("15");

        // The controller must catch the exception and turn it into a response with the error
        // status, not let it escape.
        assertEquals(RespStatus.ERROR_INSTRUCTION, controller.mtCallback(req).getStatus());
    }
}
