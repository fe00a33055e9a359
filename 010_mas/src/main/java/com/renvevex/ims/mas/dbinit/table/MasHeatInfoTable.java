/*
 * Declares the mas_heat_info table, with one row per heat_code and org_code. Each row holds
 * max_heat_wqty, min_heat_wqty and a prod_fix flag. Its heat_code is also the leading key column
 * of mas_heat_info_dt.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

import java.math.BigDecimal;

@DbMetaData
public class MasHeatInfoTable extends Table {
    
    public MasHeatInfoTable() {

        super("mas_heat_info", "热处理炉加工表");
        this.setSystemCode("mas");
        
        this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("heat_code", MasColumnDescDef.HEAT_CODE, false));
        this.addColumn(new Column("max_heat_wqty", MasColumnDescDef.MAX_HEAT_WQTY, false));
        // Only the minimum gets a default (zero); max_heat_wqty has none, so inserts fall back on
        // whatever the column definition allows.
        this.addColumn(new Column("min_heat_wqty", MasColumnDescDef.MIN_HEAT_WQTY, false)).setDefValue(BigDecimal.ZERO);
        // prod_fix defaults to "n", the opposite of the "y" default used for is_valid flags
        // elsewhere.
        this.addColumn(new Column("prod_fix", MasColumnDescDef.PROD_FIX, false)).setDefValue("n");
        this.addColumn(new Column("remark", MasColumnDescDef.REMARK));
        
        this.addIndex(new Index("pk_mas_heat_info", IndexType.PRIMARY_KEY, 
                                new String[] {"heat_code", "org_code"}));
    }
}
