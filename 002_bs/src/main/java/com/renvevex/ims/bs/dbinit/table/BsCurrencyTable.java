/*
 * Describes the bs_currency table, system code bs, with four columns and a primary key on
 * currency_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 币别表
 * 
 */
@DbMetaData
public class BsCurrencyTable extends Table {

    public BsCurrencyTable() {
        super("bs_currency", "币别表");
        setSystemCode("bs");

        addColumn(new Column("currency_code", BsColumnDescDef.CURRENCY_CODE, false));
        addColumn(new Column("currency_name", BsColumnDescDef.CURRENCY_NAME, false));
        // is_valid carries the false flag but gets no setDefValue call here, unlike the y default
        // set in BsCountryTable and BsCustTable.
        addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));
        addIndex(new Index("pk_bs_currency", IndexType.PRIMARY_KEY, new String[] { "currency_code" }));
    }
}
