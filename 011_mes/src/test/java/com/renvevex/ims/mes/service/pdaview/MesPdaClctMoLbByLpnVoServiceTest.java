/*
 * Tests collecting order labels by LPN. In a scan_lpn step the view checks the LPN through the
 * service and then saves it. The page, next step and dialog all stay on scan_lpn, so scanning goes
 * on. A failed check propagates its BusinessException before save is reached. The first two tests
 * use a mocked service with a local message helper. The third runs the real service's save against
 * a test database and expects one mes_mo_lb_mas row per label in ds_tf_lb.
 */
package com.renvevex.ims.mes.service.pdaview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsLpnAttrTable;
import com.renvevex.ims.common.service.mes.meslbmanage.MesClctMoLbService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.impl.LocalMessageHelperImpl;
import com.renvevex.ims.mes.dbinit.table.MesMoLbMasTable;
import com.renvevex.ims.mes.dbinit.table.MesMoLbTable;
import com.renvevex.ims.system.dbinit.table.ImsLogDataTable;
import com.renvevex.ims.system.dbinit.table.ImsLogTable;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 按 LPN 采集工单条码: 扫描的 LPN 先检查再保存, 之后停在扫描步骤; 检查不过则不保存
 */
class MesPdaClctMoLbByLpnVoServiceTest {

    private final MesClctMoLbService mesClctMoLbService = mock(MesClctMoLbService.class);
    private final MesPdaClctMoLbByLpnVoService view = new MesPdaClctMoLbByLpnVoService();

    /**
     * Fields are set by name through reflection, so they must match the field names in the view.
     */
    MesPdaClctMoLbByLpnVoServiceTest() {
        ReflectionTestUtils.setField(view, "messageHelper", new LocalMessageHelperImpl());
        ReflectionTestUtils.setField(view, "mesClctMoLbService", mesClctMoLbService);
    }

    /**
     * Builds the input all three tests share: scan_lpn step, order MO1 in org 001, LPN1, material
     * M1, and a ds_tf_lb table holding LB1 and LB2, each with lb_qty 1.
     */
    private static DataRow scanLpnParams() {
        DataRow params = DataRowImpl.create();
        params.setString("current_step", "scan_lpn");
        params.setString("org_code", "001");
        params.setString("mo_code", "MO1");
        params.setString("lpn", "LPN1");
        params.setString("mtrl_code", "M1");
        params.setString("mtrl_name", "N1");
        params.setString("mtrl_desc", "D1");
        DataTable labels = new DataTable();
        // DataTable.add takes DataRowImpl, hence the cast on the row that setString returns.
        labels.add((DataRowImpl) DataRowImpl.create().setString("lb_code", "LB1").setInt("lb_qty", 1));
        labels.add((DataRowImpl) DataRowImpl.create().setString("lb_code", "LB2").setInt("lb_qty", 1));
        params.setObject("ds_tf_lb", labels);
        return params;
    }

    @Test
    void scannedLpnIsCheckedSavedAndScanningGoesOn() {
        DataRow params = scanLpnParams();
        DataRow result = view.clctMoLbByLpn(params, DataRowImpl.create());

        verify(mesClctMoLbService).checkScanLpn(params);
        verify(mesClctMoLbService).save(params);
        PdaHtmlVo vo = PdaUtils.getPdaHtmlVo(result);
        assertEquals("scan_lpn", vo.getStepModel().getCurrentStep());
        // Current step and next step are both scan_lpn, so the page loops on the scan.
        assertEquals("scan_lpn", vo.getStepModel().getNextStep());
        assertEquals("scan_lpn", vo.getDialogComponent().getSkipToStep());
    }

    @Test
    void lpnThatFailsTheCheckIsNotSaved() {
        // any() makes the check fail whatever params it is given.
        doThrow(new BusinessException("lpn not of this mo")).when(mesClctMoLbService).checkScanLpn(any());
        // The exception reaches the caller as a BusinessException, not wrapped in another
        // exception.
        assertThrows(BusinessException.class, () -> view.clctMoLbByLpn(scanLpnParams(), DataRowImpl.create()));
        verify(mesClctMoLbService, never()).save(any());
    }

    @Test
    void labelsCollectedIntoMasMoGetTheirMasRows() {
        TestDb db = new TestDb("t011_mes_clct_lb_lpn");
        db.create(new MesMoLbTable(), new MesMoLbMasTable(), new BsLpnAttrTable(), new ImsLogTable(), new ImsLogDataTable());
        // checkData returns two answers in turn: the first call gets phase_code PHM, and the
        // second and any later calls get phase_type 5. What each check in save sees therefore
        // depends on the order of its checkData calls.
        when(db.checkHelper.checkData(any(DataRow.class)))
                .thenReturn(DataRowImpl.create().setString("phase_code", "PHM"), DataRowImpl.create().setInt("phase_type", 5));
        DataRow params = scanLpnParams();
        // lpn_id and init_lbtype_code are only added for the real save; the mocked tests never
        // read them.
        params.setString("lpn_id", "LPNID1");
        params.setString("init_lbtype_code", "LTM");

        db.wire(new MesClctMoLbService()).save(params);

        // Sorting by lb_code keeps the list order fixed. Both labels must appear, which shows save
        // writes a row for every label, not just the first.
        assertEquals(List.of("LB1", "LB2"), db.jdbc.getJdbcTemplate()
                .queryForList("select lb_code from mes_mo_lb_mas where org_code = '001' and mo_code = 'MO1' order by lb_code", String.class));
    }
}
