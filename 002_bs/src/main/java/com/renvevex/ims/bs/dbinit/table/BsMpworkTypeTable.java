/*
 * Declares the bs_mpwork_type table, whose primary key pairs mpwork_type_code with org_code, so a
 * type code is unique only within an org; bs_mpwork carries and indexes the same mpwork_type_code
 * column.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 前加工类型表
 *
 */
@DbMetaData
public class BsMpworkTypeTable extends Table {

	public BsMpworkTypeTable() {
		super("bs_mpwork_type", "前加工类型表");
		this.setSystemCode("bs");
		
		this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("mpwork_type_code", BsColumnDescDef.MPWORK_TYPE_CODE, false));
		this.addColumn(new Column("mpwork_type_name", BsColumnDescDef.MPWORK_TYPE_NAME, false));
		// New rows default to is_valid "y"; remark alone uses the two-argument constructor and
		// gets no default.
		this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
		
		this.addIndex(new Index("pk_bs_mpwork_type", IndexType.PRIMARY_KEY, new String[]{"mpwork_type_code", "org_code"}));
	}
}
