/*
 * Holds the AGV map master data (bs_agv_map). The select adds the control system name and type,
 * the org name and user names. New rows start on floor 1 and valid. Saves are checked against the
 * org and the control system, floor is held to a range, and deletes are checked against
 * bs_agv_point.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

import java.math.BigDecimal;

/**
 *  AGV地图
 */
@DataModel("bs/bsAgvMap")
public class BsAgvMapModel extends MasterDataModel {

    public BsAgvMapModel() {
        setModelCode("bs_agv_map");
        setBaseSelectSql("select bs_agv_map.*,\n"
                + "bs_agv_rcs.agv_rcs_name, bs_agv_rcs.rcs_type, \n"
                + "ims_org.org_name,\n"
                + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from bs_agv_map\n"
                + "left join bs_agv_rcs on bs_agv_rcs.org_code = bs_agv_map.org_code and bs_agv_rcs.agv_rcs_code = bs_agv_map.agv_rcs_code \n"
                + "left join ims_org on bs_agv_map.org_code = ims_org.org_code\n"
                + "left join vi_created_name on bs_agv_map.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on bs_agv_map.updated_by=vi_updated_name.user_code\n");

        // These values fill a new row: floor 1 and is_valid "y".
        setDefaultValueProvider((row) -> {
            row.setInt("floor", 1);
            row.setString("is_valid", "y");
        });

        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        // The control system code on a map must have a match in bs_agv_rcs.
        addVerificationRule(new UpdateRelationVerificationRule("agv_rcs_code", "bs_agv_rcs", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateNumberVerificationRule("floor", 256L));
        // Floor must fall between -50 and 500. A map for basement level -2 passes, and 600 is
        // rejected.
        addVerificationRule(new UpdateNumberVerificationRule("floor", 2048L, new BigDecimal(-50), new BigDecimal(500)));

        // Deletes are checked against bs_agv_point before they run.
        addVerificationRule(new DeleteReferenceVerificationRule("bs_agv_point"));
    }
}
