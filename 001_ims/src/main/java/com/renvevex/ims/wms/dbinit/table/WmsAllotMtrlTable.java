/*
 * Keeps one wms_allot_mtrl row per allot_code, seq and org_code, with three quantity columns and a
 * day column, each defaulting to BigDecimal.ZERO.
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
public class WmsAllotMtrlTable extends Table {

	public WmsAllotMtrlTable() {
		super("wms_allot_mtrl", "调拨单物料明细");
		
		setSystemCode("wms");
		
		addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("allot_code", WmsColumnDescDef.ALLOT_CODE, false));
		// Putting seq in the key lets one allot_code carry several rows for the same material, for
		// example seq 1 and seq 2 both for M1. The primary key does not contain mtrl_code, so
		// ix_wms_allot_mtrl_1 serves lookups by it.
		addColumn(new Column("seq", WmsColumnDescDef.SEQ, false));
		addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
		addColumn(new Column("sku_code", WmsColumnDescDef.SKU_CODE));
		addColumn(new Column("lotno", WmsColumnDescDef.LOTNO));
		addColumn(new Column("allot_qty", WmsColumnDescDef.ALLOT_QTY, false)).setDefValue(BigDecimal.ZERO);
		// cmp_qty and uncmp_qty start at zero alongside allot_qty; nothing in this definition ties
		// the three together.
		addColumn(new Column("cmp_qty", WmsColumnDescDef.CMP_QTY, false)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("uncmp_qty", WmsColumnDescDef.UNCMP_QTY, false)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("fl_day", WmsColumnDescDef.FL_DAY, false)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("remark", WmsColumnDescDef.REMARK));

		// 设置主键
		addIndex(new Index("pk_wms_allot_mtrl", IndexType.PRIMARY_KEY, new String[]{"allot_code", "seq", "org_code"}));
		// 设置索引
		addIndex(new Index("ix_wms_allot_mtrl_1", IndexType.NON_UNIQUE, new String[]{"mtrl_code"}));
	}
}
