/*
 * Declares the bs_msd_lv table, keyed by msd_lv_code together with org_code; bs_msd_be carries and
 * indexes the same msd_lv_code column.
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
 * 湿敏元件级别表
 *
 */
@DbMetaData
public class BsMsdLvTable extends Table {

	public BsMsdLvTable() {
		super("bs_msd_lv", "湿敏元件级别表");
		this.setSystemCode("bs");
		this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("msd_lv_code", BsColumnDescDef.MSD_LV_CODE, false));
		this.addColumn(new Column("msd_lv_name", BsColumnDescDef.MSD_LV_NAME, false));
		this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
		// msd_ex_tm and msd_ex_rtm pass false but get no default, while msd_ex_unit defaults to 1
		// and msd_ex_ret to BigDecimal.ZERO.
		this.addColumn(new Column("msd_ex_tm", BsColumnDescDef.MSD_EX_TM, false));
		this.addColumn(new Column("msd_ex_unit", BsColumnDescDef.MSD_EX_UNIT, false)).setDefValue(1);
		this.addColumn(new Column("msd_ex_rtm", BsColumnDescDef.MSD_EX_RTM, false));
		this.addColumn(new Column("msd_ex_ret", BsColumnDescDef.MSD_EX_RET, false)).setDefValue(BigDecimal.ZERO);
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

		// A level code may be reused in another org but can appear only once within one org.
		this.addIndex(new Index("pk_bs_msd_lv", IndexType.PRIMARY_KEY, new String[]{"msd_lv_code", "org_code"}));
	}
}
