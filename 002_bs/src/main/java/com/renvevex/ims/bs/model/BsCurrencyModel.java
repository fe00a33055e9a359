/*
 * Configures the currency master model over bs_currency. Creator and updater names are joined in,
 * organisation authority checking is set to n, and is_valid defaults to y.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;

@DataModel("bs/bsCurrency")
public class BsCurrencyModel extends MasterDataModel {

    public BsCurrencyModel() {
        setModelCode("bs_currency");
        setBaseSelectSql("select bs_currency.*, \n" +
                "vi_created_name.created_name, \n" +
                "vi_updated_name.updated_name \n" +
                "from bs_currency \n" +
                "left join vi_created_name on bs_currency.created_by=vi_created_name.user_code \n" +
                "left join vi_updated_name on bs_currency.updated_by=vi_updated_name.user_code \n");
        setCheckOrgAuthority("n");

        setDefaultValueProvider(row -> {
            row.setString("is_valid", "y");
        });

        // The delete reference rule names bs_dev_md.
        addVerificationRule(new DeleteReferenceVerificationRule("bs_dev_md"));
    }
}
