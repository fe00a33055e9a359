/*
 * Declares the mas_heat_rack table, keyed by heat_rack_code and org_code, with a name, an is_valid
 * flag and a remark.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

@DbMetaData
public class MasHeatRackTable extends Table {
    
    public MasHeatRackTable() {

        super("mas_heat_rack", "热处理料架表");
        this.setSystemCode("mas");

        // org_code, is_valid and remark take their descriptors from BsColumnDescDef rather than
        // MasColumnDescDef, so changes to those shared definitions reach this table. Only the rack
        // code and name use the Mas definitions.
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("heat_rack_code", MasColumnDescDef.HEAT_RACK_CODE, false));
        this.addColumn(new Column("heat_rack_name", MasColumnDescDef.HEAT_RACK_NAME, false));
        this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
        
        this.addIndex(new Index("pk_mas_heat_rack", IndexType.PRIMARY_KEY, new String[] {"heat_rack_code", "org_code"}));
    }
}
