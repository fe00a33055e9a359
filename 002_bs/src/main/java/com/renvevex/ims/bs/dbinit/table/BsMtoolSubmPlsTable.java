/*
 * Declares bs_mtool_subm_pls, which lists the sub-models of a tool together with a cavity code and
 * name for each. The constructor registers the columns and a key made from mtool_code,
 * submodel_code and org_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsMtoolSubmPlsTable extends Table{

	public BsMtoolSubmPlsTable() {
		super("bs_mtool_subm_pls", "工装子模信息表");
		setSystemCode("bs");
		
		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,false));
		addColumn(new Column("mtool_code", BsColumnDescDef.MTOOL_CODE,false));
		addColumn(new Column("submodel_code", BsColumnDescDef.SUBMODEL_CODE,false));
		addColumn(new Column("submodel_name", BsColumnDescDef.SUBMODEL_NAME,false));
		// cavity_code passes false but is not part of the key, so two sub-models of the same tool
		// may carry the same cavity_code.
		addColumn(new Column("cavity_code", BsColumnDescDef.CAVITY_CODE,false));
		addColumn(new Column("cavity_name", BsColumnDescDef.CAVITY_NAME,false));
		addColumn(new Column("remark", BsColumnDescDef.REMARK));
		// The key leads with mtool_code, so each sub-model code appears once per tool and
		// org_code.
		addIndex(new Index("pk_bs_mtool_subm_pls",IndexType.PRIMARY_KEY,
						   new String[]{"mtool_code","submodel_code","org_code"}));
	}

}
