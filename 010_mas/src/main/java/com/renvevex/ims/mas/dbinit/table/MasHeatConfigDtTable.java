/*
 * Declares the mas_heat_config_dt table, whose rows pair a heat_config_code with a prod_code
 * within one org_code. The three-column key lets one prod_code appear under many heat_config_code
 * values, but only once per config and org.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

@DbMetaData
public class MasHeatConfigDtTable extends Table {
    
    public MasHeatConfigDtTable() {

        super("mas_heat_config_dt", "热处理加工规则产品明细表");
        this.setSystemCode("mas");

        this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("heat_config_code", MasColumnDescDef.HEAT_CONFIG_CODE, false));
        this.addColumn(new Column("prod_code", MasColumnDescDef.PROD_CODE, false));
        this.addColumn(new Column("remark", MasColumnDescDef.REMARK));
        
        this.addIndex(new Index("pk_mas_heat_config_dt", IndexType.PRIMARY_KEY, 
                      new String[] {"heat_config_code", "prod_code", "org_code"}));
        
        // prod_code is the second key column, so the primary key does not serve lookups on
        // prod_code alone; this index covers them.
        this.addIndex(new Index("ix_mas_heat_config_dt_1", IndexType.NON_UNIQUE, 
                      new String[] {"prod_code"}));
    }
}
