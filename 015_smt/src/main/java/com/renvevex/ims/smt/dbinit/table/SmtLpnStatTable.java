/*
 * Builds the definition of table smt_lpn_stat under system code smt. It has eight columns, keyed
 * by lpn_id, and a non-unique index on lpn so that rows can also be found by the LPN text.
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
 * BO:设备系统LPN状态表
 */
@DbMetaData
public class SmtLpnStatTable extends Table {

    public SmtLpnStatTable() {
        super("smt_lpn_stat","设备系统LPN状态表");
        this.setSystemCode("smt");

        // lpn_id, lpn and lpn_mp_stat are the only columns built with false as the third argument,
        // and lpn_id alone forms the primary key below.
        this.addColumn(new Column("lpn_id", BsColumnDescDef.LPN_ID, false));
        this.addColumn(new Column("lpn", BsColumnDescDef.LPN, false));
        this.addColumn(new Column("line_code", SmtColumnDescDef.LINE_CODE));
        this.addColumn(new Column("machine_code", SmtColumnDescDef.MACHINE_CODE));
        this.addColumn(new Column("sub_code", BsColumnDescDef.SUB_CODE));
        this.addColumn(new Column("pos_code", BsColumnDescDef.POS_CODE));
        // The default of 0 is set on the value that addColumn returns for lpn_mp_stat, not on the
        // table.
        this.addColumn(new Column("lpn_mp_stat", BsColumnDescDef.LPN_MP_STAT, false)).setDefValue(0);
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // This is a single-column key, so two rows may share the same lpn but never the same
        // lpn_id.
        this.addIndex(new Index("pk_smt_lpn_stat", IndexType.PRIMARY_KEY, new String[]{"lpn_id"}));
        this.addIndex(new Index("ix_smt_lpn_stat_1", IndexType.NON_UNIQUE, new String[]{"lpn"}));
    }
}
