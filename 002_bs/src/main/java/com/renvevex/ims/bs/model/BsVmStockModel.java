/*
 * Lists bs_vm_stock rows with readable names for their SKU, org, material, store and audit users.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

@DataModel("bs/bsVmStock")
public class BsVmStockModel extends QueryDataModel {

    public BsVmStockModel() {

        setModelCode("bs_vm_stock");

        // Every join is a left join keyed by org_code plus the item code, so a stock row is kept
        // with null names when a lookup fails. The store name is aliased vm_store_name because it
        // is joined through vm_store_code.
        setBaseSelectSql("select bs_vm_stock.*,\n" +
                "bs_mtrl_sku_hd.sku_name ,\n" +
                "ims_org.org_name,\n" +
                "bs_mtrl.mtrl_name,\n" +
                "bs_mtrl.mtrl_desc,\n" +
                "bs_mtrl.mtrl_spcl,\n" +
                "bs_store.store_name vm_store_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_vm_stock\n" +
                "left join ims_org on bs_vm_stock.org_code = ims_org.org_code\n" +
                "left join bs_mtrl_sku_hd on bs_vm_stock.org_code = bs_mtrl_sku_hd.org_code and bs_vm_stock.sku_code =bs_mtrl_sku_hd.sku_code \n" +
                "and bs_vm_stock.mtrl_code  =bs_mtrl_sku_hd.mtrl_code  \n" +
                "left join bs_mtrl on bs_mtrl.mtrl_code=bs_vm_stock.mtrl_code and bs_vm_stock.org_code = bs_mtrl.org_code\n" +
                "left join bs_store on bs_store.store_code=bs_vm_stock.vm_store_code and bs_vm_stock.org_code = bs_store.org_code\n" +
                "left join vi_created_name on bs_vm_stock.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_vm_stock.updated_by=vi_updated_name.user_code\n" +
                "");
    }
}
