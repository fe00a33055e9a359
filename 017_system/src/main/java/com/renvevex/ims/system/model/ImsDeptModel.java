/*
 * Keeps departments as a tree inside each org. The base select adds the org name and, through a
 * self join on org and parent code, the parent department's name. Verification rules tie org_code
 * to ims_org and parent_dept_code to ims_dept, and check bs_emp and ims_user references on delete.
 * beforeUpdateRow rejects a parent that is the department itself, one of its direct children or,
 * through isDeeperDescendant, any deeper descendant. It also rejects deleting a department that
 * still has children.
 */
package com.renvevex.ims.system.model;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

/**
 * 部门表
 *
 */
@DataModel("system/imsDept")
public class ImsDeptModel extends MasterDataModel {
    /**
     * 构造方法
     */
    public ImsDeptModel() {
        setModelCode("ims_dept");
        setBaseSelectSql("select ims_dept.*,\n" +
                "ims_org.org_name,\n" +
                "pre.dept_name as parent_dept_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from ims_dept\n" +
                "left join ims_dept pre on ims_dept.org_code = pre.org_code\n" +
                "and ims_dept.parent_dept_code = pre.dept_code\n" +
                "left join ims_org on ims_dept.org_code = ims_org.org_code\n" +
                "left join vi_created_name on ims_dept.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on ims_dept.updated_by=vi_updated_name.user_code\n");

        setDefaultValueProvider(defaultRow -> defaultRow.setString("is_valid", "y"));

        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(new Object[]{1L, 8L})));

        DataRow columnMap = new DataRowImpl();
        // Maps the referenced ims_dept column dept_code onto this row's parent_dept_code for the
        // relation check.
        columnMap.setString("dept_code", "parent_dept_code");
        addVerificationRule(new UpdateRelationVerificationRule("parent_dept_code", "ims_dept", CoreUtils.bitOr(new Object[]{1L, 8L}), columnMap));
        addVerificationRule(new DeleteReferenceVerificationRule("bs_emp"));
        addVerificationRule(new DeleteReferenceVerificationRule("ims_user"));
    }

    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        if (event.getModel() == this) {
            String updateType = event.getUpdateType();

            DataRow dataRow = event.getCurrentRow();
            // Deletes carry only old_ columns, so error messages then name old_dept_code.
            String deptCodeColumn = dataRow.exists("dept_code") ? "dept_code" : "old_dept_code";

            //新增、修改
            if ("insert".equals(updateType) || "update".equals(updateType)) {
                // An empty or absent parent skips both cycle checks.
                if (dataRow.existsAndNotEmpty("parent_dept_code")) {
                    String deptCode = DataRowUtils.getStringOrOld(dataRow, "dept_code");
                    String orgCode = DataRowUtils.getStringOrOld(dataRow, "org_code");

                    //上级部门编码不能等于当前部门
                    if (dataRow.getString("parent_dept_code").equals(deptCode)) {
                        throw new BusinessException(messageHelper.getAsFormat("common.column.value.not.eq", checkHelper.getColumnNameAndValue(dataRow, "parent_dept_code"),
                                checkHelper.getColumnNameAndValue(dataRow, deptCodeColumn)));
                    } else {
                        //上级部门编码不能是当前部门的子部门
                        String sql = "select dept_code from ims_dept\n" +
                                "where org_code=:org_code and dept_code =:parent_dept_code and parent_dept_code =:dept_code";
                        // This query finds the direct-child case, where the proposed parent's own
                        // parent is this department. For example, with B under A, giving A the
                        // parent B matches this row.
                        DataRow params = new DataRowImpl();
                        params.setObject("org_code", orgCode);
                        params.setObject("parent_dept_code", dataRow.getObject("parent_dept_code"));
                        params.setObject("dept_code", deptCode);

                        // The ancestor walk runs only when the direct-child query finds nothing.
                        if (this.masterDaoHelper.hasData(sql, params) || isDeeperDescendant(params)) {
                            throw new BusinessException(messageHelper.getAsFormat("common.column.value.parent.rel", checkHelper.getColumnNameAndValue(dataRow, "parent_dept_code"),
                                    checkHelper.getColumnNameAndValue(dataRow, deptCodeColumn)));
                        }
                    }
                }

            } else if ("delete".equals(updateType)) {
                //该部门还存在子部门无法删除
                String sql = "select dept_code from ims_dept\n" +
                        "where org_code=:old_org_code and parent_dept_code=:old_dept_code";

                // dataRow is bound directly as the parameters, supplying old_org_code and
                // old_dept_code.
                if (this.masterDaoHelper.hasData(sql, dataRow)) {
                    throw new BusinessException(messageHelper.getAsFormat("common.sub.data.not.delete", checkHelper.getColumnNameAndValue(dataRow, "old_dept_code")));
                }
            }
        }
    }

    /**
     * Walks up the ancestors of parent_dept_code within org_code and tells whether dept_code is
     * among them beyond the direct parent. Each step only follows departments not yet visited.
     */
    private boolean isDeeperDescendant(DataRow params) {
        // Each round joins one more ancestor: d1 is the parent of the proposed parent d0, d2 its
        // grandparent, and so on, all in the same org. The inequalities keep every joined
        // department distinct from all earlier ones, so a loop already in the data ends the walk.
        // For example, with C under B under A, giving A the parent C: d0=C, d1=B, and B's parent
        // is A, so the result is true at n=1. Each round sends two queries.
        StringBuilder sql = new StringBuilder("select d0.dept_code from ims_dept d0\n");
        StringBuilder where = new StringBuilder("where d0.org_code=:org_code and d0.dept_code=:parent_dept_code");
        for (int n = 1; ; n++) {
            sql.append("join ims_dept d").append(n).append(" on d").append(n).append(".org_code=d0.org_code and d")
                    .append(n).append(".dept_code=d").append(n - 1).append(".parent_dept_code\n");
            for (int j = 0; j < n; j++) {
                where.append(" and d").append(n).append(".dept_code<>d").append(j).append(".dept_code");
            }
            // No row means the chain ended, or would revisit a department, before reaching
            // dept_code.
            if (!this.masterDaoHelper.hasData(sql.toString() + where, params)) {
                return false;
            }
            if (this.masterDaoHelper.hasData(sql.toString() + where + " and d" + n + ".parent_dept_code=:dept_code", params)) {
                return true;
            }
        }
    }
}
