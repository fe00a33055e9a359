/*
 * Declares bs_dev_md_pos_def, position rows keyed by pro_sch_code, smt_model_pro, sub_code and
 * pos_code. Unlike bs_dev_md_pos, it has no org_code column.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsDevMdPosDefTable extends Table {

    public BsDevMdPosDefTable() {
        super("bs_dev_md_pos_def", "设备型号上料位置默认基础表");
        setSystemCode("bs");

        addColumn(new Column("pro_sch_code", BsColumnDescDef.PRO_SCH_CODE, false));
        addColumn(new Column("smt_model_pro", BsColumnDescDef.SMT_MODEL_PRO, false));
        addColumn(new Column("sub_code", BsColumnDescDef.SUB_CODE, false));
        addColumn(new Column("pos_code", BsColumnDescDef.POS_CODE, false));
        addColumn(new Column("pos_seq", BsColumnDescDef.POS_SEQ, false));
        // Here pos_type and track_num default to 0 and is_mixed defaults to n. bs_dev_md_pos, by
        // contrast, declares pos_type with no default.
        addColumn(new Column("pos_type", BsColumnDescDef.POS_TYPE, false))
                .setDefValue(0);
        addColumn(new Column("track_num", BsColumnDescDef.TRACK_NUM, false))
                .setDefValue(0);
        addColumn(new Column("is_mixed", BsColumnDescDef.IS_MIXED, false))
                .setDefValue("n");
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // With a four-part key, the same pos_code may repeat under a different sub_code, for
        // example P1 under S1 and under S2 for one scheme and model. pos_seq is outside the key
        // and may repeat.
        addIndex(new Index(
                "pk_bs_dev_md_pos_def",
                IndexType.PRIMARY_KEY,
                new String[]{
                        "pro_sch_code",
                        "smt_model_pro",
                        "sub_code",
                        "pos_code"
                }
        ));
    }
}
