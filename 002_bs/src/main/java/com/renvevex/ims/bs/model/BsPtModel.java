/*
 * Maintains bs_pt rows along with a bs_pt_store sub-model listing the stores linked to each pt.
 * Header rows default is_valid to "y". Their org_code is registered for a relation check against
 * ims_org, and a delete-reference rule names bs_mo. Store rows are selected by the parent's
 * org_code and pt_code, joined to bs_store for the store's name, bonded flag and type. Their
 * store_code is checked against bs_store.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

@DataModel("bs/bsPt")
public class BsPtModel extends MasterDataModel {
    public BsPtModel() {
        // The model code bs_pt is also the table that the base query selects from.
        this.setModelCode("bs_pt");
        this.setBaseSelectSql(
                "select bs_pt.*,\n" +
                        "ims_org.org_name,\n" +
                        "vi_created_name.created_name,\n" +
                        "vi_updated_name.updated_name\n" +
                        "from bs_pt\n" +
                        "left join ims_org on bs_pt.org_code = ims_org.org_code\n" +
                        "left join vi_created_name on bs_pt.created_by=vi_created_name.user_code\n" +
                        "left join vi_updated_name on bs_pt.updated_by=vi_updated_name.user_code\n");
        this.setDefaultValueProvider(e -> {
            // New rows start with is_valid set to "y".
            e.setString("is_valid","y");
        });
        this.addVerificationRule(new UpdateRelationVerificationRule("org_code","ims_org", CoreUtils.bitOr(9L)));
        // The delete-reference rule is registered with bs_mo, not with bs_pt itself.
        this.addVerificationRule(new DeleteReferenceVerificationRule("bs_mo"));

        SubDataModel bsPtStoreModel = new SubDataModel("bs_pt_store");
        // Both :org_code and :pt_code must be bound to select store rows. The bs_store join also
        // matches on org_code, so a store code is resolved only within the same org.
        bsPtStoreModel.setBaseSelectSql(
            "select bs_pt_store.*,\n" +
            "bs_store.store_name,bs_store.is_bonded,bs_store.store_type,\n"+
            "ims_org.org_name,\n" +
            "vi_created_name.created_name,\n" +
            "vi_updated_name.updated_name\n" +
            "from bs_pt_store\n" +
            "left join ims_org on bs_pt_store.org_code = ims_org.org_code\n" +
            "left join vi_created_name on bs_pt_store.created_by=vi_created_name.user_code\n" +
            "left join vi_updated_name on bs_pt_store.updated_by=vi_updated_name.user_code\n"+
            "left join bs_store on bs_pt_store.org_code = bs_store.org_code and " +
            " bs_pt_store.store_code = bs_store.store_code\n"+
            "where bs_pt_store.org_code=:org_code and bs_pt_store.pt_code=:pt_code");
        // store_code is checked against bs_store with check type 66057, and the rule also names
        // the columns store_name and is_bonded.
        bsPtStoreModel.addVerificationRule(new UpdateRelationVerificationRule(
                "store_code", "bs_store",CoreUtils.bitOr(66057L), new String[]{"store_name","is_bonded"}));
        // The store sub-model is added only after its query and rule are set.
        this.add(bsPtStoreModel);
    }
}
