/*
 * Checks that the order stock-in view, after a confirmed save on the scan_lb_code step, passes the
 * params to saveSinData and that need_submit no longer remains in them. The service, authority and
 * column-map helpers are mocks, so only the view's own handling of params is tested.
 */
package com.renvevex.ims.mas.service.pdaview;

import static com.renvevex.ims.mas.service.pdaview.MasPdaTestSupport.fill;
import static com.renvevex.ims.mas.service.pdaview.MasPdaTestSupport.step;
import static com.renvevex.ims.mas.service.pdaview.MasPdaTestSupport.view;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.renvevex.ims.common.service.mas.mosinmanage.MasMoSinService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.cache.AuthorityHelper;

import org.junit.jupiter.api.Test;

/**
 * 工单入库: 确认保存后, 确认标记不留在页面数据里, 下一张单扫标签时不会不经确认又直接保存
 */
class MasPdaMoSinVoServiceTest {

    private final MasMoSinService service = mock(MasMoSinService.class);
    /**
     * A new view and mock are built per test instance, with the service wired under the field name
     * masMoSinService.
     */
    private final MasPdaMoSinVoService moSin = view(new MasPdaMoSinVoService(), "masMoSinService", service,
            "authorityHelper", mock(AuthorityHelper.class), "columnMapHelper", mock(ColumnMapHelper.class));

    @Test
    void aConfirmedSaveDoesNotLeaveTheConfirmationForTheNextScan() {
        // need_submit y is set together with the keys of order MO1 and sin code SIN1; the mocked
        // saveSinData does nothing.
        DataRow params = fill(step("scan_lb_code"), "org_code", "001", "mo_code", "MO1", "qlty_stat", "1", "sin_code", "SIN1",
                "need_submit", "y");
        moSin.masMoSin(params, DataRowImpl.create());

        // The very params object passed to masMoSin reaches saveSinData.
        verify(service).saveSinData(params);
        // need_submit is checked on that same object after masMoSin returns.
        assertFalse(params.exists("need_submit"));
    }
}
