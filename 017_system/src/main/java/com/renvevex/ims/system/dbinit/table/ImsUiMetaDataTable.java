/*
 * Declares the ims_ui_meta_data table under system code "system" with two columns, ui_meta_code
 * and ui_meta_data, keyed by ui_meta_code; it is ims_ui_meta_data_def without the ui_meta_sig
 * column.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

// 查询设计器数据表
@DbMetaData
public class ImsUiMetaDataTable extends Table {
    public ImsUiMetaDataTable() {
        super("ims_ui_meta_data", "查询设计器数据表");
        setSystemCode("system");

        addColumn(new Column("ui_meta_code", CoreColumnDescDef.UI_META_CODE, false));
        addColumn(new Column("ui_meta_data", CoreColumnDescDef.UI_META_DATA));

        // The key column is the only column here built with a third argument, false.
        addIndex(new Index("pk_ims_ui_meta_data", IndexType.PRIMARY_KEY, new String[] { "ui_meta_code" }));
    }
}
