/*
 * Sets up the wms_alloc_mtrl_stock table with two quantity columns and a primary key of
 * alloc_code, mtrl_code and org_code, all added in the constructor.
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
public class WmsAllocMtrlStockTable extends Table {

	public WmsAllocMtrlStockTable() {
		super("wms_alloc_mtrl_stock", "物料分配在库物料表");
		
		setSystemCode("wms");
		
		addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("alloc_code", WmsColumnDescDef.ALLOC_CODE, false));
		addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
		// Both sb_m_qty and se_m_qty default to BigDecimal.ZERO. Because store_code is not in this
		// key, each allocation holds at most one row per material per org, such as (A1, M1, O1),
		// against one row per store in the detail table.
		addColumn(new Column("sb_m_qty", WmsColumnDescDef.SB_M_QTY, false)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("se_m_qty", WmsColumnDescDef.SE_M_QTY, false)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("remark", WmsColumnDescDef.REMARK));

		// 设置主键
		addIndex(new Index("pk_wms_alloc_mtrl_stock", IndexType.PRIMARY_KEY, new String[]{"alloc_code", "mtrl_code", "org_code"}));
	}
}
