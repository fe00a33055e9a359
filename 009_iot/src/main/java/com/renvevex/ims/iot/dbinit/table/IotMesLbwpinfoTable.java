/*
 * Declares the iot_mes_lbwpinfo table, which stores one process-passing message per row in
 * lbwp_msg along with an info_stat. It is keyed by lbwpinfo_id and partitioned monthly on
 * created_date with cycle value 3.
 */
package com.renvevex.ims.iot.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.iot.util.IotColumnDescDef;

/**
 * 工序过站信息表
 */
@DbMetaData
public class IotMesLbwpinfoTable extends Table {

    public IotMesLbwpinfoTable() {
        super("iot_mes_lbwpinfo", "IOT工序过站信息表");
        setSystemCode("iot");
        addColumn(new Column("lbwpinfo_id",IotColumnDescDef.LBWPINFO_ID,false));
        addColumn(new Column("iot_msg_id", IotColumnDescDef.IOT_MSG_ID,false));
        addColumn(new Column("org_code", IotColumnDescDef.ORG_CODE,false));
        // This column takes its description from BsColumnDescDef, whereas the other tables in this
        // package describe iot_dev_code with IotColumnDescDef.
        addColumn(new Column("iot_dev_code",BsColumnDescDef.IOT_DEV_CODE,false));
        // info_stat and remark are the only columns in this table built without the false flag.
        addColumn(new Column("info_stat",IotColumnDescDef.INFO_STAT));
        addColumn(new Column("lbwp_msg",IotColumnDescDef.LBWP_MSG,false));
        addColumn(new Column("remark", IotColumnDescDef.REMARK));

        setPartitionColumnCode("created_date");
        setPartitionCycleType(PartitionCycleType.MONTH);
        setCycleValue(3);

        // Besides the primary key, rows can be found by device and by iot_msg_id, the column that
        // also serves as the primary key of iot_message and iot_message_body.
        addIndex(new Index("pk_iot_mes_lbwpinfo", IndexType.PRIMARY_KEY, "lbwpinfo_id"));
        addIndex(new Index("ix_iot_mes_lbwpinfo_1", IndexType.NON_UNIQUE, "iot_dev_code"));
        addIndex(new Index("ix_iot_mes_lbwpinfo_2", IndexType.NON_UNIQUE, "iot_msg_id"));
    }

}
