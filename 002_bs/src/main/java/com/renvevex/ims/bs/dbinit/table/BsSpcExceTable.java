/*
 * Declares bs_spc_exce, with one row per cexce_doc_code within an org_code. Each row carries a
 * cc_code, status and method codes, descriptive text fields, the is_mj group of columns, an
 * exce_doc_code and audit fields, seventeen columns in all. The constructor sets name, label and
 * system code "bs", adds the columns, then a primary key and an index on cc_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * SPC-控制图异常表
 * 
 *
 */
@DbMetaData
public class BsSpcExceTable extends Table {

	public BsSpcExceTable() {
		super("bs_spc_exce", "控制图异常表");
		this.setSystemCode("bs");
		this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("cexce_doc_code", BsColumnDescDef.CEXCE_DOC_CODE, false));
		// spc_data_type and cexce_stat default to 1, not the 0 used by most status-like columns in
		// these tables; cexce_method two lines below defaults to 0.
		this.addColumn(new Column("spc_data_type", BsColumnDescDef.SPC_DATA_TYPE, false)).setDefValue(1);
		this.addColumn(new Column("cc_code", BsColumnDescDef.CC_CODE, false));
		this.addColumn(new Column("cexce_stat", BsColumnDescDef.CEXCE_STAT, false)).setDefValue(1);
		this.addColumn(new Column("cexce_method", BsColumnDescDef.CEXCE_METHOD, false)).setDefValue(0);
		this.addColumn(new Column("exce_info", BsColumnDescDef.EXCE_INFO));
		this.addColumn(new Column("cmp_cause", BsColumnDescDef.CMP_CAUSE));
		this.addColumn(new Column("cmp_method", BsColumnDescDef.CMP_METHOD));
		// is_mj defaults to "n"; mj_cause, mj_user and mj_date follow it as optional two-argument
		// columns.
		this.addColumn(new Column("is_mj", BsColumnDescDef.IS_MJ, false)).setDefValue("n");
		this.addColumn(new Column("mj_cause", BsColumnDescDef.MJ_CAUSE));
		this.addColumn(new Column("mj_user", BsColumnDescDef.MJ_USER));
		this.addColumn(new Column("mj_date", BsColumnDescDef.MJ_DATE));
		// exce_doc_code is a separate optional column and is not part of the key; cexce_doc_code
		// is.
		this.addColumn(new Column("exce_doc_code", BsColumnDescDef.EXCE_DOC_CODE));
		this.addColumn(new Column("audit_by", BsColumnDescDef.AUDIT_BY));
		this.addColumn(new Column("audit_date", BsColumnDescDef.AUDIT_DATE));
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

		this.addIndex(new Index("pk_bs_spc_exce", IndexType.PRIMARY_KEY, new String[] { "cexce_doc_code", "org_code" }));
		// Non-unique so many rows can share one cc_code.
		this.addIndex(new Index("ix_bs_spc_exce_1", IndexType.NON_UNIQUE, new String[] { "cc_code" }));
	}
}
