/*
 * Defines store subzones as master data, set up entirely in the constructor: a select joining
 * organization, store and user names, a default of is_valid y for new rows, and the checks run on
 * delete and update.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

/**
 * 分区
 */
@DataModel("bs/bsStoresub")
public class BsStoresubModel extends MasterDataModel {

    public BsStoresubModel() {
        super();
        setModelCode("bs_storesub");
        // The store is matched on both store_code and org_code, so a subzone does not show the
        // name of a same-coded store in another organization. Since every join is a left join,
        // missing names come back null.
        setBaseSelectSql("select bs_storesub.*,\n" +
                "ims_org.org_name,\n" +
                "bs_store.store_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from\n" +
                "bs_storesub left join ims_org on bs_storesub.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_storesub.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_storesub.updated_by=vi_updated_name.user_code\n" +
                "left join bs_store on bs_storesub.store_code=bs_store.store_code and bs_storesub.org_code = bs_store.org_code\n"
        );
        setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
        });

        // Deletion is checked against bs_storeloc, whose rows refer to a subzone through
        // storesub_code. The two relation checks reuse the flag values given to org_code and
        // store_code in the location and rack models.
        addVerificationRule(new DeleteReferenceVerificationRule("bs_storeloc"));
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("store_code", "bs_store", CoreUtils.bitOr(65545L)));
    }

}
