/*
 * Declares the bs_gop table for system code bs, storing a code, name, level, validity flag and
 * remark for each organization.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

/**
 * 职等表
 */
@DbMetaData
public class BsGopTable extends Table {

	public BsGopTable() {
		super("bs_gop", "职等表");
		super.setSystemCode("bs");
		
		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("gop_code", BsColumnDescDef.GOP_CODE, false));
		addColumn(new Column("gop_name", BsColumnDescDef.GOP_NAME, false));
		// The default is BigDecimal.ZERO rather than an int literal, which is the only reason
		// java.math.BigDecimal is imported.
		addColumn(new Column("gop_level", BsColumnDescDef.GOP_LEVEL, false)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
		addColumn(new Column("remark", BsColumnDescDef.REMARK));
		
		// With (gop_code, org_code) as the key, one gop_code may repeat across organizations but
		// only once within each.
		addIndex(new Index("pk_bs_gop", IndexType.PRIMARY_KEY, new String[]{"gop_code", "org_code"}));

	}
}
