/*
 * Sends JSON bodies through the MockMvc built by TestMvc into a controller that just records what
 * it receives. It checks that a Params body converts its values by the types in attributes. It
 * checks that a DataTable body converts each row by its column types. Both cases also check that a
 * menu code from the body appears as the request attribute _menu_code_ while the controller runs.
 */
package com.renvevex.ims.fa.web.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * A JSON request body reaches a controller as Params or DataTable through the converters the web
 * configuration keeps, with values converted to the declared types.
 */
class GlobalRequestBodyHandlerTest {

    /**
     * The controller keeps the bound argument and reads _menu_code_ during the call, so the test
     * can inspect both after perform returns.
     */
    @RestController
    static class EchoController {
        Params params;
        DataTable dataTable;
        RequestHelper requestHelper;
        Object menuCode;

        @RequestMapping("/params")
        public void params(@RequestBody final Params params) {
            this.params = params;
            // The attribute is read inside the handler method, while the request is still being
            // served.
            this.menuCode = requestHelper.getAttribute("_menu_code_");
        }

        @RequestMapping("/table")
        public void table(@RequestBody final DataTable dataTable) {
            this.dataTable = dataTable;
            this.menuCode = requestHelper.getAttribute("_menu_code_");
        }
    }

    /**
     * JUnit 5 creates a new test instance per test method by default, so each test gets its own
     * controller.
     */
    private final EchoController controller = new EchoController();
    private MockMvc mockMvc;

    @BeforeEach
    void setUp() {
        RequestHelper requestHelper = new RequestHelper();
        controller.requestHelper = requestHelper;
        // The same RequestHelper goes to the controller and to TestMvc, so the attribute the body
        // handler sets is the one the controller reads.
        mockMvc = TestMvc.standalone(controller, requestHelper);
    }

    @Test
    void paramsBodyTakesDeclaredTypes() throws Exception {
        // The value object holds every field as a string, and attributes declare the target type:
        // n for qty, d for due_date, s for code. _menu_code_ sits among the values.
        String json = "{\"value\":{\"qty\":\"12.5\",\"due_date\":\"2024-05-01 10:00:00\",\"code\":\" A1 \",\"_menu_code_\":\"wms01\"},"
                + "\"attributes\":[{\"name\":\"qty\",\"type\":\"n\"},{\"name\":\"due_date\",\"type\":\"d\"},{\"name\":\"code\",\"type\":\"s\"}]}";
        mockMvc.perform(post("/params").contentType(MediaType.APPLICATION_JSON).content(json)).andExpect(status().isOk());

        Params params = controller.params;
        // compareTo is used because BigDecimal.equals also compares scale, and the converted value
        // may carry a different scale than 12.5.
        assertEquals(0, new BigDecimal("12.5").compareTo(params.getNumeric("qty")));
        // due_date, typed d, arrives as a java.util.Date rather than the sent string.
        assertTrue(params.getObject("due_date") instanceof Date);
        // string values are passed on as sent
        assertEquals(" A1 ", params.getString("code"));
        assertEquals("wms01", controller.menuCode);
    }

    @Test
    void dataTableBodyTakesColumnTypes() throws Exception {
        // Here the types come from columns, the row values are strings, and the menu code is the
        // top-level menuCode field.
        String json = "{\"columns\":[{\"name\":\"qty\",\"type\":\"n\"},{\"name\":\"seq\",\"type\":\"i\"}],"
                + "\"rows\":[{\"qty\":\"3.25\",\"seq\":\"7\"},{\"qty\":\"4\",\"seq\":\"8\"}],\"menuCode\":\"mes02\"}";
        mockMvc.perform(post("/table").contentType(MediaType.APPLICATION_JSON).content(json)).andExpect(status().isOk());

        DataTable dataTable = controller.dataTable;
        assertEquals(2, dataTable.size());
        assertEquals(0, new BigDecimal("3.25").compareTo(dataTable.get(0).getNumeric("qty")));
        // The string "7"/"8" of column seq, typed i, is read back as the int 8 in the second row.
        assertEquals(8, dataTable.get(1).getInt("seq"));
        assertEquals("mes02", controller.menuCode);
    }
}
