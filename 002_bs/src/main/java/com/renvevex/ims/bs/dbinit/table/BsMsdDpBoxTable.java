/*
 * Declares the bs_msd_dp_box table, keyed by msd_dp_code together with org_code, with no secondary
 * indexes.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 湿敏元件恒温恒湿箱表
 *
 */
@DbMetaData
public class BsMsdDpBoxTable extends Table {

	public BsMsdDpBoxTable() {
		super("bs_msd_dp_box", "湿敏元件恒温恒湿箱表");
		this.setSystemCode("bs");
		this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("msd_dp_code", BsColumnDescDef.MSD_DP_CODE, false));
		this.addColumn(new Column("msd_dp_name", BsColumnDescDef.MSD_DP_NAME, false));
		this.addColumn(new Column("msd_dpmd_code", BsColumnDescDef.MSD_DPMD_CODE, false));
		// Here is_valid uses the two-argument constructor and gets no default, unlike the is_valid
		// columns of the other tables, which pass false and default to "y".
		this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID));
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

		this.addIndex(new Index("pk_bs_msd_dp_box", IndexType.PRIMARY_KEY, new String[]{"msd_dp_code", "org_code"}));
	}
}
