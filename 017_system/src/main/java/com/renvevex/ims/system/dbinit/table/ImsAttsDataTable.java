/*
 * Defines the table ims_atts_data under system code "system". Its composite primary key lets one
 * att_code own several rows, told apart by seq.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * 通用附件数据库存储表。
 */
@DbMetaData
public class ImsAttsDataTable extends Table {

	/**
	 * 构造函数。
	 */
	public ImsAttsDataTable() {
		super("ims_atts_data", "通用附件数据库存储表");
		this.setSystemCode("system");

		this.addColumn(new Column("att_code", CoreColumnDescDef.ATT_CODE, false));
		this.addColumn(new Column("seq", CoreColumnDescDef.SEQ, false));
		// att_data is the only column here built without the false flag that the other columns
		// pass.
		this.addColumn(new Column("att_data", CoreColumnDescDef.ATT_DATA));
		this.addColumn(new Column("att_raw_size", CoreColumnDescDef.ATT_RAW_SIZE, false));
		// is_valid defaults to n here, whereas every other table in this package with an is_valid
		// column defaults it to y.
		this.addColumn(new Column("is_valid", CoreColumnDescDef.IS_VALID, false)).setDefValue("n");
		// index
		this.addIndex(new Index("pk_ims_atts_data", IndexType.PRIMARY_KEY, new String[] { "att_code", "seq" }));
	}
}
