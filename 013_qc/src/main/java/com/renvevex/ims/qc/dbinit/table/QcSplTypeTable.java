/*
 * Declares the schema of qc_spl_type, an inspection category table keyed by spl_type_code and
 * org_code. The constructor names the table, sets system code qc, adds the columns and then the
 * indexes.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

@DbMetaData
public class QcSplTypeTable extends Table{
	public QcSplTypeTable() {
		super("qc_spl_type","检验分类主表");
		this.setSystemCode("qc");
		// 列信息
		this.addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("spl_type_code", QcColumnDescDef.SPL_TYPE_CODE, false));
		this.addColumn(new Column("spl_type_name", QcColumnDescDef.SPL_TYPE_NAME, false));
		this.addColumn(new Column("tspl_ctrl", QcColumnDescDef.TSPL_CTRL, false));
		// tspl_type_code is built without the false argument, as remark is. It uses the same
		// TSPL_TYPE_CODE descriptor as the key column of qc_tspl_type.
		this.addColumn(new Column("tspl_type_code", QcColumnDescDef.TSPL_TYPE_CODE));
		// The default y is set on the Column returned by addColumn, and it applies to this column
		// only.
		this.addColumn(new Column("is_valid", QcColumnDescDef.IS_VALID, false)).setDefValue("y");
		this.addColumn(new Column("remark", QcColumnDescDef.REMARK));
		// 索引
		this.addIndex(new Index("pk_qc_spl_type", IndexType.PRIMARY_KEY, new String[]{"spl_type_code","org_code"}));
		this.addIndex(new Index("ix_qc_spl_type_1", IndexType.NON_UNIQUE, new String[]{"spl_type_code"}));
	}
}
