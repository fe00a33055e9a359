/*
 * Lays out the wms_alloc_wplan table with the same plan detail columns and three-column primary
 * key as wms_alloc_wplan_rel, plus an alloc_seq column.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

@DbMetaData
public class WmsAllocWplanTable extends Table {

	public WmsAllocWplanTable() {
		super("wms_alloc_wplan", "物料分配主计划范围表");
		
		setSystemCode("wms");
		
		addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("alloc_code", WmsColumnDescDef.ALLOC_CODE, false));
		// With wplan_code keyed alongside alloc_code and org_code, plan W1 can belong to
		// allocations A1 and A2 in org O1, but only once within each.
		addColumn(new Column("wplan_code", WmsColumnDescDef.WPLAN_CODE, false));
		addColumn(new Column("phase_code", WmsColumnDescDef.PHASE_CODE));
		addColumn(new Column("prod_code", WmsColumnDescDef.PROD_CODE));
		addColumn(new Column("p_qty", WmsColumnDescDef.P_QTY));
		addColumn(new Column("is_lockstock", WmsColumnDescDef.IS_LOCKSTOCK));
		addColumn(new Column("lockstock_date", WmsColumnDescDef.LOCKSTOCK_DATE));
		addColumn(new Column("lockstock_user", WmsColumnDescDef.LOCKSTOCK_USER));
		addColumn(new Column("pbdate", WmsColumnDescDef.PBDATE));
		addColumn(new Column("pedate", WmsColumnDescDef.PEDATE));
		addColumn(new Column("mtrlfull_stat", BsColumnDescDef.MTRLFULL_STAT, false));
		// Apart from the key columns and mtrlfull_stat, alloc_seq is the only column here with the
		// false argument, and it gets no default value.
		addColumn(new Column("alloc_seq", WmsColumnDescDef.ALLOC_SEQ, false));
		addColumn(new Column("remark", WmsColumnDescDef.REMARK));

		// 设置主键
		addIndex(new Index("pk_wms_alloc_wplan", IndexType.PRIMARY_KEY, new String[]{"alloc_code", "wplan_code", "org_code"}));
	}
}
