/*
 * Seeds five query-screen records, all under parent menu bs2400 for system bs. For each one, the
 * constructor creates a fresh INSERT_OR_UPDATE ScriptParams and fills it in. It sets a code, a
 * name, a ui_meta_data value wrapping a .qry resource path, a menu_sort and support_org y, then
 * passes the row to the inherited add.
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.impl.TextResourceDelayLoaderImpl;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsUiMetaDml;

/**
 * 查询界面
 *
 */
@DbMetaData
public class ImsUiMetaDml extends BaseImsUiMetaDml {
	
	
	public ImsUiMetaDml() {
		// A new ScriptParams is assigned before each block, so setters in one block never touch a
		// row already passed to add.
		ScriptParams dataRow = null;
		
		//仓储地 - 仓储地标明细查询
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("ui_meta_code", "bs2400.019");
		dataRow.setString("ui_meta_name", "仓储地标明细查询");
		// The .qry file name repeats the ui_meta_code, so bs2400.019 maps to query/bs2400.019.qry,
		// and the same holds for each later block.
		dataRow.setObject("ui_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/bs/dbinit/resource/query/bs2400.019.qry"));
		// The menu_sort values run 72, 76, 84, 100 and 100 down this constructor.
		dataRow.setInt("menu_sort", 72);
		dataRow.setString("system_code", "bs");
		dataRow.setString("parent_menu_code", "bs2400");
		dataRow.setString("support_org", "y");
		add(dataRow);
		
		//生产地 - 生产地标明细查询
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("ui_meta_code", "bs2400.020");
		dataRow.setString("ui_meta_name", "生产地标明细查询");
		dataRow.setObject("ui_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/bs/dbinit/resource/query/bs2400.020.qry"));
		dataRow.setInt("menu_sort", 76);
		dataRow.setString("system_code", "bs");
		dataRow.setString("parent_menu_code", "bs2400");
		dataRow.setString("support_org", "y");
		add(dataRow);
		
		
		//工单 - 工单备料汇总查询
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("ui_meta_code", "bs2400.022");
		dataRow.setString("ui_meta_name", "工单备料汇总查询");
		dataRow.setObject("ui_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/bs/dbinit/resource/query/bs2400.022.qry"));
		dataRow.setInt("menu_sort", 84);
		dataRow.setString("system_code", "bs");
		dataRow.setString("parent_menu_code", "bs2400");
		dataRow.setString("support_org", "y");
		add(dataRow);
		
		//工单 - 工单排位表查询
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("ui_meta_code", "bs2400.026");
		dataRow.setString("ui_meta_name", "工单排位表查询");
		dataRow.setObject("ui_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/bs/dbinit/resource/query/bs2400.026.qry"));
		dataRow.setInt("menu_sort", 100);
		dataRow.setString("system_code", "bs");
		dataRow.setString("parent_menu_code", "bs2400");
		dataRow.setString("support_org", "y");
		add(dataRow);
		
		//异常 - 异常查询
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("ui_meta_code", "bs2400.032");
		dataRow.setString("ui_meta_name", "异常查询");
		dataRow.setObject("ui_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/bs/dbinit/resource/query/bs2400.032.qry"));
		// bs2400.026 and bs2400.032 both use menu_sort 100, so this value alone does not order
		// those two entries.
		dataRow.setInt("menu_sort", 100);
		dataRow.setString("system_code", "bs");
		dataRow.setString("parent_menu_code", "bs2400");
		dataRow.setString("support_org", "y");
		add(dataRow);
	}
	
}
