/*
 * Checks that completing a composite order through overMoIfIsComplexMo spreads the completed
 * quantity over its child orders and writes one bs_queue row for each child. The test builds the
 * tables in a fresh database and stubs code generation. It then calls the method through
 * ReflectionTestUtils and reads the queue back in mo_code order.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsMoTable;
import com.renvevex.ims.bs.dbinit.table.BsQueueTable;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 非 IMS 工单完工: 复合工单按子工单投产数量比例分配完工数量, 最后一张取余数
 */
class BsMoNotImsModelTest {

    @Test
    void completedQuantityIsSharedInProportionToTheChildOrders() {
        TestDb db = new TestDb("t002_bs_mo_not_ims");
        db.create(new BsMoTable(), new BsQueueTable());
        db.exec("create sequence queue_inc");
        // The child planned quantities 20, 30 and 50 add up to 100, which matches the composite
        // p_qty, so the shares are 20%, 30% and 50%.
        db.insert("bs_mo", Map.of("org_code", "001", "mo_code", "C1", "complex_mo_code", "CM", "prod_code", "P", "p_qty", new BigDecimal(20)));
        db.insert("bs_mo", Map.of("org_code", "001", "mo_code", "C2", "complex_mo_code", "CM", "prod_code", "P", "p_qty", new BigDecimal(30)));
        db.insert("bs_mo", Map.of("org_code", "001", "mo_code", "C3", "complex_mo_code", "CM", "prod_code", "P", "p_qty", new BigDecimal(50)));
        BsService bsService = mock(BsService.class);
        AtomicInteger trx = new AtomicInteger();
        // Each createCode call returns T1, T2 and so on, so every queue row the model writes gets
        // a distinct code.
        when(bsService.createCode(any(DataRow.class))).thenAnswer(inv -> "T" + trx.incrementAndGet());
        BsMoNotImsModel model = db.wireModel(new BsMoNotImsModel(), bsService);

        DataRow params = DataRowImpl.create();
        params.setString("org_code", "001");
        params.setString("mo_code", "CM");
        params.setNumeric("p_qty", new BigDecimal(100));
        // at_qty of 50 is the completed quantity to be divided among the children.
        params.setNumeric("at_qty", new BigDecimal(50));
        ReflectionTestUtils.invokeMethod(model, "overMoIfIsComplexMo", params);

        // Worked example: 50 × 20/100 = 10 and 50 × 30/100 = 15. The last child takes the
        // remainder, 50 − 10 − 15 = 25.
        assertEquals(List.of("C1/10", "C2/15", "C3/25"),
                db.jdbc.queryForList("select mo_code||'/'||quantity::int from bs_queue order by mo_code", Map.of(), String.class));
    }
}
