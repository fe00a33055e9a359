/*
 * Sets up wms_analy_hd, keyed by analy_code and org_code, with columns for the analysing user,
 * status, two condition values, a date range and a store list.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

@DbMetaData
public class WmsAnalyHdTable extends Table {

	public WmsAnalyHdTable() {
		super("wms_analy_hd", "齐套分析主表");
		
		setSystemCode("wms");
		
		addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("analy_code", WmsColumnDescDef.ANALY_CODE, false));
		addColumn(new Column("analy_user", WmsColumnDescDef.ANALY_USER, false));
		// analy_stat defaults to the integer 2, while mtrlfull_cond and prefull_cond below have
		// the false argument but no default.
		addColumn(new Column("analy_stat", WmsColumnDescDef.ANALY_STAT, false)).setDefValue(2);
		addColumn(new Column("mtrlfull_cond", WmsColumnDescDef.MTRLFULL_COND, false));
		addColumn(new Column("prefull_cond", WmsColumnDescDef.PREFULL_COND, false));
		// three_flag, the two analysis dates and store_codestr use the two-argument form with no
		// default.
		addColumn(new Column("three_flag", WmsColumnDescDef.THREE_FLAG));
		addColumn(new Column("analy_bdate", WmsColumnDescDef.ANALY_BDATE));
		addColumn(new Column("analy_edate", WmsColumnDescDef.ANALY_EDATE));
		addColumn(new Column("store_codestr", WmsColumnDescDef.STORE_CODESTR));
		addColumn(new Column("remark", WmsColumnDescDef.REMARK));

		// 设置主键
		addIndex(new Index("pk_wms_analy_hd", IndexType.PRIMARY_KEY, new String[]{"analy_code", "org_code"}));
	}
}
