/*
 * Declares wms_bs_mtrl, one row per material per org, with a day count defaulting to zero, two
 * flag columns defaulting to "n", an optional lot-number class column and a remark.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

import java.math.BigDecimal;

/**
 * <p>物料仓库基础表</p>
 * 
 */
@DbMetaData
public class WmsBsMtrlTable extends Table {
	
	public WmsBsMtrlTable() {
		super("wms_bs_mtrl", "物料仓库基础表");
		setSystemCode("wms");
		addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
		// The default is BigDecimal.ZERO rather than the integer 0 used for status columns
		// elsewhere.
		addColumn(new Column("fl_day", WmsColumnDescDef.FL_DAY, false)).setDefValue(BigDecimal.ZERO);
		// Flags here and on the next line default to the string "n", not a boolean.
		addColumn(new Column("enable_oqc", WmsColumnDescDef.ENABLE_OQC, false)).setDefValue("n");
		addColumn(new Column("is_bonded", WmsColumnDescDef.IS_BONDED, false)).setDefValue("n");
		addColumn(new Column("lotno_tran_cls", WmsColumnDescDef.LOTNO_TRAN_CLS));
		addColumn(new Column("remark", WmsColumnDescDef.REMARK));
		
		// The key is mtrl_code, then org_code, so each material has at most one row per org.
		addIndex(new Index("pk_wms_bs_mtrl", IndexType.PRIMARY_KEY, new String[]{"mtrl_code", "org_code"}));
	}
}
