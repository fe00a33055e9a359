/*
 * Calls WmsStoreSynthBoardModel.queryMtrlLowerWarnData with two alarm rows passed through ext
 * under mtrl_alarm, and checks how the mocked MES and SMT services were asked. lowerData echoes
 * the line and phase conditions each call receives into the src column. The expected output shows
 * MES is queried once by line [P1] and once by phase [PH2], while SMT is queried by line only,
 * with the MES rows coming first.
 */
package com.renvevex.ims.wms.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.common.service.wms.mompmanage.WmsStoreLowForMesService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsStoreLowForSmtService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.cache.AuthorityHelper;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.mockito.stubbing.Answer;

/**
 * 综合看板物料低位预警: 选中线别的按线别查询, 未选线别 (整个阶段) 的按阶段另查 MES, 两者合并
 */
class WmsStoreSynthBoardModelTest {

    @Test
    void wholePhaseRowIsQueriedByPhaseBesideTheSelectedLine() {
        TestDb db = new TestDb("t001_wms_store_synth_board");
        WmsStoreLowForMesService mes = mock(WmsStoreLowForMesService.class);
        WmsStoreLowForSmtService smt = mock(WmsStoreLowForSmtService.class);
        // Each mocked call returns one row, so the result count equals the number of service
        // calls.
        when(mes.wmsStoreLowerForMes(any())).thenAnswer(lowerData("mes"));
        when(smt.wmsStoreLowerForSmt(any())).thenAnswer(lowerData("smt"));
        AuthorityHelper authorityHelper = mock(AuthorityHelper.class);
        when(authorityHelper.getOrgList("select")).thenReturn(List.of("001"));
        WmsStoreSynthBoardModel model = db.wireModel(new WmsStoreSynthBoardModel(), mes, smt, authorityHelper);

        DataTable alarm = new DataTable();
        alarm.add(DataRowImpl.create().setString("org_code", "001").setString("pl_code", "P1").setString("phase_code", "PH1"));
        // The empty pl_code marks a row for a whole phase rather than a line.
        alarm.add(DataRowImpl.create().setString("org_code", "001").setString("pl_code", "").setString("phase_code", "PH2"));
        SelectParams selectParams = new SelectParams();
        selectParams.getExt().setObject("mtrl_alarm", alarm);
        DataTable rows = model.queryMtrlLowerWarnData(selectParams);

        // The first MES call sends no phase, so PH1 of the line row is not sent. There is no SMT
        // phase call for PH2.
        assertEquals(List.of("mes pl=[P1] phase=null", "mes pl=null phase=[PH2]", "smt pl=[P1] phase=null"),
                rows.stream().map(row -> row.getString("src")).collect(Collectors.toList()));
    }

    /** 服务按收到的线别、阶段条件各返回一行 */
    private static Answer<DataRow> lowerData(final String service) {
        // Each answer reads the conditions row passed as the call's first argument.
        return inv -> {
            DataRow params = inv.getArgument(0);
            DataTable data = new DataTable();
            // lower_tag 1 and remain_dpart 0 are the same in every row. Only src varies, recording
            // which service was called and with what conditions.
            data.add(DataRowImpl.create().setNumeric("lower_tag", BigDecimal.ONE).setNumeric("remain_dpart", BigDecimal.ZERO)
                    .setString("src", service + " pl=" + value(params, "apl_codes") + " phase=" + value(params, "aphase_codes")));
            // The rows are wrapped under store_lower_data, the key the model reads the service
            // result from.
            return DataRowImpl.create().setObject("store_lower_data", data);
        };
    }

    private static Object value(final DataRow params, final String columnCode) {
        // An absent column becomes null, shown as "null" in src, so a missing condition is told
        // apart from a present one.
        return params.exists(columnCode) ? params.getObject(columnCode) : null;
    }
}
