/*
 * Describes the iot_collect_dev table, which ties a collect code to organization, device and
 * device-driver codes. The constructor sets system code iot, adds the columns and declares a
 * two-column primary key.
 */
package com.renvevex.ims.iot.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.iot.util.IotColumnDescDef;

/**
 * IotCollectDevTable
 * 采集点设备配置表
 */
@DbMetaData
public class IotCollectDevTable extends Table {

    /**
     * 构造函数
     */
    public IotCollectDevTable() {
        super("iot_collect_dev", "IOT采集点表");
        this.setSystemCode("iot");

        this.addColumn(new Column("collect_code", IotColumnDescDef.COLLECT_CODE, false));
        // seq forms the key together with collect_code, so one collect code can own many rows,
        // e.g. (C1, 1) and (C1, 2), as long as each seq differs.
        this.addColumn(new Column("seq", IotColumnDescDef.SEQ, false));
        // collect_point_code is the only column in this table flagged setStore(false).
        this.addColumn(new Column("collect_point_code", IotColumnDescDef.COLLECT_POINT_CODE))
                .setStore(false);
        this.addColumn(new Column("org_code", IotColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("iot_dev_code", IotColumnDescDef.IOT_DEV_CODE, false));
        this.addColumn(new Column("dev_driver_code", IotColumnDescDef.DEV_DRIVER_CODE, false));
        this.addColumn(new Column("collect_params", IotColumnDescDef.COLLECT_PARAMS));
        // collect_post_type gets the string default iot, and is_default_collect below gets y.
        this.addColumn(new Column("collect_post_type", IotColumnDescDef.COLLECT_POST_TYPE))
                .setDefValue("iot");
        this.addColumn(new Column("custom_url", IotColumnDescDef.CUSTOM_URL));
        this.addColumn(new Column("is_default_collect",IotColumnDescDef.IS_DEFAULT_COLLECT, false))
                .setDefValue("y");
        this.addColumn(new Column("remark", IotColumnDescDef.REMARK));

        this.addIndex(new Index("pk_iot_collect_dev", IndexType.PRIMARY_KEY, new String[]{"collect_code", "seq"}));

    }

}
