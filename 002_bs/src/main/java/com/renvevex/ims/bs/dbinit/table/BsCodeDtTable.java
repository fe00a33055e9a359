/*
 * Describes the bs_code_dt table as a Table subclass: the constructor names it, sets system code
 * bs, and adds four columns and a two-column primary key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 编码规则明细表
 * 
 */
@DbMetaData
public class BsCodeDtTable extends Table {

    public BsCodeDtTable() {
        super("bs_code_dt", "编码规则明细表");
        setSystemCode("bs");

        addColumn(new Column("dn_rule_code", BsColumnDescDef.DN_RULE_CODE, false));
        addColumn(new Column("comb_md5", BsColumnDescDef.COMB_MD5, false));
        addColumn(new Column("sn_max_value", BsColumnDescDef.SN_MAX_VALUE, false));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));
        // The key pairs dn_rule_code with comb_md5, so one rule code can own many rows, one per
        // comb_md5 value; a second row that repeats both values collides.
        addIndex(new Index("pk_bs_code_dt", IndexType.PRIMARY_KEY, new String[] { "dn_rule_code", "comb_md5" }));
    }
}
