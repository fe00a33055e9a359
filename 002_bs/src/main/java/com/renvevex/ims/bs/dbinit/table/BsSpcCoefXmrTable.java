/*
 * Declares bs_spc_coef_xmr, a coefficient table with xmr_e2, xmr_d2, xmr_d3 and xmr_d4 beside
 * sub_cap and remark. It has no org_code column, so the values are shared across organisations.
 * The constructor sets name, label and system code "bs", then adds the columns and key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * SPC-单值移动极差图系数
 *
 *
 */
@DbMetaData
public class BsSpcCoefXmrTable extends Table {

	public BsSpcCoefXmrTable() {
		super("bs_spc_coef_xmr", "单值移动极差图系数表");
		this.setSystemCode("bs");
		this.addColumn(new Column("sub_cap", BsColumnDescDef.SUB_CAP, false));
		this.addColumn(new Column("xmr_e2", BsColumnDescDef.XMR_E2));
		this.addColumn(new Column("xmr_d2", BsColumnDescDef.XMR_D2));
		this.addColumn(new Column("xmr_d3", BsColumnDescDef.XMR_D3));
		this.addColumn(new Column("xmr_d4", BsColumnDescDef.XMR_D4));
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

		// Keyed on sub_cap only, so each sub_cap value, for example 2, maps to one row of
		// coefficients.
		this.addIndex(new Index("pk_bs_spc_coef_xmr", IndexType.PRIMARY_KEY, new String[] { "sub_cap" }));
	}

}
