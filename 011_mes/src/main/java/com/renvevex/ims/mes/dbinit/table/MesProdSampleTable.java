/*
 * Describes the mes_prod_sample table with system code mes: one row per prod_code and org_code,
 * with an is_valid flag and a remark.
 */
package com.renvevex.ims.mes.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mes.util.MesColumnDescDef;

/**
 * 产品样件表Table对象

 */
@DbMetaData
public class MesProdSampleTable extends Table {
    public MesProdSampleTable() {
        super("mes_prod_sample", "产品样件表");
        setSystemCode("mes");

        addColumn(new Column("org_code", MesColumnDescDef.ORG_CODE, false));
        addColumn(new Column("prod_code", MesColumnDescDef.PROD_CODE, false));
        // is_valid defaults to the string "y"; mes_sample and mes_sample_range set the same
        // default.
        addColumn(new Column("is_valid", MesColumnDescDef.IS_VALID, false)).setDefValue("y");
        addColumn(new Column("remark", MesColumnDescDef.REMARK));

        // The key is prod_code plus org_code, so a product appears at most once per organization.
        addIndex(new Index("pk_mes_prod_sample", IndexType.PRIMARY_KEY, new String[]{"prod_code", "org_code"}));
    }
}
