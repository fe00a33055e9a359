/*
 * Declares mas_wp_draw_dt (产品工艺文件明细表), with one row per draw_code holding the tp, prod, bom_ver,
 * wp and dev it applies to, plus draw_qty and draw_remain_qty.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

@DbMetaData
public class MasWpDrawDtTable extends Table {
    public MasWpDrawDtTable() {
        super("mas_wp_draw_dt", "产品工艺文件明细表");
        this.setSystemCode("mas");

        this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("draw_code", MasColumnDescDef.DRAW_CODE, false));
        this.addColumn(new Column("tp_code", MasColumnDescDef.TP_CODE, false));
        this.addColumn(new Column("prod_code", MasColumnDescDef.PROD_CODE, false));
        this.addColumn(new Column("bom_ver", MasColumnDescDef.BOM_VER));
        this.addColumn(new Column("wp_code", MasColumnDescDef.WP_CODE));
        this.addColumn(new Column("dev_code", MasColumnDescDef.DEV_CODE));
        this.addColumn(new Column("draw_name", MasColumnDescDef.DRAW_NAME, false));
        this.addColumn(new Column("draw_qty", MasColumnDescDef.DRAW_QTY, false));
        this.addColumn(new Column("draw_remain_qty", MasColumnDescDef.DRAW_REMAIN_QTY, false));
        this.addColumn(new Column("remark", MasColumnDescDef.REMARK));

        // draw_code plus org_code identifies a row, yet the unique index below also forbids two
        // rows with the same draw_name for the same tp_code, prod_code, wp_code and org_code; for
        // example, one draw_name may appear for wp_code A and again for wp_code B, but not twice
        // for A.
        this.addIndex(new Index("pk_mas_wp_draw_dt", IndexType.PRIMARY_KEY, "draw_code", "org_code"));
        this.addIndex(new Index("ux_mas_wp_draw_dt", IndexType.UNIQUE, "draw_name", "tp_code", "prod_code", "wp_code", "org_code"));
    }
}
