/*
 * Declares the schema of a wms table: the constructor passes the table name and a description to
 * Table, tags the system code wms, adds six columns and then a composite primary key.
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
 * 齐套分析库存物料表
 */
@DbMetaData
public class WmsAnalyMtrlStockTable extends Table {

	public WmsAnalyMtrlStockTable() {
		super("wms_analy_mtrl_stock", "齐套分析在库物料表");
		setSystemCode("wms");

		addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("analy_code", WmsColumnDescDef.ANALY_CODE, false));
		addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
		// Both quantity columns get a default of BigDecimal.ZERO through the Column that addColumn
		// returns.
		addColumn(new Column("sb_m_qty", WmsColumnDescDef.SB_M_QTY, false)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("se_m_qty", WmsColumnDescDef.SE_M_QTY, false)).setDefValue(BigDecimal.ZERO);
		
		addColumn(new Column("remark", WmsColumnDescDef.REMARK));
		
		// One row per analy_code, mtrl_code and org_code; a second row with the same three values
		// breaks the key.
		addIndex(new Index("pk_wms_analy_mtrl_stock", IndexType.PRIMARY_KEY, new String[] { "analy_code","mtrl_code", "org_code" }));
	}
}
