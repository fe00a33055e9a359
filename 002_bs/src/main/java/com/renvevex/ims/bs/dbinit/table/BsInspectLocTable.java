/*
 * Declares the bs_inspect_loc table for system code bs, storing a code, name, validity flag and
 * remark for each organization.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 待检位置表
 */
@DbMetaData
public class BsInspectLocTable extends Table {

	public BsInspectLocTable() {
		super("bs_inspect_loc", "待检位置表");
		super.setSystemCode("bs");
		
		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("inspect_loc_code", BsColumnDescDef.INSPECT_LOC_CODE, false));
		addColumn(new Column("inspect_loc_name", BsColumnDescDef.INSPECT_LOC_NAME, false));
		addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
		addColumn(new Column("remark", BsColumnDescDef.REMARK));
		
		// The key (inspect_loc_code, org_code) lets the same location code exist once in each
		// organization.
		addIndex(new Index("pk_bs_inspect_loc", IndexType.PRIMARY_KEY, new String[]{"inspect_loc_code", "org_code"}));

	}
}
