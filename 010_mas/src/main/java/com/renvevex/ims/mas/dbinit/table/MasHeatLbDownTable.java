/*
 * Declares the mas_heat_lb_down table, holding downrack_qty, lb_wqty and both uprack_date and
 * downrack_date for each lb_code. Its primary key, (heat_flow_code, lb_code, org_code), is the
 * same as that of mas_heat_lb, so an lb_code has at most one row here per heat_flow_code and org.
 * Three secondary indexes support lookups by lb_code, mo_tpwp_id or mo_code outside that key.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

@DbMetaData
public class MasHeatLbDownTable extends Table {

    public MasHeatLbDownTable() {

        super("mas_heat_lb_down", "热处理下架标签表");
        this.setSystemCode("mas");

        this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("heat_flow_code", MasColumnDescDef.HEAT_FLOW_CODE, false));
        this.addColumn(new Column("lb_code", MasColumnDescDef.LB_CODE, false));
        // mo_code uses the two-argument form, while mo_tpwp_id below takes the false flag.
        this.addColumn(new Column("mo_code", MasColumnDescDef.MO_CODE));
        this.addColumn(new Column("mo_tpwp_id", MasColumnDescDef.MO_TPWP_ID, false));
        this.addColumn(new Column("downrack_qty", MasColumnDescDef.DOWNRACK_QTY, false));
        this.addColumn(new Column("lb_wqty", MasColumnDescDef.LB_WQTY));
        this.addColumn(new Column("uprack_date", MasColumnDescDef.UPRACK_DATE, false));
        this.addColumn(new Column("downrack_date", MasColumnDescDef.DOWNRACK_DATE, false));
        this.addColumn(new Column("remark", MasColumnDescDef.REMARK));

        this.addIndex(new Index("pk_mas_heat_lb_down", IndexType.PRIMARY_KEY, 
                                new String[] {"heat_flow_code", "lb_code", "org_code"}));
        
        // lb_code is second in the key, so this index is needed to find an lb_code across all
        // heat_flow_code values.
        this.addIndex(new Index("ix_mas_heat_lb_down_1", IndexType.NON_UNIQUE, 
                                new String[] {"lb_code"}));
        
        this.addIndex(new Index("ix_mas_heat_lb_down_2", IndexType.NON_UNIQUE, 
                                new String[] {"mo_tpwp_id"}));
        
        // mo_code gets its own index even though it is declared without the false flag.
        this.addIndex(new Index("ix_mas_heat_lb_down_3", IndexType.NON_UNIQUE, 
                                new String[] {"mo_code"}));
    }
}
