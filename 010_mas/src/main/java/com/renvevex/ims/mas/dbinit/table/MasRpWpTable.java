/*
 * Defines the mas_rp_wp table, keyed on the single column rp_wp_id. This lets one rp_code have
 * several rows, each naming a wp_code, and both rp_code and wp_code are indexed. The columns
 * rp_qty, rp_em_code, rp_date, dev_code and rp_lb_qty use the two-argument constructor. rp_em_name
 * is marked with setStore(false).
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

import java.math.BigDecimal;

@DbMetaData
public class MasRpWpTable extends Table {

    public MasRpWpTable() {
        super("mas_rp_wp", "维修单记录表");
        setSystemCode("mas");

        addColumn(new Column("rp_wp_id", MasColumnDescDef.RP_WP_ID, false));
        addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
        addColumn(new Column("rp_code", MasColumnDescDef.RP_CODE, false));
        addColumn(new Column("wp_code", MasColumnDescDef.WP_CODE, false));
        addColumn(new Column("rp_qty", MasColumnDescDef.RP_QTY));
        addColumn(new Column("rp_em_code", MasColumnDescDef.RP_EM_CODE));
        addColumn(new Column("rp_date", MasColumnDescDef.RP_DATE));
        addColumn(new Column("dev_code", MasColumnDescDef.DEV_CODE));
        addColumn(new Column("rp_lb_qty", MasColumnDescDef.RP_LB_QTY));
        // iw_qty and pw_qty are flagged false and default to BigDecimal.ZERO. The same-named
        // columns in mas_rp_hd carry the default but not the flag.
        addColumn(new Column("iw_qty", MasColumnDescDef.IW_QTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("pw_qty", MasColumnDescDef.PW_QTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("remark", MasColumnDescDef.REMARK));
        addColumn(new Column("rp_em_name", MasColumnDescDef.RP_EM_NAME)).setStore(false);

        addIndex(new Index("pk_mas_rp_wp", IndexType.PRIMARY_KEY, "rp_wp_id"));

        addIndex(new Index("ix_mas_rp_wp_1", IndexType.NON_UNIQUE, "rp_code"));
        addIndex(new Index("ix_mas_rp_wp_2", IndexType.NON_UNIQUE, "wp_code"));
    }
}
