/*
 * Describes mes_wp_out_dt, one row per wp_out_dt_id linking a label code to a wp_out_code with its
 * quantity, status and completion date. That id is the column mes_wp_out_dt_mas, mes_wp_out_rcv
 * and mes_wp_out_rts_lb all carry as wp_out_dt_id.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

import java.math.BigDecimal;

/**
 * 工序委外明细表
 */
@DbMetaData
public class MesWpOutDtTable extends Table {
    public MesWpOutDtTable() {
        super("mes_wp_out_dt", "工序委外明细表");
        setSystemCode("mes");
        addColumn(new Column("wp_out_dt_id", MesColumnDescDef.WP_OUT_DT_ID, false));
        addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));
        addColumn(new Column("wp_out_code", MesColumnDescDef.WP_OUT_CODE, false));
        addColumn(new Column("lb_code", MesColumnDescDef.LB_CODE, false));
        addColumn(new Column("out_dt_qty", MesColumnDescDef.OUT_DT_QTY, false));
        // out_lb_stat defaults to 1.
        Column column = addColumn(new Column("out_lb_stat", MesColumnDescDef.OUT_LB_STAT, false));
        column.setDefValue(1);
        // rcv_qty, rcv_sure_qty and return_qty all start at BigDecimal.ZERO, so a new detail row
        // has zero received, confirmed and returned quantities rather than no value.
        column = addColumn(new Column("rcv_qty", MesColumnDescDef.RCV_QTY, false));
        column.setDefValue(BigDecimal.ZERO);
        column = addColumn(new Column("rcv_sure_qty", MesColumnDescDef.RCV_SURE_QTY, false));
        column.setDefValue(BigDecimal.ZERO);
        column = addColumn(new Column("return_qty", MesColumnDescDef.RETURN_QTY, false));
        column.setDefValue(BigDecimal.ZERO);
        addColumn(new Column("out_cmp_date", MesColumnDescDef.OUT_CMP_DATE));
        addColumn(new Column("remark", MesColumnDescDef.REMARK));
        // The id alone is the primary key; lb_code and wp_out_code are indexed non-uniquely, so
        // one order code can have many detail rows and a label code may recur.
        addIndex(new Index("pk_mes_wp_out_dt", IndexType.PRIMARY_KEY, "wp_out_dt_id"));
        addIndex(new Index("ix_mes_wp_out_dt_1", IndexType.NON_UNIQUE, "lb_code"));
        addIndex(new Index("ix_mes_wp_out_dt_2", IndexType.NON_UNIQUE, "wp_out_code"));
    }
}
