/*
 * Defines the bs_mtrl_sku_dt table of SKU detail values. There is one row per material, SKU, SKU
 * type code and org code, each holding a single sku_type_value.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsMtrlSkuDtTable extends Table {

    public BsMtrlSkuDtTable() {
        super("bs_mtrl_sku_dt", "物料信息SKU明细表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false));
        addColumn(new Column("sku_code", BsColumnDescDef.SKU_CODE, false));
        addColumn(new Column("sku_type_code", BsColumnDescDef.SKU_TYPE_CODE, false));
        addColumn(new Column("sku_type_value", BsColumnDescDef.SKU_TYPE_VALUE, false));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // Since sku_type_code is part of the key, one SKU of a material can carry several typed
        // values; for example, two type codes give two rows.
        addIndex(new Index("pk_bs_mtrl_sku_dt", IndexType.PRIMARY_KEY,
                "mtrl_code", "sku_code", "sku_type_code", "org_code"));
        // sku_code and sku_type_code are not the leading key columns, which is why each gets its
        // own non-unique index.
        addIndex(new Index("ix_bs_mtrl_sku_dt_1", IndexType.NON_UNIQUE, "sku_code"));
        addIndex(new Index("ix_bs_mtrl_sku_dt_2", IndexType.NON_UNIQUE, "sku_type_code"));
    }
}
