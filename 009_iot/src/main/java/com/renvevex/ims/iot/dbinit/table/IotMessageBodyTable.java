/*
 * Declares iot_message_body, which holds a message payload in iot_msg_body together with a
 * compression flag. It uses iot_msg_id as its primary key, the same column that keys iot_message,
 * so there is at most one body row per message id.
 */
package com.renvevex.ims.iot.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;
import com.renvevex.ims.iot.util.IotColumnDescDef;

/**
 * 设备消息主体表
 */
@DbMetaData
public class IotMessageBodyTable extends Table {

    public IotMessageBodyTable() {
        super("iot_message_body", "IOT消息主体表");
        setSystemCode("iot");
        addColumn(new Column("iot_msg_id", IotColumnDescDef.IOT_MSG_ID,false));
        addColumn(new Column("iot_msg_body", IotColumnDescDef.IOT_MSG_BODY));
        // compress_flg is described by CoreColumnDescDef rather than the module's own definitions,
        // and defaults to the string "n".
        addColumn(new Column("compress_flg", CoreColumnDescDef.COMPRESS_FLG,false)).setDefValue("n");
        addColumn(new Column("remark", IotColumnDescDef.REMARK));

        setPartitionColumnCode("created_date");
        setPartitionCycleType(PartitionCycleType.MONTH);
        setCycleValue(3);

        // The primary key is the only index, so lookups here go by iot_msg_id alone.
        addIndex(new Index("pk_iot_message_body", IndexType.PRIMARY_KEY, "iot_msg_id"));
    }

}
