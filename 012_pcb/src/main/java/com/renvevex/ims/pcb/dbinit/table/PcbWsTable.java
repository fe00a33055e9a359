/*
 * Registers pcb_ws, one row per section within an organization, with a name, a ws_seq, an is_valid
 * column defaulting to "y", and a remark. Processes are assigned to sections in pcb_ws_dt.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

/**
 * 工段表
 */
@DbMetaData
public class PcbWsTable extends Table {

    public PcbWsTable() {
        super("pcb_ws", "工段表");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("ws_code", PcbColumnDescDef.WS_CODE, false));
        addColumn(new Column("ws_name", PcbColumnDescDef.WS_NAME));
        addColumn(new Column("ws_seq", PcbColumnDescDef.WS_SEQ));
        addColumn(new Column("is_valid", PcbColumnDescDef.IS_VALID, false)).setDefValue("y");
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        addIndex(new Index("pk_pcb_ws", IndexType.PRIMARY_KEY, new String[] { "org_code", "ws_code" }));
        // This unique index stops two sections in one organization from sharing a ws_seq. The same
        // ws_seq may still repeat across different organizations.
        addIndex(new Index("uk_pcb_ws", IndexType.UNIQUE, new String[] { "org_code", "ws_seq" }));
    }
}
