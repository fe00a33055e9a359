/*
 * Defines pcb_cycle in the pcb system: one row per cycle code of a product version within an
 * organisation. Each row carries an is_hold flag that defaults to n.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

@DbMetaData
public class PcbCycleTable extends Table {

    public PcbCycleTable() {
        super("pcb_cycle", "产品周期");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("prod_code", PcbColumnDescDef.PROD_CODE, false));
        addColumn(new Column("prod_ver", PcbColumnDescDef.PROD_VER, false));
        addColumn(new Column("cycle_code", PcbColumnDescDef.CYCLE_CODE, false));
        addColumn(new Column("is_hold", PcbColumnDescDef.IS_HOLD)).setDefValue("n");

        // All four identifying columns form the key, so a cycle code can repeat across products or
        // versions.
        addIndex(new Index("pk_pcb_cycle", IndexType.PRIMARY_KEY, new String[] { "org_code", "prod_code", "prod_ver", "cycle_code" }));
    }
}
