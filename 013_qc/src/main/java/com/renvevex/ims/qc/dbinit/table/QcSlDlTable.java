/*
 * Declares the qc_sl_dl table for the qc system, keyed by sldl_code and org_code; qc_sl_dl_lpn
 * rows carry the same two codes in their own key.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

/**
 * @desc ：延长保质期申请单表 
 */
@DbMetaData
public class QcSlDlTable extends Table {

	public QcSlDlTable() {
		super("qc_sl_dl", "延长保质期申请单表");
		setSystemCode("qc");
		addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
		addColumn(new Column("sldl_code", QcColumnDescDef.SLDL_CODE, false));
		addColumn(new Column("sldl_qty", QcColumnDescDef.SLDL_QTY, false));
		// is_audit has no default here, unlike qc_ol_pl and qc_ol_pl_qf, where it defaults to "n";
		// audit_user and audit_date pass true explicitly.
		addColumn(new Column("is_audit", QcColumnDescDef.IS_AUDIT, false));
		addColumn(new Column("audit_user", QcColumnDescDef.AUDIT_USER, true));
		addColumn(new Column("audit_date", QcColumnDescDef.AUDIT_DATE, true));
		addColumn(new Column("remark", QcColumnDescDef.REMARK));
		addIndex(new Index("pk_qc_sl_dl", IndexType.PRIMARY_KEY, new String[]{"sldl_code","org_code"}));
		addIndex(new Index("ix_qc_sl_dl_1", IndexType.NON_UNIQUE, new String[]{"sldl_code"}));
	}
}
