/*
 * Declares the bs_lbrule table for the @DbMetaData schema setup. The constructor passes the name
 * and description to Table, tags system code bs, then adds columns and indexes in that order. The
 * primary key pairs lbrule_code with org_code, so a rule code may repeat across org_code values
 * but not within one.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsLbruleTable extends Table {

    public BsLbruleTable() {
        super("bs_lbrule", "标签编码规则表");
        this.setSystemCode("bs");

        addColumn(new Column("org_code",BsColumnDescDef.ORG_CODE,false));
        addColumn(new Column("lbrule_code",BsColumnDescDef.LBRULE_CODE,false));
        addColumn(new Column("lbrule_name",BsColumnDescDef.LBRULE_NAME,false));
        // fixed_length and lbrule_range both default to the integer 0 instead of being left
        // without a default.
        addColumn(new Column("fixed_length",BsColumnDescDef.FIXED_LENGTH)).setDefValue(0);
        addColumn(new Column("lbrule_range",BsColumnDescDef.LBRULE_RANGE)).setDefValue(0);
        addColumn(new Column("is_valid",BsColumnDescDef.IS_VALID,false)).setDefValue("y");
        addColumn(new Column("remark",BsColumnDescDef.REMARK));

        addIndex(new Index("pk_bs_lbrule", IndexType.PRIMARY_KEY, "lbrule_code", "org_code"));
        addIndex(new Index("ix_bs_lbrule_fixed", IndexType.NON_UNIQUE, "updated_date"));
    }
}
