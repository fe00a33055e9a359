/*
 * Builds eight UI query definitions, each a ScriptParams of type INSERT_OR_UPDATE passed to the
 * base class's add. Every entry sets the same seven fields: a wms8050 code, a display name, the
 * query text wrapped in a TextResourceDelayLoaderImpl over a .qry classpath resource named after
 * the code, a menu sort number, the owning system, a parent menu code and support_org "y".
 * Although every code starts with wms8050, the entries sit under three menus: wms8050 in system
 * wms, mes2500 in system mes, and bs2400 in system bs.
 */
package com.renvevex.ims.wms.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.impl.TextResourceDelayLoaderImpl;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsUiMetaDml;

@DbMetaData
public class ImsUiMetaDml extends BaseImsUiMetaDml {
    public ImsUiMetaDml() {
        super();

        // The one variable is reused, but each block assigns a fresh ScriptParams before setting
        // fields, so no field set for one entry ends up on the object already passed to add for
        // another.
        ScriptParams dataRow = null;

        // 锡膏胶水使用查询
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("ui_meta_code", "wms8050.003");
        dataRow.setString("ui_meta_name", "锡膏胶水使用查询");
        // The resource path is the ui_meta_code plus ".qry" under dbinit/resource/query, and every
        // entry below follows this naming.
        dataRow.setObject("ui_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/wms/dbinit/resource/query/wms8050.003.qry"));
        // menu_sort values do not follow code order across systems: 148 here, 134 for wms8050.004,
        // 16 for wms8050.005.
        dataRow.setInt("menu_sort", 148);
        // This entry and wms8050.009 belong to system mes under parent mes2500 rather than to wms.
        dataRow.setString("system_code", "mes");
        dataRow.setString("parent_menu_code", "mes2500");
        dataRow.setString("support_org", "y");
        super.add(dataRow);

        // 湿敏元器件使用过程查询
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("ui_meta_code", "wms8050.004");
        dataRow.setString("ui_meta_name", "湿敏元器件使用过程查询");
        dataRow.setObject("ui_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/wms/dbinit/resource/query/wms8050.004.qry"));
        dataRow.setInt("menu_sort", 134);
        // The only entry filed under system bs, with parent menu bs2400.
        dataRow.setString("system_code", "bs");
        dataRow.setString("parent_menu_code", "bs2400");
        dataRow.setString("support_org", "y");
        super.add(dataRow);

        // 按物料备料报表
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("ui_meta_code", "wms8050.005");
        dataRow.setString("ui_meta_name", "按物料备料报表");
        dataRow.setObject("ui_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/wms/dbinit/resource/query/wms8050.005.qry"));
        // Under parent wms8050 the sort numbers rise with the code: 16, 24, 28, 56 and 84 for
        // .005, .007, .008, .015 and .022.
        dataRow.setInt("menu_sort", 16);
        dataRow.setString("system_code", "wms");
        dataRow.setString("parent_menu_code", "wms8050");
        dataRow.setString("support_org", "y");
        super.add(dataRow);

        // 盘点单查询
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("ui_meta_code", "wms8050.007");
        dataRow.setString("ui_meta_name", "盘点单查询");
        dataRow.setObject("ui_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/wms/dbinit/resource/query/wms8050.007.qry"));
        dataRow.setInt("menu_sort", 24);
        dataRow.setString("system_code", "wms");
        dataRow.setString("parent_menu_code", "wms8050");
        dataRow.setString("support_org", "y");
        super.add(dataRow);
        
        // 低位预警过程记录查询
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("ui_meta_code", "wms8050.008");
        dataRow.setString("ui_meta_name", "低位预警过程记录查询");
        dataRow.setObject("ui_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/wms/dbinit/resource/query/wms8050.008.qry"));
        dataRow.setInt("menu_sort", 28);
        dataRow.setString("system_code", "wms");
        dataRow.setString("parent_menu_code", "wms8050");
        dataRow.setString("support_org", "y");
        super.add(dataRow);

        // 锡膏胶水定时回温查询
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("ui_meta_code", "wms8050.009");
        dataRow.setString("ui_meta_name", "锡膏胶水定时回温查询");
        dataRow.setObject("ui_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/wms/dbinit/resource/query/wms8050.009.qry"));
        // 152 puts this entry after wms8050.003 (148) within the same mes2500 parent.
        dataRow.setInt("menu_sort", 152);
        dataRow.setString("system_code", "mes");
        dataRow.setString("parent_menu_code", "mes2500");
        dataRow.setString("support_org", "y");
        super.add(dataRow);


        // 呆滞库存查询
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("ui_meta_code", "wms8050.015");
        dataRow.setString("ui_meta_name", "呆滞库存查询");
        dataRow.setObject("ui_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/wms/dbinit/resource/query/wms8050.015.qry"));
        dataRow.setInt("menu_sort", 56);
        dataRow.setString("system_code", "wms");
        dataRow.setString("parent_menu_code", "wms8050");
        dataRow.setString("support_org", "y");
        super.add(dataRow);


        // 客户标签绑定查询
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("ui_meta_code", "wms8050.022");
        dataRow.setString("ui_meta_name", "客户标签绑定查询");
        dataRow.setObject("ui_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/wms/dbinit/resource/query/wms8050.022.qry"));
        dataRow.setInt("menu_sort", 84);
        dataRow.setString("system_code", "wms");
        dataRow.setString("parent_menu_code", "wms8050");
        dataRow.setString("support_org", "y");
        super.add(dataRow);

    }
}
