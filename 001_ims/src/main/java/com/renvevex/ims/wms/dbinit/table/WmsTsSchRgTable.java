/*
 * Declares the wms_ts_sch_rg table for the dbinit framework. The constructor passes the table code
 * and its description to Table, tags it with system code wms, registers thirteen columns in order,
 * and then adds the indexes. Its key reuses tss_code and org_code from the key of wms_ts_sch and
 * adds seq, so one tss_code and org_code pair can own many rows here.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

@DbMetaData
public class WmsTsSchRgTable extends Table{

	public WmsTsSchRgTable() {//ORG_CODE TSS_CODE SEQ MTRL_CODE STORE_CODE STORESUB_CODE STORERACK_CODE STORELOC_CODE CUST_CODE SKU_CODE TSS_LP_VALUE REMARK MAX_TRX_DATE 
		super("wms_ts_sch_rg","盘点方案范围表");
		this.setSystemCode("wms");
		
		this.addColumn(new Column("org_code",WmsColumnDescDef.ORG_CODE,false));
		this.addColumn(new Column("tss_code",WmsColumnDescDef.TSS_CODE,false));
		this.addColumn(new Column("seq",WmsColumnDescDef.SEQ,false));
		this.addColumn(new Column("mtrl_code",WmsColumnDescDef.MTRL_CODE));
		this.addColumn(new Column("store_code",WmsColumnDescDef.STORE_CODE));
		this.addColumn(new Column("storesub_code",WmsColumnDescDef.STORESUB_CODE));
		this.addColumn(new Column("storerack_code",WmsColumnDescDef.STORERACK_CODE));
		this.addColumn(new Column("storeloc_code",WmsColumnDescDef.STORELOC_CODE));
		this.addColumn(new Column("cust_code",WmsColumnDescDef.CUST_CODE));
		this.addColumn(new Column("sku_code",WmsColumnDescDef.SKU_CODE));
		this.addColumn(new Column("tss_lp_value",WmsColumnDescDef.TSS_LP_VALUE));
		this.addColumn(new Column("remark",WmsColumnDescDef.REMARK));
		// setStore(false) is called on the value addColumn returns. So max_trx_date is registered
		// like the other columns but carries a store flag of false, while every other column here
		// leaves that flag alone.
		this.addColumn(new Column("max_trx_date",WmsColumnDescDef.MAX_TRX_DATE)).setStore(false);
		
		// The key columns run tss_code, seq, org_code, not the order they were added in, and each
		// of the three is built with false as the third Column argument.
		this.addIndex(new Index("pk_wms_ts_sch_rg",IndexType.PRIMARY_KEY,new String[] {"tss_code","seq","org_code"}));
		// Each of the seven non-unique indexes covers a single column, and sku_code is the only
		// code column with no index of its own.
		this.addIndex(new Index("ix_wms_ts_sch_rg_1",IndexType.NON_UNIQUE,new String[] {"mtrl_code"}));
		this.addIndex(new Index("ix_wms_ts_sch_rg_2",IndexType.NON_UNIQUE,new String[] {"store_code"}));
		this.addIndex(new Index("ix_wms_ts_sch_rg_3",IndexType.NON_UNIQUE,new String[] {"storesub_code"}));
		this.addIndex(new Index("ix_wms_ts_sch_rg_4",IndexType.NON_UNIQUE,new String[] {"storerack_code"}));
		this.addIndex(new Index("ix_wms_ts_sch_rg_5",IndexType.NON_UNIQUE,new String[] {"storeloc_code"}));
		this.addIndex(new Index("ix_wms_ts_sch_rg_6",IndexType.NON_UNIQUE,new String[] {"cust_code"}));
		this.addIndex(new Index("ix_wms_ts_sch_rg_7",IndexType.NON_UNIQUE,new String[] {"tss_lp_value"}));
		
	}

}
