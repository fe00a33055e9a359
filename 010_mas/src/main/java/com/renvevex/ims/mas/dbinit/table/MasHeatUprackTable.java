/*
 * Declares the mas_heat_uprack table, with one row per heat_flow_code and org_code. Each row ties
 * a wp_code, heat_code and heat_rack_code, plus an optional heat_config_code and wu_code, to
 * totals, a status, uprack_by and uprack_date. Its key forms the first and last columns of the
 * mas_heat_lb key, so rows there expand one row here. The four secondary indexes cover rack,
 * wp_code, heat_code and wu_code, none of which is in the key.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

@DbMetaData
public class MasHeatUprackTable extends Table {
    
    public MasHeatUprackTable() {

        super("mas_heat_uprack", "热处理上架表");
        this.setSystemCode("mas");
        
        this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("heat_flow_code", MasColumnDescDef.HEAT_FLOW_CODE, false));
        // heat_config_code and wu_code use the two-argument form, unlike the other identifiers
        // here.
        this.addColumn(new Column("heat_config_code", MasColumnDescDef.HEAT_CONFIG_CODE));
        this.addColumn(new Column("wp_code", MasColumnDescDef.WP_CODE, false));
        this.addColumn(new Column("heat_code", MasColumnDescDef.HEAT_CODE, false));
        this.addColumn(new Column("wu_code", MasColumnDescDef.WU_CODE));
        this.addColumn(new Column("heat_rack_code", MasColumnDescDef.HEAT_RACK_CODE, false));
        this.addColumn(new Column("total_uprack_qty", MasColumnDescDef.TOTAL_UPRACK_QTY, false));
        this.addColumn(new Column("total_heat_wqty", MasColumnDescDef.TOTAL_HEAT_WQTY));
        this.addColumn(new Column("uprack_stat", MasColumnDescDef.UPRACK_STAT, false));
        this.addColumn(new Column("uprack_by", MasColumnDescDef.UPRACK_BY, false));
        // uprack_by_name is flagged with setStore(false), the same treatment get_name gets in
        // mas_draw_get. uprack_by above is an ordinary column.
        this.addColumn(new Column("uprack_by_name", MasColumnDescDef.UPRACK_BY_NAME)).setStore(false);
        this.addColumn(new Column("uprack_date", MasColumnDescDef.UPRACK_DATE, false));
        this.addColumn(new Column("remark", MasColumnDescDef.REMARK));
        
        this.addIndex(new Index("pk_mas_heat_uprack", IndexType.PRIMARY_KEY, new String[] {"heat_flow_code", "org_code"}));
        this.addIndex(new Index("ix_mas_heat_uprack_2", IndexType.NON_UNIQUE, new String[] {"heat_rack_code"}));
        this.addIndex(new Index("ix_mas_heat_uprack_3", IndexType.NON_UNIQUE, new String[] {"wp_code"}));
        this.addIndex(new Index("ix_mas_heat_uprack_4", IndexType.NON_UNIQUE, new String[] {"heat_code"}));
        // wu_code is indexed even though it is declared without the false flag.
        this.addIndex(new Index("ix_mas_heat_uprack_5", IndexType.NON_UNIQUE, new String[] {"wu_code"}));
    }
}
