/*
 * Declares bs_wpparm, with one parameter row per prod_wpparm_code for a product, process step,
 * tp_code and organisation. The constructor adds rounding settings, a wrule_code link, warning
 * thresholds, a first-piece flag and overall time limits, most with fixed defaults. It then adds
 * the primary key, a unique key and an index. Rows of bs_wpparm_lbtime point back here through
 * prod_wpparm_code.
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
public class BsWpparmTable extends Table {
    public BsWpparmTable() {
        super("bs_wpparm", "产品工序参数表");
        setSystemCode("bs");
        addColumn(new Column("prod_wpparm_code", BsColumnDescDef.PROD_WPPARM_CODE, false));
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("prod_code", BsColumnDescDef.PROD_CODE, false));
        addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE, false));
        addColumn(new Column("tp_code", BsColumnDescDef.TP_CODE));
        // is_rnd_wp_type defaults to 0, rnd_wp_type to 100 and rnd_ctl_type to 0. The separate
        // rnd_wp_nu and rnd_wp_de columns both default to BigDecimal.ZERO.
        addColumn(new Column("is_rnd_wp_type", BsColumnDescDef.IS_RND_WP_TYPE, false))
                .setDefValue(0);
        addColumn(new Column("rnd_wp_type", BsColumnDescDef.RND_WP_TYPE, false))
                .setDefValue(100);
        addColumn(new Column("rnd_wp_nu", BsColumnDescDef.RND_WP_NU, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("rnd_wp_de", BsColumnDescDef.RND_WP_DE, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("rnd_ctl_type", BsColumnDescDef.RND_CTL_TYPE, false))
                .setDefValue(0);
        addColumn(new Column("wrule_code", BsColumnDescDef.WRULE_CODE));
        // bat_qc_rnd_type does not pass the third constructor argument that its neighbours pass as
        // false, yet it still gets a default of 1.
        addColumn(new Column("bat_qc_rnd_type", BsColumnDescDef.BAT_QC_RND_TYPE))
                .setDefValue(1);
        addColumn(new Column("std_warn_fpy", BsColumnDescDef.STD_WARN_FPY, false))
                .setDefValue(BigDecimal.ZERO);
        addColumn(new Column("std_warn_fr", BsColumnDescDef.STD_WARN_FR, false))
                .setDefValue(BigDecimal.ZERO);
        addColumn(new Column("is_pspl_fst", BsColumnDescDef.IS_PSPL_FST, false))
                .setDefValue("n");

        // lbwp_dpart_dtsrc also omits that argument and defaults to 0. The max and min limits
        // beside it default to BigDecimal.ZERO, like the per-process limits in bs_wpparm_lbtime.
        addColumn(new Column("lbwp_dpart_dtsrc", BsColumnDescDef.LBWP_DPART_DTSRC))
                .setDefValue(0);
        addColumn(new Column("lbwp_max_dpart", BsColumnDescDef.LBWP_MAX_DPART, false))
                .setDefValue(BigDecimal.ZERO);
        addColumn(new Column("lbwp_min_dpart", BsColumnDescDef.LBWP_MIN_DPART, false))
                .setDefValue(BigDecimal.ZERO);
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        addIndex(new Index("pk_bs_wpparm", IndexType.PRIMARY_KEY, "prod_wpparm_code"));
        // This key allows one parameter row per product, tp_code, process step and organisation.
        // Unlike the header tables, bom_ver and bom_side play no part in it.
        addIndex(new Index("uk_bs_wpparm", IndexType.UNIQUE, "prod_code", "tp_code", "wp_code", "org_code"));
        // updated_date is indexed here, although this constructor does not add it as a column.
        addIndex(new Index("ix_bs_wpparm_fixed", IndexType.NON_UNIQUE, "updated_date"));

    }
}
