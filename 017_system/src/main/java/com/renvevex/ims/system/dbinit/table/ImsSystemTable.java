/*
 * Describes the ims_system table, which itself belongs to the "system" module, one row per
 * system_code. A row holds the name as a message key with display text, a sort order, an icon code
 * and background colour, preset and validity flags, an outside URL and a remark.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * 系统表。
 */
@DbMetaData
public class ImsSystemTable extends Table {
    public ImsSystemTable() {
        super("ims_system", "系统表");
        this.setSystemCode("system");

        this.addColumn(new Column("system_code", CoreColumnDescDef.SYSTEM_CODE, false));
        this.addColumn(new Column("system_name_key", CoreColumnDescDef.MESSAGE_KEY, false));
        this.addColumn(new Column("system_name", CoreColumnDescDef.SYSTEM_NAME, false)).setStore(false);
        // system_sort reuses the SEQ description to order systems.
        this.addColumn(new Column("system_sort", CoreColumnDescDef.SEQ));
        this.addColumn(new Column("icon_code", CoreColumnDescDef.ICON_CODE, false));
        this.addColumn(new Column("background_color", CoreColumnDescDef.BACKGROUND_COLOR));
        this.addColumn(new Column("is_preset", CoreColumnDescDef.IS_PRESET, false)).setDefValue("n");
        this.addColumn(new Column("is_valid", CoreColumnDescDef.IS_VALID, false)).setDefValue("y");
        this.addColumn(new Column("outside_url", CoreColumnDescDef.OUTSIDE_URL));
        // The remark column takes its description from ColumnDescDef, while the other columns use
        // CoreColumnDescDef.
        this.addColumn(new Column("remark", ColumnDescDef.REMARK));

        // system_code alone is the primary key. The ims_model and ims_selector tables store a
        // system_code column holding these values.
        this.addIndex(new Index("pk_ims_system", IndexType.PRIMARY_KEY, new String[]{"system_code"}));
    }
}
