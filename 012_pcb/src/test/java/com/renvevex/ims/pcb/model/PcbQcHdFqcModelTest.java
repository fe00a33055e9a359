package com.renvevex.ims.pcb.model;

import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.renvevex.ims.common.service.pcb.processinspectionmanage.PcbQcHdService;
import com.renvevex.ims.fa.web.cache.ModelCacheHelper;
import com.renvevex.ims.fa.web.impl.ConvertHelperImpl;
import com.renvevex.ims.fa.web.util.BaseWebAppConfigure;
import com.renvevex.ims.fa.web.util.GlobalRequestBodyHandler;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * FQC 检验单录入结果: 请求体如同级检验模型一样读入, 交给检验单服务
 */
class PcbQcHdFqcModelTest {

    @Test
    void editQcDataReadsTheRequestBody() throws Exception {
        ObjectMapper objectMapper = new ObjectMapper();
        RequestHelper requestHelper = new RequestHelper();
        ConvertHelperImpl convertHelper = new ConvertHelperImpl();
        ReflectionTestUtils.setField(convertHelper, "modelCacheHelper", mock(ModelCacheHelper.class));
        ReflectionTestUtils.setField(convertHelper, "requestHelper", requestHelper);
        ReflectionTestUtils.setField(convertHelper, "objectMapper", objectMapper);
        convertHelper.init();
        GlobalRequestBodyHandler handler = new GlobalRequestBodyHandler();
        ReflectionTestUtils.setField(handler, "convertHelper", convertHelper);
        ReflectionTestUtils.setField(handler, "requestHelper", requestHelper);
        List<HttpMessageConverter<?>> converters = new ArrayList<>();
        converters.add(new MappingJackson2HttpMessageConverter(objectMapper));
        new BaseWebAppConfigure().configureMessageConverters(converters);

        PcbQcHdService pcbQcHdService = mock(PcbQcHdService.class);
        PcbQcHdFqcModel model = new PcbQcHdFqcModel();
        ReflectionTestUtils.setField(model, "pcbQcHdService", pcbQcHdService);
        MockMvc mockMvc = MockMvcBuilders.standaloneSetup(model).setControllerAdvice(handler)
                .setMessageConverters(converters.toArray(new HttpMessageConverter<?>[0])).build();

        mockMvc.perform(post("/pcb/pcbQcHdFqc/editQcData").contentType(MediaType.APPLICATION_JSON)
                .content("{\"value\":{\"org_code\":\"001\",\"cl_code\":\"QC1\",\"check_type\":5}}")).andExpect(status().isOk());
        verify(pcbQcHdService).editQcData(argThat(params -> "QC1".equals(params.getString("cl_code"))));
    }
}
