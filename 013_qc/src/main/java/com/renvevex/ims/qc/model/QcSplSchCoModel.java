/*
 * Defines the qc_spl_sch_co data model: its base query adds creator and updater names, and
 * setCheckOrgAuthority is given n.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

@DataModel("qc/qcSplSchCo")
public class QcSplSchCoModel extends MasterDataModel {

    public QcSplSchCoModel() {
        setModelCode("qc_spl_sch_co");
        // Unlike the sibling models, it joins no org name and sets no defaults or verification
        // rules.
        setBaseSelectSql("select qc_spl_sch_co.*,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from\n" +
                "qc_spl_sch_co left join vi_created_name on qc_spl_sch_co.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on qc_spl_sch_co.updated_by=vi_updated_name.user_code\n");
        setCheckOrgAuthority("n");
    }
}
