/*
 * Sends a save request from the PDA scan-LPN page with next_step set to the tower job info step.
 * It checks that the view shows that step and never calls the service save. The view gets its
 * message helper and a mocked bind service by reflection. The mock doubles as the probe for the
 * save call.
 */
package com.renvevex.ims.wms.service.pdaview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.renvevex.ims.common.service.wms.putinmanage.WmsSmartTowerStorelocBindByLpnService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.impl.LocalMessageHelperImpl;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 智能塔库位绑定: 在扫描 LPN 页面点塔作业信息按钮, 显示作业表而不保存
 */
class WmsPdaSmartTowerStorelocBindByLpnVoServiceTest {

    /**
     * The mock is kept as a field so the test can check afterwards that save was never reached.
     */
    private final WmsSmartTowerStorelocBindByLpnService service = mock(WmsSmartTowerStorelocBindByLpnService.class);

    private final WmsPdaSmartTowerStorelocBindByLpnVoService view = new WmsPdaSmartTowerStorelocBindByLpnVoService();

    @Test
    void towerJobInfoButtonShowsTheJobTable() {
        ReflectionTestUtils.setField(view, "messageHelper", new LocalMessageHelperImpl());
        ReflectionTestUtils.setField(view, "wmsSmartTowerStorelocBindByLpnService", service);
        // current_step scan_lpn combined with next_step tower_excute_info is the button request.
        // No LPN is given, only org, store and tower codes.
        DataRow params = DataRowImpl.create().setString("current_step", "scan_lpn").setString("next_step", "tower_excute_info")
                .setString("org_code", "001").setString("store_code", "S1").setString("tower_code", "T1");

        // saveByLpn is the single entry point, so the button case passes through the same method
        // as a real save.
        DataRow result = view.saveByLpn(params, DataRowImpl.create());

        assertEquals("tower_excute_info", PdaUtils.getPdaHtmlVo(result).getStepModel().getCurrentStep());
        // never() with any() fails on any saveByLpn call at all, whatever its argument.
        verify(service, never()).saveByLpn(any());
    }
}
