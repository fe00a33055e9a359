/*
 * Declares mas_wp_draw_hd (产品工艺文件表), with one row per product and tp pair, an is_valid flag
 * defaulting to "y" and a draw_type defaulting to integer 2.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

@DbMetaData
public class MasWpDrawHdTable extends Table {
    public MasWpDrawHdTable() {
        super("mas_wp_draw_hd", "产品工艺文件表");
        this.setSystemCode("mas");

        this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("tp_code", MasColumnDescDef.TP_CODE, false));
        this.addColumn(new Column("prod_code", MasColumnDescDef.PROD_CODE, false));
        this.addColumn(new Column("is_valid", MasColumnDescDef.IS_VALID, false)).setDefValue("y");
        this.addColumn(new Column("draw_type", MasColumnDescDef.DRAW_TYPE, false)).setDefValue(2);
        this.addColumn(new Column("remark", MasColumnDescDef.REMARK));

        // The key column order is prod_code, tp_code, org_code; a lookup by tp_code alone cannot
        // lead with this key, hence the separate tp_code index.
        this.addIndex(new Index("pk_mas_wp_draw_hd", IndexType.PRIMARY_KEY, "prod_code", "tp_code", "org_code"));
        this.addIndex(new Index("ix_mas_wp_draw_hd_1", IndexType.NON_UNIQUE, "tp_code"));
    }
}
