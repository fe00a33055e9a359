/*
 * Tests the tool up and down views. In the up test the service is mocked: scanMtoolUp names
 * scan_wp as the next scan and getResultMtoolUp supplies a result row. The test then checks that
 * five service calls happen in order and that the page moves to a wp_code input. The down test
 * uses a real down service and check helper with the support messages, and expects a
 * CheckException when org_code is missing.
 */
package com.renvevex.ims.mas.service.pdaview;

import static com.renvevex.ims.mas.service.pdaview.MasPdaTestSupport.fill;
import static com.renvevex.ims.mas.service.pdaview.MasPdaTestSupport.messages;
import static com.renvevex.ims.mas.service.pdaview.MasPdaTestSupport.step;
import static com.renvevex.ims.mas.service.pdaview.MasPdaTestSupport.view;
import static com.renvevex.ims.mas.service.pdaview.MasPdaTestSupport.vo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;

import com.renvevex.ims.common.service.mas.mtoolmanage.MasMtoolDownService;
import com.renvevex.ims.common.service.mas.mtoolmanage.MasMtoolUpService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.CheckException;
import com.renvevex.ims.fa.web.util.CheckHelper;

import org.junit.jupiter.api.Test;
import org.mockito.InOrder;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 刀具上下架: 上架扫刀具时先校验再保存, 之后按扫描结果提示下一项; 下架缺组织或刀具时不往下走
 */
class MasPdaMtoolVoServiceTest {

    @Test
    void mtoolUpChecksSavesAndPromptsForWhatTheScanNamesNext() {
        MasMtoolUpService service = mock(MasMtoolUpService.class);
        // The stubbed scan sets scan to scan_wp and sets a message on the params; the next step
        // shown on the page matches that scan value.
        doAnswer(inv -> {
            DataRow p = inv.getArgument(0);
            p.setString("scan", "scan_wp");
            p.setString("scan_message", "done");
            return null;
        }).when(service).scanMtoolUp(any(DataRow.class));
        // The result row supplies mo_code, prod_code, wp_code and mtool_code together with their
        // names.
        doAnswer(inv -> {
            ((DataRow) inv.getArgument(0)).setObject("row", fill(DataRowImpl.create(), "mo_code", "MO1", "prod_code", "P1",
                    "prod_name", "p", "prod_desc", "d", "wp_code", "WP1", "wp_name", "w", "mtool_code", "T1", "mtool_name", "t"));
            return null;
        }).when(service).getResultMtoolUp(any(DataRow.class));
        // The service is wired under the field name masMtoolService.
        MasPdaMtoolUpVoService up = view(new MasPdaMtoolUpVoService(), "masMtoolService", service);

        // last_step_temp is scan_wp, the same step that the scan stub reports.
        DataRow params = fill(step("scan_mtool"), "org_code", "001", "mo_code", "MO1", "mtool_code", "T1", "last_step_temp", "scan_wp");
        DataRow result = DataRowImpl.create();
        up.mtoolUp(params, result);

        // InOrder fails if the five calls are reordered, so both checks must come before the save,
        // and the save before the scan and the result.
        InOrder order = inOrder(service);
        order.verify(service).checkMtoolUpMoData(params);
        order.verify(service).checkMtoolUp(params);
        order.verify(service).saveMtoolUp(params);
        order.verify(service).scanMtoolUp(params);
        order.verify(service).getResultMtoolUp(params);
        // The view sets page y on the params.
        assertEquals("y", params.getString("page"));
        assertEquals("scan_wp", vo(result).getStepModel().getCurrentStep());
        // The next form's first input is wp_code, following the scan_wp step.
        assertEquals("wp_code", vo(result).getFormComponent().getComponents().get(0).getName());
    }

    @Test
    void mtoolDownWithoutOrgAndToolIsRefused() {
        // A real CheckHelper with real messages, not a mock, so its required-field check actually
        // runs.
        CheckHelper checkHelper = new CheckHelper();
        ReflectionTestUtils.setField(checkHelper, "messageHelper", messages());
        MasMtoolDownService service = new MasMtoolDownService();
        ReflectionTestUtils.setField(service, "messageHelper", messages());
        ReflectionTestUtils.setField(service, "checkHelper", checkHelper);
        MasPdaMtoolDownVoService down = view(new MasPdaMtoolDownVoService(), "masMtoolDownService", service);

        // Only mtool_code T1 is set; org_code is absent.
        DataRow params = step("scan_mtool");
        params.setString("mtool_code", "T1");
        // The CheckException raised by the real check reaches the caller.
        assertThrows(CheckException.class, () -> down.mtoolDown(params, DataRowImpl.create()));
    }
}
