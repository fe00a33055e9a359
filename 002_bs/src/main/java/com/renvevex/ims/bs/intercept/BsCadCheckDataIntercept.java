/*
 * Declares the model code and the lookup query for bs_cad rows, identified by prod_code and
 * org_code. The query joins in the creator and last-updater names.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

public class BsCadCheckDataIntercept extends AbstractCheckDataIntercept {
    @Override
    public String getModelCode() {
        return "bs_cad";
    }

    /**
     * Left joins keep the row when created_by or updated_by has no match in its name view, leaving
     * that name null.
     */
    @Override
    public String getSql(DataRow params) {
        return "select bs_cad.*,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_cad\n" +
                "left join vi_created_name on bs_cad.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_cad.updated_by=vi_updated_name.user_code\n" +
                "where bs_cad.prod_code =:prod_code and bs_cad.org_code =:org_code";
    }
}
