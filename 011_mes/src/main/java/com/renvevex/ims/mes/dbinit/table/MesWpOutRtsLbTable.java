/*
 * Describes mes_wp_out_rts_lb, one row per rts_lb_id recording a further label for an outsourcing
 * detail row, with its quantity, source label and wpout_lb_type. It carries both wp_out_dt_id and
 * wp_out_code, each indexed, alongside lb_code.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

/**
 * 工序委外其它标签记录表
 */
@DbMetaData
public class MesWpOutRtsLbTable extends Table {
    public MesWpOutRtsLbTable() {
        super("mes_wp_out_rts_lb", "工序委外其它标签记录表");
        setSystemCode("mes");
        addColumn(new Column("rts_lb_id", MesColumnDescDef.RTS_LB_ID, false));
        addColumn(new Column("wp_out_dt_id", MesColumnDescDef.WP_OUT_DT_ID, false));
        addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));
        addColumn(new Column("wp_out_code", MesColumnDescDef.WP_OUT_CODE, false));
        addColumn(new Column("lb_code", MesColumnDescDef.LB_CODE, false));
        addColumn(new Column("lb_qty", MesColumnDescDef.LB_QTY, false));
        // Unlike in mes_wp_out_rcv and mes_wp_out_cfm_dt, src_lb_code is built here with the false
        // flag, as is wpout_lb_type.
        addColumn(new Column("src_lb_code", MesColumnDescDef.SRC_LB_CODE, false));
        addColumn(new Column("wpout_lb_type", MesColumnDescDef.WPOUT_LB_TYPE, false));
        addColumn(new Column("remark", MesColumnDescDef.REMARK));
        // rts_lb_id is the only key, and none of the indexes here is unique on lb_code, so the
        // same label can be recorded twice for one detail row.
        addIndex(new Index("pk_mes_wp_out_rts_lb", IndexType.PRIMARY_KEY, "rts_lb_id"));
        addIndex(new Index("ix_mes_wp_out_rts_lb_1", IndexType.NON_UNIQUE, "wp_out_code"));
        addIndex(new Index("ix_mes_wp_out_rts_lb_2", IndexType.NON_UNIQUE, "lb_code"));
        addIndex(new Index("ix_mes_wp_out_rts_lb_3", IndexType.NON_UNIQUE, "wp_out_dt_id"));
    }
}
