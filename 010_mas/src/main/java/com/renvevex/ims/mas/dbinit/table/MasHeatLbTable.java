/*
 * Declares the mas_heat_lb table, keyed by (heat_flow_code, lb_code, org_code), the same key as
 * mas_heat_lb_down. The first and last key columns match the key of mas_heat_uprack, so one uprack
 * row can have many rows here, one per lb_code. Each row carries uprack_qty, lb_wqty and
 * lb_uprack_stat.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

@DbMetaData
public class MasHeatLbTable extends Table {
    
    public MasHeatLbTable() {
        
        super("mas_heat_lb", "热处理上架标签表");
        this.setSystemCode("mas");
        
        this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("heat_flow_code", MasColumnDescDef.HEAT_FLOW_CODE, false));
        this.addColumn(new Column("lb_code", MasColumnDescDef.LB_CODE, false));
        this.addColumn(new Column("mo_tpwp_id", MasColumnDescDef.MO_TPWP_ID, false));
        this.addColumn(new Column("uprack_qty", MasColumnDescDef.UPRACK_QTY, false));
        this.addColumn(new Column("lb_wqty", MasColumnDescDef.LB_WQTY));
        this.addColumn(new Column("lb_uprack_stat", MasColumnDescDef.LB_UPRACK_STAT, false));
        this.addColumn(new Column("remark", MasColumnDescDef.REMARK));
        
        this.addIndex(new Index("pk_mas_heat_lb", IndexType.PRIMARY_KEY, 
                                new String[] {"heat_flow_code", "lb_code", "org_code"}));
        
        // mo_tpwp_id is the only secondary index here. Lookups on lb_code alone therefore have no
        // dedicated index, unlike in mas_heat_lb_down.
        this.addIndex(new Index("ix_mas_heat_lb_2", IndexType.NON_UNIQUE, 
                      new String[] {"mo_tpwp_id"}));
    }
}
