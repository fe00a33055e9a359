/*
 * Defines the data model for bs_swh_roadway_dev rows, configured entirely in the constructor. It
 * sets a listing query that adds display names from related tables, and three relation rules that
 * check org_code, swh_roadway_code and dev_code against ims_org, bs_swh_roadway and bs_dev.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

/**
 * 道岔子设备
 */
@DataModel("bs/bsSwhRoadwayDev")
public class BsSwhRoadwayDevModel extends MasterDataModel {

    public BsSwhRoadwayDevModel() {
        setModelCode("bs_swh_roadway_dev");
        // Every join is a left join, so a row whose parent is missing is still listed with null
        // names. The bs_swh_roadway, bs_dev and bs_dev_md joins also match on org_code, so the
        // same code under another org never matches. dmd_type is reached through bs_dev.dmd_code,
        // so it is null when the bs_dev row is missing.
        setBaseSelectSql("select bs_swh_roadway_dev.*,\n" +
                "bs_swh_roadway.swh_roadway_name,\n" +
                "bs_dev.dev_name,\n" +
                "bs_dev_md.dmd_type,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_swh_roadway_dev\n" +
                "left join ims_org on bs_swh_roadway_dev.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_swh_roadway_dev.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_swh_roadway_dev.updated_by=vi_updated_name.user_code\n" +
                "left join bs_swh_roadway on bs_swh_roadway_dev.org_code = bs_swh_roadway.org_code and " +
                "bs_swh_roadway_dev.swh_roadway_code = bs_swh_roadway.swh_roadway_code \n" +
                "left join bs_dev on bs_dev.org_code = bs_swh_roadway_dev.org_code and " +
                "bs_dev.dev_code = bs_swh_roadway_dev.dev_code \n" +
                "left join bs_dev_md on bs_dev_md.org_code = bs_swh_roadway_dev.org_code and " +
                "bs_dev.dmd_code = bs_dev_md.dmd_code \n");

        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("swh_roadway_code", "bs_swh_roadway",
                CoreUtils.bitOr(9L)));
        // dev_code is checked with a different option mask than the org and roadway relations.
        addVerificationRule(new UpdateRelationVerificationRule("dev_code", "bs_dev",
                CoreUtils.bitOr(2097161L)));
    }
}
