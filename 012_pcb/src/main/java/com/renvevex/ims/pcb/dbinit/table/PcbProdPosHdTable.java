/*
 * Defines the schema of pcb_prod_pos_hd, which holds one row per product and version within an
 * organization. When an instance is constructed, it registers its columns and composite primary
 * key through the inherited Table builder.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

/**
 * 产品标签位置主表
 */
@DbMetaData
public class PcbProdPosHdTable extends Table {

    public PcbProdPosHdTable() {
        super("pcb_prod_pos_hd", "产品标签位置主表");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("prod_code", PcbColumnDescDef.PROD_CODE, false));
        addColumn(new Column("prod_ver", PcbColumnDescDef.PROD_VER, false));
        // Unless a value is given, is_valid defaults to the string "y".
        addColumn(new Column("is_valid", PcbColumnDescDef.IS_VALID, false)).setDefValue("y");
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        // The index names its columns by string, so renaming any column above means changing the
        // same name here too.
        addIndex(new Index("pk_pcb_prod_pos_hd", IndexType.PRIMARY_KEY, new String[] { "org_code", "prod_code", "prod_ver" }));
    }
}
