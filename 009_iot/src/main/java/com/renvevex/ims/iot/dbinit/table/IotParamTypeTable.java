/*
 * Declares iot_param_type, the non-partitioned list of parameter types that iot_param refers to
 * through iot_param_type_code. Each type has an ordering in seq, a validity flag and a name
 * message key.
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
 * 设备参数分类表
 */
@DbMetaData
public class IotParamTypeTable extends Table {
    public IotParamTypeTable() {
        super("iot_param_type", "IOT参数分类表");
        setSystemCode("iot");
        addColumn(new Column("iot_param_type_code", IotColumnDescDef.IOT_PARAM_TYPE_CODE,false));
        addColumn(new Column("seq", IotColumnDescDef.SEQ,false));
        addColumn(new Column("is_valid", IotColumnDescDef.IS_VALID,false)).setDefValue("y");
        addColumn(new Column("iot_param_type_name_key", CoreColumnDescDef.MESSAGE_KEY,false));
        // iot_param_type_name is the only column in these tables marked with setStore(false); it
        // sits alongside iot_param_type_name_key, which is indexed below.
        addColumn(new Column("iot_param_type_name", IotColumnDescDef.IOT_PARAM_TYPE_NAME,false)).setStore(false);
        addColumn(new Column("remark", IotColumnDescDef.REMARK));
        // The name-key index is NON_UNIQUE, so two types may carry the same key; only
        // iot_param_type_code must be distinct.
        addIndex(new Index("pk_iot_param_type", IndexType.PRIMARY_KEY, "iot_param_type_code"));
        addIndex(new Index("ix_iot_param_type_name_key", IndexType.NON_UNIQUE, "iot_param_type_name_key"));
    }

}
