/*
 * Maintains the bs_ng_type master table as a tree, where parant_ng_type_code points to another
 * type in the same organization. The constructor joins the parent row to show its name and checks
 * that org_code and the parent code exist. beforeUpdateRow rejects a type that is its own parent,
 * and a delete of a type that still has children. afterUpdateRow copies a changed is_valid down to
 * a type's direct children, so disabling a parent also disables the types directly under it.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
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

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 不良类别主数据：数据模型
 * </p>
 *
 */
@DataModel("bs/bsNgType")
public class BsNgTypeModel extends MasterDataModel {

    public BsNgTypeModel() {
        setModelCode("bs_ng_type");
        // The self-join aliased pre finds the parent by org_code and parant_ng_type_code and
        // returns its name as parant_ng_type_name; top-level types get null.
        setBaseSelectSql("select bs_ng_type.*,\n" +
                "ims_org.org_name,\n" +
                "pre.ng_type_name parant_ng_type_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_ng_type\n" +
                "left join bs_ng_type pre on pre.org_code = bs_ng_type.org_code and pre.ng_type_code = bs_ng_type.parant_ng_type_code \n" +
                "left join ims_org on bs_ng_type.org_code=ims_org.org_code\n" +
                "left join vi_created_name on bs_ng_type.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_ng_type.updated_by=vi_updated_name.user_code\n");
        setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
        });
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                        CoreUtils.bitOr(9L)));
        // columnMap pairs bs_ng_type's ng_type_code with this row's parant_ng_type_code, so the
        // relation rule looks the parent up by its type code.
        DataRow columnMap = new DataRowImpl();
        columnMap.setString("ng_type_code", "parant_ng_type_code");
        addVerificationRule(new UpdateRelationVerificationRule("parant_ng_type_code", "bs_ng_type",
                        CoreUtils.bitOr(9L), columnMap));
        // A type still referenced by bs_ng_item can't be deleted.
        addVerificationRule(new DeleteReferenceVerificationRule("bs_ng_item"));
    }

    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        if (event.getModel() == this) {
            DataRow dataRow = event.getCurrentRow();
            final String updateType = event.getUpdateType();
            if ("insert".equals(updateType) || "update".equals(updateType)) {
                // Only a non-empty parent code is compared, so top-level types always pass.
                if (dataRow.existsAndNotEmpty("parant_ng_type_code")) {
                    // Falling back to the old value lets an update that sends only a new parent
                    // code still be compared with the type's existing code.
                    final String ngTypeCode = DataRowUtils.getStringOrOld(dataRow, "ng_type_code");
                    if (dataRow.getString("parant_ng_type_code").equals(ngTypeCode)) {
                        // The message names the column that actually holds the compared code:
                        // ng_type_code if it was sent, otherwise old_ng_type_code. Example: saving
                        // type A01 with parent A01 is rejected.
                        final String ngTypeColumn = dataRow.exists("ng_type_code") ? "ng_type_code" : "old_ng_type_code";
                        throw new BusinessException(messageHelper.getAsFormat("common.column.value.not.eq",
                                        checkHelper.getColumnNameAndValue(dataRow, "parant_ng_type_code"),
                                        checkHelper.getColumnNameAndValue(dataRow, ngTypeColumn)));
                    }
                }
            } else if ("delete".equals(event.getUpdateType())) {
                // Children are found by parent code within the same organization, using the
                // deleted row's old key values; any match blocks the delete.
                String sql = "select ng_type_code from bs_ng_type\n"
                        + "where org_code=:old_org_code and parant_ng_type_code=:old_ng_type_code";
                if (masterDaoHelper.hasData(sql, dataRow)) {
                    throw new BusinessException(messageHelper.getAsFormat("common.sub.data.not.delete",
                            checkHelper.getColumnNameAndValue(event.getCurrentRow(), "old_ng_type_code")));
                }
            }
        }
    }

    @Override
    protected void afterUpdateRow(UpdateRowEventObject event) {
        DataRow dataRow = event.getCurrentRow();
        // Only updates that carry is_valid are passed down; inserts and deletes skip this step.
        boolean isLifeUp ="update".equals(event.getUpdateType());
        if(isLifeUp && dataRow.exists("is_valid")){
            String orgCode = DataRowUtils.getStringOrOld(dataRow, "org_code");
            String ngTypeCode = DataRowUtils.getStringOrOld(dataRow, "ng_type_code");
            // This query finds only the direct children of the updated type.
            String sql = "select is_valid,org_code,ng_type_code from bs_ng_type where org_code=:org_code and parant_ng_type_code=:ng_type_code" ;

            DataRow params = DataRowImpl.create();
            params.setString("org_code",orgCode);
            params.setString("ng_type_code",ngTypeCode);

            DataTable dataTable =  masterDaoHelper.select(sql,params);

            if(dataTable.isNotEmpty()){
                List<DataRow> dataRowLis = new ArrayList<>(16);
                // Each child gets a row holding the parent's new is_valid, with the child's
                // current is_valid, org_code and ng_type_code copied in as old values. Example:
                // setting parent P to n writes n to every row in the same organization whose
                // parant_ng_type_code is P.
                dataTable.forEach(r->{
                    DataRow updateParams = new DataRowImpl();
                    updateParams = new DataRowImpl();
                    updateParams.setObject("is_valid",dataRow.getObject("is_valid"));
                    BsUtils.setOldColumnCodeAndValueFromRow(updateParams,r,new String[]{"is_valid","org_code", "ng_type_code"});
                    dataRowLis.add(updateParams);
                });

                // All children are written in a single updateTable call.
                masterDaoHelper.updateTable("bs_ng_type", dataRowLis);
            }
        }
    }
}
