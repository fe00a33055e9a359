/*
 * Registers pcb_wp_restrain_dt, the detail under a process-and-component row of pcb_wp_restrain.
 * Its key repeats org_code, wp_code and component_code and adds restrain_type, and each row
 * carries a param_down and param_top pair.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

/**
 * 工序约束明细表
 */
@DbMetaData
public class PcbWpRestrainDtTable extends Table {

    public PcbWpRestrainDtTable() {
        super("pcb_wp_restrain_dt", "工序约束明细表");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("wp_code", PcbColumnDescDef.WP_CODE, false));
        addColumn(new Column("component_code", PcbColumnDescDef.COMPONENT_CODE, false));
        addColumn(new Column("restrain_type", PcbColumnDescDef.RESTRAIN_TYPE, false));
        addColumn(new Column("param_down", PcbColumnDescDef.PARAM_DOWN));
        addColumn(new Column("param_top", PcbColumnDescDef.PARAM_TOP));
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        // With restrain_type in the key, each type can appear only once per process and component,
        // so its lower and upper values share one row.
        addIndex(new Index("pk_pcb_wp_restrain_dt", IndexType.PRIMARY_KEY, new String[] { "org_code", "wp_code", "component_code", "restrain_type" }));
    }
}
