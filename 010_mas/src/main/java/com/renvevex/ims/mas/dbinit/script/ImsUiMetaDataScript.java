/*
 * Deletes the mas2600.003 entry from ims_ui_meta_data during db init when force is present. It is
 * the same pattern as the def and meta scripts, each clearing one table for the same code.
 */
package com.renvevex.ims.mas.dbinit.script;

import com.renvevex.ims.fa.core.dbinit.Script;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.util.CmdArgsUtils;
import com.renvevex.ims.fa.core.util.RunModeUtils;

/**
 * @productName IMS
 * @moduleName 界面元数据
 */
@DbMetaData(priority = 60)
public class ImsUiMetaDataScript extends Script {

    public ImsUiMetaDataScript() {
        super("delete-(ims_ui_meta_data)", "");
        // 仅在带 force 参数运行时执行
        setScriptAsk(script -> CmdArgsUtils.exists(RunModeUtils.getCmdArgs(), "force"));
        // The IN list holds a single code; further codes to purge would be added here.
        setBody("delete from ims_ui_meta_data where ui_meta_code in ('mas2600.003') ");
    }

}
