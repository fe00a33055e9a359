/*
 * Defines bs_specs_dt, the detail rows of a specification. Each row pairs a specs_code with a unit
 * and a value, plus a stock limit, a summing type and a default flag. It shares specs_code and
 * org_code with bs_specs_hd.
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
 * 功能说明：规格属性数据
 */
@DbMetaData
public class BsSpecsDtTable extends Table {

    public BsSpecsDtTable() {
        super("bs_specs_dt", "规格明细表");
        this.setSystemCode("bs");
        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("specs_code", BsColumnDescDef.SPECS_CODE, false));
        this.addColumn(new Column("specs_munit", BsColumnDescDef.SPECS_MUNIT, false));
        this.addColumn(new Column("specs_value", BsColumnDescDef.SPECS_VALUE, false));
        // store_specs_limit defaults to BigDecimal.ZERO, sum_specs_type to the integer 0 and
        // is_specs_default to "n", which are three different value types.
        this.addColumn(new Column("store_specs_limit", BsColumnDescDef.STORE_SPECS_LIMIT, false)).setDefValue(BigDecimal.ZERO);
        this.addColumn(new Column("sum_specs_type", BsColumnDescDef.SUM_SPECS_TYPE, false)).setDefValue(0);
        this.addColumn(new Column("is_specs_default", BsColumnDescDef.IS_SPECS_DEFAULT, false)).setDefValue("n");
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));
        // specs_munit_name is the only column given setStore(false) and stays out of the key,
        // while specs_munit is part of it.
        this.addColumn(new Column("specs_munit_name", BsColumnDescDef.SPECS_MUNIT_NAME)).setStore(false);

        // Because specs_value is in the key, one specs_code may list the same unit several times
        // with different values, for example (C1, KG, 10) and (C1, KG, 20).
        this.addIndex(new Index("pk_bs_specs_dt", IndexType.PRIMARY_KEY, new String[]{"specs_code", "specs_munit", "specs_value", "org_code"}));
    }

}
