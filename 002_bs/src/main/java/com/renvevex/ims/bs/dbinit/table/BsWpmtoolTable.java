/*
 * Declares the tooling header table bs_wpmtool, with one row per wp_mrmlps_code; the detail table
 * bs_wpmtool_dt uses the same column for its lines. The constructor sets system code "bs" and adds
 * the product, BOM and tp_code columns, with defaults of 0 for bom_side and "y" for is_valid. It
 * then adds the primary key, a unique key and a tp_code index.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsWpmtoolTable extends Table {
    public BsWpmtoolTable() {
        super("bs_wpmtool", "产品工序工装主表");
        setSystemCode("bs");
        addColumn(new Column("wp_mrmlps_code", BsColumnDescDef.WP_MRMLPS_CODE, false));
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("prod_code", BsColumnDescDef.PROD_CODE, false));
        addColumn(new Column("bom_ver", BsColumnDescDef.BOM_VER));
        addColumn(new Column("bom_side", BsColumnDescDef.BOM_SIDE, false))
                .setDefValue(0);
        addColumn(new Column("tp_code", BsColumnDescDef.TP_CODE));
        addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        addIndex(new Index("pk_bs_wpmtool", IndexType.PRIMARY_KEY, "wp_mrmlps_code"));
        // A second row with the same non-null product, BOM version, BOM side, tp_code and
        // organisation would break this unique key. This means there is one tooling header per
        // such combination.
        addIndex(new Index("uk_bs_wpmtool", IndexType.UNIQUE, "prod_code", "bom_ver", "bom_side", "tp_code", "org_code"));
        addIndex(new Index("ix_bs_wpmtool_1", IndexType.NON_UNIQUE, "tp_code"));
    }
}
