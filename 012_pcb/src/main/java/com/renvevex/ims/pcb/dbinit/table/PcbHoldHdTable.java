/*
 * Defines pcb_hold_hd, the hold header of the pcb system. It is keyed by organisation and
 * hold_code, and stores the hold type, source, source code and cause.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

@DbMetaData
public class PcbHoldHdTable extends Table {

    public PcbHoldHdTable() {
        super("pcb_hold_hd", "保留单");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("hold_code", PcbColumnDescDef.HOLD_CODE, false));
        addColumn(new Column("hold_type", PcbColumnDescDef.HOLD_TYPE));
        addColumn(new Column("hold_src", PcbColumnDescDef.HOLD_SRC));
        addColumn(new Column("hold_src_code", PcbColumnDescDef.HOLD_SRC_CODE));
        addColumn(new Column("hold_cause", PcbColumnDescDef.HOLD_CAUSE));

        // pcb_hold_dt lines repeat these two key columns and add seq.
        addIndex(new Index("pk_pcb_hold_hd", IndexType.PRIMARY_KEY, new String[] { "org_code", "hold_code" }));
    }
}
