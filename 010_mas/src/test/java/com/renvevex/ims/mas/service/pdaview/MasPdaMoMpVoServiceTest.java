/*
 * Exercises several PDA step views for material preparation, using the shared test helpers step,
 * view, vo and fill to build params, wire views and read back the PdaHtmlVo. The tests cover four
 * behaviours: the scan-code prompt after a table is selected, what table_clear tells the page to
 * clear, which key columns mark rows for removal after a first-preparation end, and the rejection
 * of an unknown LPN step. Each test builds its own views and mocks, so the tests share no state.
 */
package com.renvevex.ims.mas.service.pdaview;

import static com.renvevex.ims.mas.service.pdaview.MasPdaTestSupport.fill;
import static com.renvevex.ims.mas.service.pdaview.MasPdaTestSupport.step;
import static com.renvevex.ims.mas.service.pdaview.MasPdaTestSupport.view;
import static com.renvevex.ims.mas.service.pdaview.MasPdaTestSupport.vo;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.renvevex.ims.common.service.mas.mompmanage.MasMoMpForMasWholeByMtrlService;
import com.renvevex.ims.common.service.mas.rcvmanage.MasRcvOutByMtrlService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * 机加类工单备料(首料/整料/收退料)的PDA步骤: 扫码文本、清空返回、完成后删除已备完的行、未定义步骤
 */
class MasPdaMoMpVoServiceTest {

    @Test
    void scanCodeStepAsksForTheCodeTheViewNames() {
        MasRcvOutByMtrlService rcvOutService = mock(MasRcvOutByMtrlService.class);
        MasPdaRcvOutByMtrlVoService rcvOut = view(new MasPdaRcvOutByMtrlVoService(),
                "masRcvOutByMtrlService", rcvOutService, "checkHelper", mock(CheckHelper.class));
        // On the select_mtrl_table step, the view passes the same params to
        // checkStepSelectMtrlTable and then moves on to scan_code.
        DataRow params = step("select_mtrl_table");
        DataRow result = rcvOut.saveByMtrl(params, DataRowImpl.create());
        verify(rcvOutService).checkStepSelectMtrlTable(params);
        assertEquals("scan_code", vo(result).getStepModel().getCurrentStep());
        // The first form component's label contains the message key mas.msg.1130 for this view.
        assertTrue(vo(result).getFormComponent().getComponents().get(0).getLabel().contains("mas.msg.1130"));

        // 整料登账沿用仓库的扫码文本
        MasPdaMoMpForMasWholeByMtrlVoService whole = view(new MasPdaMoMpForMasWholeByMtrlVoService(),
                "masMoMpForMasWholeByMtrlService", mock(MasMoMpForMasWholeByMtrlService.class), "checkHelper", mock(CheckHelper.class));
        // The same step on the whole-by-material view yields a label containing wms.msg.0319, so
        // the prompt depends on the view.
        result = whole.saveByMtrl(step("select_mtrl_table"), DataRowImpl.create());
        assertTrue(vo(result).getFormComponent().getComponents().get(0).getLabel().contains("wms.msg.0319"));
    }

    @Test
    void tableClearKeepsTheMoWhenOnlyAProcessWasChosen() {
        MasPdaMoMpForMasWholeByLpnVoService whole = view(new MasPdaMoMpForMasWholeByLpnVoService());
        // table_clear is called with both mo_code and wp_code set.
        DataRow params = step("table_clear");
        params.setString("mo_code", "MO1");
        params.setString("wp_code", "WP1");
        DataRow result = DataRowImpl.create();
        whole.getPdaHtmlVoByStepTableClear(params, result);
        DialogComponent dialog = vo(result).getDialogComponent();
        // The dialog skips back to select_bill and clears only wp_code, leaving MO1 in place.
        assertEquals("select_bill", dialog.getSkipToStep());
        assertEquals(Arrays.asList("wp_code"), dialog.getClears());

        // With wp_code removed, the same step clears mo_code instead.
        params.remove("wp_code");
        result = DataRowImpl.create();
        whole.getPdaHtmlVoByStepTableClear(params, result);
        assertEquals(Arrays.asList("mo_code"), vo(result).getDialogComponent().getClears());
    }

    @Test
    void firstPreparationEndDropsTheFinishedProcessRows() {
        CheckHelper checkHelper = mock(CheckHelper.class);
        // Lookups in bs_mtrl with 1L return name n and description d, so the end step has a
        // material to show.
        when(checkHelper.checkData(eq("bs_mtrl"), any(DataRow.class), eq(1L))).thenReturn(fill(DataRowImpl.create(), "mtrl_name", "n", "mtrl_desc", "d"));
        MasPdaMoMpForMasFirstByLpnVoService first = view(new MasPdaMoMpForMasFirstByLpnVoService(), "checkHelper", checkHelper);
        // A full scan of LPN L1 with quantity 5 and lot LOT1 for material M1 on process WP1.
        // is_use_sku n and cal_res_type 1 stay fixed across the three cases below.
        DataRow params = fill(step("scan_lpn"), "org_code", "001", "mo_code", "MO1", "final_mtrl_code", "M1", "final_wp_code", "WP1",
                "final_scan_lpn", "L1", "final_lpn_qty", "5", "final_lotno", "LOT1", "is_use_sku", "n");
        params.setInt("cal_res_type", 1);

        // 工序备完: 按工序删行(不分作业单元)
        params.setString("wp_fbl_cmp", "y");
        DataRow result = DataRowImpl.create();
        first.getPdaHtmlVoByEnd(params, result);
        PdaHtmlVo vo = vo(result);
        // After the end step the page returns to scan_lpn for the next LPN.
        assertEquals("scan_lpn", vo.getStepModel().getCurrentStep());
        List<String[]> keys = vo.getSkipComponent().getPrimaryKeys();
        // The first set of removal keys is mo_code, dev_code, main_code and wp_code, with no
        // wu_code.
        assertArrayEquals(new String[]{"mo_code", "dev_code", "main_code", "wp_code"}, keys.get(0));

        // 只是作业单元备完: 删行时带上作业单元
        params.setString("wp_fbl_cmp", "n");
        params.setString("wu_fbl_cmp", "y");
        result = DataRowImpl.create();
        first.getPdaHtmlVoByEnd(params, result);
        // wu_code is added as a fifth key, so removal is narrowed to rows of that unit.
        assertArrayEquals(new String[]{"mo_code", "dev_code", "main_code", "wp_code", "wu_code"},
                vo(result).getSkipComponent().getPrimaryKeys().get(0));

        // 都未备完: 不删行
        params.setString("wu_fbl_cmp", "n");
        result = DataRowImpl.create();
        first.getPdaHtmlVoByEnd(params, result);
        // With neither flag set to y, no skip component is produced, so no rows are removed.
        assertEquals(null, vo(result).getSkipComponent());
    }

    @Test
    void anUndefinedLpnStepIsRejected() {
        // An unknown current step, with next_step set to scan_lpn.
        DataRow params = step("no_such_step");
        params.setString("next_step", "scan_lpn");
        // saveByLpnDefault throws a BusinessException instead of carrying on to scan_lpn.
        assertThrows(BusinessException.class,
                () -> view(new MasPdaMoMpForMasDiffByLpnVoService()).saveByLpnDefault(params, DataRowImpl.create()));
    }
}
