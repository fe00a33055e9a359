/*
 * Defines the container category table: one row per major category code within an organisation,
 * holding a name, a validity flag and a remark.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

/**
 * 盛具分类表
 *
 */
@DbMetaData
public class MasContTypeTable extends Table {

	public MasContTypeTable() {
		super("mas_cont_type", "盛具分类表");
		this.setSystemCode("mas");

		this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));//公司编码
		this.addColumn(new Column("cont_mtype_code", MasColumnDescDef.CONT_MTYPE_CODE, false));//盛具大类编码
		this.addColumn(new Column("cont_mtype_name", MasColumnDescDef.CONT_MTYPE_NAME, false));//盛具大类名称
		// is_valid defaults to the lowercase string "y", the same letter style as the "n" defaults
		// used elsewhere in this module.
		this.addColumn(new Column("is_valid", MasColumnDescDef.IS_VALID, false)).setDefValue("y");//是否有效
		this.addColumn(new Column("remark", MasColumnDescDef.REMARK));

		// The key puts cont_mtype_code before org_code, so the same category code can exist once
		// in each organisation.
		this.addIndex(new Index("pk_mas_cont_type", IndexType.PRIMARY_KEY, new String[] { "cont_mtype_code", "org_code" }));
	}

}
