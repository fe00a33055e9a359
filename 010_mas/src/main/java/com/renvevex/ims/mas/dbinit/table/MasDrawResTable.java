/*
 * Declares the mas_draw_res table, keyed by draw_res_id. Its draw_get_id column has the same name
 * as the key of mas_draw_get. The index on that column lets all rows sharing one draw_get_id be
 * found together.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

@DbMetaData
public class MasDrawResTable extends Table {

    public MasDrawResTable() {

        super("mas_draw_res", "工艺文件归还表");
        this.setSystemCode("mas");

        this.addColumn(new Column("draw_res_id", MasColumnDescDef.DRAW_RES_ID, false));
        this.addColumn(new Column("draw_get_id", MasColumnDescDef.DRAW_GET_ID, false));
        this.addColumn(new Column("res_qty", MasColumnDescDef.RES_QTY, false));
        // res_by and res_date use the two-argument Column form, without the false flag given to
        // the id and qty columns above.
        this.addColumn(new Column("res_by", MasColumnDescDef.RES_BY));
        this.addColumn(new Column("res_date", MasColumnDescDef.RES_DATE));
        this.addColumn(new Column("remark", MasColumnDescDef.REMARK));
        
        this.addIndex(new Index("pk_mas_draw_res", IndexType.PRIMARY_KEY, new String[] {"draw_res_id"}));
        this.addIndex(new Index("ix_mas_draw_res_1", IndexType.NON_UNIQUE, new String[] {"draw_get_id"}));
        // res_by is indexed separately because it is not part of the key.
        this.addIndex(new Index("ix_mas_draw_res_2", IndexType.NON_UNIQUE, new String[] {"res_by"}));
    }
}
