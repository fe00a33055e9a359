/*
 * Declares mas_wp_out_dt (工序委外明细表), one row per lb_code under a wp_out_code that matches the key
 * column of mas_wp_out. Quantity columns default to BigDecimal.ZERO and out_lb_stat to integer 1;
 * can_rcv_qty is registered with setStore(false) after all the stored columns.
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
public class MasWpOutDtTable extends Table {
    public MasWpOutDtTable() {
        super("mas_wp_out_dt", "工序委外明细表");
        this.setSystemCode("mas");

        // wp_out_dt_id is the only key column, so unlike the other tables here org_code is not
        // part of the key, and lookups by wp_out_code or lb_code rely on the secondary indexes.
        this.addColumn(new Column("wp_out_dt_id", MasColumnDescDef.WP_OUT_DT_ID, false));
        this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("wp_out_code", MasColumnDescDef.WP_OUT_CODE, false));
        this.addColumn(new Column("lb_code", MasColumnDescDef.LB_CODE, false));
        this.addColumn(new Column("out_dt_qty", MasColumnDescDef.OUT_DT_QTY, false));
        this.addColumn(new Column("out_lb_stat", MasColumnDescDef.OUT_LB_STAT, false)).setDefValue(1);
        this.addColumn(new Column("rcv_qty", MasColumnDescDef.RCV_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("return_qty", MasColumnDescDef.RETURN_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("out_cmp_date", MasColumnDescDef.OUT_CMP_DATE));
        this.addColumn(new Column("remark", MasColumnDescDef.REMARK));
        // rcv_sure_qty uses the two-argument Column form but still gets a zero default.
        this.addColumn(new Column("rcv_sure_qty", MasColumnDescDef.RCV_SURE_QTY)).setDefValue(BigDecimal.ZERO);

        this.addColumn(new Column("can_rcv_qty", MasColumnDescDef.CAN_RCV_QTY)).setStore(false);

        this.addIndex(new Index("pk_mas_wp_out_dt", IndexType.PRIMARY_KEY, "wp_out_dt_id"));
        this.addIndex(new Index("ix_mas_wp_out_dt_1", IndexType.NON_UNIQUE, "lb_code"));
        this.addIndex(new Index("ix_mas_wp_out_dt_3", IndexType.NON_UNIQUE, "wp_out_code"));
    }
}
