/*
 * Places two lines of ship order MN1, seq 1 for M1 with RMA R1 and seq 2 for M2 with R2, then
 * calls checkLpnByPmnWaveRefType with wave reference type 11 for a scan of M2. The expected
 * check_rma_code of R2 shows the RMA is matched by seq, not taken from the order's first line.
 */
package com.renvevex.ims.common.service.wms.wavemanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;

import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnProdShipByMtrlService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import org.junit.jupiter.api.Test;

/**
 * 波次按物料拣货, 出货单 (wave_ref_type 11): 校验用的 RMA 码取所扫物料那一行 (按项次对应 wms_mn_mtrl)
 */
class WmsWavePickByMtrlServiceTest {

    @Test
    void shipLineRmaCodeIsTakenFromTheSameSeq() {
        TestDb db = new TestDb("zt_h_wms_wave_ship_rma");
        // bs_mn_mtrl and wms_mn_mtrl share org, order and seq, which is the only link between a
        // material line and its RMA code.
        db.exec(
                "create table bs_mn_mtrl (org_code varchar(20), mn_code varchar(60), seq int, mtrl_code varchar(60), main_code varchar(60))",
                "create table wms_mn_mtrl (org_code varchar(20), mn_code varchar(60), seq int, rma_code varchar(60))",
                "insert into bs_mn_mtrl values ('O1', 'MN1', 1, 'M1', 'M1'), ('O1', 'MN1', 2, 'M2', 'M2')",
                "insert into wms_mn_mtrl values ('O1', 'MN1', 1, 'R1'), ('O1', 'MN1', 2, 'R2')");
        WmsWavePickByMtrlService service = db.wire(new WmsWavePickByMtrlService(), mock(WmsMnProdShipByMtrlService.class));

        DataRow mpParams = DataRowImpl.create().setString("org_code", "O1").setString("pmn_code", "MN1")
                .setString("mtrl_code", "M2").setString("main_code", "M2");
        // The result is written onto mpParams rather than returned.
        service.checkLpnByPmnWaveRefType(mpParams, 11);

        assertEquals("R2", mpParams.getString("check_rma_code"));
    }
}
