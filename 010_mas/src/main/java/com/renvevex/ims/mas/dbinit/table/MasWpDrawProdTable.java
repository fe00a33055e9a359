/*
 * Declares mas_wp_draw_prod (工艺文件产品明细表), which links a draw_code to the prod_code and tp_code
 * pairs it covers, with bom_ver in the two-argument Column form.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

@DbMetaData
public class MasWpDrawProdTable extends Table {
    public MasWpDrawProdTable() {
        super("mas_wp_draw_prod", "工艺文件产品明细表");
        this.setSystemCode("mas");

        this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("draw_code", MasColumnDescDef.DRAW_CODE, false));
        this.addColumn(new Column("prod_code", MasColumnDescDef.PROD_CODE, false));
        this.addColumn(new Column("tp_code", MasColumnDescDef.TP_CODE, false));
        this.addColumn(new Column("bom_ver", MasColumnDescDef.BOM_VER));
        this.addColumn(new Column("remark", MasColumnDescDef.REMARK));

        // All four code columns form the key, so a draw may list many products and a product many
        // draws, but each combination only once; tp_code is indexed alone because it is third in
        // the key.
        this.addIndex(new Index("pk_mas_wp_draw_prod", IndexType.PRIMARY_KEY, "draw_code", "prod_code", "tp_code", "org_code"));
        this.addIndex(new Index("ix_mas_wp_draw_prod_1", IndexType.NON_UNIQUE, "tp_code"));
    }
}
