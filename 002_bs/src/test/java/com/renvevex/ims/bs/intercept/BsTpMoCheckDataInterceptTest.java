/*
 * Confirms that the fixed-process check (16384) does not fail when no order row is passed in for
 * filling. Product P1 with TP1 has no fixed process, while product P2 with TP2 has fixed process
 * F1 on work centre WC1. The mocked checkHelper returns pt_code PT1 for any check. Both calls pass
 * null as the row and must not throw.
 */
package com.renvevex.ims.bs.intercept;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsFixtpMasTable;
import com.renvevex.ims.bs.dbinit.table.BsFixtpTable;
import com.renvevex.ims.bs.dbinit.table.BsPhaseTable;
import com.renvevex.ims.bs.dbinit.table.BsTpTable;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.system.dbinit.table.ImsOrgTable;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 工单工艺的固定工艺检查 (16384): 没有要回填的工单资料行时, 找到固定工艺也只做检查, 不抛空指针
 */
class BsTpMoCheckDataInterceptTest {

    @Test
    void fixedProcessCheckWithoutRowDoesNotCrash() {
        TestDb db = new TestDb("t002_bs_tp_mo_check");
        db.create(new BsTpTable(), new BsFixtpTable(), new BsFixtpMasTable(), new BsPhaseTable(), new ImsOrgTable());
        db.insert("bs_tp", Map.of("org_code", "O1", "tp_code", "TP1", "phase_code", "PH1", "is_valid", "y"));
        db.insert("bs_tp", Map.of("org_code", "O1", "tp_code", "TP2", "phase_code", "PH1", "is_valid", "y"));
        // F1 ties product P2 to process TP2, so only the second call finds a fixed process.
        db.insert("bs_fixtp", Map.of("prod_fixtp_code", "F1", "org_code", "O1", "prod_code", "P2", "tp_code", "TP2"));
        db.insert("bs_fixtp_mas", Map.of("prod_fixtp_code", "F1", "org_code", "O1", "prod_fixtp_ver", "V1", "wc_code", "WC1"));
        // Any nested checkData call returns a row with pt_code PT1, which matches the pt_code
        // passed in the second call.
        when(db.checkHelper.checkData(any(DataRow.class))).thenReturn(DataRowImpl.create().setString("pt_code", "PT1"));
        BsTpMoCheckDataIntercept intercept = db.wire(new BsTpMoCheckDataIntercept(), mock(ColumnMapHelper.class), mock(BsOrgPrmService.class));

        assertDoesNotThrow(() -> intercept.check(params("P1", "TP1"), null));
        // A fixed process is found here, but with the row null there is nothing to fill and only
        // the check runs.
        assertDoesNotThrow(() -> intercept.check(params("P2", "TP2").setString("pt_code", "PT1"), null));
    }

    private static DataRow params(final String prodCode, final String tpCode) {
        return DataRowImpl.create().setString("org_code", "O1").setString("phase_code", "PH1").setString("prod_code", prodCode)
                .setString("tp_code", tpCode).setInt("mo_type", 1).setString("pl_code", "").setString("bom_ver", "").setLong("check_type", 16384L);
    }
}
