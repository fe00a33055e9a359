/*
 * Describes the iot_collect table, keyed by collect_code alone. The constructor sets system code
 * iot, then adds the columns and the primary key.
 */
package com.renvevex.ims.iot.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.iot.util.IotColumnDescDef;

/**
 * IotCollectTable
 * 采集端表
 */
@DbMetaData
public class IotCollectTable extends Table {

    /**
     * 构造函数
     */
    public IotCollectTable() {
        super("iot_collect", "IOT采集端表");
        this.setSystemCode("iot");

        this.addColumn(new Column("collect_code", IotColumnDescDef.COLLECT_CODE, false));
        this.addColumn(new Column("collect_name", IotColumnDescDef.COLLECT_NAME, false));
        // command_post_mode gets the integer default 1.
        this.addColumn(new Column("command_post_mode", IotColumnDescDef.COMMAND_POST_MODE, false))
                .setDefValue(1);
        // collect_on_stat chains setStore(false) and a default of 0 on the same column, as
        // dev_on_stat does in the device table; is_valid below defaults to y.
        this.addColumn(new Column("collect_on_stat", IotColumnDescDef.COLLECT_ON_STAT))
                .setStore(false)
                .setDefValue(0);
        this.addColumn(new Column("is_valid", IotColumnDescDef.IS_VALID, false))
                .setDefValue("y");
        this.addColumn(new Column("remark", IotColumnDescDef.REMARK));

        this.addIndex(new Index("pk_iot_collect", IndexType.PRIMARY_KEY, new String[]{"collect_code"}));

    }

}
