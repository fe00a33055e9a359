/*
 * Sub-model for ims_atts whose base query returns rows with att_ref_id equal to :global_id. Left
 * joins add created_name and updated_name, so rows lacking a matching user still appear.
 */
package com.renvevex.ims.fa.web.dao.util;

public class ImsAttsDataModel extends SubDataModel {

    public ImsAttsDataModel() {
        setModelCode("ims_atts");
        setBaseSelectSql("select ims_atts.*,vi_created_name.created_name,vi_updated_name.updated_name\n" +
                "from ims_atts\n" +
                "left join vi_created_name on ims_atts.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on ims_atts.updated_by=vi_updated_name.user_code\n" +
                "where ims_atts.att_ref_id=:global_id");
    }

}
