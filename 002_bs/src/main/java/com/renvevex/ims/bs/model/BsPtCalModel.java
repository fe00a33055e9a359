/*
 * Sets up the bs_cal model, whose query adds the shift code and name, pt code and name, org name,
 * and creator and updater names through left joins. New rows default cal_dtype to 1. org_code is
 * registered for a relation check against ims_org with type 9, and a delete-reference rule naming
 * bs_cal is added.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

/**
 * The model is registered under "bs/bsPtCal" with the model code "bs_cal".
 */
@DataModel("bs/bsPtCal")
public class BsPtCalModel extends MasterDataModel {
    public BsPtCalModel() {
        this.setModelCode("bs_cal");
        // Shift and pt rows are joined on both their code and org_code, so a code is only resolved
        // within the row's own org.
        this.setBaseSelectSql(
                "select bs_cal.*,\n" +
                        "bs_shift.shift_code, \n" +
                        "bs_shift.shift_name, \n" +
                        "bs_pt.pt_code, \n" +
                        "bs_pt.pt_name, \n" +
                        "ims_org.org_name,\n" +
                        "vi_created_name.created_name,\n" +
                        "vi_updated_name.updated_name\n" +
                        "from bs_cal\n" +
                        "left join ims_org on bs_cal.org_code = ims_org.org_code\n" +
                        "left join vi_created_name on bs_cal.created_by=vi_created_name.user_code\n" +
                        "left join vi_updated_name on bs_cal.updated_by=vi_updated_name.user_code\n" +
                        "left join bs_shift on bs_shift.shift_code = bs_cal.shift_code and bs_shift.org_code = bs_cal.org_code \n" +
                        "left join bs_pt on bs_pt.pt_code = bs_cal.pt_code and bs_pt.org_code = bs_cal.org_code \n");
        this.setDefaultValueProvider(e -> {
            // New calendar rows start with cal_dtype 1.
            e.setInt("cal_dtype",1);
        });
        this.addVerificationRule(new UpdateRelationVerificationRule("org_code","ims_org", CoreUtils.bitOr(9L)));
        // The delete-reference rule is registered with the table name bs_cal.
        this.addVerificationRule(new DeleteReferenceVerificationRule("bs_cal"));
    }
}
