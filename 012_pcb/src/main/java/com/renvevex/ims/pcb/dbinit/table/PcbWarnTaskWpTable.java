/*
 * Defines pcb_warn_task_wp, which lists the processes covered by a task in pcb_warn_task. Its key
 * repeats org_code and warn_task_code and adds wp_code, so each process appears once per task,
 * with warn_by and a remark as data.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

/**
 * 预警任务工序表
 */
@DbMetaData
public class PcbWarnTaskWpTable extends Table {

    public PcbWarnTaskWpTable() {
        super("pcb_warn_task_wp", "预警任务工序表");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("warn_task_code", PcbColumnDescDef.WARN_TASK_CODE, false));
        addColumn(new Column("wp_code", PcbColumnDescDef.WP_CODE, false));
        addColumn(new Column("warn_by", PcbColumnDescDef.WARN_BY));
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        // The index refers to columns by string name, so renaming a key column above requires the
        // same change here.
        addIndex(new Index("pk_pcb_warn_task_wp", IndexType.PRIMARY_KEY, new String[] { "org_code", "warn_task_code", "wp_code" }));
    }
}
