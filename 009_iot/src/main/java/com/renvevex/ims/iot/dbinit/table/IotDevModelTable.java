/*
 * Describes the iot_dev_model table, keyed by dev_model_code. Alongside the name and message-key
 * pair, each model carries industry, device type and brand codes. The constructor sets system code
 * iot, then adds the columns and the primary key.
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
 * IotDevModelTable
 * 设备型号表
 */
@DbMetaData
public class IotDevModelTable extends Table {

    /**
     * 构造函数
     */
    public IotDevModelTable() {
        super("iot_dev_model", "IOT设备型号表");
        this.setSystemCode("iot");

        this.addColumn(new Column("dev_model_code", IotColumnDescDef.DEV_MODEL_CODE, false));
        // dev_model_name is flagged setStore(false) and paired with dev_model_name_key, which
        // takes the shared message-key descriptor.
        this.addColumn(new Column("dev_model_name", IotColumnDescDef.DEV_MODEL_NAME, false))
                .setStore(false);
        this.addColumn(new Column("dev_model_name_key", CoreColumnDescDef.MESSAGE_KEY, false));
        // industry_code, dev_type_code and dev_brand_code share their names with the primary-key
        // columns of iot_industry, iot_dev_type and iot_dev_brand; they omit the third argument,
        // and no index is declared on them here.
        this.addColumn(new Column("industry_code", IotColumnDescDef.INDUSTRY_CODE));
        this.addColumn(new Column("dev_type_code", IotColumnDescDef.DEV_TYPE_CODE));
        this.addColumn(new Column("dev_brand_code", IotColumnDescDef.DEV_BRAND_CODE));
        this.addColumn(new Column("is_preset", IotColumnDescDef.IS_PRESET)
                .setDefValue("n"));
        this.addColumn(new Column("is_valid", IotColumnDescDef.IS_VALID, false))
                .setDefValue("y");
        this.addColumn(new Column("remark", IotColumnDescDef.REMARK));

        this.addIndex(new Index("pk_iot_dev_model", IndexType.PRIMARY_KEY, new String[]{"dev_model_code"}));

    }

}
