/*
 * Declares bs_spc_rtemp, keyed by rtemp_code alone with no org_code, holding a required
 * rtemp_desc_key, a remark and an rtemp_desc_value column. rtemp_code is the same column name used
 * in bs_spc_rule and bs_spc_cmta_rule.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * SPC-判异规则模板表
 *
 *
 */
@DbMetaData
public class BsSpcRtempTable extends Table {

	public BsSpcRtempTable() {
		super("bs_spc_rtemp", "判异规则模板表");
		this.setSystemCode("bs");
		this.addColumn(new Column("rtemp_code", BsColumnDescDef.RTEMP_CODE, false));
		this.addColumn(new Column("rtemp_desc_key", BsColumnDescDef.RTEMP_DESC_KEY, false));
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
		// rtemp_desc_value is the only column in these tables flagged with setStore(false); it is
		// added after remark and is not part of the key.
		this.addColumn(new Column("rtemp_desc_value", BsColumnDescDef.RTEMP_DESC_VALUE)).setStore(false);
		this.addIndex(new Index("pk_bs_spc_rtemp", IndexType.PRIMARY_KEY, new String[] { "rtemp_code" }));
	}
}
