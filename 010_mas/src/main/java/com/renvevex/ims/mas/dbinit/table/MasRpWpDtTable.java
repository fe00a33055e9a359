/*
 * Defines the mas_rp_wp_dt table, keyed on rp_wp_dt_id alone. Each row carries rp_code, wp_code,
 * mtrl_code and lpn_qty. Non-unique indexes on rp_code, wp_code and mtrl_code let rows be found
 * from an rp_code or by either code.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

@DbMetaData
public class MasRpWpDtTable extends Table {

    public MasRpWpDtTable() {
        super("mas_rp_wp_dt", "维修单记录明细表");
        setSystemCode("mas");

        addColumn(new Column("rp_wp_dt_id",  MasColumnDescDef.RP_WP_DT_ID, false));
        addColumn(new Column("org_code",  MasColumnDescDef.ORG_CODE, false));
        addColumn(new Column("rp_code",  MasColumnDescDef.RP_CODE, false));
        addColumn(new Column("wp_code",  MasColumnDescDef.WP_CODE, false));
        addColumn(new Column("mtrl_code",  MasColumnDescDef.MTRL_CODE, false));
        // lpn_qty here has no default, unlike lpn_qty in mas_rcv_lpn, which defaults to
        // BigDecimal.ZERO and takes its description from QTY rather than LPN_QTY.
        addColumn(new Column("lpn_qty",  MasColumnDescDef.LPN_QTY, false));
        addColumn(new Column("remark",  MasColumnDescDef.REMARK));

        addIndex(new Index("pk_mas_rp_wp_dt", IndexType.PRIMARY_KEY, "rp_wp_dt_id"));

        addIndex(new Index("ix_mas_rp_wp_dt_1", IndexType.NON_UNIQUE, "rp_code"));
        addIndex(new Index("ix_mas_rp_wp_dt_2", IndexType.NON_UNIQUE, "wp_code"));
        addIndex(new Index("ix_mas_rp_wp_dt_3", IndexType.NON_UNIQUE, "mtrl_code"));
    }
}
