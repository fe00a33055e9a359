/*
 * Defines the bs_ng_type table of type rows keyed by ng_type_code within org_code, each with a
 * name, a parant_ng_type_code, a validity flag and a remark. A non-unique index on
 * parant_ng_type_code finds rows that share a given value without a full scan. The column is spelt
 * this way wherever it appears, so queries must use the same name.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/** 
 * 不良类型表
 */
@DbMetaData
public class BsNgTypeTable extends Table {

	public BsNgTypeTable() {
		super("bs_ng_type", "缺陷类型表");
		setSystemCode("bs");
		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("ng_type_code", BsColumnDescDef.NG_TYPE_CODE, false));
		addColumn(new Column("ng_type_name", BsColumnDescDef.NG_TYPE_NAME, false));
		addColumn(new Column("parant_ng_type_code", BsColumnDescDef.PARANT_NG_TYPE_CODE));
		// is_valid defaults to "y".
		addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
		addColumn(new Column("remark", BsColumnDescDef.REMARK));

		// 主键
		addIndex(new Index("pk_bs_ng_type", IndexType.PRIMARY_KEY, new String[]{"ng_type_code", "org_code"}));

		// 普通索引
		addIndex(new Index("ix_bs_ng_type_1", IndexType.NON_UNIQUE, new String[]{"parant_ng_type_code"}));
	}

}
