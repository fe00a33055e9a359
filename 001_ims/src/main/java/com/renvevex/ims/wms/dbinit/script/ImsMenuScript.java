/*
 * Declares a database-init script for the dbinit framework, registered through @DbMetaData at
 * priority 20. Its SQL body deletes eleven ims_menu rows: code wms1800 and its children
 * wms1800.001 through wms1800.010.
 */
package com.renvevex.ims.wms.dbinit.script;

import com.renvevex.ims.fa.core.dbinit.Script;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.util.CmdArgsUtils;
import com.renvevex.ims.fa.core.util.RunModeUtils;

@DbMetaData(priority = 20)
public class ImsMenuScript extends Script {

    public ImsMenuScript() {
        super("delete-(ims_menu)", "");
        // The ask predicate checks the run-mode command arguments for the word force, so running
        // the delete depends on that flag.
        setScriptAsk(x -> CmdArgsUtils.exists(RunModeUtils.getCmdArgs(), "force"));
        StringBuilder sb = new StringBuilder();
        // These appends build one IN list. The last append closes the parenthesis, so any new code
        // must go before it and keep its trailing comma.
        sb.append("delete from ims_menu where menu_code in ('wms1800',");
        sb.append("'wms1800.001',");
        sb.append("'wms1800.002',");
        sb.append("'wms1800.003',");
        sb.append("'wms1800.004',");
        sb.append("'wms1800.005',");
        sb.append("'wms1800.006',");
        sb.append("'wms1800.007',");
        sb.append("'wms1800.008',");
        sb.append("'wms1800.009',");
        sb.append("'wms1800.010')");
        setBody(sb.toString());
    }
}
