/*
 * Defines ims_atts with one row per attachment, keyed by att_code, holding its name, size, MIME
 * type, storage type and compression flag. att_code uses the same descriptor as the key column of
 * ims_atts_data.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/**
 * 通用附件表。
 */
@DbMetaData
public class ImsAttsTable extends Table {

	/**
	 * 构造函数。
	 */
	public ImsAttsTable() {
		super("ims_atts", "通用附件表");
		this.setSystemCode("system");

		this.addColumn(new Column("att_code", CoreColumnDescDef.ATT_CODE, false));
		this.addColumn(new Column("att_ref_id", CoreColumnDescDef.ATT_REF_ID, false));
		this.addColumn(new Column("att_name", CoreColumnDescDef.ATT_NAME, false));
		// When an insert gives no value, att_st_type gets d and compress_flg gets n.
		this.addColumn(new Column("att_st_type", CoreColumnDescDef.ATT_ST_TYPE, false)).setDefValue("d");
		this.addColumn(new Column("compress_flg", CoreColumnDescDef.COMPRESS_FLG, false)).setDefValue("n");
		this.addColumn(new Column("att_size", CoreColumnDescDef.ATT_SIZE, false));
		this.addColumn(new Column("mime_type", CoreColumnDescDef.MIME_TYPE));
		// is_preset, model_code and att_spec are created without the false flag, unlike the
		// columns above.
		this.addColumn(new Column("is_preset", CoreColumnDescDef.IS_PRESET)).setDefValue("n");
		this.addColumn(new Column("model_code", CoreColumnDescDef.MODEL_CODE));
		this.addColumn(new Column("att_spec", CoreColumnDescDef.ATT_SPEC));
		// index
		this.addIndex(new Index("pk_ims_atts", IndexType.PRIMARY_KEY, new String[] { "att_code" }));
		// The non-unique index on att_ref_id lets many attachments share one reference id while
		// lookups by that id stay indexed.
		this.addIndex(new Index("ix_ims_atts_att_ref_id", IndexType.NON_UNIQUE, new String[] { "att_ref_id" }));
	}
}
