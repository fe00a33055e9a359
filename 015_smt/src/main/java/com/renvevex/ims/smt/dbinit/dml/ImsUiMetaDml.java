/*
 * Seeds UI metadata rows for the SMT query pages that sit under parent menu smt8050. The
 * constructor builds one INSERT_OR_UPDATE ScriptParams per page, fills its columns and hands it to
 * the inherited add. Each page's query definition is passed as a TextResourceDelayLoaderImpl given
 * the classpath path of a .qry file named after the page code. All eight rows share system code
 * smt, the same parent menu and support_org "y". They differ only in code, name, resource path and
 * menu_sort.
 */
package com.renvevex.ims.smt.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.impl.TextResourceDelayLoaderImpl;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsUiMetaDml;

@DbMetaData
public class ImsUiMetaDml extends BaseImsUiMetaDml {
	public ImsUiMetaDml() {
		// Each block assigns a new ScriptParams before setting columns, so every add call receives
		// its own object rather than one shared instance.
		ScriptParams dataRow = null;

		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		// The page code doubles as the resource file's base name: smt8050.001 pairs with
		// .../query/smt8050.001.qry. Keep the two in step when renaming either.
		dataRow.setString("ui_meta_code", "smt8050.001");
		dataRow.setString("ui_meta_name", "非在产工单首套上料查询");
		dataRow.setObject("ui_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/smt/dbinit/resource/query/smt8050.001.qry"));
		// menu_sort values rise with the code suffix but are sparse (1, 4, 16, 36, 44, 48, 80,
		// 88), so a new entry can take an unused value between two existing ones.
		dataRow.setInt("menu_sort", 1);
		dataRow.setString("system_code", "smt");
		// Every row's parent menu is the prefix of its own ui_meta_code.
		dataRow.setString("parent_menu_code", "smt8050");
		dataRow.setString("support_org", "y");
		add(dataRow);

		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("ui_meta_code", "smt8050.002");
		dataRow.setString("ui_meta_name", "配送核对查询");
		dataRow.setObject("ui_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/smt/dbinit/resource/query/smt8050.002.qry"));
		dataRow.setInt("menu_sort", 4);
		dataRow.setString("system_code", "smt");
		dataRow.setString("parent_menu_code", "smt8050");
		dataRow.setString("support_org", "y");
		add(dataRow);

		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("ui_meta_code", "smt8050.005");
		dataRow.setString("ui_meta_name", "工单转产查询");
		dataRow.setObject("ui_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/smt/dbinit/resource/query/smt8050.005.qry"));
		dataRow.setInt("menu_sort", 16);
		dataRow.setString("system_code", "smt");
		dataRow.setString("parent_menu_code", "smt8050");
		dataRow.setString("support_org", "y");
		add(dataRow);


		// Codes skip from .005 to .010. The add calls stay in ascending code order, which matches
		// ascending menu_sort.
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("ui_meta_code", "smt8050.010");
		dataRow.setString("ui_meta_name", "SMT类工单待程序校验查询");
		dataRow.setObject("ui_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/smt/dbinit/resource/query/smt8050.010.qry"));
		dataRow.setInt("menu_sort", 36);
		dataRow.setString("system_code", "smt");
		dataRow.setString("parent_menu_code", "smt8050");
		dataRow.setString("support_org", "y");
		add(dataRow);
		
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("ui_meta_code", "smt8050.012");
		dataRow.setString("ui_meta_name", "滚工单暂存查询");
		dataRow.setObject("ui_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/smt/dbinit/resource/query/smt8050.012.qry"));
		dataRow.setInt("menu_sort", 44);
		dataRow.setString("system_code", "smt");
		dataRow.setString("parent_menu_code", "smt8050");
		dataRow.setString("support_org", "y");
		add(dataRow);
		
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("ui_meta_code", "smt8050.013");
		dataRow.setString("ui_meta_name", "工单标签单面未投查询");
		dataRow.setObject("ui_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/smt/dbinit/resource/query/smt8050.013.qry"));
		dataRow.setInt("menu_sort", 48);
		dataRow.setString("system_code", "smt");
		dataRow.setString("parent_menu_code", "smt8050");
		dataRow.setString("support_org", "y");
		add(dataRow);
		
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("ui_meta_code", "smt8050.021");
		dataRow.setString("ui_meta_name", "工单组排位表查询");
		dataRow.setObject("ui_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/smt/dbinit/resource/query/smt8050.021.qry"));
		dataRow.setInt("menu_sort", 80);
		dataRow.setString("system_code", "smt");
		dataRow.setString("parent_menu_code", "smt8050");
		dataRow.setString("support_org", "y");
		add(dataRow);
		
		// With menu_sort 88, the largest value, this page comes last of the eight in sort order.
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("ui_meta_code", "smt8050.023");
		dataRow.setString("ui_meta_name", "排位表逐一巡检查询");
		dataRow.setObject("ui_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/smt/dbinit/resource/query/smt8050.023.qry"));
		dataRow.setInt("menu_sort", 88);
		dataRow.setString("system_code", "smt");
		dataRow.setString("parent_menu_code", "smt8050");
		dataRow.setString("support_org", "y");
		add(dataRow);

	}

}
