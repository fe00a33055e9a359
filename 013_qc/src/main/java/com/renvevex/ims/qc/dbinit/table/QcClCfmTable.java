/*
 * Declares the qc_cl_cfm table for the qc system, with one row per pair of cl_code and org_code.
 * Each row holds cl_cfm_stat, cl_cfm_by, cl_cfm_date and a remark, and the column descriptions
 * come from QcColumnDescDef constants.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

/**
 * 该表描述：检验确认表
 * */
@DbMetaData
public class QcClCfmTable extends Table {
	
	public QcClCfmTable() {
		super("qc_cl_cfm", "检验确认表");
		setSystemCode("qc");
		addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
		addColumn(new Column("cl_code", QcColumnDescDef.CL_CODE, false));
		// This is the only column here with a default: 0. Like both key columns, it is passed
		// false as the third argument.
		addColumn(new Column("cl_cfm_stat", QcColumnDescDef.CL_CFM_STAT, false)).setDefValue(0);
		addColumn(new Column("cl_cfm_by", QcColumnDescDef.CL_CFM_BY));
		addColumn(new Column("cl_cfm_date", QcColumnDescDef.CL_CFM_DATE));
		addColumn(new Column("remark", QcColumnDescDef.REMARK));
		// The primary key leads with cl_code, so lookups by cl_code alone can use its leading
		// column.
		addIndex(new Index("pk_qc_cl_cfm", IndexType.PRIMARY_KEY, new String[] { "cl_code", "org_code" }));
		
	}
}
