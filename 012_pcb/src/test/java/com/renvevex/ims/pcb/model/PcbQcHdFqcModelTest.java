/*
 * Mounts PcbQcHdFqcModel in a standalone MockMvc with a mocked PcbQcHdService, posts an editQcData
 * request as JSON, and checks that the service receives the cl_code from the body.
 */
package com.renvevex.ims.pcb.model;

import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.renvevex.ims.common.service.pcb.processinspectionmanage.PcbQcHdService;
import com.renvevex.ims.fa.web.util.RequestHelper;
import com.renvevex.ims.fa.web.util.TestMvc;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;

/**
 * FQC 检验单录入结果: 请求体如同级检验模型一样读入, 交给检验单服务
 */
class PcbQcHdFqcModelTest {

    @Test
    void editQcDataReadsTheRequestBody() throws Exception {
        PcbQcHdService pcbQcHdService = mock(PcbQcHdService.class);
        PcbQcHdFqcModel model = new PcbQcHdFqcModel();
        // No Spring context exists here, so the mock service is set into the model field by
        // reflection.
        ReflectionTestUtils.setField(model, "pcbQcHdService", pcbQcHdService);
        MockMvc mockMvc = TestMvc.standalone(model, new RequestHelper());

        // The parameters sit under value in the body, and the request must answer 200 before the
        // service call is checked.
        mockMvc.perform(post("/pcb/pcbQcHdFqc/editQcData").contentType(MediaType.APPLICATION_JSON)
                .content("{\"value\":{\"org_code\":\"001\",\"cl_code\":\"QC1\",\"check_type\":5}}")).andExpect(status().isOk());
        // Matching cl_code QC1 shows the body was parsed and passed on, not replaced by an empty
        // row.
        verify(pcbQcHdService).editQcData(argThat(params -> "QC1".equals(params.getString("cl_code"))));
    }
}
