/*
 * Declares the model code, the key columns and the lookup query for bs_aps_pl_sched rows.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

public class BsApsPlSchedCheckDataIntercept extends AbstractCheckDataIntercept {

    @Override
    public String getModelCode() {
        return "bs_aps_pl_sched";
    }
    /**
     * The key columns are the same two values the query filters on, org_code and aps_pl_code.
     */
    @Override
    public String[] getKeyColumns(final DataRow params) {

        return new String[]{"org_code", "aps_pl_code"};
    }

    @Override
    public String getSql(DataRow params) {

        return "select bs_aps_pl_sched.* \n" +
                "from bs_aps_pl_sched\n" +
                "where bs_aps_pl_sched.org_code =:org_code and bs_aps_pl_sched.aps_pl_code =:aps_pl_code";
    }
}
