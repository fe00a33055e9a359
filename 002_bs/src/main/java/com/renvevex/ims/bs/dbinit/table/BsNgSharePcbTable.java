/*
 * Defines the bs_ng_share_pcb table, which holds one share_ratio for each combination of
 * ng_item_code, wp_code and org_code. Those three columns together form the primary key, so a
 * second row with the same three values is rejected.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/** 
 * 缺陷分摊比例表
 */
@DbMetaData
public class BsNgSharePcbTable extends Table {

	public BsNgSharePcbTable() {
		super("bs_ng_share_pcb", "缺陷分摊比例表");
		setSystemCode("bs");
		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("ng_item_code", BsColumnDescDef.NG_ITEM_CODE, false));
		addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE, false));
		// No setDefValue is called here, so this definition gives share_ratio no default.
		addColumn(new Column("share_ratio", BsColumnDescDef.SHARE_RATIO, false));
		addColumn(new Column("remark", BsColumnDescDef.REMARK));

		// 主键
		addIndex(new Index("pk_bs_ng_share_pcb", IndexType.PRIMARY_KEY, new String[]{"ng_item_code", "wp_code", "org_code"}));
	}

}
