/*
 * Declares the qc_ol_frq table for the qc system: columns with QcColumnDescDef descriptions, two
 * of them with defaults, and a key and index both led by ol_frq_code.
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
 * @desc ：巡检频率表 
 */
@DbMetaData
public class QcOlFrqTable extends Table {

	public QcOlFrqTable() {
		super("qc_ol_frq", "巡检频率表");
		setSystemCode("qc");
		addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
		addColumn(new Column("ol_frq_code", QcColumnDescDef.OL_FRQ_CODE, false));
		addColumn(new Column("ol_frq_type", QcColumnDescDef.OL_FRQ_TYPE, false));
		// ol_frq_point defaults to the numeric BigDecimal.ZERO, not to a string like the "y" given
		// to is_valid below.
		addColumn(new Column("ol_frq_point", QcColumnDescDef.OL_FRQ_POINT, false)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("is_valid", QcColumnDescDef.IS_VALID, false)).setDefValue("y");
		addColumn(new Column("remark", QcColumnDescDef.REMARK));
		// Pairing ol_frq_code with org_code in the key lets each org keep its own ol_frq_code
		// values.
		addIndex(new Index("pk_qc_ol_frq", IndexType.PRIMARY_KEY, new String[]{"ol_frq_code","org_code"}));
		addIndex(new Index("ix_qc_ol_frq_1", IndexType.NON_UNIQUE, new String[]{"ol_frq_code"}));
	}
}
