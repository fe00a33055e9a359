/*
 * Declares the iot_message table, one header row per device message: organisation, device, message
 * type, device type and collect point. It is keyed by iot_msg_id and partitioned monthly on
 * created_date with cycle value 3. The same iot_msg_id column appears in every other partitioned
 * table in this package.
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
 * 设备消息表
 */
@DbMetaData
public class IotMessageTable extends Table {

    public IotMessageTable() {
        super("iot_message", "IOT消息表");
        setSystemCode("iot");
        // iot_msg_id, org_code, iot_dev_code and iot_msg_type carry the false flag; dev_type_code,
        // collect_point_code and remark do not.
        addColumn(new Column("iot_msg_id", IotColumnDescDef.IOT_MSG_ID,false));
        addColumn(new Column("org_code", IotColumnDescDef.ORG_CODE,false));
        addColumn(new Column("iot_dev_code",IotColumnDescDef.IOT_DEV_CODE,false));
        addColumn(new Column("iot_msg_type",IotColumnDescDef.IOT_MSG_TYPE,false));
        addColumn(new Column("dev_type_code",IotColumnDescDef.DEV_TYPE_CODE));
        addColumn(new Column("collect_point_code", IotColumnDescDef.COLLECT_POINT_CODE));
        addColumn(new Column("remark", IotColumnDescDef.REMARK));

        setPartitionColumnCode("created_date");
        setPartitionCycleType(PartitionCycleType.MONTH);
        setCycleValue(3);

        addIndex(new Index("pk_iot_message", IndexType.PRIMARY_KEY, "iot_msg_id"));
        // Only iot_dev_code gets a secondary index, so queries by message type, device type or
        // collect point have no index of their own to use.
        addIndex(new Index("ix_iot_message_1", IndexType.NON_UNIQUE, "iot_dev_code"));
    }

}
