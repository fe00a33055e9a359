/*
 * Declares the qc_spl_prj_mas table for the qc system, with one row per spl_type_code, seq and
 * org_code, and an index on spl_type_code alone for lookups across seq and org.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

/**
 * @desc ：机加检验分类明细表 
 */
@DbMetaData
public class QcSplPrjMasTable extends Table {

	public QcSplPrjMasTable() {
		super("qc_spl_prj_mas", "机加检验分类明细表");
		setSystemCode("qc");
		addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
		addColumn(new Column("spl_type_code", QcColumnDescDef.SPL_TYPE_CODE, false));
		addColumn(new Column("seq", QcColumnDescDef.SEQ, false));
		// qctp_codes reuses the QCTP_CODE description; us_qctp, built with two arguments, defaults
		// to the string "n".
		addColumn(new Column("qctp_codes", QcColumnDescDef.QCTP_CODE));
		addColumn(new Column("us_qctp", QcColumnDescDef.US_QCTP)).setDefValue("n");
		addIndex(new Index("pk_qc_spl_prj_mas", IndexType.PRIMARY_KEY, new String[]{"spl_type_code","seq","org_code"}));
		addIndex(new Index("ix_qc_spl_prj_mas_1", IndexType.NON_UNIQUE, new String[]{"spl_type_code"}));
	}
}
