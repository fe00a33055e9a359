/*
 * Declares wms_erp_doc_type, one row per ERP document type code and org. Each row holds a name, a
 * pmn_io_type defaulting to the integer 1, an is_valid flag defaulting to "y" and a remark.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

/**
 * <p>ERP单据类型表</p>
 * 
 */
@DbMetaData
public class WmsErpDocTypeTable extends Table {
	
	public WmsErpDocTypeTable() {
		super("wms_erp_doc_type", "ERP单据类型表");
		setSystemCode("wms");
		addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("erp_doc_type_code", WmsColumnDescDef.ERP_DOC_TYPE_CODE, false));
		addColumn(new Column("erp_doc_type_name", WmsColumnDescDef.ERP_DOC_TYPE_NAME, false));
		addColumn(new Column("pmn_io_type", WmsColumnDescDef.PMN_IO_TYPE, false)).setDefValue(1);
		addColumn(new Column("is_valid", WmsColumnDescDef.IS_VALID, false)).setDefValue("y");
		addColumn(new Column("remark", WmsColumnDescDef.REMARK));
		
		// erp_doc_type_code leads the key and org_code follows, so one type code may exist once in
		// each org.
		addIndex(new Index("pk_wms_erp_doc_type", IndexType.PRIMARY_KEY, 
				new String[]{"erp_doc_type_code", "org_code"}));
	}
}
