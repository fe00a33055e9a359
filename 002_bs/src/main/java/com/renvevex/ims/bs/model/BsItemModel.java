/*
 * Maintains the bs_item master data, whose read query adds the organization name and the creator
 * and updater names through left joins. The constructor fills new rows with is_valid "y", checks
 * org_code against ims_org, and adds item_type to the where columns used when rows are updated.
 * Before this model deletes a row, beforeUpdateRow calls checkReferencedBeforeDelete. That method
 * uses the row's item_type to choose which tables to search for the item code, and it rejects the
 * delete if any of them has a match.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

@DataModel("bs/bsItem")
public class BsItemModel extends MasterDataModel {
    /**
     * The verification rule and the update where columns are set here once, so every save through
     * this model uses them.
     */
    public BsItemModel() {
        this.setModelCode("bs_item");
        this.setBaseSelectSql(
                "select bs_item.*,\n" +
                        "ims_org.org_name,\n" +
                        "vi_created_name.created_name,\n" +
                        "vi_updated_name.updated_name\n" +
                        "from bs_item\n" +
                        "left join ims_org on bs_item.org_code = ims_org.org_code\n" +
                        "left join vi_created_name on bs_item.created_by=vi_created_name.user_code\n" +
                        "left join vi_updated_name on bs_item.updated_by=vi_updated_name.user_code\n"
        );
        this.setDefaultValueProvider(values -> {
            // 默认可用
            values.setString("is_valid", "y");
        });
        // The flag argument combines the option bits 1 and 8, and this rule reads it to decide how
        // org_code is checked against ims_org.
        this.addVerificationRule(new UpdateRelationVerificationRule(
                "org_code",
                "ims_org",
                CoreUtils.bitOr(1L, 8L)));
        //指定更新修改时，where字段
        this.setUpdateWhereColumns(new String[]{"item_type"});
    }

    /**
     * The check runs only for delete events that belong to this model, so events raised for other
     * models pass through unchanged.
     */
    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        boolean isDelete = "delete".equals(event.getUpdateType());
        DataRow currentRow = event.getCurrentRow();
        if (event.getModel() == this && isDelete) {
            // 删除前检查
            checkReferencedBeforeDelete(currentRow);
        }
    }

    /**
     * Values are read from the row or, if absent, from the old_ columns, so a delete request that
     * carries only old values still works. Each BusinessAssertion.isFalse stops the delete with a
     * reference message as soon as a referencing row is found. An item_type outside 1 to 4
     * triggers no query, so such items can always be deleted.
     */
    private void checkReferencedBeforeDelete(DataRow dataRow) {
        DataRow checkParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams, dataRow,
                "org_code",
                "item_code");
        int itemType = DataRowUtils.getIntOrOld(dataRow, "item_type");
        // For example, org_code "A" and item_code "kg" with item_type 1 make this query look for
        // bs_mtrl rows where org_code = 'A' and munit = 'kg'.
        if (1 == itemType) {
            // 单位设定，检查物料基本档
            String querySql = "select 1 from bs_mtrl" +
                    " where org_code=:org_code " +
                    "and munit=:item_code ";
            BusinessAssertion.isFalse(
                    masterDaoHelper.hasData(querySql, checkParams),
                    checkHelper.getDeleteReferenceMsg(checkParams, "item_code", "bs_mtrl"));
        }
        if (2 == itemType) {
            // 特采设定，检查检验特采方案
            String querySplSql = "select 1 from qc_spl_prj" +
                    " where org_code=:org_code " +
                    "and spl_tool_code=:item_code ";
            BusinessAssertion.isFalse(
                    masterDaoHelper.hasData(querySplSql, checkParams),
                    checkHelper.getDeleteReferenceMsg(checkParams, "item_code", "qc_spl_prj")
            );
            // 检查免检条件方案
            String qcMtrlSql = "select 1 from qc_mtrl_prj" +
                    " where org_code=:org_code " +
                    "and spl_tool_code =:item_code ";
            BusinessAssertion.isFalse(
                    masterDaoHelper.hasData(qcMtrlSql, checkParams),
                    checkHelper.getDeleteReferenceMsg(checkParams, "item_code", "qc_mtrl_prj"));
        }
        // This query does not filter on org_code, so a reference under any organization blocks the
        // delete.
        if (3 == itemType || 4 == itemType) {
            // 检查标签作业与工序用料退补料卡比
            String querSql = "select 1 from mes_mo_lbwp_rp" +
                    " where rp_meth_code=:item_code ";
            BusinessAssertion.isFalse(
                    masterDaoHelper.hasData(querSql, checkParams),
                    checkHelper.getDeleteReferenceMsg(checkParams, "item_code", "mes_mo_lbwp_rp"));
        }
    }


}
