/*
 * Declares a delete script for ims_column_map that runs only when the command arguments contain
 * force.
 */
package com.renvevex.ims.system.dbinit.script;

import com.renvevex.ims.fa.core.dbinit.Script;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.util.CmdArgsUtils;
import com.renvevex.ims.fa.core.util.RunModeUtils;

/**
 * 栏位转义对照表的发布或重置脚本。
 */
@DbMetaData(priority=20)
public class ImsColumnMapScript extends Script {

	/**
	 * 构造函数。
	 */
	public ImsColumnMapScript() {
		super("delete-(ims_column_map)", "");
		// 只有重置时才执行该脚本。
		this.setScriptAsk(script -> CmdArgsUtils.exists(RunModeUtils.getCmdArgs(), "force"));
		// The statement has no where clause, so every mapping row is removed, including rows with
		// is_valid set to y.
		this.setBody("delete from ims_column_map");
	}
}
