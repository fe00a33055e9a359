/*
 * Mounts a small controller in a standalone MockMvc with GlobalExceptionHandler as controller
 * advice, then posts to two endpoints that always throw BusinessException. The handler gets a real
 * RequestHelper by reflection, and the JSON it writes is checked field by field.
 */
package com.renvevex.ims.fa.web.util;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.renvevex.ims.fa.core.exception.BusinessException;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * A BusinessException thrown by a controller comes back as a ResultDto with its code and message.
 */
class GlobalExceptionHandlerTest {

    @RestController
    static class FailingController {
        @RequestMapping("/logged")
        public void logged() {
            // The code 4123 is passed in explicitly and must reach $.code unchanged.
            throw new BusinessException(4123, "stock short");
        }

        @RequestMapping("/quiet")
        public void quiet() {
            BusinessException exception = new BusinessException("lpn locked");
            // Switching the log flag off is what the /quiet case depends on for an empty
            // stackTrace.
            exception.setSupportLog(false);
            throw exception;
        }
    }

    @Test
    void businessExceptionBecomesResultDto() throws Exception {
        GlobalExceptionHandler handler = new GlobalExceptionHandler();
        ReflectionTestUtils.setField(handler, "requestHelper", new RequestHelper());
        MockMvc mockMvc = MockMvcBuilders.standaloneSetup(new FailingController()).setControllerAdvice(handler).build();

        // For a logged exception the stack trace text is sent back and contains the exception
        // class name.
        mockMvc.perform(post("/logged"))
                .andExpect(jsonPath("$.code").value(4123))
                .andExpect(jsonPath("$.message").value("stock short"))
                .andExpect(jsonPath("$.stackTrace").value(org.hamcrest.Matchers.containsString("BusinessException")));
        // the default code is 4000, and an exception that is not logged sends no stack trace
        mockMvc.perform(post("/quiet"))
                .andExpect(jsonPath("$.code").value(4000))
                .andExpect(jsonPath("$.message").value("lpn locked"))
                .andExpect(jsonPath("$.stackTrace").value(""));
    }
}
