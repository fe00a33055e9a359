/*
 * Declares the mas_heat_config table, keyed by heat_config_code plus org_code, so one code can
 * exist separately in each org. Its heat_config_code matches the leading key column of
 * mas_heat_config_dt.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

@DbMetaData
public class MasHeatConfigTable extends Table {
    
    public MasHeatConfigTable() {

        super("mas_heat_config", "热处理加工规则表");
        this.setSystemCode("mas");
        
        this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("heat_config_code", MasColumnDescDef.HEAT_CONFIG_CODE, false));
        this.addColumn(new Column("heat_config_name", MasColumnDescDef.HEAT_CONFIG_NAME, false));
        this.addColumn(new Column("phase_code", MasColumnDescDef.PHASE_CODE, false));
        // An insert that omits is_valid stores the string "y", the same default used by
        // mas_heat_rack and mas_lb_tp.
        this.addColumn(new Column("is_valid", MasColumnDescDef.IS_VALID, false)).setDefValue("y");
        this.addColumn(new Column("remark", MasColumnDescDef.REMARK));
        
        this.addIndex(new Index("pk_mas_heat_config", IndexType.PRIMARY_KEY, 
                                new String[] {"heat_config_code", "org_code"}));
        
        // The index is non-unique because many configs may share one phase_code.
        this.addIndex(new Index("ix_mas_heat_config_1", IndexType.NON_UNIQUE, 
                                new String[] {"phase_code"}));
    }
}
