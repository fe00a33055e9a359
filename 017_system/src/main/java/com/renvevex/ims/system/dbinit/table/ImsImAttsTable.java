/*
 * Describes ims_im_atts, the message-platform attachment table: one row per att_code, ten columns
 * under system code "system", and a non-unique index on att_ref_id. att_code also leads the key of
 * ims_im_atts_data.
 */
package com.renvevex.ims.system.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.util.CoreColumnDescDef;

@DbMetaData
public class ImsImAttsTable extends Table {

    public ImsImAttsTable() {
        super("ims_im_atts", "消息平台附件表");
        setSystemCode("system");

        addColumn(new Column("att_code", CoreColumnDescDef.ATT_CODE, false));
        addColumn(new Column("att_ref_id", CoreColumnDescDef.ATT_REF_ID, false));
        addColumn(new Column("att_name", CoreColumnDescDef.ATT_NAME, false));

        // Defaults are attached through the Column that addColumn returns: 'd' for att_st_type
        // here, and 'n' for compress_flg and is_preset below.
        addColumn(new Column("att_st_type", CoreColumnDescDef.ATT_ST_TYPE, false)).setDefValue("d");

        addColumn(new Column("compress_flg", CoreColumnDescDef.COMPRESS_FLG, false)).setDefValue("n");

        addColumn(new Column("att_size", CoreColumnDescDef.ATT_SIZE, false));
        addColumn(new Column("mime_type", CoreColumnDescDef.MIME_TYPE));

        // is_preset is built with the two-argument Column constructor, unlike the other defaulted
        // columns, yet it still gets a default.
        addColumn(new Column("is_preset", CoreColumnDescDef.IS_PRESET)).setDefValue("n");

        addColumn(new Column("model_code", CoreColumnDescDef.MODEL_CODE));

        addColumn(new Column("att_spec", CoreColumnDescDef.ATT_SPEC));

        addIndex(new Index("pk_ims_im_atts", IndexType.PRIMARY_KEY, new String[] {
            "att_code"
        }));

        // The index is non-unique, so several attachments may share one att_ref_id.
        addIndex(new Index("ix_ims_im_atts_att_ref_id", IndexType.NON_UNIQUE, new String[] {
            "att_ref_id"
        }));
    }
}
