/*
 * Defines ims_bi_meta_data_def with one row per bi_meta_code. It has the same columns as
 * ims_bi_meta_data plus the bi_meta_sig column.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * 看板设计器默认数据表。
 */
@DbMetaData
public class ImsBiMetaDataDefTable extends Table {

	/**
	 * 构造函数。
	 */
	public ImsBiMetaDataDefTable() {
		super("ims_bi_meta_data_def", "看板设计器默认数据表");
		this.setSystemCode("system");

		this.addColumn(new Column("bi_meta_code", CoreColumnDescDef.BI_META_CODE, false));
		// bi_meta_sig is created with the false flag, whereas bi_meta_data beside it is not.
		this.addColumn(new Column("bi_meta_sig", CoreColumnDescDef.BI_META_SIG, false));
		this.addColumn(new Column("bi_meta_data", CoreColumnDescDef.BI_META_DATA));
		// index
		this.addIndex(new Index("pk_ims_bi_meta_data_def", IndexType.PRIMARY_KEY, new String[] { "bi_meta_code" }));
	}
}
