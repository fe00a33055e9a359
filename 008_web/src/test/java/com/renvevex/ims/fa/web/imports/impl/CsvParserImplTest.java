/*
 * Reads a small CSV from bytes held in the parameters through CsvParserImpl, with the import
 * limits and message helper reached via an AppBeanContext. The parser is closed by
 * try-with-resources once the table has been checked.
 */
package com.renvevex.ims.fa.web.imports.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.ParamHelper;
import com.renvevex.ims.fa.web.util.AppBeanContext;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * A CSV with a title row and exactly import_max_record_count data rows loads every data row.
 */
class CsvParserImplTest {

    @Test
    void titleRowIsNotCountedAgainstTheImportLimit() throws Exception {
        ParamHelper paramHelper = mock(ParamHelper.class);
        when(paramHelper.getInt("import_max_file_size")).thenReturn(1024);
        // The file has three lines: one title line and two data lines. With a limit of 2, counting
        // the title line would go over the limit, but the test expects both data rows to load.
        when(paramHelper.getInt("import_max_record_count")).thenReturn(2);
        MessageHelper messageHelper = mock(MessageHelper.class);
        when(messageHelper.get(anyString())).thenAnswer(invocation -> invocation.getArgument(0));
        AppBeanContext appBeanContext = new AppBeanContext();
        ReflectionTestUtils.setField(appBeanContext, "paramHelper", paramHelper);
        ReflectionTestUtils.setField(appBeanContext, "messageHelper", messageHelper);

        DataRow params = DataRowImpl.create();
        // first_title y marks the first line as titles, so code,qty is not loaded as data.
        params.setString("first_title", "y");
        params.setString("charset", "UTF-8");
        params.setBytes("file_data", "code,qty\nA,1\nB,2\n".getBytes(StandardCharsets.UTF_8));
        try (CsvParserImpl parser = new CsvParserImpl(params)) {
            // The context is set before getData, because the limits are looked up through it.
            parser.setAppBeanContext(appBeanContext);
            DataTable data = parser.getData(100);
            assertEquals(2, data.size());
            // Loaded columns are named by position, column1 for the first field. Row index 1 is
            // the second data line, whose code is B.
            assertEquals("B", data.get(1).getString("column1"));
        }
    }
}
