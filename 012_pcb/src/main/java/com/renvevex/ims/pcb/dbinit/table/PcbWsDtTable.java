/*
 * Builds pcb_ws_dt, which assigns processes to a section from pcb_ws. It is keyed by org_code,
 * ws_code and wp_code, so a process is listed once per section, and seq gives its place.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

/**
 * 工段工序表
 */
@DbMetaData
public class PcbWsDtTable extends Table {

    public PcbWsDtTable() {
        super("pcb_ws_dt", "工段工序表");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("ws_code", PcbColumnDescDef.WS_CODE, false));
        addColumn(new Column("wp_code", PcbColumnDescDef.WP_CODE, false));
        // seq is outside the key and has no unique index, so two processes in one section may
        // share the same seq.
        addColumn(new Column("seq", PcbColumnDescDef.SEQ));
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        addIndex(new Index("pk_pcb_ws_dt", IndexType.PRIMARY_KEY, new String[] { "org_code", "ws_code", "wp_code" }));
    }
}
