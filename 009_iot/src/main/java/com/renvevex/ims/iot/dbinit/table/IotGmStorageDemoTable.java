/*
 * Describes the iot_gm_storage_demo table on top of BaseIotGmStorageTable rather than Table. The
 * super call passes the name and description, then the constructor sets system code iot, adds
 * three demo columns and declares two non-unique indexes.
 */
package com.renvevex.ims.iot.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.iot.util.BaseIotGmStorageTable;
import com.renvevex.ims.iot.util.IotColumnDescDef;

/**
 * IotGmStorageDemoTable
 * IOT存储演示表
 */
@DbMetaData
public class IotGmStorageDemoTable extends BaseIotGmStorageTable {

    /**
     * 构造函数
     */
    public IotGmStorageDemoTable() {
        super("iot_gm_storage_demo", "IOT存储演示表");
        this.setSystemCode("iot");

        this.addColumn(new Column("iot_demo_field1", IotColumnDescDef.IOT_DEMO_FIELD1));
        this.addColumn(new Column("iot_demo_field2", IotColumnDescDef.IOT_DEMO_FIELD2));
        this.addColumn(new Column("iot_demo_field3", IotColumnDescDef.IOT_DEMO_FIELD3));

        // mo_code and iot_dev_code are not added in this constructor, so these indexes depend on
        // columns defined by the base class; no primary key is declared here.
        this.addIndex(new Index("ix_iot_gm_storage_demo_1", IndexType.NON_UNIQUE, new String[] {"mo_code"}));
        this.addIndex(new Index("ix_iot_gm_storage_demo_2", IndexType.NON_UNIQUE, new String[] {"iot_dev_code"}));
    }

}
