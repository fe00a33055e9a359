/*
 * Builds a standalone MockMvc that reads JSON bodies the way the web configuration does. A
 * ConvertHelperImpl is wired by reflection and initialised, GlobalRequestBodyHandler is registered
 * as controller advice, and the converter list is the one left after BaseWebAppConfigure has
 * trimmed it. One ObjectMapper is shared by the convert helper and the Jackson converter.
 */
package com.renvevex.ims.fa.web.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.renvevex.ims.fa.web.cache.ModelCacheHelper;
import com.renvevex.ims.fa.web.impl.ConvertHelperImpl;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * 测试用 MockMvc: 控制器经 Web 配置保留的转换器和全局请求体处理读入 JSON 请求体 (不启动服务).
 */
public final class TestMvc {

    private TestMvc() {
    }

    public static MockMvc standalone(final Object controller, final RequestHelper requestHelper) {
        ObjectMapper objectMapper = new ObjectMapper();
        ConvertHelperImpl convertHelper = new ConvertHelperImpl();
        // The model cache is only mocked, so nothing cached is available during conversion.
        ReflectionTestUtils.setField(convertHelper, "modelCacheHelper", mock(ModelCacheHelper.class));
        ReflectionTestUtils.setField(convertHelper, "requestHelper", requestHelper);
        ReflectionTestUtils.setField(convertHelper, "objectMapper", objectMapper);
        // init is called by hand after its fields are set, since nothing else in this setup calls
        // it.
        convertHelper.init();
        GlobalRequestBodyHandler handler = new GlobalRequestBodyHandler();
        ReflectionTestUtils.setField(handler, "convertHelper", convertHelper);
        ReflectionTestUtils.setField(handler, "requestHelper", requestHelper);

        // The list starts with a String converter and a Jackson converter.
        // configureMessageConverters must leave only the Jackson one, and the two asserts stop the
        // build otherwise.
        List<HttpMessageConverter<?>> converters = new ArrayList<>();
        converters.add(new StringHttpMessageConverter());
        converters.add(new MappingJackson2HttpMessageConverter(objectMapper));
        new BaseWebAppConfigure().configureMessageConverters(converters);
        assertEquals(1, converters.size());
        assertTrue(converters.get(0) instanceof MappingJackson2HttpMessageConverter);

        // setMessageConverters makes the standalone setup use exactly this trimmed list for
        // reading bodies.
        return MockMvcBuilders.standaloneSetup(controller).setControllerAdvice(handler)
                .setMessageConverters(converters.toArray(new HttpMessageConverter<?>[0])).build();
    }
}
