/*
 * Checks that an unhandled exception report filed under another organisation does not count as a
 * duplicate for a new report on the same order and exception. The test seeds one open
 * bs_exce_handle row for organisation O2, stubs the check helper so every master-data lookup
 * succeeds, and calls checkStepMoCode with parameters for organisation O1; the call must finish
 * without throwing.
 */
package com.renvevex.ims.common.service.mes.othermanage;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.util.FormatHelper;

import org.junit.jupiter.api.Test;

/**
 * 异常上报校验: 同一工单、同一异常的未处理上报只在本组织内算重复
 */
class MesMoExceHandleServiceTest {

    @Test
    void openHandleOfAnotherOrganisationIsNoDuplicate() {
        TestDb db = new TestDb("zt_common_mes_exce_handle");
        // The seeded row matches the request on exce_code E1, doc_code MO1 and exce_hand_stat 0,
        // and differs only in org_code (O2 against O1), so only the organisation filter can keep
        // it from being a duplicate.
        db.exec("create table bs_exce_handle (org_code varchar(20), exce_code varchar(40), exce_hand_stat int, doc_code varchar(60),"
                        + " wp_code varchar(40), dev_code varchar(40), is_auto_handle varchar(1), auto_handle_date timestamp,"
                        + " created_by varchar(40), created_date timestamp)",
                "insert into bs_exce_handle values ('O2', 'E1', 0, 'MO1', null, null, 'n', null, 'u2', now())");
        DataRow found = DataRowImpl.create();
        found.setString("phase_code", "P1");
        found.setString("phase_name", "P1");
        found.setString("prod_code", "PR1");
        found.setString("pl_code", "");
        // Every checkData call returns this same row, so any phase or product lookup the service
        // makes resolves to P1 and PR1 instead of failing.
        when(db.checkHelper.checkData(anyString(), any(DataRow.class), anyLong())).thenReturn(found);
        MesMoExceHandleService service = db.wire(new MesMoExceHandleService(), mock(FormatHelper.class));

        DataRow params = DataRowImpl.create();
        params.setString("org_code", "O1");
        params.setString("mo_code", "MO1");
        params.setString("phase_code", "P1");
        params.setString("pl_code", "");
        params.setString("dev_code", "");
        params.setString("wp_code", "");
        params.setString("exce_code", "E1");
        params.setString("is_auto_handle", "n");
        params.setObject("auto_handle_date", null);
        assertDoesNotThrow(() -> service.checkStepMoCode(params));
    }
}
