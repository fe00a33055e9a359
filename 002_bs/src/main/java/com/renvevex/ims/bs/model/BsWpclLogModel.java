/*
 * Read-only query model that lists log entries with their org, the creator and updater names, and
 * the current-locale texts for location, behavior, step and previous step. Location and behavior
 * texts are returned under the column names loc_name_key and behavior_name_key, while
 * step_name_key is the raw key from bs_wpcl_step. A child model lists each entry's
 * bs_wpcl_log_data rows.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel("bs/bsWpclLog")
public class BsWpclLogModel extends QueryDataModel {

    @Autowired
    BsService bsService;

    public BsWpclLogModel() {
        setModelCode("bs_wpcl_log");
        // Steps are joined on step_code alone, while location and behavior are also matched on
        // org_code. Join d is the current step and join e is the previous one.
        this.setBaseSelectSql("select a.*,\n"
                + "ims_org.org_name,\n"
                + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name,\n"
                + "m1.msg_value loc_name_key,m2.msg_value behavior_name_key,d.step_name_key,"
                + "m3.msg_value pre_step_name,m4.msg_value step_name\n"
                + "from bs_wpcl_log a\n"
                + "left join vi_bs_wpcl_loc b on a.org_code=b.org_code and a.loc_code=b.loc_code \n"
                + "left join vi_bs_wpcl_behavior c on a.org_code=c.org_code and a.behavior_code=c.behavior_code\n"
                + "left join bs_wpcl_step d on a.step_code=d.step_code\n"
                + "left join bs_wpcl_step e on a.pre_step_code=e.step_code \n"
                + "left join ims_message m1 on b.loc_name_key = m1.msg_key \n"
                + "and m1.locale_code = :current_locale_code\n"
                + "left join ims_message m2 on c.behavior_name_key = m2.msg_key\n"
                + "and m2.locale_code = :current_locale_code\n"
                + "left join ims_message m3 on e.step_name_key = m3.msg_key\n"
                + "and m3.locale_code = :current_locale_code\n"
                + "left join ims_message m4 on d.step_name_key = m4.msg_key\n"
                + "and m4.locale_code = :current_locale_code\n"
                + "left join ims_org on a.org_code = ims_org.org_code\n"
                + "left join vi_created_name on a.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n");
        // Child rows are selected by the parent entry's wpcllog_inc value.
        SubDataModel subDataModel = new SubDataModel("bs_wpcl_log_data");
        subDataModel.setBaseSelectSql("select * from bs_wpcl_log_data where wpcllog_inc=:wpcllog_inc");
        this.add(subDataModel);
    }

}
