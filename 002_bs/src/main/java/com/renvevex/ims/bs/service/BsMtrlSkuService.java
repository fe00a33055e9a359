/*
 * Tells whether a material in an organization that uses SKUs has at least one SKU whose type is
 * valid and has sku_type_spcl other than 2, optionally ignoring listed SKU codes.
 */
package com.renvevex.ims.bs.service;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;

public class BsMtrlSkuService extends  BaseService {
    public  boolean hasNotFtpSkuByMtrlCode(DataRow params){
        checkHelper.checkParamsAndGetValue(params, "org_code",3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "mtrl_code",3L, String.class);
        StringBuilder query = new StringBuilder();
        query.append("select 1 from bs_mtrl_sku_dt\n");
        query.append("inner join bs_mtrl on bs_mtrl.org_code =bs_mtrl_sku_dt.org_code and bs_mtrl.mtrl_code =bs_mtrl_sku_dt.mtrl_code and bs_mtrl.is_use_sku ='y'\n");
        query.append("left join bs_sku_type_hd on bs_sku_type_hd.sku_type_code=bs_mtrl_sku_dt.sku_type_code  and bs_sku_type_hd.org_code =bs_mtrl_sku_dt.org_code\n");
        query.append("where bs_mtrl_sku_dt.org_code =:org_code and bs_mtrl_sku_dt.mtrl_code =:mtrl_code\n");
        // Because these conditions sit in WHERE, SKUs with no matching type row are dropped, since
        // comparisons with null never pass.
        query.append("and bs_sku_type_hd.sku_type_spcl<>2 and bs_sku_type_hd.is_valid ='y'\n");
        if (params.existsAndNotNull("exclude_sku_codes")){
            query.append("and bs_mtrl_sku_dt.sku_code not in (:exclude_sku_codes) \n");
        }
        return masterDaoHelper.hasData(query.toString(),params);
    }
}
