/*
 * Deletes mas2600.003 from ims_ui_meta during a forced db-init run. The row is registered under
 * the name delete-(ims_ui_meta) with an empty second constructor argument, and its body is set
 * afterwards.
 */
package com.renvevex.ims.mas.dbinit.script;

import com.renvevex.ims.fa.core.dbinit.Script;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.util.CmdArgsUtils;
import com.renvevex.ims.fa.core.util.RunModeUtils;

/**
 * @productName IMS
 * @moduleName 界面原数据
 */
@DbMetaData(priority = 60)
public class ImsUiMetaScript extends Script {

    public ImsUiMetaScript() {
        super("delete-(ims_ui_meta)", "");
        // 仅在带 force 参数运行时执行
        setScriptAsk(script -> CmdArgsUtils.exists(RunModeUtils.getCmdArgs(), "force"));
        // The setScriptAsk check above decides whether this statement runs at all.
        setBody("delete from ims_ui_meta where ui_meta_code in ('mas2600.003') ");
    }

}
