/*
 * Declares the bs_imp table for system code bs. There is one row per imp_code and org_code, with a
 * name, a type, and default and validity flags. Both key columns also appear in the bs_imp_dt key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 导入方案主表
 */
@DbMetaData
public class BsImpTable extends Table {

	public BsImpTable() {
		super("bs_imp", "导入方案主表");
		super.setSystemCode("bs");
		
		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("imp_code", BsColumnDescDef.IMP_CODE, false));
		addColumn(new Column("imp_name", BsColumnDescDef.IMP_NAME, false));
		addColumn(new Column("imp_type", BsColumnDescDef.IMP_TYPE, false));
		// is_def defaults to "n" without the false third argument, while is_valid below has both a
		// default and that argument.
		addColumn(new Column("is_def", BsColumnDescDef.IS_DEF)).setDefValue("n");
		addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
		addColumn(new Column("remark", BsColumnDescDef.REMARK));
		
		addIndex(new Index("pk_bs_imp", IndexType.PRIMARY_KEY, new String[]{"imp_code", "org_code"}));
	}
}
