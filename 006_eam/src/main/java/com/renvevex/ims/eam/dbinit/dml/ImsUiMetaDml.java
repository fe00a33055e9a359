/*
 * Registers ten UI metadata rows for the menu eam8050 through the add method inherited from
 * BaseImsUiMetaDml. Each row is a ScriptParams of type INSERT_OR_UPDATE rather than the plain
 * INSERT used for the code-rule rows. Each row carries a code, a display name, a loader object
 * pointing at a .qry resource named after the code, a menu_sort value, system_code "eam",
 * parent_menu_code "eam8050" and support_org "y". All rows are built in the constructor and added
 * in ascending code order.
 */
package com.renvevex.ims.eam.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.impl.TextResourceDelayLoaderImpl;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsUiMetaDml;

@DbMetaData
public class ImsUiMetaDml extends BaseImsUiMetaDml
{

    public ImsUiMetaDml()
    {
        super();

        // One local is reused, but every block assigns it a new ScriptParams before setting
        // columns, so no column value from one row leaks into the next.
        ScriptParams data = null;
        
        //非ID备件库存查询
        data = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        
        // Every ui_meta_code here begins with "eam8050.", matching the parent_menu_code set below;
        // a new row under this parent should keep the two in step.
        data.setString("ui_meta_code","eam8050.003");
        data.setString("ui_meta_name","非ID备件库存查询");
        // This column receives a TextResourceDelayLoaderImpl object built from a resource path
        // rather than a string, which is why setObject is used instead of setString. The path is
        // the code plus ".qry" under .../dbinit/resource/query, for example eam8050.003 giving
        // .../query/eam8050.003.qry.
        data.setObject("ui_meta_data",
                       new TextResourceDelayLoaderImpl("com/renvevex/ims/eam/dbinit/resource/query/eam8050.003.qry"));
        // menu_sort rises with the code, from 8 for .003 to 80 for .023. It leaves gaps such as 16
        // to 26 and 52 to 80, so a row placed between two neighbours can take an unused value
        // without renumbering the others.
        data.setInt("menu_sort",8);
        data.setString("system_code","eam");
        // parent_menu_code, system_code and support_org have the same three values in all ten
        // rows; only code, name, resource path and menu_sort change.
        data.setString("parent_menu_code","eam8050");
        data.setString("support_org","y");
        
        this.add(data);
        
        //备件安全库存预警报表
        data = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        
        data.setString("ui_meta_code","eam8050.004");
        data.setString("ui_meta_name","备件安全库存预警报表");
        data.setObject("ui_meta_data",
                       new TextResourceDelayLoaderImpl("com/renvevex/ims/eam/dbinit/resource/query/eam8050.004.qry"));
        data.setInt("menu_sort",10);
        data.setString("system_code","eam");
        data.setString("parent_menu_code","eam8050");
        data.setString("support_org","y");
        
        this.add(data);
        
        //备件交易查询
        data = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        
        data.setString("ui_meta_code","eam8050.005");
        data.setString("ui_meta_name","备件交易查询");
        data.setObject("ui_meta_data",
                       new TextResourceDelayLoaderImpl("com/renvevex/ims/eam/dbinit/resource/query/eam8050.005.qry"));
        data.setInt("menu_sort",12);
        data.setString("system_code","eam");
        data.setString("parent_menu_code","eam8050");
        data.setString("support_org","y");
        
        this.add(data);
        
        //备件短缺报表
        data = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        
        data.setString("ui_meta_code","eam8050.006");
        data.setString("ui_meta_name","备件短缺报表");
        data.setObject("ui_meta_data",
                       new TextResourceDelayLoaderImpl("com/renvevex/ims/eam/dbinit/resource/query/eam8050.006.qry"));
        data.setInt("menu_sort",16);
        data.setString("system_code","eam");
        data.setString("parent_menu_code","eam8050");
        data.setString("support_org","y");
        
        this.add(data);
        
        //工装安全库存预警报表
        data = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        
        // Here menu_sort jumps from 16 to 26 while the code jumps from .006 to .010.
        data.setString("ui_meta_code","eam8050.010");
        data.setString("ui_meta_name","工装安全库存预警报表");
        data.setObject("ui_meta_data",
                       new TextResourceDelayLoaderImpl("com/renvevex/ims/eam/dbinit/resource/query/eam8050.010.qry"));
        data.setInt("menu_sort",26);
        data.setString("system_code","eam");
        data.setString("parent_menu_code","eam8050");
        data.setString("support_org","y");
        
        this.add(data);
        
        //工装交易查询
        data = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        
        data.setString("ui_meta_code","eam8050.011");
        data.setString("ui_meta_name","工装交易查询");
        data.setObject("ui_meta_data",
                       new TextResourceDelayLoaderImpl("com/renvevex/ims/eam/dbinit/resource/query/eam8050.011.qry"));
        data.setInt("menu_sort",28);
        data.setString("system_code","eam");
        data.setString("parent_menu_code","eam8050");
        data.setString("support_org","y");
        
        this.add(data);
        
        //钢网使用查询
        data = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        
        data.setString("ui_meta_code","eam8050.015");
        data.setString("ui_meta_name","钢网使用查询");
        data.setObject("ui_meta_data",
                       new TextResourceDelayLoaderImpl("com/renvevex/ims/eam/dbinit/resource/query/eam8050.015.qry"));
        data.setInt("menu_sort",44);
        data.setString("system_code","eam");
        data.setString("parent_menu_code","eam8050");
        data.setString("support_org","y");
        
        this.add(data);
        
        //刮刀使用查询
        data = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        
        // The code .016 pairs with menu_sort 48, four more than the 44 used for .015.
        data.setString("ui_meta_code","eam8050.016");
        data.setString("ui_meta_name","刮刀使用查询");
        data.setObject("ui_meta_data",
                       new TextResourceDelayLoaderImpl("com/renvevex/ims/eam/dbinit/resource/query/eam8050.016.qry"));
        data.setInt("menu_sort",48);
        data.setString("system_code","eam");
        data.setString("parent_menu_code","eam8050");
        data.setString("support_org","y");
        
        this.add(data);
        
        //设备保养计划查询
        data = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        
        data.setString("ui_meta_code","eam8050.017");
        data.setString("ui_meta_name","设备保养计划查询");
        data.setObject("ui_meta_data",
                       new TextResourceDelayLoaderImpl("com/renvevex/ims/eam/dbinit/resource/query/eam8050.017.qry"));
        data.setInt("menu_sort",52);
        data.setString("system_code","eam");
        data.setString("parent_menu_code","eam8050");
        data.setString("support_org","y");
        
        this.add(data);
        
        //设备交易查询
        data = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        
        // This row has the highest code, .023, and the highest menu_sort, 80, so by menu_sort it
        // sorts after every other row added here.
        data.setString("ui_meta_code","eam8050.023");
        data.setString("ui_meta_name","设备交易查询");
        data.setObject("ui_meta_data",
                       new TextResourceDelayLoaderImpl("com/renvevex/ims/eam/dbinit/resource/query/eam8050.023.qry"));
        data.setInt("menu_sort",80);
        data.setString("system_code","eam");
        data.setString("parent_menu_code","eam8050");
        data.setString("support_org","y");
        
        // This is the last of the ten add calls, and the rows reach add in the same ascending
        // order as their codes.
        this.add(data);
    }

}
