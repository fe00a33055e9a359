/*
 * Declares the wms table wms_analy_mtrl_way_dt: the name and description go to the Table
 * constructor, then eight data columns, a remark column and a primary key are registered in order.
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
 * 齐套分析在途物料明细表
 */
@DbMetaData
public class WmsAnalyMtrlWayDtTable extends Table {

	public WmsAnalyMtrlWayDtTable() {
		super("wms_analy_mtrl_way_dt", "齐套分析在途物料明细表");
		setSystemCode("wms");

		addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("analy_code", WmsColumnDescDef.ANALY_CODE, false));
		addColumn(new Column("seq", WmsColumnDescDef.SEQ, false));
		addColumn(new Column("way_id", WmsColumnDescDef.WAY_ID, false));
		addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
		addColumn(new Column("pdh_date", WmsColumnDescDef.PDH_DATE, false));
		// Both quantity columns default to BigDecimal.ZERO.
		addColumn(new Column("wb_m_qty", WmsColumnDescDef.WB_M_QTY, false)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("we_m_qty", WmsColumnDescDef.WE_M_QTY, false)).setDefValue(BigDecimal.ZERO);
		
		addColumn(new Column("remark", WmsColumnDescDef.REMARK));
		
		// mtrl_code and way_id are outside the key, so one analy_code and org_code can list the
		// same material many times, told apart only by seq.
		addIndex(new Index("pk_wms_analy_mtrl_way_dt", IndexType.PRIMARY_KEY, new String[] { "analy_code","seq", "org_code" }));
	}
}
