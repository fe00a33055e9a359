/*
 * Declares bs_worklv_dt, the detail time ranges from lv_btime to lv_etime. Each row is tied to a
 * bs_worklv row by the worklv_code and org_code pair that forms that table's primary key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 非生产计划明细表
 */
@DbMetaData
public class BsWorklvDtTable extends Table {
	/**
	 * 构造函数
	 */
	public BsWorklvDtTable() {
		super("bs_worklv_dt", "非生产计划明细表");
		setSystemCode("bs");

		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("worklv_code", BsColumnDescDef.WORKLV_CODE, false));
		// seq separates several ranges of one plan. For example, plan W1 in org O with two ranges
		// is stored as (W1, 1, O) and (W1, 2, O), and repeating a seq for the same pair breaks
		// pk_bs_worklv_dt_id.
		addColumn(new Column("seq", BsColumnDescDef.SEQ, false));
		addColumn(new Column("lv_btime", BsColumnDescDef.LV_BTIME, false));
		addColumn(new Column("lv_etime", BsColumnDescDef.LV_ETIME, false));
		addColumn(new Column("remark", BsColumnDescDef.REMARK));

//		INDEX pk_bs_worklv_dt_id		(WORKLV_CODE, SEQ, ORG_CODE)
		addIndex(new Index("pk_bs_worklv_dt_id", IndexType.PRIMARY_KEY, new String[] { "worklv_code", "seq", "org_code" }));
	}
}
