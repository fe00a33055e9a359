/*
 * Describes the bs_lpn_stock_split table to the Table base class. The constructor names the table,
 * tags it with the bs system code, adds four columns and then three indexes, each naming only
 * columns added above it.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
  * LPN分拆表
 */
@DbMetaData
public class BsLpnStockSplitTable extends Table {

    public BsLpnStockSplitTable() {
        super("bs_lpn_stock_split", "LPN分拆表");
        //子系统代码
        setSystemCode("bs");

        addColumn(new Column("lpn_id", BsColumnDescDef.LPN_ID, false));
        addColumn(new Column("src_lpn_id", BsColumnDescDef.SRC_LPN_ID, false));
        addColumn(new Column("org_lpn_id", BsColumnDescDef.ORG_LPN_ID, false));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // Keying on lpn_id alone allows one row per lpn_id. src_lpn_id and org_lpn_id get only
        // non-unique indexes, so three rows with different lpn_id values may all carry the same
        // src_lpn_id.
        addIndex(new Index("pk_bs_lpn_stock_split", IndexType.PRIMARY_KEY, new String[] { "lpn_id" }));
        addIndex(new Index("ix_bs_lpn_stock_split_1", IndexType.NON_UNIQUE, new String[] { "src_lpn_id" }));
        addIndex(new Index("ix_bs_lpn_stock_split_2", IndexType.NON_UNIQUE, new String[] { "org_lpn_id" }));
    }
}
