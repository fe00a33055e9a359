/*
 * Defines ims_bi_meta_data, a two-column table. Its primary key is bi_meta_code, so each code has
 * at most one data row.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * 看板设计器数据表。
 */
@DbMetaData
public class ImsBiMetaDataTable extends Table {

	/**
	 * 构造函数。
	 */
	public ImsBiMetaDataTable() {
		super("ims_bi_meta_data", "看板设计器数据表");
		this.setSystemCode("system");

		this.addColumn(new Column("bi_meta_code", CoreColumnDescDef.BI_META_CODE, false));
		// bi_meta_data is built without the false flag and uses the same descriptor as in
		// ims_bi_meta_data_def.
		this.addColumn(new Column("bi_meta_data", CoreColumnDescDef.BI_META_DATA));
		// index
		this.addIndex(new Index("pk_ims_bi_meta_data", IndexType.PRIMARY_KEY, new String[] { "bi_meta_code" }));
	}
}
