/*
 * Declares bs_lpn_stock_mas, an extension table holding heat_code, heat_lotno, cast_no and
 * frgd_lotno for an lpn_id. lpn_id is both the only column with the three-argument Column form and
 * the whole primary key. It shares the lpn_id key column with bs_lpn_attr, but having no type
 * column, it allows just one row per lpn_id.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsLpnStockMasTable extends Table {

    public BsLpnStockMasTable() {
        super("bs_lpn_stock_mas", "LPN库存机加属性表");
        this.setSystemCode("bs");

        this.addColumn(new Column("lpn_id",BsColumnDescDef.LPN_ID, false));
        this.addColumn(new Column("heat_code",BsColumnDescDef.HEAT_CODE));
        this.addColumn(new Column("heat_lotno",BsColumnDescDef.HEAT_LOTNO));
        this.addColumn(new Column("cast_no",BsColumnDescDef.CAST_NO));
        this.addColumn(new Column("frgd_lotno",BsColumnDescDef.FRGD_LOTNO));

        this.addIndex(new Index("pk_bs_lpn_stock_mas",IndexType.PRIMARY_KEY, "lpn_id"));
    }
}
