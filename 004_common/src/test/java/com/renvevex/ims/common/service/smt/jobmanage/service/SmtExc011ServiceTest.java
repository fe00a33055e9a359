/*
 * Checks the private getAdsTmp, called by reflection, when stencils are looked up by special
 * material. An order whose board has no bs_mtrl_stencil row yields null, and one with a row yields
 * a result. Both boards are materials with mtrl_spcl 4; only PCB2 has a stencil row, with bom_side
 * 1 matching the bom_side that mo() puts on the order.
 */
package com.renvevex.ims.common.service.smt.jobmanage.service;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.TestDb;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * SMT钢网异常 (exce_011): 按特殊物料找钢网 (mesp0027 = 2) 时, 没有钢网资料的工单不参与检查
 */
class SmtExc011ServiceTest {

    @Test
    void orderWithoutStencilForItsSpecialMaterialIsSkipped() {
        TestDb db = new TestDb("zt_c_smt_exc011");
        db.exec("create table bs_mo_mtrlloc (org_code varchar(20), mo_code varchar(40), mtrl_code varchar(40))",
                "create table bs_mtrl (org_code varchar(20), mtrl_code varchar(40), mtrl_spcl int)",
                "create table bs_mtrl_stencil (org_code varchar(20), mtrl_code varchar(40), bom_side int)",
                "insert into bs_mo_mtrlloc values ('O1', 'MO1', 'PCB1'), ('O1', 'MO2', 'PCB2')",
                "insert into bs_mtrl values ('O1', 'PCB1', 4), ('O1', 'PCB2', 4)",
                "insert into bs_mtrl_stencil values ('O1', 'PCB2', 1)");
        SmtExc011Service service = db.wire(new SmtExc011Service());

        // MO1 的板没有钢网资料, MO2 的有
        assertNull(ReflectionTestUtils.invokeMethod(service, "getAdsTmp", mo("MO1"), 0, 2));
        // The last argument, 2, matches the mesp0027 = 2 setting named in the class comment; the
        // same arguments are passed for both orders, so only the stencil data differs.
        assertNotNull(ReflectionTestUtils.invokeMethod(service, "getAdsTmp", mo("MO2"), 0, 2));
    }

    /**
     * bom_side 1 on the order row matches the side stored for PCB2's stencil.
     */
    private static DataRow mo(String moCode) {
        return DataRowImpl.create().setString("org_code", "O1").setString("mo_code", moCode).setInt("bom_side", 1);
    }
}
