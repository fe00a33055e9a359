/*
 * Declares the bs_msd_be table with a single-column primary key, msd_be_id, a unique key over four
 * business columns, and a non-unique index on msd_lv_code. msd_lv_code is the column bs_msd_lv
 * keys on together with org_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

/**
 * 湿敏元件烘烤条件表
 *
 */
@DbMetaData
public class BsMsdBeTable extends Table {

	public BsMsdBeTable() {
		super("bs_msd_be", "湿敏元件烘烤条件表");
		this.setSystemCode("bs");
		this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("msd_be_id", BsColumnDescDef.MSD_BE_ID, false));
		this.addColumn(new Column("msd_si_code", BsColumnDescDef.MSD_SI_CODE, false));
		this.addColumn(new Column("msd_lv_code", BsColumnDescDef.MSD_LV_CODE, false));
		// Both numeric settings default to BigDecimal.ZERO, and msd_bx_te is also part of the
		// unique key below.
		this.addColumn(new Column("msd_bx_te", BsColumnDescDef.MSD_BX_TE, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("msd_be_tm", BsColumnDescDef.MSD_BE_TM, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

		this.addIndex(new Index("pk_bs_msd_be", IndexType.PRIMARY_KEY, new String[]{"msd_be_id"}));
		// Because msd_bx_te is in this key, two rows with the same msd_si_code, msd_lv_code and
		// org_code collide if both have msd_bx_te 0. Distinct msd_bx_te values let one such
		// combination hold several rows.
		this.addIndex(new Index("uk_bs_msd_be", IndexType.UNIQUE, new String[]{"msd_si_code", "msd_lv_code", "msd_bx_te", "org_code"}));
		this.addIndex(new Index("ix_bs_msd_be_1", IndexType.NON_UNIQUE, new String[]{"msd_lv_code"}));
	}
}
