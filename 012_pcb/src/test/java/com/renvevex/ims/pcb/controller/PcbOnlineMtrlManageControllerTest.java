/*
 * Checks that a PDA device loading request posted as JSON reaches the LPN device loading service
 * with the posted fields intact, using a standalone MockMvc around the controller and a Mockito
 * mock of the service.
 */
package com.renvevex.ims.pcb.controller;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.renvevex.ims.fa.web.util.RequestHelper;
import com.renvevex.ims.fa.web.util.TestMvc;
import com.renvevex.ims.pcb.service.pdaview.PcbPdaMtrlDevLpnVoService;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 设备上料 (按 LPN): PDA 请求经控制器交给设备上料服务
 */
class PcbOnlineMtrlManageControllerTest {

    @Test
    void deviceLoadingStepReachesItsService() throws Exception {
        PcbPdaMtrlDevLpnVoService service = mock(PcbPdaMtrlDevLpnVoService.class);
        PcbOnlineMtrlManageController controller = new PcbOnlineMtrlManageController();
        // No Spring context exists here, so the mock is set into the field by reflection.
        ReflectionTestUtils.setField(controller, "pcbPdaMtrlDevLpnVoService", service);

        // The parameters sit under value in the body; current_step scan_dev_code, org_code and
        // dev_code are what the request carries.
        TestMvc.standalone(controller, new RequestHelper()).perform(post("/pcb/pcbOnlineMtrlManage/pdaMtrlDevLpn/saveByLpn")
                .contentType(MediaType.APPLICATION_JSON)
                .content("{\"value\":{\"current_step\":\"scan_dev_code\",\"org_code\":\"001\",\"dev_code\":\"DV1\"}}")).andExpect(status().isOk());
        // Only dev_code DV1 is matched on the first argument, and the second argument is accepted
        // as anything.
        verify(service).saveByLpn(argThat(params -> "DV1".equals(params.getString("dev_code"))), any());
    }
}
