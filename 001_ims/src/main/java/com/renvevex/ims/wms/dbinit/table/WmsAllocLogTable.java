/*
 * Describes wms_alloc_log for the dbinit framework under system code wms. It has fifteen columns,
 * a primary key of alloc_code, seq and org_code, one secondary index on wplan_code and mtrl_code,
 * and monthly partitioning. Here the partition settings come after the indexes, whereas
 * WmsAlarmLogTable sets them before; this document uses both orders.
 */
package com.renvevex.ims.wms.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.fa.core.dbinit.util.PartitionCycleType;
import com.renvevex.ims.wms.util.WmsColumnDescDef;

import java.math.BigDecimal;

@DbMetaData
public class WmsAllocLogTable extends Table {

    public WmsAllocLogTable() {
        super("wms_alloc_log", "物料分配过程日志表");
        setSystemCode("wms");
        addColumn(new Column("org_code", WmsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("alloc_code", WmsColumnDescDef.ALLOC_CODE, false));
        addColumn(new Column("seq", WmsColumnDescDef.SEQ, false));
        addColumn(new Column("wplan_code", WmsColumnDescDef.WPLAN_CODE, false));
        addColumn(new Column("mtrl_code", WmsColumnDescDef.MTRL_CODE, false));
        addColumn(new Column("is_main", WmsColumnDescDef.IS_MAIN, false));
        addColumn(new Column("main_code", WmsColumnDescDef.MAIN_CODE, false));
        addColumn(new Column("dosage", WmsColumnDescDef.DOSAGE, false));
        addColumn(new Column("tn_qty", WmsColumnDescDef.TN_QTY, false));
        addColumn(new Column("tn_qty_s", WmsColumnDescDef.TN_QTY_S, false));
        // tn_qty, tn_qty_s, tn_qty_old and tn_qty_s_old are all built with the false flag, so each
        // row carries both pairs of quantity columns side by side.
        addColumn(new Column("tn_qty_old", WmsColumnDescDef.TN_QTY_OLD, false));
        addColumn(new Column("tn_qty_s_old", WmsColumnDescDef.TN_QTY_S_OLD, false));
        addColumn(new Column("loss_qty", WmsColumnDescDef.LOSS_QTY, false));
        // ab_m_qty is the only column here with a default, which is BigDecimal.ZERO. remark is the
        // only column built without the false flag.
        addColumn(new Column("ab_m_qty", WmsColumnDescDef.AB_M_QTY, false)).setDefValue(BigDecimal.ZERO);
        addColumn(new Column("remark", WmsColumnDescDef.REMARK));

        addIndex(new Index("pk_wms_alloc_log", IndexType.PRIMARY_KEY, new String[]{"alloc_code", "seq", "org_code"}));
        addIndex(new Index("ix_wms_alloc_log_1", IndexType.NON_UNIQUE, new String[]{"wplan_code", "mtrl_code"}));

        // This uses the same partition settings as wms_alarm_log: created_date, a MONTH cycle type
        // and a cycle value of 6.
        setPartitionColumnCode("created_date");
        setPartitionCycleType(PartitionCycleType.MONTH);
        setCycleValue(6);
    }
}
