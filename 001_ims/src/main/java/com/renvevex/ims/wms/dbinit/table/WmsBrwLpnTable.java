/*
 * Declares the wms_brw_lpn table for schema setup. The constructor names it, tags it with system
 * code "wms", adds nine columns described through WmsColumnDescDef, and ends with a four-column
 * primary key.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

/**
 * <p>物料借用LPN表</p>
 * 
 */
@DbMetaData
public class WmsBrwLpnTable extends Table {
	
	public WmsBrwLpnTable() {
		super("wms_brw_lpn", "物料借用LPN表");
		setSystemCode("wms");
		addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("brw_code", WmsColumnDescDef.BRW_CODE, false));
		addColumn(new Column("seq", WmsColumnDescDef.SEQ, false));
		addColumn(new Column("lpn_id", WmsColumnDescDef.LPN_ID, false));
		// The status default is the integer 0, set on the column object that addColumn returns.
		addColumn(new Column("brw_lpn_stat", WmsColumnDescDef.BRW_LPN_STAT, false)).setDefValue(0);
		addColumn(new Column("out_storeloc_code", WmsColumnDescDef.OUT_STORELOC_CODE));
		addColumn(new Column("brw_back_by", WmsColumnDescDef.BRW_BACK_BY));
		addColumn(new Column("brw_back_date", WmsColumnDescDef.BRW_BACK_DATE));
		addColumn(new Column("remark", WmsColumnDescDef.REMARK));
		
		// Uniqueness covers all four columns together, so one lpn_id may recur under another
		// brw_code or seq; org_code comes last in the key although it is declared first.
		addIndex(new Index("pk_wms_brw_lpn", IndexType.PRIMARY_KEY, 
				new String[]{"brw_code", "seq", "lpn_id", "org_code"}));
	}
}
