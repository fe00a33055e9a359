/*
 * Declares bs_worklv, the header rows of non-production plans. Each row records lv_obj_type and
 * lv_obj_code, the lv_date and optional lv_edate, worklv_type, lv_case, audit state, source type,
 * and the posting and auditing users and dates. Rows are keyed by worklv_code within org_code, the
 * same pair that bs_worklv_dt extends with seq for its detail lines. Besides the key, the table
 * has lookups by date, object code and updated_date.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 非生产计划表
 */
@DbMetaData
public class BsWorklvTable extends Table {
	/**
	 * 构造函数
	 */
	public BsWorklvTable() {
		super("bs_worklv", "非生产计划表");
		setSystemCode("bs");

		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("worklv_code", BsColumnDescDef.WORKLV_CODE, false));
		// The numeric defaults are lv_obj_type and lv_src_type set to 1, and worklv_type and
		// lv_audit_stat set to 0. They are set as integers, whereas is_valid elsewhere uses the
		// string "y".
		addColumn(new Column("lv_obj_type", BsColumnDescDef.LV_OBJ_TYPE, false)).setDefValue(1);
		addColumn(new Column("lv_obj_code", BsColumnDescDef.LV_OBJ_CODE, false));
		addColumn(new Column("lv_date", BsColumnDescDef.LV_DATE, false));
		// lv_edate is declared without the false argument, while lv_date, the other date of the
		// span, has it.
		addColumn(new Column("lv_edate", BsColumnDescDef.LV_EDATE));
		addColumn(new Column("worklv_type", BsColumnDescDef.WORKLV_TYPE, false)).setDefValue(0);
		addColumn(new Column("lv_case", BsColumnDescDef.LV_CASE, false));
		addColumn(new Column("lv_audit_stat", BsColumnDescDef.LV_AUDIT_STAT, false)).setDefValue(0);
		addColumn(new Column("lv_src_type", BsColumnDescDef.LV_SRC_TYPE, false)).setDefValue(1);
		// The four post and audit columns are all declared without the false argument.
		addColumn(new Column("post_by", BsColumnDescDef.POST_BY));
		addColumn(new Column("post_date", BsColumnDescDef.POST_DATE));
		addColumn(new Column("audit_by", BsColumnDescDef.AUDIT_BY));
		addColumn(new Column("audit_date", BsColumnDescDef.AUDIT_DATE));
		addColumn(new Column("remark", BsColumnDescDef.REMARK));

		// post_by_name is marked setStore(false), the only column in this table with that call.
		addColumn(new Column("post_by_name", BsColumnDescDef.POST_BY_NAME)).setStore(false);

		// The primary key lists worklv_code before org_code, matching the first two columns of
		// pk_bs_worklv_dt_id.
		addIndex(new Index("pk_bs_worklv", IndexType.PRIMARY_KEY, new String[] { "worklv_code", "org_code" }));
		// These three indexes are NON_UNIQUE, so many plans may share one lv_date, one lv_obj_code
		// or one updated_date.
		addIndex(new Index("ix_bs_worklv_1", IndexType.NON_UNIQUE, new String[] { "lv_date" }));
		addIndex(new Index("ix_bs_worklv_2", IndexType.NON_UNIQUE, new String[] { "lv_obj_code" }));				
		addIndex(new Index("ix_bs_worklv_fixed", IndexType.NON_UNIQUE, new String[] { "updated_date" }));
	}
}
