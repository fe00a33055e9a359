/*
 * Describes the wms_alarm_log table for the dbinit framework. The constructor first sets the table
 * name and Chinese description and assigns the table to system code wms. It then adds thirty
 * columns, sets monthly partitioning on created_date and registers six indexes. Columns and
 * indexes are registered in constructor order, and each column description comes from
 * WmsColumnDescDef.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

@DbMetaData
public class WmsAlarmLogTable extends Table {

    public WmsAlarmLogTable() {
        super("wms_alarm_log", "低位预警过程记录表");
        setSystemCode("wms");
        // alarm_log_id, org_code, wp_code and alarm_log_stat are the only columns here built with
        // the false flag; every other column uses the two-argument form.
        addColumn(new Column("alarm_log_id", WmsColumnDescDef.ALARM_LOG_ID, false));
        addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mo_code", WmsColumnDescDef.MO_CODE));
        addColumn(new Column("prod_code", WmsColumnDescDef.PROD_CODE));
        addColumn(new Column("pl_code", WmsColumnDescDef.PL_CODE));
        addColumn(new Column("std_cy", WmsColumnDescDef.STD_CY));
        addColumn(new Column("mo_stat", WmsColumnDescDef.MO_STAT));
        addColumn(new Column("phase_code", WmsColumnDescDef.PHASE_CODE));
        addColumn(new Column("p_qty", WmsColumnDescDef.P_QTY));
        addColumn(new Column("joined_board", WmsColumnDescDef.JOINED_BOARD));
        addColumn(new Column("wp_code", WmsColumnDescDef.WP_CODE, false));
        // The four location codes wu_code, dev_code, sub_code and pos_code get a dash as their
        // default value, so rows that omit them store a dash, and that dash is what
        // ix_wms_alarm_log_3 indexes for them.
        addColumn(new Column("wu_code", WmsColumnDescDef.WU_CODE)).setDefValue("-");
        addColumn(new Column("dev_code", WmsColumnDescDef.DEV_CODE)).setDefValue("-");
        addColumn(new Column("sub_code", WmsColumnDescDef.SUB_CODE)).setDefValue("-");
        addColumn(new Column("pos_code", WmsColumnDescDef.POS_CODE)).setDefValue("-");
        addColumn(new Column("pos_type", WmsColumnDescDef.POS_TYPE));
        addColumn(new Column("dosage", WmsColumnDescDef.DOSAGE));
        addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE));
        addColumn(new Column("is_main", WmsColumnDescDef.IS_MAIN));
        addColumn(new Column("main_code", WmsColumnDescDef.MAIN_CODE));
        addColumn(new Column("mtrl_spcl", WmsColumnDescDef.MTRL_SPCL));
        addColumn(new Column("need_qty", WmsColumnDescDef.NEED_QTY));
        addColumn(new Column("mp_qty_all", WmsColumnDescDef.MP_QTY_ALL));
        addColumn(new Column("remain_board", WmsColumnDescDef.REMAIN_BOARD));
        addColumn(new Column("remain_dpart", WmsColumnDescDef.REMAIN_DPART));
        addColumn(new Column("remain_qty_s", WmsColumnDescDef.REMAIN_QTY_S));
        // alarm_log_stat is built with the false flag and defaults to the integer 0 given to
        // setDefValue.
        addColumn(new Column("alarm_log_stat", WmsColumnDescDef.ALARM_LOG_STAT, false)).setDefValue(0);
        addColumn(new Column("alarm_bdate", WmsColumnDescDef.ALARM_BDATE));
        addColumn(new Column("alarm_edate", WmsColumnDescDef.ALARM_EDATE));
        addColumn(new Column("remark", WmsColumnDescDef.REMARK));
        // Partitioning uses created_date with a MONTH cycle type, and setCycleValue receives 6 for
        // that cycle.
        setPartitionColumnCode("created_date");
        setPartitionCycleType(PartitionCycleType.MONTH);
        setCycleValue(6);
        // The primary key is the single alarm_log_id column, and org_code is not part of it. The
        // wms_alloc_* tables in this document all end their keys with org_code.
        addIndex(new Index("pk_wms_alarm_log", IndexType.PRIMARY_KEY, new String[]{"alarm_log_id"}));
        addIndex(new Index("ix_wms_alarm_log_1", IndexType.NON_UNIQUE, new String[]{"mo_code"}));
        addIndex(new Index("ix_wms_alarm_log_2", IndexType.NON_UNIQUE, new String[]{"wp_code"}));
        // dev_code leads this composite index, so a lookup by dev_code alone or by dev_code plus
        // pos_code can use it, but a lookup by pos_code alone cannot.
        addIndex(new Index("ix_wms_alarm_log_3", IndexType.NON_UNIQUE, new String[]{"dev_code", "pos_code"}));
        addIndex(new Index("ix_wms_alarm_log_4", IndexType.NON_UNIQUE, new String[]{"pl_code"}));
        addIndex(new Index("ix_wms_alarm_log_fixed", IndexType.NON_UNIQUE, new String[]{"updated_date"}));
    }
}
