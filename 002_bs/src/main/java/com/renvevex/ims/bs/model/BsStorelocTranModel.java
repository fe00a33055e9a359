/*
 * Provides a read-only query over storage-location transactions, listing each one with
 * organization, store, material and user names joined in. The constructor sets the select.
 * afterSelect then adjusts quantities on the returned rows, so the client sees the negated stored
 * value for io_type 2.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

@DataModel("bs/bsStorelocTran")
public class BsStorelocTranModel extends QueryDataModel {

    public BsStorelocTranModel() {
        setModelCode("bs_storeloc_tran");
        // Columns are listed one by one instead of bs_storeloc_tran.*. ims_user.user_name is
        // aliased trx_name because it is joined on trx_by, the transacting user, while the created
        // and updated names come from the two vi_ views.
        setBaseSelectSql("select bs_storeloc_tran.global_id, \n" +
                "bs_storeloc_tran.loctran_inc, \n" +
                "bs_storeloc_tran.org_code, \n" +
                "bs_storeloc_tran.trx_date, \n" +
                "bs_storeloc_tran.trx_by, \n" +
                "bs_storeloc_tran.opt_src_type, \n" +
                "bs_storeloc_tran.trx_qty,\n" +
                "bs_storeloc_tran.io_type, \n" +
                "bs_storeloc_tran.lpn_id, \n" +
                "bs_storeloc_tran.lpn, \n" +
                "bs_storeloc_tran.mtrl_code, \n" +
                "bs_storeloc_tran.store_code, \n" +
                "bs_storeloc_tran.storeloc_code, \n" +
                "bs_storeloc_tran.ref_trx_code, \n" +
                "bs_storeloc_tran.ref_trx_seq, \n" +
                "bs_storeloc_tran.remark, \n" +
                "bs_storeloc_tran.created_by, \n" +
                "bs_storeloc_tran.created_date, \n" +
                "bs_storeloc_tran.updated_by, \n" +
                "bs_storeloc_tran.updated_date,\n" +
                "ims_org.org_name,\n" +
                "bs_store.store_name,\n" +
                "ims_user.user_name trx_name,\n" +
                "bs_mtrl.mtrl_name,\n" +
                "bs_mtrl.mtrl_desc,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_storeloc_tran\n" +
                "left join bs_mtrl on bs_mtrl.mtrl_code=bs_storeloc_tran.mtrl_code and bs_storeloc_tran.org_code = bs_mtrl.org_code\n" +
                "left join ims_user on ims_user.user_code=bs_storeloc_tran.trx_by \n" +
                "left join bs_store on bs_store.store_code=bs_storeloc_tran.store_code and bs_storeloc_tran.org_code = bs_store.org_code\n" +
                "left join ims_org on bs_storeloc_tran.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_storeloc_tran.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_storeloc_tran.updated_by=vi_updated_name.user_code\n"
        );

    }

    @Override
    protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
        //如果出库，数量取反
        dataTable.getRows().forEach(row -> {
            // Runs on every returned row. A row with io_type 2 has trx_qty multiplied by -1
            // through NumberUtils.multiply, so a stored 5 is shown as -5. Other io_type values
            // keep the stored sign. The change is made on the rows in the returned DataTable.
            if (2 == row.getInt("io_type")) {
                row.setObject("trx_qty", NumberUtils.multiply(row.getNumeric("trx_qty"),  - 1));
            }
        });
    }
}
