/*
 * Describes the bs_mtrl_sku_hd table for system code bs as a Table subclass whose constructor does
 * all the work: it passes the name and label up, registers eleven columns, then declares the
 * primary key.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsMtrlSkuHdTable extends Table {

    /**
     * Four prod_ columns are flagged setStore(false). is_valid defaults to "y" and is_defsku to
     * "n", so a new SKU row starts valid and not marked as the default.
     */
    public BsMtrlSkuHdTable()
    {
        super("bs_mtrl_sku_hd", "物料信息SKU主表");
        setSystemCode("bs");

        //事业部
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        //物料编码
        addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false));
        //SKU 代码
        addColumn(new Column("sku_code", BsColumnDescDef.SKU_CODE, false));
        //SKU 名称
        addColumn(new Column("sku_name", BsColumnDescDef.SKU_NAME, false));
        //产品PN
        addColumn(new Column("prod_code", BsColumnDescDef.PROD_CODE, false)).setStore(false);
        //产品名称
        addColumn(new Column("prod_name", BsColumnDescDef.PROD_NAME, false)).setStore(false);
        //产品VER
        addColumn(new Column("prod_ver", BsColumnDescDef.PROD_VER, false)).setStore(false);
        //产品描述
        addColumn(new Column("prod_desc", BsColumnDescDef.PROD_DESC, false)).setStore(false);
        //是否有效
        addColumn(new Column("is_valid", BsColumnDescDef.IS_VALID, false)).setDefValue("y");
        //是否默认SKU
        addColumn(new Column("is_defsku", BsColumnDescDef.IS_DEFSKU)).setDefValue("n");
        //备注
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // Key order is mtrl_code, sku_code, org_code, not declaration order; one material may
        // carry many SKUs, each once per org_code.
        addIndex(new Index("pk_bs_mtrl_sku_hd", IndexType.PRIMARY_KEY, new String[]{"mtrl_code", "sku_code", "org_code"}));
    }
}
