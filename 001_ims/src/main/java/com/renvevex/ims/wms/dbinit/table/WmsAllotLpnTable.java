/*
 * Stores LPN rows for a transfer in wms_allot_lpn, keyed by allot_code, seq, lpn_id and org_code,
 * which is the wms_allot_mtrl key extended with lpn_id. Three non-unique indexes serve lookups by
 * lpn_id, lpn and mtrl_code, none of which leads the primary key.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

@DbMetaData
public class WmsAllotLpnTable extends Table {

	public WmsAllotLpnTable() {
		super("wms_allot_lpn", "调拨单LPN明细");
		
		setSystemCode("wms");
		
		addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("allot_code", WmsColumnDescDef.ALLOT_CODE, false));
		addColumn(new Column("seq", WmsColumnDescDef.SEQ, false));
		// lpn_id has the false argument and sits in the key, while lpn on the next line does
		// neither. So (X1, 1, L1, O1) and (X1, 1, L2, O1) can share allot_code X1 and seq 1.
		addColumn(new Column("lpn_id", WmsColumnDescDef.LPN_ID, false));
		addColumn(new Column("lpn", WmsColumnDescDef.LPN));
		addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
		addColumn(new Column("lpn_qty", WmsColumnDescDef.LPN_QTY, false));
		addColumn(new Column("lotno", WmsColumnDescDef.LOTNO));
		addColumn(new Column("sku_code", WmsColumnDescDef.SKU_CODE));
		addColumn(new Column("storeloc_code", WmsColumnDescDef.STORELOC_CODE));
		// is_rcv and is_wrqueue both default to the string "n"; rcv_by and rcv_date between them
		// get no default.
		addColumn(new Column("is_rcv", WmsColumnDescDef.IS_RCV, false)).setDefValue("n");
		addColumn(new Column("rcv_by", WmsColumnDescDef.RCV_BY));
		addColumn(new Column("rcv_date", WmsColumnDescDef.RCV_DATE));
		addColumn(new Column("is_wrqueue", WmsColumnDescDef.IS_WRQUEUE, false)).setDefValue("n");
		addColumn(new Column("remark", WmsColumnDescDef.REMARK));

		// 设置主键
		addIndex(new Index("pk_wms_allot_lpn", IndexType.PRIMARY_KEY, new String[]{"allot_code", "seq", "lpn_id", "org_code"}));

		// 设置索引
		addIndex(new Index("ix_wms_allot_lpn_1", IndexType.NON_UNIQUE, new String[]{"lpn_id"}));
		addIndex(new Index("ix_wms_allot_lpn_2", IndexType.NON_UNIQUE, new String[]{"lpn"}));
		addIndex(new Index("ix_wms_allot_lpn_3", IndexType.NON_UNIQUE, new String[]{"mtrl_code"}));
	}
}
