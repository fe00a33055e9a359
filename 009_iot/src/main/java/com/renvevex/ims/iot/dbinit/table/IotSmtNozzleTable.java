/*
 * Declares iot_smt_nozzle, where each row records suck and loss counts for one nozzle_code at a
 * device's sub_code and pos_code. Rows are keyed by nz_id and partitioned monthly on created_date
 * with cycle value 4.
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
 * 贴片吸嘴吸取数表
 */
@DbMetaData
public class IotSmtNozzleTable extends Table {
    public IotSmtNozzleTable() {
        super("iot_smt_nozzle", "IOT贴片吸嘴吸取数表");
        setSystemCode("iot");
        addColumn(new Column("nz_id",IotColumnDescDef.NZ_ID,false));
        addColumn(new Column("org_code", IotColumnDescDef.ORG_CODE,false));
        addColumn(new Column("iot_dev_code",IotColumnDescDef.IOT_DEV_CODE,false));
        addColumn(new Column("sub_code",IotColumnDescDef.SUB_CODE,false));
        addColumn(new Column("pos_code",IotColumnDescDef.POS_CODE,false));
        // nozzle_code is what sets these rows apart from iot_smt_muinfo, which has the same
        // sub_code and pos_code columns but no nozzle column.
        addColumn(new Column("nozzle_code",IotColumnDescDef.NOZZLE_CODE,false));
        // Both counters default to 0. Unlike iot_smt_muinfo and iot_smt_board, this table has no
        // track_num or dev_time column.
        addColumn(new Column("suck_qty",IotColumnDescDef.SUCK_QTY,false)).setDefValue(0);
        addColumn(new Column("loss_qty",IotColumnDescDef.LOSS_QTY,false)).setDefValue(0);
        addColumn(new Column("iot_msg_id", IotColumnDescDef.IOT_MSG_ID));
        addColumn(new Column("remark", IotColumnDescDef.REMARK));

        setPartitionColumnCode("created_date");
        setPartitionCycleType(PartitionCycleType.MONTH);
        // A cycle value of 4 is the largest set by any partitioned table in this package; the
        // others use 2 or 3.
        setCycleValue(4);

        // As in the other SMT tables, iot_dev_code is the only secondary index; nozzle_code and
        // iot_msg_id are not indexed.
        addIndex(new Index("pk_iot_smt_nozzle", IndexType.PRIMARY_KEY, "nz_id"));
        addIndex(new Index("ix_iot_smt_nozzle_1", IndexType.NON_UNIQUE, "iot_dev_code"));
    }
}
