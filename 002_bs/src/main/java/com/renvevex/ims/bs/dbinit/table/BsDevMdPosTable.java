/*
 * Declares bs_dev_md_pos, the per-organisation position table for a device model. Positions are
 * grouped by sub_code and carry a sequence, a type, a track count and a mixed flag. Each may also
 * name a module_no and a slot_no.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsDevMdPosTable extends Table {

    public BsDevMdPosTable() {
        super("bs_dev_md_pos", "设备型号上料位置基础表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("dmd_code", BsColumnDescDef.DMD_CODE, false));
        addColumn(new Column("sub_code", BsColumnDescDef.SUB_CODE, false));
        addColumn(new Column("pos_code", BsColumnDescDef.POS_CODE, false));
        addColumn(new Column("pos_seq", BsColumnDescDef.POS_SEQ, false));
        // pos_type passes false and sets no default, so no default backs it, unlike in
        // bs_dev_md_pos_def.
        addColumn(new Column("pos_type", BsColumnDescDef.POS_TYPE, false));
        addColumn(new Column("track_num", BsColumnDescDef.TRACK_NUM, false))
                .setDefValue(0);
        addColumn(new Column("is_mixed", BsColumnDescDef.IS_MIXED, false))
                .setDefValue("n");
        addColumn(new Column("module_no", BsColumnDescDef.MODULE_NO));
        addColumn(new Column("slot_no", BsColumnDescDef.SLOT_NO));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // The key order is dmd_code, sub_code, pos_code, org_code. org_code comes last even though
        // it is the first column added, so the key's leading column is dmd_code.
        addIndex(new Index(
                "pk_bs_dev_md_pos",
                IndexType.PRIMARY_KEY,
                new String[]{
                        "dmd_code",
                        "sub_code",
                        "pos_code",
                        "org_code"
                }
        ));
    }
}
