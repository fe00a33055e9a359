/*
 * Describes the iot_dev_model_driver table, which links device model codes to device driver codes.
 * The constructor sets system code iot, then adds the columns and a two-column primary key.
 */
package com.renvevex.ims.iot.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.iot.util.IotColumnDescDef;

/**
 * IotDevModelDriverTable
 * 设备型号设备驱动表
 */
@DbMetaData
public class IotDevModelDriverTable extends Table {

    /**
     * 构造函数
     */
    public IotDevModelDriverTable() {
        super("iot_dev_model_driver", "IOT设备型号驱动表");
        this.setSystemCode("iot");

        this.addColumn(new Column("dev_model_code", IotColumnDescDef.DEV_MODEL_CODE, false));
        this.addColumn(new Column("dev_driver_code", IotColumnDescDef.DEV_DRIVER_CODE, false));
        // dev_sub_model_name is the only column in these tables that passes true explicitly as the
        // third argument.
        this.addColumn(new Column("dev_sub_model_name", IotColumnDescDef.DEV_SUB_MODEL_NAME, true));
        this.addColumn(new Column("is_preset", IotColumnDescDef.IS_PRESET)
                .setDefValue("n"));
        this.addColumn(new Column("is_valid", IotColumnDescDef.IS_VALID, false))
                .setDefValue("y");
        this.addColumn(new Column("remark", IotColumnDescDef.REMARK));

        // The key pairs a model code with a driver code, so one model can list several drivers,
        // e.g. (M1, D1) and (M1, D2), but each pair can appear only once.
        this.addIndex(new Index("pk_iot_dev_model_driver", IndexType.PRIMARY_KEY, new String[]{"dev_model_code", "dev_driver_code"}));

    }

}
