/*
 * Describes the iot_dev_warning table, which maps a device's warning codes to IoT warning codes
 * and adds a level, a description and an abnormal code. The constructor sets system code iot, then
 * adds the columns and a four-column key.
 */
package com.renvevex.ims.iot.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.iot.util.IotColumnDescDef;

/**
 * IotDevWarningTable
 * 设备报警对照表
 */
@DbMetaData
public class IotDevWarningTable extends Table {

    /**
     * 构造函数
     */
    public IotDevWarningTable() {
        super("iot_dev_warning", "IOT设备报警对照表");
        this.setSystemCode("iot");

        this.addColumn(new Column("org_code", IotColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("iot_dev_code", IotColumnDescDef.IOT_DEV_CODE, false));
        this.addColumn(new Column("iot_warning_code", IotColumnDescDef.IOT_WARNING_CODE, false));
        this.addColumn(new Column("dev_warning_code", IotColumnDescDef.DEV_WARNING_CODE, false));
        // warning_level gets the integer default 1.
        this.addColumn(new Column("warning_level", IotColumnDescDef.WARNING_LEVEL, false))
                    .setDefValue(1);
        this.addColumn(new Column("warning_desc", IotColumnDescDef.WARNING_DESC, false));
        // abnormal_code and remark are the only columns here added without the false argument.
        this.addColumn(new Column("abnormal_code", IotColumnDescDef.ABNORMAL_CODE));
        this.addColumn(new Column("remark", IotColumnDescDef.REMARK));

        // With all four codes in the key, one device warning code can map to several IoT warning
        // codes for the same device and organization, e.g. (D1, W1, X, O1) and (D1, W2, X, O1),
        // each combination once.
        this.addIndex(new Index("pk_iot_dev_warning", IndexType.PRIMARY_KEY,
                new String[]{"iot_dev_code", "iot_warning_code", "dev_warning_code", "org_code"})
        );

    }

}
