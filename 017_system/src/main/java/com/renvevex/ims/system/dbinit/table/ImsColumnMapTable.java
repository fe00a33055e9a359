/*
 * Defines ims_column_map, which pairs each value of a coded column with a message key and a
 * background colour. ImsColumnMapScript deletes all of its rows on a forced run.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * 栏位转义对照表。
 */
@DbMetaData
public class ImsColumnMapTable extends Table {

	/**
	 * 构造函数。
	 */
	public ImsColumnMapTable() {
		super("ims_column_map", "栏位转义对照表");
		this.setSystemCode("system");

		// The primary key combines column_code with column_value, so a code can list many values
		// but each value only once. For example, code X may have one row for value 1 and another
		// for value 2, but never two rows for value 1.
		this.addColumn(new Column("column_code", CoreColumnDescDef.COLUMN_CODE, false));
		this.addColumn(new Column("column_value", CoreColumnDescDef.COLUMN_VALUE, false));
		this.addColumn(new Column("background_color", CoreColumnDescDef.BACKGROUND_COLOR));
		this.addColumn(new Column("column_value_key", CoreColumnDescDef.MESSAGE_KEY, false));
		this.addColumn(new Column("is_valid", CoreColumnDescDef.IS_VALID, false)).setDefValue("y");
		this.addColumn(new Column("remark", CoreColumnDescDef.REMARK));
		// index
		this.addIndex(new Index("pk_ims_column_map", IndexType.PRIMARY_KEY, new String[] { "column_code", "column_value" }));
		// The index on column_value_key is non-unique, so several mappings can share one message
		// key.
		this.addIndex(new Index("ix_ims_column_map_column_value_key", IndexType.NON_UNIQUE, new String[] { "column_value_key" }));
	}
}
