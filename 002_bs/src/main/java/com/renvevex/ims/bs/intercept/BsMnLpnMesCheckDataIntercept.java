/*
 * Supplies the lookup for the bs_mn_lpn_mes model. getKeyColumns names org_code and lpn, which
 * getSql binds to select that org's bs_mn_lpn row whose lpn_out_stat is 1. A row with any other
 * lpn_out_stat is not returned by this query.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import org.springframework.beans.factory.annotation.Autowired;

public class BsMnLpnMesCheckDataIntercept extends AbstractCheckDataIntercept {

    @Autowired
    protected CheckHelper checkHelper;
    @Autowired
    protected MessageHelper messageHelper;

    @Autowired
    protected MasterDaoHelper masterDaoHelper;

    public String getModelCode() {
        return "bs_mn_lpn_mes";
    }

    public String[] getKeyColumns(DataRow params) {
        return new String[]{"org_code", "lpn"};
    }

    public String getSql(final DataRow params) {
        // The lpn_out_stat = 1 filter is a fixed literal, not a bind value, so params need only
        // org_code and lpn.
        return "select bs_mn_lpn.* from bs_mn_lpn \n" +
                "where bs_mn_lpn.org_code =:org_code and bs_mn_lpn.lpn =:lpn and lpn_out_stat = 1";
    }

    @Override
    public void check(final DataRow params, final DataRow dataRow) {
        CoreUtils.getBigInteger(params, "check_type");

        if (null == dataRow) {
            return;
        }
    }


}
