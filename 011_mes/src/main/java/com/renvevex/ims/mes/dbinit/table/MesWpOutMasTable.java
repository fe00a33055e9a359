/*
 * Describes mes_wp_out_mas, one row per wp_out_code and org_code holding order-level extras: the
 * mo_job_dt_code and wc_code it relates to and an out_lack_qty.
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
 * 工序委外机加属性表
 */
@DbMetaData
public class MesWpOutMasTable extends Table {
    public MesWpOutMasTable() {
        super("mes_wp_out_mas", "工序委外机加属性表");
        setSystemCode("mes");
        addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));
        addColumn(new Column("wp_out_code", MesColumnDescDef.WP_OUT_CODE, false));
        addColumn(new Column("mo_job_dt_code", MesColumnDescDef.MO_JOB_DT_CODE));
        addColumn(new Column("wc_code", MesColumnDescDef.WC_CODE));
        // out_lack_qty defaults to BigDecimal.ZERO here, whereas mes_wp_out_dt_mas declares the
        // same column without a default.
        Column column = addColumn(new Column("out_lack_qty", MesColumnDescDef.OUT_LACK_QTY, false));
        column.setDefValue(BigDecimal.ZERO);
        addColumn(new Column("remark", MesColumnDescDef.REMARK));
        // The key mirrors the wp_out_code and org_code columns of the order, giving at most one
        // row per order code and org.
        addIndex(new Index("pk_mes_wp_out_mas", IndexType.PRIMARY_KEY, "wp_out_code", "org_code"));
        addIndex(new Index("ix_mes_wp_out_mas_1", IndexType.NON_UNIQUE, "mo_job_dt_code"));
    }
}
