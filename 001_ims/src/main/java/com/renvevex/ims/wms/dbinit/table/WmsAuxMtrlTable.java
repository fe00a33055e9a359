/*
 * Declares the wms table wms_aux_mtrl: the key columns, the material code, three quantity columns
 * and a remark, then a primary key and one non-unique index.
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
 * 申请单物料表
 */
@DbMetaData
public class WmsAuxMtrlTable extends Table {

	public WmsAuxMtrlTable() {
		super("wms_aux_mtrl", "申请单物料表");
		setSystemCode("wms");

		addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("wms_aux_code", WmsColumnDescDef.WMS_AUX_CODE, false));
		addColumn(new Column("seq", WmsColumnDescDef.SEQ, false));
		addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
		// All three audit quantities default to BigDecimal.ZERO.
		addColumn(new Column("audit_qty", WmsColumnDescDef.AUDIT_QTY, false)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("audit_uncmp_qty", WmsColumnDescDef.AUDIT_UNCMP_QTY, false)).setDefValue(BigDecimal.ZERO);
		addColumn(new Column("audit_cmp_qty", WmsColumnDescDef.AUDIT_CMP_QTY, false)).setDefValue(BigDecimal.ZERO);
		
		addColumn(new Column("remark", WmsColumnDescDef.REMARK));
		
		// Rows are keyed by wms_aux_code, seq and org_code, so mtrl_code may repeat across seq
		// values; ix_wms_aux_mtrl_1 below indexes mtrl_code for lookups the key's leading columns
		// cannot serve.
		addIndex(new Index("pk_wms_aux_mtrl", IndexType.PRIMARY_KEY, new String[] { "wms_aux_code", "seq", "org_code" }));
		addIndex(new Index("ix_wms_aux_mtrl_1", IndexType.NON_UNIQUE, new String[] { "mtrl_code" }));
	}
}
