/*
 * Declares a delete script for ims_menu_authority that runs only when the command arguments
 * contain force.
 */
package com.renvevex.ims.system.dbinit.script;

import com.renvevex.ims.fa.core.dbinit.Script;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.util.CmdArgsUtils;
import com.renvevex.ims.fa.core.util.RunModeUtils;

/**
 * 系统预设菜单权限的发布或重置脚本。
 */
@DbMetaData(priority=20)
public class ImsMenuAuthorityScript extends Script {

	/**
	 * 构造函数。
	 */
	public ImsMenuAuthorityScript() {
		super("delete-(ims_menu_authority)", "");
		// 只有重置时才执行该脚本。
		this.setScriptAsk(script -> CmdArgsUtils.exists(RunModeUtils.getCmdArgs(), "force"));
		// Only rows with is_preset='y' are removed, and rows with any other is_preset value stay.
		this.setBody("delete from ims_menu_authority where is_preset='y'");
	}
}
