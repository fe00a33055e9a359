/*
 * Describes ims_iot_atts, the general IOT attachment table, under system code "system". It has the
 * same ten columns, defaults, primary key and att_ref_id index as ims_im_atts. It also adds
 * partitioning on created_date with a MONTH cycle of value 3, the same setting as
 * ims_iot_atts_data.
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
public class ImsIotAttsTable extends Table {

    public ImsIotAttsTable() {
        super("ims_iot_atts", "通用IOT附件表");
        setSystemCode("system");

        addColumn(new Column("att_code", CoreColumnDescDef.ATT_CODE, false));
        addColumn(new Column("att_ref_id", CoreColumnDescDef.ATT_REF_ID, false));
        addColumn(new Column("att_name", CoreColumnDescDef.ATT_NAME, false));

        // Defaults are attached through the Column that addColumn returns: 'd' for att_st_type,
        // and 'n' for compress_flg and is_preset.
        addColumn(new Column("att_st_type", CoreColumnDescDef.ATT_ST_TYPE, false)).setDefValue("d");

        addColumn(new Column("compress_flg", CoreColumnDescDef.COMPRESS_FLG, false)).setDefValue("n");

        addColumn(new Column("att_size", CoreColumnDescDef.ATT_SIZE, false));
        addColumn(new Column("mime_type", CoreColumnDescDef.MIME_TYPE));

        // is_preset is built without the third false argument, yet it still gets a default.
        addColumn(new Column("is_preset", CoreColumnDescDef.IS_PRESET)).setDefValue("n");

        addColumn(new Column("model_code", CoreColumnDescDef.MODEL_CODE));

        addColumn(new Column("att_spec", CoreColumnDescDef.ATT_SPEC));

        //分区字段
        setPartitionColumnCode("created_date");
        //分区类型
        setPartitionCycleType(PartitionCycleType.MONTH);
        //多少月一个分区
        setCycleValue(3);

        // One row per att_code; att_code also leads the key of ims_iot_atts_data.
        addIndex(new Index("pk_ims_iot_atts", IndexType.PRIMARY_KEY, new String[] {
            "att_code"
        }));

        // The index is non-unique, so several attachments may share one att_ref_id.
        addIndex(new Index("ix_ims_iot_atts_att_ref_id", IndexType.NON_UNIQUE, new String[] {
            "att_ref_id"
        }));

    }
}
