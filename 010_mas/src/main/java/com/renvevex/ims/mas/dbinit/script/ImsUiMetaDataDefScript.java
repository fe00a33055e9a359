/*
 * Deletes the mas2600.003 entry from ims_ui_meta_data_def during db init, but only when the run
 * was started with the force argument. It shares priority 60 with the other two delete scripts, so
 * nothing shown orders them relative to each other.
 */
package com.renvevex.ims.mas.dbinit.script;

import com.renvevex.ims.fa.core.dbinit.Script;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.util.CmdArgsUtils;
import com.renvevex.ims.fa.core.util.RunModeUtils;

/**
 * @productName IMS
 * @moduleName 界面元数据定义
 */
@DbMetaData(priority = 60)
public class ImsUiMetaDataDefScript extends Script {

    public ImsUiMetaDataDefScript() {
        super("delete-(ims_ui_meta_data_def)", "");
        // 仅在带 force 参数运行时执行
        setScriptAsk(script -> CmdArgsUtils.exists(RunModeUtils.getCmdArgs(), "force"));
        // Only mas2600.003 is removed, a code that ImsUiMetaDml does not register.
        setBody("delete from ims_ui_meta_data_def where ui_meta_code in ('mas2600.003') ");
    }

}
