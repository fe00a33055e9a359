/*
 * Declares bs_spc_coef_xr, which has the same layout as the other coefficient tables: sub_cap,
 * four value columns (xr_a2, xr_d2, xr_d3, xr_d4) and a remark. There is no org_code, so one row
 * per sub_cap serves the whole system. The constructor sets name, label and system code "bs".
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * SPC-均值极差图系数
 * 
 *
 */
@DbMetaData
public class BsSpcCoefXrTable extends Table {

	public BsSpcCoefXrTable() {
		super("bs_spc_coef_xr", "均值极差图系数表");
		this.setSystemCode("bs");
		this.addColumn(new Column("sub_cap", BsColumnDescDef.SUB_CAP, false));
		this.addColumn(new Column("xr_a2", BsColumnDescDef.XR_A2));
		this.addColumn(new Column("xr_d2", BsColumnDescDef.XR_D2));
		this.addColumn(new Column("xr_d3", BsColumnDescDef.XR_D3));
		this.addColumn(new Column("xr_d4", BsColumnDescDef.XR_D4));
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
		// The single-column key makes sub_cap unique; a duplicate sub_cap such as 4 is rejected.
		this.addIndex(new Index("pk_bs_spc_coef_xr", IndexType.PRIMARY_KEY, new String[] { "sub_cap" }));
	}
}
