/*
 * Checks that re-issuing material in the SMT stage sends the resolved target main code to the
 * warehouse save, not the main code of the original outbound record. The warehouse service is
 * mocked and injected, its validation returns an empty row, and the row passed to
 * saveByMtrlForThird is captured and inspected.
 */
package com.renvevex.ims.common.service.mes.prodmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.common.service.wms.mompmanage.WmsSmtMpSaveService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 按物料产线调拨 (SMT 阶段): 再次领料用确定的目标主料, 不用原出库记录的主料
 */
class MesTranMtrlQdByMtrlServiceTest {

    @Test
    void smtIssueUsesResolvedTargetMainCode() {
        WmsSmtMpSaveService wmsSmtMpSaveService = Mockito.mock(WmsSmtMpSaveService.class);
        // Validation returns an empty row for any input, so the service goes on to the save step
        // without real warehouse data.
        Mockito.when(wmsSmtMpSaveService.checkByMtrlForThird(ArgumentMatchers.any())).thenReturn(DataRowImpl.create());
        MesTranMtrlQdByMtrlService service = new MesTranMtrlQdByMtrlService();
        ReflectionTestUtils.setField(service, "wmsSmtMpSaveService", wmsSmtMpSaveService);
        DataRow lpnBsMnLpnRow = DataRowImpl.create();
        // Each target column holds its own name as its value, so fields copied straight through
        // are non-null and easy to recognise.
        for (String column : new String[]{"pl_code_t", "lpn", "lpn_id", "wp_code_t", "dev_code_t", "sub_code_t", "pos_code_t", "mp_stat_t"}) {
            lpnBsMnLpnRow.setString(column, column);
        }
        lpnBsMnLpnRow.setString("org_code", "O1");
        lpnBsMnLpnRow.setString("mtrl_code", "A1");
        // OLD on the outbound record and NEW in the external parameters are distinct. This lets
        // the captured row show which source the service used.
        lpnBsMnLpnRow.setString("main_code", "OLD");
        lpnBsMnLpnRow.setLong("mn_inc", 1L);
        lpnBsMnLpnRow.setString("is_rcv", "n");
        lpnBsMnLpnRow.setString("is_out_qc", "n");
        DataRow bsMtrlRow = DataRowImpl.create();
        bsMtrlRow.setInt("mg_type", 2);
        DataRow externalParams = DataRowImpl.create();
        externalParams.setObject("bs_mtrl_row", bsMtrlRow);
        externalParams.setNumeric("qty", BigDecimal.TEN);
        externalParams.setString("main_code", "NEW");

        // Called reflectively with order MO2, the outbound record and the external parameters.
        ReflectionTestUtils.invokeMethod(service, "invokeWmsMpValidateAndSaveSmt", "MO2", lpnBsMnLpnRow, externalParams);
        ArgumentCaptor<DataRow> saved = ArgumentCaptor.forClass(DataRow.class);
        // verify defaults to exactly one call, so the save must happen once.
        Mockito.verify(wmsSmtMpSaveService).saveByMtrlForThird(saved.capture());
        assertEquals("NEW", saved.getValue().getString("main_code"));
    }
}
