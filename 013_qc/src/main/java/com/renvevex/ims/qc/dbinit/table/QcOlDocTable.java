/*
 * Declares the qc_ol_doc table for the qc system: the constructor passes the table name and
 * description to Table, then registers columns and two indexes. Each column takes its description
 * from a QcColumnDescDef constant, and every column except remark is built with false as its third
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
 * @desc ：巡检稽核明细表 
 */
@DbMetaData
public class QcOlDocTable extends Table {

	public QcOlDocTable() {
		super("qc_ol_doc", "巡检稽核明细表");
		setSystemCode("qc");
		addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
		addColumn(new Column("ol_doc_code", QcColumnDescDef.OL_DOC_CODE, false));
		addColumn(new Column("ol_doc_content", QcColumnDescDef.OL_DOC_CONTENT, false));
		addColumn(new Column("ol_doc_type_code", QcColumnDescDef.OL_DOC_TYPE_CODE, false));
		addColumn(new Column("ol_cls_code", QcColumnDescDef.OL_CLS_CODE, false));
		addColumn(new Column("ol_chk_type_code", QcColumnDescDef.OL_CHK_TYPE_CODE, false));
		addColumn(new Column("ol_frq_code", QcColumnDescDef.OL_FRQ_CODE, false));
		addColumn(new Column("ol_chk_lv_code", QcColumnDescDef.OL_CHK_LV_CODE, false));
		// When no value is supplied, is_valid defaults to the string "y".
		addColumn(new Column("is_valid", QcColumnDescDef.IS_VALID, false)).setDefValue("y");
		addColumn(new Column("remark", QcColumnDescDef.REMARK));
		// Because org_code is the second key part, one ol_doc_code can appear once per org;
		// ix_qc_ol_doc_1 serves lookups by code alone.
		addIndex(new Index("pk_qc_ol_doc", IndexType.PRIMARY_KEY, new String[]{"ol_doc_code","org_code"}));
		addIndex(new Index("ix_qc_ol_doc_1", IndexType.NON_UNIQUE, new String[]{"ol_doc_code"}));
	}
}
