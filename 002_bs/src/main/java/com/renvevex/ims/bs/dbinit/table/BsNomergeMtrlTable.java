/*
 * Defines the bs_nomerge_mtrl table, which records mtrl_code values per org_code along with a
 * remark. The primary key on mtrl_code then org_code lists each material code once per
 * organisation, so a repeat insert fails instead of adding a duplicate.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/** 
 * 不合并物料表
 */
@DbMetaData
public class BsNomergeMtrlTable extends Table {

	public BsNomergeMtrlTable() {
		super("bs_nomerge_mtrl", "不合并物料表");
		setSystemCode("bs");
		addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false));
		addColumn(new Column("remark", BsColumnDescDef.REMARK));

		// 主键
		addIndex(new Index("pk_bs_nomerge_mtrl", IndexType.PRIMARY_KEY, new String[]{"mtrl_code", "org_code"}));
	}

}
