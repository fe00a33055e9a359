/*
 * Declares bs_mtool_md_nr, which holds one load_prod_qty value per mmd_code and org_code. The
 * constructor registers the columns in order and then adds the primary key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

@DbMetaData
public class BsMtoolMdNrTable extends Table {
	
	public BsMtoolMdNrTable(){
		super("bs_mtool_md_nr", "工装模治具属性表");
		setSystemCode("bs");
		
		
		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("mmd_code", BsColumnDescDef.MMD_CODE, false));
		// The default is set through a call chained on addColumn's result, using BigDecimal.ZERO
		// so the value has the same numeric type as the other zero defaults in these tables.
		addColumn(new Column("load_prod_qty", BsColumnDescDef.LOAD_PROD_QTY, false)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("remark", BsColumnDescDef.REMARK ));
		// The key matches the one on bs_mtool_md, so there is at most one row here for each model
		// and org_code.
		addIndex(new Index("pk_bs_mtool_md_nr",IndexType.PRIMARY_KEY, new String[]{"mmd_code","org_code" }));
	}

}
