/*
 * Calls the PDA LPN-merge view at step scan_lpn_three with one scanned LPN and checks the page it
 * returns. The view is built without Spring, and its message helper and mocked merge service are
 * set by reflection. The resulting page must move to step scan_lpn_four.
 */
package com.renvevex.ims.wms.service.pdaview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;

import com.renvevex.ims.common.service.wms.stockmanageattr.WmsLibraryLpnMergingByLpnService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.impl.LocalMessageHelperImpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * LPN 合并: 已扫 LPN 列表比页面要求的短时, 仍能给出扫描页面
 */
class WmsPdaLibraryLpnMergingVoServiceTest {

    /**
     * The view is built directly, so every field it uses must be set by reflection before the
     * call.
     */
    private final WmsPdaLibraryLpnMergingVoService view = new WmsPdaLibraryLpnMergingVoService();

    @Test
    void shortMergeListStillGivesAScanPage() {
        // A local message helper resolves the texts the page needs without a running context.
        ReflectionTestUtils.setField(view, "messageHelper", new LocalMessageHelperImpl());
        ReflectionTestUtils.setField(view, "wmsPdaLibraryLpnMergingByLpnService", mock(WmsLibraryLpnMergingByLpnService.class));
        // The params fix the current step at scan_lpn_three and the LPN count at 1. hidesuccessmo
        // is empty.
        DataRow params = DataRowImpl.create().setString("current_step", "scan_lpn_three").setString("org_code", "001")
                .setString("store_code", "S1").setString("mtrl_code", "M1").setString("mtrl_name", "N1")
                .setString("hidesuccessmo", "").setInt("lpn_num", 1).setNumeric("lpn_qty", BigDecimal.TEN);
        // The list holds one LPN and is a mutable ArrayList, so any add by the view does not throw
        // as it would on List.of.
        params.setObject("merge_lpn_list", new ArrayList<>(List.of("L1")));

        DataRow result = view.libraryLpnMerging(params, DataRowImpl.create());

        // The step is read back from the page object that PdaUtils takes from the result row.
        assertEquals("scan_lpn_four", PdaUtils.getPdaHtmlVo(result).getStepModel().getCurrentStep());
    }
}
