/*
 * Defines the mas_rts_lb table, keyed on the single column rts_lb_id. Each row records lb_code and
 * lb_qty with a src_lb_code and a wpout_lb_type, and ties them to wp_out_code and wp_out_dt_id.
 * Rows are indexed by wp_out_code and by lb_code.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

/**
 * 工序委外其它标签记录表
 */
@DbMetaData
public class MasRtsLbTable extends Table {

    public MasRtsLbTable() {
        super("mas_rts_lb", "工序委外其它标签记录表");
        setSystemCode("mas");

        addColumn(new Column("rts_lb_id", MasColumnDescDef.RTS_LB_ID, false));
        addColumn(new Column("wp_out_dt_id", MasColumnDescDef.WP_OUT_DT_ID, false));
        addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
        addColumn(new Column("wp_out_code", MasColumnDescDef.WP_OUT_CODE, false));
        addColumn(new Column("lb_code", MasColumnDescDef.LB_CODE, false));
        addColumn(new Column("lb_qty", MasColumnDescDef.LB_QTY, false));
        // src_lb_code and wpout_lb_type are flagged false like the id and code columns. That
        // leaves remark as the only column built with the two-argument constructor.
        addColumn(new Column("src_lb_code", MasColumnDescDef.SRC_LB_CODE, false));
        addColumn(new Column("wpout_lb_type", MasColumnDescDef.WPOUT_LB_TYPE, false));
        addColumn(new Column("remark", MasColumnDescDef.REMARK));

        addIndex(new Index("pk_mas_rts_lb", IndexType.PRIMARY_KEY, "rts_lb_id"));
        addIndex(new Index("ix_mas_rts_lb_1", IndexType.NON_UNIQUE, "wp_out_code"));
        addIndex(new Index("ix_mas_rts_lb_2", IndexType.NON_UNIQUE, "lb_code"));
    }
}
