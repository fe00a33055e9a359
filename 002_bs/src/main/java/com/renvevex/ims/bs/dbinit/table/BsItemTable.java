/*
 * Declares the bs_item table for system code bs. Each row has a typed item code, a value and a
 * validity flag, and belongs to one organization.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 基础选项表
 */
@DbMetaData
public class BsItemTable extends Table {

	public BsItemTable() {
		super("bs_item", "基础选项表");
		super.setSystemCode("bs");
		
		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("item_code", BsColumnDescDef.ITEM_CODE, false));
		addColumn(new Column("item_type", BsColumnDescDef.ITEM_TYPE, false));
		addColumn(new Column("item_value", BsColumnDescDef.ITEM_VALUE, false));
		addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
		addColumn(new Column("remark", BsColumnDescDef.REMARK));
		
		// The key (item_code, org_code) lets an item_code repeat across organizations. The
		// non-unique index below is on item_type, so many items can share one type.
		addIndex(new Index("pk_bs_item", IndexType.PRIMARY_KEY, new String[]{"item_code", "org_code"}));
		addIndex(new Index("ix_bs_item_1", IndexType.NON_UNIQUE, new String[]{"item_type"}));
	}
}
