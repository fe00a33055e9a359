/*
 * Describes the iot_dev_cmd_temp table, one row per dev_cmd_temp_code. The constructor sets system
 * code iot, then adds the columns and the primary key.
 */
package com.renvevex.ims.iot.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.iot.util.IotColumnDescDef;

/**
 * IotDevCmdTempTable
 * IoT指令模板表
 */
@DbMetaData
public class IotDevCmdTempTable extends Table {

    /**
     * 构造函数
     */
    public IotDevCmdTempTable() {
        super("iot_dev_cmd_temp", "IoT指令模板表");
        this.setSystemCode("iot");

        this.addColumn(new Column("dev_cmd_temp_code", IotColumnDescDef.DEV_CMD_TEMP_CODE, false));
        // Unlike the name-key columns of the sibling tables, this key uses an IoT descriptor
        // rather than CoreColumnDescDef.MESSAGE_KEY; the name column after it is the one flagged
        // setStore(false).
        this.addColumn(new Column("dev_cmd_temp_name_key", IotColumnDescDef.DEV_CMD_TEMP_NAME_KEY, false));
        this.addColumn(new Column("dev_cmd_temp_name", IotColumnDescDef.DEV_CMD_TEMP_NAME))
                .setStore(false);
        this.addColumn(new Column("dev_type_code", IotColumnDescDef.DEV_TYPE_CODE, false));
        // dev_temp_body gets the default {}, an empty JSON object, and is_preset and is_valid
        // below default to n and y.
        this.addColumn(new Column("dev_temp_body", IotColumnDescDef.DEV_TEMP_BODY, false))
                .setDefValue("{}");
        this.addColumn(new Column("is_preset", IotColumnDescDef.IS_PRESET, false))
                .setDefValue("n");
        this.addColumn(new Column("is_valid", IotColumnDescDef.IS_VALID, false))
                .setDefValue("y");
        this.addColumn(new Column("remark", IotColumnDescDef.REMARK));

        this.addIndex(new Index("pk_iot_dev_cmd_temp", IndexType.PRIMARY_KEY, new String[]{"dev_cmd_temp_code"}));

    }

}
