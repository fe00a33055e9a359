/*
 * Declares the wms table wms_analy_remove_mtrl: the org, analysis and material codes built with
 * false, an optional remove_id and remark, and a primary key over the three codes.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

/**
 * 齐套分析不参与物料表
 */
@DbMetaData
public class WmsAnalyRemoveMtrlTable extends Table {

	public WmsAnalyRemoveMtrlTable() {
		super("wms_analy_remove_mtrl", "齐套分析不参与物料表");
		setSystemCode("wms");

		addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("analy_code", WmsColumnDescDef.ANALY_CODE, false));
		addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
		// remove_id is built without the false argument, unlike the three key columns above.
		addColumn(new Column("remove_id", WmsColumnDescDef.REMOVE_ID));
		
		addColumn(new Column("remark", WmsColumnDescDef.REMARK));
		
		// Each material is listed at most once per analy_code and org_code.
		addIndex(new Index("pk_wms_analy_remove_mtrl", IndexType.PRIMARY_KEY, new String[] { "analy_code","mtrl_code", "org_code" }));
	}
}
