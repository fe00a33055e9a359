/*
 * Declares the mas_heat_info_dt table, which links a heat_code to prod_code values within an org.
 * The key order heat_code, prod_code, org_code allows each prod_code once per heat_code and org.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

@DbMetaData
public class MasHeatInfoDtTable extends Table {
    
    public MasHeatInfoDtTable() {

        super("mas_heat_info_dt", "热处理加工产品明细表");
        this.setSystemCode("mas");

        this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("heat_code", MasColumnDescDef.HEAT_CODE, false));
        this.addColumn(new Column("prod_code", MasColumnDescDef.PROD_CODE, false));
        this.addColumn(new Column("remark", MasColumnDescDef.REMARK));
        
        // prod_code is not the leading key column, and unlike mas_heat_config_dt, no separate
        // index on it is declared here.
        this.addIndex(new Index("pk_mas_heat_info_dt", IndexType.PRIMARY_KEY, 
                      new String[] {"heat_code", "prod_code", "org_code"}));
    }
}
