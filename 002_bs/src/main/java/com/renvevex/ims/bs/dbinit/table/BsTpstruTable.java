/*
 * Defines bs_tpstru, where each row links a route sequence (tp_code, tp_seq, wp_code) to a
 * preceding sequence through pre_tp_seq and pre_wp_code, and to a second predecessor for collected
 * data through pre_tp_clct_seq and pre_clct_wp_code. Both numeric predecessor columns get a def
 * value of BigDecimal.ZERO, and their two pass flags get "y". The row identity is tpstru_id alone,
 * while a separate unique index stops link combinations from repeating.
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
 * 工艺结构表。
 */
@DbMetaData
public class BsTpstruTable extends Table {
    public BsTpstruTable() {
        super("bs_tpstru", "工艺结构表");
        setSystemCode("bs");

        //ids:组织代码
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
        //ids:工序编码
        addColumn(
            new Column("wp_code", BsColumnDescDef.WP_CODE, false)
        );
        //ids:前工艺序编码。
        addColumn(
            new Column("pre_tp_seq", BsColumnDescDef.PRE_TP_SEQ, false)
        ).setDefValue(BigDecimal.ZERO);
        //ids:前工序编码。
        addColumn(
            new Column("pre_wp_code", BsColumnDescDef.PRE_WP_CODE)
        );
        //ids:是否接前通过。
        addColumn(
            new Column("is_pre_pass", BsColumnDescDef.IS_PRE_PASS, false)
        ).setDefValue("y");
        //ids:前工艺序采集数据编码。
        addColumn(
            new Column("pre_tp_clct_seq", BsColumnDescDef.PRE_TP_CLCT_SEQ, false)
        ).setDefValue(BigDecimal.ZERO);
        //ids:前采集数据所在工序编码。
        addColumn(
            new Column("pre_clct_wp_code", BsColumnDescDef.PRE_CLCT_WP_CODE)
        );
        //ids:是否接前采集数据通过。
        addColumn(
            new Column("is_pre_clct_pass", BsColumnDescDef.IS_PRE_CLCT_PASS, false)
        ).setDefValue("y");
        //ids:备注。
        addColumn(
            new Column("remark", BsColumnDescDef.REMARK)
        );
        //ids:工艺结构编码。
        addColumn(
            new Column("tpstru_id", BsColumnDescDef.TPSTRU_ID, false)
        );




        addIndex(
            new Index("ix_bs_tpstru_1" , IndexType.NON_UNIQUE , new String[]{"wp_code"})
        );

        // The unique key includes pre_tp_seq, so one tp_seq of a route may appear once for each
        // distinct predecessor: (R1, 30, 10, ORG1) and (R1, 30, 20, ORG1) may both exist, but a
        // second (R1, 30, 10, ORG1) may not. Because pre_tp_seq defaults to zero, at most one row
        // per sequence can rely on that default.
        addIndex(
            new Index("uk_bs_tpstru" , IndexType.UNIQUE ,
                new String[]{"tp_code" , "tp_seq" , "pre_tp_seq" , "org_code"})
        );

        addIndex(
            new Index("pk_bs_tpstru" , IndexType.PRIMARY_KEY , new String[]{"tpstru_id"})
        );


    }
}
