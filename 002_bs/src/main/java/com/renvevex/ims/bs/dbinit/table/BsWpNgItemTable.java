/*
 * Declares bs_wp_ng_item, which links ng_item_code values to wp_code values within each org_code,
 * each with its own is_valid flag. The primary key orders its columns as org_code, ng_item_code
 * and wp_code, so a given pair appears once per org_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 工序缺陷表
 */
@DbMetaData
public class BsWpNgItemTable extends Table {
	/**
	 * 构造函数
	 */
	public BsWpNgItemTable() {
		super("bs_wp_ng_item", "工序缺陷表");
		setSystemCode("bs");

		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE, false));
		addColumn(new Column("ng_item_code", BsColumnDescDef.NG_ITEM_CODE, false));
		// is_valid here has the false argument but no setDefValue call, unlike the is_valid
		// columns in the wechat and wecom tables, which default to "y".
		addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false));
		addColumn(new Column("remark", BsColumnDescDef.REMARK));
				
//		INDEX pk_bs_wp_ng_item			(ORG_CODE, NG_ITEM_CODE, WP_CODE)
		addIndex(new Index("pk_bs_wp_ng_item", IndexType.PRIMARY_KEY, new String[] { "org_code", "ng_item_code", "wp_code" }));
	}
}
