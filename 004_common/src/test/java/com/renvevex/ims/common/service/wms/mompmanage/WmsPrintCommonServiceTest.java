/*
 * Calls getPdaPrintData with PDA print data whose is_need_print is n, and checks that neither
 * print_datas nor label_temp_code is put on the result. The template lookup is stubbed to an empty
 * row and CheckHelper is a bare mock, so the declined flag is the only input being tested.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.CheckHelper;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 合盘(拆料)打印: PDA 传来 is_need_print = n 时不产生打印数据。
 */
class WmsPrintCommonServiceTest {

    @Test
    void noPrintDataWhenPrintingIsDeclined() {
        BsLabelPrintService labelPrintService = mock(BsLabelPrintService.class);
        // Any template check returns an empty row, so no template data can come from the lookup.
        when(labelPrintService.checkLabelTempData(any())).thenReturn(DataRowImpl.create());
        WmsPrintCommonService service = new WmsPrintCommonService();
        ReflectionTestUtils.setField(service, "bsLabelPrintService", labelPrintService);
        ReflectionTestUtils.setField(service, "checkHelper", mock(CheckHelper.class));

        DataRow printData = DataRowImpl.create();
        // check_type is stored as a Long, exactly as given.
        printData.setObject("check_type", 4096L);
        printData.setString("is_need_print", "n");
        printData.setString("prt_template_code", "T1");
        DataRow params = DataRowImpl.create();
        params.setString("label_temp_code", "T1");
        params.setObject("pda_print_data", printData);

        DataRow result = service.getPdaPrintData(params);

        // The test uses exists, so even a null or empty value under either key would make it fail.
        assertFalse(result.exists("print_datas"));
        assertFalse(result.exists("label_temp_code"));
    }
}
