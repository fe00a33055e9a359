/*
 * Declares bs_wppost_dt, the post detail lines under a bs_wppost header, keyed by wp_mrmlps_code
 * and seq. Each line links a process step to a post code (ps_code) and an optional gop_code, with
 * std_pnum defaulting to BigDecimal.ZERO. Header fields are repeated at the end with
 * setStore(false).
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
public class BsWppostDtTable extends Table {
    public BsWppostDtTable() {
        super("bs_wppost_dt", "产品工序岗位明细表");
        setSystemCode("bs");
        addColumn(new Column("wp_mrmlps_code", BsColumnDescDef.WP_MRMLPS_CODE, false));
        addColumn(new Column("seq", BsColumnDescDef.SEQ, false));
        addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE, false));
        addColumn(new Column("ps_code", BsColumnDescDef.PS_CODE, false));
        addColumn(new Column("gop_code", BsColumnDescDef.GOP_CODE));
        addColumn(new Column("std_pnum", BsColumnDescDef.STD_PNUM, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false)).setStore(false);
        addColumn(new Column("prod_code", BsColumnDescDef.PROD_CODE, false)).setStore(false);
        addColumn(new Column("bom_ver", BsColumnDescDef.BOM_VER)).setStore(false);
        addColumn(new Column("bom_side", BsColumnDescDef.BOM_SIDE, false)).setStore(false);
        addColumn(new Column("tp_code", BsColumnDescDef.TP_CODE)).setStore(false);

        // The index names use the prefix bs_wp_post instead of the table name. The key allows many
        // seq lines per header, and the two non-unique indexes serve lookups by wp_code and
        // ps_code.
        addIndex(new Index("pk_bs_wp_post", IndexType.PRIMARY_KEY, "wp_mrmlps_code", "seq"));
        addIndex(new Index("ix_bs_wp_post_1", IndexType.NON_UNIQUE, "wp_code"));
        addIndex(new Index("ix_bs_wp_post_2", IndexType.NON_UNIQUE, "ps_code"));
    }
}
