/*
 * Declares the qc_ol_pl_qf table for the qc system. Its rows carry ol_pl_code and ol_doc_code, the
 * pair that, together with org_code, keys qc_ol_pl_dt. The constructor registers descriptive
 * columns, two flags that default to "n", audit fields and four indexes.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

/**
 * @desc ：巡线问题记录表 
 */
@DbMetaData
public class QcOlPlQfTable extends Table {

	public QcOlPlQfTable() {
		super("qc_ol_pl_qf", "巡线问题记录表");
		setSystemCode("qc");
		addColumn(new Column("ol_pl_qf_code", QcColumnDescDef.OL_PL_QF_CODE, false));
		addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
		addColumn(new Column("ol_pl_code", QcColumnDescDef.OL_PL_CODE, false));
		addColumn(new Column("ol_doc_code", QcColumnDescDef.OL_DOC_CODE, false));
		addColumn(new Column("ol_qf_reason", QcColumnDescDef.OL_QF_REASON));
		addColumn(new Column("ol_qf_imp_method", QcColumnDescDef.OL_QF_IMP_METHOD));
		addColumn(new Column("ol_qf_rper", QcColumnDescDef.OL_QF_RPER));
		addColumn(new Column("ol_qf_gaffer", QcColumnDescDef.OL_QF_GAFFER));
		addColumn(new Column("ol_qf_master", QcColumnDescDef.OL_QF_MASTER));
		addColumn(new Column("ol_qf_category", QcColumnDescDef.OL_QF_CATEGORY));
		// ol_is_uplevel and is_audit both default to the string "n"; audit_user and audit_date are
		// built without a third argument.
		addColumn(new Column("ol_is_uplevel", QcColumnDescDef.OL_IS_UPLEVEL, false)).setDefValue("n");
		addColumn(new Column("ol_qf_response", QcColumnDescDef.OL_QF_RESPONSE));
		addColumn(new Column("is_audit", QcColumnDescDef.IS_AUDIT, false)).setDefValue("n");
		addColumn(new Column("audit_user", QcColumnDescDef.AUDIT_USER));
		addColumn(new Column("audit_date", QcColumnDescDef.AUDIT_DATE));
		addColumn(new Column("remark", QcColumnDescDef.REMARK));
		// Unlike the other tables here that have org_code, this key is ol_pl_qf_code alone, so
		// each code must be unique across all orgs.
		addIndex(new Index("pk_qc_ol_pl_qf", IndexType.PRIMARY_KEY, new String[]{"ol_pl_qf_code"}));
		addIndex(new Index("ix_qc_ol_pl_qf_1", IndexType.NON_UNIQUE, new String[]{"ol_pl_code"}));
		addIndex(new Index("ix_qc_ol_pl_qf_2", IndexType.NON_UNIQUE, new String[]{"ol_doc_code"}));
		// Indexing updated_date lets queries filter or order by update time without a full scan.
		addIndex(new Index("ix_qc_ol_pl_qf_3", IndexType.NON_UNIQUE, new String[]{"updated_date"}));
	}
}
