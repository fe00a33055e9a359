/*
 * Exposes wms_ts_lpn_dt rows through one read query that adds material, LPN stock, storage
 * location and audit names. The model code is wms_ts_lpn_dt_custom, while the table name is set to
 * wms_ts_lpn_dt. All setup happens in the constructor, and the update hook only hands off to the
 * parent class.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

//生产投料单
@DataModel("wms/wmsTsLpnDt")
public class WmsTsLpnDtModel extends MasterDataModel {

    public WmsTsLpnDtModel() {
        setModelCode("wms_ts_lpn_dt_custom");
        // Material, store, sub-store and rack lookups match on org_code as well as their own code,
        // and sub-store and rack also match on store_code, so the same code in another org or
        // store never joins in. Stock is matched by lpn_id alone. There is no where clause, so
        // every row of the table can be selected.
        setBaseSelectSql("select wms_ts_lpn_dt.*,\n" +
                "ims_org.org_name,\n" +
                "bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.pack_qty,\n" +
                "bs_lpn_stock.init_lqty, \n" +
                "bs_store.store_name,\n" +
                "bs_storesub.storesub_name,\n" +
                "bs_storerack.storerack_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name \n" +
                "from wms_ts_lpn_dt \n" +
                "left join ims_org on wms_ts_lpn_dt.org_code = ims_org.org_code \n" +
                "left join vi_created_name on wms_ts_lpn_dt.created_by=vi_created_name.user_code \n" +
                "left join vi_updated_name on wms_ts_lpn_dt.updated_by=vi_updated_name.user_code \n" +
                "left join bs_lpn_stock on wms_ts_lpn_dt.lpn_id = bs_lpn_stock.lpn_id \n" +
                "left join bs_mtrl on wms_ts_lpn_dt.mtrl_code = bs_mtrl.mtrl_code and wms_ts_lpn_dt.org_code = bs_mtrl.org_code \n" +
                "left join bs_store on wms_ts_lpn_dt.store_code = bs_store.store_code and wms_ts_lpn_dt.org_code = bs_store.org_code \n" +
                "left join bs_storesub on wms_ts_lpn_dt.storesub_code = bs_storesub.storesub_code and wms_ts_lpn_dt.store_code = bs_storesub.store_code and wms_ts_lpn_dt.org_code = bs_storesub.org_code \n" +
                "left join bs_storerack on wms_ts_lpn_dt.storerack_code = bs_storerack.storerack_code and wms_ts_lpn_dt.store_code = bs_storerack.store_code and wms_ts_lpn_dt.org_code = bs_storerack.org_code \n");

        // The model code above differs from the table, so the table name is set here explicitly.
        setTableName("wms_ts_lpn_dt");

        //判断数据权限
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(
                        9L
                )));
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // Nothing is added to the parent's row handling here.
        super.beforeUpdateRow(event);

    }


}
