/*
 * Declares the mas_tra_task table (转运任务表), the header row of a transfer task. It refers to other
 * tables only through shared column names: tra_path_code matches the key column of mas_tra_path,
 * tra_task_code is the leading key column of mas_tra_lb, and wp_out_code matches the key column of
 * mas_wp_out.
 */
package com.renvevex.ims.mas.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.mas.util.MasColumnDescDef;

@DbMetaData
public class MasTraTaskTable extends Table {
    public MasTraTaskTable() {
        super("mas_tra_task", "转运任务表");
        this.setSystemCode("mas");

        this.addColumn(new Column("org_code", MasColumnDescDef.ORG_CODE, false));
        this.addColumn(new Column("tra_task_code", MasColumnDescDef.TRA_TASK_CODE, false));
        this.addColumn(new Column("tra_task_status", MasColumnDescDef.TRA_TASK_STATUS, false));
        // mas_audit_stat defaults to integer 1, while tra_task_status has no default set here.
        this.addColumn(new Column("mas_audit_stat", MasColumnDescDef.MAS_AUDIT_STAT, false)).setDefValue(1);
        // wp_out_code uses the two-argument Column form, unlike mo_code and wp_code below.
        this.addColumn(new Column("wp_out_code", MasColumnDescDef.WP_OUT_CODE));
        this.addColumn(new Column("mo_code", MasColumnDescDef.MO_CODE, false));
        this.addColumn(new Column("wp_code", MasColumnDescDef.WP_CODE, false));
        this.addColumn(new Column("audit_by", MasColumnDescDef.AUDIT_BY));
        this.addColumn(new Column("audit_date", MasColumnDescDef.AUDIT_DATE));
        this.addColumn(new Column("tra_path_code", MasColumnDescDef.TRA_PATH_CODE, false));
        this.addColumn(new Column("close_by", MasColumnDescDef.CLOSE_BY));
        this.addColumn(new Column("close_date", MasColumnDescDef.CLOSE_DATE));
        this.addColumn(new Column("remark", MasColumnDescDef.REMARK));

        // 索引
        this.addIndex(new Index("pk_mas_tra_task", IndexType.PRIMARY_KEY, "tra_task_code", "org_code"));
        // Each code column used for searching gets its own non-unique index, so many tasks may
        // share a path, an mo_code or a wp_code.
        this.addIndex(new Index("ix_mas_tra_task_1", IndexType.NON_UNIQUE, "tra_path_code"));
        this.addIndex(new Index("ix_mas_tra_task_2", IndexType.NON_UNIQUE, "mo_code"));
        this.addIndex(new Index("ix_mas_tra_task_3", IndexType.NON_UNIQUE, "wp_code"));
    }
}
