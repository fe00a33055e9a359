/*
 * Defines the bs_agv_rcs_task_dt table, described as the RCS delivery task detail table, as a
 * Table whose constructor adds one row layout per task stop. Each stop row has a site point and
 * area, an arrival time, a sub-task status, an LPN, receive details and a ref_code. It also has a
 * run of site_* reference codes, each paired with a name column passed through setStore, plus lift
 * task and lift columns. The primary key ties each row to an rcs_task_code and a seq. Five
 * non-unique indexes support lookups by point, LPN, lift task, ref code and created_date.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

@DbMetaData
public class BsAgvRcsTaskDtTable extends Table {

    public BsAgvRcsTaskDtTable() {
        super("bs_agv_rcs_task_dt", "RCS配送任务明细表");
        setSystemCode("bs");

        addColumn(new Column("rcs_task_code", BsColumnDescDef.RCS_TASK_CODE,
                false));

        addColumn(new Column("seq", BsColumnDescDef.SEQ,
                false));

        addColumn(new Column("site_point_code", BsColumnDescDef.SITE_POINT_CODE,
                false));

        // Here setStore(false) is called on the Column before it is passed to addColumn. Later
        // name columns call it on what addColumn returns instead. Both styles appear in this
        // class.
        addColumn(new Column("site_point_name", BsColumnDescDef.SITE_POINT_NAME)
                .setStore(false));

        addColumn(new Column("site_area_code", BsColumnDescDef.SITE_AREA_CODE));

        addColumn(new Column("site_area_name", BsColumnDescDef.SITE_AREA_NAME)
                .setStore(false));

        addColumn(new Column("site_arrive_time", BsColumnDescDef.SITE_ARRIVE_TIME));

        // sub_task_status defaults to 1, the same starting value that rcs_task_status takes in
        // bs_agv_rcs_task.
        addColumn(new Column("sub_task_status", BsColumnDescDef.SUB_TASK_STATUS,
                false)).setDefValue(1);

        addColumn(new Column("site_lpn", BsColumnDescDef.SITE_LPN));

        addColumn(new Column("receive_by", BsColumnDescDef.RECEIVE_BY));

        addColumn(new Column("receive_time", BsColumnDescDef.RECEIVE_TIME));

        addColumn(new Column("ref_code", BsColumnDescDef.REF_CODE));

        addColumn(new Column("swhsrc_type", BsColumnDescDef.SWHSRC_TYPE));

        // From here, each site_* code column is followed by its site_* name column with
        // setStore(false). This covers pl, wp, dev, store, storeloc, swh dev, swh roadway and
        // pickdesk.
        addColumn(new Column("site_pl_code", BsColumnDescDef.SITE_PL_CODE));

        addColumn(new Column("site_pl_name", BsColumnDescDef.SITE_PL_NAME))
                .setStore(false);

        addColumn(new Column("site_wp_code", BsColumnDescDef.SITE_WP_CODE));

        addColumn(new Column("site_wp_name", BsColumnDescDef.SITE_WP_NAME))
                .setStore(false);

        addColumn(new Column("site_dev_code", BsColumnDescDef.SITE_DEV_CODE));

        addColumn(new Column("site_dev_name", BsColumnDescDef.SITE_DEV_NAME))
                .setStore(false);

        addColumn(new Column("site_store_code", BsColumnDescDef.SITE_STORE_CODE));

        addColumn(new Column("site_store_name", BsColumnDescDef.SITE_STORE_NAME))
                .setStore(false);

        addColumn(new Column("site_storeloc_code", BsColumnDescDef.SITE_STORELOC_CODE));

        addColumn(new Column("site_storeloc_name", BsColumnDescDef.SITE_STORELOC_NAME))
                .setStore(false);

        addColumn(new Column("site_swh_dev_code", BsColumnDescDef.SITE_SWH_DEV_CODE));

        addColumn(new Column("site_swh_dev_name", BsColumnDescDef.SITE_SWH_DEV_NAME))
                .setStore(false);

        addColumn(new Column("site_swh_roadway_code", BsColumnDescDef.SITE_SWH_ROADWAY_CODE));

        addColumn(new Column("site_swh_roadway_name", BsColumnDescDef.SITE_SWH_ROADWAY_NAME))
                .setStore(false);

        addColumn(new Column("site_pickdesk_code", BsColumnDescDef.SITE_PICKDESK_CODE));

        addColumn(new Column("site_pickdesk_name", BsColumnDescDef.SITE_PICKDESK_NAME))
                .setStore(false);

        // lift_task_code is indexed below, but lift_code is not.
        addColumn(new Column("lift_task_code", BsColumnDescDef.LIFT_TASK_CODE));

        addColumn(new Column("lift_code", BsColumnDescDef.LIFT_CODE));

        addColumn(new Column("lift_name", BsColumnDescDef.LIFT_NAME))
                .setStore(false);

        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // rcs_task_code plus seq form the key. rcs_task_code alone is the key of bs_agv_rcs_task,
        // so one task can have several stop rows, for example seq 1, 2 and 3 under one task code.
        addIndex(new Index("pk_bs_agv_rcs_task_dt", IndexType.PRIMARY_KEY,
                new String[]{"rcs_task_code", "seq"}));

        addIndex(new Index("ix_bs_agv_rcs_task_dt_1", IndexType.NON_UNIQUE,
                new String[]{"site_point_code"}));

        // site_lpn gets its own index, so stops can be found by LPN without knowing the task code.
        addIndex(new Index("ix_bs_agv_rcs_task_dt_2", IndexType.NON_UNIQUE,
                new String[]{"site_lpn"}));

        addIndex(new Index("ix_bs_agv_rcs_task_dt_3", IndexType.NON_UNIQUE,
                new String[]{"lift_task_code"}));

        addIndex(new Index("ix_bs_agv_rcs_task_dt_4", IndexType.NON_UNIQUE,
                new String[]{"ref_code"}));

        // The _fixed index covers created_date alone, with the same column and suffix used by the
        // task header table.
        addIndex(new Index("ix_bs_agv_rcs_task_dt_fixed", IndexType.NON_UNIQUE,
                new String[]{"created_date"}));
    }
}
