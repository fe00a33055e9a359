/*
 * Declares smt_iot_mtrlld for the smt system, with one row per iot_mtrlld_id. Each row ties an
 * iot_id to an order, line, device, sub and position, with suck and loss quantities. Every column
 * except remark is passed the false argument, and no partition settings are made.
 */
package com.renvevex.ims.smt.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.smt.util.SmtColumnDescDef;

import java.math.BigDecimal;

/***
 * @Class : SmtIotMtrlldTable.java
 * @Description	:	IOT上料暂存表
***/
@DbMetaData
public class SmtIotMtrlldTable extends Table {
    public SmtIotMtrlldTable() {
        super("smt_iot_mtrlld", "IOT上料暂存表");

        this.setSystemCode("smt");

        this.addColumn(new Column("iot_mtrlld_id", SmtColumnDescDef.IOT_MTRLLD_ID, false));
        this.addColumn(new Column("org_code", SmtColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("iot_id", SmtColumnDescDef.IOT_ID, false));
        this.addColumn(new Column("mo_code", SmtColumnDescDef.MO_CODE, false));
        this.addColumn(new Column("pl_code", SmtColumnDescDef.PL_CODE, false));
        this.addColumn(new Column("dev_code", SmtColumnDescDef.DEV_CODE, false));
        this.addColumn(new Column("sub_code", SmtColumnDescDef.SUB_CODE, false));
        this.addColumn(new Column("pos_code", SmtColumnDescDef.POS_CODE, false));
        // Both quantity columns default to BigDecimal.ZERO, set through setDefValue on the column
        // addColumn returns.
        this.addColumn(new Column("suck_qty", SmtColumnDescDef.SUCK_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("loss_qty", SmtColumnDescDef.LOSS_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("remark", SmtColumnDescDef.REMARK));

        // iot_mtrlld_id alone is the key; mo_code and dev_code have separate non-unique indexes,
        // and iot_id has none.
        this.addIndex(new Index("pk_smt_iot_mtrlld", IndexType.PRIMARY_KEY, new String[]{"iot_mtrlld_id"}));
        this.addIndex(new Index("ix_smt_iot_mtrlld_1", IndexType.NON_UNIQUE, new String[]{"mo_code"}));
        this.addIndex(new Index("ix_smt_iot_mtrlld_2", IndexType.NON_UNIQUE, new String[]{"dev_code"}));
    }
}
