/*
 * Declares bs_dev_md, the main device model table for system bs. It holds a code and name, type
 * codes, y/n flags, pricing, four day-count columns and an optional remark, keyed by dmd_code and
 * org_code with one extra index.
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
public class BsDevMdTable extends Table {

    public BsDevMdTable() {
        super("bs_dev_md", "设备型号表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("dmd_code", BsColumnDescDef.DMD_CODE, false));
        addColumn(new Column("dmd_name", BsColumnDescDef.DMD_NAME, false));
        addColumn(new Column("dtype_code", BsColumnDescDef.DTYPE_CODE));
        // dmd_type defaults to the integer 1, whereas the y/n flags that follow default to the
        // string n.
        addColumn(new Column("dmd_type", BsColumnDescDef.DMD_TYPE, false))
                .setDefValue(1);
        addColumn(new Column("pro_ana_id", BsColumnDescDef.PRO_ANA_ID));
        addColumn(new Column("is_vm_dev", BsColumnDescDef.IS_VM_DEV, false))
                .setDefValue("n");
        addColumn(new Column("incl_loc", BsColumnDescDef.INCL_LOC, false))
                .setDefValue("n");
        addColumn(new Column("is_dev_chk", BsColumnDescDef.IS_DEV_CHK, false))
                .setDefValue("n");
        // dev_chk_hour uses the two-argument form with an integer 0 default. The day columns below
        // pass false and default to BigDecimal.ZERO instead.
        addColumn(new Column("dev_chk_hour", BsColumnDescDef.DEV_CHK_HOUR))
                .setDefValue(0);
        addColumn(new Column("purchase_url", BsColumnDescDef.PURCHASE_URL));
        addColumn(new Column("currency_code", BsColumnDescDef.CURRENCY_CODE));
        // price defaults to BigDecimal.ZERO, while currency_code above it has no default, so a row
        // can hold 0 with no currency.
        addColumn(new Column("price", BsColumnDescDef.PRICE, false))
                .setDefValue(BigDecimal.ZERO);
        addColumn(new Column("need_adjust", BsColumnDescDef.NEED_ADJUST, false))
                .setDefValue("n");
        addColumn(new Column("iadj_warn_day", BsColumnDescDef.IADJ_WARN_DAY, false))
                .setDefValue(BigDecimal.ZERO);
        addColumn(new Column("iadj_exp_day", BsColumnDescDef.IADJ_EXP_DAY, false))
                .setDefValue(BigDecimal.ZERO);
        addColumn(new Column("oadj_warn_day", BsColumnDescDef.OADJ_WARN_DAY, false))
                .setDefValue(BigDecimal.ZERO);
        addColumn(new Column("oadj_exp_day", BsColumnDescDef.OADJ_EXP_DAY, false))
                .setDefValue(BigDecimal.ZERO);
        addColumn(new Column("eam_item_code", BsColumnDescDef.EAM_ITEM_CODE));
        // is_valid defaults to y, so a row inserted without it gets y. Every other flag column in
        // this table gets n.
        addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false))
                .setDefValue("y");
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        addIndex(new Index("pk_bs_dev_md", IndexType.PRIMARY_KEY, new String[]{"dmd_code", "org_code"}));
        // This non-unique index on updated_date lets many rows share one value.
        addIndex(new Index("ix_bs_dev_md_fixed", IndexType.NON_UNIQUE, new String[]{"updated_date"}));
    }
}
