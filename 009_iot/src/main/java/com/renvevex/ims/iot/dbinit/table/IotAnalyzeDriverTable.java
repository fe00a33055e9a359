/*
 * Describes the iot_analyze_driver table to the dbinit framework. The constructor does all the
 * work: it names the table, tags it with system code iot, adds the columns and ends with a
 * one-column primary key on analyze_driver_code. The definition is complete once the object has
 * been constructed.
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
 * IotAnalyzeDriverTable
 * 服务组件表
 */
@DbMetaData
public class IotAnalyzeDriverTable extends Table {

    /**
     * 构造函数
     */
    public IotAnalyzeDriverTable() {
        super("iot_analyze_driver", "IOT服务组件表");
        this.setSystemCode("iot");

        this.addColumn(new Column("analyze_driver_code", IotColumnDescDef.ANALYZE_DRIVER_CODE, false));
        // The display name is flagged setStore(false) and paired with analyze_driver_name_key,
        // which takes the shared message-key descriptor instead of an IoT one.
        this.addColumn(new Column("analyze_driver_name", IotColumnDescDef.ANALYZE_DRIVER_NAME, false))
                .setStore(false);
        this.addColumn(new Column("analyze_driver_name_key", CoreColumnDescDef.MESSAGE_KEY, false));
        // analyze_type gets the integer default 1, while is_valid and is_preset below get the
        // string defaults y and n.
        this.addColumn(new Column("analyze_type", IotColumnDescDef.ANALYZE_TYPE, false))
                .setDefValue(1);
        this.addColumn(new Column("analyze_class_name", IotColumnDescDef.ANALYZE_CLASS_NAME, false));
        this.addColumn(new Column("is_valid", IotColumnDescDef.IS_VALID))
                .setDefValue("y");
        this.addColumn(new Column("is_preset", IotColumnDescDef.IS_PRESET))
                .setDefValue("n");
        this.addColumn(new Column("remark", IotColumnDescDef.REMARK));

        this.addIndex(new Index("pk_iot_analyze_driver", IndexType.PRIMARY_KEY, new String[]{"analyze_driver_code"}));

    }

}
