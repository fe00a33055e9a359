/*
 * Defines smt_resuck, keyed by resuck_inc. Each row names an LPN by both lpn_id and lpn, an order,
 * a pl_code and an idata_id, alongside suck and loss quantities and posting fields. Unlike
 * smt_queue it is not partitioned, and its only secondary index is on mo_code.
 */
package com.renvevex.ims.smt.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.smt.util.SmtColumnDescDef;

import java.math.BigDecimal;

/**
 * 设备系统LPN待扣表
 */
@DbMetaData
public class SmtResuckTable extends Table {

    public SmtResuckTable() {
        super("smt_resuck", "设备系统LPN待扣表");
        this.setSystemCode("smt");
        this.addColumn(new Column("resuck_inc", SmtColumnDescDef.RESUCK_INC, false));
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        // idata_id is also a column of smt_queue, but only smt_queue indexes it.
        this.addColumn(new Column("idata_id", SmtColumnDescDef.IDATA_ID, false));
        this.addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE, false));
        this.addColumn(new Column("pl_code", BsColumnDescDef.PL_CODE, false));
        this.addColumn(new Column("lpn_id", BsColumnDescDef.LPN_ID, false));
        this.addColumn(new Column("lpn", BsColumnDescDef.LPN, false));
        // suck_qty takes its descriptor from SmtColumnDescDef and loss_qty from BsColumnDescDef,
        // and both default to BigDecimal.ZERO.
        this.addColumn(new Column("suck_qty", SmtColumnDescDef.SUCK_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("loss_qty", BsColumnDescDef.LOSS_QTY, false)).setDefValue(BigDecimal.ZERO);
        // Uses the same posting defaults as smt_queue: is_post "n" and post_num 0, with post_info
        // built without the false argument.
        this.addColumn(new Column("is_post", BsColumnDescDef.IS_POST, false)).setDefValue("n");
        this.addColumn(new Column("post_num", BsColumnDescDef.POST_NUM, false)).setDefValue(0);
        this.addColumn(new Column("post_info", SmtColumnDescDef.POST_INFO));
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

        this.addIndex(new Index("pk_smt_resuck", IndexType.PRIMARY_KEY, new String[]{"resuck_inc"}));
        // Only mo_code is indexed here; this table has no index on lpn_id or idata_id.
        this.addIndex(new Index("ix_mes_smt_resuck_1", IndexType.NON_UNIQUE, new String[]{"mo_code"}));
    }
}
