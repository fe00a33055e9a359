/*
 * Defines the bs_mtrl_mas table with four columns and a primary key on material and org code. All
 * of it is set up in the constructor after the system code is set to bs.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsMtrlMasTable extends Table {

    public BsMtrlMasTable() {
        super("bs_mtrl_mas", "物料信息机加属性表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false));
        // draw_no and mas_mtrl_type use the two-argument Column form and are not part of the key.
        addColumn(new Column("draw_no", BsColumnDescDef.DRAW_NO));
        addColumn(new Column("mas_mtrl_type", BsColumnDescDef.MAS_MTRL_TYPE));

        addIndex(new Index("pk_bs_mtrl_mas", IndexType.PRIMARY_KEY, "mtrl_code", "org_code"));
    }
}
