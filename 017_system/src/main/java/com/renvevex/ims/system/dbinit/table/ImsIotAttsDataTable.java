/*
 * Describes ims_iot_atts_data, the database store for general IOT attachment contents, with the
 * same five columns and (att_code, seq) key as ims_im_atts_data under system code "system". Unlike
 * that table, it is partitioned on created_date with a MONTH cycle of value 3; created_date is
 * given as a string and is not among the columns this constructor adds.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

@DbMetaData
public class ImsIotAttsDataTable extends Table {

    public ImsIotAttsDataTable() {
        super("ims_iot_atts_data", "通用IOT附件数据库存储表");
        setSystemCode("system");

        addColumn(new Column("att_code", CoreColumnDescDef.ATT_CODE, false));
        addColumn(new Column("seq", CoreColumnDescDef.SEQ, false));
        addColumn(new Column("att_data", CoreColumnDescDef.ATT_DATA));
        addColumn(new Column("att_raw_size", CoreColumnDescDef.ATT_RAW_SIZE, false));
        // is_valid defaults to 'n' through the Column that addColumn returns.
        addColumn(new Column("is_valid", CoreColumnDescDef.IS_VALID, false)).setDefValue("n");

        //分区字段
        setPartitionColumnCode("created_date");
        //分区类型
        setPartitionCycleType(PartitionCycleType.MONTH);
        //多少月一个分区
        setCycleValue(3);

        // The key (att_code, seq) allows many rows per attachment, one per seq: (X, 1) and (X, 2)
        // can both exist, but a second (X, 1) cannot.
        addIndex(new Index("pk_ims_iot_atts_data", IndexType.PRIMARY_KEY, new String[] {
                "att_code","seq"
        }));

    }
}
