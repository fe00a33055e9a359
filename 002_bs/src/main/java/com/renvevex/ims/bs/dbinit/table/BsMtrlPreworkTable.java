/*
 * Defines the bs_mtrl_prework table, keyed by a single id column instead of by codes. It also adds
 * a non-unique lookup index over the product, material, location, SKU and org codes.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

@DbMetaData
public class BsMtrlPreworkTable extends Table {

    public BsMtrlPreworkTable() {
        super("bs_mtrl_prework", "产品前加工表");
        setSystemCode("bs");

        addColumn(new Column("mtrl_prework_id", BsColumnDescDef.MTRL_PREWORK_ID, false));
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("prod_code", BsColumnDescDef.PROD_CODE, false));
        addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false));
        addColumn(new Column("wp_code", BsColumnDescDef.WP_CODE));
        addColumn(new Column("point_loc", BsColumnDescDef.POINT_LOC));
        addColumn(new Column("sku_code", BsColumnDescDef.SKU_CODE));
        // mpwork_ftime defaults to BigDecimal.ZERO, a decimal value, whereas the other defaults in
        // these tables are strings or ints.
        addColumn(new Column("mpwork_ftime", BsColumnDescDef.MPWORK_FTIME, false)).setDefValue(BigDecimal.ZERO);
        // is_valid has no default here, unlike bs_mtool_type, where it defaults to y.
        addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        addIndex(new Index("pk_bs_mtrl_prework", IndexType.PRIMARY_KEY, "mtrl_prework_id"));
        // This index is non-unique, so several rows may share the same product, material,
        // point_loc and sku_code; wp_code is not included in it.
        addIndex(new Index("ix_bs_mtrl_prework", IndexType.NON_UNIQUE, "prod_code", "mtrl_code", "point_loc", "sku_code", "org_code"));

    }
}
