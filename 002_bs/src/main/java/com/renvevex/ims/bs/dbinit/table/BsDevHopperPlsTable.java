/*
 * Describes the bs_dev_hopper_pls table, system code bs: five columns and a primary key on
 * dev_code, hopper_code and org_code.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 注塑机料斗信息表
 * 
 */
@DbMetaData
public class BsDevHopperPlsTable extends Table {

    public BsDevHopperPlsTable() {
        super("bs_dev_hopper_pls", "注塑机料斗信息表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("dev_code", BsColumnDescDef.DEV_CODE, false));
        addColumn(new Column("hopper_code", BsColumnDescDef.HOPPER_CODE, false));
        addColumn(new Column("hopper_name", BsColumnDescDef.HOPPER_NAME, false));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));
        // With this key one dev_code can hold several hoppers per org_code, such as hopper_code A
        // and B on the same device, while repeating a hopper_code for that device and org_code
        // collides.
        addIndex(new Index("pk_bs_dev_hopper_pls", IndexType.PRIMARY_KEY, new String[] { "dev_code", "hopper_code",
                "org_code" }));
    }
}
