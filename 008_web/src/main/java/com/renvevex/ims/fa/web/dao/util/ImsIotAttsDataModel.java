/*
 * Sub-model for ims_iot_atts whose base query selects every column of rows whose att_ref_id equals
 * :global_id.
 */
package com.renvevex.ims.fa.web.dao.util;

public class ImsIotAttsDataModel extends SubDataModel {

    public ImsIotAttsDataModel() {
        setModelCode("ims_iot_atts");
        setBaseSelectSql("select * from ims_iot_atts\n" +
                "where att_ref_id=:global_id");
    }
}
