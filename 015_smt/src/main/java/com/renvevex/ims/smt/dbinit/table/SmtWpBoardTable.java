/*
 * Declares the smt_wp_board table. The constructor names it, sets system code smt and registers
 * thirteen columns, giving defaults to four of them. It then adds a primary key on wp_board_id, a
 * non-unique index on mo_code, and partitioning on created_date.
 */
package com.renvevex.ims.smt.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.smt.util.SmtColumnDescDef;

/**
 * 贴片工序生产表(smt_wp_board)
 */
@DbMetaData
public class SmtWpBoardTable extends Table {

    public SmtWpBoardTable() {
        super("smt_wp_board", "贴片工序生产表");
        setSystemCode("smt");
        addColumn(new Column("wp_board_id", SmtColumnDescDef.WP_BOARD_ID, false));
        addColumn(new Column("org_code", SmtColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mo_code", SmtColumnDescDef.MO_CODE, false));
        addColumn(new Column("wp_code", SmtColumnDescDef.WP_CODE, false));
        // pl_code defaults to the string "-", so a row saved without a production line still holds
        // a non-empty value.
        addColumn(new Column("pl_code", SmtColumnDescDef.PL_CODE)).setDefValue("-");
        addColumn(new Column("dev_code", SmtColumnDescDef.DEV_CODE));
        addColumn(new Column("dev_time", SmtColumnDescDef.DEV_TIME));
        addColumn(new Column("board_date", SmtColumnDescDef.BOARD_DATE, false));
        // track_num and the bom_side below both default to numeric 0, and is_tqty_flag defaults to
        // the string n.
        addColumn(new Column("track_num", SmtColumnDescDef.TRACK_NUM, false)).setDefValue(0);
        addColumn(new Column("bom_side", SmtColumnDescDef.BOM_SIDE, false)).setDefValue(0);
        addColumn(new Column("t_qty", SmtColumnDescDef.T_QTY, false));
        addColumn(new Column("is_tqty_flag", SmtColumnDescDef.IS_TQTY_FLAG, false)).setDefValue("n");
        addColumn(new Column("remark", SmtColumnDescDef.REMARK));
        addIndex(new Index("pk_smt_wp_board", IndexType.PRIMARY_KEY, new String[]{"wp_board_id"}));
        addIndex(new Index("ix_smt_wp_board_1", IndexType.NON_UNIQUE, new String[]{"mo_code"}));
        // Partitioning on created_date uses a MONTH cycle with cycle value 6, where smt_tray_bind
        // uses YEAR with 1.
        setPartitionColumnCode("created_date");
        setPartitionCycleType(PartitionCycleType.MONTH);
        setCycleValue(6);
    }
}
