/*
 * Describes the iot_dev_type table, keyed by dev_type_code. The constructor sets system code iot,
 * then adds the columns and the one-column primary key.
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
 * IotDevTypeTable
 * 设备分类表
 */
@DbMetaData
public class IotDevTypeTable extends Table {

    /**
     * 构造函数
     */
    public IotDevTypeTable() {
        super("iot_dev_type", "IOT设备分类表");
        this.setSystemCode("iot");

        this.addColumn(new Column("dev_type_code", IotColumnDescDef.DEV_TYPE_CODE, false));
        // dev_type_name is flagged setStore(false) and paired with dev_type_name_key, which takes
        // the shared message-key descriptor.
        this.addColumn(new Column("dev_type_name", IotColumnDescDef.DEV_TYPE_NAME, false))
                .setStore(false);
        this.addColumn(new Column("dev_type_name_key", CoreColumnDescDef.MESSAGE_KEY, false));
        // setDefValue acts on the Column before addColumn receives it; is_valid below instead
        // chains it on addColumn's result.
        this.addColumn(new Column("is_preset", IotColumnDescDef.IS_PRESET)
                .setDefValue("n"));
        this.addColumn(new Column("is_valid", IotColumnDescDef.IS_VALID, false))
                .setDefValue("y");
        this.addColumn(new Column("remark", IotColumnDescDef.REMARK));

        this.addIndex(new Index("pk_iot_dev_type", IndexType.PRIMARY_KEY, new String[]{"dev_type_code"}));

    }

}
