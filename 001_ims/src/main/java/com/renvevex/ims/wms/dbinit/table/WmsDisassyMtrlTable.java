/*
 * Declares wms_disassy_mtrl, the material lines of a disassembly document. It holds store,
 * optional lot and SKU, dosage, qty, pack_qty and a need_qc flag defaulting to "n", plus a
 * store_code index.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

/**
 * <p>产品拆卸物料明细表</p>
 * 
 */
@DbMetaData
public class WmsDisassyMtrlTable extends Table {
	
	public WmsDisassyMtrlTable() {
		super("wms_disassy_mtrl", "产品拆卸物料明细表");
		setSystemCode("wms");
		addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("disassy_code", WmsColumnDescDef.DISASSY_CODE, false));
		addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
		addColumn(new Column("store_code", WmsColumnDescDef.STORE_CODE, false));
		addColumn(new Column("lotno", WmsColumnDescDef.LOTNO));
		addColumn(new Column("sku_code", WmsColumnDescDef.SKU_CODE));
		// dosage, qty and pack_qty are created with no default, unlike need_qc on the line after
		// them.
		addColumn(new Column("dosage", WmsColumnDescDef.DOSAGE, false));
		addColumn(new Column("qty", WmsColumnDescDef.QTY, false));
		addColumn(new Column("pack_qty", WmsColumnDescDef.PACK_QTY, false));
		addColumn(new Column("need_qc", WmsColumnDescDef.NEED_QC)).setDefValue("n");
		addColumn(new Column("remark", WmsColumnDescDef.REMARK));
		
		// The key is disassy_code, mtrl_code and org_code, so a material can appear only once per
		// document and org; two lots of one material cannot be separate rows here.
		addIndex(new Index("pk_wms_disassy_mtrl", IndexType.PRIMARY_KEY, 
				new String[]{"disassy_code", "mtrl_code", "org_code"}));

		// This index serves lookups by store, which the primary key does not cover.
		addIndex(new Index("ix_wms_disassy_mtrl_1", IndexType.NON_UNIQUE, 
				new String[]{"store_code"}));
	}
}
