/*
 * Runs the SQL from WmsAuxMoCodeCheckDataIntercept.getSql directly through selectOne, rather than
 * the full intercept, to see which order row and customer name it returns. Two orders share code
 * MO1, in orgs O2 and O1, with different customers. The query for O1 must return the O1 row with
 * Cust1.
 */
package com.renvevex.ims.common.intercept.wms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.bs.dbinit.table.BsCustTable;
import com.renvevex.ims.bs.dbinit.table.BsMoSchedTable;
import com.renvevex.ims.bs.dbinit.table.BsMoSmtTable;
import com.renvevex.ims.bs.dbinit.table.BsMoTable;
import com.renvevex.ims.bs.dbinit.table.BsPhasePrmTable;
import com.renvevex.ims.bs.dbinit.table.BsPhaseTable;
import com.renvevex.ims.bs.dbinit.table.BsPlTable;
import com.renvevex.ims.bs.dbinit.table.BsWplanTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 辅料工单检查取的是本组织的工单 (别的组织有同编号工单时也一样) 及其客户名称
 */
class WmsAuxMoCodeCheckDataInterceptTest {

    @Test
    void orderIsReadFromTheRequestedOrg() {
        TestDb db = new TestDb("zt_b1_wms_aux_mo");
        db.create(new BsMoTable(), new BsPhaseTable(), new BsPhasePrmTable(), new BsCustTable(), new BsMoSchedTable(),
                new BsMoSmtTable(), new BsWplanTable(), new BsPlTable());
        db.exec("create table vi_bs_prod (org_code varchar(20), prod_code varchar(40), prod_name varchar(80), prod_desc varchar(200))");
        // Customers are keyed only by cust_code, so the name found depends solely on which order
        // row the query picks.
        db.insert("bs_cust", Map.of("cust_code", "C1", "cust_name", "Cust1"));
        db.insert("bs_cust", Map.of("cust_code", "C2", "cust_name", "Cust2"));
        // The O2 order is inserted first, so a lookup that ignored org_code could return it, and
        // Cust2, instead.
        db.insert("bs_mo", Map.of("org_code", "O2", "mo_code", "MO1", "cust_code", "C2"));
        db.insert("bs_mo", Map.of("org_code", "O1", "mo_code", "MO1", "cust_code", "C1"));

        DataRow params = DataRowImpl.create().setString("org_code", "O1").setString("mo_code", "MO1");
        DataRow row = db.masterDaoHelper().selectOne(new WmsAuxMoCodeCheckDataIntercept().getSql(params), params);

        assertEquals("O1", row.getString("org_code"));
        assertEquals("Cust1", row.getString("cust_name"));
    }
}
