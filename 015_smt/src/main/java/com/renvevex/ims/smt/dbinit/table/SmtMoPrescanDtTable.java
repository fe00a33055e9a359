/*
 * Defines smt_mo_prescan_dt, the detail rows under a presl_code. Each row holds a sequence number,
 * a position, an LPN id, a main code and a feeder code. Its composite primary key lets one
 * presl_code within an org carry many rows told apart by seq, and a non-unique index on lpn_id
 * finds those rows from an LPN.
 */
package com.renvevex.ims.smt.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.smt.util.SmtColumnDescDef;

/**
 * BO:工单预逐一扫描子表
 */
@DbMetaData
public class SmtMoPrescanDtTable extends Table {

    public SmtMoPrescanDtTable() {
        super("smt_mo_prescan_dt", "工单预逐一扫描子表");
        this.setSystemCode("smt");
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("presl_code", SmtColumnDescDef.PRESL_CODE, false));
        this.addColumn(new Column("seq", SmtColumnDescDef.SEQ, false));
        this.addColumn(new Column("pos_code", SmtColumnDescDef.POS_CODE));
        this.addColumn(new Column("lpn_id", SmtColumnDescDef.LPN_ID, false));
        this.addColumn(new Column("main_code", SmtColumnDescDef.MAIN_CODE, false));
        this.addColumn(new Column("feeder_code", SmtColumnDescDef.FEEDER_CODE));
        this.addColumn(new Column("remark", SmtColumnDescDef.REMARK));

        // The key order is presl_code, seq, org_code. So rows (P1, 1, A) and (P1, 2, A) can
        // coexist, but a second (P1, 1, A) would violate the key. The header table keys on the
        // same pair without seq.
        this.addIndex(new Index("pk_smt_mo_prescan_dt", IndexType.PRIMARY_KEY, new String[]{"presl_code", "seq", "org_code"}));
        this.addIndex(new Index("ix_smt_mo_prescan_dt_1", IndexType.NON_UNIQUE, new String[]{"lpn_id"}));
    }
}
