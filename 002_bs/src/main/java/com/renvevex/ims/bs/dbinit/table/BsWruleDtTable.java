/*
 * Declares bs_wrule_dt, which holds rule detail rows identified by wrule_code, each giving a
 * wrule_std value for an organisation.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsWruleDtTable extends Table {
    public BsWruleDtTable() {
        super("bs_wrule_dt", "局胜制明细表");
        setSystemCode("bs");
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("wrule_code", BsColumnDescDef.WRULE_CODE, false));
        addColumn(new Column("wrule_std", BsColumnDescDef.WRULE_STD, false));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // The three-column key lets one wrule_code hold several wrule_std values per org_code but
        // forbids repeating the same value. bs_wpparm refers to a rule through its own wrule_code
        // column.
        addIndex(new Index("pk_bs_wrule_dt", IndexType.PRIMARY_KEY, "wrule_code", "wrule_std", "org_code"));
    }
}
