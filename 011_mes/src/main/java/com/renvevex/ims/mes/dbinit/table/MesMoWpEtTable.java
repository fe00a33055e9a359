/*
 * Declares the schema for table mes_mo_wp_et, registered under system code "smt" rather than
 * "mes". Each row, identified by wpet_inc, records mo_code and wp_code, the codes pl_code,
 * dev_code, sub_code, pos_code and track_num, the lpn_id and ld_inc it draws from, and the
 * decimals t_qty, suck_qty, used_qty and dosage. Two further columns, flag and mes_is_cancel, are
 * marked with setStore(false). The table is indexed on the key, on mo_code and on ld_inc, and
 * partitioned monthly on created_date with cycle value 6.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

import java.math.BigDecimal;

@DbMetaData
public class MesMoWpEtTable extends  Table {
    public MesMoWpEtTable() {
        // super(tableName, description);
        super("mes_mo_wp_et", "工单工序耗用表");
        // This table and MesMoWpTrackTable are the only ones in this group given "smt" as their
        // system code.
        this.setSystemCode("smt");

        this.addColumn(new Column("wpet_inc", MesColumnDescDef.WPET_INC, false));
        this.addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("mo_code", MesColumnDescDef.MO_CODE, false));
        this.addColumn(new Column("wp_code", MesColumnDescDef.WP_CODE, false));
        // pl_code, dev_code, sub_code and pos_code carry the false flag yet default to "-", so a
        // row written without them takes that placeholder text; track_num defaults to 0 in the
        // same way.
        this.addColumn(new Column("pl_code", MesColumnDescDef.PL_CODE, false))
            .setDefValue("-");
        this.addColumn(new Column("dev_code", MesColumnDescDef.DEV_CODE, false))
            .setDefValue("-");
        this.addColumn(new Column("sub_code", MesColumnDescDef.SUB_CODE, false))
            .setDefValue("-");
        this.addColumn(new Column("pos_code", MesColumnDescDef.POS_CODE, false))
            .setDefValue("-");
        this.addColumn(new Column("track_num", MesColumnDescDef.TRACK_NUM, false))
            .setDefValue(0);

        this.addColumn(new Column("lpn_id", MesColumnDescDef.LPN_ID, false));
        // lpn is declared without the false flag, while lpn_id has it.
        this.addColumn(new Column("lpn", MesColumnDescDef.LPN));
        this.addColumn(new Column("et_side", MesColumnDescDef.ET_SIDE, false))
            .setDefValue(0);
        this.addColumn(new Column("pos_type", MesColumnDescDef.POS_TYPE, false));

        this.addColumn(new Column("ld_inc", MesColumnDescDef.LD_INC, false));
        this.addColumn(new Column("mtrl_code", MesColumnDescDef.MTRL_CODE));
        // All four quantity columns default to BigDecimal.ZERO, and et_flag below defaults to 0.
        this.addColumn(new Column("t_qty", MesColumnDescDef.T_QTY, false))
            .setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("suck_qty", MesColumnDescDef.SUCK_QTY, false))
            .setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("used_qty", MesColumnDescDef.USED_QTY, false))
            .setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("dosage", MesColumnDescDef.DOSAGE, false))
            .setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("et_flag", MesColumnDescDef.ET_FLAG, false))
            .setDefValue(0);

        this.addColumn(new Column("remark", MesColumnDescDef.REMARK));

        // 不入库的字段
        this.addColumn(new Column("flag", MesColumnDescDef.FLAG))
            .setStore(false);
        this.addColumn(new Column("mes_is_cancel", MesColumnDescDef.MES_IS_CANCEL))
            .setStore(false);

        // add index
        // unique
        this.addIndex(new Index("pk_mes_mo_wp_et", IndexType.PRIMARY_KEY,
            new String[] { "wpet_inc" }));
        // non unique
        this.addIndex(new Index("ix_mes_mo_wp_et_1", IndexType.NON_UNIQUE,
            new String[] { "mo_code" }));
        // The ld_inc index lets rows be found by ld_inc without the wpet_inc key.
        this.addIndex(new Index("ix_mes_mo_wp_et_2", IndexType.NON_UNIQUE,
            new String[] { "ld_inc" }));

        // In this table the partition settings are made after the indexes, but the values match
        // the sibling tables: created_date, MONTH, 6.
        this.setPartitionColumnCode("created_date");
        this.setPartitionCycleType(PartitionCycleType.MONTH);
        this.setCycleValue(6);
    }
}
