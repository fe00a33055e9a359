/*
 * Describes the mes_wp_out_cfm_dt table, whose rows pair a label code with an out_rcv_id and carry
 * its quality status, quantity and judgement columns. Its key repeats out_cfm_code and org_code,
 * the primary key of mes_wp_out_cfm_hd, and adds lb_code.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

/**
 * 工序委外收料确认子表
 */
@DbMetaData
public class MesWpOutCfmDtTable extends Table {
    public MesWpOutCfmDtTable() {
        super("mes_wp_out_cfm_dt", "工序委外收料确认子表");
        setSystemCode("mes");
        addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));
        addColumn(new Column("out_cfm_code", MesColumnDescDef.OUT_CFM_CODE, false));
        addColumn(new Column("lb_code", MesColumnDescDef.LB_CODE, false));
        addColumn(new Column("out_rcv_id", MesColumnDescDef.OUT_RCV_ID, false));
        addColumn(new Column("qlty_stat", MesColumnDescDef.QLTY_STAT, false));
        // qc_scfm_stat is the only column here with a default, 0, set on the Column that addColumn
        // returns.
        Column column = addColumn(new Column("qc_scfm_stat", MesColumnDescDef.QC_SCFM_STAT, false));
        column.setDefValue(0);
        addColumn(new Column("lb_qty", MesColumnDescDef.LB_QTY, false));
        addColumn(new Column("src_lb_code", MesColumnDescDef.SRC_LB_CODE));
        addColumn(new Column("ng_judge_type", MesColumnDescDef.NG_JUDGE_TYPE));
        addColumn(new Column("scrap_type", MesColumnDescDef.SCRAP_TYPE));
        addColumn(new Column("remark", MesColumnDescDef.REMARK));
        // With this composite key a label code can appear once per confirmation code and org, so
        // the same lb_code can recur across different confirmations.
        addIndex(new Index("pk_mes_wp_out_cfm_dt", IndexType.PRIMARY_KEY, "out_cfm_code", "lb_code", "org_code"));
        // out_rcv_id is indexed non-uniquely, so several rows may refer to the same receipt id.
        addIndex(new Index("ix_mes_wp_out_cfm_dt_1", IndexType.NON_UNIQUE, "out_rcv_id"));
    }
}
