/*
 * Describes the bs_country table, system code bs, with four columns and a primary key on
 * country_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 国家地区表
 * 
 */
@DbMetaData
public class BsCountryTable extends Table {

    public BsCountryTable() {
        super("bs_country", "国家地区表");
        setSystemCode("bs");

        addColumn(new Column("country_code", BsColumnDescDef.COUNTRY_CODE, false));
        addColumn(new Column("country_name", BsColumnDescDef.COUNTRY_NAME, false));
        // is_valid defaults to the lowercase string y, and remark is the only column here added
        // without the false flag.
        addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
        addColumn(new Column("remark", BsColumnDescDef.REMARK));
        // Each country_code value can occur once.
        addIndex(new Index("pk_bs_country", IndexType.PRIMARY_KEY, new String[] { "country_code" }));
    }
}
