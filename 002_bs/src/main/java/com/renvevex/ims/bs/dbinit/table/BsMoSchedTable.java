/*
 * Declares the bs_mo_sched table, described as the work order scheduling table, by registering its
 * columns, defaults and indexes on the Table base in the constructor. Each row holds one planned
 * pbdate/pedate window for an org_code and mo_code pair.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

@DbMetaData
public class BsMoSchedTable extends Table {

    public BsMoSchedTable() {
        super("bs_mo_sched", "工单排程表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE, false));
        addColumn(new Column("pl_code", BsColumnDescDef.PL_CODE));
        addColumn(new Column("pbdate", BsColumnDescDef.PBDATE, false));
        addColumn(new Column("pedate", BsColumnDescDef.PEDATE, false));
        // addColumn returns the column it was given, so setDefValue can be chained. Numeric
        // columns here default to BigDecimal.ZERO, while the is_slock flag defaults to the string
        // "n".
        addColumn(new Column("std_cy", BsColumnDescDef.STD_CY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("person_num", BsColumnDescDef.PERSON_NUM, false)).setDefValue(BigDecimal.ZERO);

        addColumn(new Column("is_slock", BsColumnDescDef.IS_SLOCK, false)).setDefValue("n");
        addColumn(new Column("slock_user", BsColumnDescDef.SLOCK_USER));
        addColumn(new Column("slock_date", BsColumnDescDef.SLOCK_DATE));

        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // The composite key lists mo_code before org_code, the same order bs_mo uses, so a second
        // row for the same pair violates the key.
        addIndex(new Index("pk_bs_mo_sched", IndexType.PRIMARY_KEY, "mo_code", "org_code"));
        addIndex(new Index("ix_bs_mo_sched_1", IndexType.NON_UNIQUE, "pl_code"));
        addIndex(new Index("ix_bs_mo_sched_2", IndexType.NON_UNIQUE, "pbdate"));
    }
}
