/*
 * Declares wms_disassy, the disassembly document header: one row per document code and org. It
 * names the store and product, with optional BOM version, lot, SKU and department. It also carries
 * audit and processing status columns, three quantity columns and by/date pairs for post, audit
 * and close. Indexes on store_code and prod_code serve lookups that the primary key cannot.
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
 * <p>产品拆卸单表</p>
 * 
 */
@DbMetaData
public class WmsDisassyTable extends Table {
	
	public WmsDisassyTable() {
		super("wms_disassy", "产品拆卸单表");
		setSystemCode("wms");
		addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("disassy_code", WmsColumnDescDef.DISASSY_CODE, false));
		addColumn(new Column("store_code", WmsColumnDescDef.STORE_CODE, false));
		addColumn(new Column("prod_code", WmsColumnDescDef.PROD_CODE, false));
		addColumn(new Column("bom_ver", WmsColumnDescDef.BOM_VER));
		addColumn(new Column("lotno", WmsColumnDescDef.LOTNO));
		addColumn(new Column("sku_code", WmsColumnDescDef.SKU_CODE));
		addColumn(new Column("dept_code", WmsColumnDescDef.DEPT_CODE));
		// Both status columns start at the integer 1 when no value is supplied.
		addColumn(new Column("disassy_audit_stat", WmsColumnDescDef.DISASSY_AUDIT_STAT, false)).setDefValue(1);
		addColumn(new Column("disassy_stat", WmsColumnDescDef.DISASSY_STAT, false)).setDefValue(1);
		// disassy_qty and uncmp_qty have no default set here, while cmp_qty below starts at
		// BigDecimal.ZERO.
		addColumn(new Column("disassy_qty", WmsColumnDescDef.DISASSY_QTY, false));
		addColumn(new Column("uncmp_qty", WmsColumnDescDef.UNCMP_QTY, false));
		addColumn(new Column("cmp_qty", WmsColumnDescDef.CMP_QTY, false)).setDefValue(BigDecimal.ZERO);
		// Each of the post, audit and close steps has a by/date column pair, none with a default.
		addColumn(new Column("post_by", WmsColumnDescDef.POST_BY));
		addColumn(new Column("post_date", WmsColumnDescDef.POST_DATE));
		addColumn(new Column("audit_by", WmsColumnDescDef.AUDIT_BY));
		addColumn(new Column("audit_date", WmsColumnDescDef.AUDIT_DATE));
		addColumn(new Column("close_by", WmsColumnDescDef.CLOSE_BY));
		addColumn(new Column("close_date", WmsColumnDescDef.CLOSE_DATE));
		addColumn(new Column("remark", WmsColumnDescDef.REMARK));
		
		// The key is disassy_code, then org_code, so a document code is unique within an org.
		addIndex(new Index("pk_wms_disassy", IndexType.PRIMARY_KEY, 
				new String[]{"disassy_code", "org_code"}));

		// Separate single-column indexes for store and product follow.
		addIndex(new Index("ix_wms_disassy_1", IndexType.NON_UNIQUE, 
				new String[]{"store_code"}));
		addIndex(new Index("ix_wms_disassy_2", IndexType.NON_UNIQUE, 
				new String[]{"prod_code"}));
	}
}
