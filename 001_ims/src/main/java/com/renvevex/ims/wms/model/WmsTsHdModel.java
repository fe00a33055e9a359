/*
 * Defines the data model for the wms_ts_hd header rows whose ts_type is 1, plus one child model
 * for wms_ts_mtrl_dt. The constructor builds it all: the header query with org, starting-user and
 * audit names joined in, defaults for new rows, an org_code permission rule, and the child model
 * bound to its header by ts_code and org_code.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

//生产投料单
@DataModel("wms/wmsTsHd")
public class WmsTsHdModel extends MasterDataModel {

    public WmsTsHdModel() {
        setModelCode("wms_ts_hd");
        // Left joins keep header rows that have no matching org, user or audit name, and those
        // name columns come back null. The trailing where clause means rows of any other ts_type
        // are never returned by this model.
        setBaseSelectSql("select wms_ts_hd.*,\n" +
                "ims_org.org_name,\n" +
                "ims_user.user_name as bof_by_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from wms_ts_hd \n" +
                "left join ims_user on wms_ts_hd.bof_by = ims_user.user_code \n" +
                "left join ims_org on wms_ts_hd.org_code = ims_org.org_code \n" +
                "left join vi_created_name on wms_ts_hd.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on wms_ts_hd.updated_by=vi_updated_name.user_code\n" +
                "where wms_ts_hd.ts_type =1\n");

        // New header rows start with ts_stat and un_ts_type both set to 1.
        setDefaultValueProvider((values) -> {
            values.setInt("ts_stat", 1);
            values.setInt("un_ts_type", 1);
        });

        //判断数据权限
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(
                        9L
                )));

        // Detail rows are selected per header through the named parameters ts_code and org_code,
        // so a detail belongs to a header only when both values match.
        SubDataModel wmsTsMtrlDtCustomModel = new SubDataModel("wms_ts_mtrl_dt");
        wmsTsMtrlDtCustomModel.setBaseSelectSql("select wms_ts_mtrl_dt.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from wms_ts_mtrl_dt\n" +
                "left join ims_org on wms_ts_mtrl_dt.org_code = ims_org.org_code\n" +
                "left join vi_created_name on wms_ts_mtrl_dt.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on wms_ts_mtrl_dt.updated_by=vi_updated_name.user_code\n" +
                "where wms_ts_mtrl_dt.ts_code =:ts_code and wms_ts_mtrl_dt.org_code =:org_code");

        //判断数据权限
        wmsTsMtrlDtCustomModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(
                        9L
                )));

        // The child model is registered on this master model only after its query and rule are
        // set.
        add(wmsTsMtrlDtCustomModel);
    }


}
