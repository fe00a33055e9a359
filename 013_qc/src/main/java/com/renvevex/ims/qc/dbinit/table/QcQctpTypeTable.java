/*
 * Declares the qc_qctp_type table for the qc system, keyed by qctp_code and org_code, with no
 * secondary index and no is_valid column.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

import java.math.BigDecimal;

/**
 * @desc ：工序过程检验类型表 
 */
@DbMetaData
public class QcQctpTypeTable extends Table {

	public QcQctpTypeTable() {
		super("qc_qctp_type", "工序过程检验类型表");
		setSystemCode("qc");
		addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
		addColumn(new Column("qctp_code", QcColumnDescDef.QCTP_CODE, false));
		addColumn(new Column("qctp_name", QcColumnDescDef.QCTP_NAME, false));
		// Three columns built with false get defaults: qcorder the integer 1, qctp_spcl the
		// integer 3 and scrap_num BigDecimal.ZERO, so the Java type of the default differs between
		// them.
		addColumn(new Column("qcorder", QcColumnDescDef.QCORDER, false)).setDefValue(1);
		addColumn(new Column("qctp_spcl", QcColumnDescDef.QCTP_SPCL, false)).setDefValue(3);
		addColumn(new Column("scrap_num", QcColumnDescDef.SCRAP_NUM, false)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("remark", QcColumnDescDef.REMARK));
		addIndex(new Index("pk_qc_qctp_type", IndexType.PRIMARY_KEY, new String[]{"qctp_code","org_code"}));
	}
}
