/*
 * Builds a small in-memory schema where outer box P1 holds LPNs L1 and L2, each tied to a
 * different outbound order. It then calls the private check for the scan-outer-box step and
 * expects a refusal, because one of the two orders is already picked. The tables are created once
 * for the class and shared by its test.
 */
package com.renvevex.ims.common.service.wms.billmpmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.dao.TestDb;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 扫描外箱: 箱内LPN近半年出现在两张出库单中, 只要其中一张已拣选就不允许操作
 */
class WmsSwhDevByLpnExtLpnCheckTest {

    private static TestDb db;

    @BeforeAll
    static void createTables() {
        db = new TestDb("zt_e_swh_dev_ext_lpn_picked");
        // Both stock rows name P1 as their ext_lpn, so scanning P1 reaches both LPNs. The
        // mn_out_date of now() puts both order rows in the recent period the class comment
        // describes.
        db.exec(
                "create table bs_lpn_tree (org_code varchar(20), lpn varchar(60), node_path varchar(200))",
                "create table bs_lpn_stock (org_code varchar(20), lpn_id varchar(60), ext_lpn varchar(60), loc_stat int)",
                "create table bs_mn_lpn (org_code varchar(20), lpn_id varchar(60), mn_code varchar(60), mn_src_type int, lpn_mp_stat int, mn_out_date timestamp)",
                "insert into bs_lpn_tree values ('O1', 'P1', '.T1.')",
                "insert into bs_lpn_stock values ('O1', 'L1', 'P1', 2), ('O1', 'L2', 'P1', 2)",
                // MN1 未拣选, MN2 已拣选(lpn_mp_stat=2)
                "insert into bs_mn_lpn values ('O1', 'L1', 'MN1', 1, 1, now()), ('O1', 'L2', 'MN2', 1, 2, now())");
    }

    @Test
    void extLpnPickedOnAnyRecentOrderIsRefused() {
        WmsSwhDevByLpnService service = db.wire(new WmsSwhDevByLpnService(), mock(BsLpnCommonService.class));
        DataRow params = DataRowImpl.create().setString("org_code", "O1").setString("ext_lpn", "P1").setInt("pmn_type", 1);

        // The method is private, so reflection reaches it with "y" as its second argument. The
        // refusal must come out as a BusinessException that carries the message key.
        BusinessException e = assertThrows(BusinessException.class,
                () -> ReflectionTestUtils.invokeMethod(service, "checkStepScanExtLpn", params, "y"));

        assertEquals("wms.msg.0964", e.getMessage());
    }
}
