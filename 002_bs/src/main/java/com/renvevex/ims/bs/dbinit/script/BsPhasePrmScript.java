/*
 * Registers a priority-60 cleanup script that deletes the mesp0021 row from bs_phase_prm. Its ask
 * callback lets it run only when the command-line arguments include force.
 */
package com.renvevex.ims.bs.dbinit.script;

import com.renvevex.ims.fa.core.dbinit.Script;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.util.CmdArgsUtils;
import com.renvevex.ims.fa.core.util.RunModeUtils;

@DbMetaData(priority = 60)
public class BsPhasePrmScript extends Script {

	public BsPhasePrmScript() {
		super("delete-(bs_phase_prm)", "");

		setScriptAsk(script -> {
			return CmdArgsUtils.exists(RunModeUtils.getCmdArgs(), "force");
		});

		setBody("delete from bs_phase_prm where phase_prm_code in ('mesp0021')");
	}

}
