/*
 * Declares the bs_sku_type_hd table for the dbinit framework. The constructor names the table,
 * assigns it to the "bs" system code, lists its columns with descriptors from BsColumnDescDef, and
 * ends with a composite primary key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 物料类别表
 */
@DbMetaData
public class BsSkuTypeHdTable extends Table {
    public BsSkuTypeHdTable() {
        super("bs_sku_type_hd", "SKU类型表");

        this.setSystemCode("bs");

        this.addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("sku_type_code", BsColumnDescDef.SKU_TYPE_CODE, false));
        this.addColumn(new Column("sku_type_name", BsColumnDescDef.SKU_TYPE_NAME, false));
        // addColumn hands back the column it just added, so setDefValue applies to that column.
        // sku_type_spcl defaults to 0, and sku_src_type on the next line defaults to 2.
        this.addColumn(new Column("sku_type_spcl", BsColumnDescDef.SKU_TYPE_SPCL, false)).setDefValue(0);
        this.addColumn(new Column("sku_src_type", BsColumnDescDef.SKU_SRC_TYPE, false)).setDefValue(2);
        this.addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
        this.addColumn(new Column("remark", BsColumnDescDef.REMARK));

        this.addIndex(new Index("pk_bs_sku_type_hd", IndexType.PRIMARY_KEY, new String[]{"sku_type_code", "org_code"}));
    }
}
