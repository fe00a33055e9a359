/*
 * Describes the mes_wp_out_cfm_hd table, one row per out_cfm_code and org_code, linking a
 * confirmation to wp_out_code, mo_code, wp_code and prod_code with pass and bad quantities.
 * is_rcv_cfm and is_qc_scfm are each followed by a pair of _by and _date columns built with the
 * two-argument constructor, and all flag columns start at "n".
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

/**
 * 工序委外收料确认主表
 */
@DbMetaData
public class MesWpOutCfmHdTable extends Table {
    public MesWpOutCfmHdTable() {
        super("mes_wp_out_cfm_hd", "工序委外收料确认主表");
        setSystemCode("mes");
        addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));
        addColumn(new Column("out_cfm_code", MesColumnDescDef.OUT_CFM_CODE, false));
        addColumn(new Column("cl_code", MesColumnDescDef.CL_CODE));
        addColumn(new Column("wp_out_code", MesColumnDescDef.WP_OUT_CODE, false));
        addColumn(new Column("mo_code", MesColumnDescDef.MO_CODE, false));
        addColumn(new Column("wp_code", MesColumnDescDef.WP_CODE, false));
        addColumn(new Column("prod_code", MesColumnDescDef.PROD_CODE, false));
        // is_sts, is_rcv_cfm and is_qc_scfm all default to the string "n"; the one column variable
        // is reassigned at each of them, so every setDefValue call acts on the column just added.
        Column column = addColumn(new Column("is_sts", MesColumnDescDef.IS_STS, false));
        column.setDefValue("n");
        addColumn(new Column("pass_qty", MesColumnDescDef.PASS_QTY, false));
        addColumn(new Column("bad_qty", MesColumnDescDef.BAD_QTY, false));
        column = addColumn(new Column("is_rcv_cfm", MesColumnDescDef.IS_RCV_CFM, false));
        column.setDefValue("n");
        addColumn(new Column("rcv_cfm_by", MesColumnDescDef.RCV_CFM_BY));
        addColumn(new Column("rcv_cfm_date", MesColumnDescDef.RCV_CFM_DATE));
        column = addColumn(new Column("is_qc_scfm", MesColumnDescDef.IS_QC_SCFM, false));
        column.setDefValue("n");
        addColumn(new Column("scfm_stat_by", MesColumnDescDef.SCFM_STAT_BY));
        addColumn(new Column("scfm_stat_date", MesColumnDescDef.SCFM_STAT_DATE));
        addColumn(new Column("remark", MesColumnDescDef.REMARK));
        // The primary key is the pair out_cfm_code and org_code, which mes_wp_out_cfm_dt repeats
        // in its own key together with lb_code.
        addIndex(new Index("pk_mes_wp_out_cfm_hd", IndexType.PRIMARY_KEY, "out_cfm_code", "org_code"));
        // Each of the five secondary indexes covers one lookup column on its own, and none is
        // unique.
        addIndex(new Index("ix_mes_wp_out_cfm_hd_1", IndexType.NON_UNIQUE, "mo_code"));
        addIndex(new Index("ix_mes_wp_out_cfm_hd_2", IndexType.NON_UNIQUE, "wp_out_code"));
        addIndex(new Index("ix_mes_wp_out_cfm_hd_3", IndexType.NON_UNIQUE, "cl_code"));
        addIndex(new Index("ix_mes_wp_out_cfm_hd_4", IndexType.NON_UNIQUE, "wp_code"));
        addIndex(new Index("ix_mes_wp_out_cfm_hd_5", IndexType.NON_UNIQUE, "prod_code"));
    }
}
