/*
 * Declares the ims_mes_atts_data table, which stores att_data in rows keyed by att_code and seq,
 * so one att_code can span several numbered rows. It partitions monthly on created_date with cycle
 * value 3.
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
 * 通用MES附件数据库存储表定义
 */

@DbMetaData
public class ImsMesAttsDataTable extends Table {

	public ImsMesAttsDataTable() {
		super("ims_mes_atts_data", "\u901a\u7528MES\u9644\u4ef6\u6570\u636e\u5e93\u5b58\u50a8\u8868");
		this.setSystemCode("system");
		this.addColumn(new Column("att_code", CoreColumnDescDef.ATT_CODE, false));
		this.addColumn(new Column("seq", CoreColumnDescDef.SEQ, false));
		this.addColumn(new Column("att_data", CoreColumnDescDef.ATT_DATA));
		this.addColumn(new Column("att_raw_size", CoreColumnDescDef.ATT_RAW_SIZE, false));
		// is_valid defaults to "n" here, while ims_job, ims_locale, ims_menu_cfg,
		// ims_menu_context, ims_menu and ims_message default it to "y".
		this.addColumn(new Column("is_valid", CoreColumnDescDef.IS_VALID, false)).setDefValue("n");

		// Partitioning uses created_date with cycle value 3, the same as ims_mes_atts, while the
		// two log tables use 4.
		this.setPartitionColumnCode("created_date");
		this.setPartitionCycleType(PartitionCycleType.MONTH);
		this.setCycleValue(3);

		// Because seq is part of the key, inserting the same att_code and seq twice is rejected.
		this.addIndex(new Index("pk_ims_mes_atts_data", IndexType.PRIMARY_KEY, new String[] { "att_code", "seq" }));
	}

}
