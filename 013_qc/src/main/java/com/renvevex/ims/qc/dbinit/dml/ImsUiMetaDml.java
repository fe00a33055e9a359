/*
 * Registers one UI metadata entry for the qc module. The constructor fills a single
 * INSERT_OR_UPDATE ScriptParams row for screen qc2100.006, placed under parent menu qc2100, and
 * passes it to the inherited add().
 */
package com.renvevex.ims.qc.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.impl.TextResourceDelayLoaderImpl;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsUiMetaDml;

@DbMetaData
public class ImsUiMetaDml extends BaseImsUiMetaDml {

	public ImsUiMetaDml()
	{
		ScriptParams dataRow = null;
		
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("ui_meta_code", "qc2100.006");
		dataRow.setString("ui_meta_name", "检验分类查询");
		// The metadata is not given as text. It is a loader object holding a classpath resource
		// path, so it is set with setObject rather than setString.
		dataRow.setObject("ui_meta_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/qc/dbinit/resource/query/qc2100.006.qry"));
		dataRow.setInt("menu_sort", 16);
		dataRow.setString("system_code", "qc");
		dataRow.setString("parent_menu_code", "qc2100");
		dataRow.setString("support_org", "y");
		
		add(dataRow);
		
	}
}
