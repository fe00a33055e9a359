/*
 * Declares eam_po_hd, the purchase order header, with one row per po_code and organisation. It
 * holds the supplier, the order type, and order and inbound statuses that both default to 0. It
 * also holds the request reason, requesting user and department, and the post and audit stamps.
 * Its detail lines live in eam_po_dt under the same key.
 */
package com.renvevex.ims.eam.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.eam.util.EamColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class EamPoHdTable extends Table {
	public EamPoHdTable() {
		super("eam_po_hd", "采购单主表");
		this.setSystemCode("eam");
		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("po_code", BsColumnDescDef.PO_CODE, false));
		addColumn(new Column("sup_code", BsColumnDescDef.SUP_CODE));
		addColumn(new Column("po_type", EamColumnDescDef.PO_TYPE, false));
		addColumn(new Column("po_stat", EamColumnDescDef.PO_STAT, false)).setDefValue(0);
		addColumn(new Column("ru_stat", EamColumnDescDef.RU_STAT, false)).setDefValue(0);
		addColumn(new Column("pr_reason_code", BsColumnDescDef.PR_REASON_CODE));
		// pr_user is built with the false argument, unlike the post and audit user columns, and
		// gets its own index below.
		addColumn(new Column("pr_user", EamColumnDescDef.PR_USER, false));
		addColumn(new Column("dept_code", BsColumnDescDef.DEPT_CODE));
		addColumn(new Column("post_by", BsColumnDescDef.POST_BY));
		addColumn(new Column("post_date", BsColumnDescDef.POST_DATE));
		addColumn(new Column("audit_by", BsColumnDescDef.AUDIT_BY));
		addColumn(new Column("audit_date", BsColumnDescDef.AUDIT_DATE));
		addColumn(new Column("remark", BsColumnDescDef.REMARK));
		// PR_REASON_NAME is the only column here marked setStore(false), and the only column name
		// written in upper case.
		addColumn(new Column("PR_REASON_NAME", BsColumnDescDef.PR_REASON_NAME)).setStore(false);
		// Besides the primary key, sup_code and pr_user each get a non-unique index for lookups by
		// supplier or requester.
		addIndex(new Index("pk_eam_po_hd", IndexType.PRIMARY_KEY, new String[]{"po_code", "org_code"}));
		addIndex(new Index("ix_eam_po_hd_1", IndexType.NON_UNIQUE, new String[]{"sup_code"}));
		addIndex(new Index("ix_eam_po_hd_2", IndexType.NON_UNIQUE, new String[]{"pr_user"}));
	}
}
