/*
 * Defines the data model for bs_swh_roadway rows. The constructor sets a listing query that adds
 * org and user names, an org_code relation check, an is_valid default of "y", org_code plus
 * swh_roadway_code as the update key, and delete checks against the two tables that reference
 * these rows.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

/**
 * 道岔
 */
@DataModel("bs/bsSwhRoadway")
public class BsSwhRoadwayModel extends MasterDataModel {

    public BsSwhRoadwayModel() {
        setModelCode("bs_swh_roadway");
        setBaseSelectSql("select bs_swh_roadway.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_swh_roadway\n" +
                "left join ims_org on bs_swh_roadway.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_swh_roadway.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_swh_roadway.updated_by=vi_updated_name.user_code\n");

        // org_code must match an ims_org row, using the same mask as the other org checks in these
        // models.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));
        setDefaultValueProvider((values) -> {
            values.setString("is_valid", "y");
        });
        // 修改时使用（主键字段+组织字段）的组合字段
        setUpdateWhereColumns("org_code","swh_roadway_code");
        //删除校验
        addVerificationRule(new DeleteReferenceVerificationRule("bs_swh_dev"));
        // This is a second delete-reference rule, so both bs_swh_dev and bs_swh_roadway_dev are
        // checked before a row is deleted.
        addVerificationRule(new DeleteReferenceVerificationRule("bs_swh_roadway_dev"));
    }
}
