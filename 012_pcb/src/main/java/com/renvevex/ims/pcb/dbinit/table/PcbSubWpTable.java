/*
 * Defines pcb_sub_wp, the steps under a process, keyed by org_code, wp_code and sub_wp_code.
 * shw_sort is outside the key and has no unique index, so two steps of one process may share a
 * sort value.
 */
package com.renvevex.ims.pcb.dbinit.table;

import com.renvevex.ims.fa.core.dbinit.Table;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.Column;
import com.renvevex.ims.fa.core.dbinit.util.Index;
import com.renvevex.ims.fa.core.dbinit.util.IndexType;
import com.renvevex.ims.pcb.util.PcbColumnDescDef;

/**
 * 工序步序表
 */
@DbMetaData
public class PcbSubWpTable extends Table {

    public PcbSubWpTable() {
        super("pcb_sub_wp", "工序步序表");
        this.setSystemCode("pcb");// 指定系统编号

        addColumn(new Column("org_code", PcbColumnDescDef.ORG_CODE, false));
        addColumn(new Column("wp_code", PcbColumnDescDef.WP_CODE, false));
        addColumn(new Column("sub_wp_code", PcbColumnDescDef.SUB_WP_CODE, false));
        addColumn(new Column("shw_sort", PcbColumnDescDef.SHW_SORT));
        addColumn(new Column("remark", PcbColumnDescDef.REMARK));

        // A sub_wp_code is unique only within its own process and organization.
        addIndex(new Index("pk_pcb_sub_wp", IndexType.PRIMARY_KEY, new String[] { "org_code", "wp_code", "sub_wp_code" }));
    }
}
