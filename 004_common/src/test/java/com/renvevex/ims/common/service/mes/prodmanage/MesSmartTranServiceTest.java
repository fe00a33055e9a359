/*
 * Checks the per-work-order transfer quantity that the private ckStTfMoIsCalQty of
 * MesSmartTranService computes, with the phase parameter mesp0114 mocked to 2. The result is read
 * back from the q key of the row passed in.
 */
package com.renvevex.ims.common.service.mes.prodmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * MES智能转移: 按工单统计的转移数量
 */
class MesSmartTranServiceTest {

    /** mesp0114 为 2 时转移数量不含报废, 传入本次数量只替换未转移的良品数量 */
    @Test
    void passedScrapIsLeftOutOfTransferQtyWhenScrapNotCounted() {
        TestDb db = new TestDb("zt_mes_smart_tran_qty");
        db.exec("create table bs_mo (org_code text, mo_code text, p_qty numeric)",
                "create table bs_mo_prog (org_code text, mo_code text, t_qty numeric, scrap_qty numeric, tf_code text)",
                "insert into bs_mo values ('O1', 'MO1', 100)",
                "insert into bs_mo_prog values ('O1', 'MO1', 40, 3, 'TF1'), ('O1', 'MO1', 10, 2, '-')");
        BsPhasePrmService bsPhasePrmService = Mockito.mock(BsPhasePrmService.class);
        // The stub matches only org O1, phase PH1, mesp0114 and true. If mo_hd carried other
        // values, getInt would return the mock default 0.
        Mockito.when(bsPhasePrmService.getInt("O1", "PH1", "mesp0114", true)).thenReturn(2);
        MesSmartTranService service = db.wire(new MesSmartTranService(), bsPhasePrmService);
        DataRow row = DataRowImpl.create();
        row.setObject("mo_hd", DataRowImpl.create().setString("org_code", "O1").setString("phase_code", "PH1").setInt("cal_res_type", 1));
        DataRow params = DataRowImpl.create().setString("org_code", "O1").setString("mo_code", "MO1")
                .setNumeric("this_tqty", new BigDecimal(12)).setNumeric("this_scrapqty", new BigDecimal(3));

        ReflectionTestUtils.invokeMethod(service, "ckStTfMoIsCalQty", params, row);

        // 良品 40 + 10, 未转移的 10 换为 12
        assertEquals(52, row.getNumeric("q").intValueExact());
    }
}
