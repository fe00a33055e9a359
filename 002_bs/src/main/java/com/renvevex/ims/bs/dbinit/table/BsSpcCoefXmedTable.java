/*
 * Declares bs_spc_coef_xmed, a small coefficient table with four value columns and a remark. It
 * has no org_code column, so each sub_cap value has exactly one row for the whole system. The
 * constructor sets name, label and system code "bs", adds six columns, then the key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * SPC-中位数极差图系数
 *
 *
 */
@DbMetaData
public class BsSpcCoefXmedTable extends Table {

	public BsSpcCoefXmedTable() {
		super("bs_spc_coef_xmed", "中位数极差图系数表");
		this.setSystemCode("bs");
		this.addColumn(new Column("sub_cap", BsColumnDescDef.SUB_CAP, false));
		this.addColumn(new Column("xmed_a2", BsColumnDescDef.XMED_A2));
		this.addColumn(new Column("xmed_d2", BsColumnDescDef.XMED_D2));
		this.addColumn(new Column("xmed_d3", BsColumnDescDef.XMED_D3));
		this.addColumn(new Column("xmed_d4", BsColumnDescDef.XMED_D4));
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
		// sub_cap alone is the key, so loading two rows with the same sub_cap, say 5, fails on the
		// second.
		this.addIndex(new Index("pk_bs_spc_coef_xmed", IndexType.PRIMARY_KEY, new String[] { "sub_cap" }));
	}
}
