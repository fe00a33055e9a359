/*
 * Confirms that the SMT transfer status check reads the order status from bs_mo for the caller's
 * organisation only. MO1 exists in O1 with status 1 and in O2 with status 2, and MO2 exists in O1
 * with status 2. The check for MO1 must fail on O1's row, while MO2 passes.
 */
package com.renvevex.ims.bs.intercept;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;

import com.renvevex.ims.bs.dbinit.table.BsMoFstTable;
import com.renvevex.ims.bs.dbinit.table.BsMoSchedTable;
import com.renvevex.ims.bs.dbinit.table.BsMoTable;
import com.renvevex.ims.bs.dbinit.table.BsPlTable;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 工单调拨信息的工单状态检查: 只看本组织的工单, 别的组织同编号工单的状态不算
 */
class BsMoCheckDataInterceptTest {

    @Test
    void smtTransferStatusCheckLooksOnlyAtTheOrdersOwnOrg() {
        TestDb db = new TestDb("t002_bs_mo_check");
        db.create(new BsMoTable(), new BsMoSchedTable(), new BsPlTable(), new BsMoFstTable());
        // smt_dev_tf is created by plain SQL and left empty.
        db.exec("create table smt_dev_tf (org_code varchar(20), pl_code varchar(20), mo_code_t varchar(40), dev_tf_stat numeric(2))");
        db.insert("bs_mo", Map.of("org_code", "O1", "mo_code", "MO1", "mo_stat", 1));
        // Same order code in another organisation, with the status that passes; if the query
        // ignored org_code it could pick this row.
        db.insert("bs_mo", Map.of("org_code", "O2", "mo_code", "MO1", "mo_stat", 2));
        db.insert("bs_mo", Map.of("org_code", "O1", "mo_code", "MO2", "mo_stat", 2));
        BsMoCheckDataIntercept intercept = db.wire(new BsMoCheckDataIntercept(), mock(ColumnMapHelper.class));

        assertThrows(BusinessException.class, () -> intercept.check(params("MO1"), mo("MO1")));
        assertDoesNotThrow(() -> intercept.check(params("MO2"), mo("MO2")));
    }

    private static DataRow params(final String moCode) {
        DataRow params = DataRowImpl.create().setString("org_code", "O1").setString("mo_code", moCode).setString("pl_code", "PL1");
        return params.setObject("check_type", BsCheckType.BsMo.SRUSE_SMT_DEV_TF);
    }

    private static DataRow mo(final String moCode) {
        // Both orders get mo_stat 1 here, yet MO2 passes, so the outcome comes from the stored
        // status and not from this row.
        return DataRowImpl.create().setString("org_code", "O1").setString("mo_code", moCode).setInt("mo_stat", 1).setInt("phase_type", 1);
    }
}
