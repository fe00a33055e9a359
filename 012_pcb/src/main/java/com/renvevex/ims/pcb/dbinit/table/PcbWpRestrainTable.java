/*
 * Defines pcb_wp_restrain, one row per process and component within an organization, keyed by
 * org_code, wp_code and component_code. Its only data column is remark.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

/**
 * 工序约束主表
 */
@DbMetaData
public class PcbWpRestrainTable extends Table {

    public PcbWpRestrainTable() {
        super("pcb_wp_restrain", "工序约束主表");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("wp_code", PcbColumnDescDef.WP_CODE, false));
        addColumn(new Column("component_code", PcbColumnDescDef.COMPONENT_CODE, false));
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        // pcb_wp_restrain_dt extends this exact three-column key with restrain_type, which ties
        // each of its rows to one row here.
        addIndex(new Index("pk_pcb_wp_restrain", IndexType.PRIMARY_KEY, new String[] { "org_code", "wp_code", "component_code" }));
    }
}
