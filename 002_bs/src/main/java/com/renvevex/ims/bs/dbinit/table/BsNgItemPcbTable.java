/*
 * Defines the bs_ng_item_pcb table for the dbinit framework. The constructor names the table, tags
 * it with system code "bs", adds three columns and sets a primary key on ng_item_code then
 * org_code, so each item code appears once per organisation.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/** 
 * 不良项目属性（PCB产品）表
 */
@DbMetaData
public class BsNgItemPcbTable extends Table {

	public BsNgItemPcbTable() {
		super("bs_ng_item_pcb", "缺陷PCB属性表");
		setSystemCode("bs");
		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("ng_item_code", BsColumnDescDef.NG_ITEM_CODE, false));
		// ng_item_type defaults to 0; setDefValue is called on what addColumn returns.
		addColumn(new Column("ng_item_type", BsColumnDescDef.NG_ITEM_TYPE, false)).setDefValue(0);

		// 主键
		addIndex(new Index("pk_bs_ng_item_pcb", IndexType.PRIMARY_KEY, new String[]{"ng_item_code", "org_code"}));
	}

}
