/*
 * Declares eam_mtool_mt_hd, the header of the tooling maintenance configuration, with one row per
 * mmd_code and cycle type uk_cyc_type in an organisation. Its item rows in eam_mtool_mt_pj repeat
 * the same three key columns.
 */
package com.renvevex.ims.eam.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.eam.util.EamColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class EamMtoolMtHdTable extends Table {
	public EamMtoolMtHdTable(){
		super("eam_mtool_mt_hd", "工装保养配置主表");
		this.setSystemCode("eam");
		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
	 	addColumn(new Column("mmd_code", BsColumnDescDef.MMD_CODE, false));
	 	// uk_cyc_type defaults to 1 and is_valid to "y"; uk_cyc_type is also part of the primary
	 	// key.
	 	addColumn(new Column("uk_cyc_type", EamColumnDescDef.UK_CYC_TYPE, false)).setDefValue(1);
	 	addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
		addColumn(new Column("remark", BsColumnDescDef.REMARK));
		addIndex(new Index("pk_eam_mtool_mt_hd", IndexType.PRIMARY_KEY, new String[]{"mmd_code", "uk_cyc_type", "org_code"}));
	}
}
