/*
 * Declares bs_mo_prog_wp_pcb with four columns, each taking false as its third argument: order,
 * sequence and organisation codes plus pcb_wp_stat. It is keyed on mo_code, seq and org_code in
 * the same order as bs_mo_prog, with no defaults, partitioning or secondary index.
 */
package com.renvevex.ims.bs.dbinit.table;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;

/**
 * 工单工序进度PCB属性表
 */
@DbMetaData
public class BsMoProgWpPcbTable extends Table {

    public BsMoProgWpPcbTable() {
        super("bs_mo_prog_wp_pcb", "工单工序进度PCB属性表");
        setSystemCode("bs");
        addColumn(new Column("org_code", BsColumnDescDef.ORG_CODE, false));
        addColumn(new Column("mo_code", BsColumnDescDef.MO_CODE, false));
        addColumn(new Column("seq", BsColumnDescDef.SEQ, false));
        addColumn(new Column("pcb_wp_stat", BsColumnDescDef.PCB_WP_STAT, false));
        
        // Only the primary key is declared, so any lookup by pcb_wp_stat has no index of its own.
        addIndex(new Index("pk_bs_mo_prog_wp_pcb", IndexType.PRIMARY_KEY, new String[]{"mo_code", "seq", "org_code"}));
    }
}
