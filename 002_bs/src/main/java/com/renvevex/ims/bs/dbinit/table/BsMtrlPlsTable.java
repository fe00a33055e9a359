/*
 * Defines the bs_mtrl_pls table, with one row per material and org code holding a type code, a
 * colour and two y/n flags.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsMtrlPlsTable extends Table {

    public BsMtrlPlsTable() {
        super("bs_mtrl_pls", "物料信息注塑属性表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false));
        // Defaults are pls_mtrl_type the int 0, is_pls_mp the string y and is_pls_dry the string
        // n. pls_colour has no default and uses the two-argument form.
        addColumn(new Column("pls_mtrl_type", BsColumnDescDef.PLS_MTRL_TYPE, false)).setDefValue(0);
        addColumn(new Column("pls_colour", BsColumnDescDef.PLS_COLOUR));
        addColumn(new Column("is_pls_mp", BsColumnDescDef.IS_PLS_MP, false)).setDefValue("y");
        addColumn(new Column("is_pls_dry", BsColumnDescDef.IS_PLS_DRY, false)).setDefValue("n");

        addIndex(new Index("pk_bs_mtrl_pls", IndexType.PRIMARY_KEY, "mtrl_code", "org_code"));
    }
}
