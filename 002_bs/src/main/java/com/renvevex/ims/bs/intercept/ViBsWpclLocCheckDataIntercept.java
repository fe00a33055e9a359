/*
 * Reads one vi_bs_wpcl_loc row by org_code and loc_code, adding the organisation name and three
 * translated names: location, behavior and default behavior.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

/**
 * 
 * @description: 基础资料 - 条码分类规则(bs_wpcl_loc)获取详情信息核对数据
 */

public class ViBsWpclLocCheckDataIntercept extends AbstractCheckDataIntercept{
    @Override
    public String getModelCode() {
        return "vi_bs_wpcl_loc";
    }

    @Override
    public String[] getKeyColumns(final DataRow params) {
        return new String[]{"org_code","loc_code"};
    }

    @Override
    public String getSql(DataRow params) {
        // The locale filter sits in each join's ON clause rather than in WHERE, so a missing
        // translation yields a null name instead of removing the row. Each message alias needs its
        // own join, because each name key can point at a different message, and
        // current_locale_code must be in params.
        return "select vi_bs_wpcl_loc.*,\n" +
                "ims_message.msg_value loc_name,\n" +
                "m.msg_value behavior_name,\n" +
                "ms.msg_value def_behavior_name,\n" +
                "ims_org.org_name \n" +
                "from vi_bs_wpcl_loc \n" +
                "left join ims_message on vi_bs_wpcl_loc.loc_name_key = ims_message.msg_key\n" +
                "and ims_message.locale_code =:current_locale_code\n" +
                "left join ims_message m on vi_bs_wpcl_loc.behavior_name_key = m.msg_key\n" +
                "and m.locale_code =:current_locale_code\n" +
                "left join ims_message ms on vi_bs_wpcl_loc.def_behavior_name_key = ms.msg_key\n" +
                "and ms.locale_code =:current_locale_code\n" +
                "left join ims_org on vi_bs_wpcl_loc.org_code = ims_org.org_code \n" +
                "where vi_bs_wpcl_loc.org_code=:org_code and vi_bs_wpcl_loc.loc_code=:loc_code";
    }
}
