/*
 * Runs the PDA location-change-by-material view at step choose_lpn_stock_record with an empty
 * stock table. It checks that the view reloads stock for the source location and stays on that
 * step. Two mocked services are injected by reflection: the change service must receive the query,
 * and the bind service's LPN check must not run. Both mocks are fields so the test can verify
 * calls on them.
 */
package com.renvevex.ims.wms.service.pdaview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.renvevex.ims.common.service.wms.putinmanage.WmsStorelocBindService;
import com.renvevex.ims.common.service.wms.putinmanage.WmsStorelocChangeService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.impl.LocalMessageHelperImpl;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 库位调整-按物料: 库存表未选中任何行就点下一步时, 重新显示库存表
 */
class WmsPdaStorelocChangeByMtrlVoServiceTest {

    /**
     * The bind service is used only for the negative check that its LPN check never runs.
     */
    private final WmsStorelocBindService wmsStorelocBindService = mock(WmsStorelocBindService.class);

    /**
     * The change service supplies the stock query that the view must call again.
     */
    private final WmsStorelocChangeService wmsStorelocChangeService = mock(WmsStorelocChangeService.class);

    private final WmsPdaStorelocChangeByMtrlVoService view = new WmsPdaStorelocChangeByMtrlVoService();

    @Test
    void nextWithoutSelectedRowShowsTheStockTableAgain() {
        ReflectionTestUtils.setField(view, "messageHelper", new LocalMessageHelperImpl());
        ReflectionTestUtils.setField(view, "wmsStorelocBindService", wmsStorelocBindService);
        // Both services must be set, since the view may reach either one at this step.
        ReflectionTestUtils.setField(view, "wmsStorelocChangeService", wmsStorelocChangeService);
        // Only the source location is given, with no target location and no material code, because
        // the stock query reads by source location.
        DataRow params = DataRowImpl.create().setString("current_step", "choose_lpn_stock_record").setString("org_code", "001")
                .setString("store_code", "S1").setString("src_storeloc_code", "LOC1");
        // An empty table means the user pressed next without choosing a row.
        params.setObject("bs_lpn_stock_data_table", new DataTable());

        DataRow result = view.storelocChangeByMtrl(params, DataRowImpl.create());

        // Staying on choose_lpn_stock_record shows the stock table again.
        assertEquals("choose_lpn_stock_record", PdaUtils.getPdaHtmlVo(result).getStepModel().getCurrentStep());
        // The reload must use the same params object the view received.
        verify(wmsStorelocChangeService).queryLpnStockByStorelocForChangeByMtrl(params);
        // With no row chosen, the LPN check for binding is skipped.
        verify(wmsStorelocBindService, never()).checkLpnIdForStorelocBind(any());
    }
}
