/*
 * Checks that the exception-handling view only redraws the list when current_step is list_exce and
 * next_step is neither add nor handle; here next_step is refreshButton. In that case addExce must
 * never be called. The service is a mock, so no database is involved.
 */
package com.renvevex.ims.mes.service.pdaview;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.renvevex.ims.common.service.mes.othermanage.MesMoExceHandleService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.impl.LocalMessageHelperImpl;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 工单异常处理: 异常列表刷新 (下一步不是新增或处理) 只重新显示列表, 不新增异常
 */
class MesPdaMoExceHandleVoServiceTest {

    @Test
    void refreshingTheListAddsNoException() {
        MesMoExceHandleService service = mock(MesMoExceHandleService.class);
        MesPdaMoExceHandleVoService view = new MesPdaMoExceHandleVoService();
        ReflectionTestUtils.setField(view, "messageHelper", new LocalMessageHelperImpl());
        ReflectionTestUtils.setField(view, "mesMoExceHandleService", service);
        DataRow params = DataRowImpl.create();
        // last_step, current_step and next_step together describe the move; only next_step sets it
        // apart from an add.
        params.setString("last_step", "select_org_code");
        params.setString("current_step", "list_exce");
        params.setString("next_step", "refreshButton");
        params.setString("org_code", "001");
        params.setString("mo_code", "MO1");

        view.moExceHandle(params, DataRowImpl.create());
        // Matching any() means no addExce call with any argument is allowed.
        verify(service, never()).addExce(any());
    }
}
