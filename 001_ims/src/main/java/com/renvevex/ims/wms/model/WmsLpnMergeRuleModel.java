/*
 * Builds a master and sub model in which each organisation row from ims_org carries its
 * wms_lpn_merge_rule rows. The master query adds creator and updater names, defaults new rows to
 * valid and checks org_code against ims_org. The sub model lists the rules of one organisation,
 * selected through the :org_code parameter, and gives new rules default type and value settings.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

/**
 * 箱子和栈板入库过账设置
 */
@DataModel("wms/wmsLpnMergeRule")
public class WmsLpnMergeRuleModel extends MasterDataModel {

    public WmsLpnMergeRuleModel() {
        setModelCode("ims_org");
        String baseSelectSql = "select ims_org.*,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from ims_org\n" +
                "left join vi_created_name on ims_org.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on ims_org.updated_by=vi_updated_name.user_code\n";
        setBaseSelectSql(baseSelectSql);
        // New organisation rows default to is_valid "y".
        setDefaultValueProvider(values -> values.setString("is_valid", "y"));

        addVerificationRule(new UpdateRelationVerificationRule(
                "org_code", "ims_org",
                CoreUtils.bitOr(9L)));

        // The :org_code parameter limits the sub model to rules of a single organisation.
        SubDataModel wmsLpnMergeRule = new SubDataModel("wms_lpn_merge_rule");
        String wmsRcItemMoveSql = "select wms_lpn_merge_rule.*,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from wms_lpn_merge_rule\n" +
                "left join vi_created_name on wms_lpn_merge_rule.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on wms_lpn_merge_rule.updated_by=vi_updated_name.user_code\n" +
                "where wms_lpn_merge_rule.org_code =:org_code\n";
        wmsLpnMergeRule.setBaseSelectSql(wmsRcItemMoveSql);
        // New merge rules start with merge_rule_type 1 and merge_rule_value 0.
        wmsLpnMergeRule.setDefaultValueProvider(values -> {
            values.setInt("merge_rule_type", 1);
            values.setInt("merge_rule_value", 0);
        });
        // The sub model is registered with this master model, so rule rows are handled through it.
        add(wmsLpnMergeRule);
    }
}
