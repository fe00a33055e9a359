/*
 * Describes the iot_dev_state table, which pairs a device's own state code with an IoT state code
 * for each organization. The constructor sets system code iot, then adds the columns and a
 * three-column key.
 */
package com.renvevex.ims.iot.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.iot.util.IotColumnDescDef;

/**
 * IotDevStateTable
 * 设备状态对照表
 */
@DbMetaData
public class IotDevStateTable extends Table {

    /**
     * 构造函数
     */
    public IotDevStateTable() {
        super("iot_dev_state", "IOT设备状态对照表");
        this.setSystemCode("iot");

        this.addColumn(new Column("org_code", IotColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("iot_dev_code", IotColumnDescDef.IOT_DEV_CODE, false));
        this.addColumn(new Column("dev_state_code", IotColumnDescDef.DEV_STATE_CODE, false));
        // iot_state_code gets the integer default 1.
        this.addColumn(new Column("iot_state_code", IotColumnDescDef.IOT_STATE_CODE, false))
                .setDefValue(1);
        this.addColumn(new Column("remark", IotColumnDescDef.REMARK));

        // Key order is device, device state, then organization, unlike the column order, which
        // puts org_code first; each device state code therefore has one row per device and
        // organization.
        this.addIndex(new Index("pk_iot_dev_state", IndexType.PRIMARY_KEY,
                new String[]{"iot_dev_code", "dev_state_code", "org_code"}));

    }

}
