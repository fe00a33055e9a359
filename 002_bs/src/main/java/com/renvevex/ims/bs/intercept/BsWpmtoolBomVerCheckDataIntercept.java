/*
 * Describes model bs_wpmtool_bom_ver by its key columns and lookup query only, with no check logic
 * of its own. The query reads material SKU detail rows, joined to their header on org, material
 * and SKU code, and filtered by five named parameters.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;

import org.springframework.beans.factory.annotation.Autowired;

public class BsWpmtoolBomVerCheckDataIntercept extends AbstractCheckDataIntercept {


    @Autowired
    private MessageHelper messageHelper;

    @Autowired
    private CheckHelper checkHelper;

    @Autowired
    private MasterDaoHelper masterDaoHelper;

    @Override
    public String getModelCode() {
        return "bs_wpmtool_bom_ver";
    } 


    @Override
    public String[] getKeyColumns(final DataRow params) {
        // The five names are the same five placeholders that getSql binds, one for one.
        return new String[]{"org_code", "mtrl_code", "sku_type_code", "is_valid", "sku_type_value"};
    }

    @Override
    public String getSql(final DataRow params) {
        StringBuilder sql = new StringBuilder();
        sql.append("select bs_mtrl_sku_dt.* from bs_mtrl_sku_dt\n");
        // The inner join drops detail rows that have no header with the same org, material and SKU
        // code.
        sql.append("inner join bs_mtrl_sku_hd on bs_mtrl_sku_dt.org_code = bs_mtrl_sku_hd.org_code\n");
        sql.append("and bs_mtrl_sku_dt.mtrl_code = bs_mtrl_sku_hd.mtrl_code\n");
        sql.append("and bs_mtrl_sku_dt.sku_code = bs_mtrl_sku_hd.sku_code\n");
        sql.append("where bs_mtrl_sku_dt.org_code =:org_code\n");
        sql.append("and bs_mtrl_sku_dt.is_valid =:is_valid\n");
        sql.append("and  bs_mtrl_sku_dt.mtrl_code =:mtrl_code\n");
        sql.append("and bs_mtrl_sku_dt.sku_type_code =:sku_type_code\n");
        sql.append("and bs_mtrl_sku_dt.sku_type_value =:sku_type_value\n");

        return sql.toString();
    }
}
