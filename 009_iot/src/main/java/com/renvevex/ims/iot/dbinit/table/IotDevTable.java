/*
 * Describes the iot_dev table, one row per device within an organization, holding its name and
 * model code. The constructor sets system code iot, then adds the columns and a two-column primary
 * key.
 */
package com.renvevex.ims.iot.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.iot.util.IotColumnDescDef;

/**
 * IotDevTable
 * 设备信息表
 */
@DbMetaData
public class IotDevTable extends Table {

    /**
     * 构造函数
     */
    public IotDevTable() {
        super("iot_dev", "IOT设备信息表");
        this.setSystemCode("iot");

        this.addColumn(new Column("org_code", IotColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("iot_dev_code", IotColumnDescDef.IOT_DEV_CODE, false));
        this.addColumn(new Column("iot_dev_name", IotColumnDescDef.IOT_DEV_NAME, false));
        this.addColumn(new Column("dev_model_code", IotColumnDescDef.DEV_MODEL_CODE, false));
        // dev_on_stat chains setStore(false) and a default of 0 on the same column.
        this.addColumn(new Column("dev_on_stat", IotColumnDescDef.DEV_ON_STAT))
              .setStore(false)
              .setDefValue(0);
        this.addColumn(new Column("is_valid", IotColumnDescDef.IS_VALID))
                .setDefValue("y");
        this.addColumn(new Column("remark", IotColumnDescDef.REMARK));

        // Because the key is (iot_dev_code, org_code), the same device code may appear under two
        // organizations, e.g. (D1, O1) and (D1, O2), but only once in each.
        this.addIndex(new Index("pk_iot_dev", IndexType.PRIMARY_KEY, new String[]{"iot_dev_code", "org_code"}));

    }

}
