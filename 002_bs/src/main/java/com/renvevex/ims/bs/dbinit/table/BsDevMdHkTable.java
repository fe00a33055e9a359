/*
 * Declares bs_dev_md_hk with one row per dmd_code and organisation. It has two numeric columns,
 * msd_bx_te_l and msd_bx_te_h, both defaulting to BigDecimal.ZERO, plus an optional remark.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

@DbMetaData
public class BsDevMdHkTable extends Table {

    public BsDevMdHkTable() {
        super("bs_dev_md_hk", "设备型号烘烤箱属性表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("dmd_code", BsColumnDescDef.DMD_CODE, false));
        // Both columns default to zero, so a row inserted without them reads 0 and 0. The schema
        // sets no ordering rule between the _l and _h values.
        addColumn(new Column("msd_bx_te_l", BsColumnDescDef.MSD_BX_TE_L, false))
                .setDefValue(BigDecimal.ZERO);
        addColumn(new Column("msd_bx_te_h", BsColumnDescDef.MSD_BX_TE_H, false))
                .setDefValue(BigDecimal.ZERO);
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        addIndex(new Index(
                "pk_bs_dev_md_hk",
                IndexType.PRIMARY_KEY,
                new String[]{
                        "dmd_code",
                        "org_code"
                }
        ));
    }
}
