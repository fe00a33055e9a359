/*
 * Sub-model for ims_mes_atts whose base query selects every column of rows whose att_ref_id equals
 * :global_id.
 */
package com.renvevex.ims.fa.web.dao.util;

public class ImsMesAttsDataModel extends SubDataModel {

    public ImsMesAttsDataModel() {
        setModelCode("ims_mes_atts");
        setBaseSelectSql("select * from ims_mes_atts\n" +
                "where att_ref_id=:global_id");
    }
}
