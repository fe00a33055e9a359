/*
 * Defines the bs_mtrl_msd table, with one row per material and org code carrying two codes. Each
 * code has its own non-unique index, so rows can be looked up by either code alone.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsMtrlMsdTable extends Table {

    public BsMtrlMsdTable() {
        super("bs_mtrl_msd", "物料信息湿敏属性表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false));
        addColumn(new Column("msd_lv_code", BsColumnDescDef.MSD_LV_CODE, false));
        addColumn(new Column("msd_si_code", BsColumnDescDef.MSD_SI_CODE, false));

        addIndex(new Index("pk_bs_mtrl_msd", IndexType.PRIMARY_KEY, "mtrl_code", "org_code"));
        // This index is non-unique, so many materials may share one msd_lv_code; the same holds
        // for msd_si_code in the next index.
        addIndex(new Index("ix_bs_mtrl_msd_1", IndexType.NON_UNIQUE, "msd_lv_code"));
        addIndex(new Index("ix_bs_mtrl_msd_2", IndexType.NON_UNIQUE, "msd_si_code"));
    }
}
