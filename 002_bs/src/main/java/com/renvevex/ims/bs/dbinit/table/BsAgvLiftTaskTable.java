/*
 * Defines bs_agv_lift_task, which tracks one lift delivery between bof_floor and eof_floor through
 * timed stages: resource application, resource arrival, task execution, finishing and resource
 * release, plus a total task_time_cost. Three of the stages pair a y/n flag with a time column,
 * and every flag defaults to "n". The time columns use the two-argument Column form, while the
 * flags use the false flag.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsAgvLiftTaskTable extends Table {

    public BsAgvLiftTaskTable() {
        super("bs_agv_lift_task", "提升机配送任务表");
        setSystemCode("bs");

        addColumn(new Column("lift_task_code", BsColumnDescDef.LIFT_TASK_CODE, false));
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        // lift_code is the only code column here created with the two-argument Column form, yet it
        // still gets its own non-unique index below.
        addColumn(new Column("lift_code", BsColumnDescDef.LIFT_CODE));
        addColumn(new Column("bof_floor", BsColumnDescDef.BOF_FLOOR, false));
        addColumn(new Column("eof_floor", BsColumnDescDef.EOF_FLOOR, false));
        addColumn(new Column("apply_resource_time", BsColumnDescDef.APPLY_RESOURCE_TIME));
        // is_resource_arrive, is_finish_task and is_release_resource each start at "n" and sit
        // next to the time column of the same stage.
        addColumn(new Column("is_resource_arrive", BsColumnDescDef.IS_RESOURCE_ARRIVE, false)).setDefValue("n");
        addColumn(new Column("resource_arrive_time", BsColumnDescDef.RESOURCE_ARRIVE_TIME));
        addColumn(new Column("excute_task_time", BsColumnDescDef.EXCUTE_TASK_TIME));
        addColumn(new Column("is_finish_task", BsColumnDescDef.IS_FINISH_TASK, false)).setDefValue("n");
        addColumn(new Column("finish_task_time", BsColumnDescDef.FINISH_TASK_TIME));
        addColumn(new Column("is_release_resource", BsColumnDescDef.IS_RELEASE_RESOURCE, false)).setDefValue("n");
        addColumn(new Column("release_resource_time", BsColumnDescDef.RELEASE_RESOURCE_TIME));
        addColumn(new Column("task_time_cost", BsColumnDescDef.TASK_TIME_COST));
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // lift_task_code alone is the primary key; created_date is indexed separately, as in
        // bs_agv_ctu_apply.
        addIndex(new Index("pk_bs_agv_lift_task", IndexType.PRIMARY_KEY, new String[]{"lift_task_code"}));
        addIndex(new Index("ix_bs_agv_lift_task_1", IndexType.NON_UNIQUE, new String[]{"lift_code"}));
        addIndex(new Index("ix_bs_agv_lift_task_fixed", IndexType.NON_UNIQUE, new String[]{"created_date"}));
    }
}
