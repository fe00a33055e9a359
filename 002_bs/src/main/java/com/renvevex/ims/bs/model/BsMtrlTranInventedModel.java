/*
 * Provides a read-only query over material transactions flagged as virtual (is_vmtran = 'y'),
 * joined with organisation, material, store, supplier, customer, user and SKU names. afterSelect
 * then flips the sign of quantities whose io_type is 2.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

/**
 * bs_mtrl_tran
 * Material transaction
 **/
@DataModel("bs/bsMtrlTranInvented")
public class BsMtrlTranInventedModel extends QueryDataModel {

    public BsMtrlTranInventedModel() {
        setModelCode("bs_mtrl_tran");
        // Same joins as BsMtrlTranModel, and only the is_vmtran filter differs. The SKU join uses
        // org, material and SKU code, and the destination store is looked up within the source
        // org_code.
        setBaseSelectSql("select bs_mtrl_tran.*,\n"
            + "ims_org.org_name,\n"
            + "b1.org_name to_org_name,\n"
            + "bs_mtrl.mtrl_name,\n"
            + "bs_mtrl.mtrl_desc,\n"
            + "bs_store.store_name,\n"
            + "b2.store_name to_store_name,\n"
            + "bs_sup.sup_name,\n"
            + "ims_user.user_name trx_name,\n"
            + "bs_cust.cust_name,\n"
            + "bs_mtrl_sku_hd.sku_name,\n"
            + "vi_created_name.created_name,\n"
            + "vi_updated_name.updated_name\n"
            + "from bs_mtrl_tran\n"
            + "left join ims_org on bs_mtrl_tran.org_code = ims_org.org_code\n"
            + "left join ims_org b1 on bs_mtrl_tran.to_org_code = b1.org_code\n"
            + "left join bs_mtrl on bs_mtrl.mtrl_code=bs_mtrl_tran.mtrl_code and bs_mtrl_tran.org_code = bs_mtrl.org_code\n"
            + "left join bs_store on bs_store.store_code=bs_mtrl_tran.store_code and bs_mtrl_tran.org_code = bs_store.org_code\n"
            + "left join bs_store b2 on b2.store_code=bs_mtrl_tran.to_store_code and bs_mtrl_tran.org_code = b2.org_code\n"
            + "left join bs_sup on bs_sup.sup_code=bs_mtrl_tran.sup_code \n"
            + "left join bs_cust on bs_cust.cust_code=bs_mtrl_tran.cust_code \n"
            + "left join ims_user on ims_user.user_code=bs_mtrl_tran.trx_by \n"
            + "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.mtrl_code=bs_mtrl_tran.mtrl_code and bs_mtrl_tran.sku_code = bs_mtrl_sku_hd.sku_code "
            + "and bs_mtrl_tran.org_code = bs_mtrl_sku_hd.org_code\n"
            + "left join vi_created_name on bs_mtrl_tran.created_by=vi_created_name.user_code\n"
            + "left join vi_updated_name on bs_mtrl_tran.updated_by=vi_updated_name.user_code\n"
            + "where is_vmtran=N'y'");
    }

    /**
     * Runs on the selected rows after the query; rows with io_type 2 have trx_qty negated, so 5
     * becomes -5, while other types keep their stored value.
     */
    protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
        for (DataRow row : dataTable.getRows()) {
            // The change applies only to the returned rows, not to the table.
            if (row.getInt("io_type") == 2) {
                row.setNumeric("trx_qty", NumberUtils.multiply(row.getNumeric("trx_qty"),-1));
            }
        }
    }
}
