/*
 * Declares bs_wpparm_lbtime, which holds time limits from a product process parameter row to a
 * following process. The constructor adds two key columns, four limit columns and a remark, then
 * the composite primary key.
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
public class BsWpparmLbtimeTable extends Table {
    public BsWpparmLbtimeTable() {
        super("bs_wpparm_lbtime", "产品工序时间控制表");
        setSystemCode("bs");
        addColumn(new Column("prod_wpparm_code", BsColumnDescDef.PROD_WPPARM_CODE, false));
        addColumn(new Column("after_wp_code", BsColumnDescDef.AFTER_WP_CODE, false));
        // Maximum and minimum limits each come in a plain form and an _ew_ form. All four default
        // to BigDecimal.ZERO, so a row that gives none of them holds zero for every bound.
        addColumn(new Column("lb_max_dpart", BsColumnDescDef.LB_MAX_DPART, false))
                .setDefValue(BigDecimal.ZERO);
        addColumn(new Column("lb_max_ew_dpart", BsColumnDescDef.LB_MAX_EW_DPART, false))
                .setDefValue(BigDecimal.ZERO);
        addColumn(new Column("lb_min_dpart", BsColumnDescDef.LB_MIN_DPART, false))
                .setDefValue(BigDecimal.ZERO);
        addColumn(new Column("lb_min_ew_dpart", BsColumnDescDef.LB_MIN_EW_DPART, false))
                .setDefValue(BigDecimal.ZERO);
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // The key pairs prod_wpparm_code, which is the primary key of bs_wpparm, with
        // after_wp_code. This means each parameter row has at most one limit set per following
        // process code.
        addIndex(new Index("pk_bs_wpparm_lbtime", IndexType.PRIMARY_KEY, "prod_wpparm_code", "after_wp_code"));
    }
}
