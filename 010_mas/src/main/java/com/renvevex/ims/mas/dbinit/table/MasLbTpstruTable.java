/*
 * Declares the mas_lb_tpstru table, the step rows under a mas_lb_tp header. Each row holds a
 * tp_seq and wp_code, plus two predecessor links: pre_tp_seq with pre_wp_code, and pre_tp_clct_seq
 * with pre_clct_wp_code, each with its own "y"/"n" flag. Rows have their own lb_tpstru_id key but
 * group by lb_tp_id.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;
import com.renvevex.ims.mes.util.MesColumnDescDef;

import java.math.BigDecimal;

@DbMetaData
public class MasLbTpstruTable extends Table {
    
    public MasLbTpstruTable() {
        
        super("mas_lb_tpstru", "维修标签工艺结构表");
        this.setSystemCode("mas");

        // Like lb_tp_id, the id column takes its descriptor from MesColumnDescDef.
        this.addColumn(new Column("lb_tpstru_id", MesColumnDescDef.LB_TPSTRU_ID, false));
        this.addColumn(new Column("lb_tp_id", MesColumnDescDef.LB_TP_ID, false));
        this.addColumn(new Column("tp_seq", MasColumnDescDef.TP_SEQ, false));
        this.addColumn(new Column("wp_code", MasColumnDescDef.WP_CODE, false));
        // Both predecessor sequence columns default to zero and both flags default to "y", so an
        // insert that gives only tp_seq and wp_code gets zero predecessors marked "y".
        this.addColumn(new Column("pre_tp_seq", MasColumnDescDef.PRE_TP_SEQ, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("pre_wp_code", MasColumnDescDef.PRE_WP_CODE));
        this.addColumn(new Column("is_pre_pass", MasColumnDescDef.IS_PRE_PASS, false)).setDefValue("y");
        this.addColumn(new Column("pre_tp_clct_seq", MasColumnDescDef.PRE_TP_CLCT_SEQ, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("pre_clct_wp_code", MasColumnDescDef.PRE_CLCT_WP_CODE));
        this.addColumn(new Column("is_pre_clct_pass", MasColumnDescDef.IS_PRE_CLCT_PASS, false)).setDefValue("y");
        this.addColumn(new Column("remark", MasColumnDescDef.REMARK));
        
        this.addIndex(new Index("pk_mas_lb_tpstru", IndexType.PRIMARY_KEY, new String[]{"lb_tpstru_id"}));
        // One row is allowed per lb_tp_id, tp_seq and pre_tp_seq, so a step may list several
        // predecessors but each only once. For example, with lb_tp_id A and tp_seq 20, rows with
        // pre_tp_seq 10 and 15 both fit, but two rows relying on the default 0 collide.
        this.addIndex(new Index("uk_mas_lb_tpstru", IndexType.UNIQUE, new String[]{"lb_tp_id", "tp_seq", "pre_tp_seq"}));
        // wp_code is indexed for lookups across all lb_tp_id values, since the key and unique
        // index both start elsewhere.
        this.addIndex(new Index("ix_mas_lb_tpstru_1", IndexType.NON_UNIQUE, new String[]{"wp_code"}));
        
    }

}
