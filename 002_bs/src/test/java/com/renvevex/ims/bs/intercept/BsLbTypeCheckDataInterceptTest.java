/*
 * Tests the standard sub-label check: a label type passes only when it is listed as a standard
 * sub-label of the given order. L1 and L2 both exist as label types of O1, but MO1 lists only L2.
 * So L2 passes, and L1 is rejected even though MO1 does have a standard sub-label.
 */
package com.renvevex.ims.bs.intercept;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvevex.ims.bs.dbinit.table.BsLbtypeTable;
import com.renvevex.ims.bs.dbinit.table.BsMoLbStdaccTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 标准子标签检查 (2048): 标签类型须是工单的标准子标签之一, 工单有别的标准子标签不算
 */
class BsLbTypeCheckDataInterceptTest {

    @Test
    void onlyALabelTypeThatIsAStandardSubLabelOfTheOrderPasses() {
        TestDb db = new TestDb("t002_bs_lbtype_check");
        db.create(new BsLbtypeTable(), new BsMoLbStdaccTable());
        db.insert("bs_lbtype", Map.of("org_code", "O1", "lbtype_code", "L1"));
        db.insert("bs_lbtype", Map.of("org_code", "O1", "lbtype_code", "L2"));
        // The only standard sub-label row for MO1.
        db.insert("bs_mo_lb_stdacc", Map.of("org_code", "O1", "mo_code", "MO1", "sub_lbtype_code", "L2"));
        BsLbTypeCheckDataIntercept intercept = db.wire(new BsLbTypeCheckDataIntercept());

        assertDoesNotThrow(() -> intercept.check(params(), lbtype("L2")));
        // L1 is a valid label type but is not among MO1's sub-labels.
        assertThrows(BusinessException.class, () -> intercept.check(params(), lbtype("L1")));
    }

    private static DataRow params() {
        return DataRowImpl.create().setString("org_code", "O1").setString("mo_code", "MO1").setLong("check_type", 2048L);
    }

    /**
     * Second argument of check: the label type row being tested.
     */
    private static DataRow lbtype(final String code) {
        return DataRowImpl.create().setString("org_code", "O1").setString("lbtype_code", code);
    }
}
