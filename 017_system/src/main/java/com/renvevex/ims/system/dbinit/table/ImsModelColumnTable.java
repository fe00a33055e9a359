/*
 * Describes the ims_model_column table in the constructor, which names it, assigns it to the
 * "system" module, then appends columns and indexes in order. Each addColumn call adds one Column,
 * and a chained setter adjusts that same column. A row gives one column of a data model: its code,
 * position, type, size, precision and flags, keyed by model code and column code together.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * 数据模型明细表。
 * <p>
 * 该表存储数据模型的明细信息，包括列名、列的顺序、列的数据类型、列的名称等信息。
 */
@DbMetaData
public class ImsModelColumnTable extends Table {
    public ImsModelColumnTable() {
        super("ims_model_column", "数据模型明细表");
        this.setSystemCode("system");

        this.addColumn(new Column("model_code", CoreColumnDescDef.MODEL_CODE, false));
        this.addColumn(new Column("column_code", CoreColumnDescDef.COLUMN_CODE, false));
        this.addColumn(new Column("seq", CoreColumnDescDef.SEQ, false));
        // The column's name is held as a message key in column_name_key, which gets its own index
        // below. column_name, marked with setStore(false), sits beside it.
        this.addColumn(new Column("column_name_key", CoreColumnDescDef.MESSAGE_KEY, false));
        this.addColumn(new Column("column_name", CoreColumnDescDef.COLUMN_NAME)).setStore(false);
        this.addColumn(new Column("column_type", CoreColumnDescDef.COLUMN_TYPE, false));
        this.addColumn(new Column("column_type_desc", CoreColumnDescDef.COLUMN_TYPE_DESC));
        this.addColumn(new Column("column_size", CoreColumnDescDef.COLUMN_SIZE, false));
        this.addColumn(new Column("column_precision", CoreColumnDescDef.COLUMN_PRECISION, false));
        // The four flag columns is_key, is_required, is_readonly and is_store each default to "n"
        // unless a row supplies a value.
        this.addColumn(new Column("is_key", CoreColumnDescDef.IS_KEY, false)).setDefValue("n");
        this.addColumn(new Column("is_required", CoreColumnDescDef.IS_REQUIRED, false)).setDefValue("n");
        this.addColumn(new Column("is_readonly", CoreColumnDescDef.IS_READONLY, false)).setDefValue("n");
        this.addColumn(new Column("is_store", CoreColumnDescDef.IS_STORE, false)).setDefValue("n");
        this.addColumn(new Column("def_value", CoreColumnDescDef.DEF_VALUE));
        this.addColumn(new Column("remark", CoreColumnDescDef.REMARK));

        // With model_code and column_code as the joint primary key, the same column_code may
        // repeat under different models but only once within one model.
        this.addIndex(new Index("pk_ims_model_column", IndexType.PRIMARY_KEY, new String[]{"model_code", "column_code"}));
        this.addIndex(new Index("ix_ims_model_column_name_key", IndexType.NON_UNIQUE, new String[]{"column_name_key"}));
    }
}
