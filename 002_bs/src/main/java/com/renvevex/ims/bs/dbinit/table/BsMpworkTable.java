/*
 * Declares the bs_mpwork table, keyed by mpwork_code together with org_code, with a non-unique
 * index on mpwork_type_code. That indexed column is also the first column of bs_mpwork_type's
 * primary key, so rows here can be matched against that table.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 前加工标准表
 *
 */
@DbMetaData
public class BsMpworkTable extends Table {

	public BsMpworkTable() {
		super("bs_mpwork", "前加工标准表");
		this.setSystemCode("bs");
		
		this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("mpwork_code", BsColumnDescDef.MPWORK_CODE, false));
		this.addColumn(new Column("mpwork_name", BsColumnDescDef.MPWORK_NAME, false));
		this.addColumn(new Column("mpwork_type_code", BsColumnDescDef.MPWORK_TYPE_CODE, false));
		this.addColumn(new Column("mpwork_desc", BsColumnDescDef.MPWORK_DESC, false));
		// is_reverse defaults to "n" and is_valid to "y"; remark is the only column in this table
		// built with the two-argument constructor.
		this.addColumn(new Column("is_reverse", BsColumnDescDef.IS_REVERSE, false)).setDefValue("n");
		this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
		
		// The same mpwork_code may repeat across different org_code values but only once within
		// one org.
		this.addIndex(new Index("pk_bs_mpwork", IndexType.PRIMARY_KEY, new String[]{"mpwork_code", "org_code"}));
		this.addIndex(new Index("ix_bs_mpwork_1", IndexType.NON_UNIQUE, new String[]{"mpwork_type_code"}));
	}
}
