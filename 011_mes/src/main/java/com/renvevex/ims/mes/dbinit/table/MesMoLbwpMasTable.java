/*
 * Declares the mes_mo_lbwp_mas table for the mes system. Its constructor fills the Table base with
 * columns, monthly partitioning on created_date, and a single primary-key index. Unlike the other
 * lbwp detail tables, it is keyed by lbwp_id alone, so it holds at most one row per lbwp_id.
 * BigDecimal is imported only to give lack_qty a zero default.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

import java.math.BigDecimal;

/**
 * @description 标签流转日志机加属性表
 */
@DbMetaData
public class MesMoLbwpMasTable extends Table {

    public MesMoLbwpMasTable() {
        super("mes_mo_lbwp_mas", "标签流转日志机加属性表");
        this.setSystemCode("mes");

        // This is the only key column, and no seq is added, so a second row with the same lbwp_id
        // is refused by the primary key.
        this.addColumn(new Column("lbwp_id", MesColumnDescDef.LBWP_ID, false));

        this.addColumn(new Column("mo_job_dt_code", MesColumnDescDef.MO_JOB_DT_CODE));

        this.addColumn(new Column("wc_code", MesColumnDescDef.WC_CODE));

        this.addColumn(new Column("team_code", MesColumnDescDef.TEAM_CODE));

        // The five lbwp_*_qty columns all pass false. lack_qty below does not, and instead gets
        // BigDecimal.ZERO as its default.
        this.addColumn(new Column("lbwp_pass_qty", MesColumnDescDef.LBWP_PASS_QTY, false));

        this.addColumn(new Column("lbwp_iw_qty", MesColumnDescDef.LBWP_IW_QTY, false));

        this.addColumn(new Column("lbwp_pw_qty", MesColumnDescDef.LBWP_PW_QTY, false));

        this.addColumn(new Column("lbwp_qc_qty", MesColumnDescDef.LBWP_QC_QTY, false));

        this.addColumn(new Column("lbwp_bad_qty", MesColumnDescDef.LBWP_BAD_QTY, false));

        this.addColumn(new Column("lack_qty", MesColumnDescDef.LACK_QTY)).setDefValue(BigDecimal.ZERO);

        this.addColumn(new Column("lb_work_type", MesColumnDescDef.LB_WORK_TYPE, false));

        this.addColumn(new Column("heat_flow_code", MesColumnDescDef.HEAT_FLOW_CODE));// 热处理工序代号

        this.addColumn(new Column("check_stat", MesColumnDescDef.CHECK_STAT, false));// 标签工序合格与否的统计

        this.addColumn(new Column("qctp_code", MesColumnDescDef.QCTP_CODE));// 标签缺陷类别

        this.addColumn(new Column("cl_code", MesColumnDescDef.CL_CODE));// 标签缺陷原因

        this.addColumn(new Column("rp_code", MesColumnDescDef.RP_CODE));// 标签缺陷维修措施

        this.addColumn(new Column("start_job_qty", MesColumnDescDef.START_JOB_QTY));// 开工数量
        
        this.addColumn(new Column("heat_code", MesColumnDescDef.HEAT_CODE));// 热号
        
        this.addColumn(new Column("heat_lotno", MesColumnDescDef.HEAT_LOTNO));// 调质热号
        
        this.addColumn(new Column("out_cfm_code", MesColumnDescDef.OUT_CFM_CODE));// 外来物确认单号

        // These partition settings are the same as those of mes_mo_lbtime, mes_mo_lbwp_acclb and
        // mes_mo_lbwp_qc.
        this.setPartitionColumnCode("created_date");
        this.setPartitionCycleType(PartitionCycleType.MONTH);
        this.setCycleValue(3);

        // No secondary index is declared here, so queries on any column other than lbwp_id get no
        // index from this class.
        this.addIndex(new Index("pk_mes_mo_lbwp_mas", IndexType.PRIMARY_KEY, "lbwp_id"));
    }
}
