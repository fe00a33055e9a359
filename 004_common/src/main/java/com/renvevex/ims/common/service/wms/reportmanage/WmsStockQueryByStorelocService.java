/*
 * Validates a storage location and returns per-material stock for it. A bs_store/bs_storeloc join
 * confirms that the location exists in the organization and supplies the store it belongs to. That
 * store, the location and check_type 9 are then passed to checkHelper.checkData for bs_storeloc.
 * Finally, positive quantities in bs_lpn_stock at the location are grouped by store and material.
 * params must carry org_code and storeloc_code, which serve as binds for both queries.
 */
package com.renvevex.ims.common.service.wms.reportmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.util.BaseService;

public class WmsStockQueryByStorelocService extends BaseService {

    public DataTable checkStorelocExists(DataRow params) {
        // The WHERE clause filters on bs_storeloc columns, so only stores that actually own the
        // location match despite the left join.
        String querySql = "select bs_store.* from bs_store\n"
                + "left join  bs_storeloc on bs_store.org_code = bs_storeloc.org_code and bs_store.store_code = bs_storeloc.store_code\n"
                + "where bs_storeloc.storeloc_code = :storeloc_code and bs_storeloc.org_code = :org_code";
        // A location code missing in the organization fails here, before any other check runs.
        if (!this.masterDaoHelper.hasData(querySql, params)) {
            throw new BusinessException(this.messageHelper.getAsFormat("common.undefined.with.org",
                    this.messageHelper.get("column.storeloc_code"), params.getObject("storeloc_code"), params.getString("org_code")));
        }

        // validate the storage location within its store
        DataRow dsStoreRow = this.masterDaoHelper.selectOne(querySql, params);
        DataRow storelocParam = new DataRowImpl();
        storelocParam.setString("model_code", "bs_storeloc");
        storelocParam.setString("org_code", params.getString("org_code"));
        // The store code comes from the join row, not from params, so the later check uses the
        // location's own store.
        storelocParam.setString("store_code", dsStoreRow.getString("store_code"));
        storelocParam.setString("storeloc_code", params.getString("storeloc_code"));
        storelocParam.setLong("check_type", 9L);
        this.checkHelper.checkData(storelocParam);

        // stock summary from bs_lpn_stock for the storage location
        querySql = "select b.store_code ,s.store_name ,m.mtrl_code ,m.mtrl_name ,m.mtrl_desc ,m.munit,b.storeloc_code ,\n"
                + "sum(b.lpn_qty) bs_lpn_qty,\n"
                + "sum(1) bs_lpn_count,\n"
                + "sum(sum(b.lpn_qty)) over(partition by m.mtrl_code ) bs_all_lpn_qty,\n"
                + "sum(count(1))over(partition by m.mtrl_code ) bs_all_lpn_count\n"
                + "from bs_lpn_stock b\n"
                + "left join bs_store s on s.org_code =b.org_code and s.store_code =b.store_code \n"
                + "left join bs_mtrl m on m.org_code =b.org_code and m.mtrl_code =b.mtrl_code \n"
                + "where 1=1 \n"
                + "and b.org_code =:org_code \n"
                + "and b.lpn_qty >0\n"
                + "and b.storeloc_code =:storeloc_code \n"
                + "group by b.store_code ,s.store_name ,m.mtrl_code ,m.mtrl_name ,m.mtrl_desc ,m.munit ,b.storeloc_code";
        DataTable resultTable = this.masterDaoHelper.select(querySql, params);

        return resultTable;
    }
}
