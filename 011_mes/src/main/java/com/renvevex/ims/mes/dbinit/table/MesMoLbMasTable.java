/*
 * Declares mes_mo_lb_mas, described as a label machining attribute table, for system mes. It holds
 * one row per org_code, mo_code and lb_code, with heat data, flow and pass quantities,
 * outsourcing, scrap and repair fields, and statuses. It sets no partitioning and no column
 * defaults.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

@DbMetaData
public class MesMoLbMasTable extends Table {

    public MesMoLbMasTable() {
        super("mes_mo_lb_mas", "标签机加属性表");

        //设置所属系统编码
        this.setSystemCode("mes");

        //PK ORG_CODE 生产货主
        this.addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));

        //PK MO_CODE 工单编码
        this.addColumn(new Column("mo_code", MesColumnDescDef.MO_CODE, false));

        //PK LB_CODE 标签编码
        this.addColumn(new Column("lb_code", MesColumnDescDef.LB_CODE, false));

        //HEAT_CODE 热处理编码
        this.addColumn(new Column("heat_code", MesColumnDescDef.HEAT_CODE));

        //HEAT_LOTNO 料批号
        this.addColumn(new Column("heat_lotno", MesColumnDescDef.HEAT_LOTNO));

        //WP_FLOW_QTY 当前流转数量
        this.addColumn(new Column("wp_flow_qty", MesColumnDescDef.WP_FLOW_QTY));

        //WP_PASS_QTY 最后良品数量
        this.addColumn(new Column("wp_pass_qty", MesColumnDescDef.WP_PASS_QTY, false));

        //LB_IS_OUT 是否外发
        this.addColumn(new Column("lb_is_out", MesColumnDescDef.LB_IS_OUT, false));

        //SCRAP_TYPE 报废类型
        this.addColumn(new Column("scrap_type", MesColumnDescDef.SCRAP_TYPE));

        //ISRP_TPWP 是否维修标签
        this.addColumn(new Column("isrp_tpwp", MesColumnDescDef.ISRP_TPWP, false));

        //RP_CODE 维修原因编码
        this.addColumn(new Column("rp_code", MesColumnDescDef.RP_CODE));

        //WP_FLOW_STAT 流转状态
        this.addColumn(new Column("wp_flow_stat", MesColumnDescDef.WP_FLOW_STAT, false));

        //LB_STAT 标签状态
        this.addColumn(new Column("lb_stat", MesColumnDescDef.LB_STAT));

        // The key column order is mo_code, lb_code, org_code, which differs from the order the
        // columns were added. Under the usual leftmost-prefix rule, queries need mo_code to use
        // this index at all.
        this.addIndex(new Index("pk_mes_mo_lb_mas", IndexType.PRIMARY_KEY, "mo_code", "lb_code", "org_code"));
        // lb_code is the second key column, so lookups by label code alone rely on this separate
        // index rather than the primary key.
        this.addIndex(new Index("ix_mes_mo_lb_mas_1", IndexType.NON_UNIQUE, "lb_code"));
    }

}
