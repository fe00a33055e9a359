/*
 * Supplies key columns and a lookup query for RMA numbers recorded as type-1 LPN attributes on an
 * org's stock. It mirrors the material-based RMA lookup, but matches the stock's mtrl_code against
 * prod_code, so a product code finds its stock. It declares no check method of its own.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import org.springframework.beans.factory.annotation.Autowired;

public class BsLpnAttrRmaCodeMoCheckDataIntercept extends AbstractCheckDataIntercept {
    @Autowired
    protected MasterDaoHelper masterDaoHelper;
    @Autowired
    protected MessageHelper messageHelper;
    @Autowired
    protected CheckHelper checkHelper;


    public String getModelCode() {
        return "bs_lpn_attr_rma_code_mo";
    }

    public String[] getKeyColumns(final DataRow params) {
        return new String[]{"org_code", "prod_code", "rma_code"};
    }

    public String getSql(DataRow params) {
        return "select lpnattr_value rma_code " +
                "from bs_lpn_attr a " +
                "where 1 = 1 " +
                "and exists( select 1 from bs_lpn_stock x where a.lpn_id=x.lpn_id and x.org_code=:org_code and x.mtrl_code=:prod_code) " +
                "and lpnattr_type=1  and lpnattr_value=:rma_code " +
                "group by lpnattr_value";
    }
}
