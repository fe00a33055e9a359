/*
 * Declares the wms_ts_sch table. The constructor names it for Table, sets system code wms, adds
 * fourteen columns and ends with a two-column primary key. Several columns are given default
 * values through setDefValue on the value addColumn returns.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

import java.math.BigDecimal;

@DbMetaData
public class WmsTsSchTable extends Table{

	public WmsTsSchTable() {//ORG_CODE TSS_CODE TSS_NAME TSS_TYPE TSS_BDATE TSS_EDATE TSS_CY_VALUE TSS_LP_OPT DIV_STORE OB_RUTE LP_TYPE IS_CREATE_TS IS_VALID REMARK 
		super("wms_ts_sch","盘点方案主表");
		this.setSystemCode("wms");
		
		this.addColumn(new Column("org_code",WmsColumnDescDef.ORG_CODE,false));
		this.addColumn(new Column("tss_code",WmsColumnDescDef.TSS_CODE,false));
		this.addColumn(new Column("tss_name",WmsColumnDescDef.TSS_NAME,false));
		this.addColumn(new Column("tss_type",WmsColumnDescDef.TSS_TYPE,false));
		this.addColumn(new Column("tss_bdate",WmsColumnDescDef.TSS_BDATE));
		this.addColumn(new Column("tss_edate",WmsColumnDescDef.TSS_EDATE));
		// The defaults differ in type from column to column: BigDecimal.ZERO here, the integer 1
		// for tss_lp_opt, div_store and lp_type, and the strings n and y for is_create_ts and
		// is_valid.
		this.addColumn(new Column("tss_cy_value",WmsColumnDescDef.TSS_CY_VALUE,false)).setDefValue(BigDecimal.ZERO);
		// tss_lp_opt has a default but, unlike div_store and lp_type, is added without false as
		// the third argument.
		this.addColumn(new Column("tss_lp_opt",WmsColumnDescDef.TSS_LP_OPT)).setDefValue(1);
		this.addColumn(new Column("div_store",WmsColumnDescDef.DIV_STORE,false)).setDefValue(1);
		this.addColumn(new Column("ob_rute",WmsColumnDescDef.OB_RUTE));
		this.addColumn(new Column("lp_type",WmsColumnDescDef.LP_TYPE,false)).setDefValue(1);
		this.addColumn(new Column("is_create_ts",WmsColumnDescDef.IS_CREATE_TS,false)).setDefValue("n");
		this.addColumn(new Column("is_valid",WmsColumnDescDef.IS_VALID,false)).setDefValue("y");
		this.addColumn(new Column("remark",WmsColumnDescDef.REMARK));
		
		// Only the primary key is indexed here. tss_code leads it, so lookups by code alone can
		// use it, while filters on tss_type, the dates or is_valid have no index.
		this.addIndex(new Index("pk_wms_ts_sch",IndexType.PRIMARY_KEY,new String[] {"tss_code","org_code"}));
		
	}

}
