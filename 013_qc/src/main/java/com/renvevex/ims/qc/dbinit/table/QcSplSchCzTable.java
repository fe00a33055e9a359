/*
 * Declares the schema of table qc_spl_sch_cz, whose rows are numbered detail lines under a
 * sampling scheme code. The constructor passes the table name and description to Table and tags it
 * with system code qc. It then adds the columns in order, and after them the primary key and one
 * secondary index.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

@DbMetaData
public class QcSplSchCzTable extends Table{
	public QcSplSchCzTable() {
		super("qc_spl_sch_cz","C=0抽样表");
		this.setSystemCode("qc");
		// 列信息
		this.addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("spl_sch_code", QcColumnDescDef.SPL_SCH_CODE, false));
		// seq numbers the lines of one scheme, so one spl_sch_code can own many rows; for example
		// code A with seq 1 and seq 2 in the same org_code gives two rows.
		this.addColumn(new Column("seq", QcColumnDescDef.SEQ, false));
		this.addColumn(new Column("bat_b", QcColumnDescDef.BAT_B, false));
		this.addColumn(new Column("bat_e", QcColumnDescDef.BAT_E, false));
		// Sixteen quantity columns follow, spl_qty01 through spl_qty16. Each has its own
		// QcColumnDescDef constant, so adding another column also means adding a matching
		// constant.
		this.addColumn(new Column("spl_qty01", QcColumnDescDef.SPL_QTY01, false));
		this.addColumn(new Column("spl_qty02", QcColumnDescDef.SPL_QTY02, false));
		this.addColumn(new Column("spl_qty03", QcColumnDescDef.SPL_QTY03, false));
		this.addColumn(new Column("spl_qty04", QcColumnDescDef.SPL_QTY04, false));
		this.addColumn(new Column("spl_qty05", QcColumnDescDef.SPL_QTY05, false));
		this.addColumn(new Column("spl_qty06", QcColumnDescDef.SPL_QTY06, false));
		this.addColumn(new Column("spl_qty07", QcColumnDescDef.SPL_QTY07, false));
		this.addColumn(new Column("spl_qty08", QcColumnDescDef.SPL_QTY08, false));
		this.addColumn(new Column("spl_qty09", QcColumnDescDef.SPL_QTY09, false));
		this.addColumn(new Column("spl_qty10", QcColumnDescDef.SPL_QTY10, false));
		this.addColumn(new Column("spl_qty11", QcColumnDescDef.SPL_QTY11, false));
		this.addColumn(new Column("spl_qty12", QcColumnDescDef.SPL_QTY12, false));
		this.addColumn(new Column("spl_qty13", QcColumnDescDef.SPL_QTY13, false));
		this.addColumn(new Column("spl_qty14", QcColumnDescDef.SPL_QTY14, false));
		this.addColumn(new Column("spl_qty15", QcColumnDescDef.SPL_QTY15, false));
		this.addColumn(new Column("spl_qty16", QcColumnDescDef.SPL_QTY16, false));
		// remark is the only column built with the two-argument Column constructor, and it takes
		// its descriptor from BsColumnDescDef.
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
		// 索引
		this.addIndex(new Index("pk_qc_spl_sch_cz", IndexType.PRIMARY_KEY, new String[]{"spl_sch_code","seq","org_code"}));
		// The primary key is unique only on spl_sch_code, seq and org_code together, so (A, 1) may
		// repeat across organisations. This non-unique index covers spl_sch_code alone.
		this.addIndex(new Index("ix_qc_spl_sch_cz_1", IndexType.NON_UNIQUE, new String[]{"spl_sch_code"}));
	}
}
