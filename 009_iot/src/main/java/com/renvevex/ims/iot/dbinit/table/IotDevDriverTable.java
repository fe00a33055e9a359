/*
 * Describes the iot_dev_driver table, keyed by dev_driver_code. The constructor sets system code
 * iot, then adds the columns and the one-column primary key.
 */
package com.renvevex.ims.iot.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;
import com.renvevex.ims.iot.util.IotColumnDescDef;

/**
 * IotDevDriverTable
 * 设备驱动表
 */
@DbMetaData
public class IotDevDriverTable extends Table {

    /**
     * 构造函数
     */
    public IotDevDriverTable() {
        super("iot_dev_driver", "IOT设备驱动表");
        this.setSystemCode("iot");

        this.addColumn(new Column("dev_driver_code", IotColumnDescDef.DEV_DRIVER_CODE, false));
        // The display name is flagged setStore(false) and paired with dev_driver_name_key, which
        // takes the shared message-key descriptor.
        this.addColumn(new Column("dev_driver_name", IotColumnDescDef.DEV_DRIVER_NAME, false))
                .setStore(false);
        this.addColumn(new Column("dev_driver_name_key", CoreColumnDescDef.MESSAGE_KEY, false));
        this.addColumn(new Column("class_name", IotColumnDescDef.CLASS_NAME, false));
        // setDefValue is applied to the Column before addColumn receives it, unlike is_valid
        // below, where it is chained on addColumn's result.
        this.addColumn(new Column("is_preset", IotColumnDescDef.IS_PRESET)
                .setDefValue("n"));
        this.addColumn(new Column("is_valid", IotColumnDescDef.IS_VALID, false))
                .setDefValue("y");
        this.addColumn(new Column("remark", IotColumnDescDef.REMARK));

        this.addIndex(new Index("pk_iot_dev_driver", IndexType.PRIMARY_KEY, new String[]{"dev_driver_code"}));

    }

}
