/*
 * Declares iot_smt_board, where each row records board counts reported by a device. The counts are
 * a total panel and PCB quantity plus f_ and s_ prefixed pairs, together with track_num and the
 * device-reported dev_time. Rows are keyed by wp_board_id and partitioned monthly on created_date
 * with cycle value 3. Each row can point back to its source message through iot_msg_id.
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
 * 贴片生产过板数表
 */
@DbMetaData
public class IotSmtBoardTable extends Table {
    public IotSmtBoardTable() {
        super("iot_smt_board", "IOT贴片生产过板数表");
        setSystemCode("iot");
        addColumn(new Column("wp_board_id", IotColumnDescDef.WP_BOARD_ID,false));
        addColumn(new Column("org_code", IotColumnDescDef.ORG_CODE,false));
        addColumn(new Column("iot_dev_code", IotColumnDescDef.IOT_DEV_CODE,false));
        // dev_time is built without the false flag, unlike the counters that follow it.
        addColumn(new Column("dev_time", IotColumnDescDef.DEV_TIME));
        // track_num and all six quantity columns default to 0, so a row that supplies only some
        // counts holds 0 in the others.
        addColumn(new Column("track_num", IotColumnDescDef.TRACK_NUM,false)).setDefValue(0);
        addColumn(new Column("panel_qty", IotColumnDescDef.PANEL_QTY,false)).setDefValue(0);
        addColumn(new Column("pcb_qty", IotColumnDescDef.PCB_QTY,false)).setDefValue(0);
        addColumn(new Column("f_panel_qty", IotColumnDescDef.F_PANEL_QTY,false)).setDefValue(0);
        addColumn(new Column("f_pcb_qty", IotColumnDescDef.F_PCB_QTY,false)).setDefValue(0);
        addColumn(new Column("s_panel_qty", IotColumnDescDef.S_PANEL_QTY,false)).setDefValue(0);
        addColumn(new Column("s_pcb_qty", IotColumnDescDef.S_PCB_QTY,false)).setDefValue(0);
        // Here iot_msg_id is built without the false flag, whereas iot_mes_devparam,
        // iot_mes_lbwpinfo and iot_message build it with false.
        addColumn(new Column("iot_msg_id", IotColumnDescDef.IOT_MSG_ID));
        addColumn(new Column("remark", IotColumnDescDef.REMARK));

        setPartitionColumnCode("created_date");
        setPartitionCycleType(PartitionCycleType.MONTH);
        setCycleValue(3);
        // Only iot_dev_code is indexed beyond the primary key; iot_msg_id has no index in this
        // table.
        addIndex(new Index("pk_iot_smt_board", IndexType.PRIMARY_KEY, "wp_board_id"));
        addIndex(new Index("ix_iot_smt_board_1", IndexType.NON_UNIQUE, "iot_dev_code"));
    }

}
