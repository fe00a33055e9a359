/*
 * Declares the bs_global_prm table for system code bs. It holds one row per global_prm_code, the
 * sole primary key, with a value, a required control type and an optional rule.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 全局策略表
 */
@DbMetaData
public class BsGlobalPrmTable extends Table {

	public BsGlobalPrmTable() {
		super("bs_global_prm", "全局策略表");
		super.setSystemCode("bs");
		
		addColumn(new Column("global_prm_code", BsColumnDescDef.GLOBAL_PRM_CODE, false));
		// The name and the description both use the MESSAGE_KEY description, but only the name key
		// is given the false third argument.
		addColumn(new Column("global_prm_name_key", BsColumnDescDef.MESSAGE_KEY, false));
		addColumn(new Column("global_prm_desc_key", BsColumnDescDef.MESSAGE_KEY));
		addColumn(new Column("global_prm_value", BsColumnDescDef.GLOBAL_PRM_VALUE));
		addColumn(new Column("prm_control_type", BsColumnDescDef.PRM_CONTROL_TYPE, false));
		addColumn(new Column("prm_rule", BsColumnDescDef.PRM_RULE));
		// Here is_valid has no false third argument, only the "y" default, unlike the other tables
		// in this package.
		addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID)).setDefValue("y");
		addColumn(new Column("remark", BsColumnDescDef.REMARK));
		
		addIndex(new Index("pk_bs_global_prm", IndexType.PRIMARY_KEY, new String[]{"global_prm_code"}));
	}
}
