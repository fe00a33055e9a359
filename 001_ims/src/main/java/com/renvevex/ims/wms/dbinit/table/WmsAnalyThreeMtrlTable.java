/*
 * Defines the wms table wms_analy_three_mtrl and its four-column primary key, passing the name and
 * description to Table and tagging the system code wms.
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
 * 齐套分析第三方系统库存表
 */
@DbMetaData
public class WmsAnalyThreeMtrlTable extends Table {

	public WmsAnalyThreeMtrlTable() {
		super("wms_analy_three_mtrl", "齐套分析第三方系统库存表");
		setSystemCode("wms");
		
		addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("analy_code", WmsColumnDescDef.ANALY_CODE, false));
		addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
		addColumn(new Column("store_code", WmsColumnDescDef.STORE_CODE, false));
		addColumn(new Column("three_id", WmsColumnDescDef.THREE_ID, false));
		// three_qty defaults to BigDecimal.ZERO.
		addColumn(new Column("three_qty", WmsColumnDescDef.THREE_QTY, false)).setDefValue(BigDecimal.ZERO);
		
		addColumn(new Column("remark", WmsColumnDescDef.REMARK));
		
		// store_code is part of the key, so one material can have a row for each store under the
		// same analy_code and org_code, while three_id stays outside the key.
		addIndex(new Index("pk_wms_analy_three_mtrl", IndexType.PRIMARY_KEY, new String[] { "analy_code","mtrl_code", "store_code", "org_code" }));
	}
}
