/*
 * Declares bs_workot_dt, the overtime time ranges from ot_btime to ot_etime. Each row is tied to a
 * bs_workot row by worklot_code and org_code, the pair that forms that table's primary key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 加班明细表
 */
@DbMetaData
public class BsWorkotDtTable extends Table {
	/**
	 * 构造函数
	 */
	public BsWorkotDtTable() {
		super("bs_workot_dt", "加班明细表");
		setSystemCode("bs");

		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("workot_code", BsColumnDescDef.WORKOT_CODE, false));
		// seq separates the ranges of one overtime record. For example, record T1 in org O with
		// two ranges becomes (T1, 1, O) and (T1, 2, O), and a repeated seq for the same pair
		// breaks pk_bs_workot_dt_id.
		addColumn(new Column("seq", BsColumnDescDef.SEQ, false));
		addColumn(new Column("ot_btime", BsColumnDescDef.OT_BTIME, false));
		addColumn(new Column("ot_etime", BsColumnDescDef.OT_ETIME, false));
		addColumn(new Column("remark", BsColumnDescDef.REMARK));

//		INDEX pk_bs_workot_dt_id		(WORKOT_CODE, SEQ, ORG_CODE)
		addIndex(new Index("pk_bs_workot_dt_id", IndexType.PRIMARY_KEY, new String[] { "workot_code", "seq", "org_code" }));
	}
}
