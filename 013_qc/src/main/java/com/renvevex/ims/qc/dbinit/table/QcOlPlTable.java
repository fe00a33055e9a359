/*
 * Declares the qc_ol_pl table for the qc system, keyed by ol_pl_code and org_code. Its
 * ol_doc_type_code and ol_frq_code columns share names with the key columns of qc_ol_doc_type and
 * qc_ol_frq. The constructor adds the columns, defaults for status, audit flag and source, then
 * five secondary indexes.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

/**
 * @desc ：巡线单主表 
 */
@DbMetaData
public class QcOlPlTable extends Table {

	public QcOlPlTable() {
		super("qc_ol_pl", "巡线单主表");
		setSystemCode("qc");
		addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
		addColumn(new Column("ol_pl_code", QcColumnDescDef.OL_PL_CODE, false));
		addColumn(new Column("pl_code", QcColumnDescDef.PL_CODE, false));
		addColumn(new Column("mo_code", QcColumnDescDef.MO_CODE));
		addColumn(new Column("ol_doc_type_code", QcColumnDescDef.OL_DOC_TYPE_CODE, false));
		addColumn(new Column("ol_frq_code", QcColumnDescDef.OL_FRQ_CODE, false));
		// ol_pl_stat defaults to the integer 1, is_audit to the string "n", and ol_pl_src, below,
		// to the integer 0.
		addColumn(new Column("ol_pl_stat", QcColumnDescDef.OL_PL_STAT, false)).setDefValue(1);
		addColumn(new Column("is_audit", QcColumnDescDef.IS_AUDIT, false)).setDefValue("n");
		addColumn(new Column("audit_user", QcColumnDescDef.AUDIT_USER));
		addColumn(new Column("audit_date", QcColumnDescDef.AUDIT_DATE));
		addColumn(new Column("ol_pl_src", QcColumnDescDef.OL_PL_SRC, false)).setDefValue(0);
		addColumn(new Column("remark", QcColumnDescDef.REMARK));
		addIndex(new Index("pk_qc_ol_pl", IndexType.PRIMARY_KEY, new String[]{"ol_pl_code","org_code"}));
		// Each single-column index covers a lookup the composite key cannot: by ol_pl_code without
		// an org, by updated_date, by ol_frq_code, by pl_code and by ol_doc_type_code.
		addIndex(new Index("ix_qc_ol_pl_1", IndexType.NON_UNIQUE, new String[]{"ol_pl_code"}));
		addIndex(new Index("ix_qc_ol_pl_2", IndexType.NON_UNIQUE, new String[]{"updated_date"}));
		addIndex(new Index("ix_qc_ol_pl_3", IndexType.NON_UNIQUE, new String[]{"ol_frq_code"}));
		addIndex(new Index("ix_qc_ol_pl_4", IndexType.NON_UNIQUE, new String[]{"pl_code"}));
		addIndex(new Index("ix_qc_ol_pl_5", IndexType.NON_UNIQUE, new String[]{"ol_doc_type_code"}));
	}
}
