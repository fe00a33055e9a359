/*
 * Holds, in wms_alloc_wplan_rel, the columns of wms_alloc_wplan from wplan_code through
 * mtrlfull_stat under the same alloc_code, wplan_code, org_code primary key. It ends with
 * mtrlfull_bqty where that table has alloc_seq.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

import java.math.BigDecimal;

@DbMetaData
public class WmsAllocWplanRelTable extends Table {

	public WmsAllocWplanRelTable() {
		super("wms_alloc_wplan_rel", "影响物料分配主计划表");
		
		setSystemCode("wms");
		
		addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("alloc_code", WmsColumnDescDef.ALLOC_CODE, false));
		addColumn(new Column("wplan_code", WmsColumnDescDef.WPLAN_CODE, false));
		// Every plan detail column from phase_code to pedate uses the two-argument form with no
		// default. Only the three key columns, mtrlfull_stat and mtrlfull_bqty carry the false
		// argument.
		addColumn(new Column("phase_code", WmsColumnDescDef.PHASE_CODE));
		addColumn(new Column("prod_code", WmsColumnDescDef.PROD_CODE));
		addColumn(new Column("p_qty", WmsColumnDescDef.P_QTY));
		addColumn(new Column("is_lockstock", WmsColumnDescDef.IS_LOCKSTOCK));
		addColumn(new Column("lockstock_date", WmsColumnDescDef.LOCKSTOCK_DATE));
		addColumn(new Column("lockstock_user", WmsColumnDescDef.LOCKSTOCK_USER));
		addColumn(new Column("pbdate", WmsColumnDescDef.PBDATE));
		addColumn(new Column("pedate", WmsColumnDescDef.PEDATE));
		addColumn(new Column("mtrlfull_stat", BsColumnDescDef.MTRLFULL_STAT, false));
		// Here mtrlfull_bqty has the false argument, whereas wms_alloc_pmn_rel adds the same
		// column without it; both default it to BigDecimal.ZERO.
		addColumn(new Column("mtrlfull_bqty", WmsColumnDescDef.MTRLFULL_BQTY, false)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("remark", WmsColumnDescDef.REMARK));

		// 设置主键
		addIndex(new Index("pk_wms_alloc_wplan_rel", IndexType.PRIMARY_KEY, new String[]{"alloc_code", "wplan_code", "org_code"}));
	}
}
