/*
 * Declares bs_wp_mas, which adds wp_dt_type and wp_kind to a wp_code. There is at most one row per
 * wp_code and org_code pair, since those two columns form the whole primary key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 工序机加属性表
 */
@DbMetaData
public class BsWpMasTable extends Table {
	/**
	 * 构造函数
	 */
	public BsWpMasTable() {
		super("bs_wp_mas", "工序机加属性表");
		setSystemCode("bs");

		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE, false));
		// wp_dt_type is declared without the false argument, while wp_kind gets both that argument
		// and a default.
		addColumn(new Column("wp_dt_type", BsColumnDescDef.WP_DT_TYPE));
		// wp_kind defaults to the integer 1.
		addColumn(new Column("wp_kind", BsColumnDescDef.WP_KIND, false)).setDefValue(1);
				
//		INDEX pk_bs_wp_mas				(WP_CODE, ORG_CODE)
		addIndex(new Index("pk_bs_wp_mas", IndexType.PRIMARY_KEY, new String[] { "wp_code", "org_code" }));
	}
}
