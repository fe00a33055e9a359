/*
 * Declares the ims_ui_meta table. After naming it and setting system code "system", the
 * constructor adds nine columns, and then a primary key on ui_meta_code. Some columns have a
 * default value or a setStore(false) flag chained onto what addColumn returns.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

// 查询设计器表
@DbMetaData
public class ImsUiMetaTable extends Table {
    public ImsUiMetaTable() {
        super("ims_ui_meta", "查询设计器表");
        setSystemCode("system");

        addColumn(new Column("ui_meta_code", CoreColumnDescDef.UI_META_CODE, false));
        addColumn(new Column("ui_meta_name_key", CoreColumnDescDef.MESSAGE_KEY, false));
        // ui_meta_name and is_publish are the two columns here flagged setStore(false).
        // ui_meta_name_key is described by MESSAGE_KEY rather than a ui-meta description.
        addColumn(new Column("ui_meta_name", CoreColumnDescDef.UI_META_NAME))
                .setStore(false);
        addColumn(new Column("ui_meta_type", CoreColumnDescDef.UI_META_TYPE, false))
                .setDefValue("q");
        addColumn(new Column("is_modified", CoreColumnDescDef.IS_MODIFIED, false))
                .setDefValue("y");
        // is_preset is the only column in this table that passes true as the third argument, and
        // it still gets the default "n".
        addColumn(new Column("is_preset", CoreColumnDescDef.IS_PRESET, true))
                .setDefValue("n");
        addColumn(new Column("is_publish", CoreColumnDescDef.IS_PUBLISH))
                .setStore(false);
        addColumn(new Column("is_valid", CoreColumnDescDef.IS_VALID, false))
                .setDefValue("y");
        addColumn(new Column("remark", CoreColumnDescDef.REMARK));

        addIndex(new Index("pk_ims_ui_meta", IndexType.PRIMARY_KEY, new String[] { "ui_meta_code" }));
    }
}
