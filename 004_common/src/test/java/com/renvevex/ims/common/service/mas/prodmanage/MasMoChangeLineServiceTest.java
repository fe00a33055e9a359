/*
 * Runs the line-change flow of MasMoChangeLineService by calling queryBsMoProg, dissclineBsMoProg
 * and dissclineAddBsMoProg in that order on one params object. MO1 has progress rows seq 1 and 2,
 * each with a non-null tf_code, and the route code stays TP1. The new row must therefore be seq 3
 * on line PL2.
 */
package com.renvevex.ims.common.service.mas.prodmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;

import com.renvevex.ims.bs.dbinit.table.BsMoProgTable;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * MAS改线: 工艺不变且已有产量行都已转移时, 新产量行接在最大序号之后
 */
class MasMoChangeLineServiceTest {

    @Test
    void unchangedTpAfterAllRowsTransferredAddsTheNextSeq() {
        TestDb db = new TestDb("zt_common_mas_mo_change_line");
        db.create(new BsMoProgTable());
        db.insert("bs_mo_prog", Map.of("org_code", "O1", "mo_code", "MO1", "seq", 1, "tf_code", "TF1"));
        // seq 2 is the current maximum, so the next row is 2 + 1 = 3.
        db.insert("bs_mo_prog", Map.of("org_code", "O1", "mo_code", "MO1", "seq", 2, "tf_code", "-"));
        MasMoChangeLineService service = db.wire(new MasMoChangeLineService(), mock(BsService.class));
        // tp_code and new_tp_code are both TP1, which selects the unchanged-route case; PL2 is the
        // line the new row must carry.
        DataRow params = DataRowImpl.create().setString("org_code", "O1").setString("mo_code", "MO1").setString("tp_code", "TP1")
                .setString("new_tp_code", "TP1").setString("new_pl_code", "PL2").setInt("std_cy", 60);
        params.setObject("row", DataRowImpl.create());

        ReflectionTestUtils.invokeMethod(service, "queryBsMoProg", params);
        ReflectionTestUtils.invokeMethod(service, "dissclineBsMoProg", params);
        ReflectionTestUtils.invokeMethod(service, "dissclineAddBsMoProg", params);

        assertEquals("PL2", db.jdbc.getJdbcTemplate().queryForObject(
                "select pl_code from bs_mo_prog where org_code = 'O1' and mo_code = 'MO1' and seq = 3", String.class));
    }
}
