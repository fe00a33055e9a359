/*
 * Declares the iot_mes_devparam table under system code iot, entirely inside its constructor: its
 * columns, monthly partitioning on created_date, and indexes. Each row ties one parameter reading
 * to a device, a work order (mo_code) and a process step (wp_code). The row links back to its
 * source message through iot_msg_id. The four secondary indexes cover the two device codes,
 * mo_code and tp_attr_code.
 */
package com.renvevex.ims.iot.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.iot.util.IotColumnDescDef;

/**
 * 工序过站设备参数表
 */
@DbMetaData
public class IotMesDevparamTable extends Table {

    public IotMesDevparamTable() {
        super("iot_mes_devparam", "IOT工序过站设备参数表");
        setSystemCode("iot");
        // devparam_id is the primary key column (see pk_iot_mes_devparam). Like most columns here
        // it is built with the false flag; pl_code, tp_attr_value, unit, tp_attr_std and remark
        // are built without it.
        addColumn(new Column("devparam_id",IotColumnDescDef.DEVPARAM_ID,false));
        addColumn(new Column("iot_msg_id", IotColumnDescDef.IOT_MSG_ID,false));
        addColumn(new Column("org_code", IotColumnDescDef.ORG_CODE,false));
        addColumn(new Column("iot_dev_code",IotColumnDescDef.IOT_DEV_CODE,false));
        addColumn(new Column("dev_code",IotColumnDescDef.DEV_CODE,false));
        addColumn(new Column("pl_code",IotColumnDescDef.PL_CODE));
        addColumn(new Column("mo_code",IotColumnDescDef.MO_CODE,false));
        addColumn(new Column("wp_code",IotColumnDescDef.WP_CODE,false));
        addColumn(new Column("tp_attr_code",IotColumnDescDef.TP_ATTR_CODE,false));
        addColumn(new Column("tp_attr_name",IotColumnDescDef.TP_ATTR_NAME,false));
        addColumn(new Column("tp_attr_value",IotColumnDescDef.TP_ATTR_VALUE));
        addColumn(new Column("unit",IotColumnDescDef.UNIT));
        // addColumn returns an object that accepts a default, so tp_attr_type defaults to 1 here
        // and tp_attr_rs defaults to 0 two lines below.
        addColumn(new Column("tp_attr_type",IotColumnDescDef.TP_ATTR_TYPE,false)).setDefValue(1);
        addColumn(new Column("tp_attr_std",IotColumnDescDef.TP_ATTR_STD));
        addColumn(new Column("tp_attr_rs",IotColumnDescDef.TP_ATTR_RS,false)).setDefValue(0);
        addColumn(new Column("remark", IotColumnDescDef.REMARK));

        // Partitions on created_date with a MONTH cycle type and cycle value 3, the same three
        // settings used by iot_mes_lbwpinfo, iot_message, iot_message_body and iot_smt_board.
        setPartitionColumnCode("created_date");
        setPartitionCycleType(PartitionCycleType.MONTH);
        setCycleValue(3);

        // Only devparam_id is unique. The other four indexes are NON_UNIQUE and cover one column
        // each, so many rows may share a device, work order or attribute code.
        addIndex(new Index("pk_iot_mes_devparam", IndexType.PRIMARY_KEY, "devparam_id"));
        addIndex(new Index("ix_iot_mes_devparam_1", IndexType.NON_UNIQUE, "iot_dev_code"));
        addIndex(new Index("ix_iot_mes_devparam_2", IndexType.NON_UNIQUE, "dev_code"));
        addIndex(new Index("ix_iot_mes_devparam_3", IndexType.NON_UNIQUE, "mo_code"));
        addIndex(new Index("ix_iot_mes_devparam_4", IndexType.NON_UNIQUE, "tp_attr_code"));
    }

}
