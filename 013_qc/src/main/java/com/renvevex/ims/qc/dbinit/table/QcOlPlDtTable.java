/*
 * Declares the qc_ol_pl_dt table for the qc system, with one row per combination of ol_pl_code,
 * ol_doc_code and org_code. The constructor adds the columns with QcColumnDescDef descriptions,
 * then the three-part primary key and four single-column secondary indexes.
 */
package com.renvevex.ims.qc.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.qc.util.QcColumnDescDef;

/**
 * @desc ：巡线单明细表 
 */
@DbMetaData
public class QcOlPlDtTable extends Table {

	public QcOlPlDtTable() {
		super("qc_ol_pl_dt", "巡线单明细表");
		setSystemCode("qc");
		addColumn(new Column("org_code", QcColumnDescDef.ORG_CODE, false));
		addColumn(new Column("ol_pl_code", QcColumnDescDef.OL_PL_CODE, false));
		addColumn(new Column("ol_doc_code", QcColumnDescDef.OL_DOC_CODE, false));
		addColumn(new Column("ol_cls_code", QcColumnDescDef.OL_CLS_CODE, false));
		addColumn(new Column("ol_chk_lv_code", QcColumnDescDef.OL_CHK_LV_CODE, false));
		addColumn(new Column("ol_chk_type_code", QcColumnDescDef.OL_CHK_TYPE_CODE, false));
		// ol_pl_rs defaults to the integer 0; the user and date columns after it use the
		// two-argument Column constructor, as remark does.
		addColumn(new Column("ol_pl_rs", QcColumnDescDef.OL_PL_RS, false)).setDefValue(0);
		addColumn(new Column("ol_pl_user", QcColumnDescDef.OL_PL_USER));
		addColumn(new Column("ol_pl_date", QcColumnDescDef.OL_PL_DATE));
		addColumn(new Column("remark", QcColumnDescDef.REMARK));
		addIndex(new Index("pk_qc_ol_pl_dt", IndexType.PRIMARY_KEY, new String[]{"ol_pl_code","ol_doc_code","org_code"}));
		// The key leads with ol_pl_code, so lookups by ol_doc_code, ol_cls_code, ol_chk_lv_code or
		// ol_chk_type_code alone each get their own index.
		addIndex(new Index("ix_qc_ol_pl_dt_1", IndexType.NON_UNIQUE, new String[]{"ol_doc_code"}));
		addIndex(new Index("ix_qc_ol_pl_dt_2", IndexType.NON_UNIQUE, new String[]{"ol_cls_code"}));
		addIndex(new Index("ix_qc_ol_pl_dt_3", IndexType.NON_UNIQUE, new String[]{"ol_chk_lv_code"}));
		addIndex(new Index("ix_qc_ol_pl_dt_4", IndexType.NON_UNIQUE, new String[]{"ol_chk_type_code"}));
	}
}
