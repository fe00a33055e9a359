/*
 * Seeds one default workbench configuration row, marked insert-or-update, through the inherited
 * DML generator.
 */
package com.renvevex.ims.system.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.impl.TextResourceDelayLoaderImpl;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsWorkbenchDml;

/**
 * IMS工作台DML生成器。
 */
@DbMetaData
public class ImsWorkbenchDml extends BaseImsWorkbenchDml {

	/**
	 * 构造函数。
	 */
	public ImsWorkbenchDml() {
		// 默认配置。
		ScriptParams dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("user_code", ".");
		// Only the JSON resource path is handed to the loader object; this constructor never reads
		// the file content itself.
		dataRow.setObject("cfg_data", new TextResourceDelayLoaderImpl("com/renvevex/ims/system/dbinit/resource/default_workbench_cfg.json"));
		dataRow.setString("is_valid", "y");
		add(dataRow);
	}
}
