/*
 * Declares the wms table wms_aux_lpn with twenty-one columns, a four-column primary key and three
 * non-unique indexes, all registered on the Table base through addColumn and addIndex.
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
 * 申请单LPN表
 */
@DbMetaData
public class WmsAuxLpnTable extends Table {

	public WmsAuxLpnTable() {
		super("wms_aux_lpn", "申请单LPN表");
		setSystemCode("wms");

		addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("wms_aux_code", WmsColumnDescDef.WMS_AUX_CODE, false));
		addColumn(new Column("seq", WmsColumnDescDef.SEQ, false));
		addColumn(new Column("lpn_id", WmsColumnDescDef.LPN_ID, false));
		addColumn(new Column("lpn", WmsColumnDescDef.LPN));
		addColumn(new Column("store_code", WmsColumnDescDef.STORE_CODE));
		addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
		addColumn(new Column("lotno", WmsColumnDescDef.LOTNO));
		addColumn(new Column("sku_code", WmsColumnDescDef.SKU_CODE));
		addColumn(new Column("mn_inc", WmsColumnDescDef.MN_INC, false));
		// Both chk flag columns default to the string n, and both quantity columns default to
		// BigDecimal.ZERO.
		addColumn(new Column("is_online_chk", WmsColumnDescDef.IS_ONLINE_CHK, false)).setDefValue("n");
		addColumn(new Column("online_chk_qty", WmsColumnDescDef.ONLINE_CHK_QTY, false)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("ng_item_code", WmsColumnDescDef.NG_ITEM_CODE));
		addColumn(new Column("online_chk_by", WmsColumnDescDef.ONLINE_CHK_BY));
		addColumn(new Column("online_chk_date", WmsColumnDescDef.ONLINE_CHK_DATE));
		addColumn(new Column("in_stock_chk", WmsColumnDescDef.IN_STOCK_CHK, false)).setDefValue("n");
		addColumn(new Column("lpn_qty", WmsColumnDescDef.LPN_QTY, false)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("in_stock_by", WmsColumnDescDef.IN_STOCK_BY));
		addColumn(new Column("in_stock_date", WmsColumnDescDef.IN_STOCK_DATE));
		addColumn(new Column("ext_lpn", WmsColumnDescDef.EXT_LPN));
		addColumn(new Column("remark", WmsColumnDescDef.REMARK));
		
		// The key adds lpn_id to wms_aux_code and seq, so one wms_aux_code and seq can hold
		// several rows, one per lpn_id, within an org_code.
		addIndex(new Index("pk_wms_aux_lpn", IndexType.PRIMARY_KEY, new String[] { "wms_aux_code", "seq", "lpn_id", "org_code" }));
		// lpn_id is third in the key, so this separate index serves lookups by lpn_id alone; the
		// next two indexes do the same for mtrl_code and mn_inc, which are not in the key.
		addIndex(new Index("ix_wms_aux_lpn_1", IndexType.NON_UNIQUE, new String[] { "lpn_id" }));
		addIndex(new Index("ix_wms_aux_lpn_2", IndexType.NON_UNIQUE, new String[] { "mtrl_code" }));
		addIndex(new Index("ix_wms_aux_lpn_3", IndexType.NON_UNIQUE, new String[] { "mn_inc" }));
	}
}
