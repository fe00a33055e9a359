/*
 * Describes the wms_allot transfer header, with source and target store and org codes, status and
 * rule codes that have literal defaults, and by/date pairs for audit, unaudit and close. The table
 * is keyed by allot_code and org_code. It also has a unique index on to_org_code and allot_code
 * and three non-unique indexes.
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
public class WmsAllotTable extends Table {

	public WmsAllotTable() {
		super("wms_allot", "调拨单主表");
		
		setSystemCode("wms");
		
		addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("allot_code", WmsColumnDescDef.ALLOT_CODE, false));
		addColumn(new Column("src_store_code", WmsColumnDescDef.SRC_STORE_CODE, false));
		// to_org_code has the false argument, and uk_wms_allot pairs it with allot_code. Rows (O1,
		// X1, to O3) and (O2, X1, to O3) both pass the primary key but clash on that unique index.
		addColumn(new Column("to_org_code", WmsColumnDescDef.TO_ORG_CODE, false));
		addColumn(new Column("to_store_code", WmsColumnDescDef.TO_STORE_CODE, false));
		addColumn(new Column("pro_code", WmsColumnDescDef.PRO_CODE));
		// The integer codes default to 1, except fl_rule at 3 and rcv_type, rcv_stat and
		// allot_of_key at 0.
		addColumn(new Column("allot_type", WmsColumnDescDef.ALLOT_TYPE, false)).setDefValue(1);
		addColumn(new Column("fl_rule", WmsColumnDescDef.FL_RULE, false)).setDefValue(3);
		addColumn(new Column("allot_stat", WmsColumnDescDef.ALLOT_STAT, false)).setDefValue(1);
		// is_of_allot defaults to the string "n", like the is_rcv and is_wrqueue flags of
		// wms_allot_lpn, and sits beside allot_of_key (0) and allot_of_value (BigDecimal.ZERO).
		addColumn(new Column("is_of_allot", WmsColumnDescDef.IS_OF_ALLOT, false)).setDefValue("n");
		addColumn(new Column("allot_of_key", WmsColumnDescDef.ALLOT_OF_KEY, false)).setDefValue(0);
		addColumn(new Column("allot_of_value", WmsColumnDescDef.ALLOT_OF_VALUE, false)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("unlpn_mtrl_tran", WmsColumnDescDef.UNLPN_MTRL_TRAN, false)).setDefValue(1);
		addColumn(new Column("rcv_type", WmsColumnDescDef.RCV_TYPE, false)).setDefValue(0);
		addColumn(new Column("rcv_stat", WmsColumnDescDef.RCV_STAT, false)).setDefValue(0);
		// The receive and transfer dates, and the audit_by, unaudit_by and close_by columns with
		// their dates, all use the two-argument form with no default.
		addColumn(new Column("rcv_bdate", WmsColumnDescDef.RCV_BDATE));
		addColumn(new Column("rcv_edate", WmsColumnDescDef.RCV_EDATE));
		addColumn(new Column("allot_sdate", WmsColumnDescDef.ALLOT_SDATE));
		addColumn(new Column("allot_edate", WmsColumnDescDef.ALLOT_EDATE));
		addColumn(new Column("allot_audit_stat", WmsColumnDescDef.ALLOT_AUDIT_STAT, false)).setDefValue(1);
		addColumn(new Column("audit_by", WmsColumnDescDef.AUDIT_BY));
		addColumn(new Column("audit_date", WmsColumnDescDef.AUDIT_DATE));
		addColumn(new Column("unaudit_by", WmsColumnDescDef.UNAUDIT_BY));
		addColumn(new Column("unaudit_date", WmsColumnDescDef.UNAUDIT_DATE));
		addColumn(new Column("close_by", WmsColumnDescDef.CLOSE_BY));
		addColumn(new Column("close_date", WmsColumnDescDef.CLOSE_DATE));
		addColumn(new Column("allot_src_type", WmsColumnDescDef.ALLOT_SRC_TYPE, false)).setDefValue(1);
		addColumn(new Column("remark", WmsColumnDescDef.REMARK));

		// 设置主键
		addIndex(new Index("pk_wms_allot", IndexType.PRIMARY_KEY, new String[]{"allot_code", "org_code"}));

		// 设置索引
		addIndex(new Index("uk_wms_allot", IndexType.UNIQUE, new String[]{"to_org_code", "allot_code"}));
		// src_store_code and to_store_code each get their own non-unique index, since neither
		// appears in the primary or unique key.
		addIndex(new Index("ix_wms_allot_1", IndexType.NON_UNIQUE, new String[]{"src_store_code"}));
		addIndex(new Index("ix_wms_allot_2", IndexType.NON_UNIQUE, new String[]{"to_store_code"}));
		addIndex(new Index("ix_wms_allot_fixed", IndexType.NON_UNIQUE, new String[]{"updated_date"}));
	}
}
