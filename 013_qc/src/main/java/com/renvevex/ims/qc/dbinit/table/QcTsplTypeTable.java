/*
 * Declares the schema of qc_tspl_type, with one row per tspl_type_code in each org_code. It shares
 * the tspl_type_code column and descriptor with qc_tspl_type_std and qc_spl_type. The constructor
 * adds the columns, then the primary key and a secondary index.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

/**
 * 开箱方式信息表
 */
@DbMetaData
public class QcTsplTypeTable extends Table{
	public QcTsplTypeTable() {
		super("qc_tspl_type","开箱方式表");
		this.setSystemCode("qc");
		// 列信息
		this.addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("tspl_type_code", QcColumnDescDef.TSPL_TYPE_CODE, false));
		this.addColumn(new Column("tspl_type_name", QcColumnDescDef.TSPL_TYPE_NAME, false));
		// is_valid defaults to y through the Column that addColumn returns. Here its descriptor
		// comes from QcColumnDescDef.
		this.addColumn(new Column("is_valid", QcColumnDescDef.IS_VALID, false)).setDefValue("y");
		this.addColumn(new Column("remark", QcColumnDescDef.REMARK));
		// 索引
		this.addIndex(new Index("pk_qc_tspl_type", IndexType.PRIMARY_KEY, new String[]{"tspl_type_code","org_code"}));
		this.addIndex(new Index("ix_qc_tspl_type_1", IndexType.NON_UNIQUE, new String[]{"tspl_type_code"}));
	}
}
