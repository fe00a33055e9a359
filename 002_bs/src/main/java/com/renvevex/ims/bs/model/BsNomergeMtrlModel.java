/*
 * Defines the data model for bs_nomerge_mtrl, which lists material codes per organization. Each
 * row is enriched with the material's details from bs_mtrl and its type name from bs_mtrl_type.
 * Saved rows must reference an existing organization and an existing material.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

/**
 * <p>
 * 物料不合批：数据模型
 * </p>
 *
 */
@DataModel("bs/bsNomergeMtrl")
public class BsNomergeMtrlModel extends MasterDataModel {

    public BsNomergeMtrlModel() {
        setModelCode("bs_nomerge_mtrl");
        // bs_mtrl_type is joined through bs_mtrl rather than through bs_nomerge_mtrl, so an
        // unknown material leaves the material columns and mtype_name null.
        setBaseSelectSql("select bs_nomerge_mtrl.*,\n" +
                "bs_mtrl.mtrl_spcl,\n" +
                "bs_mtrl.mtype_code,\n" +
                "bs_mtrl_type.mtype_name,\n" +
                "bs_mtrl.is_msd,\n" +
                "bs_mtrl.is_led,\n" +
                "bs_mtrl.mtrl_ptype,\n" +
                "bs_mtrl.mtrl_name,\n" +
                "bs_mtrl.mtrl_desc,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_nomerge_mtrl \n" +
                "left join ims_org on bs_nomerge_mtrl.org_code = ims_org.org_code\n" +
                "left join bs_mtrl on bs_nomerge_mtrl.org_code = bs_mtrl.org_code and bs_nomerge_mtrl.mtrl_code = bs_mtrl.mtrl_code\n" +
                "left join bs_mtrl_type on bs_mtrl.org_code = bs_mtrl_type.org_code and bs_mtrl.mtype_code = bs_mtrl_type.mtype_code\n" +
                "left join vi_created_name on bs_nomerge_mtrl.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_nomerge_mtrl.updated_by=vi_updated_name.user_code\n");

        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));
        // mtrl_code must exist in bs_mtrl; this rule uses the same flag value as the org_code
        // check.
        addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "bs_mtrl",
                CoreUtils.bitOr(9L)));
    }

}
