/*
 * Declares the qc_cl_mas table for the qc system, with one row per cl_code and org_code. Each row
 * carries a qctp_code passed false plus heat_code and heat_lotno, which leave out the third
 * argument.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

/**
 * 该表描述：机加检验单主表
 * */
@DbMetaData
public class QcClMasTable extends Table {
	
	public QcClMasTable() {
		super("qc_cl_mas", "机加检验单主表");
		setSystemCode("qc");
		addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
		addColumn(new Column("cl_code", QcColumnDescDef.CL_CODE, false));
		addColumn(new Column("qctp_code", QcColumnDescDef.QCTP_CODE, false));
		addColumn(new Column("heat_code", QcColumnDescDef.HEAT_CODE));
		addColumn(new Column("heat_lotno", QcColumnDescDef.HEAT_LOTNO));
		addIndex(new Index("pk_qc_cl_mas", IndexType.PRIMARY_KEY, new String[] { "cl_code", "org_code" }));
		// The key begins with cl_code, so it cannot serve lookups by qctp_code alone; this
		// non-unique index does.
		addIndex(new Index("ix_qc_cl_mas_1", IndexType.NON_UNIQUE, new String[] { "qctp_code" }));
		
	}
}
