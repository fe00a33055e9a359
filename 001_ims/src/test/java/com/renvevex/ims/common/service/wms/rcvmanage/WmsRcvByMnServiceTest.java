/*
 * Checks that WmsRcvByMnService.checkStepSelectBill accepts one of four seeded wms_mn bills and
 * refuses the other three with a status message. setUp builds a fresh schema and seeds the bills
 * through bill(). It then plugs a real WmsRcvMnCheckDataIntercept, behind a mocked
 * InterceptHelper, into a spied CheckHelper, so bill checks run against the seeded rows while the
 * ims_org lookup is stubbed out. select() drives the service with an org and document code and
 * hands back the parameter row the service filled in.
 */
package com.renvevex.ims.common.service.wms.rcvmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsMoTable;
import com.renvevex.ims.common.intercept.wms.WmsRcvMnCheckDataIntercept;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.dao.impl.SqlConvertHelperImpl;
import com.renvevex.ims.fa.web.impl.ConvertHelperImpl;
import com.renvevex.ims.fa.web.util.CheckBridgeHelper;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.ConfigHelper;
import com.renvevex.ims.fa.web.util.InterceptHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;
import com.renvevex.ims.wms.dbinit.table.WmsMnTable;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 按计划领料选择单号: 只有启用领料、已审核、未领料完成的计划可以领料, 其余以状态不可操作的消息拒绝
 */
class WmsRcvByMnServiceTest {

    /**
     * JUnit Jupiter makes a new test instance for each test method, so every test gets a fresh
     * service. Its checkHelper exists only after setUp injects it by reflection.
     */
    private final WmsRcvByMnService service = new WmsRcvByMnService();

    @BeforeEach
    void setUp() {
        TestDb db = new TestDb("t001_wms_rcv_mn");
        db.create(new WmsMnTable(), new BsMoTable());
        // The arguments are rcv_type, pmn_audit_stat and rcv_stat. MN1 (2, 2, 1) is the accepted
        // bill. MN2, MN3 and MN4 each differ from it in at least one of these columns.
        bill(db, "MN1", 2, 2, 1);
        bill(db, "MN2", 0, 2, 0);
        bill(db, "MN3", 1, 2, 2);
        bill(db, "MN4", 1, 1, 0);

        WmsRcvMnCheckDataIntercept intercept = new WmsRcvMnCheckDataIntercept();
        // The intercept is built directly rather than by a container, so its messageHelper field
        // is filled by hand from the test database.
        ReflectionTestUtils.setField(intercept, "messageHelper", db.messageHelper);
        InterceptHelper interceptHelper = mock(InterceptHelper.class);
        // Only the "wms_rcv_mn" key returns the intercept; any other key gets Mockito's default
        // null.
        when(interceptHelper.getCheckDataIntercept("wms_rcv_mn")).thenReturn(intercept);
        ConfigHelper configHelper = mock(ConfigHelper.class);
        when(configHelper.getDatabaseType()).thenReturn(DatabaseType.POSTGRESQL);
        // A spy runs the real checkData for every table except those stubbed below.
        CheckHelper checkHelper = spy(new CheckHelper());
        // The test database injects these collaborators into the spied CheckHelper, so real checks
        // query db.jdbc.
        db.wire(checkHelper, db.jdbc, interceptHelper, configHelper, mock(RequestHelper.class), new SqlConvertHelperImpl(),
                new ConvertHelperImpl(), mock(ColumnMapHelper.class), mock(CheckBridgeHelper.class));
        // doReturn is needed with a spy, because when(...) would call the real checkData while
        // stubbing. Only ims_org lookups whose third argument is 3L get the empty row.
        doReturn(DataRowImpl.create()).when(checkHelper).checkData(eq("ims_org"), any(DataRow.class), eq(3L));
        ReflectionTestUtils.setField(service, "checkHelper", checkHelper);
    }

    /**
     * All bills share org 001 and pmn_type 2, so only the three status columns vary between them.
     */
    private static void bill(final TestDb db, final String code, final int rcvType, final int auditStat, final int rcvStat) {
        db.insert("wms_mn", Map.of("org_code", "001", "pmn_code", code, "pmn_type", 2, "rcv_type", rcvType,
                "pmn_audit_stat", auditStat, "rcv_stat", rcvStat));
    }

    /**
     * The service writes its results into params in place, so the same row is returned for
     * assertions. A refusal propagates as an exception.
     */
    private DataRow select(final String docCode) {
        DataRow params = DataRowImpl.create();
        params.setString("org_code", "001");
        params.setString("doc_code", docCode);
        service.checkStepSelectBill(params);
        return params;
    }

    @Test
    void onlyConfirmedBillsThatNeedReceiptAndAreNotFullyReceivedCanBeSelected() {
        // For an accepted bill, the service copies doc_code into mn_code and sets wave_ref_type to
        // 2.
        DataRow params = select("MN1");
        assertEquals("MN1", params.getString("mn_code"));
        assertEquals(2, params.getInt("wave_ref_type"));

        for (String refused : new String[] { "MN2", "MN3", "MN4" }) {
            // The third argument of assertThrows is the failure text, so a failing case names the
            // bill.
            SystemException e = assertThrows(SystemException.class, () -> select(refused), refused);
            assertEquals("common.column.stat.not.opt", e.getMessage(), refused);
        }
    }
}
