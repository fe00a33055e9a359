/*
 * Declares bs_spc_rule, one row per spc_rule_code within an org_code, with a name, an rtemp_code,
 * a data type, optional param_n, param_m and param_k values and an is_valid flag. The constructor
 * sets name, label and system code "bs", adds ten columns, then the two-part key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * SPC-判异规则主表
 *
 *
 */
@DbMetaData
public class BsSpcRuleTable extends Table {

	public BsSpcRuleTable() {
		super("bs_spc_rule", "判异规则表");
		this.setSystemCode("bs");
		this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("spc_rule_code", BsColumnDescDef.SPC_RULE_CODE, false));
		this.addColumn(new Column("spc_rule_name", BsColumnDescDef.SPC_RULE_NAME, false));
		this.addColumn(new Column("rtemp_code", BsColumnDescDef.RTEMP_CODE, false));
		// Defaults to 1, the same default the spc_data_type column has in bs_spc_exce.
		this.addColumn(new Column("spc_data_type", BsColumnDescDef.SPC_DATA_TYPE, false)).setDefValue(1);
		this.addColumn(new Column("param_n", BsColumnDescDef.PARAM_N));
		this.addColumn(new Column("param_m", BsColumnDescDef.PARAM_M));
		this.addColumn(new Column("param_k", BsColumnDescDef.PARAM_K));
		// is_valid defaults to "y", the opposite of the "n" defaults on is_std_ctl and is_mj.
		this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

		// A spc_rule_code may be reused across org_code values but must be unique within one.
		this.addIndex(new Index("pk_bs_spc_rule", IndexType.PRIMARY_KEY, new String[] { "spc_rule_code", "org_code" }));
	}

}
