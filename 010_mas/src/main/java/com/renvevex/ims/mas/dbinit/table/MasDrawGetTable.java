/*
 * Declares the mas_draw_get table schema, all inside the constructor. The superclass receives the
 * physical table name and a label, and setSystemCode tags the table with "mas". Columns and then
 * indexes are appended in order. Rows are keyed by draw_get_id alone, unlike the heat tables,
 * whose keys include org_code.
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
public class MasDrawGetTable extends Table {
    
    public MasDrawGetTable() {

        super("mas_draw_get", "工艺文件领用表");
        this.setSystemCode("mas");

        this.addColumn(new Column("draw_get_id", MasColumnDescDef.DRAW_GET_ID, false));
        this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("draw_code", MasColumnDescDef.DRAW_CODE, false));
        this.addColumn(new Column("get_stat", MasColumnDescDef.GET_STAT, false));
        this.addColumn(new Column("get_qty", MasColumnDescDef.GET_QTY, false));
        // addColumn returns the Column it added, so the default can be chained onto it; an insert
        // that omits t_res_qty stores BigDecimal zero.
        this.addColumn(new Column("t_res_qty", MasColumnDescDef.T_RES_QTY, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("get_by", MasColumnDescDef.GET_BY, false));
        this.addColumn(new Column("get_date", MasColumnDescDef.GET_DATE, false));
        this.addColumn(new Column("remark", MasColumnDescDef.REMARK));
        
        // ---------- Not Store Columns ----------
        this.addColumn(new Column("get_name", MasColumnDescDef.GET_NAME)).setStore(false);
        
        this.addIndex(new Index("pk_mas_draw_get", IndexType.PRIMARY_KEY, new String[] {"draw_get_id"}));
        // Neither draw_code nor get_by is in the key, so each gets its own non-unique index; many
        // rows may share the same value.
        this.addIndex(new Index("ix_mas_draw_get_1", IndexType.NON_UNIQUE, new String[] {"draw_code"}));
        this.addIndex(new Index("ix_mas_draw_get_2", IndexType.NON_UNIQUE, new String[] {"get_by"}));
    }
}
