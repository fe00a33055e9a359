/*
 * Describes bs_mtrl_stencil for system code bs, linking a material to stencil codes by side within
 * an org. The constructor adds six columns, defaults bom_side to 0 and flags stencil_name with
 * setStore(false). It then declares a primary key and one lookup index.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsMtrlStencilTable extends Table {

    public BsMtrlStencilTable()
    {
        super("bs_mtrl_stencil", "物料钢网表");
        setSystemCode("bs");

        //事业部
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        //钢网料号
        addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false));
        //钢网编码
        addColumn(new Column("stencil_code", BsColumnDescDef.STENCIL_CODE, false));
        //适用面别
        addColumn(new Column("bom_side", BsColumnDescDef.BOM_SIDE, false)).setDefValue(0);
        //备注
        addColumn(new Column("remark", BsColumnDescDef.REMARK));
        //钢网名称
        addColumn(new Column("stencil_name", BsColumnDescDef.STENCIL_NAME)).setStore(false);

        // bom_side is in the key, so the same material and stencil may appear once per side value;
        // sides 0 and 1 give two rows.
        addIndex(new Index("pk_bs_mtrl_stencil", IndexType.PRIMARY_KEY, new String[]{"mtrl_code", "stencil_code", "bom_side", "org_code"}));
        // Non-unique, since many materials can share one stencil_code.
        addIndex(new Index("ix_bs_mtrl_stencil_1", IndexType.NON_UNIQUE, new String[]{"stencil_code"}));
    }
}
