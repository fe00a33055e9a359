/*
 * Describes the ims_ui_meta_data_def table in code. The constructor names the table, tags it with
 * system code "system", adds three columns in order and then a primary key on ui_meta_code. Unlike
 * ims_ui_meta_data, it also carries a ui_meta_sig column.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

// 查询设计器默认数据表
@DbMetaData
public class ImsUiMetaDataDefTable extends Table {
    public ImsUiMetaDataDefTable() {
        super("ims_ui_meta_data_def", "查询设计器默认数据表");
        setSystemCode("system");

        addColumn(new Column("ui_meta_code", CoreColumnDescDef.UI_META_CODE, false));
        addColumn(new Column("ui_meta_sig", CoreColumnDescDef.UI_META_SIG));
        addColumn(new Column("ui_meta_data", CoreColumnDescDef.UI_META_DATA));

        // There is one row per ui_meta_code, so inserting a second row with the same code breaks
        // the key.
        addIndex(new Index("pk_ims_ui_meta_data_def", IndexType.PRIMARY_KEY, new String[] { "ui_meta_code" }));
    }
}
