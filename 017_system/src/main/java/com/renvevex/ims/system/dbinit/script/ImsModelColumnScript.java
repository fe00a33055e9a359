/*
 * Declares a delete script that clears ims_model_column, gated by the force command argument.
 */
package com.renvevex.ims.system.dbinit.script;

import com.renvevex.ims.fa.core.dbinit.Script;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.util.CmdArgsUtils;
import com.renvevex.ims.fa.core.util.RunModeUtils;

/**
 * 模型栏位的发布或重置脚本。
 */
@DbMetaData(priority=20)
public class ImsModelColumnScript extends Script {

	/**
	 * 构造函数。
	 */
	public ImsModelColumnScript() {
		super("delete-(ims_model_column)", "");
		// 只有重置时才执行该脚本。
		this.setScriptAsk(script -> CmdArgsUtils.exists(RunModeUtils.getCmdArgs(), "force"));
		// Unlike the menu authority script, this delete has no filter, so every model column row
		// is removed.
		this.setBody("delete from ims_model_column");
	}
}
