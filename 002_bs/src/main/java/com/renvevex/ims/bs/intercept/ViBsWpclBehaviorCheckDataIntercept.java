/*
 * Reads one vi_bs_wpcl_behavior row by org_code and behavior_code, adding the organisation name
 * and the behavior name translated into the current locale.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;

/**
 * 
 * @description: 基础资料 - 条码分类行为(vi_bs_wpcl_behavior)获取详情信息核对数据
 */

public class ViBsWpclBehaviorCheckDataIntercept extends AbstractCheckDataIntercept{

    @Override
    public String getModelCode() {
        return "vi_bs_wpcl_behavior";
    }

    @Override
    public String[] getKeyColumns(final DataRow params) {
        return new String[]{"org_code","behavior_code"};
    }

    @Override
    public String getSql(DataRow params) {
        // Besides the two keys, params must carry current_locale_code. Both joins are left joins,
        // so a missing org or translation yields null org_name or behavior_name instead of
        // dropping the row.
        return "select vi_bs_wpcl_behavior.*,ims_org.org_name,ms.msg_value behavior_name \n" +
                "from vi_bs_wpcl_behavior \n" +
                "left join ims_org on vi_bs_wpcl_behavior.org_code = ims_org.org_code \n" +
                "left join ims_message ms on vi_bs_wpcl_behavior.behavior_name_key = ms.msg_key and ms.locale_code =:current_locale_code\n" +
                "where vi_bs_wpcl_behavior.org_code=:org_code and vi_bs_wpcl_behavior.behavior_code=:behavior_code";
    }
}
