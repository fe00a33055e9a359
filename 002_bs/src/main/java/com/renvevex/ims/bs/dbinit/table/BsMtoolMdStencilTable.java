/*
 * Declares bs_mtool_md_stencil, which holds stencil tension and angle limits per mmd_code and
 * org_code. The constructor registers the key columns, five measurement columns that each default
 * to BigDecimal.ZERO, and remark, and then adds the primary key.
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
public class BsMtoolMdStencilTable extends Table {
	
	public BsMtoolMdStencilTable(){
		super("bs_mtool_md_stencil", "工装钢网属性表");
		setSystemCode("bs");
		
		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("mmd_code", BsColumnDescDef.MMD_CODE, false));
		
		// The four limits all pass false and default to zero. A row inserted without them gets 0
		// rather than an empty value, as long as the default is applied.
		addColumn(new Column("std_min_tension",BsColumnDescDef.STD_MIN_TENSION, false)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("std_max_tension",BsColumnDescDef.STD_MAX_TENSION, false)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("std_angle_max", BsColumnDescDef.STD_ANGLE_MAX, false)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("std_all_diff", BsColumnDescDef.STD_ALL_DIFF, false)).setDefValue(BigDecimal.ZERO);
		// mdc_on_time uses the two-argument form yet still gets a zero default, unlike remark,
		// which has none.
		addColumn(new Column("mdc_on_time", BsColumnDescDef.MDC_ON_TIME)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("remark", BsColumnDescDef.REMARK));
		addIndex(new Index("pk_bs_mtool_md_stencil",IndexType.PRIMARY_KEY, new String[]{"mmd_code","org_code" }));
	}
}
