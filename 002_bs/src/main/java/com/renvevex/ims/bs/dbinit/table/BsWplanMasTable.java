/*
 * Declares bs_wplan_mas for the "bs" system: an optional pro_code for each wplan_code and org_code
 * pair.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * DESC: 主计划机加属性表<br/>
 */
@DbMetaData
public class BsWplanMasTable extends Table {
	public BsWplanMasTable() {
		super("bs_wplan_mas", "主计划机加属性表");
		setSystemCode("bs");

		this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("wplan_code", BsColumnDescDef.WPLAN_CODE, false));
		this.addColumn(new Column("pro_code", BsColumnDescDef.PRO_CODE));

		// The key matches bs_wplan's, so each row here lines up with at most one plan row.
		this.addIndex(new Index("pk_bs_wplan_mas", IndexType.PRIMARY_KEY, new String[]{"wplan_code", "org_code"}));

	}
}
