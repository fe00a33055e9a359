/*
 * Sets up the wms_alloc_mtrl_valid table under the same alloc_code, mtrl_code, org_code primary
 * key as wms_alloc_mtrl_stock, so each table holds at most one row for a given key.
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
public class WmsAllocMtrlValidTable extends Table {

	public WmsAllocMtrlValidTable() {
		super("wms_alloc_mtrl_valid", "物料分配可分配物料表");
		
		setSystemCode("wms");
		
		addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("alloc_code", WmsColumnDescDef.ALLOC_CODE, false));
		addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
		// tt_ab_qty, valid_ab_qty and rem_ae_qty each get a false third argument and a
		// BigDecimal.ZERO default; this definition enforces no relation among the three.
		addColumn(new Column("tt_ab_qty", WmsColumnDescDef.TT_AB_QTY, false)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("valid_ab_qty", WmsColumnDescDef.VALID_AB_QTY, false)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("rem_ae_qty", WmsColumnDescDef.REM_AE_QTY, false)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("remark", WmsColumnDescDef.REMARK));

		// 设置主键
		addIndex(new Index("pk_wms_alloc_mtrl_valid", IndexType.PRIMARY_KEY, new String[]{"alloc_code", "mtrl_code", "org_code"}));
	}
}
