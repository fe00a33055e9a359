/*
 * Declares the wms table wms_brw_hd: identifying and reason columns, three status columns, post,
 * audit and close columns and a remark, followed by a two-column primary key and one non-unique
 * index.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

/**
 * 物料借用单主表
 */
@DbMetaData
public class WmsBrwHdTable extends Table {

	public WmsBrwHdTable() {
		super("wms_brw_hd", "物料借用单主表");
		setSystemCode("wms");

		addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("brw_code", WmsColumnDescDef.BRW_CODE, false));
		addColumn(new Column("dept_code", WmsColumnDescDef.DEPT_CODE));
		// brw_reason_code carries the false argument, while dept_code above and finace_name below
		// do not.
		addColumn(new Column("brw_reason_code", WmsColumnDescDef.BRW_REASON_CODE, false));
		addColumn(new Column("finace_name", WmsColumnDescDef.FINACE_NAME));

		// The audit, out and in status columns all default to the integer 0.
		addColumn(new Column("brw_audit_stat", WmsColumnDescDef.BRW_AUDIT_STAT, false)).setDefValue(0);
		addColumn(new Column("brw_out_stat", WmsColumnDescDef.BRW_OUT_STAT, false)).setDefValue(0);
		addColumn(new Column("brw_in_stat", WmsColumnDescDef.BRW_IN_STAT, false)).setDefValue(0);

		addColumn(new Column("post_by", WmsColumnDescDef.POST_BY));
		addColumn(new Column("post_date", WmsColumnDescDef.POST_DATE));
		addColumn(new Column("audit_by", WmsColumnDescDef.AUDIT_BY));
		addColumn(new Column("audit_date", WmsColumnDescDef.AUDIT_DATE));
		addColumn(new Column("close_by", WmsColumnDescDef.CLOSE_BY));
		addColumn(new Column("close_date", WmsColumnDescDef.CLOSE_DATE));

		addColumn(new Column("remark", WmsColumnDescDef.REMARK));

		// Each brw_code is unique within an org_code; ix_wms_brw_hd_1 indexes brw_reason_code,
		// which is not in the key.
		addIndex(new Index("pk_wms_brw_hd", IndexType.PRIMARY_KEY, new String[] { "brw_code", "org_code" }));
		addIndex(new Index("ix_wms_brw_hd_1", IndexType.NON_UNIQUE, new String[] { "brw_reason_code" }));
	}
}
