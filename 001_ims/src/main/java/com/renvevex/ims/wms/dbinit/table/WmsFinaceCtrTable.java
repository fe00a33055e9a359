/*
 * Declares wms_finace_ctr, one row per control code and org. Each row has a type defaulting to 1,
 * a validity window from valid_date to invalid_date, an assignment date, year and month columns,
 * cust_code and mtrl_ptype, and an is_valid flag defaulting to "y". A composite index covers the
 * window.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

/**
 * <p>账务时间控制表</p>
 * 
 */
@DbMetaData
public class WmsFinaceCtrTable extends Table {
	
	public WmsFinaceCtrTable() {
		super("wms_finace_ctr", "账务时间控制表");
		setSystemCode("wms");
		addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("finace_ctr_code", WmsColumnDescDef.FINACE_CTR_CODE, false));
		addColumn(new Column("finace_ctr_name", WmsColumnDescDef.FINACE_CTR_NAME, false));
		addColumn(new Column("finace_type", WmsColumnDescDef.FINACE_TYPE, false)).setDefValue(1);
		addColumn(new Column("valid_date", WmsColumnDescDef.VALID_DATE, false));
		addColumn(new Column("invalid_date", WmsColumnDescDef.INVALID_DATE, false));
		addColumn(new Column("finace_assign_date", WmsColumnDescDef.FINACE_ASSIGN_DATE, false));
		addColumn(new Column("collect_yy", WmsColumnDescDef.COLLECT_YY, false));
		addColumn(new Column("collect_mm", WmsColumnDescDef.COLLECT_MM, false));
		// cust_code and mtrl_ptype pass true as the third constructor argument, the only columns
		// in these tables that do; the others pass false or omit it.
		addColumn(new Column("cust_code", WmsColumnDescDef.CUST_CODE, true));
		addColumn(new Column("mtrl_ptype", WmsColumnDescDef.MTRL_PTYPE, true));
		addColumn(new Column("is_valid", WmsColumnDescDef.IS_VALID, false)).setDefValue("y");
		addColumn(new Column("remark", WmsColumnDescDef.REMARK));
		
		// The key is finace_ctr_code, then org_code.
		addIndex(new Index("pk_wms_finace_ctr", IndexType.PRIMARY_KEY, 
				new String[]{"finace_ctr_code", "org_code"}));
		
		// valid_date leads this index and invalid_date follows, so a query can use it only when it
		// constrains valid_date.
		addIndex(new Index("ix_wms_finace_ctr_1", IndexType.NON_UNIQUE, 
				new String[]{"valid_date", "invalid_date"}));
	}
}
