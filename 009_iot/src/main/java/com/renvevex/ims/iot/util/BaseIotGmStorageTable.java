/*
 * Defines a storage table whose name and description are given by the caller. It has seven code
 * columns described by IotColumnDescDef, and a primary key on iot_storage_code.
 */
package com.renvevex.ims.iot.util;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 物联网-通用仓库信息表对象
 */
public class BaseIotGmStorageTable extends Table {

    /**
     * 构造函数
     * 
     * @param name
     *            表名
     * @param desc
     *            表描述
     */
    public BaseIotGmStorageTable(final String name, final String desc) {
        super(name, desc);

        // Three columns, iot_storage_code, org_code and iot_dev_code, pass false as the third
        // argument; the others use the two-argument form.
        addColumn(new Column("iot_storage_code", IotColumnDescDef.IOT_STORAGE_CODE, false));
        addColumn(new Column("org_code", IotColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mo_code", IotColumnDescDef.MO_CODE));
        addColumn(new Column("pl_code", IotColumnDescDef.PL_CODE));
        addColumn(new Column("dev_code", IotColumnDescDef.DEV_CODE));
        addColumn(new Column("iot_dev_code", IotColumnDescDef.IOT_DEV_CODE, false));
        addColumn(new Column("wp_code", IotColumnDescDef.WP_CODE));

        // The primary key name is built from the table name, so a table "t1" gets "pk_t1".
        addIndex(new Index("pk_" + name, IndexType.PRIMARY_KEY, new String[] {"iot_storage_code"}));
    }
}
