/*
 * Creates bs_storeloc with location L1 in two stores, S1 disabled and S2 valid, then calls
 * checkStorelocCodeForBindByLpn. It expects only S2 in store_codes. The method writes its answer
 * into the params row it receives instead of returning it.
 */
package com.renvevex.ims.common.service.wms.putinmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import org.junit.jupiter.api.Test;

/**
 * 按标签绑定: 货位在多个仓库中使用时, 只返回有效、非仓库货位、类型不为3的仓库
 */
class WmsStorelocBindServiceTest {

    /** 停用仓库的同名货位不进入 store_codes */
    @Test
    void disabledStoreIsNotListedForTheStoreloc() {
        TestDb db = new TestDb("zt_g_wms_storeloc_bind");
        // Both rows have is_swh_loc n and type 1, so is_valid is the only thing that separates
        // them.
        db.exec("create table bs_storeloc (org_code varchar(20), store_code varchar(20), storeloc_code varchar(40),"
                        + " is_swh_loc varchar(1), storeloc_type int, is_valid varchar(1))",
                "insert into bs_storeloc values ('O1', 'S1', 'L1', 'n', 1, 'n'), ('O1', 'S2', 'L1', 'n', 1, 'y')");
        WmsStorelocBindService service = db.wire(new WmsStorelocBindService());
        DataRow params = DataRowImpl.create();
        params.setString("org_code", "O1");
        params.setString("storeloc_code", "L1");

        service.checkStorelocCodeForBindByLpn(params);

        // With one store left the value is exactly S2, with no separator.
        assertEquals("S2", params.getString("store_codes"));
    }
}
