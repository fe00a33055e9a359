/*
 * Builds the wms_alloc_mtrl_stock_dt table inside the constructor: it names the table, tags it
 * with system code "wms", adds six columns and closes with a four-column primary key.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

import java.math.BigDecimal;

@DbMetaData
public class WmsAllocMtrlStockDtTable extends Table {

	public WmsAllocMtrlStockDtTable() {
		super("wms_alloc_mtrl_stock_dt", "物料分配在库物料明细表");
		
		setSystemCode("wms");
		
		addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("alloc_code", WmsColumnDescDef.ALLOC_CODE, false));
		addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
		// store_code is part of the primary key, so rows (A1, M1, S1, O1) and (A1, M1, S2, O1) may
		// coexist while a second (A1, M1, S1, O1) clashes; wms_alloc_mtrl_stock leaves this column
		// out of its key.
		addColumn(new Column("store_code", WmsColumnDescDef.STORE_CODE, false));
		addColumn(new Column("sb_m_qty", WmsColumnDescDef.SB_M_QTY, false)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("remark", WmsColumnDescDef.REMARK));

		// 设置主键
		addIndex(new Index("pk_wms_alloc_mtrl_stock_dt", IndexType.PRIMARY_KEY, new String[]{"alloc_code", "mtrl_code", "store_code", "org_code"}));
	}
}
