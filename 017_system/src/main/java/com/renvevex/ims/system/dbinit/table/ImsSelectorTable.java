/*
 * Describes ims_selector, one row per selector_code. A row holds the name key and text, the table
 * to list from, an optional where clause, and the list, search, result and sort column settings.
 * It also holds the owning system code and several flags.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * 选择器表。
 * <p>
 * 该表用来记录系统的选择器信息。
 */
@DbMetaData
public class ImsSelectorTable extends Table {
    public ImsSelectorTable() {
        super("ims_selector", "选择器表");
        this.setSystemCode("system");

        this.addColumn(new Column("selector_code", CoreColumnDescDef.SELECTOR_CODE, false));
        this.addColumn(new Column("selector_name_key", CoreColumnDescDef.MESSAGE_KEY, false));
        this.addColumn(new Column("selector_name", CoreColumnDescDef.SELECTOR_NAME)).setStore(false);
        // list_table_name, list_column and list_result_column are built with the false argument,
        // while where_sql, search_column, list_column_cfg and list_sort_column are built without
        // it.
        this.addColumn(new Column("list_table_name", CoreColumnDescDef.LIST_TABLE_NAME, false));
        this.addColumn(new Column("where_sql", CoreColumnDescDef.WHERE_SQL));
        this.addColumn(new Column("list_column", CoreColumnDescDef.LIST_COLUMN, false));
        this.addColumn(new Column("search_column", CoreColumnDescDef.SEARCH_COLUMN));
        this.addColumn(new Column("list_result_column", CoreColumnDescDef.LIST_RESULT_COLUMN, false));
        this.addColumn(new Column("list_column_cfg", CoreColumnDescDef.LIST_COLUMN_CFG));
        this.addColumn(new Column("list_sort_column", CoreColumnDescDef.LIST_SORT_COLUMN));
        this.addColumn(new Column("system_code", CoreColumnDescDef.SYSTEM_CODE, false));
        // is_modified defaults to "y", is_preset to "n" and is_valid to "y".
        this.addColumn(new Column("is_modified", CoreColumnDescDef.IS_MODIFIED, false)).setDefValue("y");
        this.addColumn(new Column("is_preset", CoreColumnDescDef.IS_PRESET)).setDefValue("n");
        this.addColumn(new Column("is_valid", CoreColumnDescDef.IS_VALID, false)).setDefValue("y");
        this.addColumn(new Column("remark", CoreColumnDescDef.REMARK));

        // selector_code alone is the primary key. The name key has no index here, unlike the model
        // and parameter tables.
        this.addIndex(new Index("pk_ims_selector", IndexType.PRIMARY_KEY, new String[]{"selector_code"}));
    }
}
