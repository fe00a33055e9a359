/*
 * Declares iot_smt_muinfo, where each row carries suck and loss counters for one device position,
 * identified by sub_code and pos_code. Rows also hold track_num, dev_time and mf_dev_sn. They are
 * keyed by muinfo_id and partitioned monthly on created_date, but with cycle value 2 instead of
 * the 3 most sibling tables use.
 */
package com.renvevex.ims.iot.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.iot.util.IotColumnDescDef;

/**
 * 贴片位置吸取数表
 */
@DbMetaData
public class IotSmtMuinfoTable extends Table {

    public IotSmtMuinfoTable() {
        super("iot_smt_muinfo", "IOT贴片位置吸取数表");
        setSystemCode("iot");
        addColumn(new Column("muinfo_id",IotColumnDescDef.MUINFO_ID,false));
        addColumn(new Column("org_code", IotColumnDescDef.ORG_CODE,false));
        addColumn(new Column("iot_dev_code",IotColumnDescDef.IOT_DEV_CODE,false));
        addColumn(new Column("sub_code",IotColumnDescDef.SUB_CODE,false));
        addColumn(new Column("pos_code",IotColumnDescDef.POS_CODE,false));
        addColumn(new Column("dev_time",IotColumnDescDef.DEV_TIME));
        // track_num and the four counters all default to 0. suck_qty/loss_qty and
        // suck_qtys/loss_qtys are separate column pairs, each with its own description.
        addColumn(new Column("track_num",IotColumnDescDef.TRACK_NUM,false)).setDefValue(0);
        addColumn(new Column("suck_qty",IotColumnDescDef.SUCK_QTY,false)).setDefValue(0);
        addColumn(new Column("loss_qty",IotColumnDescDef.LOSS_QTY,false)).setDefValue(0);
        addColumn(new Column("suck_qtys",IotColumnDescDef.SUCK_QTYS,false)).setDefValue(0);
        addColumn(new Column("loss_qtys",IotColumnDescDef.LOSS_QTYS,false)).setDefValue(0);
        // mf_dev_sn, iot_msg_id and remark are the columns built without the false flag.
        addColumn(new Column("mf_dev_sn",IotColumnDescDef.MF_DEV_SN));
        addColumn(new Column("iot_msg_id", IotColumnDescDef.IOT_MSG_ID));
        addColumn(new Column("remark", IotColumnDescDef.REMARK));

        setPartitionColumnCode("created_date");
        setPartitionCycleType(PartitionCycleType.MONTH);
        // The cycle value is 2 here, where iot_smt_board and the message tables use 3 and
        // iot_smt_nozzle uses 4.
        setCycleValue(2);

        // No index covers sub_code or pos_code, so queries by position can only narrow rows
        // through the iot_dev_code index.
        addIndex(new Index("pk_iot_smt_muinfo", IndexType.PRIMARY_KEY, "muinfo_id"));
        addIndex(new Index("ix_iot_smt_muinfo_1", IndexType.NON_UNIQUE, "iot_dev_code"));
    }

}
