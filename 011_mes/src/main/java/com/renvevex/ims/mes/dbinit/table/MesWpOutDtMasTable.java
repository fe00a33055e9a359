/*
 * Describes mes_wp_out_dt_mas, keyed only by wp_out_dt_id, the same column that is the primary key
 * of mes_wp_out_dt, so each detail row can have at most one row here holding an out_lack_qty.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

/**
 * 工序委外明细机加属性表
 */
@DbMetaData
public class MesWpOutDtMasTable extends Table {
    public MesWpOutDtMasTable() {
        super("mes_wp_out_dt_mas", "工序委外明细机加属性表");
        setSystemCode("mes");
        addColumn(new Column("wp_out_dt_id", MesColumnDescDef.WP_OUT_DT_ID, false));
        // Unlike the column of the same name in mes_wp_out_mas, this out_lack_qty gets no default.
        addColumn(new Column("out_lack_qty", MesColumnDescDef.OUT_LACK_QTY));
        addColumn(new Column("remark", MesColumnDescDef.REMARK));
        addIndex(new Index("pk_mes_wp_out_dt_mas", IndexType.PRIMARY_KEY, "wp_out_dt_id"));
    }
}
