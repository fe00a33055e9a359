/*
 * Defines the mas_wp_wh table for the mas subsystem. The constructor builds both its column list
 * and its index list. The super call supplies the table name and display title, then columns and
 * indexes are registered in the order written. wp_wh_id alone forms the primary key, and every
 * index covers a single column.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

@DbMetaData
public class MasWpWhTable extends Table {

	public MasWpWhTable() {
		super("mas_wp_wh", "人员工序工时表");

		// 子系统
		this.setSystemCode("mas");

		// 添加字段
		this.addColumn(new Column("wp_wh_id", MasColumnDescDef.WP_WH_ID, false));
		// Every column here except bj_code and remark passes false as the third Column argument.
		// Those two use the two-argument form and take whatever default Column applies for that
		// setting.
		this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("bj_code", MasColumnDescDef.BJ_CODE));
		this.addColumn(new Column("user_code", BsColumnDescDef.USER_CODE, false));
		this.addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE, false));
		this.addColumn(new Column("prod_code", BsColumnDescDef.PROD_CODE, false));
		this.addColumn(new Column("lb_code", BsColumnDescDef.LB_CODE, false));
		this.addColumn(new Column("mo_tpwp_id", BsColumnDescDef.MO_TPWP_ID,	false));
		this.addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE, false));
		this.addColumn(new Column("hours", MasColumnDescDef.HOURS, false));
		this.addColumn(new Column("begin_time", MasColumnDescDef.BEGIN_TIME,false));
		this.addColumn(new Column("end_time", BsColumnDescDef.END_TIME,false));
		this.addColumn(new Column("qty", BsColumnDescDef.QTY, false));
		// The work date is split across separate work_year, work_month and work_day columns, and
		// each of them gets its own index further down.
		this.addColumn(new Column("work_year", MasColumnDescDef.WORK_YEAR,false));
		this.addColumn(new Column("work_month", MasColumnDescDef.WORK_MONTH,false));
		this.addColumn(new Column("work_day", MasColumnDescDef.WORK_DAY, false));
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

		// 添加索引
		this.addIndex(new Index("pk_mas_wp_wh", IndexType.PRIMARY_KEY,
				new String[] { "wp_wh_id" }));
		// These are all single-column non-unique indexes. A filter on work_year and work_month
		// together is therefore served by two separate indexes, not by one composite index.
		this.addIndex(new Index("ix_mas_wp_wh_1", IndexType.NON_UNIQUE,
				new String[] { "user_code" }));
		this.addIndex(new Index("ix_mas_wp_wh_2", IndexType.NON_UNIQUE,
				new String[] { "mo_code" }));
		this.addIndex(new Index("ix_mas_wp_wh_3", IndexType.NON_UNIQUE,
				new String[] { "lb_code" }));
		this.addIndex(new Index("ix_mas_wp_wh_4", IndexType.NON_UNIQUE,
				new String[] { "work_year" }));
		this.addIndex(new Index("ix_mas_wp_wh_5", IndexType.NON_UNIQUE,
				new String[] { "work_month" }));
		this.addIndex(new Index("ix_mas_wp_wh_6", IndexType.NON_UNIQUE,
				new String[] { "bj_code" }));
		this.addIndex(new Index("ix_mas_wp_wh_7", IndexType.NON_UNIQUE,
				new String[] { "wp_code" }));
		this.addIndex(new Index("ix_mas_wp_wh_8", IndexType.NON_UNIQUE,
				new String[] { "work_day" }));

	}
}
