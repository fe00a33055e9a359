/*
 * Declares bs_spc_coef_xs, holding xs_a3, xs_c4, xs_b3 and xs_b4 per sub_cap plus a remark. Like
 * the other coefficient tables it has no org_code, so its rows are shared system-wide. The
 * constructor sets name, label and system code "bs", then adds the columns and key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * SPC-均值标准差图系数
 */
@DbMetaData
public class BsSpcCoefXsTable extends Table {

	public BsSpcCoefXsTable() {
		super("bs_spc_coef_xs", "均值标准差图系数表");
		this.setSystemCode("bs");
		this.addColumn(new Column("sub_cap", BsColumnDescDef.SUB_CAP, false));
		this.addColumn(new Column("xs_a3", BsColumnDescDef.XS_A3));
		this.addColumn(new Column("xs_c4", BsColumnDescDef.XS_C4));
		this.addColumn(new Column("xs_b3", BsColumnDescDef.XS_B3));
		this.addColumn(new Column("xs_b4", BsColumnDescDef.XS_B4));
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
		// sub_cap is the only key column, so there is at most one row for each sub_cap value.
		this.addIndex(new Index("pk_bs_spc_coef_xs", IndexType.PRIMARY_KEY, new String[] { "sub_cap" }));
	}
}
