/*
 * Describes mes_wp_out_rcv, one row per out_rcv_id recording a received label against a detail row
 * through wp_out_dt_id and against its order through wp_out_code. That id is what
 * mes_wp_out_cfm_dt and mes_wp_out_rcv_mas refer to through out_rcv_id, and four non-unique
 * indexes cover the lookup columns.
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
 * 工序委外收料表
 */
@DbMetaData
public class MesWpOutRcvTable extends Table {
    public MesWpOutRcvTable() {
        super("mes_wp_out_rcv", "工序委外收料表");
        setSystemCode("mes");
        addColumn(new Column("out_rcv_id", MesColumnDescDef.OUT_RCV_ID, false));
        addColumn(new Column("wp_out_dt_id", MesColumnDescDef.WP_OUT_DT_ID, false));
        addColumn(new Column("wp_out_code", MesColumnDescDef.WP_OUT_CODE, false));
        addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));
        addColumn(new Column("lb_code", MesColumnDescDef.LB_CODE, false));
        addColumn(new Column("src_lb_code", MesColumnDescDef.SRC_LB_CODE));
        addColumn(new Column("cl_code", MesColumnDescDef.CL_CODE));
        addColumn(new Column("qlty_stat", MesColumnDescDef.QLTY_STAT, false));
        // is_rcv_cfm and is_send both default to "n", the same default given to is_rcv_cfm in
        // mes_wp_out_cfm_hd.
        Column column = addColumn(new Column("is_rcv_cfm", MesColumnDescDef.IS_RCV_CFM, false));
        column.setDefValue("n");
        addColumn(new Column("ic_qty", MesColumnDescDef.IC_QTY, false));
        column = addColumn(new Column("is_send", MesColumnDescDef.IS_SEND, false));
        column.setDefValue("n");
        // pass_qty and bad_qty default to BigDecimal.ZERO here, while the columns of the same
        // names in mes_wp_out_cfm_hd are given no default.
        column = addColumn(new Column("pass_qty", MesColumnDescDef.PASS_QTY, false));
        column.setDefValue(BigDecimal.ZERO);
        column = addColumn(new Column("bad_qty", MesColumnDescDef.BAD_QTY, false));
        column.setDefValue(BigDecimal.ZERO);
        addColumn(new Column("remark", MesColumnDescDef.REMARK));
        // Both wp_out_dt_id and wp_out_code are indexed, so receipts can be looked up by detail
        // row or by order.
        addIndex(new Index("pk_mes_wp_out_rcv", IndexType.PRIMARY_KEY, "out_rcv_id"));
        addIndex(new Index("ix_mes_wp_out_rcv_1", IndexType.NON_UNIQUE, "wp_out_code"));
        addIndex(new Index("ix_mes_wp_out_rcv_2", IndexType.NON_UNIQUE, "lb_code"));
        addIndex(new Index("ix_mes_wp_out_rcv_3", IndexType.NON_UNIQUE, "cl_code"));
        addIndex(new Index("ix_mes_wp_out_rcv_4", IndexType.NON_UNIQUE, "wp_out_dt_id"));
    }
}
