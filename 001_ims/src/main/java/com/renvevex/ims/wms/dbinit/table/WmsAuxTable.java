/*
 * Declares the wms table wms_aux with its columns and indexes; rows are keyed by wms_aux_code and
 * org_code, with non-unique indexes on mn_code and on updated_date.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

/**
 * 申请单主表
 */
@DbMetaData
public class WmsAuxTable extends Table {

	public WmsAuxTable() {
		super("wms_aux", "申请单主表");
		setSystemCode("wms");

		addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("wms_aux_code", WmsColumnDescDef.WMS_AUX_CODE, false));
		addColumn(new Column("aux_type", WmsColumnDescDef.AUX_TYPE, false));
		addColumn(new Column("mn_code", WmsColumnDescDef.MN_CODE, false));
		addColumn(new Column("mn_src_type", WmsColumnDescDef.MN_SRC_TYPE, false));
		// aux_stat and handover_type both default to the integer 0.
		addColumn(new Column("aux_stat", WmsColumnDescDef.AUX_STAT, false)).setDefValue(0);
		addColumn(new Column("handover_type", WmsColumnDescDef.HANDOVER_TYPE, false)).setDefValue(0);
		addColumn(new Column("ref_mn_date", WmsColumnDescDef.REF_MN_DATE));
		
		// stock_qty is the only column here on which setStore(false) is called, and it has neither
		// the false argument nor a default.
		addColumn(new Column("stock_qty",WmsColumnDescDef.STOCK_QTY)).setStore(false);
		
		// The department, post, audit and close columns and ng_item_code are built without the
		// false argument.
		addColumn(new Column("dept_code", WmsColumnDescDef.DEPT_CODE));
		addColumn(new Column("post_by", WmsColumnDescDef.POST_BY));
		addColumn(new Column("post_date", WmsColumnDescDef.POST_DATE));
		addColumn(new Column("audit_by", WmsColumnDescDef.AUDIT_BY));
		addColumn(new Column("audit_date", WmsColumnDescDef.AUDIT_DATE));
		addColumn(new Column("close_by", WmsColumnDescDef.CLOSE_BY));
		addColumn(new Column("close_date", WmsColumnDescDef.CLOSE_DATE));
		addColumn(new Column("ng_item_code", WmsColumnDescDef.NG_ITEM_CODE));
		addColumn(new Column("remark", WmsColumnDescDef.REMARK));

		addIndex(new Index("pk_wms_aux", IndexType.PRIMARY_KEY, new String[] { "wms_aux_code", "org_code" }));
		addIndex(new Index("ix_wms_aux_1", IndexType.NON_UNIQUE, new String[] { "mn_code" }));
		// A separate single-column index on updated_date, apart from the primary key and the
		// mn_code index.
		addIndex(new Index("ix_wms_aux_fixed", IndexType.NON_UNIQUE, new String[] { "updated_date" }));
	}
}
