/*
 * Verifies that an update which changes only the pre-processing type of an existing record is
 * rejected when the new type is not defined for org 001, and saved when it is. The relation check
 * is stubbed to query bs_mpwork_type for checks whose model_code names that table, and to throw
 * common.column.undefined when nothing is found. Any other check passes and returns an empty row.
 */
package com.renvevex.ims.bs.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.when;

import com.renvevex.ims.bs.dbinit.table.BsMpworkTable;
import com.renvevex.ims.bs.dbinit.table.BsMpworkTypeTable;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.dao.TestDb;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 预加工维护: 只改预加工类型时, 类型须在本组织的预加工类型中存在
 */
class BsMpworkModelTest {

    @Test
    void changedTypeMustExistInTheOrg() {
        TestDb db = new TestDb("t002_bs_mpwork");
        db.create(new BsMpworkTable(), new BsMpworkTypeTable());
        db.insert("bs_mpwork_type", Map.of("org_code", "001", "mpwork_type_code", "T1", "mpwork_type_name", "T1"));
        db.insert("bs_mpwork_type", Map.of("org_code", "001", "mpwork_type_code", "T2", "mpwork_type_name", "T2"));
        db.insert("bs_mpwork", Map.of("org_code", "001", "mpwork_code", "W1", "mpwork_name", "W1", "mpwork_type_code", "T1", "mpwork_desc", "W1"));
        // 关联检查: 按类型表主键查不到即报未定义
        when(db.checkHelper.checkData(any(DataRow.class))).thenAnswer(inv -> {
            DataRow p = inv.getArgument(0);
            // The lookup binds org_code and mpwork_type_code from the check parameters, so both
            // names must be filled for an existing type to be found.
            if ("bs_mpwork_type".equals(p.getString("model_code")) && db.masterDaoHelper().selectOne(
                    "select 1 from bs_mpwork_type where org_code = :org_code and mpwork_type_code = :mpwork_type_code", p) == null) {
                throw new BusinessException("common.column.undefined");
            }
            return DataRowImpl.create();
        });
        BsMpworkModel model = db.wireModel(new BsMpworkModel());

        // T9 was never inserted, so this update throws. T2 does exist, so the next update is
        // stored and then read back.
        assertThrows(BusinessException.class, () -> model.update(type("T9")));
        model.update(type("T2"));
        assertEquals("T2", db.jdbc.queryForObject("select mpwork_type_code from bs_mpwork", Map.of(), String.class));
    }

    private static DataTable type(final String typeCode) {
        DataRow row = DataRowImpl.create();
        // The row carries only the old_ key values and the new type. W1 is located through
        // old_org_code and old_mpwork_code, and old_mpwork_type_code T1 matches the stored value.
        row.setString("_update_type_", "update");
        row.setString("old_org_code", "001");
        row.setString("old_mpwork_code", "W1");
        row.setString("old_mpwork_type_code", "T1");
        row.setString("mpwork_type_code", typeCode);
        DataTable rows = new DataTable();
        rows.add(row);
        return rows;
    }
}
