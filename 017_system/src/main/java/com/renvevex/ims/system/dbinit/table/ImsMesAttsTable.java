/*
 * Declares the ims_mes_atts table with ten columns, keyed by att_code, indexed on att_ref_id and
 * partitioned monthly on created_date with cycle value 3. Its att_code also appears as the leading
 * key column of ims_mes_atts_data.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

/** 
 * 通用MES附件表定义
 */

@DbMetaData
public class ImsMesAttsTable extends Table {

	public ImsMesAttsTable() {
		super("ims_mes_atts", "\u901a\u7528MES\u9644\u4ef6\u8868");
		this.setSystemCode("system");
		this.addColumn(new Column("att_code", CoreColumnDescDef.ATT_CODE, false));
		// att_ref_id is required and indexed as non-unique below, so several attachment rows can
		// share one reference value.
		this.addColumn(new Column("att_ref_id", CoreColumnDescDef.ATT_REF_ID, false));
		this.addColumn(new Column("att_name", CoreColumnDescDef.ATT_NAME, false));
		// att_st_type defaults to "d", and compress_flg on the next line defaults to "n".
		this.addColumn(new Column("att_st_type", CoreColumnDescDef.ATT_ST_TYPE, false)).setDefValue("d");
		this.addColumn(new Column("compress_flg", CoreColumnDescDef.COMPRESS_FLG, false)).setDefValue("n");
		// att_size is on this table, while the separate att_raw_size column sits on each
		// ims_mes_atts_data row.
		this.addColumn(new Column("att_size", CoreColumnDescDef.ATT_SIZE, false));
		this.addColumn(new Column("mime_type", CoreColumnDescDef.MIME_TYPE));
		this.addColumn(new Column("is_preset", CoreColumnDescDef.IS_PRESET)).setDefValue("n");
		this.addColumn(new Column("model_code", CoreColumnDescDef.MODEL_CODE));
		this.addColumn(new Column("att_spec", CoreColumnDescDef.ATT_SPEC));

		this.setPartitionColumnCode("created_date");
		this.setPartitionCycleType(PartitionCycleType.MONTH);
		this.setCycleValue(3);

		this.addIndex(new Index("pk_ims_mes_atts", IndexType.PRIMARY_KEY, new String[] { "att_code" }));
		// Lookups by att_ref_id can use this index, because att_code alone forms the primary key.
		this.addIndex(new Index("ix_ims_mes_atts_att_ref_id", IndexType.NON_UNIQUE, new String[] { "att_ref_id" }));
	}

}
