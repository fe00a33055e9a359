/*
 * Declares the bs_imp_dt table for system code bs, which holds numbered item/value lines for each
 * imp_code and org_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 导入方案明细表
 */
@DbMetaData
public class BsImpDtTable extends Table {

	public BsImpDtTable() {
		super("bs_imp_dt", "导入方案明细表");
		super.setSystemCode("bs");
		
		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("imp_code", BsColumnDescDef.IMP_CODE, false));
		addColumn(new Column("seq", BsColumnDescDef.SEQ, false));
		addColumn(new Column("imp_dt_item", BsColumnDescDef.IMP_DT_ITEM, false));
		addColumn(new Column("imp_dt_value", BsColumnDescDef.IMP_DT_VALUE));
		addColumn(new Column("remark", BsColumnDescDef.REMARK));
		
		// The key (imp_code, seq, org_code) makes seq unique only within one imp_code of one
		// organization; for example, seq 1 can occur once under each imp_code. It contains both
		// key columns of bs_imp.
		addIndex(new Index("pk_bs_imp_dt", IndexType.PRIMARY_KEY, new String[]{"imp_code", "seq", "org_code"}));
	}
}
