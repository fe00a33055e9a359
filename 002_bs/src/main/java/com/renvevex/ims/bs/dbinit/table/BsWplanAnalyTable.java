/*
 * Declares bs_wplan_analy, a per-plan attribute table for the "bs" system. It is keyed on
 * wplan_code and org_code, so each plan has at most one row for each org_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * DESC: 主计划齐套分析属性表<br/>
 */
@DbMetaData
public class BsWplanAnalyTable extends Table {
	public BsWplanAnalyTable() {
		super("bs_wplan_analy", "主计划齐套分析属性表");
		setSystemCode("bs");

		this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("wplan_code", BsColumnDescDef.WPLAN_CODE, false));
		// is_lockstock uses the two-argument Column form yet still gets the default "n"; every
		// column after it has no default.
		this.addColumn(new Column("is_lockstock", BsColumnDescDef.IS_LOCKSTOCK)).setDefValue("n");
		this.addColumn(new Column("lockstock_date", BsColumnDescDef.LOCKSTOCK_DATE));
		this.addColumn(new Column("lockstock_user", BsColumnDescDef.LOCKSTOCK_USER));
		this.addColumn(new Column("mtrlfull_stat", BsColumnDescDef.MTRLFULL_STAT));
		this.addColumn(new Column("analy_code", BsColumnDescDef.ANALY_CODE));
		this.addColumn(new Column("mtrlfull_bqty", BsColumnDescDef.MTRLFULL_BQTY));
		this.addColumn(new Column("alloc_code", BsColumnDescDef.ALLOC_CODE));

		// wplan_code comes first in the key even though org_code is declared first, so lookups by
		// wplan_code alone can still use this index.
		this.addIndex(new Index("pk_bs_wplan_analy", IndexType.PRIMARY_KEY, new String[]{"wplan_code", "org_code"}));

	}
}
