/*
 * Defines the bs_ng_item table, where each row is an item identified by ng_item_code within an
 * org_code and has a name, an ng_type_code, an ng_level and a validity flag. Besides the composite
 * primary key, a non-unique index on ng_type_code serves lookups by type; the key cannot serve
 * them because ng_type_code is not part of it.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/** 
 * 不良项目表
 */
@DbMetaData
public class BsNgItemTable extends Table {

	public BsNgItemTable() {
		super("bs_ng_item", "缺陷表");
		setSystemCode("bs");
		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("ng_item_code", BsColumnDescDef.NG_ITEM_CODE, false));
		addColumn(new Column("ng_item_name", BsColumnDescDef.NG_ITEM_NAME, false));
		addColumn(new Column("ng_type_code", BsColumnDescDef.NG_TYPE_CODE));
		// ng_level defaults to 0, and is_valid on the next line defaults to "y".
		addColumn(new Column("ng_level", BsColumnDescDef.NG_LEVEL)).setDefValue(0);
		addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
		addColumn(new Column("remark", BsColumnDescDef.REMARK));

		// 主键
		addIndex(new Index("pk_bs_ng_item", IndexType.PRIMARY_KEY, new String[]{"ng_item_code", "org_code"}));

		// 普通索引
		addIndex(new Index("ix_bs_ng_item_1", IndexType.NON_UNIQUE, new String[]{"ng_type_code"}));
	}

}
