/*
 * Registers the wms table wms_analy_pmn with its columns and primary key; column descriptions come
 * from WmsColumnDescDef except for mtrlfull_stat, which uses BsColumnDescDef.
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
 * 齐套分析生产出库单范围表
 */
@DbMetaData
public class WmsAnalyPmnTable extends Table {

	public WmsAnalyPmnTable() {
		super("wms_analy_pmn", "齐套分析生产出库单范围表");
		setSystemCode("wms");

		addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("analy_code", WmsColumnDescDef.ANALY_CODE, false));
		addColumn(new Column("pmn_code", WmsColumnDescDef.PMN_CODE, false));
		// This status column defaults to the integer 0, while mtrlfull_bqty further down defaults
		// to BigDecimal.ZERO.
		addColumn(new Column("pmn_audit_stat", WmsColumnDescDef.PMN_AUDIT_STAT, false)).setDefValue(0);
		addColumn(new Column("pmn_mp_stat", WmsColumnDescDef.PMN_MP_STAT, false));
		addColumn(new Column("audit_date", WmsColumnDescDef.AUDIT_DATE));
		addColumn(new Column("mtrlfull_stat", BsColumnDescDef.MTRLFULL_STAT, false));
		addColumn(new Column("analy_seq", WmsColumnDescDef.ANALY_SEQ, false));
		// Unlike the key and status columns, mtrlfull_bqty is built without the false argument,
		// yet it still gets a zero default.
		addColumn(new Column("mtrlfull_bqty", WmsColumnDescDef.MTRLFULL_BQTY)).setDefValue(BigDecimal.ZERO);
		
		addColumn(new Column("remark", WmsColumnDescDef.REMARK));
		
		// Keyed on analy_code, pmn_code and org_code, so each pmn_code appears at most once per
		// analysis code and org code.
		addIndex(new Index("pk_wms_analy_pmn", IndexType.PRIMARY_KEY, new String[] { "analy_code","pmn_code", "org_code" }));
	}
}
