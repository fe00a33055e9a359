/*
 * Tests the work-order check in ViBsMoSmtCheckDataIntercept against an in-memory database. The
 * setup is one material on order MO1, a params row that turns the store-permission check off while
 * requesting two check types, and an order row. The check must still throw BusinessException with
 * wms.msg.0598.
 */
package com.renvevex.ims.common.intercept.wms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvevex.ims.bs.dbinit.table.BsMnMtrlTable;
import com.renvevex.ims.bs.dbinit.table.BsMtrlTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 工单检查: 不检查仓库权限时, 同时要求的平库物料检查照样进行
 */
class ViBsMoSmtCheckDataInterceptTest {

    @Test
    void storePowerOffStillChecksFlatStoreMaterial() {
        TestDb db = new TestDb("zt_b1_vi_bs_mo_smt");
        db.create(new BsMtrlTable(), new BsMnMtrlTable());
        // Material M1 gets mg_type 2 and is listed on MO1 in bs_mn_mtrl; this is the data the
        // remaining check must reject.
        db.insert("bs_mtrl", Map.of("org_code", "O1", "mtrl_code", "M1", "mg_type", 2));
        db.insert("bs_mn_mtrl", Map.of("org_code", "O1", "mn_code", "MO1", "mtrl_code", "M1"));
        ViBsMoSmtCheckDataIntercept intercept = db.wire(new ViBsMoSmtCheckDataIntercept());

        DataRow params = DataRowImpl.create().setString("org_code", "O1").setString("mo_code", "MO1")
                .setString("is_check_user_store_power", "n");
        // Two separate bits are OR-ed into check_type (65536 | 131072 = 196608), so one value
        // requests both checks.
        params.setObject("check_type", 65536L | 131072L);
        DataRow mo = DataRowImpl.create().setString("org_code", "O1").setString("mo_code", "MO1").setInt("include_pos", 0);

        assertEquals("wms.msg.0598", assertThrows(BusinessException.class, () -> intercept.check(params, mo)).getMessage());
    }
}
