/*
 * Declares the post header table bs_wppost, with one row per wp_mrmlps_code and the same product,
 * BOM and tp_code columns as the tooling and material headers. The constructor sets system code
 * "bs", defaults bom_side to 0 and adds the keys.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsWppostTable extends Table {
    public BsWppostTable() {
        super("bs_wppost", "产品工序岗位主表");
        setSystemCode("bs");
        addColumn(new Column("wp_mrmlps_code", BsColumnDescDef.WP_MRMLPS_CODE, false));
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("prod_code", BsColumnDescDef.PROD_CODE, false));
        addColumn(new Column("bom_ver", BsColumnDescDef.BOM_VER));
        addColumn(new Column("bom_side", BsColumnDescDef.BOM_SIDE, false))
                .setDefValue(0);
        addColumn(new Column("tp_code", BsColumnDescDef.TP_CODE));
        // Unlike bs_wpmtool and bs_wpmtrl, this table sets no default value for is_valid.
        addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        addIndex(new Index("pk_bs_wppost", IndexType.PRIMARY_KEY, "wp_mrmlps_code"));
        // The unique key covers the same five columns as on the other headers. The tp_code index
        // here uses the prefix ik_ instead of ix_.
        addIndex(new Index("uk_bs_wppost", IndexType.UNIQUE, "prod_code", "bom_ver", "bom_side", "tp_code", "org_code"));
        addIndex(new Index("ik_bs_wppost", IndexType.NON_UNIQUE, "tp_code"));
    }
}
