/*
 * Declares the qc_cl_lpn_mas table for the qc system. It is keyed by cl_code, seq and org_code,
 * and each key carries one scrap_type value.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

/**
 * 该表描述：机加检验单LPN明细表
 * */
@DbMetaData
public class QcClLpnMasTable extends Table {
	
	public QcClLpnMasTable() {
		super("qc_cl_lpn_mas", "机加检验单LPN明细表");
		setSystemCode("qc");
		addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
		addColumn(new Column("cl_code", QcColumnDescDef.CL_CODE, false));
		addColumn(new Column("seq", QcColumnDescDef.SEQ, false));
		addColumn(new Column("scrap_type", QcColumnDescDef.SCRAP_TYPE));
		addIndex(new Index("pk_qc_cl_lpn_mas", IndexType.PRIMARY_KEY, new String[] { "cl_code", "seq", "org_code" }));
		// seq is second in the primary key, which is led by cl_code, so seq gets its own
		// non-unique index for lookups that give only seq.
		addIndex(new Index("ix_qc_cl_lpn_mas_1", IndexType.NON_UNIQUE, new String[] { "seq" }));
		
	}
}
