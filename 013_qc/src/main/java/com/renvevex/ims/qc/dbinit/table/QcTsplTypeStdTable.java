/*
 * Declares the schema of qc_tspl_type_std, keyed by tspl_type_code, seq and org_code. Each code
 * can carry several rows per organisation, told apart by seq. The constructor adds the columns and
 * then the indexes.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

/**
 * 开箱方式标准信息表
 */
@DbMetaData
public class QcTsplTypeStdTable extends Table{
	public QcTsplTypeStdTable() {
		super("qc_tspl_type_std","开箱标准明细表");
		this.setSystemCode("qc");
		// 列信息
		this.addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("tspl_type_code", QcColumnDescDef.TSPL_TYPE_CODE, false));
		this.addColumn(new Column("seq", QcColumnDescDef.SEQ, false));
		// The tspl_std_lsl, tspl_std_usl and tspl_std_qty columns are built with false, like the
		// key columns. remark alone uses the two-argument constructor.
		this.addColumn(new Column("tspl_std_lsl", QcColumnDescDef.TSPL_STD_LSL, false));
		this.addColumn(new Column("tspl_std_usl", QcColumnDescDef.TSPL_STD_USL, false));
		this.addColumn(new Column("tspl_std_qty", QcColumnDescDef.TSPL_STD_QTY, false));
		this.addColumn(new Column("remark", QcColumnDescDef.REMARK));
		// 索引
		this.addIndex(new Index("pk_qc_tspl_type_std", IndexType.PRIMARY_KEY, new String[]{"tspl_type_code","seq","org_code"}));
		// The primary key begins with tspl_type_code, and this non-unique index covers that column
		// alone, which spans all seq rows of one code.
		this.addIndex(new Index("ix_qc_tspl_type_std_1", IndexType.NON_UNIQUE, new String[]{"tspl_type_code"}));
	}
}
