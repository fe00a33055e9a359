/*
 * Registers the query screens under menu system1112. Each of the three rows is an INSERT_OR_UPDATE
 * ScriptParams passed to add from BaseImsUiMetaDml. Each row pairs a ui_meta_code with a
 * TextResourceDelayLoaderImpl built from the path of a .qry resource, plus menu placement fields.
 */
package com.renvevex.ims.system.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.impl.TextResourceDelayLoaderImpl;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsUiMetaDml;

@DbMetaData
public class ImsUiMetaDml extends BaseImsUiMetaDml {
    public ImsUiMetaDml() {
        ScriptParams dataRow = null;

        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        // The code is the parent menu code plus "." plus a two-digit number that matches
        // menu_sort. For example, "system1112.03" goes with menu_sort 3.
        dataRow.setString("ui_meta_code", "system1112.03");
        dataRow.setString("ui_meta_name", "数据库升级日志查询");
        // The resource path ends with the ui_meta_code followed by ".qry". Renaming the code
        // without renaming the file would break the match.
        dataRow.setObject("ui_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/system/dbinit/resource/query/system1112.03.qry"));
        dataRow.setInt("menu_sort", 3);
        dataRow.setString("system_code", "system");
        dataRow.setString("parent_menu_code", "system1112");
        // support_org is "n" in all three rows.
        dataRow.setString("support_org", "n");
        add(dataRow);

        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("ui_meta_code", "system1112.06");
        dataRow.setString("ui_meta_name", "定时任务日志查询");
        dataRow.setObject("ui_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/system/dbinit/resource/query/system1112.06.qry"));
        dataRow.setInt("menu_sort", 6);
        dataRow.setString("system_code", "system");
        dataRow.setString("parent_menu_code", "system1112");
        dataRow.setString("support_org", "n");
        add(dataRow);

				dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
				// This follows the same pattern: suffix 12 matches menu_sort 12 under parent
				// system1112.
				dataRow.setString("ui_meta_code", "system1112.12");
				dataRow.setString("ui_meta_name", "菜单访问次数查询");
				dataRow.setObject("ui_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/system/dbinit/resource/query/system1112.12.qry"));
				dataRow.setInt("menu_sort", 12);
				dataRow.setString("system_code", "system");
				dataRow.setString("parent_menu_code", "system1112");
				dataRow.setString("support_org", "n");
				add(dataRow);
    }
}
