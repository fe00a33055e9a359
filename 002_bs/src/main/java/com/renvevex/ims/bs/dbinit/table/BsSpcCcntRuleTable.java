/*
 * Declares bs_spc_ccnt_rule under system code "bs". For each ccnt_code it lists the rule codes
 * applied, a required rtemp_code, three optional parameters n, m and k, and a result with its
 * description.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 计数型控制图判异规则表
 */
@DbMetaData
public class BsSpcCcntRuleTable extends Table {
    public BsSpcCcntRuleTable() {
        super("bs_spc_ccnt_rule", "计数型控制图判异规则表");

        this.setSystemCode("bs");

        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("ccnt_code", BsColumnDescDef.CCNT_CODE, false));
        this.addColumn(new Column("spc_rule_code", BsColumnDescDef.SPC_RULE_CODE, false));
        this.addColumn(new Column("rtemp_code", BsColumnDescDef.RTEMP_CODE, false));
        this.addColumn(new Column("param_n", BsColumnDescDef.PARAM_N));
        this.addColumn(new Column("param_m", BsColumnDescDef.PARAM_M));
        this.addColumn(new Column("param_k", BsColumnDescDef.PARAM_K));
        // rule_result defaults to 0, so a newly added rule row has a result before anything writes
        // one.
        this.addColumn(new Column("rule_result", BsColumnDescDef.RULE_RESULT, false)).setDefValue(0);
        this.addColumn(new Column("result_desc", BsColumnDescDef.RESULT_DESC));
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // Each spc_rule_code may be attached only once per ccnt_code and org_code. Adding the same
        // rule twice to one ccnt_code in the same org breaks the key.
        this.addIndex(new Index("pk_bs_spc_ccnt_rule", IndexType.PRIMARY_KEY, new String[]{"ccnt_code", "spc_rule_code", "org_code"}));
    }
}
