/*
 * Checks that the outbound-notice type check applies every requested rule when several check bits
 * are set. With check_type 512 | 1024, which is 1536, a type whose parameters satisfy the 512 rule
 * must still fail the 1024 rule. Type RT1 is seeded with five parameters, and the strategy service
 * is mocked to fixed answers, so the result depends only on those values.
 */
package com.renvevex.ims.common.intercept.wms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.dao.TestDb;

import org.junit.jupiter.api.Test;

/**
 * 出库通知单类型检查: 同时要求 512 与 1024 时, 类型通过 512 的参数组合后仍按 1024 的规则检查
 */
class WmsRoTypeCheckDataInterceptTest {

    @Test
    void typePassingBit512IsStillCheckedAgainstBit1024() {
        TestDb db = new TestDb("zt_h4_wms_ro_type_check");
        // Seeds type RT1 with the parameter values that the checks read from wms_ro_type_prm.
        db.exec("create table wms_ro_type (org_code varchar(20), ro_type_code varchar(40))",
                "create table wms_ro_type_prm (org_code varchar(20), ro_type_code varchar(40), ro_prm_code varchar(20), ro_prm_value varchar(20))",
                "insert into wms_ro_type values ('O1', 'RT1')",
                "insert into wms_ro_type_prm values ('O1', 'RT1', 'ro0002', '1'), ('O1', 'RT1', 'ro0012', '1'), ('O1', 'RT1', 'ro0013', '0'),"
                        + " ('O1', 'RT1', 'ro0014', '1'), ('O1', 'RT1', 'ro0017', '0')");
        WmsStrategyService strategyService = mock(WmsStrategyService.class);
        // Fixed strategy answers, 1, 1 and 0, for any org, type and third argument, so no strategy
        // table is needed.
        when(strategyService.getRoProcessStrategy(any(), any(), any())).thenReturn(1);
        when(strategyService.getRoScfmModelStrategy(any(), any(), any())).thenReturn(1);
        when(strategyService.getRoBillControlTypeStrategy(any(), any(), any())).thenReturn(0);
        WmsRoTypeCheckDataIntercept intercept = db.wire(new WmsRoTypeCheckDataIntercept(), strategyService, mock(ColumnMapHelper.class));
        DataRow row = DataRowImpl.create().setString("org_code", "O1").setString("ro_type_code", "RT1");

        BusinessException e = assertThrows(BusinessException.class,
                () -> intercept.check(DataRowImpl.create().setLong("check_type", 512L | 1024L), row));
        // wms.msg.0200 is the failure from the 1024 rule, raised after the type has passed the 512
        // rule.
        assertEquals("wms.msg.0200", e.getMessage());
    }
}
