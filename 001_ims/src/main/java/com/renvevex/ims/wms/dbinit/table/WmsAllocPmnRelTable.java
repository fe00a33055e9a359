/*
 * Links an allocation code to pmn_code rows in the wms_alloc_pmn_rel table, keyed by alloc_code,
 * pmn_code and org_code, so a pmn_code appears once per allocation per org.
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
public class WmsAllocPmnRelTable extends Table {

	public WmsAllocPmnRelTable() {
		super("wms_alloc_pmn_rel", "影响物料分配生产出库单表");
		
		setSystemCode("wms");
		
		addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("alloc_code", WmsColumnDescDef.ALLOC_CODE, false));
		addColumn(new Column("pmn_code", WmsColumnDescDef.PMN_CODE, false));
		// pmn_audit_stat defaults to the integer 0, while pmn_mp_stat on the next line gets no
		// default.
		addColumn(new Column("pmn_audit_stat", WmsColumnDescDef.PMN_AUDIT_STAT, false)).setDefValue(0);
		addColumn(new Column("pmn_mp_stat", WmsColumnDescDef.PMN_MP_STAT, false));
		addColumn(new Column("audit_date", WmsColumnDescDef.AUDIT_DATE));
		// mtrlfull_stat takes its description from BsColumnDescDef, not WmsColumnDescDef.
		// mtrlfull_bqty uses the two-argument form yet still gets a BigDecimal.ZERO default.
		addColumn(new Column("mtrlfull_stat", BsColumnDescDef.MTRLFULL_STAT, false));
		addColumn(new Column("mtrlfull_bqty", WmsColumnDescDef.MTRLFULL_BQTY)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("remark", WmsColumnDescDef.REMARK));

		// 设置主键
		addIndex(new Index("pk_wms_alloc_pmn_rel", IndexType.PRIMARY_KEY, new String[]{"alloc_code", "pmn_code", "org_code"}));
	}
}
