/*
 * Checks that a department's new parent may not be one of its own descendants at any depth, with
 * the tree read only within the department's organisation. The test stores a chain in O1 and one
 * conflicting link in O2, wires the model, and calls beforeUpdateRow directly through the move
 * helper for each case.
 */
package com.renvevex.ims.system.model;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.dao.TestDb;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.system.dbinit.table.ImsDeptTable;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 部门: 上级部门不能是本部门的下级 (任意层), 同一组织内判断
 */
class ImsDeptModelTest {

    /**
     * One model instance is wired once and used by every move call.
     */
    private final ImsDeptModel model = new ImsDeptModel();

    @Test
    void parentCannotBeADescendantAtAnyDepth() {
        TestDb db = new TestDb("zt_ims_dept");
        db.create(new ImsDeptTable());
        // O1: A <- B <- C <- D, E 独立; O2 中 C 的上级是 X
        dept(db, "O1", "A", null);
        dept(db, "O1", "B", "A");
        dept(db, "O1", "C", "B");
        dept(db, "O1", "D", "C");
        dept(db, "O1", "E", null);
        dept(db, "O2", "C", "X");
        db.wire(model);

        // B, C and D all lie below A, at depths one to three, so each move would make a cycle and
        // must be refused.
        assertThrows(BusinessException.class, () -> move("A", "B"));
        assertThrows(BusinessException.class, () -> move("A", "C"));
        assertThrows(BusinessException.class, () -> move("A", "D"));
        // A is D's ancestor, not its descendant, and E is unrelated to A, so both moves are
        // allowed.
        assertDoesNotThrow(() -> move("D", "A"));
        assertDoesNotThrow(() -> move("A", "E"));
        // Within O2, C sits below X, so this move would be refused if O2's rows were counted;
        // within O1, C has no link to X, so it must pass.
        assertDoesNotThrow(() -> move("X", "C"));
    }

    /**
     * Builds an update row in O1 keyed by the old department code with the new parent and runs the
     * model's pre-update check on it; a rejected move surfaces as the exception.
     */
    private void move(final String deptCode, final String parentDeptCode) {
        DataRow row = DataRowImpl.create();
        row.setString("old_org_code", "O1");
        row.setString("old_dept_code", deptCode);
        row.setString("parent_dept_code", parentDeptCode);
        model.beforeUpdateRow(new UpdateRowEventObject(model, null, null, row, "update"));
    }

    private static void dept(final TestDb db, final String orgCode, final String deptCode, final String parentDeptCode) {
        Map<String, Object> row = new HashMap<>();
        row.put("org_code", orgCode);
        row.put("dept_code", deptCode);
        row.put("parent_dept_code", parentDeptCode);
        db.insert("ims_dept", row);
    }
}
