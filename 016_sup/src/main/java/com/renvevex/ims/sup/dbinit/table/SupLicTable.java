/*
 * Declares table sup_lic, which holds at most one row per sup_code and lic_type pair, each with an
 * optional remark. Unlike the other tables declared here, it has no org_code column.
 */
package com.renvevex.ims.sup.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.sup.util.SupColumnDescDef;

/**
 * 供应商认证文件表
 */
@DbMetaData
public class SupLicTable extends Table{

	
	public SupLicTable() {
		super("sup_lic", "供应商认证文件表");
		setSystemCode("sup");
		this.addColumn(new Column("sup_code", SupColumnDescDef.SUP_CODE, false));
		this.addColumn(new Column("lic_type", SupColumnDescDef.LIC_TYPE, false));
		this.addColumn(new Column("remark", SupColumnDescDef.REMARK));

		this.addIndex(new Index("pk_sup_lic", IndexType.PRIMARY_KEY, "sup_code", "lic_type"));

	}
	
}
