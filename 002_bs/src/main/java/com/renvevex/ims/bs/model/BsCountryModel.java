/*
 * Configures the country master model over bs_country. Its select adds creator and updater names,
 * organisation authority checking is set to n, and new rows default to valid.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;

@DataModel("bs/bsCountry")
public class BsCountryModel extends MasterDataModel {

    public BsCountryModel() {
        setModelCode("bs_country");
        setBaseSelectSql("select bs_country.*,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_country\n" +
                "left join vi_created_name on bs_country.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_country.updated_by=vi_updated_name.user_code\n");
        setCheckOrgAuthority("n");
        setUpdateWhereColumns("country_name");

        setDefaultValueProvider(row -> {
            row.setString("is_valid", "y");
        });

        // Registers delete reference rules that name bs_sup and bs_mf.
        addVerificationRule(new DeleteReferenceVerificationRule("bs_sup"));
        addVerificationRule(new DeleteReferenceVerificationRule("bs_mf"));
    }
}
