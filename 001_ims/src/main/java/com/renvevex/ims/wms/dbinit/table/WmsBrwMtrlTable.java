/*
 * Declares wms_brw_mtrl, one row per borrow line, with four quantity columns that default to zero.
 * It also adds a composite primary key and a lookup index on mtrl_code.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

import java.math.BigDecimal;

/**
 * <p>物料借用明细表</p>
 * 
 */
@DbMetaData
public class WmsBrwMtrlTable extends Table {
	
	public WmsBrwMtrlTable() {
		super("wms_brw_mtrl", "物料借用明细表");
		setSystemCode("wms");
		addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("brw_code", WmsColumnDescDef.BRW_CODE, false));
		addColumn(new Column("seq", WmsColumnDescDef.SEQ, false));
		addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
		// This quantity and the three after it default to BigDecimal.ZERO, while the key columns
		// above get no default.
		addColumn(new Column("brw_qty", WmsColumnDescDef.BRW_QTY, false)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("brw_uncmp_qty", WmsColumnDescDef.BRW_UNCMP_QTY, false)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("brw_cmp_qty", WmsColumnDescDef.BRW_CMP_QTY, false)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("brw_back_qty", WmsColumnDescDef.BRW_BACK_QTY, false)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("remark", WmsColumnDescDef.REMARK));
		
		// The key is brw_code, seq and org_code, with mtrl_code left out, so the same material may
		// appear on several lines of one borrow.
		addIndex(new Index("pk_wms_brw_mtrl", IndexType.PRIMARY_KEY, 
				new String[]{"brw_code", "seq", "org_code"}));

		// Searching by material across all borrows needs this separate index, because mtrl_code is
		// not part of the primary key.
		addIndex(new Index("ix_wms_brw_mtrl_1", IndexType.NON_UNIQUE, 
				new String[]{"mtrl_code"}));
		
	}
}
