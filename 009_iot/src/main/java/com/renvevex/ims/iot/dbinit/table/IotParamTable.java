/*
 * Declares iot_param, a catalogue of parameters keyed by iot_param_code. Each parameter is
 * assigned to a type through iot_param_type_code, which is the primary key column of
 * iot_param_type. Unlike the message and SMT tables, it sets no partitioning. Name and description
 * are held as message keys rather than as text.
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
 * 设备参数表
 */
@DbMetaData
public class IotParamTable extends Table {
    public IotParamTable() {
        super("iot_param", "IOT参数表");
        setSystemCode("iot");
        addColumn(new Column("iot_param_code", IotColumnDescDef.IOT_PARAM_CODE,false));
        // is_valid defaults to the string "y", the same default iot_param_type gives its own
        // is_valid column.
        addColumn(new Column("is_valid", IotColumnDescDef.IS_VALID,false)).setDefValue("y");
        addColumn(new Column("seq", IotColumnDescDef.SEQ,false));
        // The name and the description are both described by CoreColumnDescDef.MESSAGE_KEY. Only
        // the name key carries the false flag; the description key does not.
        addColumn(new Column("iot_param_name_key", CoreColumnDescDef.MESSAGE_KEY,false));
        addColumn(new Column("param_value", IotColumnDescDef.PARAM_VALUE));
        addColumn(new Column("param_control_type", IotColumnDescDef.PARAM_CONTROL_TYPE,false));
        addColumn(new Column("iot_param_desc_key", CoreColumnDescDef.MESSAGE_KEY));
        addColumn(new Column("iot_param_type_code", IotColumnDescDef.IOT_PARAM_TYPE_CODE,false));
        addColumn(new Column("param_rule", IotColumnDescDef.PARAM_RULE,false));
        addColumn(new Column("remark", IotColumnDescDef.REMARK));
        // Each message-key column gets its own NON_UNIQUE index, so several parameters may share
        // one key value.
        addIndex(new Index("pk_iot_param", IndexType.PRIMARY_KEY, "iot_param_code"));
        addIndex(new Index("ix_iot_param_name_key", IndexType.NON_UNIQUE, "iot_param_name_key"));
        addIndex(new Index("ix_iot_param_desc_key", IndexType.NON_UNIQUE, "iot_param_desc_key"));
    }

}
