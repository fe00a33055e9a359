/*
 * Declares the bs_agv_task_queue table, where each row is one queued AGV task keyed by
 * agv_queue_inc. A row records the container, two parallel groups of bof_ and eof_ location codes
 * (points, lines, stores, storage locations, roadways and pick desks), and separate send, ims and
 * queue status fields. The constructor adds every column and index in one pass on the Table base
 * class. It adds five name columns flagged with setStore(false) last.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

import java.math.BigDecimal;

/**
 * @Desc: AGV任务队列表
 *
 */
@DbMetaData
public class BsAgvTaskQueueTable extends Table {
    public BsAgvTaskQueueTable() {
        super("bs_agv_task_queue", "AGV任务队列表");
        setSystemCode("bs");

        // agv_queue_inc is the only primary key column (see the pk index below), so it identifies
        // each queue row by itself.
        addColumn(new Column("agv_queue_inc", BsColumnDescDef.AGV_QUEUE_INC, false));
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("rcs_task_code", BsColumnDescDef.RCS_TASK_CODE, false));
        // addColumn returns the added column, so the chained setDefValue gives rcs_type a default
        // of 1. The same pattern below gives ims_status and queue_status a default of 0, ims_time
        // BigDecimal.ZERO and is_del "n".
        addColumn(new Column("rcs_type", BsColumnDescDef.RCS_TYPE, false)).setDefValue(1);
        addColumn(new Column("agv_type", BsColumnDescDef.AGV_TYPE, false));
        addColumn(new Column("agv_md_code", BsColumnDescDef.AGV_MD_CODE, false));
        addColumn(new Column("scene_code", BsColumnDescDef.SCENE_CODE, false));
        addColumn(new Column("opt_src_type", BsColumnDescDef.OPT_SRC_TYPE, false));
        addColumn(new Column("lpn", BsColumnDescDef.LPN, false));
        addColumn(new Column("lpn_md_code", BsColumnDescDef.LPN_MD_CODE, false));
        // Of the bof_ location codes, only bof_point_code takes the false flag; the other bof_
        // codes use the two-argument constructor. The eof_ group below follows the same pattern
        // with eof_point_code.
        addColumn(new Column("bof_point_code", BsColumnDescDef.BOF_POINT_CODE, false));
        addColumn(new Column("bof_pl_code", BsColumnDescDef.BOF_PL_CODE));
        addColumn(new Column("bof_wp_code", BsColumnDescDef.BOF_WP_CODE));
        addColumn(new Column("bof_dev_code", BsColumnDescDef.BOF_DEV_CODE));
        addColumn(new Column("bof_store_code", BsColumnDescDef.BOF_STORE_CODE));
        addColumn(new Column("bof_storeloc_code", BsColumnDescDef.BOF_STORELOC_CODE));
        addColumn(new Column("bof_swh_dev_code", BsColumnDescDef.BOF_SWH_DEV_CODE));
        addColumn(new Column("bof_swh_roadway_code", BsColumnDescDef.BOF_SWH_ROADWAY_CODE));
        addColumn(new Column("bof_pickdesk_code", BsColumnDescDef.BOF_PICKDESK_CODE));
        addColumn(new Column("eof_point_code", BsColumnDescDef.EOF_POINT_CODE, false));
        addColumn(new Column("eof_pl_code", BsColumnDescDef.EOF_PL_CODE));
        addColumn(new Column("eof_wp_code", BsColumnDescDef.EOF_WP_CODE));
        addColumn(new Column("eof_dev_code", BsColumnDescDef.EOF_DEV_CODE));
        addColumn(new Column("eof_store_code", BsColumnDescDef.EOF_STORE_CODE));
        addColumn(new Column("eof_storeloc_code", BsColumnDescDef.EOF_STORELOC_CODE));
        addColumn(new Column("eof_swh_dev_code", BsColumnDescDef.EOF_SWH_DEV_CODE));
        addColumn(new Column("eof_swh_roadway_code", BsColumnDescDef.EOF_SWH_ROADWAY_CODE));
        addColumn(new Column("eof_pickdesk_code", BsColumnDescDef.EOF_PICKDESK_CODE));
        addColumn(new Column("eof_area_code", BsColumnDescDef.EOF_AREA_CODE));
        addColumn(new Column("ref_code", BsColumnDescDef.REF_CODE));
        addColumn(new Column("swhsrc_type", BsColumnDescDef.SWHSRC_TYPE));
        // Three separate status groups follow: send_status with send_date and exec_date, the ims_
        // columns with message, date and time, and queue_status. Each status column is created
        // with the false flag.
        addColumn(new Column("send_status", BsColumnDescDef.SEND_STATUS, false));
        addColumn(new Column("send_date", BsColumnDescDef.SEND_DATE));
        addColumn(new Column("exec_date", BsColumnDescDef.EXEC_DATE));
        addColumn(new Column("ims_type", BsColumnDescDef.IMS_TYPE, false));
        addColumn(new Column("ims_status", BsColumnDescDef.IMS_STATUS, false)).setDefValue(0);
        addColumn(new Column("ims_re_msg", BsColumnDescDef.IMS_RE_MSG));
        addColumn(new Column("ims_date", BsColumnDescDef.IMS_DATE));
        addColumn(new Column("ims_time", BsColumnDescDef.IMS_TIME, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("is_del", BsColumnDescDef.IS_DEL, false)).setDefValue("n");
        addColumn(new Column("del_reason", BsColumnDescDef.DEL_REASON));
        addColumn(new Column("queue_status", BsColumnDescDef.QUEUE_STATUS, false)).setDefValue(0);
        addColumn(new Column("remark", BsColumnDescDef.REMARK));

        // The five _name columns are added last and flagged setStore(false), which sets them apart
        // from every column above. Each one matches a code column by name, for example
        // bof_point_name with bof_point_code.
        addColumn(new Column("bof_point_name", BsColumnDescDef.BOF_POINT_NAME)).setStore(false);
        addColumn(new Column("bof_swh_dev_name", BsColumnDescDef.BOF_SWH_DEV_NAME)).setStore(false);
        addColumn(new Column("eof_point_name", BsColumnDescDef.EOF_POINT_NAME)).setStore(false);
        addColumn(new Column("eof_swh_dev_name", BsColumnDescDef.EOF_SWH_DEV_NAME)).setStore(false);
        addColumn(new Column("eof_area_name", BsColumnDescDef.EOF_AREA_NAME)).setStore(false);
        // 索引 Start
        addIndex(new Index("pk_bs_agv_task_queue", IndexType.PRIMARY_KEY, "agv_queue_inc"));

        // These eight non-unique indexes cover lookups by task code, AGV code, both point codes,
        // both roadway codes, container and reference, and several rows may share any of these
        // values.
        addIndex(new Index("ix_bs_agv_task_queue_1", IndexType.NON_UNIQUE, "rcs_task_code"));
        addIndex(new Index("ix_bs_agv_task_queue_2", IndexType.NON_UNIQUE, "agv_md_code"));
        addIndex(new Index("ix_bs_agv_task_queue_3", IndexType.NON_UNIQUE, "bof_point_code"));
        addIndex(new Index("ix_bs_agv_task_queue_4", IndexType.NON_UNIQUE, "eof_point_code"));
        addIndex(new Index("ix_bs_agv_task_queue_5", IndexType.NON_UNIQUE, "bof_swh_roadway_code"));
        addIndex(new Index("ix_bs_agv_task_queue_6", IndexType.NON_UNIQUE, "eof_swh_roadway_code"));
        addIndex(new Index("ix_bs_agv_task_queue_7", IndexType.NON_UNIQUE, "lpn"));
        addIndex(new Index("ix_bs_agv_task_queue_8", IndexType.NON_UNIQUE, "ref_code"));
        // created_date is not among the columns added in this constructor, yet it is indexed here
        // under the _fixed suffix instead of a number.
        addIndex(new Index("ix_bs_agv_task_queue_fixed", IndexType.NON_UNIQUE, "created_date"));
        // 索引 End
    }
}
