/*
 * Declares the qc_ol_doc_type table for the qc system, listing its columns with QcColumnDescDef
 * descriptions, then a primary key and one secondary index, all inside the constructor.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

/**
 * @desc ：巡检稽核单类型表 
 */
@DbMetaData
public class QcOlDocTypeTable extends Table {

	public QcOlDocTypeTable() {
		super("qc_ol_doc_type", "巡检稽核单类型表");
		setSystemCode("qc");
		addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
		addColumn(new Column("ol_doc_type_code", QcColumnDescDef.OL_DOC_TYPE_CODE, false));
		addColumn(new Column("ol_doc_type_name", QcColumnDescDef.OL_DOC_TYPE_NAME, false));
		addColumn(new Column("ol_pl_codes", QcColumnDescDef.OL_PL_CODES, false));
		addColumn(new Column("is_valid", QcColumnDescDef.IS_VALID, false)).setDefValue("y");
		addColumn(new Column("remark", QcColumnDescDef.REMARK));
		// The key is (ol_doc_type_code, org_code), so a type code can repeat across orgs;
		// ix_qc_ol_doc_type_1 serves lookups by type code without an org.
		addIndex(new Index("pk_qc_ol_doc_type", IndexType.PRIMARY_KEY, new String[]{"ol_doc_type_code","org_code"}));
		addIndex(new Index("ix_qc_ol_doc_type_1", IndexType.NON_UNIQUE, new String[]{"ol_doc_type_code"}));
	}
}
