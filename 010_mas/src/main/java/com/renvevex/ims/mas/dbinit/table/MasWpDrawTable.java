/*
 * Declares mas_wp_draw (工艺文件表), the record for each draw_code with a name, wp_code and dev_code in
 * the two-argument form, two quantity counters and an is_valid flag.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

@DbMetaData
public class MasWpDrawTable extends Table {
    public MasWpDrawTable() {
        super("mas_wp_draw", "工艺文件表");
        this.setSystemCode("mas");

        this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("draw_code", MasColumnDescDef.DRAW_CODE, false));
        this.addColumn(new Column("draw_name", MasColumnDescDef.DRAW_NAME, false));
        this.addColumn(new Column("wp_code", MasColumnDescDef.WP_CODE));
        this.addColumn(new Column("dev_code", MasColumnDescDef.DEV_CODE));
        // draw_qty starts at 1 and draw_get_qty at 0; both are integer defaults, whereas the
        // quantity columns in the mas_wp_out tables default to BigDecimal.ZERO.
        this.addColumn(new Column("draw_qty", MasColumnDescDef.DRAW_QTY, false)).setDefValue(1);
        this.addColumn(new Column("draw_get_qty", MasColumnDescDef.DRAW_GET_QTY, false)).setDefValue(0);
        this.addColumn(new Column("is_valid", MasColumnDescDef.IS_VALID, false)).setDefValue("y");
        this.addColumn(new Column("remark", MasColumnDescDef.REMARK));

        this.addIndex(new Index("pk_mas_wp_draw", IndexType.PRIMARY_KEY, "draw_code", "org_code"));
        // Besides the draw_code plus org_code key, the name, wp_code and dev_code each get a
        // non-unique index, so several draws can share a name.
        this.addIndex(new Index("ix_mas_wp_draw_1", IndexType.NON_UNIQUE, "draw_name"));
        this.addIndex(new Index("ix_mas_wp_draw_2", IndexType.NON_UNIQUE, "wp_code"));
        this.addIndex(new Index("ix_mas_wp_draw_3", IndexType.NON_UNIQUE, "dev_code"));
    }
}
