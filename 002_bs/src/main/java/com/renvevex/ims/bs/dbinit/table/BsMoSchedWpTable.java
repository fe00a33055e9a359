/*
 * Declares bs_mo_sched_wp, described as the work order process scheduling table. It is the
 * per-step companion of bs_mo_sched, and its constructor registers columns, defaults and two
 * indexes on the Table base.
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
public class BsMoSchedWpTable extends Table {

    public BsMoSchedWpTable() {
        super("bs_mo_sched_wp", "工单工序排程表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE, false));
        // seq sits in the primary key between mo_code and org_code, so one work order can hold
        // many step rows, one per seq value. A repeated mo_code, seq and org_code triple violates
        // the key.
        addColumn(new Column("seq", BsColumnDescDef.SEQ, false));
        addColumn(new Column("mo_tpwp_id", BsColumnDescDef.MO_TPWP_ID, false));
        addColumn(new Column("wu_code", BsColumnDescDef.WU_CODE));
        addColumn(new Column("p_qty", BsColumnDescDef.P_QTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("wp_pbdate", BsColumnDescDef.WP_PBDATE, false));
        addColumn(new Column("wp_pedate", BsColumnDescDef.WP_PEDATE, false));
        // std_cy and person_num repeat the bs_mo_sched columns of the same name with the same
        // BigDecimal.ZERO default, and p_qty gets that default too.
        addColumn(new Column("std_cy", BsColumnDescDef.STD_CY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("person_num", BsColumnDescDef.PERSON_NUM, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("is_cancel ", BsColumnDescDef.IS_CANCEL, false)).setDefValue("n");
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        addIndex(new Index("pk_bs_mo_sched_wp", IndexType.PRIMARY_KEY, "mo_code", "seq", "org_code"));
        // mo_tpwp_id is not part of the primary key, so it gets its own non-unique index for
        // lookups by that id alone.
        addIndex(new Index("ix_bs_mo_sched_wp_1", IndexType.NON_UNIQUE, "mo_tpwp_id"));
    }
}
