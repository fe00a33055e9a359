/*
 * Declares the bs_mn_lpn_loc table, keyed by mn_inc alone. Each mn_inc row holds one
 * onlineloc_code and one org_code, with a composite index over those two columns.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
  * 出库物料位置表
 */
@DbMetaData
public class BsMnLpnLocTable extends Table {

    public BsMnLpnLocTable() {
        super("bs_mn_lpn_loc", "出库物料位置表");
        //子系统代码
        setSystemCode("bs");

        addColumn(new Column("mn_inc", BsColumnDescDef.MN_INC, false));
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("onlineloc_code", BsColumnDescDef.ONLINELOC_CODE, false));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        addIndex(new Index("pk_bs_mn_lpn_loc", IndexType.PRIMARY_KEY, new String[] { "mn_inc" }));
        // onlineloc_code leads this two-column index, so lookups by onlineloc_code alone, or by
        // onlineloc_code with org_code, can use it. A filter on org_code alone usually cannot.
        addIndex(new Index("ix_bs_mn_lpn_loc_1", IndexType.NON_UNIQUE, new String[] { "onlineloc_code", "org_code" }));
    }
}
