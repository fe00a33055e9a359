/*
 * Defines bs_store_pcb, which attaches one is_line_edge flag, defaulting to "n", to a store_code
 * within an organization. The key on store_code and org_code allows each store at most one row per
 * organization.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 功能说明：仓库PCB属性表
 */
@DbMetaData
public class BsStorePcbTable extends Table {

    public BsStorePcbTable() {
        super("bs_store_pcb", "仓库PCB属性表");
        this.setSystemCode("bs");
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("store_code", BsColumnDescDef.STORE_CODE, false));
        this.addColumn(new Column("is_line_edge", BsColumnDescDef.IS_LINE_EDGE, false)).setDefValue("n");

        this.addIndex(new Index("pk_bs_store_pcb", IndexType.PRIMARY_KEY, new String[]{"store_code", "org_code"}));

    }

}
