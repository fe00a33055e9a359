/*
 * Holds the bindings between an AGV device model and an LPN category (bs_agv_md_lpn_md). The
 * select adds the device name and type, the LPN category name, the org name and user names. On
 * save, the org, device model and LPN category must each have a match.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

/**
 *  设备与LPN分类绑定关系
 */
@DataModel("bs/bsAgvMdLpnMd")
public class BsAgvMdLpnMdModel extends MasterDataModel {

    public BsAgvMdLpnMdModel() {
        setModelCode("bs_agv_md_lpn_md");
        // Both joins also match on org_code, so a code that exists only under another org gives
        // null names.
        setBaseSelectSql("select bs_agv_md_lpn_md.*,\n"
                + "bs_agv_md.agv_md_name,bs_agv_md.agv_type,\n"
                + "bs_agv_lpn_md.lpn_md_name,\n"
                + "ims_org.org_name,\n"
                + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from bs_agv_md_lpn_md\n"
                + "left join bs_agv_md on bs_agv_md_lpn_md.agv_md_code = bs_agv_md.agv_md_code and bs_agv_md_lpn_md.org_code = bs_agv_md.org_code \n"
                + "left join bs_agv_lpn_md on bs_agv_md_lpn_md.lpn_md_code = bs_agv_lpn_md.lpn_md_code and bs_agv_md_lpn_md.org_code = bs_agv_lpn_md.org_code \n"
                + "left join ims_org on bs_agv_md_lpn_md.org_code = ims_org.org_code\n"
                + "left join vi_created_name on bs_agv_md_lpn_md.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on bs_agv_md_lpn_md.updated_by=vi_updated_name.user_code\n");

        // A new binding starts with is_valid "y".
        setDefaultValueProvider((row) -> row.setString("is_valid", "y"));

        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        // The device model and LPN category codes are each checked against their own master table.
        addVerificationRule(new UpdateRelationVerificationRule("agv_md_code", "bs_agv_md", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("lpn_md_code", "bs_agv_lpn_md", CoreUtils.bitOr(9L)));
    }
}
