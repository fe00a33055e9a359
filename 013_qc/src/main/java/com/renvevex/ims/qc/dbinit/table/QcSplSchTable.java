/*
 * Declares the schema of qc_spl_sch, the header table for sampling schemes. The primary key allows
 * one row per spl_sch_code within each org_code. The constructor names the table, sets system code
 * qc, adds the columns and then the indexes.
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
public class QcSplSchTable extends Table{
	public QcSplSchTable() {
		super("qc_spl_sch","抽样方案主表");
		this.setSystemCode("qc");
		// 列信息
		this.addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("spl_sch_code", QcColumnDescDef.SPL_SCH_CODE, false));
		this.addColumn(new Column("spl_sch_name", QcColumnDescDef.SPL_SCH_NAME, false));
		this.addColumn(new Column("spl_sch_type", QcColumnDescDef.SPL_SCH_TYPE, false));
		// is_valid defaults to y, which is set on the Column that addColumn returns. Its
		// descriptor comes from BsColumnDescDef, not QcColumnDescDef.
		this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
		// 索引
		this.addIndex(new Index("pk_qc_spl_sch", IndexType.PRIMARY_KEY, new String[]{"spl_sch_code","org_code"}));
		this.addIndex(new Index("ix_qc_spl_sch_1", IndexType.NON_UNIQUE, new String[]{"spl_sch_code"}));
	}
}
