/*
 * Declares the bs_sl header table under system code "bs", with one row per sl_code and org_code.
 * shelf_life and max_review_times default to zero, and is_valid defaults to "y".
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
 * 保质期方案主表
 */
@DbMetaData
public class BsSlTable extends Table {
    public BsSlTable() {
        super("bs_sl", "保质期方案主表");

        this.setSystemCode("bs");

        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("sl_code", BsColumnDescDef.SL_CODE, false));
        this.addColumn(new Column("sl_name", BsColumnDescDef.SL_NAME, false));
        this.addColumn(new Column("shelf_life", BsColumnDescDef.SHELF_LIFE, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("max_review_times", BsColumnDescDef.MAX_REVIEW_TIMES, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // The key puts sl_code first and org_code second. bs_sl_life starts its key with the same
        // two columns and adds sl_times, so many detail rows there can share one key here.
        this.addIndex(new Index("pk_bs_sl", IndexType.PRIMARY_KEY, new String[]{"sl_code", "org_code"}));
    }
}
