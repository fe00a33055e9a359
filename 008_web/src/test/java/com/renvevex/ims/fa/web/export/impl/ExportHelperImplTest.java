/*
 * Checks ExportHelperImpl when the caller passes the table itself under export_table. Each test
 * builds a two-row table with a string, a numeric and a binary column, exports it to a mock HTTP
 * response and checks the body. The cases are CSV and text lines, the same CSV when paging asks
 * for page two, and Excel workbooks read back with POI. Collaborators are mocks or plain objects
 * set by reflection. The message mocks echo their key, so a title without a caption appears as its
 * key.
 */
package com.renvevex.ims.fa.web.export.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ConvertHelper;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.ParamHelper;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Exporting a table the caller holds writes a title line and one line per row in the requested
 * format and sends the file.
 */
class ExportHelperImplTest {

    /**
     * Rebuilt in setUp before every test, so stubs and fields do not carry over between tests.
     */
    private ExportHelperImpl exportHelper;

    @BeforeEach
    void setUp() {
        MessageHelper messageHelper = mock(MessageHelper.class);
        // Both get and getAsFormat return their first argument, so an expected title such as
        // column.qty is the message key itself.
        when(messageHelper.get(anyString())).thenAnswer(invocation -> invocation.getArgument(0));
        when(messageHelper.getAsFormat(anyString(), org.mockito.ArgumentMatchers.<Object>any())).thenAnswer(invocation -> invocation.getArgument(0));
        ParamHelper paramHelper = mock(ParamHelper.class);
        // The record limit of 1000 lies far above the two rows exported.
        when(paramHelper.getInt("export_max_record_count")).thenReturn(1000);
        when(paramHelper.getInt("export_compress_limit_size")).thenReturn(1024);
        UuidHelper uuidHelper = mock(UuidHelper.class);
        // thenReturn evaluates its value once, so every next call in one test returns the same id;
        // nanoTime keeps ids apart between tests.
        when(uuidHelper.next()).thenReturn("export-test-" + System.nanoTime());
        AppBeanContext appBeanContext = new AppBeanContext();
        // The same echoing message mock is placed in the AppBeanContext as well.
        ReflectionTestUtils.setField(appBeanContext, "messageHelper", messageHelper);

        exportHelper = new ExportHelperImpl();
        ReflectionTestUtils.setField(exportHelper, "checkHelper", mock(CheckHelper.class));
        ReflectionTestUtils.setField(exportHelper, "messageHelper", messageHelper);
        ReflectionTestUtils.setField(exportHelper, "uuidHelper", uuidHelper);
        ReflectionTestUtils.setField(exportHelper, "paramHelper", paramHelper);
        ReflectionTestUtils.setField(exportHelper, "appBeanContext", appBeanContext);
    }

    /**
     * Builds export params for the given format over a fresh two-row table.
     */
    private DataRow exportParams(final String format) {
        DataTable table = new DataTable();
        // code is a string column with caption Code; qty is numeric with no caption; att is binary
        // and gets no value in either row.
        ColumnAttribute code = new ColumnAttribute("code", "s");
        code.setCaption("Code");
        table.setColumnAttribute(code);
        table.setColumnAttribute(new ColumnAttribute("qty", "n"));
        table.setColumnAttribute(new ColumnAttribute("att", "b"));
        DataRowImpl row = new DataRowImpl();
        // A,1 holds a comma and the second code holds a double quote, so CSV quoting is exercised
        // by both rows.
        row.setString("code", "A,1");
        row.setNumeric("qty", new BigDecimal("2.5"));
        table.add(row);
        row = new DataRowImpl();
        row.setString("code", "B\"x");
        row.setNumeric("qty", new BigDecimal("3"));
        table.add(row);

        DataRow params = DataRowImpl.create();
        params.setString("format", format);
        // y asks to export all pages, and n turns column mapping off.
        params.setString("export_all_page", "y");
        params.setString("enable_column_map", "n");
        params.setObject("export_table", table);
        return params;
    }

    @Test
    void exportsCsvAndText() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // In CSV, A,1 is quoted for its comma and the quote in the second code is doubled inside
        // quotes, giving "B""x"; lines end with CR LF.
        exportHelper.export(exportParams("csv"), response, null);
        // binary columns are left out; titles come from the caption or the column message key
        assertEquals("Code,column.qty\r\n\"A,1\",2.5\r\n\"B\"\"x\",3\r\n", response.getContentAsString(StandardCharsets.UTF_8));

        response = new MockHttpServletResponse();
        // In text output fields are split by tabs and written as they are: neither the comma nor
        // the quote causes quoting.
        exportHelper.export(exportParams("txt"), response, null);
        assertEquals("Code\tcolumn.qty\r\nA,1\t2.5\r\nB\"x\t3\r\n", response.getContentAsString(StandardCharsets.UTF_8));

        // pdf is not one of the handled formats and must raise SystemException.
        assertThrows(SystemException.class, () -> exportHelper.export(exportParams("pdf"), new MockHttpServletResponse(), null));
    }

    @Test
    void exportsTheWholeTableWhenSelectParamsAskForPageTwo() throws Exception {
        // A bare convertHelper mock is added for this case; it answers any conversion with Mockito
        // defaults.
        ReflectionTestUtils.setField(exportHelper, "convertHelper", mock(ConvertHelper.class));
        DataRow params = exportParams("csv");
        params.setString("export_all_page", "n");
        // export_all_page is n and selectParams asks for page 2 of size 20, yet the expected body
        // is the full two-row CSV, the same as in the first test.
        params.setString("selectParams", "{\"pageNo\":2,\"pageSize\":20}");
        MockHttpServletResponse response = new MockHttpServletResponse();
        exportHelper.export(params, response, null);
        assertEquals("Code,column.qty\r\n\"A,1\",2.5\r\n\"B\"\"x\",3\r\n", response.getContentAsString(StandardCharsets.UTF_8));
    }

    @Test
    void exportsExcelWorkbooks() throws Exception {
        // Both Excel formats run through the same checks.
        for (String format : new String[] {"xls", "xlsx"}) {
            MockHttpServletResponse response = new MockHttpServletResponse();
            exportHelper.export(exportParams(format), response, null);
            // xls bytes are read with HSSFWorkbook and xlsx bytes with XSSFWorkbook;
            // try-with-resources closes the workbook.
            try (Workbook workbook = "xls".equals(format) ? new HSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray()))
                    : new XSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray()))) {
                Sheet sheet = workbook.getSheetAt(0);
                assertEquals("Code", sheet.getRow(0).getCell(0).getStringCellValue());
                assertEquals("A,1", sheet.getRow(1).getCell(0).getStringCellValue());
                // qty lands in a numeric cell holding 2.5, not in a text cell.
                assertEquals(2.5, sheet.getRow(1).getCell(1).getNumericCellValue());
                // getLastRowNum is zero-based, so 2 means the title row plus two data rows.
                assertEquals(2, sheet.getLastRowNum());
            }
        }
    }
}
