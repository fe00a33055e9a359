/*
 * Declares wms_disassy_prod_lpn, product LPN rows on a disassembly document. Each row carries its
 * own id, a required-style qty column and an is_created_mtrl flag defaulting to "n", with indexes
 * on lpn_id and disassy_code.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

/**
 * <p>产品拆卸产品LPN明细表</p>
 * 
 */
@DbMetaData
public class WmsDisassyProdLpnTable extends Table {
	
	public WmsDisassyProdLpnTable() {
		super("wms_disassy_prod_lpn", "产品拆卸产品LPN明细表");
		setSystemCode("wms");
		addColumn(new Column("disassy_prod_lpn_id", WmsColumnDescDef.DISASSY_PROD_LPN_ID, false));
		addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("disassy_code", WmsColumnDescDef.DISASSY_CODE, false));
		addColumn(new Column("lpn_id", WmsColumnDescDef.LPN_ID, false));
		addColumn(new Column("lpn", WmsColumnDescDef.LPN));
		addColumn(new Column("qty", WmsColumnDescDef.QTY, false));
		addColumn(new Column("is_created_mtrl", WmsColumnDescDef.IS_CREATED_MTRL, false)).setDefValue("n");
		addColumn(new Column("remark", WmsColumnDescDef.REMARK));
		
		// The key is the row id alone, so one lpn_id may appear on several documents, or several
		// times on one.
		addIndex(new Index("pk_wms_disassy_prod_lpn", IndexType.PRIMARY_KEY, 
				new String[]{"disassy_prod_lpn_id"}));
		
		// These two non-unique indexes serve lookups by LPN and by document, since neither column
		// is in the key.
		addIndex(new Index("ix_wms_disassy_prod_lpn_1", IndexType.NON_UNIQUE, 
				new String[]{"lpn_id"}));
		addIndex(new Index("ix_wms_disassy_prod_lpn_2", IndexType.NON_UNIQUE, 
				new String[]{"disassy_code"}));
	}
}
