/*
 * Defines the process-document check table. Each row, identified by draw_check_id, links a
 * manufacturing order code to a process document code, optionally with a picking order and its
 * sub-order id. Four non-unique indexes cover every linking column, so rows can be found from any
 * of them.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

/**
 * 工艺文件校验表
 *
 */
@DbMetaData
public class MasDrawCheckTable extends Table {

	public MasDrawCheckTable() {
		super("mas_draw_check", "工艺文件校验表");
		this.setSystemCode("mas");

		this.addColumn(new Column("draw_check_id", MasColumnDescDef.DRAW_CHECK_ID, false));
		this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("mo_code", MasColumnDescDef.MO_CODE, false));//制令单号
		// mo_tpwp_id and wp_code are added without the false argument that mo_code and draw_code
		// carry.
		this.addColumn(new Column("mo_tpwp_id", MasColumnDescDef.MO_TPWP_ID));//领料单子单号
		this.addColumn(new Column("wp_code", MasColumnDescDef.WP_CODE));//领料单号
		this.addColumn(new Column("draw_code", MasColumnDescDef.DRAW_CODE, false));//工艺文件号
		this.addColumn(new Column("remark", MasColumnDescDef.REMARK));

		// With a surrogate key, the same mo_code and draw_code pair may occur in several rows.
		this.addIndex(new Index("pk_mas_draw_check", IndexType.PRIMARY_KEY, new String[] { "draw_check_id" }));
		this.addIndex(new Index("ix_mas_draw_check_1", IndexType.NON_UNIQUE, new String[] { "wp_code" }));
		this.addIndex(new Index("ix_mas_draw_check_2", IndexType.NON_UNIQUE, new String[] { "mo_code" }));
		this.addIndex(new Index("ix_mas_draw_check_3", IndexType.NON_UNIQUE, new String[] { "draw_code" }));
		this.addIndex(new Index("ix_mas_draw_check_4", IndexType.NON_UNIQUE, new String[] { "mo_tpwp_id" }));
	}

}
