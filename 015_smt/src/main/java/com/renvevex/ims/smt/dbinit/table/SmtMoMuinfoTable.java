/*
 * Defines smt_mo_muinfo under system code smt. It records, per order and per wp/dev/sub/pos
 * location, suck and loss quantities, their plural-named companions, a track number and a device
 * time. Two columns, suck_qty_sun and loss_qty_sun, are declared with setStore(false), the only
 * such columns in this document. Rows are keyed by muinfo_id, indexed on mo_code, and partitioned
 * on created_date by month with a cycle value of 6.
 */
package com.renvevex.ims.smt.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.smt.util.SmtColumnDescDef;

import java.math.BigDecimal;

/**
 * 工单物料吸取表
 */
@DbMetaData
public class SmtMoMuinfoTable extends Table {

    public SmtMoMuinfoTable() {
        super("smt_mo_muinfo", "工单物料吸取表");
        this.setSystemCode("smt");
        this.addColumn(new Column("muinfo_id", SmtColumnDescDef.MUINFO_ID, false));
        this.addColumn(new Column("org_code", SmtColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("mo_code", SmtColumnDescDef.MO_CODE, false));
        this.addColumn(new Column("wp_code", SmtColumnDescDef.WP_CODE, false));
        // pl_code is the only code column here given a default, "-". wp_code, dev_code, sub_code
        // and pos_code are also passed false but get no default.
        this.addColumn(new Column("pl_code", SmtColumnDescDef.PL_CODE, false)).setDefValue("-");
        this.addColumn(new Column("dev_code", SmtColumnDescDef.DEV_CODE, false));
        this.addColumn(new Column("sub_code", SmtColumnDescDef.SUB_CODE, false));
        this.addColumn(new Column("pos_code", SmtColumnDescDef.POS_CODE, false));
        // Apart from remark and the two setStore(false) columns, dev_time and mf_dev_sn are the
        // only columns built without the false argument.
        this.addColumn(new Column("dev_time", SmtColumnDescDef.DEV_TIME));
        // track_num defaults to the integer 0, while the four quantity columns below default to
        // BigDecimal.ZERO, so the Java type of the default differs between them.
        this.addColumn(new Column("track_num", SmtColumnDescDef.TRACK_NUM, false)).setDefValue(0);
        this.addColumn(new Column("suck_qty", SmtColumnDescDef.SUCK_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("loss_qty", SmtColumnDescDef.LOSS_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("suck_qtys", SmtColumnDescDef.SUCK_QTYS, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("loss_qtys", SmtColumnDescDef.LOSS_QTYS, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("mf_dev_sn", SmtColumnDescDef.MF_DEV_SN));
        this.addColumn(new Column("remark", SmtColumnDescDef.REMARK));

        // These two columns are added after remark and flagged with setStore(false), and no index
        // in this table refers to them.
        this.addColumn(new Column("suck_qty_sun", SmtColumnDescDef.SUCK_QTY_SUN)).setStore(false);
        this.addColumn(new Column("loss_qty_sun", SmtColumnDescDef.LOSS_QTY_SUN)).setStore(false);

        this.addIndex(new Index("pk_smt_mo_muinfo", IndexType.PRIMARY_KEY, new String[]{"muinfo_id"}));
        this.addIndex(new Index("ix_smt_mo_muinfo_1", IndexType.NON_UNIQUE, new String[]{"mo_code"}));

        // This is the same monthly scheme with cycle value 6 that smt_pos_nozzle and smt_queue
        // use.
        this.setPartitionColumnCode("created_date");
        this.setPartitionCycleType(PartitionCycleType.MONTH);
        this.setCycleValue(6);
    }
}
