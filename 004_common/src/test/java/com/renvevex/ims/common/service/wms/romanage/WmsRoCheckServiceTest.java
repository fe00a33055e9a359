/*
 * Builds a three-level box tree P > B > C in bs_lpn_tree, with node paths .1., .1.2. and .1.2.3.,
 * and registers all three in bs_lpn_reg. It then calls the private top-box lookup for C through
 * reflection.
 */
package com.renvevex.ims.common.service.wms.romanage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 质检拉取: 外箱多层嵌套时, 外箱对应到最顶层外箱 (栈板), 而不是直接上层
 */
class WmsRoCheckServiceTest {

    /** 栈板P > 外箱B > 内箱C, LPN 在内箱C中: C 的最顶层是 P */
    @Test
    void nestedBoxMapsToTheTopBox() {
        TestDb db = new TestDb("zt_g_wms_ro_check_top");
        // C's ext_lpn names only B, its direct parent. Getting P requires going past one level,
        // which is exactly what separates top-box from parent-box behaviour.
        db.exec("create table bs_lpn_tree (org_code varchar(20), lpn varchar(60), ext_lpn varchar(60), node_path varchar(200), node_level int)",
                "create table bs_lpn_reg (lpn varchar(60), lpn_type int)",
                "insert into bs_lpn_tree values ('O1', 'P', null, '.1.', 0), ('O1', 'B', 'P', '.1.2.', 1), ('O1', 'C', 'B', '.1.2.3.', 2)",
                "insert into bs_lpn_reg values ('P', 2), ('B', 2), ('C', 2)");
        WmsRoCheckService service = db.wire(new WmsRoCheckService());
        DataRow params = DataRowImpl.create();
        params.setString("org_code", "O1");

        DataRow top = ReflectionTestUtils.invokeMethod(service, "getTopExtLpnForRoDtLpnExtLpnList", params,
                Arrays.<Object>asList("C"));

        // The result row is keyed by each queried LPN, with that LPN's top box as the value.
        assertEquals("P", top.getString("C"));
    }
}
