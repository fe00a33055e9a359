/*
 * Declares the ims_workbench table under system code "system". It has one row per user_code and
 * holds cfg_data plus is_valid and remark.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

// 工作台配置表
@DbMetaData
public class ImsWorkbenchTable extends Table {
    public ImsWorkbenchTable() {
        super("ims_workbench", "工作台配置表");
        setSystemCode("system");

        addColumn(new Column("user_code", CoreColumnDescDef.USER_CODE, false));
        // cfg_data defaults to the text {} and is_valid to "y"; both defaults are chained onto
        // addColumn on the same line.
        addColumn(new Column("cfg_data", CoreColumnDescDef.CFG_DATA)).setDefValue("{}");
        addColumn(new Column("is_valid", CoreColumnDescDef.IS_VALID, false)).setDefValue("y");
        addColumn(new Column("remark", CoreColumnDescDef.REMARK));

        addIndex(new Index("pk_ims_workbench", IndexType.PRIMARY_KEY, new String[] { "user_code" }));
    }
}
