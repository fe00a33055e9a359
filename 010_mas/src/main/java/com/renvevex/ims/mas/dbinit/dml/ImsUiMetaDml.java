/*
 * Registers six query screens under parent menu mas2600 for the mas system by building one
 * ScriptParams per screen in the constructor and passing each to the inherited add. Every row is
 * INSERT_OR_UPDATE, so repeated db-init runs target the same ui_meta_code rather than only
 * inserting. Each row points ui_meta_data at a .qry file on the classpath and sets the same
 * system_code, parent_menu_code and support_org values. Only menu_sort, the name and the resource
 * path differ between rows.
 */
package com.renvevex.ims.mas.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.impl.TextResourceDelayLoaderImpl;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsUiMetaDml;

/**
 * @productName IMS
 * @moduleName 界面元数据
 */
@DbMetaData
public class ImsUiMetaDml extends BaseImsUiMetaDml
{

    public ImsUiMetaDml() {

        // Each block below assigns a new ScriptParams before setting fields. This keeps a row
        // already passed to add from being altered by the next block's setters, whatever add does
        // with the reference.
        ScriptParams dataRow = null;

        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("ui_meta_code", "mas2600.001"); // UI原数据代码
        dataRow.setString("ui_meta_name", "热处理上架信息查询"); // UI原数据名称
        // The query text is handed over as a TextResourceDelayLoaderImpl built from a path only,
        // and no file content is read here. The path follows query/<ui_meta_code>.qry, so keep the
        // file name in step when adding or renaming a code.
        dataRow.setObject("ui_meta_data",new TextResourceDelayLoaderImpl("com/renvevex/ims/mas/dbinit/resource/query/mas2600.001.qry"));
        dataRow.setInt("menu_sort", 8); // 菜单顺序
        dataRow.setString("system_code", "mas"); // 所属配套系统代码
        dataRow.setString("parent_menu_code", "mas2600"); // 上级菜单
        // Flags here are the string "y", the same form used for enabled flags elsewhere in db
        // init, not a boolean.
        dataRow.setString("support_org", "y"); // 支持多组织模式
        add(dataRow);
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("ui_meta_code", "mas2600.004"); // UI原数据代码
        dataRow.setString("ui_meta_name", "员工工序工时查询"); // UI原数据名称
        dataRow.setObject("ui_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/mas/dbinit/resource/query/mas2600.004.qry"));
        dataRow.setInt("menu_sort", 10); // 菜单顺序
        dataRow.setString("system_code", "mas"); // 所属配套系统代码
        dataRow.setString("parent_menu_code", "mas2600"); // 上级菜单
        dataRow.setString("support_org", "y"); // 支持多组织模式
        add(dataRow);
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("ui_meta_code", "mas2600.007"); // UI原数据代码
        dataRow.setString("ui_meta_name", "生产领料监控报表"); // UI原数据名称
        dataRow.setObject("ui_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/mas/dbinit/resource/query/mas2600.007.qry"));
        // menu_sort values across the six rows are 8, 10, 19, 40, 48 and 52, all distinct. A new
        // screen needs a value that does not collide with these if its menu position matters.
        dataRow.setInt("menu_sort", 19); // 菜单顺序
        dataRow.setString("system_code", "mas"); // 所属配套系统代码
        dataRow.setString("parent_menu_code", "mas2600"); // 上级菜单
        dataRow.setString("support_org", "y"); // 支持多组织模式
        add(dataRow);

        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("ui_meta_code", "mas2600.014"); // UI原数据代码
        dataRow.setString("ui_meta_name", "工单工艺文件校验查询"); // UI原数据名称
        // Same pattern as the first row; the only changes are the code, name, sort value and
        // matching .qry path.
        dataRow.setObject("ui_meta_data",new TextResourceDelayLoaderImpl("com/renvevex/ims/mas/dbinit/resource/query/mas2600.014.qry"));
        dataRow.setInt("menu_sort", 40); // 菜单顺序
        dataRow.setString("system_code", "mas"); // 所属配套系统代码
        dataRow.setString("parent_menu_code", "mas2600"); // 上级菜单
        dataRow.setString("support_org", "y"); // 支持多组织模式
        add(dataRow);
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("ui_meta_code", "mas2600.016"); // UI原数据代码
        dataRow.setString("ui_meta_name", "非ID盛具库存查询"); // UI原数据名称
        dataRow.setObject("ui_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/mas/dbinit/resource/query/mas2600.016.qry"));
        dataRow.setInt("menu_sort", 48); // 菜单顺序
        dataRow.setString("system_code", "mas"); // 所属配套系统代码
        dataRow.setString("parent_menu_code", "mas2600"); // 上级菜单
        dataRow.setString("support_org", "y"); // 支持多组织模式
        add(dataRow);
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("ui_meta_code", "mas2600.017"); // UI原数据代码
        dataRow.setString("ui_meta_name", "盛具交易查询"); // UI原数据名称
        dataRow.setObject("ui_meta_data",new TextResourceDelayLoaderImpl("com/renvevex/ims/mas/dbinit/resource/query/mas2600.017.qry"));
        dataRow.setInt("menu_sort", 52); // 菜单顺序
        dataRow.setString("system_code", "mas"); // 所属配套系统代码
        dataRow.setString("parent_menu_code", "mas2600"); // 上级菜单
        dataRow.setString("support_org", "y"); // 支持多组织模式
        add(dataRow);
    }


}
