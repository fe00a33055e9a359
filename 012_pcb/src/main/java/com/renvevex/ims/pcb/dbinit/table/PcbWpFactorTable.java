/*
 * Defines pcb_wp_factor, one scheduling setup per process within an organization, keyed by
 * org_code and wp_code. Its detail lines sit in pcb_wp_factor_dt under the same key pair.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

/**
 * 工序排程因子主表
 */
@DbMetaData
public class PcbWpFactorTable extends Table {

    public PcbWpFactorTable() {
        super("pcb_wp_factor", "工序排程因子主表");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("wp_code", PcbColumnDescDef.WP_CODE, false));
        // sched_type takes the false flag and defaults to the integer 1.
        addColumn(new Column("sched_type", PcbColumnDescDef.SCHED_TYPE, false)).setDefValue(1);
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        addIndex(new Index("pk_pcb_wp_factor", IndexType.PRIMARY_KEY, new String[] { "org_code", "wp_code" }));
    }
}
