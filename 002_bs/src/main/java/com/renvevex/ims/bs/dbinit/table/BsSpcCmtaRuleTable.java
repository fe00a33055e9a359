/*
 * Declares bs_spc_cmta_rule, which ties a cmta_code to a spc_rule_code for each cmta_sub_type and
 * org_code. Each row also carries an rtemp_code, the optional param_n, param_m and param_k values
 * and a rule_result. The constructor sets name, label and system code "bs", adds eleven columns,
 * then one four-part primary key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * SPC-计量型控制图判异规则表
 *
 *
 */
@DbMetaData
public class BsSpcCmtaRuleTable extends Table {
	public BsSpcCmtaRuleTable() {
		super("bs_spc_cmta_rule", "计量型控制图判异规则表");
		this.setSystemCode("bs");
		this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
		this.addColumn(new Column("cmta_code", BsColumnDescDef.CMTA_CODE, false));
		this.addColumn(new Column("spc_rule_code", BsColumnDescDef.SPC_RULE_CODE, false));
		// cmta_sub_type defaults to 0 and is part of the key, so rows that take the default share
		// the sub-type 0 slot for a given cmta_code and spc_rule_code.
		this.addColumn(new Column("cmta_sub_type", BsColumnDescDef.CMTA_SUB_TYPE, false)).setDefValue(0);
		this.addColumn(new Column("rtemp_code", BsColumnDescDef.RTEMP_CODE, false));
		this.addColumn(new Column("param_n", BsColumnDescDef.PARAM_N));
		this.addColumn(new Column("param_m", BsColumnDescDef.PARAM_M));
		this.addColumn(new Column("param_k", BsColumnDescDef.PARAM_K));
		this.addColumn(new Column("rule_result", BsColumnDescDef.RULE_RESULT, false)).setDefValue(0);
		this.addColumn(new Column("result_desc", BsColumnDescDef.RESULT_DESC));
		this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

		// One spc_rule_code can appear several times under the same cmta_code and org_code only if
		// cmta_sub_type differs, for example once with 0 and once with 1.
		this.addIndex(new Index("pk_bs_spc_cmta_rule", IndexType.PRIMARY_KEY, new String[] { "cmta_code",
				"spc_rule_code", "cmta_sub_type", "org_code" }));
	}
}
