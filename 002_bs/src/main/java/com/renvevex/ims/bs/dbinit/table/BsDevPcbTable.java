/*
 * Declares bs_dev_pcb, holding fall_qty and is_hold for each device, keyed by dev_code and
 * org_code. Both columns pass false and neither gets a default.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsDevPcbTable extends Table {

    public BsDevPcbTable() {
        super("bs_dev_pcb", "设备PCB属性表");
        setSystemCode("bs");

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("dev_code", BsColumnDescDef.DEV_CODE, false));
        addColumn(new Column("fall_qty", BsColumnDescDef.FALL_QTY, false));
        // Unlike most y/n flags in these tables, is_hold has no default value set.
        addColumn(new Column("is_hold", BsColumnDescDef.IS_HOLD, false));

        // There is one row per device per organisation.
        addIndex(new Index("pk_bs_dev_pcb", IndexType.PRIMARY_KEY, new String[]{"dev_code", "org_code"}));
    }
}
