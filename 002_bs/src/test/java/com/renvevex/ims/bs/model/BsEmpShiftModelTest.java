/*
 * Starts with E1 on shift S1, then calls insertBsEmpShiftByEmp for E1 and E2 with shift S2. It
 * checks that each employee ends with exactly one S2 row.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvevex.ims.bs.dbinit.table.BsEmpShiftTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 按人员指定班次: 已有班次的人员改为新班次, 没有班次的人员新增班次
 */
class BsEmpShiftModelTest {

    @Test
    void employeesWithAndWithoutShiftAllGetTheShift() {
        TestDb db = new TestDb("t002_bs_emp_shift");
        db.create(new BsEmpShiftTable());
        db.insert("bs_emp_shift", Map.of("em_code", "E1", "org_code", "O1", "shift_code", "S1"));
        BsEmpShiftModel model = db.wireModel(new BsEmpShiftModel());

        Params params = new Params();
        params.setString("org_code", "O1");
        // emp_list is a comma-separated string; here one code already has a row and the other does
        // not.
        params.setString("emp_list", "E1,E2");
        params.setString("shift_code", "S2");
        model.insertBsEmpShiftByEmp(params);

        // Two rows in total show that E1 was updated in place, not given a second row.
        assertEquals(List.of("E1/S2", "E2/S2"), db.jdbc.queryForList("select em_code||'/'||shift_code from bs_emp_shift order by em_code",
                Map.of(), String.class));
    }
}
