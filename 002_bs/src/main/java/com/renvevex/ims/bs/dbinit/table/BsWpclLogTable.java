/*
 * Declares the bs_wpcl_log table for the "bs" system. The constructor registers eighteen columns,
 * a single-column primary key on wpcllog_inc, four non-unique lookup indexes and monthly
 * partitioning on created_date. Creating an instance is what builds the definition, and the class
 * carries the @DbMetaData annotation.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;

/**
 * DESC: 过程引擎日志表<br/>
 */
@DbMetaData
public class BsWpclLogTable extends Table {
	public BsWpclLogTable() {
		// super must run first, so the table code and its description are fixed before any column,
		// index or partition setting is attached.
		super("bs_wpcl_log", "过程引擎日志表");
		setSystemCode("bs");

		// Indexes below name columns by their code strings, so renaming a column code here means
		// editing every index array that lists it.
		this.addColumn(new Column("wpcllog_inc", BsColumnDescDef.WPCLLOG_INC, false));
		this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("loc_code", BsColumnDescDef.LOC_CODE, false));
		this.addColumn(new Column("behavior_code", BsColumnDescDef.BEHAVIOR_CODE, false));
		this.addColumn(new Column("behavior_seq", BsColumnDescDef.BEHAVIOR_SEQ, false));
		this.addColumn(new Column("node_type", BsColumnDescDef.NODE_TYPE, false));
		this.addColumn(new Column("step_code", BsColumnDescDef.STEP_CODE, false));
		this.addColumn(new Column("is_step_loop", BsColumnDescDef.IS_STEP_LOOP, false));
		this.addColumn(new Column("dev_data_code", BsColumnDescDef.DEV_DATA_CODE));
		this.addColumn(new Column("input_length", BsColumnDescDef.INPUT_LENGTH, false));
		this.addColumn(new Column("pre_behavior_seq", BsColumnDescDef.PRE_BEHAVIOR_SEQ, false));
		this.addColumn(new Column("pre_step_code", BsColumnDescDef.PRE_STEP_CODE));
		this.addColumn(new Column("line_type", BsColumnDescDef.LINE_TYPE, false));
		this.addColumn(new Column("jump_rule", BsColumnDescDef.JUMP_RULE));
		this.addColumn(new Column("input_value", BsColumnDescDef.INPUT_VALUE));
		this.addColumn(new Column("result_code", BsColumnDescDef.RESULT_CODE));
		this.addColumn(new Column("result_msg", BsColumnDescDef.RESULT_MSG));
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

		// wpcllog_inc alone identifies a row, so each log entry needs a distinct value there while
		// every other column may repeat.
		this.addIndex(new Index("pk_bs_wpcl_log", IndexType.PRIMARY_KEY, new String[]{"wpcllog_inc"}));
		// loc_code leads this composite index, so filters on loc_code, with or without org_code,
		// can use it; a filter on org_code alone usually cannot.
		this.addIndex(new Index("ix_bs_wpcl_log_1", IndexType.NON_UNIQUE, new String[]{"loc_code", "org_code"}));
		this.addIndex(new Index("ix_bs_wpcl_log_2", IndexType.NON_UNIQUE, new String[]{"behavior_code"}));
		this.addIndex(new Index("ix_bs_wpcl_log_3", IndexType.NON_UNIQUE, new String[]{"step_code"}));
		this.addIndex(new Index("ix_bs_wpcl_log_4", IndexType.NON_UNIQUE, new String[]{"pre_step_code"}));

		// 分区相关
		this.setPartitionColumnCode("created_date");
		// Partitioning takes created_date by column code and uses a MONTH cycle, and the cycle
		// value 6 is set alongside it; all three settings are applied after the columns and
		// indexes.
		this.setPartitionCycleType(PartitionCycleType.MONTH);
		this.setCycleValue(6);
	}
}
