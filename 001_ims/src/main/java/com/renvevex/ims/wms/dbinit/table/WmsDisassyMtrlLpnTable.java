/*
 * Declares wms_disassy_mtrl_lpn, LPN rows for a material on a disassembly document. Each row has
 * its own id and links to the document, LPN and material through disassy_code, lpn_id and
 * mtrl_code. It adds QC, print, quality and quantity columns, most with defaults, and three
 * single-column lookup indexes besides the key.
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
 * <p>产品拆卸物料LPN明细表</p>
 * 
 */
@DbMetaData
public class WmsDisassyMtrlLpnTable extends Table {
	
	public WmsDisassyMtrlLpnTable() {
		super("wms_disassy_mtrl_lpn", "产品拆卸物料LPN明细表");
		setSystemCode("wms");
		addColumn(new Column("disassy_mtrl_lpn_id", WmsColumnDescDef.DISASSY_MTRL_LPN_ID, false));
		addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("disassy_code", WmsColumnDescDef.DISASSY_CODE, false));
		addColumn(new Column("lpn_id", WmsColumnDescDef.LPN_ID, false));
		addColumn(new Column("lpn", WmsColumnDescDef.LPN));
		addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
		addColumn(new Column("qty", WmsColumnDescDef.QTY, false));
		
		// send_qc_stat and print_stat start at the integer 1, while is_sure, two lines below, gets
		// no default.
		addColumn(new Column("send_qc_stat", WmsColumnDescDef.SEND_QC_STAT, false)).setDefValue(1);
		addColumn(new Column("print_stat", WmsColumnDescDef.PRINT_STAT, false)).setDefValue(1);
		addColumn(new Column("is_sure", WmsColumnDescDef.IS_SURE, false));
		addColumn(new Column("print_by", WmsColumnDescDef.PRINT_BY));
		addColumn(new Column("print_date", WmsColumnDescDef.PRINT_DATE));
		// print_cn defaults to BigDecimal.ZERO, the same default type as the quantity columns
		// further down.
		addColumn(new Column("print_cn", WmsColumnDescDef.PRINT_CN, false)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("cl_code", WmsColumnDescDef.CL_CODE));
		// From here on the columns use the two-argument constructor but still receive defaults:
		// qlty_stat starts at 1, and stock_qty and scrap_qty start at zero.
		addColumn(new Column("qlty_stat", WmsColumnDescDef.QLTY_STAT)).setDefValue(1);
		addColumn(new Column("stock_qty", WmsColumnDescDef.STOCK_QTY)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("scrap_qty", WmsColumnDescDef.SCRAP_QTY)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("remark", WmsColumnDescDef.REMARK));
		
		// The key is the row id alone, so disassy_code, lpn_id and mtrl_code can repeat, and one
		// LPN may appear in several rows.
		addIndex(new Index("pk_wms_disassy_mtrl_lpn", IndexType.PRIMARY_KEY, 
				new String[]{"disassy_mtrl_lpn_id"}));
		
		// Three separate indexes follow, for lookups by material, by disassembly document and by
		// LPN id.
		addIndex(new Index("ix_wms_disassy_mtrl_lpn_1", IndexType.NON_UNIQUE, 
				new String[]{"mtrl_code"}));
		addIndex(new Index("ix_wms_disassy_mtrl_lpn_2", IndexType.NON_UNIQUE, 
				new String[]{"disassy_code"}));
		addIndex(new Index("ix_wms_disassy_mtrl_lpn_3", IndexType.NON_UNIQUE, 
				new String[]{"lpn_id"}));
	}
}
