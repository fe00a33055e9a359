/*
 * Checks that the transfer-count limit mesp0036 is enforced when transfers between orders form a
 * loop. The test seeds a three-order cycle, mocks the phase parameter service to return a
 * threshold of 3, and expects checkUpMoTfGrpIsEmp to throw. The test completes only if the
 * backward walk counts each order once, so the traversal must terminate.
 */
package com.renvevex.ims.common.service.mes.prodmanage;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.dao.TestDb;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 物料转移: 转型转移次数 (mesp0036) 沿有效的转型转移逆向计数, 转移成环时每个工单只计一次
 */
class MesPreTranCommonServiceTest {

    @Test
    void transferLoopIsCountedOnceAndChecked() {
        TestDb db = new TestDb("zt_g_mes_pretran_common");
        // All three transfers have tf_stat 1 and close the loop A to B to C to A. Starting from A,
        // a walk that revisits orders would never end, while counting each order once gives 3.
        db.exec("create table bs_mo_tf (org_code varchar(20), mo_code varchar(60), mo_code_t varchar(60), tf_stat int, mtrl_tf_type int)",
                // A -> B -> C -> A
                "insert into bs_mo_tf values ('O1', 'A', 'B', 1, 2), ('O1', 'B', 'C', 1, 3), ('O1', 'C', 'A', 1, 2)");
        BsPhasePrmService bsPhasePrmService = Mockito.mock(BsPhasePrmService.class);
        // The threshold for organisation O1 and phase PH1 is 3, so the three transfers on the loop
        // reach it.
        Mockito.when(bsPhasePrmService.getLong("O1", "PH1", "mesp0036", true)).thenReturn(3L);
        MesPreTranCommonService service = db.wire(new MesPreTranCommonService(), bsPhasePrmService);
        DataRow moHd = DataRowImpl.create();
        moHd.setString("org_code", "O1");
        moHd.setString("mo_code", "A");
        moHd.setString("phase_code", "PH1");
        moHd.setString("mo_grp", null);
        DataRow row = DataRowImpl.create();
        // The order header carries the organisation, order A, phase PH1 and a null mo_grp; the
        // phase is what selects the mocked threshold.
        row.setObject("mo_hd", moHd);
        DataRow params = DataRowImpl.create();
        params.setObject("row", row);

        // 环上 3 次转移达到阈值 3
        assertThrows(BusinessException.class, () -> ReflectionTestUtils.invokeMethod(service, "checkUpMoTfGrpIsEmp", params));
    }
}
