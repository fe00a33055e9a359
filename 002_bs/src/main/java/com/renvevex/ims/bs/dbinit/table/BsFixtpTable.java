/*
 * Declares the bs_fixtp table for system code bs. The constructor names the table, adds eleven
 * columns with their descriptions and defaults, and then adds five indexes. A surrogate
 * prod_fixtp_code is the primary key, while a separate five-column unique key stops the same
 * combination of product, version, side, route and organization from appearing twice.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 产品指定工艺路线表
 */
@DbMetaData
public class BsFixtpTable extends Table {

	public BsFixtpTable() {
		super("bs_fixtp", "产品指定工艺路线表");
		super.setSystemCode("bs");

		addColumn(new Column("prod_fixtp_code", BsColumnDescDef.PROD_FIXTP_CODE, false));
		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("prod_code", BsColumnDescDef.PROD_CODE, false));
		addColumn(new Column("bom_ver", BsColumnDescDef.BOM_VER));
		// setDefValue is chained on what addColumn returns. Here bom_side takes the integer 0,
		// whereas is_def and is_valid below take the strings "n" and "y".
		addColumn(new Column("bom_side", BsColumnDescDef.BOM_SIDE, false)).setDefValue(0);
		addColumn(new Column("tp_code", BsColumnDescDef.TP_CODE, false));
		addColumn(new Column("pl_code", BsColumnDescDef.PL_CODE));
		addColumn(new Column("is_def", BsColumnDescDef.IS_DEF, false)).setDefValue("n");
		addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
		addColumn(new Column("fix_mo_type", BsColumnDescDef.FIX_MO_TYPE)).setDefValue(100);
		addColumn(new Column("remark", BsColumnDescDef.REMARK));
		
		addIndex(new Index("pk_bs_fixtp", IndexType.PRIMARY_KEY, new String[]{"prod_fixtp_code"}));
		// Because uniqueness spans five columns, one prod_code may have many rows that differ in
		// bom_ver, bom_side, tp_code or org_code. Of the five, only bom_ver is added without the
		// false third argument.
		addIndex(new Index("uk_bs_fixtp", IndexType.UNIQUE, new String[]{"prod_code", "bom_ver", "bom_side", "tp_code", "org_code"}));
		addIndex(new Index("ix_bs_fixtp_1", IndexType.NON_UNIQUE, new String[]{"pl_code"}));
		addIndex(new Index("ix_bs_fixtp_2", IndexType.NON_UNIQUE, new String[]{"tp_code"}));
		// This index is on updated_date rather than on any column listed above.
		addIndex(new Index("is_bs_fixtp_fixed", IndexType.NON_UNIQUE, new String[]{"updated_date"}));
	}
}
