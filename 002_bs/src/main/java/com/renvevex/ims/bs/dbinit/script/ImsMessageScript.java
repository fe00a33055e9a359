/*
 * Registers a priority-60 cleanup script that deletes the org_prm_desc_key.bsp122 message from
 * ims_message. Its ask callback allows this only when the command-line arguments contain force.
 */
package com.renvevex.ims.bs.dbinit.script;

import com.renvevex.ims.fa.core.dbinit.Script;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.util.CmdArgsUtils;
import com.renvevex.ims.fa.core.util.RunModeUtils;

@DbMetaData(priority = 60)
public class ImsMessageScript extends Script {

	public ImsMessageScript() {
		super("delete-(ims_message)", "");

		setScriptAsk(script -> {
			return CmdArgsUtils.exists(RunModeUtils.getCmdArgs(), "force");
		});

		setBody("delete from ims_message where msg_key in ('org_prm_desc_key.bsp122')");
	}

}
