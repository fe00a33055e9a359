/*
 * Maintains bs_mpwork rows. The base select joins the type name from bs_mpwork_type on code and
 * org_code, plus the org name and creator and updater names. New rows default to is_reverse 'n'
 * and is_valid 'y', and org_code and mpwork_type_code are checked against their tables. Before a
 * delete, beforeUpdateRow rejects the row if bs_mtrl_sku_dt still holds its code as a
 * sku_type_value under a sku type whose sku_type_spcl is 2.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

/**
 * bs_mpwork 数据模型
 */
@DataModel("bs/bsMpwork")
public class BsMpworkModel extends MasterDataModel {

    public BsMpworkModel() {
        this.setModelCode("bs_mpwork");
        String baseSelectSql = "select bs_mpwork.*, bs_mpwork_type.mpwork_type_name, \n" +
                "ims_org.org_name,vi_created_name.created_name,vi_updated_name.updated_name \n" +
                "from bs_mpwork \n" +
                "left join bs_mpwork_type on bs_mpwork_type.mpwork_type_code = bs_mpwork.mpwork_type_code " +
                "and bs_mpwork.org_code = bs_mpwork_type.org_code " +
                "left join ims_org on bs_mpwork.org_code = ims_org.org_code \n" +
                "left join vi_created_name on bs_mpwork.created_by=vi_created_name.user_code \n" +
                "left join vi_updated_name on bs_mpwork.updated_by=vi_updated_name.user_code " +
                "\n";
        this.setBaseSelectSql(baseSelectSql);
        // Runs for new rows, setting is_reverse to 'n' and is_valid to 'y'.
        this.setDefaultValueProvider((values) -> {
            values.setString("is_reverse", "n");
            values.setString("is_valid", "y");
        });
        // Registers the framework relation rule tying each row's org_code to ims_org.
        UpdateRelationVerificationRule updateRelationVerificationRule = new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L));
        this.addVerificationRule(updateRelationVerificationRule);

        // A given mpwork_type_code must exist in bs_mpwork_type for the row's org_code.
        UpdateRelationVerificationRule mpworkType = new UpdateRelationVerificationRule("mpwork_type_code", "bs_mpwork_type", CoreUtils.bitOr(9L));
        this.addVerificationRule(mpworkType);
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject e) {
        String updateType = e.getUpdateType();
        if("delete".equals(updateType)){
            DataRow parentRow = e.getCurrentRow();
            // The WHERE conditions on bm and bsth make both left joins behave as inner joins. A
            // row counts only when its sku_type_value equals the deleted mpwork_code in the same
            // org and its sku type has sku_type_spcl 2.
            String sql = "select 1 from bs_mtrl_sku_dt bmsd\n" +
                    "left join bs_sku_type_hd bsth on bsth.sku_type_code = bmsd.sku_type_code and bmsd.org_code = bsth.org_code \n" +
                    "left join bs_mpwork bm on bm.mpwork_code = bmsd.sku_type_value and bm.org_code = bmsd.org_code where bm.org_code =:old_org_code  and bm.mpwork_code =:old_mpwork_code and bsth.sku_type_spcl =:sku_type_spcl ";
            // The value is set on the current row itself so that :sku_type_spcl binds from the
            // same row as the old_ keys.
            parentRow.setInt("sku_type_spcl", 2);
            if(this.masterDaoHelper.hasData(sql, parentRow)) {
                String oldMpworkCode = parentRow.getString("old_mpwork_code");
                // The error names the mpwork_code column, the code being deleted and the
                // bs_mtrl_sku_dt model.
                throw new BusinessException(this.messageHelper.getAsFormat("common.delete.reference.error",
                        this.messageHelper.get("column.mpwork_code"), oldMpworkCode,
                        this.messageHelper.get("model_name_key.bs_mtrl_sku_dt")));
            }
        }
    }
}
