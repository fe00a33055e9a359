/*
 * Defines ims_bi_meta, keyed by bi_meta_code, the same key column used by ims_bi_meta_data and
 * ims_bi_meta_data_def. Each row also holds a name, state flags and a remark.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * 看板设计器表。
 */
@DbMetaData
public class ImsBiMetaTable extends Table {

	/**
	 * 构造函数。
	 */
	public ImsBiMetaTable() {
		super("ims_bi_meta", "看板设计器表");
		this.setSystemCode("system");

		this.addColumn(new Column("bi_meta_code", CoreColumnDescDef.BI_META_CODE, false));
		this.addColumn(new Column("bi_meta_name_key", CoreColumnDescDef.MESSAGE_KEY, false));
		// bi_meta_name and is_publish are both flagged with setStore(false), while the name's
		// message key is held in bi_meta_name_key.
		this.addColumn(new Column("bi_meta_name", CoreColumnDescDef.BI_META_NAME)).setStore(false);
		this.addColumn(new Column("is_modified", CoreColumnDescDef.IS_MODIFIED, false)).setDefValue("y");
		// is_preset is the only column in any of these tables whose third argument is true; every
		// other column that passes that argument passes false.
		this.addColumn(new Column("is_preset", CoreColumnDescDef.IS_PRESET, true)).setDefValue("n");
		this.addColumn(new Column("is_publish", CoreColumnDescDef.IS_PUBLISH)).setStore(false);
		this.addColumn(new Column("is_valid", CoreColumnDescDef.IS_VALID, false)).setDefValue("y");
		// is_anonymous defaults to n, while is_modified and is_valid default to y.
		this.addColumn(new Column("is_anonymous", CoreColumnDescDef.IS_ANONYMOUS)).setDefValue("n");
		this.addColumn(new Column("remark", CoreColumnDescDef.REMARK));
		// index
		this.addIndex(new Index("pk_ims_bi_meta", IndexType.PRIMARY_KEY, new String[] { "bi_meta_code" }));
	}
}
