/*
 * Declares bs_dev_pls for system bs, holding clamp_force and pls_om for each device in an
 * organisation.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsDevPlsTable extends Table {

    public BsDevPlsTable() {
        super("bs_dev_pls", "设备注塑机属性表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("dev_code", BsColumnDescDef.DEV_CODE, false));
        addColumn(new Column("clamp_force", BsColumnDescDef.CLAMP_FORCE, false));
        // pls_om defaults to integer 0, while clamp_force above it has no default.
        addColumn(new Column("pls_om", BsColumnDescDef.PLS_OM, false))
                .setDefValue(0);

        // The key matches bs_dev_pcb and bs_dev_lift: dev_code first, then org_code.
        addIndex(new Index("pk_bs_dev_pls", IndexType.PRIMARY_KEY, new String[]{"dev_code", "org_code"}));
    }
}
