/*
 * Declares the smt_dev_queue table for the smt system, setting up its columns, partitioning and
 * four indexes inside the constructor on the Table base class. Each row first carries identifiers
 * for the order, device, sub and position, the material, and the LPN. Three status groups follow:
 * sending, device execution and IMS handling. After them come deletion and queue status. The key
 * column dev_queue_inc has the same name as the sequence that DevQueueIncSequence registers.
 */
package com.renvevex.ims.smt.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.smt.util.SmtColumnDescDef;

/***
 * @Class : SmtDevQueueTable.java
 * @Description	:	设备指令队列对接表
***/
@DbMetaData
public class SmtDevQueueTable extends Table {
    public SmtDevQueueTable() {
        super("smt_dev_queue", "设备指令队列对接表");

        // Every table declared alongside this one sets the same system code, smt.
        this.setSystemCode("smt");

        // Each Column takes a code and a description from SmtColumnDescDef; some calls add a third
        // argument of false and the rest use the two-argument form.
        this.addColumn(new Column("dev_queue_inc", SmtColumnDescDef.DEV_QUEUE_INC, false));
        this.addColumn(new Column("org_code", SmtColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("mo_code", SmtColumnDescDef.MO_CODE, false));
        this.addColumn(new Column("dev_code", SmtColumnDescDef.DEV_CODE));
        this.addColumn(new Column("sub_code", SmtColumnDescDef.SUB_CODE));
        this.addColumn(new Column("pos_code", SmtColumnDescDef.POS_CODE));
        this.addColumn(new Column("mtrl_code", SmtColumnDescDef.MTRL_CODE, false));
        this.addColumn(new Column("main_code", SmtColumnDescDef.MAIN_CODE));
        this.addColumn(new Column("lpn_id", SmtColumnDescDef.LPN_ID, false));
        this.addColumn(new Column("lpn", SmtColumnDescDef.LPN));
        this.addColumn(new Column("mn_inc", SmtColumnDescDef.MN_INC));
        this.addColumn(new Column("feeder_code", SmtColumnDescDef.FEEDER_CODE));
        this.addColumn(new Column("third_mc", SmtColumnDescDef.THIRD_MC, false));
        this.addColumn(new Column("devsys_type", SmtColumnDescDef.DEVSYS_TYPE, false));
        this.addColumn(new Column("dev_opt_type", SmtColumnDescDef.DEV_OPT_TYPE, false));

        // Send group: a status passed with false, then the data sent, the send date, and the data
        // and time returned for the send.
        this.addColumn(new Column("send_status", SmtColumnDescDef.SEND_STATUS, false));
        this.addColumn(new Column("send_data", SmtColumnDescDef.SEND_DATA));
        this.addColumn(new Column("send_date", SmtColumnDescDef.SEND_DATE));
        this.addColumn(new Column("send_re_data", SmtColumnDescDef.SEND_RE_DATA));
        this.addColumn(new Column("dev_send_re_time", SmtColumnDescDef.DEV_SEND_RE_TIME));

        // Device execution group: a status passed with false, the returned data and the date.
        this.addColumn(new Column("dev_exec_status", SmtColumnDescDef.DEV_EXEC_STATUS, false));
        this.addColumn(new Column("dev_exec_re_data", SmtColumnDescDef.DEV_EXEC_RE_DATA));
        this.addColumn(new Column("dev_exec_date", SmtColumnDescDef.DEV_EXEC_DATE));

        // IMS handling group; ims_time is passed with false while ims_date is not.
        this.addColumn(new Column("ims_exec_type", SmtColumnDescDef.IMS_EXEC_TYPE, false));
        this.addColumn(new Column("ims_status", SmtColumnDescDef.IMS_STATUS, false));
        this.addColumn(new Column("dev_data", SmtColumnDescDef.DEV_DATA));
        this.addColumn(new Column("ims_re_msg", SmtColumnDescDef.IMS_RE_MSG));
        this.addColumn(new Column("ims_date", SmtColumnDescDef.IMS_DATE));
        this.addColumn(new Column("ims_time", SmtColumnDescDef.IMS_TIME, false));

        // The deletion flag with its reason, and queue_status, come after the three processing
        // groups.
        this.addColumn(new Column("is_del", SmtColumnDescDef.IS_DEL, false));
        this.addColumn(new Column("del_reason", SmtColumnDescDef.DEL_REASON));
        this.addColumn(new Column("queue_status", SmtColumnDescDef.QUEUE_STATUS, false));

        this.addColumn(new Column("remark", SmtColumnDescDef.REMARK));

        // Partitioning is keyed on created_date, a column this constructor does not add itself,
        // with a MONTH cycle type and a cycle value of 6.
        this.setPartitionColumnCode("created_date");
        this.setPartitionCycleType(PartitionCycleType.MONTH);
        this.setCycleValue(6);

        // dev_queue_inc alone forms the primary key; mo_code, lpn_id and mtrl_code each get their
        // own non-unique index.
        this.addIndex(new Index("pk_smt_dev_queue", IndexType.PRIMARY_KEY, new String[]{"dev_queue_inc"}));
        this.addIndex(new Index("ix_smt_dev_queue_1", IndexType.NON_UNIQUE, new String[]{"mo_code"}));
        this.addIndex(new Index("ix_smt_dev_queue_2", IndexType.NON_UNIQUE, new String[]{"lpn_id"}));
        this.addIndex(new Index("ix_smt_dev_queue_3", IndexType.NON_UNIQUE, new String[]{"mtrl_code"}));
    }
}
