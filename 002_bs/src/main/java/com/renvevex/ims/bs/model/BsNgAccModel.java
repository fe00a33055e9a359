/*
 * Defines the data model for the bs_ng_acc master table. List queries read every bs_ng_acc column
 * plus the organization name and the creator and updater names through left joins. New rows start
 * with is_valid set to y, and saved rows must have an org_code that exists in ims_org.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

/**
 * <p>
 * 机种别判定：数据模型
 * </p>
 *
 */
@DataModel("bs/bsNgAcc")
public class BsNgAccModel extends MasterDataModel {

    public BsNgAccModel() {
        setModelCode("bs_ng_acc");
        // Left joins keep a row even when its org_code or user codes have no match, in which case
        // the joined name columns come back null.
        setBaseSelectSql("select bs_ng_acc.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_ng_acc\n" +
                "left join ims_org on bs_ng_acc.org_code=ims_org.org_code\n" +
                "left join vi_created_name on bs_ng_acc.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_ng_acc.updated_by=vi_updated_name.user_code\n");
        setDefaultValueProvider((DataRow values) -> {
            values.setString("is_valid", "y");
        });
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));
    }

}
