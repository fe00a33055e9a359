/*
 * Serves read-only queries over operation log rows. Each row carries the localized name of its
 * menu and the creator and updater names. A sub-model loads the detail rows of each log by
 * log_code.
 */
package com.renvevex.ims.system.model;

import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

/**
 * 日志的服务
 * 
 *
 */
@DataModel("system/imsLog")
public class ImsLogModel extends QueryDataModel {

    public ImsLogModel() {
        // model的定义
        setModelCode("ims_log");
        // select语句定义
        final StringBuilder selectSql = new StringBuilder();
        // The menu name comes from two left joins, log to menu, then menu to message in the
        // current locale. A log with no menu or no translation still appears, with a null
        // menu_name.
        selectSql.append("select\tims_log.*,ims_message.msg_value as menu_name,\n");
        selectSql.append("vi_created_name.created_name,\n");
        selectSql.append("vi_updated_name.updated_name\n");
        selectSql.append("from ims_log\n");
        selectSql.append("left join ims_menu on ims_log.menu_code = ims_menu.menu_code\n");
        selectSql.append("left join ims_message on ims_menu.menu_name_key = ims_message.msg_key \n");
        selectSql.append("and ims_message.locale_code=:current_locale_code\n");
        selectSql.append("left join vi_created_name on ims_log.created_by=vi_created_name.user_code\n");
        selectSql.append("left join vi_updated_name on ims_log.updated_by=vi_updated_name.user_code\n");
        setBaseSelectSql(selectSql.toString());
        // 设置不进行机构权限检查
        setCheckOrgAuthority("n");

        // 详细子画面的Model
        final SubDataModel imsLogDataModel = new SubDataModel("ims_log_data");
        final StringBuilder logDataSelectSql = new StringBuilder();
        // The detail rows are matched by the parent log's log_code.
        logDataSelectSql.append("select * from ims_log_data where log_code=:log_code");
        imsLogDataModel.setBaseSelectSql(logDataSelectSql.toString());
        add(imsLogDataModel);
    }
}
