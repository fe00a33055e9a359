/*
 * Declares bs_sl_life under system code "bs": the detail rows of a shelf-life scheme that shares
 * its sl_code with bs_sl. The constructor registers the table's columns and its key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

/**
 * 保质期方案明细表
 */
@DbMetaData
public class BsSlLifeTable extends Table {
    public BsSlLifeTable() {
        super("bs_sl_life", "保质期方案明细表");

        this.setSystemCode("bs");

        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("sl_code", BsColumnDescDef.SL_CODE, false));
        this.addColumn(new Column("sl_times", BsColumnDescDef.SL_TIMES, false)).setDefValue(BigDecimal.ONE);
        this.addColumn(new Column("rv_shelf_life", BsColumnDescDef.RV_SHELF_LIFE, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // sl_times is part of the key, so one sl_code can hold several rows, for example times 1
        // and 2 for the same org. A new row defaults sl_times to BigDecimal.ONE, so two rows
        // inserted without it collide.
        this.addIndex(new Index("pk_bs_sl_life", IndexType.PRIMARY_KEY, new String[]{"sl_code", "sl_times", "org_code"}));
    }
}
