/*
 * Defines bs_agv_lpn_attr, which holds per-container attributes: a material code and an is_bulk
 * flag that defaults to "n".
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsAgvLpnAttrTable extends Table {

    public BsAgvLpnAttrTable() {
        super("bs_agv_lpn_attr", "容器属性表");
        setSystemCode("bs");

        addColumn(new Column("lpn", BsColumnDescDef.LPN, false));
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mtrl_code", BsColumnDescDef.MTRL_CODE, false));
        addColumn(new Column("is_bulk", BsColumnDescDef.IS_BULK, false)).setDefValue("n");
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // The key is lpn alone, not lpn plus org_code, so a container code maps to a single row
        // whatever its org_code.
        addIndex(new Index("pk_bs_agv_lpn_attr", IndexType.PRIMARY_KEY, new String[]{"lpn"}));
    }
}
