/*
 * Describes the iot_dev_brand table, keyed by dev_brand_code. The constructor sets system code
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
 * IotDevBrandTable
 * 设备品牌表
 */
@DbMetaData
public class IotDevBrandTable extends Table {

    /**
     * 构造函数
     */
    public IotDevBrandTable() {
        super("iot_dev_brand", "IOT设备品牌表");
        this.setSystemCode("iot");

        this.addColumn(new Column("dev_brand_code", IotColumnDescDef.DEV_BRAND_CODE, false));
        // dev_brand_name is flagged setStore(false) and sits beside dev_brand_name_key, which
        // takes the shared message-key descriptor.
        this.addColumn(new Column("dev_brand_name", IotColumnDescDef.DEV_BRAND_NAME, false))
                .setStore(false);
        this.addColumn(new Column("dev_brand_name_key", CoreColumnDescDef.MESSAGE_KEY, false));
        // Here setDefValue is called on the new Column inside the argument, so the default n is
        // set before addColumn receives it; is_valid below chains setDefValue on addColumn's
        // result instead.
        this.addColumn(new Column("is_preset", IotColumnDescDef.IS_PRESET)
                .setDefValue("n"));
        this.addColumn(new Column("is_valid", IotColumnDescDef.IS_VALID, false))
                .setDefValue("y");
        this.addColumn(new Column("remark", IotColumnDescDef.REMARK));

        this.addIndex(new Index("pk_iot_dev_brand", IndexType.PRIMARY_KEY, new String[]{"dev_brand_code"}));

    }

}
