/*
 * Builds pcb_warn_task, a warning-task header keyed by org_code and warn_task_code. It names the
 * type, product, version, work order and department the task concerns, and it tracks post, audit
 * and close users and dates on the same row. pcb_warn_task_wp attaches process rows under the same
 * key pair.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

/**
 * 预警任务表
 */
@DbMetaData
public class PcbWarnTaskTable extends Table {

    public PcbWarnTaskTable() {
        super("pcb_warn_task", "预警任务表");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("warn_task_code", PcbColumnDescDef.WARN_TASK_CODE, false));
        addColumn(new Column("warn_type", PcbColumnDescDef.WARN_TYPE));
        addColumn(new Column("prod_code", PcbColumnDescDef.PROD_CODE));
        addColumn(new Column("prod_ver", PcbColumnDescDef.PROD_VER));
        addColumn(new Column("mo_code", PcbColumnDescDef.MO_CODE));
        addColumn(new Column("dept_code", PcbColumnDescDef.DEPT_CODE));
        // audit_stat is the only non-key column here given the false flag, and it defaults to the
        // integer 0.
        addColumn(new Column("audit_stat", PcbColumnDescDef.PMN_AUDIT_STAT, false)).setDefValue(0);
        addColumn(new Column("post_by", PcbColumnDescDef.POST_BY));
        addColumn(new Column("post_date", PcbColumnDescDef.POST_DATE));
        addColumn(new Column("audit_by", PcbColumnDescDef.AUDIT_BY));
        addColumn(new Column("audit_date", PcbColumnDescDef.AUDIT_DATE));
        addColumn(new Column("close_by", PcbColumnDescDef.CLOSE_BY));
        addColumn(new Column("close_date", PcbColumnDescDef.CLOSE_DATE));
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        // Post, audit and close data each occupy a single pair of columns, so a row keeps only the
        // latest user and date for each stage.
        addIndex(new Index("pk_pcb_warn_task", IndexType.PRIMARY_KEY, new String[] { "org_code", "warn_task_code" }));
    }
}
