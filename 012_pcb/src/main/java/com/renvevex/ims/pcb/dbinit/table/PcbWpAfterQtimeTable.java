/*
 * Registers pcb_wp_after_qtime, with one row per pair of a process and a following process within
 * an organization, keyed by org_code, wp_code and after_wp_code. The four lb_ columns hold maximum
 * and minimum values and their ew variants for that pair. None of them takes the false flag or a
 * default.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

/**
 * 后工序间隔时间表
 */
@DbMetaData
public class PcbWpAfterQtimeTable extends Table {

    public PcbWpAfterQtimeTable() {
        super("pcb_wp_after_qtime", "后工序间隔时间表");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("wp_code", PcbColumnDescDef.WP_CODE, false));
        addColumn(new Column("after_wp_code", PcbColumnDescDef.AFTER_WP_CODE, false));
        addColumn(new Column("lb_max_dpart", PcbColumnDescDef.LB_MAX_DPART));
        addColumn(new Column("lb_max_ew_dpart", PcbColumnDescDef.LB_MAX_EW_DPART));
        addColumn(new Column("lb_mix_dpart", PcbColumnDescDef.LB_MIN_DPART));
        addColumn(new Column("lb_min_ew_dpart", PcbColumnDescDef.LB_MIN_EW_DPART));
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        // The pair is directional: a row for process A followed by B and a row for B followed by A
        // have different keys.
        addIndex(new Index("pk_pcb_wp_after_qtime", IndexType.PRIMARY_KEY, new String[] { "org_code", "wp_code", "after_wp_code" }));
    }
}
