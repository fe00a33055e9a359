/*
 * Defines pcb_component_type in the pcb system. Each row is one numbered entry of a process within
 * an organisation, keyed by org_code, wp_code and seq. An entry may name a device, a device group
 * and a production line, plus a remark.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

/**
 * 工序组成表
 */
@DbMetaData
public class PcbComponentTypeTable extends Table {

    public PcbComponentTypeTable() {
        super("pcb_component_type", "工序组成表");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("wp_code", PcbColumnDescDef.WP_CODE, false));
        addColumn(new Column("seq", PcbColumnDescDef.SEQ, false));
        addColumn(new Column("dev_code", PcbColumnDescDef.DEV_CODE));
        addColumn(new Column("dev_group_code", PcbColumnDescDef.DEV_GROUP_CODE));
        addColumn(new Column("pl_code", PcbColumnDescDef.PL_CODE));
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        // Because seq is part of the key, a process can list many entries, and the same device may
        // appear under different seq values.
        addIndex(new Index("pk_pcb_component_type", IndexType.PRIMARY_KEY, new String[] { "org_code", "wp_code", "seq" }));
    }
}
