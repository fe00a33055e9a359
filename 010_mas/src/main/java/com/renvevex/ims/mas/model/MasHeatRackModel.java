/*
 * Defines the "mas/masHeatRack" data model over table mas_heat_rack, whose select adds the
 * organisation name and the creator and updater names through left joins. New rows get is_valid
 * set to "y", and two verification rules are attached: one checking org_code against ims_org, one
 * naming mas_heat_uprack for deletes.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

@DataModel("mas/masHeatRack")
public class MasHeatRackModel extends MasterDataModel {

    public MasHeatRackModel(){
        this.setModelCode("mas_heat_rack");
        // Every join is a left join, so a rack row is still listed when its org or user name has
        // no match; those name columns then come back null.
        this.setBaseSelectSql("select mas_heat_rack.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from mas_heat_rack\n"  +
                "left join ims_org on mas_heat_rack.org_code = ims_org.org_code\n" +
                "left join vi_created_name on mas_heat_rack.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on mas_heat_rack.updated_by=vi_updated_name.user_code\n");

        this.setDefaultValueProvider((row)->{
            row.setString("is_valid","y");
        });

        this.addVerificationRule(new UpdateRelationVerificationRule("org_code","ims_org", CoreUtils.bitOr(9L)));
        this.addVerificationRule(new DeleteReferenceVerificationRule("mas_heat_uprack"));
    }
}
