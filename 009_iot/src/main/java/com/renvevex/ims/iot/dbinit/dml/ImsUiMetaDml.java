/*
 * Registers the IoT query screens as UI metadata records, all placed under the parent menu iot2020
 * for system iot. Each record pairs a ui_meta_code with a display name, a loader for a .qry
 * resource file named after that same code, a menu sort number and an organization-support flag of
 * "y", and passes it to the inherited add in the order written.
 */
package com.renvevex.ims.iot.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.impl.TextResourceDelayLoaderImpl;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsUiMetaDml;

/**
 * IoT查询界面数据
 * 
 */
@DbMetaData
public class ImsUiMetaDml extends BaseImsUiMetaDml {

	/**
	 * 构造函数
	 */
	public ImsUiMetaDml() {
		// A fresh ScriptParams is created for each screen, so fields never leak from one record
		// into the next.
		ScriptParams data = null;

		data = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		data.setString("ui_meta_code","iot2020.04");
		data.setString("ui_meta_name","IoT贴片过板数查询");
		// The query definition is supplied as a loader object over a classpath-style path rather
		// than as a string; the file name is the ui_meta_code plus ".qry", here iot2020.04.qry.
		data.setObject("ui_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/iot/dbinit/resource/query/iot2020.04.qry"));
		// Sort numbers rise in steps of four, from 4 up to 32, which leaves gaps for screens
		// inserted later.
		data.setInt("menu_sort",4);
		data.setString("system_code","iot");
		// Every screen in this constructor hangs under the same parent menu code, so menu_sort
		// alone orders them within it.
		data.setString("parent_menu_code","iot2020");
		data.setString("support_org", "y");
		add(data);

		data = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		data.setString("ui_meta_code","iot2020.08");
		data.setString("ui_meta_name","IoT贴片过板数汇总查询");
		data.setObject("ui_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/iot/dbinit/resource/query/iot2020.08.qry"));
		data.setInt("menu_sort",8);
		data.setString("system_code","iot");
		data.setString("parent_menu_code","iot2020");
		data.setString("support_org", "y");
		add(data);
		
		data = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		data.setString("ui_meta_code","iot2020.12");
		data.setString("ui_meta_name","IoT贴片吸取数查询");
		data.setObject("ui_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/iot/dbinit/resource/query/iot2020.12.qry"));
		data.setInt("menu_sort",12);
		data.setString("system_code","iot");
		data.setString("parent_menu_code","iot2020");
		data.setString("support_org", "y");
		add(data);
		
		data = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		data.setString("ui_meta_code","iot2020.16");
		data.setString("ui_meta_name","IoT贴片吸取数汇总查询");
		data.setObject("ui_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/iot/dbinit/resource/query/iot2020.16.qry"));
		data.setInt("menu_sort",16);
		data.setString("system_code","iot");
		data.setString("parent_menu_code","iot2020");
		data.setString("support_org", "y");
		add(data);
		
		data = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		data.setString("ui_meta_code","iot2020.20");
		data.setString("ui_meta_name","IoT贴片吸嘴吸取数查询");
		data.setObject("ui_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/iot/dbinit/resource/query/iot2020.20.qry"));
		data.setInt("menu_sort",20);
		data.setString("system_code","iot");
		data.setString("parent_menu_code","iot2020");
		data.setString("support_org", "y");
		add(data);
		
		data = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		data.setString("ui_meta_code","iot2020.24");
		data.setString("ui_meta_name","IoT贴片吸嘴吸取数汇总查询");
		data.setObject("ui_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/iot/dbinit/resource/query/iot2020.24.qry"));
		data.setInt("menu_sort",24);
		data.setString("system_code","iot");
		data.setString("parent_menu_code","iot2020");
		data.setString("support_org", "y");
		add(data);

		data = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		data.setString("ui_meta_code","iot2020.25");
		data.setString("ui_meta_name","IoT工序过站信息查询");
		data.setObject("ui_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/iot/dbinit/resource/query/iot2020.25.qry"));
		// From here on the code suffix no longer matches the sort value: iot2020.25 sorts at 28
		// and iot2020.26 at 32, continuing the step of four after 24.
		data.setInt("menu_sort",28);
		data.setString("system_code","iot");
		data.setString("parent_menu_code","iot2020");
		data.setString("support_org", "y");
		add(data);
		
		data = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		data.setString("ui_meta_code","iot2020.26");
		data.setString("ui_meta_name","IoT工序过站设备参数查询");
		data.setObject("ui_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/iot/dbinit/resource/query/iot2020.26.qry"));
		data.setInt("menu_sort",32);
		data.setString("system_code","iot");
		data.setString("parent_menu_code","iot2020");
		data.setString("support_org", "y");
		add(data);		
		
	}
}
