/*
 * Declares the wms table wms_analy_wplan: after the Table constructor gets the name and
 * description, columns are added in the order given, and a three-column primary key closes the
 * definition.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

import java.math.BigDecimal;

/**
 * 齐套分析主计划范围表
 */
@DbMetaData
public class WmsAnalyWplanTable extends Table {

	public WmsAnalyWplanTable() {
		super("wms_analy_wplan", "齐套分析主计划范围表");
		setSystemCode("wms");

		addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("analy_code", WmsColumnDescDef.ANALY_CODE, false));
		addColumn(new Column("wplan_code", WmsColumnDescDef.WPLAN_CODE, false));
		// phase_code, prod_code and p_qty carry the false argument, though none of them is in the
		// key.
		addColumn(new Column("phase_code", WmsColumnDescDef.PHASE_CODE, false));
		addColumn(new Column("prod_code", WmsColumnDescDef.PROD_CODE, false));
		addColumn(new Column("p_qty", WmsColumnDescDef.P_QTY, false));
		// The lock-stock columns, the plan date columns and delivery_date are built without the
		// false argument.
		addColumn(new Column("is_lockstock", WmsColumnDescDef.IS_LOCKSTOCK));
		addColumn(new Column("lockstock_date", WmsColumnDescDef.LOCKSTOCK_DATE));
		addColumn(new Column("lockstock_user", WmsColumnDescDef.LOCKSTOCK_USER));
		addColumn(new Column("pbdate", WmsColumnDescDef.PBDATE));
		addColumn(new Column("pedate", WmsColumnDescDef.PEDATE));
		addColumn(new Column("delivery_date", WmsColumnDescDef.DELIVERY_DATE));
		// mtrlfull_stat takes its description from BsColumnDescDef rather than WmsColumnDescDef;
		// mtrlfull_bqty below defaults to BigDecimal.ZERO.
		addColumn(new Column("mtrlfull_stat", BsColumnDescDef.MTRLFULL_STAT, false));
		addColumn(new Column("analy_seq", WmsColumnDescDef.ANALY_SEQ, false));
		addColumn(new Column("mtrlfull_bqty", WmsColumnDescDef.MTRLFULL_BQTY)).setDefValue(BigDecimal.ZERO);
		
		addColumn(new Column("remark", WmsColumnDescDef.REMARK));
		
		// One row per wplan_code within an analy_code and org_code.
		addIndex(new Index("pk_wms_analy_wplan", IndexType.PRIMARY_KEY, new String[] { "analy_code","wplan_code", "org_code" }));
	}
}
