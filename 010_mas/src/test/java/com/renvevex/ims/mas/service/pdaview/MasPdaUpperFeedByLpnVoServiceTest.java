/*
 * Checks the feed-by-LPN view at the work-station scan. The view must pass the params to
 * checkWpCode, then go to the step named in the step param. With no step param it goes to
 * scan_lpn.
 */
package com.renvevex.ims.mas.service.pdaview;

import static com.renvevex.ims.mas.service.pdaview.MasPdaTestSupport.step;
import static com.renvevex.ims.mas.service.pdaview.MasPdaTestSupport.table;
import static com.renvevex.ims.mas.service.pdaview.MasPdaTestSupport.view;
import static com.renvevex.ims.mas.service.pdaview.MasPdaTestSupport.vo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.renvevex.ims.common.service.mas.feedingmanage.MasUpperFeedByLpnService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import org.junit.jupiter.api.Test;

/**
 * 按LPN上料: 扫工站后按校验给出的下一步走(机台、作业单元或直接扫批次)
 */
class MasPdaUpperFeedByLpnVoServiceTest {

    private final MasUpperFeedByLpnService service = mock(MasUpperFeedByLpnService.class);
    /**
     * The mock is injected under the field name masUpperFeedByLpnService, so renaming that field
     * in the view breaks this test.
     */
    private final MasPdaUpperFeedByLpnVoService feed = view(new MasPdaUpperFeedByLpnVoService(), "masUpperFeedByLpnService", service);

    /**
     * Runs a single scan_wp_code step with station WP1 and an empty ds_mtrl_list table. It
     * verifies that checkWpCode received this exact params row and returns the current step the
     * view wrote. Each call builds a new row and result, so the three cases don't share state.
     */
    private String nextPageAfterWorkStation(String step) {
        DataRow params = step("scan_wp_code");
        params.setString("wp_code", "WP1");
        params.setString("wp_name", "WP one");
        params.setObject("ds_mtrl_list", table());
        // With null the key is left out entirely, so the third case covers a missing step, not an
        // empty one.
        if (step != null) {
            params.setString("step", step);
        }
        DataRow result = DataRowImpl.create();
        feed.getPdaHtmlVoByStepUpperFeedByLpn(params, result);
        verify(service).checkWpCode(params);
        return vo(result).getStepModel().getCurrentStep();
    }

    @Test
    void workStationScanLeadsToThePendingScan() {
        assertEquals("scan_dev_code", nextPageAfterWorkStation("scan_dev_code"));
        assertEquals("scan_wu_code", nextPageAfterWorkStation("scan_wu_code"));
        // With no step to follow, the view falls back to scanning the batch directly.
        assertEquals("scan_lpn", nextPageAfterWorkStation(null));
    }
}
