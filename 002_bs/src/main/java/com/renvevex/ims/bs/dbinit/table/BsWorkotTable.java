/*
 * Declares bs_workot, the overtime header. It records ot_obj_type and ot_obj_code, ot_date,
 * ot_case, audit state, source type, and the posting and auditing users and dates. It is keyed by
 * workot_code within org_code, the pair that bs_workot_dt extends with seq for its detail ranges.
 * Unlike bs_worklv, it has a single date column and no setStore(false) column.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 加班主表
 */
@DbMetaData
public class BsWorkotTable extends Table {
	/**
	 * 构造函数
	 */
	public BsWorkotTable() {
		super("bs_workot", "加班主表");
		setSystemCode("bs");

		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("workot_code", BsColumnDescDef.WORKOT_CODE, false));
		// Defaults mirror bs_worklv: ot_obj_type and ot_src_type are 1, and ot_audit_stat is 0,
		// all set as integers.
		addColumn(new Column("ot_obj_type", BsColumnDescDef.OT_OBJ_TYPE, false)).setDefValue(1);
		addColumn(new Column("ot_obj_code", BsColumnDescDef.OT_OBJ_CODE, false));
		addColumn(new Column("ot_date", BsColumnDescDef.OT_DATE, false));
		addColumn(new Column("ot_case", BsColumnDescDef.OT_CASE, false));
		addColumn(new Column("ot_audit_stat", BsColumnDescDef.OT_AUDIT_STAT, false)).setDefValue(0);
		addColumn(new Column("ot_src_type", BsColumnDescDef.OT_SRC_TYPE, false)).setDefValue(1);
		// The post and audit columns are declared without the false argument, as in bs_worklv.
		addColumn(new Column("post_by", BsColumnDescDef.POST_BY));
		addColumn(new Column("post_date", BsColumnDescDef.POST_DATE));
		addColumn(new Column("audit_by", BsColumnDescDef.AUDIT_BY));
		addColumn(new Column("audit_date", BsColumnDescDef.AUDIT_DATE));
		addColumn(new Column("remark", BsColumnDescDef.REMARK));
		
		// workot_code comes before org_code, matching the first two columns of pk_bs_workot_dt_id.
		addIndex(new Index("pk_bs_workot", IndexType.PRIMARY_KEY, new String[] { "workot_code", "org_code" }));
		// These NON_UNIQUE indexes let many records share one ot_date, one ot_obj_code or one
		// updated_date.
		addIndex(new Index("ix_bs_workot_2", IndexType.NON_UNIQUE, new String[] { "ot_date" }));
		addIndex(new Index("ix_bs_workot_3", IndexType.NON_UNIQUE, new String[] { "ot_obj_code" }));				
		addIndex(new Index("ix_bs_workot_4", IndexType.NON_UNIQUE, new String[] { "updated_date" }));
	}

}
