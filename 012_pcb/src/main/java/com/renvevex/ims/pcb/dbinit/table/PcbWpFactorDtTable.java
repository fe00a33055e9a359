/*
 * Registers pcb_wp_factor_dt, the ordered factor lines of a process's scheduling setup in
 * pcb_wp_factor. The key is that table's org_code and wp_code plus seq. Each line holds a
 * sched_sort, a sched_factor and a recipe_type.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

/**
 * 工序排程因子明细表
 */
@DbMetaData
public class PcbWpFactorDtTable extends Table {

    public PcbWpFactorDtTable() {
        super("pcb_wp_factor_dt", "工序排程因子明细表");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("wp_code", PcbColumnDescDef.WP_CODE, false));
        addColumn(new Column("seq", PcbColumnDescDef.SEQ, false));
        addColumn(new Column("sched_sort", PcbColumnDescDef.SCHED_SORT));
        addColumn(new Column("sched_factor", PcbColumnDescDef.SCHED_FACTOR));
        addColumn(new Column("recipe_type", PcbColumnDescDef.RECIPE_TYPE));
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        // seq decides uniqueness, while sched_sort is a separate non-key column, so two lines of
        // one process may carry the same sched_sort.
        addIndex(new Index("pk_pcb_wp_factor_dt", IndexType.PRIMARY_KEY, new String[] { "org_code", "wp_code", "seq" }));
    }
}
