/*
 * Defines the bs_agv_rcs_task table, described as the RCS delivery task table, as a Table whose
 * constructor adds the task header layout. This covers type and model fields, scene, source type,
 * status, start point, LPN, start, end and cancel times, cancel and abort reasons, cost and queue
 * values, the robot code, and a set of bof_* reference codes with name columns passed through
 * setStore(false). The key is rcs_task_code alone. Rows in bs_agv_rcs_task_dt extend each task
 * through the same code plus a seq. The two numeric measures default to BigDecimal.ZERO, and the
 * status, type and transport mode start at 1.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

@DbMetaData
public class BsAgvRcsTaskTable extends Table {

    public BsAgvRcsTaskTable() {
        super("bs_agv_rcs_task", "RCS配送任务表");
        setSystemCode("bs");

        addColumn(new Column("rcs_task_code", BsColumnDescDef.RCS_TASK_CODE,
                false));

        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE,
                false));

        // rcs_type defaults to 1, but agv_type on the next column has no default despite also
        // taking the false argument.
        addColumn(new Column("rcs_type", BsColumnDescDef.RCS_TYPE,
                false)).setDefValue(1);

        addColumn(new Column("agv_type", BsColumnDescDef.AGV_TYPE,
                false));

        addColumn(new Column("agv_md_code", BsColumnDescDef.AGV_MD_CODE,
                false));

        // transport_mode and rcs_task_status both default to 1.
        addColumn(new Column("transport_mode", BsColumnDescDef.TRANSPORT_MODE,
                false)).setDefValue(1);

        addColumn(new Column("scene_code", BsColumnDescDef.SCENE_CODE,
                false));

        addColumn(new Column("opt_src_type", BsColumnDescDef.OPT_SRC_TYPE,
                false));

        addColumn(new Column("rcs_task_status", BsColumnDescDef.RCS_TASK_STATUS,
                false)).setDefValue(1);

        addColumn(new Column("bof_point_code", BsColumnDescDef.BOF_POINT_CODE,
                false));

        addColumn(new Column("main_lpn", BsColumnDescDef.MAIN_LPN));

        addColumn(new Column("lpn_md_code", BsColumnDescDef.LPN_MD_CODE));

        // task_bof_time is the only time column built with the false argument. End and cancel
        // times, cancel_by and the two reason columns use the two-argument form.
        addColumn(new Column("task_bof_time", BsColumnDescDef.TASK_BOF_TIME,
                false));

        addColumn(new Column("task_eof_time", BsColumnDescDef.TASK_EOF_TIME));

        addColumn(new Column("task_cancel_time", BsColumnDescDef.TASK_CANCEL_TIME));

        addColumn(new Column("cancel_by", BsColumnDescDef.CANCEL_BY));

        addColumn(new Column("cancel_reason", BsColumnDescDef.CANCEL_REASON));

        addColumn(new Column("aborted_reason", BsColumnDescDef.ABORTED_REASON));

        // task_time_cost and agv_queue_inc default to BigDecimal.ZERO rather than an int 0. The
        // BigDecimal import exists for these two columns.
        addColumn(new Column("task_time_cost", BsColumnDescDef.TASK_TIME_COST,
                false)).setDefValue(BigDecimal.ZERO);

        addColumn(new Column("rt_robot_code", BsColumnDescDef.RT_ROBOT_CODE));

        addColumn(new Column("agv_queue_inc", BsColumnDescDef.AGV_QUEUE_INC,
                false)).setDefValue(BigDecimal.ZERO);

        // The bof_* columns mirror the site_* set in the detail table, each code followed by a
        // name with setStore(false). bof_storeloc_code is the one bof code added without a
        // companion name column.
        addColumn(new Column("bof_pl_code", BsColumnDescDef.BOF_PL_CODE));

        addColumn(new Column("bof_pl_name", BsColumnDescDef.BOF_PL_NAME))
                .setStore(false);

        addColumn(new Column("bof_wp_code", BsColumnDescDef.BOF_WP_CODE));

        addColumn(new Column("bof_wp_name", BsColumnDescDef.BOF_WP_NAME))
                .setStore(false);

        addColumn(new Column("bof_dev_code", BsColumnDescDef.BOF_DEV_CODE));

        addColumn(new Column("bof_dev_name", BsColumnDescDef.BOF_DEV_NAME))
                .setStore(false);

        addColumn(new Column("bof_store_code", BsColumnDescDef.BOF_STORE_CODE));

        addColumn(new Column("bof_store_name", BsColumnDescDef.BOF_STORE_NAME))
                .setStore(false);

        addColumn(new Column("bof_storeloc_code", BsColumnDescDef.BOF_STORELOC_CODE));

        addColumn(new Column("bof_swh_dev_code", BsColumnDescDef.BOF_SWH_DEV_CODE));

        addColumn(new Column("bof_swh_dev_name", BsColumnDescDef.BOF_SWH_DEV_NAME))
                .setStore(false);

        addColumn(new Column("bof_swh_roadway_code", BsColumnDescDef.BOF_SWH_ROADWAY_CODE));

        addColumn(new Column("bof_swh_roadway_name", BsColumnDescDef.BOF_SWH_ROADWAY_NAME))
                .setStore(false);

        addColumn(new Column("bof_pickdesk_code", BsColumnDescDef.BOF_PICKDESK_CODE));

        addColumn(new Column("bof_pickdesk_name", BsColumnDescDef.BOF_PICKDESK_NAME))
                .setStore(false);

        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // rcs_task_code alone is the key, with no org_code, so task codes are unique across orgs.
        addIndex(new Index("pk_bs_agv_rcs_task", IndexType.PRIMARY_KEY,
                new String[]{"rcs_task_code"}));

        // Non-unique indexes on model code, start point, main LPN and robot code let tasks be
        // found by any of these. The _fixed index adds created_date.
        addIndex(new Index("ix_bs_agv_rcs_task_1", IndexType.NON_UNIQUE,
                new String[]{"agv_md_code"}));

        addIndex(new Index("ix_bs_agv_rcs_task_2", IndexType.NON_UNIQUE,
                new String[]{"bof_point_code"}));

        addIndex(new Index("ix_bs_agv_rcs_task_3", IndexType.NON_UNIQUE,
                new String[]{"main_lpn"}));

        addIndex(new Index("ix_bs_agv_rcs_task_4", IndexType.NON_UNIQUE,
                new String[]{"rt_robot_code"}));

        addIndex(new Index("ix_bs_agv_rcs_task_fixed", IndexType.NON_UNIQUE,
                new String[]{"created_date"}));
    }
}
