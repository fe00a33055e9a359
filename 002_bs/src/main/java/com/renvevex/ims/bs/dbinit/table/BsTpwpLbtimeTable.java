/*
 * Defines bs_tpwp_lbtime, which holds four numeric limits for each route sequence and following
 * process (after_wp_code): lb_max_dpart, lb_max_ew_dpart, lb_min_dpart and lb_min_ew_dpart, each
 * with a def value of BigDecimal.ZERO. Remark is the only column added without false as its third
 * argument.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

/**
 * 工艺工序时间控制表。
 */
@DbMetaData
public class BsTpwpLbtimeTable extends Table {
    public BsTpwpLbtimeTable() {
        super("bs_tpwp_lbtime", "工艺工序时间控制表");
        setSystemCode("bs");
        //ids:组织代码。
        addColumn(
            new Column("org_code", BsColumnDescDef.ORG_CODE, false)
        );
        //ids:工艺路线编码。
        addColumn(
            new Column("tp_code", BsColumnDescDef.TP_CODE, false)
        );
        //ids:工艺序编码。
        addColumn(
            new Column("tp_seq", BsColumnDescDef.TP_SEQ, false)
        );
        //ids:后工序代码。
        addColumn(
            new Column("after_wp_code", BsColumnDescDef.AFTER_WP_CODE, false)
        );
        //ids:最大放置时间。
        addColumn(
            new Column("lb_max_dpart", BsColumnDescDef.LB_MAX_DPART, false)
        ).setDefValue(BigDecimal.ZERO);
        //ids:排除工程师休息时最大放置时间。
        addColumn(
            new Column("lb_max_ew_dpart", BsColumnDescDef.LB_MAX_EW_DPART, false)
        ).setDefValue(BigDecimal.ZERO);
        //ids:最小放置时间。
        addColumn(
            new Column("lb_min_dpart", BsColumnDescDef.LB_MIN_DPART, false)
        ).setDefValue(BigDecimal.ZERO);
        //ids:排除工程师休息时最小放置时间。
        addColumn(
            new Column("lb_min_ew_dpart", BsColumnDescDef.LB_MIN_EW_DPART, false)
        ).setDefValue(BigDecimal.ZERO);
        //ids:备注。
        addColumn(
            new Column("remark", BsColumnDescDef.REMARK)
        );



        // The four-part key gives a route sequence one limit row per after_wp_code within an
        // organisation, so the same sequence followed by two processes yields two rows, for
        // example (R1, 30, WP_A, ORG1) and (R1, 30, WP_B, ORG1).
        addIndex(
            new Index("pk_bs_tpwp_lbtime" , IndexType.PRIMARY_KEY ,
                new String[]{"tp_code" , "tp_seq" , "after_wp_code" , "org_code"})
        );


    }
}
